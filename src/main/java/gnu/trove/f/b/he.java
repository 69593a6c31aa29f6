/*
 * Iterator whose a() reads a float from the table d at the current index c, and whose remove()
 * calls out through four lazily linked call sites. remove() checks the counter b against an int
 * obtained from the object a. If they match, it makes three calls in a fixed order with the last
 * in finally, then decrements b. Each site$N method resolves its target once through the bootstrap
 * kx, caches it in a slot of Linkage$.cells and invokes it with exact types.
 */
package gnu.trove.f.b;

import gnu.trove.c.a.J;
import gnu.trove.c.a.ab;
import gnu.trove.d.H;

import java.util.ConcurrentModificationException;

public class he extends J
    implements H {

    /**
     * Table whose array v supplies the float a() returns; it is also passed with the index c to
     * the second removal call.
     */
    final gY d;

    public he(gY table, ab hash) {
        super(hash);
        this.d = table;
    }

    @Override
    public float a() {
        // b() runs first, so d.v[c] is read only after it returns normally.
        b();
        return d.v[c];
    }

    @Override
    public void remove() {
        // A mismatch between b and the int from site$0 throws ConcurrentModificationException
        // before anything is removed.
        if (b != site$0(a)) {
            throw new ConcurrentModificationException();
        }
        // site$1 on a runs before site$2 on the table and index. site$3(a, false) in finally runs
        // even when either of them throws.
        try {
            site$1(a);
            site$2(d, c);
        } finally {
            site$3(a, false);
        }
        // Skipped whenever a call above throws, leaving b as it was.
        b--;
    }

    // Bootstrap for the call sites below: decodes owner class, method name and descriptor from the string and links the target.
    private static Object kx(java.lang.invoke.MethodHandles.Lookup caller, String invokedName, java.lang.invoke.MethodType invokedType, String stringPool) {
        int stage;
        Object lastError, lastResult;
        // stage is set to 2 inside the try before any work, so a caught exception loops once into
        // default and ends in BootstrapMethodError.
        stage = 0;
        lastError = null;
        for (;;) {
            switch (stage) {
                default:
                    break;
                case 0:
                    try {
                        stage = 2;
                        int wnd0, wnd1, hPl0, hPl1, i0, tmp0;
                        wnd0 = 0;
                        wnd1 = 0;
                        hPl0 = 0;
                        hPl1 = 0;
                        i0 = 0;
                        int[] key;
                        // Each key int combines two chars of invokedName with the later one high:
                        // key[1] = ak[3]<<16 | ak[2]. Fewer than eight chars throws and ends in
                        // BootstrapMethodError.
                        key = new int[4];
                        char[] ak = invokedName.toCharArray();
                        key[0] = ak[1]<<16 | ak[0];
                        key[1] = ak[3]<<16 | ak[2];
                        key[2] = ak[5]<<16 | ak[4];
                        key[3] = ak[7]<<16 | ak[6];
                        char[] preres = stringPool.toCharArray();
                        // Works in blocks of eight chars, re-stirring four running state ints for
                        // 48 rounds at the start of each block. Because state carries over,
                        // decoding must go from the first char to the last.
                        for (i0 = 0, tmp0 = preres.length; i0 < tmp0; ++i0) {
                            if (i0%8 == 0) {
                                for (int i1 = 0; i1 <= 47; ++i1) {
                                    wnd0 += hPl0+(hPl0<<6 ^ hPl0>>8)+(key[i1%4]+i1);
                                    hPl0 += wnd0+(wnd0<<6 ^ wnd0>>8)+(key[i1%4]+i1);
                                    wnd1 += hPl1+(hPl1<<6 ^ hPl1>>8)+(key[i1%4]+i1);
                                    hPl1 += wnd1+(wnd1<<6 ^ wnd1>>8)+(key[i1%4]+i1);
                                }
                            }
                            // Even and odd positions alternate between the high halves of
                            // hPl0/hPl1 and the low halves of wnd0/wnd1. The char cast drops the
                            // upper bits.
                            switch (i0%8) {
                                case 0: preres[i0] = (char)(hPl0>>16 ^ preres[i0]); break;
                                case 1: preres[i0] = (char)(wnd0 ^ preres[i0]); break;
                                case 2: preres[i0] = (char)(hPl1>>16 ^ preres[i0]); break;
                                case 3: preres[i0] = (char)(wnd1 ^ preres[i0]); break;
                                case 4: preres[i0] = (char)(hPl0>>16 ^ preres[i0]); break;
                                case 5: preres[i0] = (char)(wnd0 ^ preres[i0]); break;
                                case 6: preres[i0] = (char)(hPl1>>16 ^ preres[i0]); break;
                                case 7: preres[i0] = (char)(wnd1 ^ preres[i0]); break;
                            }
                        }
                        // preres[0] is a kind tag and preres[1] is the class-name length n; the
                        // class name occupies 2 to n+1. For example, n = 4 gives indices 2..5.
                        Class<?> clz = Class.forName(new String(preres, 2, preres[1]));
                        java.lang.invoke.MethodHandle mh;
                        // Tag 0xb8 uses findStatic and any other tag uses findVirtual. The method
                        // name's length m is at n+2 and the name starts at n+3; the descriptor
                        // fills the rest from n+m+3. With n = 4 and m = 2, the name is at 7..8 and
                        // the descriptor begins at 9.
                        switch (preres[0]) {
                            case 0xb8: mh = caller.findStatic(clz
                                , new String(preres, (preres[1]+3), preres[preres[1]+2])
                                , java.lang.invoke.MethodType.fromMethodDescriptorString(new String(preres, (preres[1]+preres[preres[1]+2]+3)
                                    , (preres.length-(preres[1]+preres[preres[1]+2]+3))), he.class.getClassLoader()));
                                break;
                            default: mh = caller.findVirtual(clz
                                , new String(preres, (preres[1]+3), preres[preres[1]+2])
                                , java.lang.invoke.MethodType.fromMethodDescriptorString(new String(preres, (preres[1]+preres[preres[1]+2]+3)
                                    , (preres.length-(preres[1]+preres[preres[1]+2]+3))), he.class.getClassLoader()));
                                break;
                        }
                        // Adapts the resolved handle to the requested call type; a failure here
                        // also becomes BootstrapMethodError.
                        mh = mh.asType(invokedType);
                        lastResult = mh;
                    }
                    catch (Exception ex) {
                        lastError = ex;
                        continue;
                    }
                    // ConstantCallSite fixes the target, so relinking never happens for this site.
                    return new java.lang.invoke.ConstantCallSite((java.lang.invoke.MethodHandle)(lastResult));
            }
            throw new java.lang.BootstrapMethodError();
        }
    }

    /**
     * Int result from a, linked lazily via slot 0. A LinkageError is cached and rethrown by
     * linker.get() each time.
     */
    private static int site$0(Object a0) {
        Object result;
        Linkage$ linker = Linkage$.cells.get(0);
        if (linker == null) {
            try {
                // type$1 serves both as the type passed to the bootstrap and as the exact target
                // type Linkage$.site checks.
                result = Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$1(), "");
                linker = Linkage$.keep(0, result, null);
            } catch (LinkageError e) {
                linker = Linkage$.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the call to be typed (Object)int exactly, hence the int cast.
            int res = (int) ((java.lang.invoke.CallSite)(linker.get())).getTarget().invokeExact(a0);
            return res;
        } catch (Throwable thr) {
            // Rethrows whatever the target threw without wrapping it.
            throw Linkage$.<RuntimeException>pass(thr);
        }
    }

    /**
     * Finds kx as a static method of he with the type$0 signature; slot 1 is shared by every site.
     * Reflective exceptions are mapped to LinkageError by failure.
     */
    private static java.lang.invoke.MethodHandle handle$0() {
        Object result;
        Linkage$ linker = Linkage$.cells.get(1);
        if (linker == null) {
            try {
                result = java.lang.invoke.MethodHandles.lookup().findStatic(he.class, "", type$0());
                linker = Linkage$.keep(1, result, null);
            } catch (ReflectiveOperationException e) {
                linker = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                linker = Linkage$.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle)(linker.get());
    }

    /**
     * Matches kx: (Lookup, String, MethodType, String) returning Object.
     */
    private static java.lang.invoke.MethodType type$0() {
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class
            , new Class[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class
                , java.lang.invoke.MethodType.class, java.lang.String.class});
    }

    private static java.lang.invoke.MethodType type$1() {
        return java.lang.invoke.MethodType.methodType(int.class, new Class[] {java.lang.Object.class});
    }

    /**
     * Slot 2 with type (Object)void; same caching as site$0.
     */
    private static void site$1(Object a1) {
        Object result;
        Linkage$ linker = Linkage$.cells.get(2);
        if (linker == null) {
            try {
                result = Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$2(), "");
                linker = Linkage$.keep(2, result, null);
            } catch (LinkageError e) {
                linker = Linkage$.keep(2, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite)(linker.get())).getTarget().invokeExact(a1);
            return;
        } catch (Throwable thr) {
            throw Linkage$.<RuntimeException>pass(thr);
        }
    }

    private static java.lang.invoke.MethodType type$2() {
        return java.lang.invoke.MethodType.methodType(void.class, new Class[] {java.lang.Object.class});
    }

    /**
     * Slot 3 with type (Object,int)void; receives the table and the current index.
     */
    private static void site$2(Object a2, int a3) {
        Object result;
        Linkage$ linker = Linkage$.cells.get(3);
        if (linker == null) {
            try {
                result = Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$3(), "");
                linker = Linkage$.keep(3, result, null);
            } catch (LinkageError e) {
                linker = Linkage$.keep(3, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite)(linker.get())).getTarget().invokeExact(a2, a3);
            return;
        } catch (Throwable thr) {
            throw Linkage$.<RuntimeException>pass(thr);
        }
    }

    private static java.lang.invoke.MethodType type$3() {
        return java.lang.invoke.MethodType.methodType(void.class, new Class[] {java.lang.Object.class, int.class});
    }

    /**
     * Slot 4 with type (Object,boolean)void; remove() always passes false from finally.
     */
    private static void site$3(Object a4, boolean a5) {
        Object result;
        Linkage$ linker = Linkage$.cells.get(4);
        if (linker == null) {
            try {
                result = Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$4(), "");
                linker = Linkage$.keep(4, result, null);
            } catch (LinkageError e) {
                linker = Linkage$.keep(4, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite)(linker.get())).getTarget().invokeExact(a4, a5);
            return;
        } catch (Throwable thr) {
            throw Linkage$.<RuntimeException>pass(thr);
        }
    }

    private static java.lang.invoke.MethodType type$4() {
        return java.lang.invoke.MethodType.methodType(void.class, new Class[] {java.lang.Object.class, boolean.class});
    }

    // Caches each linked call site (or its linkage error) once per slot.
    private final static class Linkage$ {

        /**
         * Five slots: 0, 2, 3 and 4 for call sites and 1 for the bootstrap handle.
         */
        private final static java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells;

        static {
            cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage$>(5);
        }

        final Object value;
        final LinkageError error;

        Linkage$(Object v, LinkageError err) {
            this.value = v;
            this.error = err;
        }

        /**
         * Only an empty slot is written, so concurrent linkers all end up returning the first
         * entry stored.
         */
        static Linkage$ keep(int idx, Object result, LinkageError err) {
            cells.compareAndSet(idx, null, new Linkage$(result, err));
            return cells.get(idx);
        }

        /**
         * A cached error is thrown again on every access rather than letting linking be retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Accepts only a CallSite whose target type equals args[2]. Other outcomes are wrapped in
         * BootstrapMethodError, while Errors propagate as they are.
         */
        static Object site(java.lang.invoke.MethodHandle f, Object... args) {
            try {
                Object made = f.invokeWithArguments(args);
                if (!(made instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite)(made);
                if (callSite.getTarget().type().equals(args[2])) {
                    return callSite;
                }
                throw new java.lang.invoke.WrongMethodTypeException();
            } catch (Error err) {
                throw err;
            } catch (Throwable thr) {
                throw new java.lang.BootstrapMethodError(thr);
            }
        }

        /**
         * Checks that f takes a Lookup first and at least two parameters. It then casts the result
         * to the class in args[2] through an identity handle.
         */
        static Object constant(java.lang.invoke.MethodHandle f, Object... args) {
            try {
                if (!(f.type().parameterCount() >= 2 && f.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class)) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class)args[2]).invoke(f.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable thr) {
                throw new java.lang.BootstrapMethodError(thr);
            }
        }

        /**
         * Reuses a LinkageError cause as it is. Otherwise it maps the exception type to the
         * closest LinkageError subclass, defaulting to IncompatibleClassChangeError, and records
         * the original cause or the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)(e.getCause());
            }
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                err = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(e.getMessage());
            }
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        /**
         * Throws any Throwable as an unchecked T. The declared RuntimeException return only lets
         * callers write throw, since the method never returns.
         */
        @SuppressWarnings("unchecked")
        static  <T extends Throwable> RuntimeException pass(Throwable thr) throws T {
            throw (T) thr;
        }
    }
}
