/*
 * Holds one entry produced by cD: a Long key and a Double value, either of which may be null, with
 * the value replaceable through setValue. equals compares the key and current value null-safely
 * against any Map.Entry. hashCode and setValue go through call sites linked on first use. vM
 * builds each target from an encoded descriptor, and the nested Linkage$ keeps each linked site,
 * or its failure, in a four-slot atomic array so it is resolved only once.
 */
package gnu.trove.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class cE implements Map.Entry {

    /**
     * Parameters come in value-then-key order. d starts as the given value and is the field that
     * later reads and writes use, while a keeps the value the entry was built with.
     */
    cE(cD outerInstance, Double v, Long k) {
        c = outerInstance;
        a = v;
        b = k;
        d = a;
    }

    /**
     * Matches any Map.Entry, not only cE. Objects.equals lets a null key or value equal null, and
     * the current value d is compared, so an entry changed by setValue no longer equals its
     * earlier form.
     */
    public boolean equals(Object o) {
        return o instanceof Map.Entry && java.util.Objects.equals(((Map.Entry) o).getKey(), b) && java.util.Objects.equals(((Map.Entry) o).getValue(), d);
    }

    public Long a() {
        return b;
    }

    public Double b() {
        return d;
    }

    /**
     * Adds the int results of the key and value sites, and int addition wraps on overflow; for
     * example, results 0x7FFFFFFF and 1 give Integer.MIN_VALUE.
     */
    public int hashCode() {
        return (int) (site$0(b) + site$1(d));
    }

    /**
     * Stores the new value first, then passes c.a.a, the key and the new value to the slot 3 site
     * and returns what it gives back. Because d is set before that call, getValue shows the new
     * value even if the call throws.
     */
    public Double a(Double v) {
        d = v;
        return (Double) site$2(c.a.a, b, d);
    }

    /**
     * The cast rejects any non-Double argument with ClassCastException before anything changes;
     * null passes through to a(Double).
     */
    public Object setValue(Object x0) {
        return a((java.lang.Double) x0);
    }

    public Object getValue() {
        return b();
    }

    public Object getKey() {
        return a();
    }

    // Decodes the call target. Layout after decoding: [kind (0xB8 = static), class name length,
    // class name, method name length, method name, method descriptor].
    private static Object vM(java.lang.invoke.MethodHandles.Lookup handle, String from, java.lang.invoke.MethodType methodType, String to) {
        java.lang.invoke.MethodHandle result = null;
        Throwable thrown = null;
        // A single pass is made: decrypting is already true when the condition is tested again,
        // and a caught exception only records thrown.
        for (boolean decrypting = false; ! decrypting; ) try {
            decrypting = true;
            int hs0 = 0;
            int hs1 = 0;
            int hs2 = 0;
            int hs3 = 0;
            int[] hashFactors = new int[4];
            char[] chars = from.toCharArray();
            // Each factor packs two consecutive chars of from, the later one in the high half;
            // chars[2] = 0x0010 and chars[3] = 0x0001 give hashFactors[1] = 0x00010010.
            hashFactors[0] = ((int) chars[1] << Character.SIZE | chars[0]);
            hashFactors[1] = ((int) chars[3] << Character.SIZE | chars[2]);
            hashFactors[2] = ((int) chars[5] << Character.SIZE | chars[4]);
            hashFactors[3] = ((int) chars[7] << Character.SIZE | chars[6]);
            char[] out = to.toCharArray();
            int outLength = out.length;
            for (int outIndex = 0; outIndex < outLength; ++outIndex) {
                // A new block of eight output chars triggers 48 further mixing rounds on all four
                // states, which carry on from the previous block rather than restarting at zero.
                if (outIndex % 8 == 0) {
                    for (int i = 0; i <= 47; ++i) {
                        hs1 += hs0 + (hs0 << 6 ^ hs0 >> 8) + (hashFactors[i % 4] + i);
                        hs0 += hs1 + (hs1 << 6 ^ hs1 >> 8) + (hashFactors[i % 4] + i);
                        hs3 += hs2 + (hs2 << 6 ^ hs2 >> 8) + (hashFactors[i % 4] + i);
                        hs2 += hs3 + (hs3 << 6 ^ hs3 >> 8) + (hashFactors[i % 4] + i);
                    }
                }
                // Even positions take the high 16 bits of hs0 (positions 0 and 4) or hs2
                // (positions 2 and 6). Odd positions take the low 16 bits kept by the char cast,
                // from hs1 (positions 1 and 5) or hs3 (positions 3 and 7).
                switch(outIndex % 8) {
                    case 0:
                        out[outIndex] ^= (char) (hs0 >> Character.SIZE);
                        break;
                    case 1:
                        out[outIndex] ^= (char) hs1;
                        break;
                    case 2:
                        out[outIndex] ^= (char) (hs2 >> Character.SIZE);
                        break;
                    case 3:
                        out[outIndex] ^= (char) hs3;
                        break;
                    case 4:
                        out[outIndex] ^= (char) (hs0 >> Character.SIZE);
                        break;
                    case 5:
                        out[outIndex] ^= (char) hs1;
                        break;
                    case 6:
                        out[outIndex] ^= (char) (hs2 >> Character.SIZE);
                        break;
                    case 7:
                        out[outIndex] ^= (char) hs3;
                        break;
                }
            }
            // With out[1] = 5, the class name is out[2..6] and the method name length sits at
            // out[7]. If that length is 2, the name is out[8..9] and the descriptor starts at 10.
            Class<?> targetClass = Class.forName(new String(out, 2, out[1]));
            String methodName = new String(out, out[1] + 3, out[out[1] + 2]);
            String methodDesc = new String(out, out[1] + out[out[1] + 2] + 3, out.length - (out[1] + out[out[1] + 2] + 3));
            // Only kind 0xB8 is looked up as static; every other kind falls to findVirtual, which
            // adds the receiver as the first parameter.
            switch(out[0]) {
                case 0XB8:
                    result = handle.findStatic(targetClass, methodName, java.lang.invoke.MethodType.fromMethodDescriptorString(methodDesc, cE.class.getClassLoader()));
                    break;
                default:
                    result = handle.findVirtual(targetClass, methodName, java.lang.invoke.MethodType.fromMethodDescriptorString(methodDesc, cE.class.getClassLoader()));
            }
            // Adapts the resolved handle to the requested call-site type, such as (Object) to int
            // for the two hash sites.
            result = result.asType(methodType);
            decrypting = true;
        } catch (Exception objective) {
            thrown = objective;
        }
        // The caught exception is dropped, so callers see a bare BootstrapMethodError.
        if (thrown != null) throw new BootstrapMethodError();
        return new java.lang.invoke.ConstantCallSite(result);
    }

    /**
     * Links slot 0 once and invokes it with one Object, which needs an exact (Object) to int
     * target; hashCode uses it for the key.
     */
    private static int site$0(final Object arg1) {
        Linkage$ linker = Linkage$.cells.get(0);
        if (linker == null) try {
            linker = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
        } catch (LinkageError cause) {
            linker = Linkage$.keep(0, null, cause);
        }
        try {
            return ((int) (((CallSite) linker.get())).getTarget().invokeExact(arg1));
        } catch (Throwable cause) {
            throw Linkage$.pass(cause);
        }
    }

    /**
     * Resolves this class's bootstrap method with the type$0 shape into slot 1, which every site
     * in this class shares. Lookup failures are stored as LinkageErrors and rethrown on each use.
     */
    private static java.lang.invoke.MethodHandle handle$0() {
        Linkage$ linker = Linkage$.cells.get(1);
        if (linker == null) try {
            linker = Linkage$.keep(1, MethodHandles.lookup().findStatic(cE.class, "", type$0()), null);
        } catch (ReflectiveOperationException cause) {
            linker = Linkage$.keep(1, null, Linkage$.failure(cause));
        } catch (LinkageError cause) {
            linker = Linkage$.keep(1, null, cause);
        }
        return ((java.lang.invoke.MethodHandle) (linker.get()));
    }

    private static java.lang.invoke.MethodType type$0() {
        Class<?> args[] = {
            MethodHandles.Lookup.class, String.class, MethodType.class, String.class
        };
        return java.lang.invoke.MethodType.methodType(Object.class, args);
    }

    /**
     * (Object) to int, the shape shared by the key and value hash sites.
     */
    private static java.lang.invoke.MethodType type$1() {
        Class<?> args[] = {
            Object.class
        };
        return java.lang.invoke.MethodType.methodType(Integer.TYPE, args);
    }

    /**
     * Same (Object) to int linking as site$0, but in its own slot 2 and used for the value.
     */
    private static int site$1(final Object arg1) {
        Linkage$ linker = Linkage$.cells.get(2);
        if (linker == null) try {
            linker = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
        } catch (LinkageError cause) {
            linker = Linkage$.keep(2, null, cause);
        }
        try {
            return ((int) (((CallSite) linker.get())).getTarget().invokeExact(arg1));
        } catch (Throwable cause) {
            throw Linkage$.pass(cause);
        }
    }

    /**
     * Three Object arguments in and Double out, linked into slot 3; setValue calls it with c.a.a,
     * the key and the new value.
     */
    private static Double site$2(final Object arg1, final Object arg2, final Object arg3) {
        Linkage$ linker = Linkage$.cells.get(3);
        if (linker == null) try {
            linker = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
        } catch (LinkageError cause) {
            linker = Linkage$.keep(3, null, cause);
        }
        try {
            return ((Double) (((CallSite) linker.get())).getTarget().invokeExact(arg1, arg2, arg3));
        } catch (Throwable cause) {
            // The target's throwable is rethrown as it is, whether checked or not.
            throw Linkage$.pass(cause);
        }
    }

    private static java.lang.invoke.MethodType type$2() {
        Class<?> args[] = {
            Object.class, Object.class, Object.class
        };
        return java.lang.invoke.MethodType.methodType(Double.class, args);
    }

    /**
     * Pairs a linked object with the error its linking raised; callers store one or the other.
     */
    private static final class Linkage$ {

        Linkage$(Object value, LinkageError linkageError) {
            this.value = value;
            this.error = linkageError;
        }

        /**
         * Only an empty slot is filled; later calls return the cell already stored, so racing
         * threads agree on one result.
         */
        static Linkage$ keep(int index, Object value, LinkageError linkageError) {
            cells.compareAndSet(index, null, new Linkage$(value, linkageError));
            return (Linkage$) cells.get(index);
        }

        /**
         * Throws the stored error on each call rather than retrying the link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Checks both that the bootstrap returned a CallSite and that its target type equals
         * args[2], which invokeExact in the site methods relies on. Non-Error failures become
         * BootstrapMethodError with the cause kept.
         */
        static Object site(MethodHandle bootstrapMethod, Object... args) {
            Object result;
            try {
                if (!((result = bootstrapMethod.invokeWithArguments(args)) instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error t1) {
                throw t1;
            } catch (Throwable t2) {
                throw new BootstrapMethodError(t2);
            }
            return result;
        }

        static Object constant(MethodHandle bootstrapMethod, Object... args) {
            try {
                if (!(bootstrapMethod.type().parameterCount() >= 2 && bootstrapMethod.type().parameterType(0) == MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                Class<?> type = (Class<?>) args[2];
                return MethodHandles.identity(type).invoke(bootstrapMethod.invokeWithArguments(args));
            } catch (Error t1) {
                throw t1;
            } catch (Throwable t2) {
                throw new BootstrapMethodError(t2);
            }
        }

        /**
         * Converts a lookup exception to the matching LinkageError subtype, preferring an existing
         * LinkageError cause, and keeps the underlying cause attached.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(cause.getMessage());
            }
            linkageError.initCause(((cause.getCause() == null) ? cause : cause.getCause()));
            return linkageError;
        }

        /**
         * Throws the given throwable unchecked; the declared return value is never produced and
         * only lets call sites use throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }

        final Object value;

        final LinkageError error;

        /**
         * Slot 0 holds the key hash site, slot 1 the bootstrap handle, slot 2 the value hash site
         * and slot 3 the setValue site.
         */
        final static AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(4);
    }

    /**
     * Current value, returned by getValue and compared by equals; setValue overwrites it.
     */
    private Double d;

    final Double a;

    final Long b;

    /**
     * The iterator that created this entry, through which the entry reaches its cC when a value is
     * set.
     */
    final cD c;
}
