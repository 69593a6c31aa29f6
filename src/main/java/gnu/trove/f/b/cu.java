/*
 * Writes each key and value of a ct map into a shared StringBuilder, with one separator text
 * between entries and another between a key and its value. Every append runs through a call site
 * that is linked on first use. The site$ methods look up their slot in Linkage$, link it through
 * the bootstrap handle from handle$0, which runs Wk, and cache either the site or the linkage
 * error. Wk rebuilds the target's owner class, method name and descriptor from its data string and
 * returns a constant call site of the requested type. The flag c is the only per-instance state,
 * and nothing in this class sets it back to true.
 */
package gnu.trove.f.b;

import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Implements gnu.trove.g.u with a callback that takes two doubles. One instance serves one text,
 * and the separator rule depends on the order of calls.
 */
class cu implements gnu.trove.g.u {
    /**
     * Stays true until the first entry has been written; a() clears it.
     */
    private boolean c;
    final StringBuilder a;
    final ct b;

    cu(ct owner, final StringBuilder builder) {
        this.b = owner;
        this.a = builder;
        //This indicates the first item in the list.
        this.c = true;
    }

    @Override
    public boolean a(double key, double value) {
        // Every entry after the first is preceded by the separator text, so n entries get n - 1
        // separators.
        if (!c) {
            site$0(a, bX$dz.y(""));
        } else {
            c = false;
        }
        // The key goes first, then the text between key and value, then the value. Each append
        // returns the builder, and that return value is dropped here.
        site$1(a, key);
        site$2(a, bX$dz.y(""));
        site$3(a, value);
        // Always returns true, whatever was written.
        return true;
    }

