/*
 * Reads and updates entries of the map d at the position held in the inherited field c, returning
 * the double in d.b and reading or replacing the short in d.v at that index. remove() compares the
 * inherited counter b with a value fetched through a runtime-linked call on a, makes three more
 * linked calls on a and d, and then lowers b. Each linked call finds its target on first use
 * through the bootstrap OL. It caches the resulting call site, or the linkage error, in one slot
 * of a shared atomic array, so later calls reuse it.
 */
package gnu.trove.f.b;

import gnu.trove.c.a.J;
import gnu.trove.d.B;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class dp extends J implements B {


    /**
     * The hash argument goes to J's constructor, while map is kept in d for all element reads and
     * writes. Both are typed dn, so one object may fill both roles.
     */
    dp( final dn map, dn hash ) {
        super( hash );
        this.d = map;
    }

    @Override
    public void c() {
        // Delegates to the inherited b() and does nothing else.
        b();
    }



    @Override
    public double a() {
        // No bounds check is made here, so an out-of-range c surfaces as
        // ArrayIndexOutOfBoundsException.
        return d.b[ c ];
    }

    @Override
    public short bL_() {
        return d.v[ c ];
    }

    @Override
    public short a( short k ) {
        // The old key is read before the store so the caller gets the replaced value. Swapping the
        // two lines would return k itself.
        short oldKey = bL_();
        d.v[ c ] = k;
        return oldKey;
    }

    /**
     * Removes the mapping at the map's current position.
     */
    @Override
    public void remove() {

        // A mismatch between b and the value the linked call reports for a stops removal before
        // anything is touched.
        if ( b!=site$0(a)) {
            throw new ConcurrentModificationException();
        }

        try {
            site$1( a);
            site$2( d, c);
        }
        finally {
            // The finally block makes this call with false run even when either call above throws.
            site$3( a, false);
        }

        // Reached only when the try block completes, so after an exception b keeps its old value.
        b--;
    }

    /**
     * The map whose parallel arrays are indexed with c by a(), bL_() and a(short).
     */
    final dn d;







    // Caches each linked call site, or the error raised while linking it.
    private static final class Linkage$ {
        /**
         * Five slots: 0, 2, 3 and 4 hold the call sites of site$0 to site$3, and slot 1 holds the
         * bootstrap handle from handle$0.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(5);

        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int i, Object v, LinkageError e) {
            // compareAndSet fills only an empty slot, so when two threads link the same slot at
            // once the first result wins and both return the stored cell.
            cells.compareAndSet(i, null, new Linkage$(v, e));
            return cells.get(i);
        }

        Object get() {
            // A cached failure is thrown again on every use instead of linking again.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object o = bootstrap.invokeWithArguments((Object[])args);
                if (!(o instanceof CallSite)) throw new ClassCastException();
                // The target must have exactly the requested type, because the callers invoke it
                // with invokeExact.
                if (!((CallSite)o).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return o;
            }
            catch (Error e) {
                // Errors, BootstrapMethodError included, pass through unchanged, while any other
                // throwable is wrapped.
                throw e;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires at least two bootstrap parameters with a Lookup first, then adapts the
                // bootstrap result to the class in args[2] through an identity handle.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as is. Otherwise the exception
            // type picks the error, defaulting to IncompatibleClassChangeError, and the original
            // cause, or the exception itself, becomes its cause.
            if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();

            LinkageError r = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) r = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) r = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) r = new NoSuchFieldError(e.getMessage());
            r.initCause(e.getCause() == null ? e : e.getCause());
            return r;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // With T inferred as RuntimeException at the call sites, checked throwables escape
            // without a throws clause. The return type lets callers write throw so flow analysis
            // sees the method end.
            throw (T)t; // unchecked cast: rethrows the throwable as it is
        }
    }

    // Bootstrap for the call sites: decodes the target class, member name and descriptor from the last argument.
    private static Object OL(MethodHandles.Lookup lookup, String name, MethodType type, String s) {
        try {
            // name needs at least eight chars: each pair is packed into one int of p with the
            // odd-indexed char in the upper 16 bits. A shorter name throws, which ends as
            // BootstrapMethodError.
            int k1 = 0, k2 = 0, k3 = 0, k4 = 0;
            {
                int[] p = new int[4];
                char[] cc = name.toCharArray();
                p[0] = cc[1] << 16 | cc[0];
                p[1] = cc[3] << 16 | cc[2];
                p[2] = cc[5] << 16 | cc[4];
                p[3] = cc[7] << 16 | cc[6];
                cc = s.toCharArray();
                int n = cc.length;
                for (int i = 0; i < n; ++i) {
                    if (i % 8 == 0) {
                        // At the start of every block of eight chars, 48 mixing rounds update k1
                        // to k4 from p and the round number.
                        for (int j = 0; j <= 47; ++j) {
                            k1 += k2 + (k2 << 6 ^ k2 >> 8) + (p[j % 4] + j);
                            k2 += k1 + (k1 << 6 ^ k1 >> 8) + (p[j % 4] + j);
                            k4 += k3 + (k3 << 6 ^ k3 >> 8) + (p[j % 4] + j);
                            k3 += k4 + (k4 << 6 ^ k4 >> 8) + (p[j % 4] + j);
                        }
                    }
                    // Compound xor on a char keeps only the low 16 bits. Positions 0 and 4 use the
                    // top half of k2, 2 and 6 the top half of k3, 1 and 5 k1, and 3 and 7 k4.
                    switch (i % 8) {
                        case 0: cc[i] ^= k2 >> 16; break;
                        case 1: cc[i] ^= k1; break;
                        case 2: cc[i] ^= k3 >> 16; break;
                        case 3: cc[i] ^= k4; break;
                        case 4: cc[i] ^= k2 >> 16; break;
                        case 5: cc[i] ^= k1; break;
                        case 6: cc[i] ^= k3 >> 16; break;
                        case 7: cc[i] ^= k4; break;
                    }
                }
                s = new String(cc);
            }
            char[] cc = s.toCharArray();
            // cc[0] selects the lookup kind and cc[1] gives the class-name length L, with the name
            // starting at 2. cc[L+2] gives the member-name length M, that name starts at L+3, and
            // the descriptor runs from L+M+3 to the end. For L=5 and M=3 the class is cc[2..6],
            // cc[7] is 3, the name is cc[8..10] and the descriptor starts at 11.
            Class<?> target = Class.forName(new String(cc, 2, cc[1]));
            MethodHandle mh;
            // 0xb8 selects a static method, and any other value looks up a virtual one on target.
            switch (cc[0]) {
                default:
                    mh = lookup.findVirtual(target,
                            new String(cc, cc[1] + 3, cc[cc[1]+2]),
                            MethodType.fromMethodDescriptorString(new String(cc, cc[1] + cc[cc[1]+2]+3, cc.length - (cc[1] + cc[cc[1]+2]+3)),
                                    dp.class.getClassLoader()));
                    break;

                case 0xb8:
                    mh = lookup.findStatic(target,
                            new String(cc, cc[1] + 3, cc[cc[1]+2]),
                            MethodType.fromMethodDescriptorString(new String(cc, cc[1] + cc[cc[1]+2]+3, cc.length - (cc[1] + cc[cc[1]+2]+3)),
                                    dp.class.getClassLoader()));
                    break;
            }

            // asType adapts the handle to the call site's type, and the constant call site keeps
            // that target fixed.
            return new ConstantCallSite(mh.asType(type));
        }
        catch (Exception e) {
            // Any failure becomes a BootstrapMethodError with no cause attached.
            throw new BootstrapMethodError();
        }
    }

    private static int site$0(Object p0) {
        // The first call links slot 0 with type (Object)int, and later calls read the cached cell
        // directly.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "", type$1(), ((Object)(""))), null);
            }
            catch (final LinkageError e0) {
                // A linkage failure is stored as well, so each later call rethrows it through
                // get().
                linked = Linkage$.keep(0, null, e0);
            }
        }
        try {
            return (int)((CallSite)linked.get()).getTarget().invokeExact(p0);
        }
        catch (Throwable t) { throw Linkage$.<RuntimeException>pass(t); }
    }

    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                // Resolves the bootstrap handle with the four-parameter type from type$0.
                // Reflective failures are turned into LinkageErrors so they can be cached.
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(dp.class, "", type$0()), null);
            }
            catch (final ReflectiveOperationException e0) {
                linked = Linkage$.keep(1, null, Linkage$.failure(e0));
            }
            catch (final LinkageError e1) {
                linked = Linkage$.keep(1, null, e1);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType type$0() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = new Class<?>[]{Object.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Same lazy pattern as site$0, on slot 2 with type (Object)void.
     */
    private static void site$1(Object p0) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "", type$2(), ((Object)(""))), null);
            }
            catch (final LinkageError e0) {
                linked = Linkage$.keep(2, null, e0);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(p0);
        }
        catch (Throwable t) { throw Linkage$.<RuntimeException>pass(t); }
    }

    private static MethodType type$2() {
        Class<?>[] parameters = new Class<?>[]{Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 3, type (Object,int)void. remove() passes the map and the current index.
     */
    private static void site$2(Object p0, int p1) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "", type$3(), ((Object)(""))), null);
            }
            catch (final LinkageError e0) {
                linked = Linkage$.keep(3, null, e0);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable t) { throw Linkage$.<RuntimeException>pass(t); }
    }

    private static MethodType type$3() {
        Class<?>[] parameters = new Class<?>[]{Object.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 4, type (Object,boolean)void, called from remove()'s finally block.
     */
    private static void site$3(Object p0, boolean p1) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4, Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "", type$4(), ((Object)(""))), null);
            }
            catch (final LinkageError e0) {
                linked = Linkage$.keep(4, null, e0);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable t) { throw Linkage$.<RuntimeException>pass(t); }
    }

    private static MethodType type$4() {
        Class<?>[] parameters = new Class<?>[]{Object.class, boolean.class};
        return MethodType.methodType(void.class, parameters);
    }
}
