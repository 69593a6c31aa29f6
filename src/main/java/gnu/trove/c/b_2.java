/*
 * Computes 32-bit hash codes for primitives and objects, and rounds a float up to an integer. Some
 * of the primitive checks and conversions go through method-handle call sites that are linked
 * lazily. Each site$ helper fetches its call site from a shared cell array. On first use it links
 * the site by running a bootstrap that decodes a target owner, name and descriptor from a string;
 * later calls reuse the stored site or rethrow the stored linkage error. The assertion flag is set
 * once at class initialization through the first call site.
 */
package gnu.trove.c;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class b_2 {
    /**
     * True when site$0 returned false for this class; the argument checks in both floating-point
     * hash methods are then skipped.
     */
    private static final boolean $assertionsOff = !site$0(b_2.class);

    public static int a(double value) {
        // When checks are on, a true result from site$1 for the value counts as invalid input and
        // fails with an AssertionError.
        if (!$assertionsOff && site$1(value)) {
            throw new AssertionError(a$c.d(""));
        }
        // Folds the 64-bit result of site$2 into 32 bits by XORing the high half into the low
        // half; for example, bits 0x00000001_00000002 give 3.
        long bits = site$2(value);
        return (int) (bits ^ bits >>> 32);
    }

    public static int a(float value) {
        if (!$assertionsOff && site$3(value)) {
            throw new AssertionError(a$c.d(""));
        }
        // The float is scaled by a fixed constant before site$4 turns it into the int result.
        return site$4(value * 6.6360896E08F);
    }

    public static int a(int value) {
        return value;
    }

    public static int a(long value) {
        // Uses the same high/low XOR fold as the double case; for example, 0x1_00000000L hashes to
        // 1.
        return (int) (value ^ value >>> 32);
    }

    public static int a(Object object) {
        // Null hashes to 0 rather than throwing.
        return object == null ? 0 : object.hashCode();
    }

    public static int b(float n) {
        // The cast truncates toward zero, so a positive fractional part means the value lies above
        // iPart and is bumped up by one. For example, 2.3 gives 2 and then 3, while -2.5 gives -2
        // with a negative remainder and stays -2. NaN casts to 0, and since the comparison is
        // false the result is 0.
        int iPart = (int) n;
        return n - iPart > 0f ? iPart + 1 : iPart;
    }

    /**
     * Bootstrap for the call sites below: decodes the encoded owner, name and
     * descriptor with a keystream derived from the site name and links to the method.
     */
    private static Object pt(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        Exception pending = null;
        // Set to 2 at the start of each attempt, so any caught exception ends the loop at the
        // continue and falls through to the BootstrapMethodError; a successful attempt returns
        // from inside the loop.
        int cleanup = 0;
        while (cleanup == 0) {
            MethodHandle target;
            try {
                cleanup = 2;
                int state0 = 0;
                int state1 = 0;
                int state2 = 0;
                int state3 = 0;
                int[] key = new int[4];
                char[] chars = name.toCharArray();
                // The key packs the first eight characters of the site name into four ints, with
                // the low char in the low half. A name shorter than eight characters throws here
                // and ends in BootstrapMethodError.
                key[0] = chars[1] << 16 | chars[0];
                key[1] = chars[3] << 16 | chars[2];
                key[2] = chars[5] << 16 | chars[4];
                key[3] = chars[7] << 16 | chars[6];
                char[] source = encoded.toCharArray();
                int length = source.length;
                for (int index = 0; index < length; index++) {
                    // the keystream is advanced once every eight characters
                    if (index % 8 == 0) {
                        // Forty-eight rounds mix the two state pairs with the key words in
                        // rotation. The state carries over between blocks rather than being reset,
                        // so each block depends on all earlier ones.
                        for (int round = 0; round <= 47; round++) {
                            state1 += state0 + (state0 << 6 ^ state0 >> 8) + (key[round % 4] + round);
                            state0 += state1 + (state1 << 6 ^ state1 >> 8) + (key[round % 4] + round);
                            state3 += state2 + (state2 << 6 ^ state2 >> 8) + (key[round % 4] + round);
                            state2 += state3 + (state3 << 6 ^ state3 >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Even positions XOR with the high 16 bits of state0 or state2, and odd
                    // positions with state1 or state3, whose low 16 bits are what the char cast
                    // keeps.
                    switch (index % 8) {
                        case 0:
                            source[index] = (char) (state0 >> 16 ^ source[index]);
                            break;
                        case 1:
                            source[index] = (char) (state1 ^ source[index]);
                            break;
                        case 2:
                            source[index] = (char) (state2 >> 16 ^ source[index]);
                            break;
                        case 3:
                            source[index] = (char) (state3 ^ source[index]);
                            break;
                        case 4:
                            source[index] = (char) (state0 >> 16 ^ source[index]);
                            break;
                        case 5:
                            source[index] = (char) (state1 ^ source[index]);
                            break;
                        case 6:
                            source[index] = (char) (state2 >> 16 ^ source[index]);
                            break;
                        case 7:
                            source[index] = (char) (state3 ^ source[index]);
                            break;
                        default:
                            break;
                    }
                }
                // Decoded layout: char 0 selects the lookup kind and char 1 is the owner class
                // name length. The owner name starts at index 2 and is followed by one char giving
                // the method name length, then the method name, then the method descriptor filling
                // the rest.
                Class owner = Class.forName(new String(source, 2, source[1]));
                MethodHandle resolved;
                // Only the one marker value uses findStatic; every other value falls back to
                // findVirtual, whose handle takes the receiver as its first argument.
                switch (source[0]) {
                    case '\u00b8':
                        resolved = lookup.findStatic(owner, new String(source, source[1] + 3, source[source[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(source, source[1] + source[source[1] + 2] + 3,
                                source.length - (source[1] + source[source[1] + 2] + 3)), b_2.class.getClassLoader()));
                        break;
                    default:
                        resolved = lookup.findVirtual(owner, new String(source, source[1] + 3, source[source[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(source, source[1] + source[source[1] + 2] + 3,
                                source.length - (source[1] + source[source[1] + 2] + 3)), b_2.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the call site's type and throws if they cannot
                // be converted, which also ends in BootstrapMethodError.
                target = resolved.asType(type);
            } catch (Exception exception) {
                pending = exception;
                continue;
            }
            return new ConstantCallSite(target);
        }
        throw new BootstrapMethodError();
    }

    private static boolean site$0(Object value) {
        // Cell 0 holds this site, and a null cell means it is not yet linked. The site's type must
        // equal type$1, because Linkage$.site compares them and invokeExact needs an exact match
        // with the boolean cast and the Object argument.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                // A link failure is stored in the cell too, so each later call rethrows the same
                // error instead of retrying.
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            // pass rethrows the throwable unchanged, checked ones included, without wrapping.
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        // Cell 1 caches the bootstrap handle, looked up as a static method of this class with the
        // type$0 signature used by all five sites.
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(b_2.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are converted to the matching LinkageError so they can be
                // stored and rethrown like other link failures.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        // Matches the parameters of pt: lookup, site name, site type and encoded string.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static boolean site$1(double value) {
        // Cell 2; follows the same pattern as site$0, with a double-to-boolean type.
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {double.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static long site$2(double value) {
        // Cell 3, typed double to long to match the fold in a(double).
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parameters = {double.class};
        return MethodType.methodType(long.class, parameters);
    }

    private static boolean site$3(float value) {
        // Cell 4, typed float to boolean for the check in a(float).
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$4() {
        Class<?>[] parameters = {float.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static int site$4(float value) {
        // Cell 5, typed float to int for the result of a(float).
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$5() {
        Class<?>[] parameters = {float.class};
        return MethodType.methodType(int.class, parameters);
    }

    /** Lazily linked call sites and handles, each kept once in its own cell. */
    private static final class Linkage$ {
        /**
         * Six cells: one for each of the five sites plus the bootstrap handle at index 1. The
         * indexes must stay in step with the callers.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first result win when threads race. A losing thread
            // drops its own value and returns the stored one, so every caller sees the same site
            // or error.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is rethrown on every access rather than returning the null value.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments[2] is the requested MethodType, and the produced object must be a
                // CallSite whose target has exactly that type.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires at least two bootstrap parameters with a Lookup first. It then passes
                // the bootstrap result through an identity handle for the class in arguments[2],
                // which casts it to that type.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is. Otherwise the exception kind picks
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and anything else becomes
            // IncompatibleClassChangeError.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is set to the underlying cause when there is one, otherwise to the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The cast to T is erased, so the throwable is rethrown as is even when checked; the
         * RuntimeException return type only lets callers write throw pass(...).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
