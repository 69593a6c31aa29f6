/*
 * Appends each double it is given to a shared StringBuilder, writing a separator before every
 * value except the first; the two appends go through lazily linked method handles rather than
 * direct calls. Each helper finds its handle in a slot of CallSiteCell.cells and links it on first
 * use by calling bootstrap through a handle, so later calls reuse the same call site. bootstrap
 * unmixes its data string with a key derived from the key string, reads a class, method name and
 * descriptor from the result and binds that method. Linkage failures are cached so every later
 * call rethrows the same error.
 */
package gnu.trove.f.a;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

class y
implements
gnu.trove.g.z {
  
  /**
   * Output buffer that every visited value is appended to; its reference is passed to the append
   * helpers as their first argument.
   */
  final StringBuilder a;
  
  final x b;
  
  /**
   * True until the first value is written, so the separator goes only between values.
   */
  private boolean c;
  
  y( final x owner , final StringBuilder buf ) {
    this.b = owner;
    this.a = buf;
    this.c = true;
  }
  
  /**
   * Writes a separator unless this is the first value, then the value itself, and always returns
   * true, so iteration is never stopped here.
   */
  @Override
  public boolean a( final double value ) {
    if ( this.c ) {
      this.c = false;
    } else {
      appendObject(
        this.a,
        ab$n.R( "" ) );
    }
    appendDouble(
      this.a,
      value );
    return true;
  }
  
  /**
   * Decodes the packed owner, name and descriptor from the data string and links
   * the resolved method as a constant call site.
   */
  private static Object bootstrap(
    MethodHandles.Lookup lookup,
    String key,
    MethodType type,
    String data ) {
    // state is set to 2 before any work, so the loop body runs at most once: on success it
    // returns, and on any exception the loop exits and a BootstrapMethodError without cause is
    // thrown.
    int state = 0;
    Exception oops = null;
    while ( state == 0 ) {
      java.lang.invoke.MethodHandle h;
      try {
        state = 2;
        int k0 = 0, k1 = 0, k2 = 0, k3 = 0;
        int[] kk = new int[4];
        char[] cc = key.toCharArray();
        // Packs the first eight key chars into four 32-bit words, odd chars in the high half:
        // chars 0x0001 and 0x0002 give 0x00020001.
        for ( int k = 0; k <= 3; ++k ) {
          kk[k] = ( cc[2 * k + 1] << 16 ) | ( cc[2 * k] );
        }
        cc = data.toCharArray();
        for ( int c = 0, cl = cc.length; c < cl; ++c ) {
          // Every eight chars the four running words are stirred by 48 rounds using the key words,
          // giving a fresh keystream for the next block.
          if ( 0 == ( c % 8 ) ) {
            for ( int r = 0; r <= 47; ++r ) {
              k1 += ( k0 ) + ( ( k0 << 6 ) ^ ( k0 >> 8 ) ) + ( kk[0 + r % 4] + r );
              k0 += ( k1 ) + ( ( k1 << 6 ) ^ ( k1 >> 8 ) ) + ( kk[0 + r % 4] + r );
              k3 += ( k2 ) + ( ( k2 << 6 ) ^ ( k2 >> 8 ) ) + ( kk[0 + r % 4] + r );
              k2 += ( k3 ) + ( ( k3 << 6 ) ^ ( k3 >> 8 ) ) + ( kk[0 + r % 4] + r );
            }
          }
          // Even positions take the high 16 bits of k0 or k2 and odd positions the low 16 bits of
          // k1 or k3, XORed in place.
          switch ( c % 8 ) {
            case 0 : {
              cc[c] ^= ( k0 >> 16 );
              break;
            }
            case 1 : {
              cc[c] ^= ( (char) k1 );
              break;
            }
            case 2 : {
              cc[c] ^= ( k2 >> 16 );
              break;
            }
            case 3 : {
              cc[c] ^= ( (char) k3 );
              break;
            }
            case 4 : {
              cc[c] ^= ( k0 >> 16 );
              break;
            }
            case 5 : {
              cc[c] ^= ( (char) k1 );
              break;
            }
            case 6 : {
              cc[c] ^= ( k2 >> 16 );
              break;
            }
            case 7 : {
              cc[c] ^= ( (char) k3 );
              break;
            }
          }
        }
        // Layout after unmixing: cc[0] is a kind code, cc[1] is the class name length n starting
        // at index 2, cc[2+n] is the method name length starting at 3+n, and the descriptor fills
        // the rest; for n = 5 the name length sits at index 7 and the name starts at 8.
        final Class<?> cl = Class.forName( new String(
          cc,
          2,
          cc[1] ) );
        // Kind 0xb8 selects a static lookup; every other value resolves a virtual method.
        switch ( cc[0] ) {
          case 0xb8 : {
            h = lookup.findStatic(
              cl,
              new String(
                cc,
                3 + cc[1],
                cc[2 + cc[1]] ),
              MethodType.fromMethodDescriptorString(
                new String(
                  cc,
                  3 + cc[1] + cc[2 + cc[1]],
                  cc.length - ( 3 + cc[1] + cc[2 + cc[1]] ) ),
                y.class.getClassLoader() ) );
            break;
          }
          default : {
            h = lookup.findVirtual(
              cl,
              new String(
                cc,
                3 + cc[1],
                cc[2 + cc[1]] ),
              MethodType.fromMethodDescriptorString(
                new String(
                  cc,
                  3 + cc[1] + cc[2 + cc[1]],
                  cc.length - ( 3 + cc[1] + cc[2 + cc[1]] ) ),
                y.class.getClassLoader() ) );
          }
        }
        // Adapts the found handle to the call site type so invokeExact in the callers matches.
        h = h.asType( type );
      } catch ( Exception e ) {
        oops = e;
        continue;
      }
      return new java.lang.invoke.ConstantCallSite( h );
    }
    throw new BootstrapMethodError();
  }
  
  private static StringBuilder appendObject(
    Object target,
    Object value ) {
    // Slot 0 holds this helper's call site; it is linked only when the slot is still empty.
    CallSiteCell cell = CallSiteCell.cells.get( 0 );
    if ( cell == null ) {
      try {
        cell = CallSiteCell.keep(
          0,
          CallSiteCell.site(
            bootstrapHandle(),
            MethodHandles.lookup(),
            "",
            appendObjectType(),
            "" ),
          null );
      } catch ( LinkageError error ) {
        // Caching the error keeps later calls from relinking and makes them fail the same way.
        cell = CallSiteCell.keep(
          0,
          null,
          error );
      }
    }
    try {
      return (StringBuilder) ( (java.lang.invoke.CallSite) cell.get() ).getTarget().invokeExact(
        target,
        value );
    } catch ( Throwable t ) {
      // Rethrows whatever the target threw, checked or not, without wrapping it.
      throw CallSiteCell.pass(
        t );
    }
  }
  
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    // Slot 1 caches the handle to the bootstrap method shared by both append helpers; reflection
    // failures are turned into a LinkageError before caching.
    CallSiteCell cell = CallSiteCell.cells.get( 1 );
    if ( cell == null ) {
      try {
        cell = CallSiteCell.keep(
          1,
          MethodHandles.lookup().findStatic(
            y.class,
            "",
            bootstrapType() ),
          null );
      } catch ( ReflectiveOperationException rope ) {
        cell = CallSiteCell.keep(
          1,
          null,
          CallSiteCell.failure(
            rope ) );
      } catch ( LinkageError error ) {
        cell = CallSiteCell.keep(
          1,
          null,
          error );
      }
    }
    return (java.lang.invoke.MethodHandle) cell.get();
  }
  
  private static MethodType bootstrapType() {
    // Matches bootstrap's parameters: lookup, key string, call site type and data string,
    // returning Object.
    final Class<?>[] args = { MethodHandles.Lookup.class , String.class , MethodType.class , String.class };
    return MethodType.methodType(
      Object.class,
      args );
  }
  
  private static MethodType appendObjectType() {
    final Class<?>[] args = { Object.class , Object.class };
    return MethodType.methodType(
      StringBuilder.class,
      args );
  }
  
  private static StringBuilder appendDouble(
    Object target,
    double value ) {
    // Slot 2 is the call site for appending a primitive double, typed (Object, double) to
    // StringBuilder.
    CallSiteCell cell = CallSiteCell.cells.get( 2 );
    if ( cell == null ) {
      try {
        cell = CallSiteCell.keep(
          2,
          CallSiteCell.site(
            bootstrapHandle(),
            MethodHandles.lookup(),
            "",
            appendDoubleType(),
            "" ),
          null );
      } catch ( LinkageError error ) {
        cell = CallSiteCell.keep(
          2,
          null,
          error );
      }
    }
    try {
      return (StringBuilder) ( (java.lang.invoke.CallSite) cell.get() ).getTarget().invokeExact(
        target,
        value );
    } catch ( Throwable t ) {
      throw CallSiteCell.pass(
        t );
    }
  }
  
  private static MethodType appendDoubleType() {
    final Class<?>[] args = { Object.class , double.class };
    return MethodType.methodType(
      StringBuilder.class,
      args );
  }
  
  /**
   * Lazily linked call sites and handles, each cell holding either its value or
   * the linkage error raised while linking it.
   */
  private static final class CallSiteCell {
    /**
     * Three slots: 0 for the object append site, 1 for the bootstrap handle, 2 for the double
     * append site.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCell> cells = new java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCell>(
      3 );
    
    final Object value;
    
    final LinkageError error;
    
    CallSiteCell( Object value , LinkageError error ) {
      this.value = value;
      this.error = error;
    }
    
    /**
     * Only the first cell stored for a slot is kept; if threads race, each gets back whichever
     * cell won.
     */
    static CallSiteCell keep( int position , Object value , LinkageError error ) {
      cells.compareAndSet(
        position,
        null,
        new CallSiteCell(
          value,
          error ) );
      return cells.get( position );
    }
    
    /**
     * Rethrows the stored linkage error, or returns the linked value.
     */
    Object get() {
      if ( this.error != null ) {
        throw this.error;
      }
      return this.value;
    }
    
    /**
     * Runs the bootstrap with the given arguments and accepts only a CallSite whose target type
     * equals args[2], the requested type.
     */
    static Object site(
      java.lang.invoke.MethodHandle bootstrap,
      Object... args )
    {
      try {
        Object o = bootstrap.invokeWithArguments( args );
        if ( o instanceof java.lang.invoke.CallSite ) {
          if ( ( (java.lang.invoke.CallSite) o ).getTarget().type().equals(
            args[2] ) )
          {
            return o;
          } else {
            throw new WrongMethodTypeException();
          }
        } else {
          throw new ClassCastException();
        }
      } catch ( Error e ) {
        throw e;
      } catch ( Throwable t ) {
        throw new BootstrapMethodError(
          t );
      }
    }
    
    /**
     * For a bootstrap taking a Lookup first, returns its result passed through an identity handle
     * of the type in args[2], which casts it to that type.
     */
    static Object constant(
      java.lang.invoke.MethodHandle bootstrap,
      Object... args )
    {
      try {
        if ( bootstrap.type().parameterCount() >= 2
          && bootstrap.type().parameterType(
            0 ) == MethodHandles.Lookup.class )
        {
          return MethodHandles.identity(
            (Class<?>) args[2] ).invoke(
            bootstrap.invokeWithArguments( args ) );
        } else {
          throw new BootstrapMethodError();
        }
      } catch ( Error e ) {
        throw e;
      } catch ( Throwable t ) {
        throw new BootstrapMethodError(
          t );
      }
    }
    
    /**
     * A LinkageError cause is returned directly; otherwise later checks override earlier ones, so
     * the most specific matching error type wins, and the cause, or the exception itself, is
     * chained.
     */
    static LinkageError failure( ReflectiveOperationException rope ) {
      LinkageError error;
      if ( rope.getCause() instanceof LinkageError ) {
        return (LinkageError) rope.getCause();
      } else {
        error = new IncompatibleClassChangeError(
          rope.getMessage() );
      }
      if ( rope instanceof IllegalAccessException ) {
        error = new IllegalAccessError(
          rope.getMessage() );
      }
      if ( rope instanceof NoSuchMethodException ) {
        error = new NoSuchMethodError(
          rope.getMessage() );
      }
      if ( rope instanceof NoSuchFieldException ) {
        error = new NoSuchFieldError(
          rope.getMessage() );
      }
      if ( rope.getCause() != null ) {
        error.initCause(
          rope.getCause() );
      } else {
        error.initCause(
          rope );
      }
      return error;
    }
    
    /**
     * The unchecked cast to T lets checked exceptions escape undeclared; the RuntimeException
     * return type only lets callers write throw.
     */
    static <T extends Throwable> RuntimeException pass( Throwable eathis )
      throws
      T
    {
      throw (T) eathis;
    }
  }
}
