/*
 * Appends each int key and float value handed to a to a StringBuilder, writing text from bX$dz.y
 * before every pair but the first and again between key and value. Each append goes through one of
 * site$0 to site$3, which links a call site on first use through a static bootstrap method of fE
 * and keeps it, or its linkage error, in a Linkage$ cell for later calls. CL builds the target of
 * each site by decoding its encoded argument into a class name, member name and descriptor with a
 * key taken from the site name. Cells are filled by compareAndSet, so the first stored result wins
 * when threads race.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class fE implements gnu.trove.g.N {
    /**
     * True until the first pair has been written, so a can skip the leading separator exactly
     * once.
     */
    private boolean c;
    /**
     * Builder given at construction; every call to a appends to it in place and nothing here
     * resets it.
     */
    final StringBuilder a;
    final fD b;

    /**
     * c starts true so the first pair written gets no separator in front.
     */
    fE(fD owner, StringBuilder builder) {
        this.b = owner;
        this.a = builder;
        this.c = true;
    }

    @Override
    public boolean a(int k, float v) {
        if (this.c) {
            this.c = false;
        } else {
            // Every pair after the first is preceded by the separator.
            site$0(this.a, bX$dz.y(""));
        }
        // The key goes through an (Object, int) site and the value through an (Object, float)
        // site, matching the primitive types passed.
        site$1(this.a, k);
        site$2(this.a, bX$dz.y(""));
        site$3(this.a, v);
        return true;
    }

    // Bootstrap method: derives a key stream from the name, uses it to decode the
    // target class, member name and descriptor, then links a static or virtual handle.
    private static Object CL(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        int state = 0;
        Object pending = null;
        int flow = 0;
        Exception failure = null;
        // flow is set to 2 before any work, so an exception makes continue re-test the loop and
        // exit, falling through to the BootstrapMethodError; the body runs at most once.
        while (flow == 0) {
            MethodHandle handle;
            try {
                flow = 2;
                int primary = 0;
                int primaryPartner = 0;
                int secondary = 0;
                int secondaryPartner = 0;
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                // Each key word packs two name chars, the higher-indexed one in the upper 16 bits:
                // chars 0x61 and 0x62 give 0x00620061. A name shorter than eight chars throws here
                // and ends in BootstrapMethodError.
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                for (int index = 0; index < length; index++) {
                    // At the start of every eight-char block the four state words are mixed
                    // through 48 rounds; they are never reset, so each block depends on all
                    // earlier ones.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            primaryPartner += primary + (primary << 6 ^ primary >> 8) + (key[round % 4] + round);
                            primary += primaryPartner + (primaryPartner << 6 ^ primaryPartner >> 8) + (key[round % 4] + round);
                            secondaryPartner += secondary + (secondary << 6 ^ secondary >> 8) + (key[round % 4] + round);
                            secondary += secondaryPartner + (secondaryPartner << 6 ^ secondaryPartner >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Positions 0 and 4 use the upper half of primary, 2 and 6 the upper half of
                    // secondary, and odd positions the low 16 bits of the partner words kept by
                    // the char cast; index is never negative, so default is never reached.
                    switch (index % 8) {
                        case 0:
                            chars[index] = (char) (primary >> 16 ^ chars[index]);
                            break;
                        case 1:
                            chars[index] = (char) (primaryPartner ^ chars[index]);
                            break;
                        case 2:
                            chars[index] = (char) (secondary >> 16 ^ chars[index]);
                            break;
                        case 3:
                            chars[index] = (char) (secondaryPartner ^ chars[index]);
                            break;
                        case 4:
                            chars[index] = (char) (primary >> 16 ^ chars[index]);
                            break;
                        case 5:
                            chars[index] = (char) (primaryPartner ^ chars[index]);
                            break;
                        case 6:
                            chars[index] = (char) (secondary >> 16 ^ chars[index]);
                            break;
                        case 7:
                            chars[index] = (char) (secondaryPartner ^ chars[index]);
                            break;
                        default:
                            break;
                    }
                }
                // Decoded layout: chars[1] is the class-name length, and the name starts at index
                // 2. The member-name length sits right after it, and the descriptor fills the
                // rest. With a class name of length 5, the name is at 2 to 6, its member length at
                // 7 and the member name from 8.
                Class target = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                // chars[0] picks the lookup kind: this value gives a static method, anything else
                // a virtual one.
                switch (chars[0]) {
                    case '\u00b8':
                        found = lookup.findStatic(target, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), fE.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(target, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), fE.class.getClassLoader()));
                        break;
                }
                // Adapts the found handle to the call-site type, since Linkage$.site rejects a
                // target whose type differs from the requested one.
                handle = found.asType(type);
            } catch (Exception thrown) {
                failure = thrown;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        Exception last = failure;
        throw new BootstrapMethodError();
    }

    /**
     * Cell 0 is linked on first use with type$1. A LinkageError is stored so every later call
     * rethrows it instead of linking again. invokeExact needs the static types here to match
     * type$1 exactly.
     */
    private static StringBuilder site$0(Object p0, Object p1) {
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
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            // Rethrows whatever the target throws unchanged, checked exceptions included.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by all four sites; a reflective failure is turned
     * into the matching LinkageError and kept.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(fE.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Bootstrap shape (Lookup, String, MethodType, String) returning Object, the same as CL's
     * parameters.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Call-site type shared by site$0 and site$2.
     */
    private static MethodType type$1() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Same pattern as site$0 on cell 2, with an int second argument for the key.
     */
    private static StringBuilder site$1(Object p0, int p1) {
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
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {Object.class, int.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Same type as site$0 but its own cell 3, so each call site links and caches separately.
     */
    private static StringBuilder site$2(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 4, with a float second argument for the value.
     */
    private static StringBuilder site$3(Object p0, float p1) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parameters = {Object.class, float.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    // Caches each linked call site (or its linkage failure) in its own cell.
    private static final class Linkage$ {
        /**
         * Cells 0, 2, 3 and 4 hold call sites; cell 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);
        final Object value;
        /**
         * When non-null, get throws this instead of returning value.
         */
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Installs only into an empty cell; a thread that loses the race drops its own result and
         * returns the winner's.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * A stored failure is thrown again on every use of the cell.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * arguments[2] is the requested MethodType; the bootstrap result must be a CallSite whose
         * target has exactly that type. Errors pass through as they are; any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    MethodType targetType = ((CallSite) made).getTarget().type();
                    if (!targetType.equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    } else {
                        return made;
                    }
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Needs a bootstrap with at least two parameters whose first is a Lookup; the result is
         * passed through an identity handle for the class in arguments[2], which converts it to
         * that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise
         * IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError. The new error's cause is the original cause, or the
         * exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error;
            if (thrown.getCause() instanceof LinkageError) {
                error = (LinkageError) thrown.getCause();
            } else {
                error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            }

            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
