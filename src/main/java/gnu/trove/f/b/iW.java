/*
 * Builds a text listing of entries in a StringBuilder, one call to a(Object, short) per entry,
 * through the ak callback interface. Each call runs a chain of call sites that are linked on first
 * use by the bootstrap pr, which turns each site's data into a static or virtual method handle.
 * The linked sites and the bootstrap handle are cached in the shared static Linkage$ cells, so
 * each one links at most once for the whole class, and a failed link is remembered and rethrown.
 * The flag c makes the first entry differ from the rest.
 */
package gnu.trove.f.b;

class iW implements gnu.trove.g.ak {
    /**
     * Passed to the call chain as its first argument; each call site returns a StringBuilder,
     * which the next call in the chain receives.
     */
    final StringBuilder a;
    final iU b;

    /**
     * True until the first entry is handled and never reset afterwards, so one instance serves one
     * listing.
     */
    private boolean c;

    iW(iU hash, StringBuilder builder) {
        this.b = hash;
        this.a = builder;
        this.c = true;
    }

    @Override
    public boolean a(Object v, short slot) {
        // The first call only clears the flag; every later call first runs site$0 on the builder
        // and a string from bX$dz.y, so that step falls between entries and never comes before the
        // first one.
        if (c)
            c = false;
        else
            site$0(a, bX$dz.y(""));
        // Evaluates inside out: site$3 takes the builder and v, site$2 takes that result and a
        // string from bX$dz.y, and site$1 takes that result and slot, widened from short to int to
        // match type$2.
        site$1(site$2(site$3(a, v), bX$dz.y("")), slot);
        // Returns true on every call, whatever the entry.
        return true;
    }

