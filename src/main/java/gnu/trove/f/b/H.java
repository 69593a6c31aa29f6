/*
 * Passes byte values into a shared StringBuilder a through two call sites, with a first-value flag
 * deciding whether a preceding call runs. For every value except the first, a(byte) calls the
 * first site with a and the result of bX$dz.y. It then calls the second site with a and the value
 * widened to int, and returns true. Both sites are linked lazily through Linkage$ cells and a
 * static bootstrap handle, and the linked target or failure is kept for later calls.
 */
package gnu.trove.f.b;

class H implements gnu.trove.g.h {
    final G b;
    final StringBuilder a;
    /**
     * c stays true until the first call to a, so the first value gets no preceding call.
     */
    private boolean c;

    /**
     * builder becomes the shared a that every call writes to through the sites.
     */
    H(G owner, StringBuilder builder) {
        this.b = owner;
        this.a = builder;
        c = true;
    }

    @Override
    public boolean a(byte value) {
        // Clearing c on the first value, and calling site 0 only on later values, means n values
        // lead to n - 1 calls of the first site. For 3 values, site 0 runs twice and site 1 runs
        // three times.
        if (c) {
            c = false;
        } else {
            site$0(a, bX$dz.y(""));
        }
        // The byte is widened to int to match the (Object, int) type from type$2; a negative byte
        // stays negative, so -1 passes as -1.
        site$1(a, value);
        // true is returned for every value; nothing here stops early.
        return true;
    }

