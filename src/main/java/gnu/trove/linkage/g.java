/*
 * Writes bytes into a given StringBuilder with a separator between them, as a callback that
 * returns true after every value. The builder calls go through private static stubs. Each stub
 * links its site on first use through bootstrap, which resolves an encoded description to a method
 * handle, and caches the site or its LinkageError in a per-class slot. The first flag is cleared
 * on the first value and never reset, so an instance writes one joined run.
 */
package gnu.trove.linkage;


import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class g implements gnu.trove.g.h {

  private boolean first;
  /**
   * The builder is passed in and appended to; text already in it stays ahead of the first value.
   */
  final StringBuilder builder;
  final TextJoiner joiner;
  
  public g(TextJoiner joiner, StringBuilder builder) {
    this.joiner = joiner;
    this.builder = builder;
    this.first = true;
  }

  @Override
  public boolean a(byte value) {
    // The first call only clears first, and every later call appends the separator from bX$dz.y
    // before its value, so n values get n-1 separators: 3 bytes give value, separator, value,
    // separator, value.
    if (first)
      first = false; 
    else appendSeparator(builder, bX$dz
      .y(""));
    // The byte widens to int to fit appendValue's int parameter; the returned builder is ignored.
    appendValue(builder, value);
    // Always true, so the caller is never told to stop.
    return true;
  }

  // Decodes the call-site description in text with a key taken from bsm and resolves it to a method handle.
  @SuppressWarnings("unused")
  private static java.lang.Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String bsm, java.lang.invoke.MethodType invocationType, java.lang.String text) {
  // init becomes 2 on entry, so the body runs once; on an exception, continue leaves the loop and
  // the method ends in a BootstrapMethodError.
  int init = 0;
  java.lang.Exception exception = null;
  while (init == 0) {
    MethodHandle betha;
    try {
      init = 2;
      int ct0 = 0;
      int ct1 = 0;
      int ct2 = 0;
      int ct3 = 0;
      int[] key = new int[4];
      char chars[]=bsm.toCharArray();
      // Packs the first eight chars of bsm into four ints, two chars each, with the higher-indexed
      // char on top; a shorter bsm throws, and the catch below handles it.
      key[0]=(chars[1]<<16)|chars[0];
      key[1]=(chars[3]<<16)|chars[2];
      key[2]=(chars[5]<<16)|chars[4];
      key[3]=(chars[7]<<16)|chars[6];
      char sequence[]=text.toCharArray();
      int index=sequence.length;
      for(int k=0;k<index;++k) {
        // The 48-round mix runs again at the start of every eight chars, carrying ct0 to ct3
        // forward.
        if(k%8==0) 
          for(int j=0;j<=47;++j) {
            ct1+=ct0+((ct0<<6)^(ct0>>8))+(key[j%4]+j);
            ct0+=ct1+((ct1<<6)^(ct1>>8))+(key[j%4]+j);
            ct3+=ct2+((ct2<<6)^(ct2>>8))+(key[j%4]+j);
            ct2+=ct3+((ct3<<6)^(ct3>>8))+(key[j%4]+j);
          }
        // Even positions XOR with the upper 16 bits of ct0 or ct2, odd positions with the lower 16
        // bits of ct1 or ct3.
        switch(k%8) {
          case 0: sequence[k]=(char)(sequence[k]^(ct0>>16)); break;
          case 1: sequence[k]=(char)(sequence[k]^ct1); break;
          case 2: sequence[k]=(char)(sequence[k]^(ct2>>16)); break;
          case 3: sequence[k]=(char)(sequence[k]^ct3); break;
          case 4: sequence[k]=(char)(sequence[k]^(ct0>>16)); break;
          case 5: sequence[k]=(char)(sequence[k]^ct1); break;
          case 6: sequence[k]=(char)(sequence[k]^(ct2>>16)); break;
          case 7: sequence[k]=(char)(sequence[k]^ct3); break;
        }
      }
      // Char 1 gives the class-name length n, read from index 2; char 2+n gives the member-name
      // length m at 3+n, and the descriptor fills the rest.
      java.lang.Class<?> clazz=java.lang.Class.forName(new java.lang.String(sequence, 2, sequence[1]));
      // The marker in char 0 chooses findStatic over findVirtual; the descriptor is parsed with
      // g's loader, and asType fits the handle to invocationType.
      betha = (sequence[0]=='\u00b8')?lookup.findStatic(clazz, new java.lang.String(sequence, 3+sequence[1], 
        sequence[2+sequence[1]]), java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(sequence, 3+sequence[1]+sequence[2+sequence[1]], sequence.length - (3+sequence[1]+sequence[2+sequence[1]])), g.class.getClassLoader())):lookup.findVirtual(clazz, new java.lang.String(sequence, 3+sequence[1], 
        sequence[2+sequence[1]]), java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(sequence, 3+sequence[1]+sequence[2+sequence[1]], sequence.length - (3+sequence[1]+sequence[2+sequence[1]])), g.class.getClassLoader())); betha = betha.asType(invocationType);
    } catch (java.lang.Exception cause) {
      exception = cause;
      continue;
    }
    return new ConstantCallSite(betha);
  }
  throw new java.lang.BootstrapMethodError();
}
/**
 * Slot 0 takes two Objects and returns a StringBuilder; a() uses it for the separator.
 */
