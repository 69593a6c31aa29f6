/*
 * Adapts a primitive-key iterator, taken from the key set's backing collection, to
 * java.util.Iterator and boxes each key as an Integer. hasNext and remove go straight to the
 * wrapped iterator. next reads the raw int key and converts it through a call site that is linked
 * on first use. handle$0 finds the static bootstrap method, site$0 calls it through Linkage$.site,
 * and Linkage$ caches the bound call site or the linkage error in a shared atomic array, so every
 * later call reuses that outcome.
 */
package gnu.trove.charshort;

import gnu.trove.a.cn;
import gnu.trove.d.Q;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Iterator;

public class co implements Iterator {
    final cn a;
    /**
     * Iterator over the backing collection, taken once at construction; all traversal and removal
     * go through it.
     */
    private final Q b;

    public co(cn keySet) {
        this.a = keySet;
        this.b = keySet.b.b();
    }

    /**
     * Reads the next raw int key from the wrapped iterator and boxes it through the call site in
     * slot 0. It advances the iterator just as next does, so calling both for one element skips an
     * element.
     */
    public Integer a() {
        return site$0(b.a());
    }

    @Override
    public boolean hasNext() {
        return b.hasNext();
    }

    @Override
    public void remove() {
        // Removal acts on the wrapped iterator, which a() or next has already advanced.
        b.remove();
    }

    @Override
    public Object next() {
        // Returns the boxed key from a(), typed as Object because the class implements the raw
        // Iterator interface.
        return a();
    }

