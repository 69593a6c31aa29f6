/*
 * Receives long values one at a time through the a(long) callback and writes them into a
 * StringBuilder, putting the object from bX$dz.y before every value except the first. The appends
 * do not call StringBuilder directly. Each goes through a call site that is linked on first use by
 * passing an encoded descriptor to the private bootstrap method, which decodes it, looks up the
 * target method and returns a ConstantCallSite. Linked call sites, the bootstrap handle and any
 * linkage error are kept in CallLinkage.cells, one slot per member, so later calls reuse the first
 * stored outcome.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class hk implements gnu.trove.g.aa {
    /**
     * True until the first value arrives; a(long) clears it, so only later values get the inserted
     * object in front of them.
     */
    private boolean c;
    /**
     * Builder that every call to a(long) appends to, set once by the constructor.
     */
    final StringBuilder a;
    final hj b;

    hk(hj outer, StringBuilder builder) {
        this.b = outer;
        this.a = builder;
        // Starts true so the first value is written with nothing before it.
        c = true;
    }

    /**
     * Returns true on every call. For values 3 then 5 the builder receives 3, then the bX$dz.y
     * object, then 5.
     */
    @Override
    public boolean a(final long value) {
        if (c) {
            c = false;
        } else {
            // Runs only for the second and later values, so the output never starts with the
            // inserted object.
            appendObject(a, bX$dz.y(""));
        }

        // The value always follows any inserted object, giving the order object, value for each
        // value after the first.
        appendLong(a, value);
        return true;
    }

    // Decodes the call-site descriptor with a key taken from the name and resolves the target method.
    private static Object bootstrap(
        MethodHandles.Lookup caller, String name, MethodType type, String constant) {
        // state becomes 2 at the top of the try, before anything can throw, so the loop body runs
        // at most once: success returns, and a caught exception leaves state at 2 and falls
        // through to the BootstrapMethodError below.
        int state = 0;
        MethodHandle handle = null;
        Exception exception = null;

        while (state == 0) {
            try {
                state = 2;

                int i0 = 0;
                int i1 = 0;
                int i2 = 0;
                int i3 = 0;
                // The key packs the first eight chars of name two per int, with the higher-indexed
                // char in the upper 16 bits; chars 'a' (0x61) then 'b' (0x62) give 0x00620061.
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                key[0] = ((nameChars[1] << 16) | nameChars[0]);
                key[1] = ((nameChars[3] << 16) | nameChars[2]);
                key[2] = ((nameChars[5] << 16) | nameChars[4]);
                key[3] = ((nameChars[7] << 16) | nameChars[6]);

                char[] buf = constant.toCharArray();
                int length = buf.length;

                // Each char is XORed with 16 bits of a keystream. Before every eighth char (i = 0,
                // 8, 16, ...) the four state ints are stirred through 48 more rounds, so each
                // group of eight chars shares one state.
                for (int i = 0; i < length; i++) {
                    if ((i % 8) == 0) {
                        for (int j = 0; j <= 47; j++) {
                            i1 = i1 + i0 + ((i0 << 6) ^ (i0 >> 8)) + ((key[j % 4]) + j);
                            i0 = i0 + i1 + ((i1 << 6) ^ (i1 >> 8)) + ((key[j % 4]) + j);
                            i3 = i3 + i2 + ((i2 << 6) ^ (i2 >> 8)) + ((key[j % 4]) + j);
                            i2 = i2 + i3 + ((i3 << 6) ^ (i3 >> 8)) + ((key[j % 4]) + j);
                        }
                    }

                    // Positions 0 and 4 use the high half of i0, and 2 and 6 the high half of i2.
                    // Positions 1, 3, 5 and 7 use i1 or i3, of which the char cast keeps only the
                    // low 16 bits.
                    switch (i % 8) {
                        case 0:
                            buf[i] = ((char) (buf[i] ^ (i0 >> 16)));
                            break;
                        case 1:
                            buf[i] = ((char) (buf[i] ^ i1));
                            break;
                        case 2:
                            buf[i] = ((char) (buf[i] ^ (i2 >> 16)));
                            break;
                        case 3:
                            buf[i] = ((char) (buf[i] ^ i3));
                            break;
                        case 4:
                            buf[i] = ((char) (buf[i] ^ (i0 >> 16)));
                            break;
                        case 5:
                            buf[i] = ((char) (buf[i] ^ i1));
                            break;
                        case 6:
                            buf[i] = ((char) (buf[i] ^ (i2 >> 16)));
                            break;
                        case 7:
                            buf[i] = ((char) (buf[i] ^ i3));
                            break;
                    }
                }

                // The decoded buffer holds a kind in buf[0] and a class-name length in buf[1],
                // with the class name from index 2. A method-name length sits at buf[1] + 2 with
                // the name after it, and the descriptor fills the rest. With buf[1] = 10 and a
                // method-name length of 4, the method name spans 13..16 and the descriptor starts
                // at 17.
                Class<?> clazz = Class.forName(new String(buf, 2, buf[1]));

                // Kind 184 resolves a static method; every other kind resolves a virtual one,
                // whose handle takes the receiver as its first argument.
                switch (buf[0]) {
                    case 184:
                        handle =
                            caller.findStatic(
                                clazz,
                                new String(buf, (buf[1] + 3), buf[(buf[1] + 2)]),
                                MethodType.fromMethodDescriptorString(
                                    new String(
                                        buf,
                                        (buf[1] + buf[(buf[1] + 2)] + 3),
                                        (buf.length - (buf[1] + buf[(buf[1] + 2)] + 3))),
                                    hk.class.getClassLoader()));

                        break;
                    default:
                        handle =
                            caller.findVirtual(
                                clazz,
                                new String(buf, (buf[1] + 3), buf[(buf[1] + 2)]),
                                MethodType.fromMethodDescriptorString(
                                    new String(
                                        buf,
                                        (buf[1] + buf[(buf[1] + 2)] + 3),
                                        (buf.length - (buf[1] + buf[(buf[1] + 2)] + 3))),
                                    hk.class.getClassLoader()));

                        break;
                }

                // asType adapts the found handle to the call-site type, such as Object parameters,
                // and the ConstantCallSite keeps that target fixed.
                return new ConstantCallSite(handle.asType(type));
            } catch (Exception caught) {
                handle = null;
                exception = caught;
            }
        }

        // Every decoding or lookup failure ends here, and the caught exception is not attached as
        // a cause.
        throw new BootstrapMethodError();
    }

    /**
     * Links slot 0 on first use, then calls its target with invokeExact. The (Object, Object) to
     * StringBuilder shape from appendObjectType must therefore match the target type exactly.
     */
    private static StringBuilder appendObject(Object target, Object value) {
        CallLinkage linkage = CallLinkage.cells.get(0);

        if (linkage == null) {
            try {
                linkage =
                    CallLinkage.keep(
                        0,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                appendObjectType(),
                                "")
                            ,
                        null);
            } catch (LinkageError error) {
                // Storing the error means later calls rethrow it from get() instead of trying to
                // link again.
                linkage = CallLinkage.keep(0, null, error);
            }
        }

        try {
            return ((StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(target, value));
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, checked or not, without wrapping it.
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Caches in slot 1 a handle to a static method of hk with the bootstrap signature, which the
     * linking methods hand to CallLinkage.site.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linkage = CallLinkage.cells.get(1);

        if (linkage == null) {
            try {
                linkage =
                    CallLinkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(hk.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are turned into LinkageErrors so slot 1 can record them like
                // any other link error.
                linkage = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(1, null, error);
            }
        }

        return ((MethodHandle) linkage.get());
    }

    /**
     * Lookup, String, MethodType, String returning Object, matching the parameters of bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {
            MethodHandles.Lookup.class, String.class, MethodType.class, String.class
        };
        return (MethodType.methodType(Object.class, parameters));
    }

    private static MethodType appendObjectType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return (MethodType.methodType(StringBuilder.class, parameters));
    }

    /**
     * Uses the same linking scheme as appendObject, but on slot 2 and with a primitive long
     * argument, so no boxing occurs.
     */
    private static StringBuilder appendLong(Object target, final long value) {
        CallLinkage linkage = CallLinkage.cells.get(2);

        if (linkage == null) {
            try {
                linkage =
                    CallLinkage.keep(
                        2,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                appendLongType(),
                                "")
                            ,
                        null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(2, null, error);
            }
        }

        try {
            return ((StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(target, value));
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodType appendLongType() {
        Class<?>[] parameters = {Object.class, long.class};
        return (MethodType.methodType(StringBuilder.class, parameters));
    }

    /**
     * Each instance is an immutable record for one cell, holding either a linked value or the
     * LinkageError that linking raised.
     */
    private static final class CallLinkage {
        /**
         * Three slots: 0 for appendObject, 1 for the bootstrap handle and 2 for appendLong.
         */
        static final AtomicReferenceArray<CallLinkage> cells =
            new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet fills only an empty slot, so when two threads link at once the first
         * stored record wins and both callers return it.
         */
        static CallLinkage keep(final int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallLinkage(value, error));

            return cells.get(index);
        }

        /**
         * Throws the recorded error if there is one; otherwise returns the value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        /**
         * Runs the bootstrap with args and accepts only a CallSite whose target type equals
         * args[2], the requested MethodType. Errors pass through unchanged, and anything else
         * becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);

                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!(((CallSite) made).getTarget().type().equals(args[2]))) {
                    throw new WrongMethodTypeException();
                }

                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup. It then
         * passes the bootstrap result through an identity handle for the class in args[2], which
         * converts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return (MethodHandles.identity((Class<?>) (args[2]))
                    .invoke(bootstrap.invokeWithArguments(args)));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns a LinkageError cause directly. Otherwise it maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to the matching Error, and any other
         * exception to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return ((LinkageError) (e.getCause()));
            }

            LinkageError error = (new IncompatibleClassChangeError(e.getMessage()));

            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }

            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }

            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }

            // The new error's cause is the original cause if there is one, else the exception
            // itself.
            error.initCause((e.getCause() == null) ? e : e.getCause());

            return error;
        }

        /**
         * The cast to T is erased, so any Throwable leaves unwrapped and undeclared. The
         * RuntimeException return type lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t)
            throws T {
            throw ((T) t);
        }
    }
}
