/*
 * Iterates over the int keys in the d.b array of an fD map, where each a() call first moves on
 * with the inherited b() and then reads the slot at index c. remove() compares the inherited
 * counter b with an int from a dynamically linked call on a, throws
 * ConcurrentModificationException on a mismatch, then runs three more linked calls and lowers b.
 * Each linked call is bound on first use through a static bootstrap handle in this class with the
 * signature of GT. The call site, or the error from binding it, is cached in the five-slot
 * Linkage$ table.
 */
package gnu.trove.f.b;

import gnu.trove.c.a.J;
import gnu.trove.c.a.ab;
import gnu.trove.d.Q;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Iterator for int keys of maps.
 */
class fG extends J implements Q {
    /**
     * Map whose key array b is read at index c; set once in the constructor.
     */
    final fD d;

    /**
     * hash is an ab handed to J's constructor, while map is the fD whose keys a() reads.
     */
    fG(fD map, ab hash) {
        super(hash);
        this.d = map;
    }

    @Override
    public int a() {
        // The move and the read are combined, so each call returns the next key; calling a() twice
        // skips one.
        b();
        // No check on c here; a c outside d.b fails with ArrayIndexOutOfBoundsException.
        return d.b[c];
    }

    @Override
    public void remove() {
        // The check runs before any change, so a mismatch leaves the map and b as they were.
        if (b != site$0(a)) {
            throw new ConcurrentModificationException();
        }

        // site$3(a, false) is in finally and runs even when site$1 or site$2 throws; the exception
        // then propagates and b is not lowered.
        try {
            site$1(a);
            site$2(d, c);
        } finally {
            site$3(a, false);
        }

        // Reached only after the try block completed, so b drops once per successful removal.
        b--;
    }

    // Resolves an invokedynamic call site from an encoded class, member name and descriptor.
    private static Object GT(MethodHandles.Lookup lookup, String key, MethodType type, String data) {
        int index = 0;
        Object target = null;
        int state = 0;
        Exception failure = null;
        // The body runs at most once because state becomes 2 on entry; an exception goes to
        // continue, ends the loop, and leads to BootstrapMethodError with no cause.
        while (state == 0) {
            CallSite callSite;
            MethodHandle handle;
            try {
                state = 2;
                int mixA = 0, mixB = 0, mixC = 0, mixD = 0;
                // Four ints are built from the first eight chars of key, low char in the low 16
                // bits; chars 0x61 and 0x62 give 0x00620061. Fewer than eight chars throws and
                // ends in BootstrapMethodError.
                int[] keyWords = new int[4]; char[] keyChars = key.toCharArray(); keyWords[0] = (int)keyChars[1] << 16 | (int)keyChars[0];keyWords[1] = (int)keyChars[3] << 16 | (int)keyChars[2];keyWords[2] = (int)keyChars[5] << 16 | (int)keyChars[4];keyWords[3] = (int)keyChars[7] << 16 | (int)keyChars[6];
                char[] chars = data . toCharArray();
                int length = chars.length;
                // Every char of data is XORed in place with 16 bits of the running state.
                for (int i = 0; i < length;i++) {
                    if (i % 8 == 0) {
                        // A new block of eight chars first advances the four state words through
                        // 48 rounds keyed by keyWords[round % 4] plus the round number; the state
                        // is not reset between blocks.
                        for (int round = 0; round <= 47; round++) {
                            mixB += mixA + (mixA << 6 ^ mixA >> 8) + (keyWords[round % 4] + round);
                            mixA += mixB + (mixB << 6 ^ mixB >> 8) + (keyWords[round % 4] + round);
                            mixD += mixC + (mixC << 6 ^ mixC >> 8) + (keyWords[round % 4] + round);
                            mixC += mixD + (mixD << 6 ^ mixD >> 8) + (keyWords[round % 4] + round);
                        }
                    }
                    // Positions 0 and 4 use mixA's high half, 1 and 5 mixB's low half, 2 and 6
                    // mixC's high half, 3 and 7 mixD's low half.
                    switch (i % 8) {
                    case 0:
                        chars[i] = (char)(mixA >> 16 ^ (int)chars[i]);
                        break;
                    case 1:
                        chars[i] = (char)(mixB ^ (int)chars[i]);
                        break;
                    case 2:
                        chars[i] = (char)(mixC >> 16 ^ (int)chars[i]);
                        break;
                    case 3:
                        chars[i] = (char)(mixD ^ (int)chars[i]);
                        break;
                    case 4:
                        chars[i] = (char)(mixA >> 16 ^ (int)chars[i]);
                        break;
                    case 5:
                        chars[i] = (char)(mixB ^ (int)chars[i]);
                        break;
                    case 6:
                        chars[i] = (char)(mixC >> 16 ^ (int)chars[i]);
                        break;
                    case 7:
                        chars[i] = (char)(mixD ^ (int)chars[i]);
                        break;
                    }
                }
                // chars[1] gives the class-name length n starting at 2, chars[n+2] the member-name
                // length starting at n+3, and the remaining chars form the descriptor.
                Class<?> owner = Class.forName(new String(chars, 2, (int)chars[1]));
                // '\270' selects findStatic, and any other leading char selects findVirtual.
                switch (chars[0]) {
                case '\270':
                    handle = lookup.findStatic(owner, new String(chars, (int)chars[1] + 3, (int)chars[(int)chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, (int)chars[1] + (int)chars[(int)chars[1] + 2] + 3, chars.length - ((int)chars[1] + (int)chars[(int)chars[1] + 2] + 3)), fG.class.getClassLoader()));
                    break;
                default:
                    handle = lookup.findVirtual(owner, new String(chars, (int)chars[1] + 3, (int)chars[(int)chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, (int)chars[1] + (int)chars[(int)chars[1] + 2] + 3, chars.length - ((int)chars[1] + (int)chars[(int)chars[1] + 2] + 3)), fG.class.getClassLoader()));
                    break;
                }
                // asType fits the handle to the call-site type; a failure is caught and ends in
                // BootstrapMethodError.
                handle = handle.asType(type);
            } catch (Exception e) {
                failure = e;
                continue;
            }
            // The constant site fixes its target, so resolution happens only once.
            callSite = new ConstantCallSite(handle);
            return callSite;
        }
        throw new BootstrapMethodError();
    }