private static java.lang.StringBuilder appendSeparator(Object arg0, Object arg1) {
  final int index = 0;
  CallSiteLinkage linked = CallSiteLinkage.cells.get(index);
  // keep lets only the first linked result win a race, and the slot's stored entry is what gets
  // used.
  if (linked == null) try {
    linked = CallSiteLinkage.keep(index, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", separatorType(), ""), null);
  } catch (java.lang.LinkageError error) {
    linked = CallSiteLinkage.keep(index, null, error);
  }
  try {
    return (java.lang.StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
  } catch (java.lang.Throwable throwable) {
    throw CallSiteLinkage.<java.lang.RuntimeException>pass(throwable);
  }
}
/**
 * Slot 1 caches the bootstrap handle that both append stubs share; lookup failures become a cached
 * LinkageError.
 */
private static MethodHandle bootstrapHandle() {
  final int index = 1;
  CallSiteLinkage linked = CallSiteLinkage.cells.get(index);
  if (linked == null) try {
    linked = CallSiteLinkage.keep(index, MethodHandles.lookup().findStatic(g.class, "", bootstrapType()), null);
  } catch (java.lang.ReflectiveOperationException throwable) {
    linked = CallSiteLinkage.keep(index, null, CallSiteLinkage.failure(throwable));
  } catch (java.lang.LinkageError error) {
    linked = CallSiteLinkage.keep(index, null, error);
  }
  return (MethodHandle) linked.get();
}
private static MethodType bootstrapType() {
  Class<?>[] mt = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class };
  return java.lang.invoke.MethodType.methodType(java.lang.Object.class, mt);
}
private static MethodType separatorType() {
  Class<?>[] mt = { java.lang.Object.class, java.lang.Object.class };
  return java.lang.invoke.MethodType.methodType(java.lang.StringBuilder.class, mt);
}
/**
 * Slot 2 takes an Object and an int and returns a StringBuilder; a() uses it for each value.
 */
private static java.lang.StringBuilder appendValue(Object arg0, int arg1) {
  final int index = 2;
  CallSiteLinkage linked = CallSiteLinkage.cells.get(index);
  if (linked == null) try {
    linked = CallSiteLinkage.keep(index, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", valueType(), ""), null);
  } catch (java.lang.LinkageError error) {
    linked = CallSiteLinkage.keep(index, null, error);
  }
  try {
    return (java.lang.StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
  } catch (java.lang.Throwable throwable) {
    throw CallSiteLinkage.<java.lang.RuntimeException>pass(throwable);
  }
}
private static MethodType valueType() {
  Class<?>[] mt = { java.lang.Object.class, int.class };
  return java.lang.invoke.MethodType.methodType(java.lang.StringBuilder.class, mt);
}
// Holds each lazily linked call site, or the linkage error it failed with.
private static final class CallSiteLinkage {
  /**
   * Three slots, one for each stub index 0 to 2, each set at most once.
   */
  static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(3);
  final Object value;
  final java.lang.LinkageError error;
  CallSiteLinkage(Object value, java.lang.LinkageError error) {
    this.value = value;
    this.error = error;
  }
  static CallSiteLinkage keep(int index, java.lang.Object value, java.lang.LinkageError error) {
    // Returns whatever the slot holds after the attempt, even if another thread stored it first.
    cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
    return cells.get(index);
  }
  java.lang.Object get() {
    // A cached failure is rethrown on every call.
    if (error != null) throw error;
    return value;
  }
  /**
   * The site must be a CallSite whose target type equals arg[2], the stub's requested type;
   * non-Error failures become a BootstrapMethodError.
   */
  static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, Object... arg) {
    try {
      Object callSite = bootstrap.invokeWithArguments(arg);
      if (!(callSite instanceof java.lang.invoke.CallSite)) throw 
        new java.lang.ClassCastException();
      if (!((java.lang.invoke.CallSite) callSite).getTarget().type()
        .equals(arg[2])) throw new java.lang.invoke.WrongMethodTypeException();
      return callSite;
    } catch (java.lang.Error cause) {
      throw cause;
    } catch (java.lang.Throwable cause) {
      throw new java.lang.BootstrapMethodError(cause);
    }
  }
  /**
   * Accepts only a bootstrap whose first parameter is Lookup and that has two or more parameters,
   * and casts its result through identity of arg[2].
   */
  static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arg) {
    try {
      if (bootstrap.type().parameterCount() < 2 
        || bootstrap.type().parameterType(0) != java.lang.invoke
          .MethodHandles.Lookup.class) throw new java.lang.BootstrapMethodError();
      return java.lang.invoke.MethodHandles
        .identity((java.lang.Class<?>) arg[2]).invoke((java.lang.Object) bootstrap
        .invokeWithArguments(arg));
    } catch (java.lang.Error cause) {
      throw cause;
    } catch (java.lang.Throwable cause) {
      throw new java.lang.BootstrapMethodError(cause);
    }
  }
  /**
   * Converts a reflective failure into the matching LinkageError, preferring a LinkageError the
   * exception already wraps.
   */
  static java.lang.LinkageError failure(java.lang.ReflectiveOperationException cause) {
    if (cause.getCause() instanceof java.lang.LinkageError) return 
      (java.lang.LinkageError) cause.getCause();
    java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(cause.getMessage());
    if (cause instanceof java.lang.IllegalAccessException) error = 
      new java.lang.IllegalAccessError(cause.getMessage());
    if (cause instanceof java.lang.NoSuchMethodException) error = 
      new java.lang.NoSuchMethodError(cause.getMessage());
    if (cause instanceof java.lang.NoSuchFieldException) error = 
      new java.lang.NoSuchFieldError(cause.getMessage());
    error.initCause(cause.getCause() == null ? cause : cause.getCause());
    return error;
  }
  /**
   * Rethrows any throwable unchecked by inferring T as RuntimeException.
   */
  @SuppressWarnings("unchecked")
  static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable cause) throws T { throw (T) cause; }
}
}
