/*
 * Forwards each key and double value handed to this procedure to one method call whose target is
 * found and linked at run time, with the stored target object as receiver. The method a calls
 * site$0, which links a call site on first use through the bootstrap method ih and caches it. ih
 * rebuilds a class name, method name and descriptor from its string arguments, then looks the
 * method up. Linkage$ holds the linked site and the bootstrap handle in two slots shared by all
 * instances, and caches failures so later calls rethrow the same error.
 */
package gnu.trove.f.a;

import java.lang.invoke.MethodHandle;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Each instance only holds its receiver, so all its calls go through the shared cached call site.
 */
class t implements gnu.trove.g.ae {

    /**
     * Passed as the receiver, the first argument, of every forwarded call.
     */
    final s a;

    t(final s target) {
        this.a = target;
    }

    /**
     * Always returns true, whatever the forwarded call does; the double that site$0 returns is
     * dropped.
     */
    @Override
    public boolean a(final Object key, final double value) {
        site$0(a, key, value);
        return true;
    }

    // Decodes the target method from the site data and links it as a constant call site.
    private static java.lang.Object ih(final java.lang.invoke.MethodHandles.Lookup lookup,
            final java.lang.String name, final java.lang.invoke.MethodType type, final java.lang.String data) {
        // A small state machine: state 0 does all the work, and any exception sets state 2, which
        // reaches default and leaves the loop; after the loop, a missing result or a recorded
        // failure becomes BootstrapMethodError.
        java.lang.Object ret = null;
        int state = 0;
        java.lang.Exception failure = null;
        do_loop: do {
            try {
                switch (state) {
                case 0:
                    java.lang.invoke.MethodHandle handle = null;
                    int a = 0, b = 0, c = 0, d = 0;
                    int[] v = new int[4];
                    char[] id = name.toCharArray();
                    // The first eight chars of name form four 32-bit key words, the higher-index
                    // char in the upper half: id[0]=0x0041 and id[1]=0x0042 give v[0]=0x00420041.
                    // A name shorter than eight chars throws here and ends in
                    // BootstrapMethodError.
                    v[0] = id[1] << 16 | id[0];
                    v[1] = id[3] << 16 | id[2];
                    v[2] = id[5] << 16 | id[4];
                    v[3] = id[7] << 16 | id[6];
                    char[] buffer = data.toCharArray();
                    // The four accumulators carry over from block to block, so each char's mask
                    // depends on all earlier blocks. Even positions use bits 16 to 31 of a or c,
                    // odd positions the low 16 bits of b or d, as the char cast keeps 16 bits.
                    for (int i = 0, cnt = buffer.length; i < cnt; i++) {
                        if (i % 8 == 0) {
                            // Rounds 0 to 47 run 48 times, once at the start of every block of
                            // eight chars, and each key word is used twelve times.
                            for (int round = 0; round <= 47; round++) {
                                b += a + (a << 6 ^ a >> 8) + (v[round % 4] + round);
                                a += b + (b << 6 ^ b >> 8) + (v[round % 4] + round);
                                d += c + (c << 6 ^ c >> 8) + (v[round % 4] + round);
                                c += d + (d << 6 ^ d >> 8) + (v[round % 4] + round);
                            }
                        }
                        switch (i % 8) {
                        case 0:
                            buffer[i] = (char) (buffer[i] ^ a >> 16);
                            break;
                        case 1:
                            buffer[i] = (char) (buffer[i] ^ b);
                            break;
                        case 2:
                            buffer[i] = (char) (buffer[i] ^ c >> 16);
                            break;
                        case 3:
                            buffer[i] = (char) (buffer[i] ^ d);
                            break;
                        case 4:
                            buffer[i] = (char) (buffer[i] ^ a >> 16);
                            break;
                        case 5:
                            buffer[i] = (char) (buffer[i] ^ b);
                            break;
                        case 6:
                            buffer[i] = (char) (buffer[i] ^ c >> 16);
                            break;
                        case 7:
                            buffer[i] = (char) (buffer[i] ^ d);
                            break;
                        }
                    }
                    // The decoded buffer is laid out as: buffer[0] a selector, buffer[1] the class
                    // name length, the class name from index 2, then a method name length, the
                    // method name, and the descriptor to the end. With buffer[1]=5 and
                    // buffer[7]=3, the class is chars 2 to 6, the method chars 8 to 10, and the
                    // descriptor starts at 11.
                    java.lang.Class<?> cls = java.lang.Class.forName(new java.lang.String(buffer, 2, buffer[1]));
                    // Only the value 184 selects a static lookup; any other value looks up a
                    // virtual method on cls.
                    switch (buffer[0]) {
                    case 184:
                        handle = lookup.findStatic(cls,
                                new java.lang.String(buffer, buffer[1] + 3, buffer[buffer[1] + 2]),
                                java.lang.invoke.MethodType.fromMethodDescriptorString(
                                        new java.lang.String(buffer, buffer[1] + buffer[buffer[1] + 2] + 3,
                                                buffer.length - (buffer[1] + buffer[buffer[1] + 2] + 3)),
                                        gnu.trove.f.a.t.class.getClassLoader()));
                        break;
                    default:
                        handle = lookup.findVirtual(cls, new java.lang.String(buffer, buffer[1] + 3, buffer[buffer[1] + 2]),
                                java.lang.invoke.MethodType.fromMethodDescriptorString(
                                        new java.lang.String(buffer, buffer[1] + buffer[buffer[1] + 2] + 3,
                                                buffer.length - (buffer[1] + buffer[buffer[1] + 2] + 3)),
                                        gnu.trove.f.a.t.class.getClassLoader()));
                        break;
                    }
                    // asType adapts the handle to the type the caller asked for, and a
                    // ConstantCallSite keeps that target for good. Having no break, this falls
                    // into default and leaves the loop.
                    ret = new java.lang.invoke.ConstantCallSite(handle.asType(type));
                default:
                    break do_loop;
                }
            } catch (java.lang.Exception ex) {
                failure = ex;
                state = 2;
            }
        } while (true);
        if (ret == null)
            throw new java.lang.BootstrapMethodError();
        if (failure != null)
            throw new java.lang.BootstrapMethodError();
        return ret;
    }

