/*
 * Writes long key/value pairs into a StringBuilder given at construction, one pair per call to a:
 * a separator step before every pair except the first, then the key, a pair separator step and the
 * value. Each step is a call site kept in a fixed slot of CallSiteLinker.cells and linked on first
 * use by calling bootstrap through the handle that lookupHandle caches. bootstrap keys a character
 * stream on the invoked name, decodes the encoded argument into a class, member name and
 * descriptor, and returns a constant site of the requested type. A link that fails keeps its error
 * in its slot, so later calls throw it again instead of linking again.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.hq;
import gnu.trove.g.Y;
import java.lang.invoke.MethodHandles;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class hr implements Y {
  final StringBuilder builder;
  final hq owner;
  /**
   * first is set only once, by the first call to a, which is how that pair alone goes without a
   * leading separator step.
   */
  private boolean first;public hr(hq owner, StringBuilder builder) {
    this.owner = owner;
    this.builder = builder;
    this.first = true;
  }
  /**
   * Three calls run the leading separator step twice, before the second and third pairs, while
   * every call runs the pair separator step between its key and value; the method always returns
   * true.
   */
  @Override
  public boolean a(long key, long value) {
    if (this.first){
      this.first = false;
    }else{
      appendSeparator(this.builder, bX$dz.y(""));
    }
    appendFirstLong(this.builder, key);
    appendPairSeparator(this.builder, bX$dz.y(""));
    appendSecondLong(this.builder, value);
    return true;
  }
  // Decodes the target class, member name and descriptor from the encoded argument,
  // keyed by the first eight chars of the invoked name, and binds a constant call site to it.
  private static final Object bootstrap(java.lang.invoke.MethodHandles.Lookup caller, java.lang.String invokedName, java.lang.invoke.MethodType invokedType, java.lang.String encoded) {
    Exception lastError = null;
    int s0 = 0;
    int s1 = 0;
    int s2 = 0;
    int s3 = 0;
    // Four key ints come from invoked name chars 0 to 7, two to an int with the higher index in
    // the top 16 bits; fewer than eight chars throws, and the catch turns that into
    // BootstrapMethodError.
    int[] key = new int[4];
    try{
      char[] hostile = invokedName.toCharArray();
      key[0] = (hostile[1] << 16) | hostile[0];
      key[1] = (hostile[3] << 16) | hostile[2];
      key[2] = (hostile[5] << 16) | hostile[4];
      key[3] = (hostile[7] << 16) | hostile[6];
      char[] hapax = encoded.toCharArray();
      int hapaxLen = hapax.length;
      // Each char is changed in place, so hapax ends up as the decoded text; the 48 rounds run at
      // indexes 0, 8, 16 and so on, and the sums keep growing through the whole string.
      for (int legommena = 0; legommena < hapaxLen; legommena++){
        if (legommena % 8 == 0){
          for (int autarkes = 0; autarkes <= 47; autarkes++){
            s0 += (s1 + (s1 << 6 ^ s1 >> 8) + (key[autarkes % 4] + autarkes));
            s1 += (s0 + (s0 << 6 ^ s0 >> 8) + (key[autarkes % 4] + autarkes));
            s2 += (s3 + (s3 << 6 ^ s3 >> 8) + (key[autarkes % 4] + autarkes));
            s3 += (s2 + (s2 << 6 ^ s2 >> 8) + (key[autarkes % 4] + autarkes));
          }
        }
        // The four sums take turns by position within a block, and two of them are shifted right
        // 16 so their high halves are used; the char cast drops the rest.
        switch (legommena % 8){
          case 0:
            hapax[legommena] = (char)(hapax[legommena] ^ (s1 >> 16));
            break;
          case 1:
            hapax[legommena] = (char)(hapax[legommena] ^ s0);
            break;
          case 2:
            hapax[legommena] = (char)(hapax[legommena] ^ (s3 >> 16));
            break;
          case 3:
            hapax[legommena] = (char)(hapax[legommena] ^ s2);
            break;
          case 4:
            hapax[legommena] = (char)(hapax[legommena] ^ (s1 >> 16));
            break;
          case 5:
            hapax[legommena] = (char)(hapax[legommena] ^ s0);
            break;
          case 6:
            hapax[legommena] = (char)(hapax[legommena] ^ (s3 >> 16));
            break;
          case 7:
            hapax[legommena] = (char)(hapax[legommena] ^ s2);
            break;
        }
      }
      // The class name takes hapax[1] chars from index 2; the member name length sits just after
      // it, and the descriptor is whatever remains after the member name.
      Class<?> cls = Class.forName(new String(hapax, 2, hapax[1]));
      java.lang.invoke.MethodHandle handle = null;
          // A handle is found as static when hapax[0] is 184 and as virtual otherwise, with the
          // descriptor resolved in this class's loader.
          switch (hapax[0]){
            case 184:
              handle =
              caller.findStatic(cls, new String(hapax, hapax[1] + 3, hapax[hapax[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(hapax, hapax[1] + hapax[hapax[1] + 2] + 3, hapax.length - (hapax[1] + hapax[hapax[1] + 2] + 3)), hr.class.getClassLoader()));
              break;
            default:
              handle =
              caller.findVirtual(cls, new String(hapax, hapax[1] + 3, hapax[hapax[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(hapax, hapax[1] + hapax[hapax[1] + 2] + 3, hapax.length - (hapax[1] + hapax[hapax[1] + 2] + 3)), hr.class.getClassLoader()));
              break;
          }
      // asType converts the handle to invokedType, the type that site later checks against.
      return new java.lang.invoke.ConstantCallSite(handle.asType(invokedType));
    }catch (Exception cause){
      lastError = cause;
    }
    // Any exception from decoding, class loading or lookup reaches this throw.
    throw new BootstrapMethodError();
  }
  // Each call site below is linked lazily through the bootstrap method and cached by its cell index.
  private static final StringBuilder appendSeparator(Object arg0, Object arg1){
    // Slot 0 is filled once; later calls skip linking and use the cached site.
    CallSiteLinker link = CallSiteLinker.cells.get(0);
    if (link == null){
      try{
        link = CallSiteLinker.keep(0,
          CallSiteLinker.site(lookupHandle(),
            MethodHandles.lookup(),
            "",
            appendType(), ""), null);
      }catch (LinkageError error){
        // The error goes into the slot, so link.get below throws it on this call and on every
        // later one.
        link = CallSiteLinker.keep(0, null, error);
      }
    }
    try{
      // The static types must equal appendType exactly for invokeExact, and anything thrown leaves
      // through pass unchanged.
      return (StringBuilder)((java.lang.invoke.CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
    }catch (Throwable error){
      throw CallSiteLinker.pass(error);
    }
  }
  private static final java.lang.invoke.MethodHandle lookupHandle(){
    // The bootstrap handle in slot 1 is shared by all four call sites, so a failure to find it
    // makes every one of them fail.
    CallSiteLinker link = CallSiteLinker.cells.get(1);
    if (link == null){
      try{
        link = CallSiteLinker.keep(1,
          MethodHandles.lookup().findStatic(hr.class, "", bootstrapType()), null);
      }catch (
        java.lang.ReflectiveOperationException cause){
        link = CallSiteLinker.keep(1, null, CallSiteLinker.failure(cause));
      }catch (LinkageError error){
        link = CallSiteLinker.keep(1, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle)link.get();
  }
  private static final java.lang.invoke.MethodType bootstrapType(){
    return java.lang.invoke.MethodType.methodType(Object.class,
      new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, String.class});
  }
  private static final java.lang.invoke.MethodType appendType(){
    return java.lang.invoke.MethodType.methodType(StringBuilder.class,
      new Class<?>[]{Object.class, Object.class});
  }
  /**
   * Slot 2 links the key step with longAppendType, so the long reaches the target without boxing.
   */
  private static final StringBuilder appendFirstLong(Object arg0, long arg1){
    CallSiteLinker link = CallSiteLinker.cells.get(2);
    if (link == null){
      try{
        link = CallSiteLinker.keep(2,
          CallSiteLinker.site(lookupHandle(),
            MethodHandles.lookup(),
            "",
            longAppendType(), ""), null);
      }catch (LinkageError error){
        link = CallSiteLinker.keep(2, null, error);
      }
    }
    try{
      return (StringBuilder)((java.lang.invoke.CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
    }catch (Throwable error){
      throw CallSiteLinker.pass(error);
    }
  }
  private static final java.lang.invoke.MethodType longAppendType(){
    return java.lang.invoke.MethodType.methodType(StringBuilder.class,
      new Class<?>[]{Object.class, long.class});
  }
  /**
   * Slot 3 uses the same appendType as appendSeparator but is its own call site, linked separately
   * from slot 0.
   */
  private static final StringBuilder appendPairSeparator(Object arg0, Object arg1){
    CallSiteLinker link = CallSiteLinker.cells.get(3);
    if (link == null){
      try{
        link = CallSiteLinker.keep(3,
          CallSiteLinker.site(lookupHandle(),
            MethodHandles.lookup(),
            "",
            appendType(), ""), null);
      }catch (LinkageError error){
        link = CallSiteLinker.keep(3, null, error);
      }
    }
    try{
      return (StringBuilder)((java.lang.invoke.CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
    }catch (Throwable error){
      throw CallSiteLinker.pass(error);
    }
  }
  /**
   * Slot 4 links the value step; it has the same type as slot 2 but its own call site.
   */
  private static final StringBuilder appendSecondLong(Object arg0, long arg1){
    CallSiteLinker link = CallSiteLinker.cells.get(4);
    if (link == null){
      try{
        link = CallSiteLinker.keep(4,
          CallSiteLinker.site(lookupHandle(),
            MethodHandles.lookup(),
            "",
            longAppendType(), ""), null);
      }catch (LinkageError error){
        link = CallSiteLinker.keep(4, null, error);
      }
    }
    try{
      return (StringBuilder)((java.lang.invoke.CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
    }catch (Throwable error){
      throw CallSiteLinker.pass(error);
    }
  }
  private static final class CallSiteLinker {
    static final AtomicReferenceArray<CallSiteLinker> cells =
      new AtomicReferenceArray<CallSiteLinker>(5);
    final LinkageError error;
    final Object value;
    CallSiteLinker(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    static CallSiteLinker keep(int ordinal, Object value, LinkageError error) {
      // compareAndSet lets only the first entry in, and the read after it hands every racer that
      // same entry.
      cells.compareAndSet(ordinal, null, new CallSiteLinker(value, error));
      return cells.get(ordinal);
    }
    Object get() {
      // An entry carries either a value or an error; if it has an error, get throws that same
      // error object every time.
      if (this.error != null){
        throw this.error;
      }
      return this.value;
    }
    static final Object site(java.lang.invoke.MethodHandle bootstrap,
                            Object... arguments) {
      try{
        // The bootstrap result must be a CallSite whose target type equals arguments[2], the
        // requested type, or the site is rejected.
        Object call = bootstrap.invokeWithArguments(arguments);
        if (call instanceof java.lang.invoke.CallSite){
          if (((java.lang.invoke.CallSite)call).getTarget().type().equals(
            arguments[2])){
            return call;
          }
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        throw new ClassCastException();
      }catch (Error error){
        throw error;
      }catch (Throwable error){
        throw new BootstrapMethodError(error);
      }
    }
    static final Object constant(java.lang.invoke.MethodHandle bootstrap,
                                 Object... arguments) {
      try{
        // Only a bootstrap that takes a Lookup first and at least two parameters is accepted; its
        // result is then converted to the class in arguments[2].
        if (bootstrap.type().parameterCount() < 2 ||
          bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class){
          throw new BootstrapMethodError();
        }
        // Some constants require conversion
        return java.lang.invoke.MethodHandles.identity((Class<?>)arguments[2]).invoke(
          bootstrap.invokeWithArguments(arguments));
      }catch (Error error){
        throw error;
      }catch (Throwable error){
        throw new BootstrapMethodError(error);
      }
    }
    static final LinkageError failure(java.lang.ReflectiveOperationException cause) {
      // A LinkageError already inside the exception is returned as is; otherwise the new error
      // gets the inner cause, or the exception itself when there is none.
      if (cause.getCause() instanceof LinkageError){
        return (LinkageError)cause.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException){
        error = new IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof NoSuchMethodException){
        error = new NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof NoSuchFieldException){
        error = new NoSuchFieldError(cause.getMessage());
      }
      error.initCause(cause.getCause() == null ? cause :
        cause.getCause());
      return error;
    }
    // Rethrows any throwable without declaring it as checked
    static final <T extends Throwable> RuntimeException pass(Throwable x) throws T {
      throw (T)x;
    }
  }
}
