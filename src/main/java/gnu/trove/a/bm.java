/*
 * Map entry built by bl that holds a key, the value it started with, and a current value. Reads
 * and equality use the current value. Setting a value replaces the current value, then writes it
 * to the map through a linked call site. hashCode adds the int results of two more linked calls,
 * one on the key and one on the current value. The three call sites and the shared bootstrap
 * handle are linked lazily into Linkage$ slots. A failure is stored alongside, so it repeats on
 * every later call.
 */
package gnu.trove.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class bm implements Map.Entry {
    /**
     * Current value. It starts equal to a and is replaced on each set; equals, hashCode and
     * getValue read this, not a.
     */
    private Double d;
    /**
     * Value at construction, which stays fixed even after setValue.
     */
    final Double a;
    /**
     * Key, null when bl's comparison against the map matched.
     */
    final Float b;
    /**
     * Iterator that built this entry, kept so a(Double) can reach c.a.map.
     */
    final bl c;

    bm(bl iterator, Double value, Float key) {
        c = iterator;
        a = value;
        b = key;
        d = a;
    }

    /**
     * Matches any Map.Entry with the same key and current value under Objects.equals, so a null
     * key or value matches only null.
     */
    @Override
    public boolean equals(final Object o) {
        return o instanceof Map.Entry && java.util.Objects.equals(((Map.Entry) o).getKey(), b) && java.util.Objects.equals(((Map.Entry) o).getValue(), d);
    }

    public Float a() {
        return this.b;
    }

    public Double b() {
        return this.d;
    }

    /**
     * Adds two linked int results, which wraps on overflow: 2147483647 plus 1 gives -2147483648.
     */
    @Override
    public int hashCode() {
        return site$0(this.b) + site$1(this.d);
    }

    /**
     * d is updated before the linked write on slot 3, so if that call throws, the entry already
     * reports the new value. The return is whatever Double the call site yields.
     */
    public Double a(Double d) {
        this.d = d;
        return site$2(this.c.a.map, this.b, d);
    }

    /**
     * A non-Double throws ClassCastException before any state changes; null passes the cast.
     */
    @Override
    public Object setValue(Object value) {
        return a((Double) value);
    }

    @Override
    public Object getValue() {
        return b();
    }

    @Override
    public Object getKey() {
        return a();
    }

    // Decodes the packed target description and links a constant call site to the described method.
    private static Object yv(MethodHandles.Lookup lookup, String name, MethodType type, String description) {
        int stringCallSiteIndex = 0;
        Object result = null;
        boolean done = false;
        Exception error = null;
        // Runs once: done is set before any step that can throw, so any exception leaves the loop
        // and ends in BootstrapMethodError.
        while (!done) {
            MethodHandle target;
            try {
                done = true;
                int v0 = 0, v1 = 0, v2 = 0, v3 = 0;
                int[] k = new int[4];
                char[] keyChars = name.toCharArray();
                // Packs name's first eight chars into four key words, two chars each, with the
                // lower index in the low 16 bits. A name shorter than eight chars fails here.
                k[0] = keyChars[1] << 16 | keyChars[0];
                k[1] = keyChars[3] << 16 | keyChars[2];
                k[2] = keyChars[5] << 16 | keyChars[4];
                k[3] = keyChars[7] << 16 | keyChars[6];
                char[] input = description.toCharArray();
                int length = input.length;
                for (int j = 0; j < length; j++) {
                    // Every block of eight chars first advances the four state words through 48
                    // rounds, continuing from the previous block's state.
                    if (j % 8 == 0) {
                        for (int x = 0; x <= 47; x++) {
                            v1 += v0 + (v0 << 6 ^ v0 >> 8) + (k[x % 4] + x);
                            v0 += v1 + (v1 << 6 ^ v1 >> 8) + (k[x % 4] + x);
                            v3 += v2 + (v2 << 6 ^ v2 >> 8) + (k[x % 4] + x);
                            v2 += v3 + (v3 << 6 ^ v3 >> 8) + (k[x % 4] + x);
                        }
                    }
                    // XORs each char with a state word chosen by its position in the block; even
                    // positions take the word's upper half.
                    switch (j % 8) {
                        case 0: input[j] = (char) (v0 >> 16 ^ input[j]); break;
                        case 1: input[j] = (char) (v1 ^ input[j]); break;
                        case 2: input[j] = (char) (v2 >> 16 ^ input[j]); break;
                        case 3: input[j] = (char) (v3 ^ input[j]); break;
                        case 4: input[j] = (char) (v0 >> 16 ^ input[j]); break;
                        case 5: input[j] = (char) (v1 ^ input[j]); break;
                        case 6: input[j] = (char) (v2 >> 16 ^ input[j]); break;
                        case 7: input[j] = (char) (v3 ^ input[j]); break;
                        default: break;
                    }
                }
                // input[1] gives the class-name length, with the name read from index 2. The char
                // after the name gives the method-name length. The descriptor fills the rest, so a
                // 5-char class name puts that length at index 7.
                Class<?> targetClass = Class.forName(new String(input, 2, input[1]));
                MethodHandle mh;
                // 0xb8 gives findStatic; every other selector value gives findVirtual.
                switch (input[0]) {
                    case 0xb8: // INVOKESTATIC
                        mh = lookup.findStatic(targetClass, new String(input, input[1] + 3, input[input[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(input, input[1] + input[input[1] + 2] + 3,
                                input.length - (input[1] + input[input[1] + 2] + 3)), bm.class.getClassLoader()));
                        break;
                    default: // INVOKEVIRTUAL
                        mh = lookup.findVirtual(targetClass, new String(input, input[1] + 3, input[input[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(input, input[1] + input[input[1] + 2] + 3,
                                input.length - (input[1] + input[input[1] + 2] + 3)), bm.class.getClassLoader()));
                        break;
                }
                // Converts the handle to the site's requested type, or throws if the types cannot
                // be adapted.
                target = mh.asType(type);
            } catch (Exception e) {
                error = e;
                continue;
            }
            return new ConstantCallSite(target);
        }
        Exception failure = error;
        throw new BootstrapMethodError();
    }

    /**
     * Calls the slot 0 site, typed (Object) -> int, on the key. The site is linked on first call,
     * and a stored failure is rethrown each time after.
     */
    private static int site$0(Object value) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the argument typed exactly Object and the result cast exactly to
            // int to match type$1.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            // Rethrows the target's exception as is, checked ones included.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 1 holds the shared bootstrap handle for bm, found with type$0's signature. Reflective
     * errors are stored as the matching LinkageError.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(bm.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Same shape as site$0 but uses slot 2, and is applied to the current value.
     */
    private static int site$1(Object value) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 3 site typed (Object, Object, Object) -> Double, taking map, key and value.
     */
    private static Double site$2(Object target, Object key, Object value) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (Double) ((CallSite) linked.get()).getTarget().invokeExact(target, key, value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {Object.class, Object.class, Object.class};
        return MethodType.methodType(Double.class, parameters);
    }

    private static final class Linkage$ {
        /**
         * Four slots: 0, 2 and 3 hold call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored result, so a losing thread returns the winner's
         * value or error.
         */
        static Linkage$ keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows a stored error on every call instead of relinking.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Checks that the bootstrap returned a CallSite whose target type equals args[2], the
         * requested type. Errors propagate, and other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object ret = bootstrap.invokeWithArguments(args);
                if (!(ret instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) ret).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return ret;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Returns a LinkageError cause directly. Otherwise the later instanceof checks override
         * earlier ones, and IncompatibleClassChangeError is the fallback.
         */
        static LinkageError failure(ReflectiveOperationException reflective) {
            if (reflective.getCause() instanceof LinkageError) {
                return (LinkageError) reflective.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof IllegalAccessException) {
                failure = new IllegalAccessError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(reflective.getMessage());
            }
            // Chains the original cause, or the reflective exception itself when it has none.
            failure.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return failure;
        }

        /**
         * Throws e through an erased cast to T. The RuntimeException return type lets callers
         * write throw pass(e).
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}
