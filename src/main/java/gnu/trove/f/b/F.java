/*
 * Gives a float iterator over the array v of a B, read as d.v, with the rest of the iteration
 * logic inherited from J. next lets b() from J run and then reads d.v[c]. remove first checks that
 * the inherited count b still equals the int the first call site yields for a. It then runs the
 * second and third call sites for a removal at index c, and always runs the fourth afterwards.
 * Each call site is linked once, on first use, through the nested Linkage$ cells and a shared
 * static bootstrap handle, and its linked target or failure is reused on later calls.
 */
package gnu.trove.f.b;

class F extends gnu.trove.c.a.J implements gnu.trove.iterator.TFloatIterator {
    final B d;

    /**
     * The mutex goes to J unchanged, and source is kept as d for both next and remove.
     */
    F(B source, gnu.trove.c.a.ab mutex) {
        super(mutex);
        this.d = source;
    }

    @Override
    public float next() {
        // b() from J runs before the read, so any check or move it makes takes effect before
        // d.v[c] is read.
        b();
        return d.v[c];
    }

    @Override
    public void remove() {
        // A mismatch between b and the int the first call site returns for a throws
        // ConcurrentModificationException before anything is changed.
        if (b != site$0(a)) {
            throw new java.util.ConcurrentModificationException();
        }
        try {
            // The second call site runs inside the try, so the fourth call site in finally runs
            // with false even when this step or the removal at index c through the third site
            // throws.
            site$1(a);
            site$2(d, c);
        } finally {
            site$3(a, false);
        }
        // b is decremented only after the removal and the finally step return normally; if either
        // throws, b keeps its old value.
        b--;
    }