    // Decodes the bootstrap argument into a class, method name and descriptor and binds the call site to that method.
    private static Object Qo(MethodHandles.Lookup lookup, String encodedKey, MethodType methodType, String encodedData) {
        int seed = 0;
        Exception deferred = null;
        // The loop runs at most once: seed becomes 2 at the start of the try, so the continue
        // after a caught exception exits the loop and reaches the BootstrapMethodError below.
        while (seed == 0) {
            MethodHandle handle;
            try {
                seed = 2;
                int h0 = 0;
                int h1 = 0;
                int h2 = 0;
                int h3 = 0;
                int[] schedule = new int[4];
                char[] codeArray = encodedKey.toCharArray();
                // Packs the first eight key chars into four ints, with the odd char in the high 16
                // bits; chars 'a' then 'b' give 'b' << 16 | 'a'. A key shorter than eight chars
                // throws, and linking then fails.
                schedule[0] = codeArray[1] << 16 | codeArray[0];
                schedule[1] = codeArray[3] << 16 | codeArray[2];
                schedule[2] = codeArray[5] << 16 | codeArray[4];
                schedule[3] = codeArray[7] << 16 | codeArray[6];
                char[] data = encodedData.toCharArray();
                int n = data.length;
                for (int i = 0; i < n; i++) {
                    // Before each block of eight chars, the four state words are stirred by 48
                    // rounds mixed with the schedule and the round index, so each block uses fresh
                    // state; the int arithmetic wraps on overflow.
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; j++) {
                            h1 += h0 + (h0 << 6 ^ h0 >> 8) + (schedule[j % 4] + j);
                            h0 += h1 + (h1 << 6 ^ h1 >> 8) + (schedule[j % 4] + j);
                            h3 += h2 + (h2 << 6 ^ h2 >> 8) + (schedule[j % 4] + j);
                            h2 += h3 + (h3 << 6 ^ h3 >> 8) + (schedule[j % 4] + j);
                        }
                    }
                    // Each char is decoded in place by XOR. Positions 0, 2, 4 and 6 of a block use
                    // the upper halves of h0 and h2; positions 1, 3, 5 and 7 use the low 16 bits
                    // of h1 and h3, which the char cast keeps.
                    switch (i % 8) {
                        case 0:
                            data[i] = (char) (h0 >> 16 ^ data[i]);
                            break;
                        case 1:
                            data[i] = (char) (h1 ^ data[i]);
                            break;
                        case 2:
                            data[i] = (char) (h2 >> 16 ^ data[i]);
                            break;
                        case 3:
                            data[i] = (char) (h3 ^ data[i]);
                            break;
                        case 4:
                            data[i] = (char) (h0 >> 16 ^ data[i]);
                            break;
                        case 5:
                            data[i] = (char) (h1 ^ data[i]);
                            break;
                        case 6:
                            data[i] = (char) (h2 >> 16 ^ data[i]);
                            break;
                        case 7:
                            data[i] = (char) (h3 ^ data[i]);
                            break;
                        default:
                            break;
                    }
                }
                // Decoded layout: data[1] is the class name length L, and the name fills chars 2
                // to L+1; data[L+2] is the method name length M, and that name starts at L+3; the
                // rest is the method descriptor. With L = 5 and M = 3, the method name is chars 8
                // to 10 and the descriptor starts at 11.
                Class target = Class.forName(new String(data, 2, data[1]));
                MethodHandle found;
                switch (data[0]) {
                    case '\u00b8':
                        found = lookup.findStatic(target, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), co.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(target, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), co.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the requested type, so the exact type check in
                // Linkage$.site passes; an incompatible type throws here instead.
                handle = found.asType(methodType);
            } catch (Exception e) {
                deferred = e;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    // Holds each linked call site, or the error from linking it, once per slot.
    private static final class Linkage$ {
        /**
         * Slot 0 caches the key-boxing call site and slot 1 the bootstrap handle; a null cell
         * means the slot is not linked yet.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray cells = new java.util.concurrent.atomic.AtomicReferenceArray(2);

        final Object value;
        final java.lang.LinkageError error;

        Linkage$(Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only the first outcome for a slot. A thread that loses the race
         * drops its own result and returns the winner's, so all callers share one call site or one
         * error.
         */
        static Linkage$ keep(int i, Object value, java.lang.LinkageError error) {
            cells.compareAndSet(i, null, new Linkage$(value, error));
            return (Linkage$) cells.get(i);
        }

        /**
         * A stored error is thrown again on every access, so a failed link fails each later call
         * the same way and is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        /**
         * Runs the bootstrap with args ordered as lookup, name, requested type and data; args[2]
         * is the requested MethodType. A result that is not a CallSite, or whose target type
         * differs, is rejected. Errors pass through unchanged, and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);

                if (result instanceof java.lang.invoke.CallSite) {
                    if (((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
                        return result;
                    }

                    throw new java.lang.invoke.WrongMethodTypeException();
                }

                throw new java.lang.ClassCastException();
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable e) {
                throw new java.lang.BootstrapMethodError(e);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                if (((bootstrap.type().parameterCount() >= 2) && (bootstrap.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class))) {
                    return java.lang.invoke.MethodHandles.identity((java.lang.Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
                }

                throw new java.lang.BootstrapMethodError();
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable e) {
                throw new java.lang.BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError: a NoSuchMethodException, for example,
         * becomes NoSuchMethodError with the same message. A cause that is already a LinkageError
         * is returned as it is.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException error) {
            if (error.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) error.getCause();
            }

            java.lang.LinkageError result = new java.lang.IncompatibleClassChangeError(error.getMessage());

            if (error instanceof java.lang.IllegalAccessException) {
                result = new java.lang.IllegalAccessError(error.getMessage());
            }

            if (error instanceof java.lang.NoSuchMethodException) {
                result = new java.lang.NoSuchMethodError(error.getMessage());
            }

            if (error instanceof java.lang.NoSuchFieldException) {
                result = new java.lang.NoSuchFieldError(error.getMessage());
            }

            result.initCause((error.getCause() == null) ? error : error.getCause());

            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable t) throws T {
            throw (T) t;
        }

    }

    /**
     * Links slot 0 on first use with the type (int)Integer from type$1. The int argument and the
     * Integer cast make invokeExact match that type exactly.
     */
    private static java.lang.Integer site$0(int key) {
        Linkage$ linker = ((Linkage$) Linkage$.cells.get(0));

        if (linker == null) {
            try {
                linker = Linkage$.keep(0, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (java.lang.LinkageError e) {
                linker = Linkage$.keep(0, null, e);
            }
        }

        try {
            return (java.lang.Integer) ((java.lang.invoke.CallSite) linker.get()).getTarget().invokeExact(key);
        } catch (java.lang.Throwable e) {
            throw Linkage$.pass(e);
        }
    }

    /**
     * Looks up a static method of this class with the bootstrap shape from type$0 and caches it in
     * slot 1; a reflective failure is converted by failure and cached.
     */
    private static java.lang.invoke.MethodHandle handle$0() {
        Linkage$ linker = ((Linkage$) Linkage$.cells.get(1));

        if (linker == null) {
            try {
                linker = Linkage$.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(co.class, "", type$0()), null);
            } catch (java.lang.ReflectiveOperationException e) {
                linker = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (java.lang.LinkageError e) {
                linker = Linkage$.keep(1, null, e);
            }
        }

        return (java.lang.invoke.MethodHandle) linker.get();
    }

    private static java.lang.invoke.MethodType type$0() {
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new java.lang.Class[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class});
    }

    private static java.lang.invoke.MethodType type$1() {
        return java.lang.invoke.MethodType.methodType(java.lang.Integer.class, new java.lang.Class[]{java.lang.Integer.TYPE});
    }
}
