/*
 * Cursor that reads the short array d.b at position c after calling the inherited b(), and removes
 * the entry at c once a count check passes. Removal goes through modCount, beginRemove, removeAt
 * and markLocked. Each of these fetches a call site from a shared five-slot cache, and the first
 * use links it through bootstrapHandle and bootstrap. Slot 1 holds the bootstrap handle itself,
 * and a failed link stays cached as an error that each later call rethrows.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.jm;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import gnu.trove.c.a.J;
import gnu.trove.c.a.ab;
import gnu.trove.d.ar;

@SuppressWarnings("unchecked")
public class jr extends J implements ar {
    /**
     * Structure whose array b is read at c; the ab argument goes to J instead.
     */
    final jm d;

    public jr(jm tcsh, ab pc) {
        super(pc);
        this.d = tcsh;
    }

    /**
     * b() runs before every read, so d.b is always read at the position the inherited state holds
     * after that call.
     */
    @Override
    public short a() {
        b();
        return d.b[c];
    }

    @Override
    public void remove() {
        // Compares b with modCount(a) before any change; on mismatch nothing is removed and
        // ConcurrentModificationException is thrown.
        if (b != modCount(a))
            throw new java.util.ConcurrentModificationException();
        try {
            // The finally runs markLocked(a, false) whether beginRemove or removeAt succeeds or
            // throws.
            beginRemove(a);
            removeAt(d, c);
        } finally {
            markLocked(a, false);
        }
        // Only a removal that returned normally lowers b; an exception leaves it as it was.
        b--;
    }
    // Decodes the owner class, member name and descriptor from the encoded argument and binds a constant call site to that member
    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String
        key, java.lang.invoke.MethodType type, String encoded) {
        int spareState = 0;
        Object spareResult = null;
        // The first attempt sets state to 2, so the catch's continue finds the loop condition
        // false and leaves; there is one attempt only.
        int state = 0;
        Exception failure = null;

        while (state == 0) {
            java.lang.invoke.MethodHandle handle;
            try {
                state = 2;
                int mixA = 0;
                int mixB = 0;
                int mixC = 0;
                int mixD = 0;
                int[] keyWords = new int[4];
                // Needs at least eight key chars; a shorter key fails with
                // ArrayIndexOutOfBoundsException, reported as BootstrapMethodError.
                char[] keyChars = key.toCharArray();
                keyWords[0] = keyChars[1] << 16 | keyChars[0];
                keyWords[1] = keyChars[3] << 16 | keyChars[2];
                keyWords[2] = keyChars[5] << 16 | keyChars[4];
                keyWords[3] = keyChars[7] << 16 | keyChars[6];
                // The decoded chars overwrite this copy in place; the encoded argument itself
                // stays unchanged.
                char[] chars = encoded.toCharArray();
                int length = chars.length;

                // Keystream XOR is symmetric: the same key and steps turn encoded chars back into
                // plain ones.
                for (int index = 0; index < length; ++index) {
                    // Every eight chars, 48 rounds advance mixA to mixD; the accumulators persist
                    // across blocks, so the keystream for chars 8 to 15 follows on from that for 0
                    // to 7.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; ++round) {
                            mixB += mixA + (mixA << 6 ^ mixA >> 8) + (keyWords[round % 4] + round);
                            mixA += mixB + (mixB << 6 ^ mixB >> 8) + (keyWords[round % 4] + round);
                            mixD += mixC + (mixC << 6 ^ mixC >> 8) + (keyWords[round % 4] + round);
                            mixC += mixD + (mixD << 6 ^ mixD >> 8) + (keyWords[round % 4] + round);
                        }
                    }

                    // Index mod 8 picks the accumulator: high halves of mixA and mixC at 0, 4, 2
                    // and 6, low halves of mixB and mixD at 1, 5, 3 and 7.
                    switch (index % 8) {
                        case 0:
                            chars[index] = (char)(mixA >> 16 ^ chars[index]);
                            break;
                        case 1:
                            chars[index] = (char)(mixB ^ chars[index]);
                            break;
                        case 2:
                            chars[index] = (char)(mixC >> 16 ^ chars[index]);
                            break;
                        case 3:
                            chars[index] = (char)(mixD ^ chars[index]);
                            break;
                        case 4:
                            chars[index] = (char)(mixA >> 16 ^ chars[index]);
                            break;
                        case 5:
                            chars[index] = (char)(mixB ^ chars[index]);
                            break;
                        case 6:
                            chars[index] = (char)(mixC >> 16 ^ chars[index]);
                            break;
                        case 7:
                            chars[index] = (char)(mixD ^ chars[index]);
                    }
                }

                // [1] gives the class-name length n; the member-name length sits at [n+2], and the
                // descriptor runs from n+m+3 to the end, e.g. n=4 and m=2 give a descriptor from
                // 9.
                Class owner = Class.forName(new String(chars, 2, chars[1]));
                java.lang.invoke.MethodHandle target;
                switch (chars[0]) {
                    case '\u00b8':
                        target = lookup.findStatic(owner, new String(
                            chars, chars[1] + 3, chars[chars[1] + 2]),

                            java.lang.invoke.MethodType.fromMethodDescriptorString(new String(
                                chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), jr.class.getClassLoader()
                            )
                        );

                        break;
                    default:
                        target = lookup.findVirtual(owner, new String(
                            chars, chars[1] + 3, chars[chars[1] + 2]),

                            java.lang.invoke.MethodType.fromMethodDescriptorString(new String(
                                chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), jr.class.getClassLoader()
                            )
                        );
                }
                // Converts the handle to the requested type; a failure here is caught like the
                // lookup errors.
                handle = target.asType(type);
            } catch (Exception caught) {
                failure = caught;
                continue;
            }
            // The target never changes after this, so each helper can safely cache the site.
            return new ConstantCallSite(handle);
        }

        Exception cause = failure;
        // Every failed path ends with this BootstrapMethodError.
        throw new BootstrapMethodError();
    }

    private static int modCount(Object cls) {
        // Slot 0: the first call links and stores the site, and a LinkageError during linking is
        // stored instead and rethrown later.
        Linkage$ linked = (Linkage$)Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "", modCountType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }

        try {
            // The (int) cast keeps the call's type at exactly (Object)int, as invokeExact needs.
            return (int)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(cls);
        } catch (Throwable thrown) {
            // Rethrows the target's exception as it is, checked or not.
            throw Linkage$.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Slot 1: a handle to the static method of jr typed by bootstrapType; a
        // ReflectiveOperationException is mapped to a LinkageError by failure().
        Linkage$ linked = (Linkage$)Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(jr.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }

        return (java.lang.invoke.MethodHandle)linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // Parameter list and return type must equal bootstrap's signature for findStatic to find
        // it.
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static java.lang.invoke.MethodType modCountType() {
        // This (Object)int is what site() compares with the built target type.
        Class[] parameters = new Class[]{Object.class};
        return MethodType.methodType(Integer.TYPE, parameters);
    }

    private static void beginRemove(Object cls) {
        // Slot 2, linked the same way with type (Object)void.
        Linkage$ linked = (Linkage$)Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "", beginRemoveType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }

        try {
            ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(cls);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType beginRemoveType() {
        Class[] parameters = new Class[]{Object.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static void removeAt(Object cls, int count) {
        // Slot 3; passes the structure and the int unchanged to the linked target.
        Linkage$ linked = (Linkage$)Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "", removeAtType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }

        try {
            ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(cls, count);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType removeAtType() {
        Class[] parameters = new Class[]{Object.class, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static void markLocked(Object cls, boolean bool) {
        // Slot 4; the boolean argument is forwarded exactly.
        Linkage$ linked = (Linkage$)Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "", markLockedType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }

        try {
            ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(cls, bool);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType markLockedType() {
        // Type (Object, boolean)void, which the linked target must equal exactly.
        Class[] parameters = new Class[]{Object.class, Boolean.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * A slot's value or its linking error, never used to retry a failed link.
     */
    private static final class Linkage$ {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray cells;
        static {
            // Indices 0 to 4 match the four helpers plus the shared bootstrap handle.
            cells = new AtomicReferenceArray(5);
        }

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // Only the first holder stored per slot survives; losing threads read and use the
            // winner.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return (Linkage$)cells.get(cell);
        }

        Object get() {
            // A stored error makes every use of the slot throw that same error.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // Rejects a result that is not a CallSite or whose target type is not
                // arguments[2]; Errors escape as they are, and other Throwables become
                // BootstrapMethodError.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires Lookup as the first of at least two parameters; otherwise it throws
                // BootstrapMethodError without calling the bootstrap.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    // identity of class arguments[2] checks the bootstrap result against that type
                    // before returning it.
                    MethodHandle identity = MethodHandles.identity((Class)arguments[2]);
                    return identity.invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // Reuses a LinkageError cause as it is; otherwise the exception class picks
            // IllegalAccessError, NoSuchMethodError, NoSuchFieldError or
            // IncompatibleClassChangeError.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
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

                // The cause is the exception's own cause when present, or else the exception
                // itself.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return (LinkageError)error;
            }
        }

        /**
         * Erased generic cast lets checked exceptions leave without a throws clause; callers write
         * throw pass(...) only to satisfy flow analysis.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
