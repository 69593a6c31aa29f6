/*
 * Writes primitive double values into a shared StringBuilder one call at a time, running an extra
 * site$0 step with the bX$dz.y result before every value except the first. Both steps go through
 * lazily linked call sites: site$0 and site$1 fetch the bootstrap handle from handle$0, link it
 * through Linkage$.site, and cache the result in static slots of Linkage$.cells that all instances
 * share. The bootstrap qT recovers a target class, method name and descriptor from its last
 * argument and binds a constant call site to that method.
 */
package gnu.trove.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class da implements gnu.trove.g.z {

    /**
     * True only until the first call to a, so only the first value skips site$0; nothing resets
     * it.
     */
    private boolean c;

    final StringBuilder a;

    final UnmodifiableDoubleSet b;

    da(UnmodifiableDoubleSet owner, StringBuilder builder) {
        this.b = owner;
        this.a = builder;
        this.c = true;
    }

    /**
     * For 1.5 then 2.0, the first call clears c and sends 1.5 to site$1; the second runs site$0
     * first and then sends 2.0; every call returns true.
     */
    @Override
    public boolean a(double value) {
        if (c) {
            c = false;
        } else {
            site$0(a, bX$dz.y(""));
        }

        site$1(a, value);
        return true;
    }

    // Bootstrap for the call sites below: decodes the packed target descriptor and links a constant call site.
    private static Object qT(MethodHandles.Lookup lookup, String methodName, MethodType methodType, String callerClass) {
        int spare = 0;
        Object spareValue = null;
        int caseLabel = 0;
        Exception exception = null;

        // The body runs once: caseLabel becomes 2 before any work, so after a caught exception the
        // continue leaves the loop and BootstrapMethodError is thrown.
        while (caseLabel == 0) {
            MethodHandle methodHandle;
            try {
                caseLabel = 2;
                int x = 0;
                int y = 0;
                int z = 0;
                int w = 0;
                int[] seedPieces = new int[4];
                char[] nameChars = methodName.toCharArray();
                // Builds four 32-bit seeds from the first eight chars of methodName, the even char
                // in the low half; a shorter name throws here and ends in BootstrapMethodError.
                seedPieces[0] = nameChars[1] << 16 | nameChars[0];
                seedPieces[1] = nameChars[3] << 16 | nameChars[2];
                seedPieces[2] = nameChars[5] << 16 | nameChars[4];
                seedPieces[3] = nameChars[7] << 16 | nameChars[6];
                char[] decoded = callerClass.toCharArray();
                int length = decoded.length;

                // At the start of each eight-char block, 48 rounds advance x, y, z and w from the
                // seeds; positions 0 and 4 are then XORed with the high half of x, 1 and 5 with
                // the low bits of y, 2 and 6 with the high half of z, 3 and 7 with the low bits of
                // w.
                for (int index = 0; index < length; index++) {
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            y += x + (x << 6 ^ x >> 8) + (seedPieces[round % 4] + round);
                            x += y + (y << 6 ^ y >> 8) + (seedPieces[round % 4] + round);
                            w += z + (z << 6 ^ z >> 8) + (seedPieces[round % 4] + round);
                            z += w + (w << 6 ^ w >> 8) + (seedPieces[round % 4] + round);
                        }
                    }

                    switch (index % 8) {
                        case 0:
                            decoded[index] = (char)(decoded[index] ^ x >> 16);
                            break;
                        case 1:
                            decoded[index] = (char)(decoded[index] ^ y);
                            break;
                        case 2:
                            decoded[index] = (char)(decoded[index] ^ z >> 16);
                            break;
                        case 3:
                            decoded[index] = (char)(decoded[index] ^ w);
                            break;
                        case 4:
                            decoded[index] = (char)(decoded[index] ^ x >> 16);
                            break;
                        case 5:
                            decoded[index] = (char)(decoded[index] ^ y);
                            break;
                        case 6:
                            decoded[index] = (char)(decoded[index] ^ z >> 16);
                            break;
                        case 7:
                            decoded[index] = (char)(decoded[index] ^ w);
                            break;
                        default:
                            break;
                    }
                }

                // After the XOR, char 1 is the class-name length L with the name starting at 2,
                // char L+2 is the method-name length N with the name starting at L+3, and the
                // descriptor runs from L+N+3 to the end; for L=5 and N=3 that gives chars 2 to 6,
                // 8 to 10, and 11 onward.
                Class targetClass = Class.forName(new String(decoded, 2, decoded[1]));
                MethodHandle found;
                switch (decoded[0]) {
                    case '\u00b8':
                        found = lookup.findStatic(targetClass, new String(decoded, decoded[1] + 3, decoded[decoded[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(decoded, decoded[1] + decoded[decoded[1] + 2] + 3,
                                decoded.length - (decoded[1] + decoded[decoded[1] + 2] + 3)), da.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(targetClass, new String(decoded, decoded[1] + 3, decoded[decoded[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(decoded, decoded[1] + decoded[decoded[1] + 2] + 3,
                                decoded.length - (decoded[1] + decoded[decoded[1] + 2] + 3)), da.class.getClassLoader()));
                        break;
                }
                // Converts to the type the call site requested; an inconvertible type throws here
                // and is caught below.
                methodHandle = found.asType(methodType);
            } catch (Exception failure) {
                exception = failure;
                continue;
            }

            // The target never changes after linking, so a constant call site is enough.
            return new ConstantCallSite(methodHandle);
        }

        Exception lastFailure = exception;
        throw new BootstrapMethodError();
    }

    /**
     * Slot 0 caches this site; a LinkageError raised while linking is cached as well, so later
     * calls rethrow it rather than relinking.
     */
    private static StringBuilder site$0(Object calledFrom, Object dynamicClass) {
        da.Linkage$ cell = Linkage$.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                cell = Linkage$.keep(0, (Object)null, error);
            }
        }

        try {
            // invokeExact needs exactly type$1, (Object, Object) returning StringBuilder;
            // throwables from the target leave unchanged through Linkage$.pass.
            return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(calledFrom, dynamicClass);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Finds a static method of this class shaped like type$0 and caches it in slot 1; reflective
     * failures become LinkageErrors through Linkage$.failure.
     */
    private static MethodHandle handle$0() {
        da.Linkage$ cell = Linkage$.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage$.keep(1, MethodHandles.lookup().findStatic(da.class, "", type$0()), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                cell = Linkage$.keep(1, (Object)null, Linkage$.failure(error));
            } catch (LinkageError error) {
                cell = Linkage$.keep(1, (Object)null, error);
            }
        }

        return (MethodHandle)cell.get();
    }

    private static MethodType type$0() {
        Class<?>[] p_types = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, p_types);
    }

    private static MethodType type$1() {
        Class<?>[] p_types = new Class[]{Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, p_types);
    }

    /**
     * Same as site$0 but in slot 2 and with type$2, so the double is passed as a primitive.
     */
    private static StringBuilder site$1(Object calledFrom, double dynamicClass) {
        da.Linkage$ cell = Linkage$.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                cell = Linkage$.keep(2, (Object)null, error);
            }
        }

        try {
            return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(calledFrom, dynamicClass);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        Class<?>[] p_types = new Class[]{Object.class, Double.TYPE};
        return MethodType.methodType(StringBuilder.class, p_types);
    }

    // Lazily linked call sites and handles, one slot each, cached with any linkage error.
    private static final class Linkage$ {

        final Object value;

        final LinkageError error;

        /**
         * Slots 0 and 2 hold the two call sites and slot 1 the bootstrap handle; null means not
         * yet linked.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray(3);

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet fills only an empty slot, so in a race the first stored cell wins and
         * every caller gets that one back.
         */
        static Linkage$ keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Accepts only a CallSite whose target type equals args[2], the requested type; Errors
         * pass through and other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object ... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle handle, Object ... args) {
            try {
                if (handle.type().parameterCount() >= 2 && handle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>)args[2]).invoke(handle.invokeWithArguments(args));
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
         * Returns the cause when it is already a LinkageError; otherwise picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by kind, falling back to
         * IncompatibleClassChangeError, with the original cause or the exception itself as cause.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            } else {
                LinkageError ret = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    ret = new IllegalAccessError(e.getMessage());
                }

                if (e instanceof NoSuchMethodException) {
                    ret = new NoSuchMethodError(e.getMessage());
                }

                if (e instanceof NoSuchFieldException) {
                    ret = new NoSuchFieldError(e.getMessage());
                }

                ((LinkageError)ret).initCause(e.getCause() == null ? e : e.getCause());
                return (LinkageError)ret;
            }
        }

        /**
         * The cast to T is erased, so checked throwables escape without being declared; the return
         * type lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