    /**
     * Links once, on the first call, into slot 0; a LinkageError is stored there too, so later
     * calls rethrow it. invokeExact needs exactly the (Object, Object, double)double type from
     * type$1.
     */
    private static double site$0(java.lang.Object receiver, java.lang.Object arg0, double arg1) {
        gnu.trove.f.a.t.Linkage$ cell = gnu.trove.f.a.t.Linkage$.cells.get(0);
        if (cell == null) {
            try {
                // keep stores the new entry only if the slot is still empty, so when threads race,
                // all of them use whichever entry landed first.
                cell = gnu.trove.f.a.t.Linkage$.keep(0,
                        gnu.trove.f.a.t.Linkage$.site(
                                gnu.trove.f.a.t.handle$0(), java.lang.invoke.MethodHandles.lookup(),
                                "", gnu.trove.f.a.t.type$1(),
                                ""),
                        null);
            } catch (LinkageError error) {
                cell = gnu.trove.f.a.t.Linkage$.keep(0, null, error);
            }
        }
        try {
            return (double) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(receiver, arg0, arg1);
        } catch (java.lang.Throwable t) {
            // pass rethrows the target's throwable unchanged, checked exceptions included, with no
            // wrapping.
            throw gnu.trove.f.a.t.Linkage$.pass(t);
        }
    }

