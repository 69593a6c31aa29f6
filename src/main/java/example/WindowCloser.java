/*
 * Routes a window-closing event to a method whose class, name and descriptor are stored
 * XOR-encoded, linking it once. windowClosing calls dispatch, which on first use gets the
 * bootstrap handle from lookupHandle and passes it to CallSiteLinker.site. The resulting constant
 * call site's target is then invoked with an int. The handle and the call site are both cached in
 * CallSiteLinker.cells, and so is a linking error, which later calls rethrow.
 */
package example;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class WindowCloser extends WindowAdapter {
  @Override public void  windowClosing  (WindowEvent event) {
    dispatch(0);
  }
  // Decodes the packed target (kind, class, name, descriptor) from code, keyed by the characters of method.
  private static Object bootstrap(MethodHandles.Lookup lookup, String method, MethodType mt, String code) {
    // The loop body runs only once. Success returns a call site, while any Exception moves state
    // from 2 to 1, which ends the loop and throws a BootstrapMethodError with no cause attached.
    int state = 0;
    Object lastError = null;
    while(state == 0) {
      try {
        state += 2;
        int v0 = 0;
        int v1 = 0;
        int v2 = 0;
        int v3 = 0;
        int[] k = new int[4];
        char[] mcs = method.toCharArray();
        // Each key word packs two characters of method, odd index high and even index low, so
        // method needs at least eight characters or this read throws.
        k[0] =        mcs[1] << 16 | mcs[0];
        k[1] =        mcs[3] << 16 | mcs[2];
        k[2] =        mcs[5] << 16 | mcs[4];
        k[3] =        mcs[7] << 16 | mcs[6];
        char[] c = code.toCharArray();
        int n = c.length;
        for (int i = 0; i < n; i++) {
          // Every eight characters the four state words are stirred through 48 keyed rounds, and
          // each character is XORed with a 16-bit slice, so running the routine again restores the
          // input.
          if (i % 8 == 0) {
            for (int e = 0; e <= 47; ++e) {
              v2 += ((v1 << 6) ^ (v1 >> 8)) + v1 + (k[e % 4] + e);
              v1 += ((v2 << 6) ^ (v2 >> 8)) + v2 + (k[e % 4] + e);
              v0 += ((v3 << 6) ^ (v3 >> 8)) + v3 + (k[e % 4] + e);
              v3 += ((v0 << 6) ^ (v0 >> 8)) + v0 + (k[e % 4] + e);
            }
          }
          switch(i % 8) {
            case 0: case 4: c[i] = (char)((v1>> 16) ^ c[i]); break;
            case 1: case 5: c[i] = (char)((v2    ) ^ c[i]); break;
            case 2: case 6: c[i] = (char)((v3>> 16) ^ c[i]); break;
            case 3: case 7: c[i] = (char)((v0    ) ^ c[i]); break;
          }
        }
        // The decoded layout is c[0] kind, c[1] class-name length, class name, name length, name,
        // descriptor. For example, c[1]=5 puts the class at 2..6; c[7]=3 puts the name at 8..10
        // and the descriptor at 11 onward.
        Class<?> clazz = Class.forName(new String(c, 2, c[1]));
        MethodHandle mh;
        // Kind 184 resolves a static method; any other value resolves a virtual one, which takes
        // the receiver first.
        switch(c[0]) {
          case 184: mh =
          lookup.findStatic(clazz, new String(c, c[1]+3, c[c[1]+2]), MethodType.fromMethodDescriptorString(new String(c, c[1] + c[c[1]+2] + 3, c.length -
          (c[1] + c[c[1]+2] + 3)), WindowCloser.class.getClassLoader())); break;
          default: mh =
          lookup.findVirtual(clazz, new String(c, c[1]+3, c[c[1]+2]), MethodType.fromMethodDescriptorString(new String(c, c[1] + c[c[1]+2] + 3, c.length -
          (c[1] + c[c[1]+2] + 3)), WindowCloser.class.getClassLoader()));
        }
        // asType adapts the handle to the requested type mt and throws if the types cannot be
        // converted.
        return new ConstantCallSite(mh.asType(mt));
      } catch (final Exception exception) {
        state -= 1;
        lastError = exception;
      }
    }
    throw new BootstrapMethodError();
  }
  private static void dispatch(int x0) {
    CallSiteLinker link = CallSiteLinker.cells.get(0);
    if (link == null) {
      try
      {
        // The first call links slot 0 with the (int)void type. A LinkageError is cached there, so
        // later calls rethrow it instead of retrying.
        link = CallSiteLinker.keep(0,              CallSiteLinker.site(lookupHandle(), MethodHandles.lookup(), "", siteType(), ""), null);
      } catch (LinkageError linkageError) {
        link = CallSiteLinker.keep(0, null, linkageError);
      }
    }
    // invokeExact needs the target to be exactly (int)void, which site verified. sneakyThrow
    // passes the target's throwables on unwrapped.
    try {
      ((CallSite)link.get()).getTarget().invokeExact(x0);
    } catch (Throwable throwable) {
      throw CallSiteLinker.sneakyThrow(throwable);
    }
  }
  private static MethodHandle lookupHandle() {
    CallSiteLinker link = CallSiteLinker.cells.get(1);
    if (link == null) {
      try
      {
        link = CallSiteLinker.keep(1,MethodHandles.lookup().findStatic(WindowCloser.class, "", bootstrapType())
        , null);
      } catch (final ReflectiveOperationException reflectiveOperationException) {
        // failure maps the reflective exception to a LinkageError so both catch paths cache the
        // same kind of error.
        link = CallSiteLinker.keep(1, null, CallSiteLinker.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        link = CallSiteLinker.keep(1, null, linkageError);
      }
    }
    return (MethodHandle)link.get();
  }
  private static MethodType bootstrapType() {
    return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
  }
  private static MethodType siteType() {
    return MethodType.methodType(void.class, new Class<?>[] {int.class});
  }
  /**
   * Pairs a resolved value with the LinkageError from resolving it. cells slot 0 holds the call
   * site and slot 1 the bootstrap handle.
   */
  private static final class  CallSiteLinker {
    CallSiteLinker(Object value, LinkageError linkageError) {
      this.value = value;
      this.error = linkageError;
    }
    Object get() {
      if (error != null) throw error;
      // get rethrows a stored error on every call. keep stores only into an empty slot, so the
      // first holder stored wins a race and all callers receive it.
      return value;}      static CallSiteLinker keep(int link, Object value, LinkageError linkageError) {      cells.compareAndSet(link, null, new CallSiteLinker(value, linkageError));  return cells.get(link);}static Object site(MethodHandle mh, Object... args) {      try {
        Object result = mh.invokeWithArguments(args);
        if (!(result instanceof CallSite)) throw new ClassCastException();
        // site requires a CallSite whose target type equals args[2], the requested type. Errors
        // pass through unchanged and other throwables become BootstrapMethodError.
        if (!((CallSite)result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return result;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }
    static Object constant(MethodHandle mh, Object... args) {
      try {
        // constant accepts only handles taking at least two parameters with a Lookup first. The
        // identity handle of type args[2] casts the bootstrap result to that class.
        if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        // failure returns a LinkageError cause unchanged. Otherwise it picks an access, method or
        // field error by exception type, defaulting to IncompatibleClassChangeError, and chains
        // the cause. sneakyThrow's unchecked cast lets any throwable escape undeclared.
        return MethodHandles.identity((Class<?>)args[2]).invoke(mh.invokeWithArguments(args));} catch (Error error) {          throw error;} catch (Throwable throwable) {          throw new BootstrapMethodError(throwable);}    }      static LinkageError failure(ReflectiveOperationException cause) {    if (cause.getCause() instanceof LinkageError) return (LinkageError)cause.getCause(); LinkageError result = new IncompatibleClassChangeError(cause.getMessage()); if (cause instanceof IllegalAccessException) result = new IllegalAccessError(cause.getMessage());  if (cause instanceof NoSuchMethodException) result = new NoSuchMethodError(cause.getMessage()); if (cause instanceof NoSuchFieldException) result = new NoSuchFieldError(cause.getMessage());     result.initCause(cause.getCause() == null ? cause : cause.getCause()); return result;}    static <T extends Throwable> RuntimeException sneakyThrow(Throwable exception) throws T {throw (T)exception;}
    final Object value;
    final LinkageError error;
    static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(2);
  }
}
