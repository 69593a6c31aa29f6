/*
 * Appends doubles, one per call of a(double), to the StringBuilder a, with a separator from
 * bX$dz.y before every value after the first. Flag c tells the first call apart. The separator is
 * appended through site$0 and the value through site$1. Each site method links its call on first
 * use through a bootstrap handle and caches the site, or its linkage error, in Linkage$.cells.
 */
package gnu.trove.f.b;

class jD implements gnu.trove.g.z {

    private boolean c;
    final StringBuilder a;
    final jC b;

    jD( jC source, StringBuilder builder ) {
        b = source;
        a = builder;
        // c starts true so that the first value goes in without a separator.
        c = true;
    }

    @Override
    public boolean a( double value ) {
        // The first call only clears c, and every later call appends the separator first, so the
        // values 1.0 and 2.0 come out as 1.0, separator, 2.0.
        if (c) { c = false; }
        else { site$0(a, bX$dz.y("")); }
        site$1(a, value);
        // Returns true for every value.
        return true;
    }

    /** Decodes the call-site descriptor in {@code info} and links it to its target method. */
    private static Object nj(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type, String info) {
        java.lang.invoke.MethodHandle result = null;
        int phase = 0;
        Exception exception = null;
        // phase is set to 2 at the top of the first pass, so any exception caught below ends the
        // loop and the method throws BootstrapMethodError.
        while (phase == 0) {
            try {
                phase = 2;
                int s0 = 0, s1 = 0, s2 = 0, s3 = 0;
                int[] pool = new int[4];
                // The first eight chars of name are packed in pairs into four ints, the
                // lower-indexed char in the low 16 bits; a shorter name throws
                // ArrayIndexOutOfBoundsException and ends in BootstrapMethodError.
                char[] key = name.toCharArray();
                pool[0] = key[1] << 16 | key[0];
                pool[1] = key[3] << 16 | key[2];
                pool[2] = key[5] << 16 | key[4];
                pool[3] = key[7] << 16 | key[6];
                char[] data = info.toCharArray();
                int length = data.length;
                // At index 0, 8, 16 and so on the state words get 48 more mixing rounds and keep
                // their values across blocks. Each char is then XORed with the high half of s0 or
                // s2 at even positions, or the low half of s1 or s3 at odd ones.
                for (int index = 0; index < length; index++) {
                    if (index % 8 == 0) for (int round = 0; round <= 47; round++) {
                        s1 += s0 + (s0 << 6 ^ s0 >> 8) + (pool[round % 4] + round);
                        s0 += s1 + (s1 << 6 ^ s1 >> 8) + (pool[round % 4] + round);
                        s3 += s2 + (s2 << 6 ^ s2 >> 8) + (pool[round % 4] + round);
                        s2 += s3 + (s3 << 6 ^ s3 >> 8) + (pool[round % 4] + round);
                    }
                    switch (index % 8) {
                    case 0: data[index] = (char)(s0 >> 16 ^ data[index]); break;
                    case 1: data[index] = (char)(s1 ^ data[index]); break;
                    case 2: data[index] = (char)(s2 >> 16 ^ data[index]); break;
                    case 3: data[index] = (char)(s3 ^ data[index]); break;
                    case 4: data[index] = (char)(s0 >> 16 ^ data[index]); break;
                    case 5: data[index] = (char)(s1 ^ data[index]); break;
                    case 6: data[index] = (char)(s2 >> 16 ^ data[index]); break;
                    case 7: data[index] = (char)(s3 ^ data[index]); break;
                    default: break;
                    }
                }
                // The decoded record holds a kind tag in data[0], the class-name length in
                // data[1], the class name from index 2, then a method-name length, the method
                // name, and the method descriptor to the end.
                Class<?> holder = Class.forName(new String(data, 2, data[1]));
                java.lang.invoke.MethodHandle target;
                // The tag char 0xB8 selects a static lookup, and any other value a virtual one.
                switch (data[0]) {
                case '\u00b8':
                    target = lookup.findStatic(holder, new String(data, data[1] + 3, data[data[1] + 2]),
                            java.lang.invoke.MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                            data.length - (data[1] + data[data[1] + 2] + 3)), jD.class.getClassLoader()));
                    break;
                default:
                    target = lookup.findVirtual(holder, new String(data, data[1] + 3, data[data[1] + 2]),
                            java.lang.invoke.MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                            data.length - (data[1] + data[data[1] + 2] + 3)), jD.class.getClassLoader()));
                    break;
                }
                // asType adapts the handle to the requested type, which Linkage$.site checks
                // against the site's target type.
                result = target.asType(type);
            } catch (Exception x) { exception = x; continue;
            }
            return new java.lang.invoke.ConstantCallSite(result);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Links cell 0 on first use and calls it with invokeExact. The two Object parameters and the
     * StringBuilder cast give the type (Object, Object)StringBuilder, which must equal type$1.
     */
    private static StringBuilder site$0(Object p0, Object p1) {
        Linkage$ linkage = Linkage$.cells.get(0);
        if (linkage == null) try {
            linkage = Linkage$.keep(0, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$1(), ""), null);
        } catch (LinkageError exception) {
            linkage = Linkage$.keep(0, null, exception);
        }
        try { return (StringBuilder)((java.lang.invoke.CallSite)linkage.get()).getTarget() .invokeExact(p0, p1); } catch (Throwable throwable) { throw Linkage$.<RuntimeException>pass(throwable); }
    }

    /**
     * Cell 1 holds the shared bootstrap handle, a static method of jD with the signature of
     * type$0. A reflective failure becomes the matching LinkageError, cached and thrown again on
     * later calls.
     */
    private static java.lang.invoke.MethodHandle handle$0() {
        Linkage$ linkage = Linkage$.cells.get(1);
        if (linkage == null) try {
            linkage = Linkage$.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(jD.class, "", type$0()), null);
        } catch (ReflectiveOperationException exception) {
            linkage = Linkage$.keep(1, null, Linkage$.failure(exception));
        } catch (LinkageError exception) {
            linkage = Linkage$.keep(1, null, exception);
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType type$0() { return java.lang.invoke.MethodType .methodType( Object.class, new Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, String.class } ); }

    private static java.lang.invoke.MethodType type$1() { return java.lang.invoke.MethodType .methodType( StringBuilder.class, new Class<?>[] { Object.class, Object.class } ); }

    /**
     * Same pattern on cell 2, for a call of type (Object, double)StringBuilder.
     */
    private static StringBuilder site$1(Object p0, double p1) {
        Linkage$ linkage = Linkage$.cells.get(2);
        if (linkage == null) try {
            linkage = Linkage$.keep(2, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$2(), ""), null);
        } catch (LinkageError exception) {
            linkage = Linkage$.keep(2, null, exception);
        }
        try { return (StringBuilder)((java.lang.invoke.CallSite)linkage.get()).getTarget() .invokeExact(p0, p1); } catch (Throwable throwable) { throw Linkage$.<RuntimeException>pass(throwable); }
    }

    private static java.lang.invoke.MethodType type$2() { return java.lang.invoke.MethodType .methodType( StringBuilder.class, new Class<?>[] { Object.class, double.class } ); }

    /** Caches each linked call site, or the error that linking it raised, per cell. */
    private static final class Linkage$ {
        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        final Object value;
        final LinkageError error;
        /**
         * Three cells: 0 and 2 for the call sites and 1 for the bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage$>(3);
        /**
         * Only an empty cell is written, so under a race the first entry stored is the one every
         * caller gets back.
         */
        static Linkage$ keep(int index, Object value, LinkageError x) { cells.compareAndSet(index, null, new Linkage$(value, x)); return cells.get(index); }
        /**
         * A cached linkage error is thrown again on every call instead of the link being retried.
         */
        Object get() { if (error != null) throw error; return value; }
        /**
         * The bootstrap result must be a CallSite whose target type equals arguments[2]. Errors
         * pass through as they are, and other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle target, Object... arguments) { try { Object value = target.invokeWithArguments(arguments); if (!(value instanceof java.lang.invoke.CallSite)) throw new ClassCastException(); if (!((java.lang.invoke.CallSite)value).getTarget().type() .equals(arguments[2])) throw new java.lang.invoke.WrongMethodTypeException(); return value; } catch (Error error) { throw error; } catch (Throwable throwable) { throw new BootstrapMethodError( throwable ); } }
        static Object constant(java.lang.invoke.MethodHandle target, Object... arguments) { try { if (target.type().parameterCount() < 2 || target.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError(); return java.lang.invoke.MethodHandles.identity((Class<?>)arguments[2]).invoke(target.invokeWithArguments(arguments)); } catch (Error error) { throw error; } catch (Throwable throwable) { throw new BootstrapMethodError( throwable ); } }
        /**
         * A LinkageError cause is returned as is. Otherwise the three reflective exceptions map to
         * their Error counterparts and anything else to IncompatibleClassChangeError, with the
         * cause attached.
         */
        static LinkageError failure(ReflectiveOperationException x) { if (x.getCause() instanceof LinkageError) return (LinkageError) x.getCause(); LinkageError result = new IncompatibleClassChangeError(x.getMessage()); if (x instanceof IllegalAccessException) result = new IllegalAccessError(x.getMessage()); if (x instanceof NoSuchMethodException) result = new NoSuchMethodError(x.getMessage()); if (x instanceof NoSuchFieldException) result = new NoSuchFieldError(x.getMessage()); result.initCause(x.getCause() == null ? x : x.getCause()); return result; }
        /**
         * The unchecked cast lets checked throwables from invokeExact leave unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T { throw (T) x; }
    }
}
