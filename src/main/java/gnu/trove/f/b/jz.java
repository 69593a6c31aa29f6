/*
 * Iterates over the entries of a map whose keys sit in a short array and whose values sit in a
 * double array on a jv owner, reading and writing the slot at the current index c. Key and value
 * access goes straight to the owner's arrays. remove() reaches its check and its removal through
 * call sites that are linked lazily on first use. Each call site is built by the private bootstrap
 * method from a packed string naming a class, method and descriptor, and the result or its linkage
 * error is cached in one of five CallSiteLinker slots so later calls reuse it.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class jz extends gnu.trove.c.a.J implements gnu.trove.d.ao {
  /**
   * Owner whose b and v arrays the accessors index with the current position c.
   */
  final jv d;

  /**
   * The map goes to the superclass constructor, while the owner is kept in d for direct array
   * access.
   */
  jz(jv owner, jv map) {
    super(map);
    this.d = owner;
  }
  
  @Override
  public void c() {
    b();
  }
  
  @Override
  public short a() {
    return this.d.b[this.c];
  }
  
  @Override
  public double dS_() {
    return this.d.v[this.c];
  }
  
  /**
   * Reads through dS_() before writing, so the caller gets the replaced value: a slot holding 2.5
   * set to 4.0 returns 2.5.
   */
  @Override
  public double a(double value) {
    double d = dS_();
    this.d.v[this.c] = value;
    return d;
  }
  
  @Override
  public void remove() {
    // Compares the stored count b with the int from the linked modCountOf call on a, and any
    // difference throws before anything is changed.
    if (this.b != modCountOf(this.a))
      throw new ConcurrentModificationException(); 
    // The finally block makes setUpdating(a, false) run even when removeAt throws, so every
    // beginUpdate call is paired with it.
    try {
      beginUpdate(this.a);
      removeAt(this.d, this.c);
    } finally {
      setUpdating(this.a, false);
    } 
    this.b--;
  }

    // Decodes the packed owner, name and descriptor and resolves the matching method handle.
    private static Object bootstrap(MethodHandles.Lookup lookup, String key, MethodType type, String encoded) {
        // state is set to 2 at the start of the try, so the loop runs at most once, and any
        // exception inside ends in the BootstrapMethodError below.
        int counter = 0;
        Object result = null;
        int state = 0;
        Exception lastError = null;
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int s0 = 0;
                int s1 = 0;
                int s2 = 0;
                int s3 = 0;
                int[] keyWords = new int[4];
                char[] keyChars = key.toCharArray();
                // Packs the first eight chars of key into four 32-bit words, with the odd-indexed
                // char in the high half; a key shorter than eight chars throws an index exception
                // and so ends in BootstrapMethodError.
                keyWords[0] = keyChars[1] << 16 | keyChars[0];
                keyWords[1] = keyChars[3] << 16 | keyChars[2];
                keyWords[2] = keyChars[5] << 16 | keyChars[4];
                keyWords[3] = keyChars[7] << 16 | keyChars[6];
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                for (int index = 0; index < length; index++) {
                    // At the start of each block of eight chars, the four state words go through
                    // 48 mixing rounds, with the key word picked by round % 4, so each block is
                    // XORed with fresh state.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            s1 += s0 + (s0 << 6 ^ s0 >> 8) + (keyWords[round % 4] + round);
                            s0 += s1 + (s1 << 6 ^ s1 >> 8) + (keyWords[round % 4] + round);
                            s3 += s2 + (s2 << 6 ^ s2 >> 8) + (keyWords[round % 4] + round);
                            s2 += s3 + (s3 << 6 ^ s3 >> 8) + (keyWords[round % 4] + round);
                        }
                    }
                    // Positions 0 and 4 use the high 16 bits of s0, 1 and 5 the low 16 bits of s1
                    // (the char cast drops the rest), 2 and 6 the high bits of s2, and 3 and 7 the
                    // low bits of s3.
                    switch (index % 8) {
                        case 0:
                            chars[index] = (char) (s0 >> 16 ^ chars[index]);
                            break;
                        case 1:
                            chars[index] = (char) (s1 ^ chars[index]);
                            break;
                        case 2:
                            chars[index] = (char) (s2 >> 16 ^ chars[index]);
                            break;
                        case 3:
                            chars[index] = (char) (s3 ^ chars[index]);
                            break;
                        case 4:
                            chars[index] = (char) (s0 >> 16 ^ chars[index]);
                            break;
                        case 5:
                            chars[index] = (char) (s1 ^ chars[index]);
                            break;
                        case 6:
                            chars[index] = (char) (s2 >> 16 ^ chars[index]);
                            break;
                        case 7:
                            chars[index] = (char) (s3 ^ chars[index]);
                            break;
                        default:
                            break;
                    }
                }
                // The decoded layout is chars[0] as a kind marker, chars[1] as the owner name
                // length L and the owner name from index 2. After it come the method name length
                // at L+2, the method name from L+3 and the descriptor as the rest. For L=3, the
                // name spans 2..4, its length sits at 5 and the method name starts at 6.
                Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle tmpval;
                // One marker value selects findStatic, and any other value selects findVirtual.
                switch (chars[0]) {
                    case '\u00b8':
                        // The descriptor is parsed with jz's class loader, so the types it names
                        // resolve as they would from this class.
                        tmpval = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), jz.class.getClassLoader()));
                        break;
                    default:
                        tmpval = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), jz.class.getClassLoader()));
                        break;
                }
                // asType adapts the handle to the type the call site asked for, and a mismatch
                // throws an exception that is caught like any other failure here.
                handle = tmpval.asType(type);
            } catch (Exception e) {
                lastError = e;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        Exception cause = lastError;
        throw new BootstrapMethodError();
    }

    private static int modCountOf(Object that) {
        // Slot 0 is linked on the first call and reused afterwards, and a LinkageError from
        // linking is stored so every later call rethrows it through get().
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", modCountType(), ""), null);
            }
            catch (LinkageError err) {
                linker = CallSiteLinker.keep(0, null, err);
            }
        }
        try {
            // invokeExact needs the static call type (Object)int to match modCountType exactly,
            // hence the int cast and the Object argument.
            return (int)((CallSite)linker.get()).getTarget().invokeExact(that);
        }
        catch (Throwable ex) {
            // pass rethrows whatever the target threw unchanged, checked exceptions included.
            throw CallSiteLinker.pass(ex);
        }
    }

    /**
     * Slot 1 holds the handle to the bootstrap method, shared by the linkers in slots 0, 2, 3 and
     * 4, and reflective failures are turned into a LinkageError by failure.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(jz.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException err) {
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(err));
            }
            catch (LinkageError err2) {
                linker = CallSiteLinker.keep(1, null, err2);
            }
        }
        return (MethodHandle)linker.get();
    }

    private static MethodType bootstrapType() {
        // Matches the bootstrap signature (Lookup, String, MethodType, String)Object, which
        // findStatic requires exactly.
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
    }

    private static MethodType modCountType() {
        return MethodType.methodType(Integer.TYPE, new Class<?>[] { Object.class });
    }

    private static void beginUpdate(Object that) {
        // Slot 2 follows the same lazy link-and-cache pattern, with type (Object)void.
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", beginUpdateType(), ""), null);
            }
            catch (LinkageError err) {
                linker = CallSiteLinker.keep(2, null, err);
            }
        }
        try {
            ((CallSite)linker.get()).getTarget().invokeExact(that);
        }
        catch (Throwable ex) {
            throw CallSiteLinker.pass(ex);
        }
    }

    private static MethodType beginUpdateType() {
        return MethodType.methodType(Void.TYPE, new Class<?>[] { Object.class });
    }

    private static void removeAt(Object that, int index) {
        // Slot 3 is linked with type (Object, int)void, and the int index is passed unboxed to
        // match it.
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", removeAtType(), ""), null);
            }
            catch (LinkageError err) {
                linker = CallSiteLinker.keep(3, null, err);
            }
        }
        try {
            ((CallSite)linker.get()).getTarget().invokeExact(that, index);
        }
        catch (Throwable ex) {
            throw CallSiteLinker.pass(ex);
        }
    }

    private static MethodType removeAtType() {
        return MethodType.methodType(Void.TYPE, new Class<?>[] { Object.class, Integer.TYPE });
    }

    private static void setUpdating(Object that, boolean updating) {
        // Slot 4 is linked with type (Object, boolean)void.
        CallSiteLinker linker = CallSiteLinker.cells.get(4);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", setUpdatingType(), ""), null);
            }
            catch (LinkageError err) {
                linker = CallSiteLinker.keep(4, null, err);
            }
        }
        try {
            ((CallSite)linker.get()).getTarget().invokeExact(that, updating);
        }
        catch (Throwable ex) {
            throw CallSiteLinker.pass(ex);
        }
    }

    private static MethodType setUpdatingType() {
        return MethodType.methodType(Void.TYPE, new Class<?>[] { Object.class, Boolean.TYPE });
    }

    private static final class CallSiteLinker
    {
        /**
         * Five slots, indexed 0 to 4, each for one linked item, where null means not yet linked.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells;
        final Object value;
        final LinkageError error;

        CallSiteLinker(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(final int idx, final Object value, final LinkageError error) {
            // compareAndSet only fills an empty slot, so when threads race, the first stored
            // result wins and every caller returns that same one.
            CallSiteLinker.cells.compareAndSet(idx, null, new CallSiteLinker(value, error));
            return CallSiteLinker.cells.get(idx);
        }

        Object get() {
            // A stored failure is rethrown on every call instead of retrying the link.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle bsm, final Object... args) {
            try {
                final Object result = bsm.invokeWithArguments(args);
                // The target type is checked against args[2], the requested MethodType, because
                // callers use invokeExact and depend on that exact type.
                if (!CallSite.class.isInstance(result)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        static Object constant(final MethodHandle bsm, final Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bsm.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        static LinkageError failure(final ReflectiveOperationException ex) {
            // A LinkageError cause is returned as it is. Otherwise the default
            // IncompatibleClassChangeError is replaced by a more specific error, e.g.
            // NoSuchMethodException becomes NoSuchMethodError with the same message, and its cause
            // is set to the original cause or the exception itself.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                err = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(ex.getMessage());
            }
            err.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return err;
        }

        /**
         * The unchecked generic cast lets checked throwables escape without being declared. It
         * never returns, and the return type only lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }

        static {
            cells = new AtomicReferenceArray<CallSiteLinker>(5);
        }
    }
}