    /**
     * Bootstrap for the call sites of this class. It takes the lookup, the call-site name and
     * type, and a data string, and returns a ConstantCallSite whose target is adapted to the
     * requested type.
     */
    private static Object Wk(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String name, java.lang.invoke.MethodType type, java.lang.String data) {
        boolean finished = false;
        java.lang.invoke.MethodHandle target = null;
        int state = 0;
        Exception error = null;
        // The body runs once: state moves from 0 to 2 and falls through, and any exception ends
        // the loop with finished still false.
        while (!finished) try {
            switch (state) {
                case 0:
                    state = 2;
                case 2:
                    // The data is deciphered with a key built from the first eight chars of the name;
                    // it then holds the lookup kind, the owner class, the method name and its descriptor.
                    int a = 0, b = 0, c = 0, d = 0;
                    // Packs the first eight name chars in pairs, with the odd-indexed char in the
                    // high 16 bits, as in key[0] = (n[1] << 16) | n[0]. A name shorter than eight
                    // chars throws here, and that ends in BootstrapMethodError.
                    int[] key = new int[4];
                    char[] n = name.toCharArray();
                    key[0] = (n[1] << 16) | n[0];
                    key[1] = (n[3] << 16) | n[2];
                    key[2] = (n[5] << 16) | n[4];
                    key[3] = (n[7] << 16) | n[6];
                    char[] chars = data.toCharArray();
                    final int count = chars.length;
                    for (int i = 0;i < count;i++) {
                        // The four mix words get 48 rounds before each block of eight data chars,
                        // so chars 0..7 use one state and chars 8..15 the next.
                        if (i % 8 == 0) {
                            for (int r = 0;r <= 47;r++) {
                                b += a + (((a << 6) ^ (a >> 8)) + (key[r % 4] + r));
                                a += b + (((b << 6) ^ (b >> 8)) + (key[r % 4] + r));
                                d += c + (((c << 6) ^ (c >> 8)) + (key[r % 4] + r));
                                c += d + (((d << 6) ^ (d >> 8)) + (key[r % 4] + r));
                            }
                        }
                        // Each position in a block XORs with a fixed word: a and c shifted down 16
                        // bits, b and d unshifted. Only the low 16 bits reach the char.
                        switch (i % 8) {
                            case 0: chars[i] ^= a >> 16; break;
                            case 1: chars[i] ^= b; break;
                            case 2: chars[i] ^= c >> 16; break;
                            case 3: chars[i] ^= d; break;
                            case 4: chars[i] ^= a >> 16; break;
                            case 5: chars[i] ^= b; break;
                            case 6: chars[i] ^= c >> 16; break;
                            case 7: chars[i] ^= d; break;
                        }
                    }
                    // Decoded layout: chars[0] is the call kind and chars[1] the length of the
                    // class name, which starts at index 2. For example, with chars[1] = 5 the
                    // class name is chars 2..6, chars[7] holds the method name length, the method
                    // name starts at index 8, and the descriptor fills the rest.
                    Class<?> targetClass = Class.forName(new String(chars, 2, chars[1]));
                    // Kind 0xB8 looks up a static method; every other value looks up a virtual
                    // method on that class.
                    switch (chars[0]) {
                        case 0xB8:
                            target = lookup.findStatic(targetClass, new String(chars, chars[1] + 3, chars[chars[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), cu.class.getClassLoader()));
                            break;
                        default:
                            target = lookup.findVirtual(targetClass, new String(chars, chars[1] + 3, chars[chars[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), cu.class.getClassLoader()));
                            break;
                    }
                    // asType adapts the found handle to the call-site type and throws if the two
                    // cannot be converted, which also ends in BootstrapMethodError.
                    target = target.asType(type);
                    finished = true;
            }
        } catch (Exception e) {
            error = e;
            break;
        }
        // Any caught exception ends up here and is replaced by a BootstrapMethodError with no
        // cause attached.
        if (!finished) {
            state = -1;
            for (;;) switch (state) {
                case -1:
                    throw new BootstrapMethodError();
            }
        }
        return new java.lang.invoke.ConstantCallSite(target);
    }
    /**
     * Appends an Object through slot 0. The site is linked on the first call and reused after
     * that; a linkage failure is stored instead and thrown again on every later call.
     */
    private static StringBuilder site$0(final java.lang.Object lookup, final java.lang.Object type) {
        Linkage$ call = Linkage$.cells.get(0);
        if (call == null) try {
            call = Linkage$.keep(0, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), (Object) "", type$1(), (Object) ""), null);
        } catch (LinkageError error) {
            call = Linkage$.keep(0, null, error);
        }
        try {
            // invokeExact needs the static types here to match type$1 exactly, (Object, Object) to
            // StringBuilder, so the cast of the result must stay.
            return (StringBuilder) ((java.lang.invoke.CallSite) call.get()).getTarget().invokeExact(lookup, type);
        } catch (Throwable t) {
            // pass throws t again unchanged, checked or not, so the return below is never reached.
            Linkage$.pass(t);
            return null;
        }
    }