    // Lazily linked call sites, one cell per site; a failed link is kept and rethrown on every use.
    private static final class Linkage$ {
        /**
         * There are three cells: 0 and 2 hold the two call sites used by a, and 1 holds the shared
         * bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int site, Object value, LinkageError error) {
            // Only the first cell stored for a site survives compareAndSet, so racing linkers all
            // return the same value or error.
            cells.compareAndSet(site, null, new Linkage$(value, error));
            return cells.get(site);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Rejects a bootstrap result that is not a CallSite or whose target type differs from
         * args[2]. Errors are rethrown as they are, and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle boot, Object... args) {
            try {
                Object result = boot.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the LinkageError of the same kind. It prefers an existing
         * LinkageError cause and falls back to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() != null ? cause.getCause() : cause);
            return error;
        }

        /**
         * Rethrows any Throwable unchecked; the declared return type only lets call sites write
         * throw pass(...).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    // Decodes the owner, method name and descriptor from the encoded data, keyed by the call-site name.
    private static Object sS(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type, String descriptor) {
        java.lang.invoke.MethodHandle handle = null;
        boolean started = false;
        Exception failure = null;
        // The do/while body runs once, because started is set at once. A caught exception leaves
        // the loop through continue and ends in a BootstrapMethodError that does not carry it as
        // cause.
        do {
            try {
                started = true;
                int sum0 = 0;
                int sum1 = 0;
                int sum2 = 0;
                int sum3 = 0;

                // Packs name chars 0 to 7 into four ints, so the site name must be at least eight
                // chars long.
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];

                char[] bootstrapData = descriptor.toCharArray();
                for (int i = 0, limit = bootstrapData.length; i < limit; i++) {
                    // The four sums advance 48 rounds at positions 0, 8, 16 and so on, so a
                    // 20-char descriptor is mixed three times.
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; j++) {
                            sum0 += sum1 + (sum1 << 6 ^ sum1 >> 8) + (key[j % 4] + j);
                            sum1 += sum0 + (sum0 << 6 ^ sum0 >> 8) + (key[j % 4] + j);
                            sum2 += sum3 + (sum3 << 6 ^ sum3 >> 8) + (key[j % 4] + j);
                            sum3 += sum2 + (sum2 << 6 ^ sum2 >> 8) + (key[j % 4] + j);
                        }
                    }
                    // Positions 0 to 3 and 4 to 7 use the same pattern of sums, and the char
                    // assignment keeps the low 16 bits of each XOR.
                    switch (i % 8) {
                        case 0:
                            bootstrapData[i] ^= sum1 >> 16;
                            break;
                        case 1:
                            bootstrapData[i] ^= sum0;
                            break;
                        case 2:
                            bootstrapData[i] ^= sum3 >> 16;
                            break;
                        case 3:
                            bootstrapData[i] ^= sum2;
                            break;
                        case 4:
                            bootstrapData[i] ^= sum1 >> 16;
                            break;
                        case 5:
                            bootstrapData[i] ^= sum0;
                            break;
                        case 6:
                            bootstrapData[i] ^= sum3 >> 16;
                            break;
                        case 7:
                            bootstrapData[i] ^= sum2;
                            break;
                    }
                }

                // After decoding, [1] gives the owner length and char [1] + 2 gives the method
                // name length. All chars after the name form the method descriptor, which is
                // resolved with H's class loader.
                Class<?> owner = Class.forName(new String(bootstrapData, 2, bootstrapData[1]));
                switch (bootstrapData[0]) {
                    case '\u00b8':
                        handle = lookup.findStatic(owner,
                                new String(bootstrapData, bootstrapData[1] + 3, bootstrapData[bootstrapData[1] + 2]),
                                java.lang.invoke.MethodType.fromMethodDescriptorString(
                                        new String(bootstrapData, bootstrapData[1] + bootstrapData[bootstrapData[1] + 2] + 3, bootstrapData.length - (bootstrapData[1] + bootstrapData[bootstrapData[1] + 2] + 3)),
                                        H.class.getClassLoader()));
                        break;
                    default:
                        handle = lookup.findVirtual(owner,
                                new String(bootstrapData, bootstrapData[1] + 3, bootstrapData[bootstrapData[1] + 2]),
                                java.lang.invoke.MethodType.fromMethodDescriptorString(
                                        new String(bootstrapData, bootstrapData[1] + bootstrapData[bootstrapData[1] + 2] + 3, bootstrapData.length - (bootstrapData[1] + bootstrapData[bootstrapData[1] + 2] + 3)),
                                        H.class.getClassLoader()));
                }
                // Adapts the handle to the site's exact type; a mismatch throws and is turned into
                // the BootstrapMethodError.
                handle = handle.asType(type);
            } catch (Exception thrown) {
                failure = thrown;
                continue;
            }
            return new java.lang.invoke.ConstantCallSite(handle);
        } while (!started);
        throw new BootstrapMethodError();
    }

    /**
     * This site in cell 0 is typed (Object, Object) to StringBuilder by type$1; a calls it with a
     * and the result of bX$dz.y.
     */
    private static StringBuilder site$0(Object builder, Object separator) {
        Linkage$ link = Linkage$.cells.get(0);
        if (link == null) {
            try {
                // A LinkageError while linking is stored in the cell, so each later call rethrows
                // the same error.
                link = Linkage$.keep(0, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error) {
                link = Linkage$.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the exact call type, hence the StringBuilder cast and the
            // Object parameters.
            return (StringBuilder) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(builder, separator);
        } catch (Throwable thrown) {
            throw Linkage$.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Finds the static method of H with the shape from type$0 once. It keeps that handle, or its
     * failure as converted by failure, in cell 1.
     */
    private static java.lang.invoke.MethodHandle handle$0() {
        Linkage$ link = Linkage$.cells.get(1);
        if (link == null) {
            try {
                link = Linkage$.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(H.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                link = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                link = Linkage$.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) link.get();
    }

    private static java.lang.invoke.MethodType type$0() {
        Class<?>[] arguments = new Class<?>[4];
        arguments[0] = java.lang.invoke.MethodHandles.Lookup.class;
        arguments[1] = String.class;
        arguments[2] = java.lang.invoke.MethodType.class;
        arguments[3] = String.class;
        return java.lang.invoke.MethodType.methodType(Object.class, arguments);
    }

    private static java.lang.invoke.MethodType type$1() {
        Class<?>[] arguments = new Class<?>[2];
        arguments[0] = Object.class;
        arguments[1] = Object.class;
        return java.lang.invoke.MethodType.methodType(StringBuilder.class, arguments);
    }

    /**
     * This site in cell 2 is typed (Object, int) to StringBuilder by type$2.
     */
    private static StringBuilder site$1(Object builder, int value) {
        Linkage$ link = Linkage$.cells.get(2);
        if (link == null) {
            try {
                link = Linkage$.keep(2, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                link = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (StringBuilder) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            // Throwables from the target leave unwrapped through pass.
            throw Linkage$.<RuntimeException>pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType type$2() {
        Class<?>[] arguments = new Class<?>[2];
        arguments[0] = Object.class;
        arguments[1] = int.class;
        return java.lang.invoke.MethodType.methodType(StringBuilder.class, arguments);
    }
}