    // Lazily linked call sites, one cell per site; a failed link is kept and rethrown on every use.
    private static final class Linkage$ {
        /**
         * There are five cells: 0, 2, 3 and 4 hold the four call sites used by remove, and 1 holds
         * the bootstrap handle that all of them share.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(5);
        /**
         * value holds the linked object; error, when not null, is the linkage failure that get
         * rethrows instead of returning value.
         */
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int site, Object value, LinkageError error) {
            // compareAndSet from null lets only the first of several racing linkers store its
            // result; a thread that lost the race gets back the winner's cell, so every caller
            // sees one result per site.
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
         * Invokes the bootstrap with args, whose third entry must be the expected MethodType. A
         * result that is not a CallSite, or a target of another type, is rejected. Errors pass
         * through unchanged, and any other Throwable becomes a BootstrapMethodError.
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
         * Converts a failed reflective lookup into a LinkageError. A LinkageError cause is
         * returned as it is. Otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException map to the matching Error, and any other exception maps to
         * IncompatibleClassChangeError, keeping the cause, or the exception itself, as cause.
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
         * The unchecked cast lets callers rethrow any Throwable, checked ones included, from
         * methods that declare none; the RuntimeException return type only lets callers write
         * throw before the call.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    // Decodes the owner, method name and descriptor from the encoded data, keyed by the call-site name.
    private static Object eO(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type, String descriptor) {
        // handle stays null until one of the two lookups succeeds.
        java.lang.invoke.MethodHandle handle = null;
        boolean started = false;
        Exception failure = null;
        // started is set on the first pass, so the body runs exactly once. An exception jumps to
        // the condition, leaves the loop and ends in a BootstrapMethodError that does not carry
        // the caught exception.
        do {
            try {
                started = true;
                int sum0 = 0;
                int sum1 = 0;
                int sum2 = 0;
                int sum3 = 0;

                // The key is the first eight chars of name, packed two per int with the
                // odd-indexed char in the high half. A name shorter than eight chars throws here
                // and ends in the BootstrapMethodError below.
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];

                char[] bootstrapData = descriptor.toCharArray();
                for (int i = 0, limit = bootstrapData.length; i < limit; i++) {
                    // At every eighth char, starting at index 0, the four sums go through 48 more
                    // rounds mixed with the key and the round number. Each block of eight chars
                    // therefore uses fresh values, while the sums carry over from block to block.
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; j++) {
                            sum0 += sum1 + (sum1 << 6 ^ sum1 >> 8) + (key[j % 4] + j);
                            sum1 += sum0 + (sum0 << 6 ^ sum0 >> 8) + (key[j % 4] + j);
                            sum2 += sum3 + (sum3 << 6 ^ sum3 >> 8) + (key[j % 4] + j);
                            sum3 += sum2 + (sum2 << 6 ^ sum2 >> 8) + (key[j % 4] + j);
                        }
                    }
                    // Each char is XORed with one of the sums, and the compound assignment on char
                    // keeps only the low 16 bits. Even positions use the high half of sum1 or sum3
                    // through >> 16; odd positions use the low half of sum0 or sum2.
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

                // Decoded layout: [0] picks the lookup kind and [1] is the owner name length,
                // followed by the owner name. Next comes one char holding the method name length,
                // then the name, and the rest is the descriptor. With [1] = 5, the owner is chars
                // 2 to 6, the name length sits at 7 and the name starts at 8.
                Class<?> owner = Class.forName(new String(bootstrapData, 2, bootstrapData[1]));
                switch (bootstrapData[0]) {
                    case '\u00b8':
                        handle = lookup.findStatic(owner,
                                new String(bootstrapData, bootstrapData[1] + 3, bootstrapData[bootstrapData[1] + 2]),
                                java.lang.invoke.MethodType.fromMethodDescriptorString(
                                        new String(bootstrapData, bootstrapData[1] + bootstrapData[bootstrapData[1] + 2] + 3, bootstrapData.length - (bootstrapData[1] + bootstrapData[bootstrapData[1] + 2] + 3)),
                                        F.class.getClassLoader()));
                        break;
                    default:
                        handle = lookup.findVirtual(owner,
                                new String(bootstrapData, bootstrapData[1] + 3, bootstrapData[bootstrapData[1] + 2]),
                                java.lang.invoke.MethodType.fromMethodDescriptorString(
                                        new String(bootstrapData, bootstrapData[1] + bootstrapData[bootstrapData[1] + 2] + 3, bootstrapData.length - (bootstrapData[1] + bootstrapData[bootstrapData[1] + 2] + 3)),
                                        F.class.getClassLoader()));
                }
                // asType adapts the found handle to the call site's type, such as the Object-typed
                // parameters the site$ wrappers pass as type. An incompatible type throws and ends
                // in the BootstrapMethodError.
                handle = handle.asType(type);
            } catch (Exception thrown) {
                failure = thrown;
                continue;
            }
            // A ConstantCallSite fixes the target, so the type check in Linkage$.site sees exactly
            // the type given here.
            return new java.lang.invoke.ConstantCallSite(handle);
        } while (!started);
        throw new BootstrapMethodError();
    }

    /**
     * Returns the int that the call site in cell 0 yields for linkTarget; remove compares this
     * with b.
     */
    private static int site$0(Object linkTarget) {
        Linkage$ link = Linkage$.cells.get(0);
        // The first caller links the site. A LinkageError is stored, so later calls rethrow it
        // without linking again.
        if (link == null) {
            try {
                link = Linkage$.keep(0, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error) {
                link = Linkage$.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (Object)int type from type$1, which is why the Object
            // argument and the int cast match it.
            return (int) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(linkTarget);
        } catch (Throwable thrown) {
            // Exceptions from the target, checked ones included, leave unwrapped through pass.
            throw Linkage$.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Looks up, once, the static method of F shaped like type$0; this handle is the bootstrap
     * passed for every site. A reflective failure is turned into a LinkageError by failure and
     * kept in cell 1.
     */
    private static java.lang.invoke.MethodHandle handle$0() {
        Linkage$ link = Linkage$.cells.get(1);
        if (link == null) {
            try {
                link = Linkage$.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(F.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                link = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                link = Linkage$.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) link.get();
    }

    /**
     * The shape is Lookup, String, MethodType, String returning Object, the parameter list the
     * bootstrap handle must have.
     */
    private static java.lang.invoke.MethodType type$0() {
        Class<?>[] arguments = new Class<?>[4];
        arguments[0] = java.lang.invoke.MethodHandles.Lookup.class;
        arguments[1] = String.class;
        arguments[2] = java.lang.invoke.MethodType.class;
        arguments[3] = String.class;
        return java.lang.invoke.MethodType.methodType(Object.class, arguments);
    }

    private static java.lang.invoke.MethodType type$1() {
        Class<?>[] arguments = new Class<?>[1];
        arguments[0] = Object.class;
        return java.lang.invoke.MethodType.methodType(int.class, arguments);
    }

    /**
     * Links and calls its site the same way as site$0, but uses cell 2 and a (Object)void target
     * from type$2.
     */
    private static void site$1(Object linkTarget) {
        Linkage$ link = Linkage$.cells.get(2);
        if (link == null) {
            try {
                link = Linkage$.keep(2, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                link = Linkage$.keep(2, null, error);
            }
        }
        try {
            ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(linkTarget);
        } catch (Throwable thrown) {
            throw Linkage$.<RuntimeException>pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType type$2() {
        Class<?>[] arguments = new Class<?>[1];
        arguments[0] = Object.class;
        return java.lang.invoke.MethodType.methodType(void.class, arguments);
    }

    /**
     * This site in cell 3 takes an Object and an int index; remove passes d and c.
     */
    private static void site$2(Object linkTarget, int index) {
        Linkage$ link = Linkage$.cells.get(3);
        if (link == null) {
            try {
                link = Linkage$.keep(3, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (LinkageError error) {
                link = Linkage$.keep(3, null, error);
            }
        }
        try {
            ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(linkTarget, index);
        } catch (Throwable thrown) {
            throw Linkage$.<RuntimeException>pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType type$3() {
        Class<?>[] arguments = new Class<?>[2];
        arguments[0] = Object.class;
        arguments[1] = int.class;
        return java.lang.invoke.MethodType.methodType(void.class, arguments);
    }

    /**
     * This site in cell 4 takes an Object and a boolean; remove calls it from finally with false.
     */
    private static void site$3(Object linkTarget, boolean flag) {
        Linkage$ link = Linkage$.cells.get(4);
        if (link == null) {
            try {
                link = Linkage$.keep(4, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (LinkageError error) {
                link = Linkage$.keep(4, null, error);
            }
        }
        try {
            ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(linkTarget, flag);
        } catch (Throwable thrown) {
            throw Linkage$.<RuntimeException>pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType type$4() {
        Class<?>[] arguments = new Class<?>[2];
        arguments[0] = Object.class;
        arguments[1] = boolean.class;
        return java.lang.invoke.MethodType.methodType(void.class, arguments);
    }
}