    /**
     * Finds the bootstrap once, as a static method of this class with the type$0 signature, and
     * keeps it in slot 1. Reflective failures are turned into the matching LinkageError.
     */
    private static java.lang.invoke.MethodHandle handle$0() {
        Linkage$ bootstrap = Linkage$.cells.get(1);
        if (bootstrap == null) {
            try {
                bootstrap = Linkage$.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(cu.class, "", type$0()), null);
            } catch (java.lang.ReflectiveOperationException ex) {
                bootstrap = Linkage$.keep(1, null, Linkage$.failure(ex));
            } catch (LinkageError ex) {
                bootstrap = Linkage$.keep(1, null, ex);
            }
        }
        return (java.lang.invoke.MethodHandle) bootstrap.get();
    }

    private static java.lang.invoke.MethodType type$0() {
        final Class<?>[] arguments = new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, String.class};
        final Class<?> result = Object.class;
        return java.lang.invoke.MethodType.methodType(result, arguments);
    }

    private static java.lang.invoke.MethodType type$1() {
        final Class<?>[] arguments = new Class<?>[]{java.lang.Object.class, java.lang.Object.class};
        final Class<?> result = StringBuilder.class;
        return java.lang.invoke.MethodType.methodType(result, arguments);
    }
    /**
     * Works like site$0 but takes a double argument, with slot 2 and type$2; it writes the key.
     */
    private static StringBuilder site$1(final java.lang.Object lookup, final double type) {
        Linkage$ call = Linkage$.cells.get(2);
        if (call == null) try {
            call = Linkage$.keep(2, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), (Object) "", type$2(), (Object) ""), null);
        } catch (LinkageError error) {
            call = Linkage$.keep(2, null, error);
        }
        try {
            return (StringBuilder) ((java.lang.invoke.CallSite) call.get()).getTarget().invokeExact(lookup, type);
        } catch (Throwable t) {
            Linkage$.pass(t);
            return null;
        }
    }

    private static java.lang.invoke.MethodType type$2() {
        final Class<?>[] arguments = new Class<?>[]{java.lang.Object.class, Double.TYPE};
        final Class<?> result = StringBuilder.class;
        return java.lang.invoke.MethodType.methodType(result, arguments);
    }
    /**
     * Slot 3 writes the text between a key and its value.
     */
    private static StringBuilder site$2(final java.lang.Object lookup, final java.lang.Object type) {
        Linkage$ call = Linkage$.cells.get(3);
        if (call == null) try {
            call = Linkage$.keep(3, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), (Object) "", type$1(), (Object) ""), null);
        } catch (LinkageError error) {
            call = Linkage$.keep(3, null, error);
        }
        try {
            return (StringBuilder) ((java.lang.invoke.CallSite) call.get()).getTarget().invokeExact(lookup, type);
        } catch (Throwable t) {
            Linkage$.pass(t);
            return null;
        }
    }

    /**
     * Slot 4 writes the value. Each site has its own slot, so linking one site never links the
     * others.
     */
    private static StringBuilder site$3(final java.lang.Object lookup, final double type) {
        Linkage$ call = Linkage$.cells.get(4);
        if (call == null) try {
            call = Linkage$.keep(4, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), (Object) "", type$2(), (Object) ""), null);
        } catch (LinkageError error) {
            call = Linkage$.keep(4, null, error);
        }
        try {
            return (StringBuilder) ((java.lang.invoke.CallSite) call.get()).getTarget().invokeExact(lookup, type);
        } catch (Throwable t) {
            Linkage$.pass(t);
            return null;
        }
    }

    private static final class Linkage$ {
        /**
         * Five slots: 0, 2, 3 and 4 hold the call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(5);
        final Object value;
        final LinkageError error;

        Linkage$(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first entry stored in a slot. When two threads link at
         * once, both go on to use the winner's site or error.
         */
        static Linkage$ keep(int site, final Object value, final LinkageError error) {
            cells.compareAndSet(site, null, new Linkage$(value, error));
            return cells.get(site);
        }

        /**
         * A stored error is thrown again on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * args[2] is the call-site type, and the site's target must have exactly that type.
         */
        static Object site(final java.lang.invoke.MethodHandle bootstrap, final Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (! (result instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (! (((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2]))) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Checks that the bootstrap takes a Lookup first and has at least two parameters. It then
         * returns the bootstrap's result passed through an identity handle for the class in
         * args[2].
         */
        static Object constant(final java.lang.invoke.MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the last matching check wins: for
         * example, NoSuchMethodException gives NoSuchMethodError, and an unmatched exception gives
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(final java.lang.ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
            LinkageError result = new java.lang.IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof java.lang.IllegalAccessException) result = new java.lang.IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException) result = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException) result = new NoSuchFieldError(ex.getMessage());
            result.initCause(ex.getCause() == null ? ex : ex.getCause());
            return result;
        }

        /**
         * The unchecked cast to T lets a checked exception escape without a throws clause. The
         * RuntimeException return type lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }

}