    /**
     * Resolves, once, a static method of this class with the bootstrap signature from type$0, and
     * caches it in slot 1. Reflective failures become the matching LinkageError through failure.
     */
    private static java.lang.invoke.MethodHandle handle$0() {
        gnu.trove.f.a.t.Linkage$ cell = gnu.trove.f.a.t.Linkage$.cells.get(1);
        if (cell == null) {
            try {
                cell = gnu.trove.f.a.t.Linkage$.keep(1,
                        java.lang.invoke.MethodHandles.lookup().findStatic(gnu.trove.f.a.t.class,
                                "", gnu.trove.f.a.t.type$0()),
                        null);
            } catch (java.lang.ReflectiveOperationException ex) {
                cell = gnu.trove.f.a.t.Linkage$.keep(1, null,
                        gnu.trove.f.a.t.Linkage$.failure(ex));
            } catch (LinkageError error) {
                cell = gnu.trove.f.a.t.Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * The same shape as ih: Lookup, name, MethodType and data string, returning Object.
     */
    private static java.lang.invoke.MethodType type$0() {
        java.lang.Class<?>[] args = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class,
                java.lang.invoke.MethodType.class, java.lang.String.class };
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, args);
    }

    /**
     * site checks the linked target against this exact type.
     */
    private static java.lang.invoke.MethodType type$1() {
        java.lang.invoke.MethodType type = null;
        java.lang.Class<?>[] args = { java.lang.Object.class, java.lang.Object.class, double.class };
        type = java.lang.invoke.MethodType.methodType(double.class, args);
        return type;
    }

    // Holds each linked call site, or the linkage error, by site index.
    @SuppressWarnings("rawtypes")
    private final static class Linkage$ {
        /**
         * Slot 0 holds the call site and slot 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<gnu.trove.f.a.t.Linkage$> cells = new AtomicReferenceArray<gnu.trove.f.a.t.Linkage$>(
                2);

        final static gnu.trove.f.a.t.Linkage$ keep(final int index, final java.lang.Object value,
                final LinkageError error) {
            // Returns what the slot holds after the attempt, which may be an entry another thread
            // stored first.
            cells.compareAndSet(index, null, new gnu.trove.f.a.t.Linkage$(value, error));
            return cells.get(index);
        }

        java.lang.Object value;

        LinkageError error;

        Linkage$(final java.lang.Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * A stored error is thrown again on every call instead of retrying the linkage.
         */
        java.lang.Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * args[2] is the expected MethodType. A result that is not a CallSite, or whose target
         * type differs, is rejected; Errors pass through as they are, and any other throwable is
         * wrapped in BootstrapMethodError.
         */
        final static java.lang.Object site(final java.lang.invoke.MethodHandle bootstrap,
                final java.lang.Object... args) {
            try {
                java.lang.Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite))
                    throw new java.lang.ClassCastException();
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2]))
                    throw new java.lang.invoke.WrongMethodTypeException();
                return site;
            } catch (Error err) {
                throw err;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        final static java.lang.Object constant(final java.lang.invoke.MethodHandle bootstrap,
                final java.lang.Object... args) {
            try {
                // The bootstrap must take at least two parameters with Lookup first. Its result
                // then goes through the identity handle for class args[2], which converts it to
                // that type.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                    throw new java.lang.BootstrapMethodError();
                return java.lang.invoke.MethodHandles
                        .identity((java.lang.Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as it is. Otherwise the error type
         * follows the exception type, with IncompatibleClassChangeError as the default, and the
         * original cause, or the exception itself, is kept as the cause.
         */
        final static LinkageError failure(final java.lang.ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError)
                return (LinkageError) ex.getCause();
            LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException)
                err = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException)
                err = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException)
                err = new NoSuchFieldError(ex.getMessage());
            err.initCause(ex.getCause() == null ? ex : ex.getCause());
            return err;
        }

        /**
         * The unchecked cast to T lets any Throwable be thrown without declaring it. The method
         * never returns, and its return type lets callers write throw pass(t).
         */
        final static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }

    }

}
