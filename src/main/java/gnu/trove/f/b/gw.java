/*
 * Appends each short value passed to a onto a shared StringBuilder, and writes the text from
 * bX$dz.y before every value after the first. The appends do not call StringBuilder directly. Each
 * append helper links a call site on its first use through a static bootstrap method of this
 * class. It stores the call site, or the LinkageError raised while linking, in one atomic slot of
 * CallSiteLinkage, and later calls invoke the stored site's target. qb has the bootstrap
 * signature: it rebuilds a class name, method name and descriptor from its last argument and binds
 * a constant call site to that method.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.gv;
import java.lang.invoke.WrongMethodTypeException;

public class gw
implements gnu.trove.g.as
{
  /**
   * True until the first call to a. It is never set back, so reusing this instance writes a
   * separator before its first new value as well.
   */
  private boolean first;
  final gv source;
  final StringBuilder builder;

  public gw( gv source, StringBuilder builder)
  {
    this.source = source;
    this.builder = builder;
    first = true;
  }

  @Override
  public boolean a( short v)
  {
    // Writes the separator before every value except the first, so n values get n-1 separators.
    if( first)
      first = false;
    else appendText( builder, bX$dz.y( ""));
    // The short is widened to int to match the (Object, int) type that appendShort's call site was
    // linked with.
    appendShort( builder, v);
    // Returns true on every call.
    return true;
  }

  // Decodes the owner class, method name and descriptor packed into the last argument
  // and binds a constant call site to that method; a failed lookup is not retried.
  private static Object qb(  java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type, String encodedDescriptor)
   {
    boolean done = false;
    Exception lastException = null;
    while( ! done)
    {
      try
      {
        done = true;
        // Packs the first eight chars of name into four ints, two chars per int with the
        // even-indexed char in the low 16 bits. For example, chars 0x61 and 0x62 give 0x00620061.
        // A name shorter than eight chars throws here.
        int[] key = new int[4];
        char[] chars = name.toCharArray();
        key[0] = chars[0] | ( chars[1] << 16);
        key[1] = chars[2] | ( chars[3] << 16);
        key[2] = chars[4] | ( chars[5] << 16);
        key[3] = chars[6] | ( chars[7] << 16);
        int h1 = 0;
        int h2 = 0;
        int h3 = 0;
        int h4 = 0;
        // The last argument is decoded in place, one char at a time.
        chars = encodedDescriptor.toCharArray();
        int l = chars.length;
        for( int i = 0; i < l; i++)
        {
          // Every eight chars, 48 more mixing rounds run on h1 to h4 and carry on from their
          // previous state. Each block of eight therefore uses fresh values.
          if( i % 8 == 0)
          {
            for( int round = 0; round <= 47; round++)
            {
              // Overflow in these sums is intended: int arithmetic wraps, and only the resulting
              // bit patterns matter.
              h2 += h1 + ( ( h1 << 6) ^ ( h1 >> 8)) + ( key[ round % 4] + round);
              h1 += h2 + ( ( h2 << 6) ^ ( h2 >> 8)) + ( key[ round % 4] + round);
              h4 += h3 + ( ( h3 << 6) ^ ( h3 >> 8)) + ( key[ round % 4] + round);
              h3 += h4 + ( ( h4 << 6) ^ ( h4 >> 8)) + ( key[ round % 4] + round);
            }
          }
          // Positions 0, 2, 4 and 6 XOR with bits 16 to 31 of h1 or h3. Odd positions XOR with the
          // low 16 bits of h2 or h4, because the char cast keeps only 16 bits.
          switch( i % 8)
          {
            case 0:
              chars[i] = (char) ( chars[i] ^ ( h1 >> 16));
              break;
            case 1:
              chars[i] = (char) ( chars[i] ^ h2);
              break;
            case 2:
              chars[i] = (char) ( chars[i] ^ ( h3 >> 16));
              break;
            case 3:
              chars[i] = (char) ( chars[i] ^ h4);
              break;
            case 4:
              chars[i] = (char) ( chars[i] ^ ( h1 >> 16));
              break;
            case 5:
              chars[i] = (char) ( chars[i] ^ h2);
              break;
            case 6:
              chars[i] = (char) ( chars[i] ^ ( h3 >> 16));
              break;
            case 7:
              chars[i] = (char) ( chars[i] ^ h4);
              break;
          }
        }
        // Layout of the decoded chars: a selector at index 0, then the class-name length n at
        // index 1 and the class name from index 2. The method-name length m is at index n+2, the
        // method name starts at n+3, and the descriptor runs from n+m+3 to the end.
        Class clazz = Class.forName( new String( chars, 2, chars[1]));
        // Selector 184 resolves a static method, and any other value resolves a virtual one.
        switch( chars[0])
        {
          case 184:
              // With n=5 and m=3, the class name occupies indices 2 to 6, m is read from index 7,
              // the name from 8 to 10, and the descriptor starts at 11. asType adapts the handle
              // to the call-site type, and the descriptor's types resolve through this class's
              // loader.
              return new java.lang.invoke.ConstantCallSite( lookup.findStatic( clazz, new String( chars, chars[1] + 3, (int)chars[chars[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString( new String( chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - ( chars[1] + chars[chars[1] + 2] + 3)), gw.class.getClassLoader())).asType( type));
          default:
              return new java.lang.invoke.ConstantCallSite( lookup.findVirtual( clazz, new String( chars, chars[1] + 3, (int)chars[chars[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString( new String( chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - ( chars[1] + chars[chars[1] + 2] + 3)), gw.class.getClassLoader())).asType( type));
        }
      }
      catch( Exception ex)
      {
        lastException = ex;
      }
    }
    throw new BootstrapMethodError();
  }

  /**
   * Slot 0 holds this call site. Linking happens on the first call only, and every later call
   * reuses the stored result.
   */
  private final static StringBuilder appendText(Object receiver, Object text) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get( 0);
    if( linkage == null) try {
      linkage = CallSiteLinkage.keep( 0, CallSiteLinkage.link( bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", appendTextType(), ""), null);
    } catch( LinkageError error) {
      // A linking failure is stored as well, so each later call rethrows the same error rather
      // than linking again.
      linkage = CallSiteLinkage.keep( 0, null, error);
    }
    try {
      // invokeExact needs the (Object, Object)StringBuilder type exactly. link has already checked
      // the target against appendTextType.
      return (StringBuilder)( (java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact( receiver, text);
    } catch( Throwable t) {
      // Rethrows any throwable unchanged, checked ones included, without wrapping.
      throw CallSiteLinkage.rethrow( t);
    }
  }

  /**
   * Slot 1 caches the bootstrap handle, a static method of this class with bootstrapType's
   * signature, or the error from looking it up.
   */
  private final static java.lang.invoke.MethodHandle bootstrapHandle() {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get( 1);
    if( linkage == null) try {
      linkage = CallSiteLinkage.keep( 1, java.lang.invoke.MethodHandles.lookup().findStatic( gw.class, "", bootstrapType()), null);
    } catch( ReflectiveOperationException error) {
      // Converts a reflective lookup exception into the matching LinkageError before it is stored.
      linkage = CallSiteLinkage.keep( 1, null, CallSiteLinkage.failure( error));
    } catch( LinkageError error) {
      linkage = CallSiteLinkage.keep( 1, null, error);
    }
    return (java.lang.invoke.MethodHandle)linkage.get();
  }

  private final static java.lang.invoke.MethodType bootstrapType() {
    return java.lang.invoke.MethodType.methodType( Object.class, java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, String.class);
  }

  private final static java.lang.invoke.MethodType appendTextType() {
    return java.lang.invoke.MethodType.methodType( StringBuilder.class, Object.class, Object.class);
  }

  // One slot per call site: the linked value, or the error raised while linking it.
  private static final class CallSiteLinkage {
    /**
     * Three slots: 0 for appendText, 1 for the bootstrap handle, 2 for appendShort.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>( 3);
    static CallSiteLinkage keep( int cell, Object value, LinkageError error) {
      // Only the first value stored in a slot is kept. Threads racing here all get back whatever
      // won, so every caller sees the same outcome.
      cells.compareAndSet( cell, null, new CallSiteLinkage( value, error));
      return cells.get( cell);
    }
    static Object link( java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
      try {
        Object c = bootstrap.invokeWithArguments( arguments);
        if( ! ( c instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
        // arguments[2] is the requested MethodType, and the target must equal it exactly for the
        // later invokeExact to work.
        if( ! ( (java.lang.invoke.CallSite)c).getTarget().type().equals( arguments[2])) throw new WrongMethodTypeException();
        return c;
      } catch( Error e) {
        throw e;
      } catch( Throwable t) {
        throw new BootstrapMethodError( t);
      }
    }
    static Object constant( java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
      try {
        if( bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType( 0) != java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return java.lang.invoke.MethodHandles.identity( (Class)arguments[2]).invoke( bootstrap.invokeWithArguments( arguments));
      } catch( Error e) {
        throw e;
      } catch( Throwable t) {
        throw new BootstrapMethodError( t);
      }
    }
    /**
     * Returns the cause if it is already a LinkageError. Otherwise picks an error matching the
     * exception type, defaulting to IncompatibleClassChangeError, and attaches the cause, or the
     * exception itself when there is none.
     */
    static LinkageError failure( ReflectiveOperationException thrown) {
      if( thrown.getCause() instanceof LinkageError) return (LinkageError)thrown.getCause();
      LinkageError e = new IncompatibleClassChangeError( thrown.getMessage());
      if( thrown instanceof IllegalAccessException) e = new IllegalAccessError( thrown.getMessage());
      if( thrown instanceof NoSuchMethodException) e = new NoSuchMethodError( thrown.getMessage());
      if( thrown instanceof NoSuchFieldException) e = new NoSuchFieldError( thrown.getMessage());
      e.initCause( thrown.getCause() == null ? thrown : thrown.getCause());
      return e;
    }
    static <T extends Throwable> RuntimeException rethrow( Throwable thrown) throws T {
      // T is inferred as RuntimeException at the call site, so the compiler accepts any throwable
      // here. The return type lets callers write throw rethrow(t).
      throw (T)thrown;
    }
    final Object value;
    final LinkageError error;
    CallSiteLinkage( Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    Object get() {
      // A stored error is thrown on every get, not just the first.
      if( error != null) throw error;
      return value;
    }
  }

  /**
   * Slot 2 holds this call site. It follows the same link-once pattern as appendText, with an int
   * argument.
   */
  private final static StringBuilder appendShort(Object receiver, int value) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get( 2);
    if( linkage == null) try {
      linkage = CallSiteLinkage.keep( 2, CallSiteLinkage.link( bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", appendShortType(), ""), null);
    } catch( LinkageError error) {
      linkage = CallSiteLinkage.keep( 2, null, error);
    }
    try {
      return (StringBuilder)( (java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact( receiver, value);
    } catch( Throwable t) {
      throw CallSiteLinkage.rethrow( t);
    }
  }

  private final static java.lang.invoke.MethodType appendShortType() {
    return java.lang.invoke.MethodType.methodType( StringBuilder.class, Object.class, int.class);
  }

}