    // Bootstrap for the call sites below: decodes the target class, member and descriptor from the call site data.
    private static Object pr(java.lang.invoke.MethodHandles.Lookup caller, String name, java.lang.invoke.MethodType type, String info) {
        int tmp = 0;
        Object answer = null;
        int t = 0;
        Exception e = null;
        while (t == 0) {
            try {
                // t is set before any work, so the body runs once: success returns from inside,
                // and any Exception is stored, which ends the loop with a BootstrapMethodError
                // that carries no cause.
                t = 2;
                final int[] key;
                {
                    final char[] buf;
                    int k0 = 0;
                    int k1 = 0;
                    int k2 = 0;
                    int k3 = 0;
                    key = new int[4];
                    buf = name.toCharArray();
                    // Packs the first eight chars of name into four ints, two chars each, with the
                    // odd-indexed char in the high 16 bits; a name shorter than eight chars throws
                    // here.
                    key[0] = buf[1] << 0x10 | buf[0];
                    key[1] = buf[3] << 0x10 | buf[2];
                    key[2] = buf[5] << 0x10 | buf[4];
                    key[3] = buf[7] << 0x10 | buf[6];
                    final char[] data = info.toCharArray();
                    final int limit = (data).length;
                    int i = tmp;
                    for (; i < limit; i++) {
                        // At indices 0, 8, 16 and so on, the four running words get 48 more rounds
                        // mixed with key[r % 4] + r; the words carry over, so each block of eight
                        // chars is XORed with a fresh state.
                        if ((i % 8) == 0) {
                            for (int r = 0; r <= 47; r++) {
                                k1 += k0 + (k0 << 6 ^ k0 >> 8) + (key[r % 4] + r);
                                k0 += k1 + (k1 << 6 ^ k1 >> 8) + (key[r % 4] + r);
                                k3 += k2 + (k2 << 6 ^ k2 >> 8) + (key[r % 4] + r);
                                k2 += k3 + (k3 << 6 ^ k3 >> 8) + (key[r % 4] + r);
                            }
                        }
                        // Index 9 gives 9 % 8 = 1, so it is XORed with k1 and no rounds run; index
                        // 8 first runs the rounds and then uses k0 >> 16. Only the low 16 bits of
                        // each word reach the char.
                        switch (i % 8) {
                        case 0:
                        case 4:
                            data[i] ^= k0 >> 0x10;
                        break;
                        case 1:
                        case 5:
                            data[i] ^= k1;
                        break;
                        case 2:
                        case 6:
                            data[i] ^= k2 >> 0x10;
                        break;
                        case 3:
                        case 7:
                            data[i] ^= k3;
                        break;
                        }
                    }
                    // Layout of the decoded data: with n = data[1] and m = data[n + 2], the class
                    // name spans indices 2 to n + 1, the member name starts at n + 3, and the
                    // descriptor starts at n + m + 3. For example, n = 5 and m = 3 give the class
                    // name at 2–6, m at 7, the member name at 8–10 and the descriptor from 11.
                    final Class<?> type_o = Class.forName(new String(data, 2, data[1]));
                    java.lang.invoke.MethodHandle find;
                    switch (data[0]) {
                    case '\u00b8':
                        find = caller.findStatic(type_o,
                            new String(data, data[1] + 3, data[data[1] + 2]),
                            java.lang.invoke.MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, (data).length - (data[1] + data[data[1] + 2] + 3)), (iW.class).getClassLoader()));
                        break;
                    default:
                        find = caller.findVirtual(type_o,
                            new String(data, data[1] + 3, data[data[1] + 2]),
                            java.lang.invoke.MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, (data).length - (data[1] + data[data[1] + 2] + 3)), (iW.class).getClassLoader()));
                    break;
                    }
                    // asType adapts the handle to the exact requested type, so that invokeExact in
                    // the site methods matches; the site is constant and never relinked.
                    return new java.lang.invoke.ConstantCallSite((find).asType(type));
                }
            } catch (Exception ex) {
                e = ex;
            }
        }
        throw new BootstrapMethodError();
    }

    /**
     * Cell 0 holds this site. The first caller links it through handle$0 and type$1, and any
     * LinkageError is stored in the cell, so later calls rethrow it instead of retrying.
     */
    private static StringBuilder site$0(Object arg0, Object arg1) {
        Linkage$ linkage = gnu.trove.f.b.iW.Linkage$.cells.get(0);
        if (linkage == null) {
            try {
                linkage = gnu.trove.f.b.iW.Linkage$.keep(
                    0, gnu.trove.f.b.iW.Linkage$.site(
                        handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError t) {
                linkage = gnu.trove.f.b.iW.Linkage$.keep(0, null, t);
            }
        }
        try {
            // invokeExact requires these static types to equal the site type, hence the cast to
            // StringBuilder and the Object parameters.
            return (StringBuilder) (((java.lang.invoke.CallSite)linkage.get()).getTarget()).invokeExact(arg0, arg1);
        } catch (final Throwable t) {
            // Any Throwable from the target, checked or not, is rethrown unchanged through pass.
            throw gnu.trove.f.b.iW.Linkage$.pass(t);
        }
    }

    /**
     * Cell 1 caches the handle to pr, which all four call sites share; a reflective failure is
     * turned into a LinkageError by failure before it is stored.
     */
    private static java.lang.invoke.MethodHandle handle$0() {
        Linkage$ linkage = gnu.trove.f.b.iW.Linkage$.cells.get(1);
        if (linkage == null) {
            try {
                linkage = gnu.trove.f.b.iW.Linkage$.keep(
                    1, java.lang.invoke.MethodHandles.lookup().findStatic(iW.class, "", type$0()), null);
            } catch (java.lang.ReflectiveOperationException e) {
                linkage = gnu.trove.f.b.iW.Linkage$.keep(1, null, gnu.trove.f.b.iW.Linkage$.failure(e));
            } catch (LinkageError t) {
                linkage = gnu.trove.f.b.iW.Linkage$.keep(1, null, t);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    /**
     * Must match pr's parameter list exactly, or the lookup in handle$0 fails.
     */
    private static java.lang.invoke.MethodType type$0() {
        return java.lang.invoke.MethodType.methodType(Object.class,
            new Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, String.class });
    }

    private static java.lang.invoke.MethodType type$1() {
        return java.lang.invoke.MethodType.methodType(StringBuilder.class,
            new Class<?>[] { Object.class, Object.class });
    }

    /**
     * Links the same way as site$0, but in cell 2 with type$2, whose int parameter receives the
     * widened slot.
     */
    private static StringBuilder site$1(Object arg0, int arg1) {
        Linkage$ linkage = gnu.trove.f.b.iW.Linkage$.cells.get(2);
        if (linkage == null) {
            try {
                linkage = gnu.trove.f.b.iW.Linkage$.keep(
                    2, gnu.trove.f.b.iW.Linkage$.site(
                        handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError t) {
                linkage = gnu.trove.f.b.iW.Linkage$.keep(2, null, t);
            }
        }
        try {
            return (StringBuilder) (((java.lang.invoke.CallSite)linkage.get()).getTarget()).invokeExact(arg0, arg1);
        } catch (final Throwable t) {
            throw gnu.trove.f.b.iW.Linkage$.pass(t);
        }
    }

    private static java.lang.invoke.MethodType type$2() {
        return java.lang.invoke.MethodType.methodType(StringBuilder.class,
            new Class<?>[] { Object.class, int.class });
    }

    /**
     * Cell 3, separate from site$0 even though the type is the same, so each site links on its
     * own.
     */
    private static StringBuilder site$2(final Object arg0, final Object arg1) {
        Linkage$ linkage = gnu.trove.f.b.iW.Linkage$.cells.get(3);
        if (linkage == null) {
            try {
                linkage = gnu.trove.f.b.iW.Linkage$.keep(
                    3, gnu.trove.f.b.iW.Linkage$.site(
                        handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError t) {
                linkage = gnu.trove.f.b.iW.Linkage$.keep(3, null, t);
            }
        }
        try {
            return (StringBuilder) (((java.lang.invoke.CallSite)linkage.get()).getTarget()).invokeExact(arg0, arg1);
        } catch (final Throwable t) {
            throw gnu.trove.f.b.iW.Linkage$.pass(t);
        }
    }

    /**
     * Cell 4, again with type$1.
     */
    private static StringBuilder site$3(final Object arg0, final Object arg1) {
        Linkage$ linkage = gnu.trove.f.b.iW.Linkage$.cells.get(4);
        if (linkage == null) {
            try {
                linkage = gnu.trove.f.b.iW.Linkage$.keep(
                    4, gnu.trove.f.b.iW.Linkage$.site(
                        handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError t) {
                linkage = gnu.trove.f.b.iW.Linkage$.keep(4, null, t);
            }
        }
        try {
            return (StringBuilder) (((java.lang.invoke.CallSite)linkage.get()).getTarget()).invokeExact(arg0, arg1);
        } catch (final Throwable t) {
            throw gnu.trove.f.b.iW.Linkage$.pass(t);
        }
    }

    // Lazily linked call sites and handles, one cell each; a linkage failure is kept and rethrown on every use.
    private static final class Linkage$ {
        /**
         * Five cells: 0, 2, 3 and 4 hold the call sites, and 1 holds the bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells
                = new java.util.concurrent.atomic.AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        Linkage$(Object v, LinkageError e) {
            this.value = v;
            this.error = e;
        }

        /**
         * compareAndSet keeps only the first entry stored, so threads racing to link one cell all
         * end up using the same value or error.
         */
        static Linkage$ keep(int pos, Object v, LinkageError e) {
            cells.compareAndSet(pos, null, new Linkage$(v, e));
            return cells.get(pos);
        }

        /**
         * Reading a failed cell throws the stored error every time.
         */
        Object get() {
            if (error == null) return value;
            throw error;
        }

        /**
         * specifics[2] is the requested MethodType. A result that is not a CallSite, or whose
         * target type differs, is refused; Errors pass through, and anything else is wrapped in
         * BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrapper, Object... specifics) {
            try {
                final Object value = bootstrapper.invokeWithArguments(specifics);
                if (!(value instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((java.lang.invoke.CallSite)value).getTarget().type().equals(specifics[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return value;
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrapper, Object... specifics) {
            try {
                if (bootstrapper.type().parameterCount() < 2 ||
                    bootstrapper.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final Object value = bootstrapper.invokeWithArguments(specifics);
                return java.lang.invoke.MethodHandles.identity((Class<?>)specifics[2]).invoke(value);
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }


        /**
         * A cause that is already a LinkageError is returned as it is. Otherwise the exception
         * type picks the error, defaulting to IncompatibleClassChangeError, and its cause is the
         * original cause or else the exception itself.
         */
        static LinkageError failure(final java.lang.ReflectiveOperationException e) {
            if (e.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) e.getCause();
            }
            LinkageError error = new java.lang.IncompatibleClassChangeError(e.getMessage());
            if (e instanceof java.lang.IllegalAccessException) error = new java.lang.IllegalAccessError(e.getMessage());
            if (e instanceof java.lang.NoSuchMethodException) error = new java.lang.NoSuchMethodError(e.getMessage());
            if (e instanceof java.lang.NoSuchFieldException) error = new java.lang.NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        /**
         * The unchecked cast to T lets a checked Throwable escape without being declared; the
         * method never returns, and its return type only lets callers write throw in front of it.
         */
        static <T extends java.lang.Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }
}