    /**
     * Slot 0 is bound once; a LinkageError is cached too and rethrown by later calls. When threads
     * race, keep() keeps only the first result.
     */
    private static int site$0(Object receiver) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // The int cast and the Object argument give the exact (Object)int shape that
            // invokeExact needs.
            return (int)((CallSite)linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage$.<RuntimeException>pass(thrown);
        }
    }

    /**
     * The shared bootstrap handle, cached in slot 1, is found as a static method of this class
     * with the type$0 signature.
     */
    private static java.lang.invoke.MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(fG.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
              // failure() turns reflective exceptions into LinkageErrors for caching.
              linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
              linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Same shape as GT: (Lookup, String, MethodType, String) returning Object.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = new Class<?>[] { Object.class };
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Slot 2, with shape (Object)void.
     */
    private static void site$1(Object receiver) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage$.<RuntimeException>pass(thrown);
        }
    }

    private static MethodType type$2() {
        Class<?>[] parameters = new Class<?>[] { Object.class };
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 3, with shape (Object, int)void, passing the map and index through.
     */
    private static void site$2(Object receiver, int index) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(receiver, index);
        } catch (Throwable thrown) {
            throw Linkage$.<RuntimeException>pass(thrown);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parameters = new Class<?>[] { Object.class, int.class };
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 4, with shape (Object, boolean)void.
     */
    private static void site$3(Object receiver, boolean flag) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(receiver, flag);
        } catch (Throwable thrown) {
            throw Linkage$.<RuntimeException>pass(thrown);
        }
    }

    private static MethodType type$4() {
        Class<?>[] parameters = new Class<?>[] { Object.class, boolean.class };
        return MethodType.methodType(void.class, parameters);
    }

    private static final class Linkage$ {

        /**
         * One slot per site method plus slot 1 for the bootstrap handle; a slot never changes once
         * filled.
         */
        final static AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(5);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only an empty slot is filled, and the current slot content is returned, so every thread
         * ends up with the same entry.
         */
        static Linkage$ keep(int index, Object value, LinkageError error) {
            Linkage$ replacement = new Linkage$(value, error);
            cells.compareAndSet(index, null, replacement);
            return cells.get(index);
        }

        /**
         * A stored error is thrown again on each access.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Rejects any result that is not a CallSite or whose target type differs from args[2];
         * Errors pass through, and other Throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bstrap, Object ... args) {
            try {
                Object filtered = bstrap.invokeWithArguments(args);
                if (!(filtered instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite)filtered).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return filtered;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bsstrap, Object ... args) {
            try {
                if (bsstrap.type().parameterCount() < 2 ||
                    bsstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bsstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Keeps a cause that is already a LinkageError and otherwise picks the most specific error
         * type, defaulting to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError)thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException)
                error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException)
                error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast lets checked exceptions escape undeclared; the return type exists
         * only so callers can write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
        throw (T)thrown;
        }
    }
}
