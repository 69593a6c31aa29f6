/*
 * Reads chars from table d and removes entries through four lazily linked calls. a() reads
 * position c of d's array v after b() runs. remove() compares b with the int site$0 returns for a,
 * then calls site$1, site$2 and site$3 in that order. Each site$ method links its call site on
 * first use: handle$0 supplies a static bootstrap handle, NI builds a method handle from its
 * string argument, and the nested cache keeps the resulting ConstantCallSite in a fixed slot for
 * later calls. A linking error is cached in the same way, so each later call to that site rethrows
 * the same error.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.j;
import gnu.trove.c.a.J;
import gnu.trove.c.a.ab;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class n extends J implements gnu.trove.d.p {

    /**
     * Table supplied by the constructor; a() indexes its array v with c, and remove() passes it to
     * site$2 together with c.
     */
    final j d;

    public n(j table, ab tableMeta) {
        super(tableMeta);
        d = table;
    }

    @Override
    public char a() {
        // b() is called first, so anything it throws or changes takes effect before d.v[c] is
        // read.
        b();
        return d.v[c];
    }

    @Override
    public void remove() {
        // b must equal the int that site$0 returns for a. Any difference stops the removal with
        // ConcurrentModificationException before any other site is called.
        if (b != site$0(a)) {
            throw new ConcurrentModificationException();
        }
        // site$3 is in the finally block, so it is called with false even when site$1 or site$2
        // throws; that exception still propagates afterward.
        try {
            site$1(a);
            site$2(d, c);
        } finally {
            site$3(a, false);
        }
        // Reached only when all three calls return normally, so a thrown exception leaves b
        // unchanged.
        b--;
    }

    // Resolves an encoded method reference into a constant call site.
    static private Object NI(MethodHandles.Lookup lookup, String methodName, MethodType description, String constantArgument) {
        Exception ex = null;
        MethodHandle bound = null;
    // The loop body runs once. A caught exception jumps to continue, which ends the loop and falls
    // through to the BootstrapMethodError below.
    retry:
        for (int _r = 0; _r < 1; _r++) {
            try {
                int _s0 = 0, _s1 = 0;
                int _s2 = 0, _s3 = 0;
                int[] _k = new int[4];
                char[] _s = methodName.toCharArray();
                // Four 32-bit keys come from the first eight chars of methodName. Each key holds
                // an odd-indexed char in its high 16 bits and the char before it in its low 16
                // bits. A name shorter than eight chars throws here and ends in
                // BootstrapMethodError.
                _k[0] = _s[1] << 16 | _s[0];
                _k[1] = _s[3] << 16 | _s[2];
                _k[2] = _s[5] << 16 | _s[4];
                _k[3] = _s[7] << 16 | _s[6];
                _s = constantArgument.toCharArray();
                for (int _i = 0, _l = _s.length; _i < _l; _i++) {
                    if (_i % 8 == 0) {
                        // Before each block of eight chars, 48 rounds mix the four state words
                        // with the keys, so every block is transformed with new state; the int
                        // arithmetic wraps on overflow.
                        for (int _j = 0; _j <= 47; _j++) {
                            _s1 += _s0 + ((_s0 << 6) ^ (_s0 >> 8)) + (_k[_j % 4] + _j);
                            _s0 += _s1 + ((_s1 << 6) ^ (_s1 >> 8)) + (_k[_j % 4] + _j);
                            _s3 += _s2 + ((_s2 << 6) ^ (_s2 >> 8)) + (_k[_j % 4] + _j);
                            _s2 += _s3 + ((_s3 << 6) ^ (_s3 >> 8)) + (_k[_j % 4] + _j);
                        }
                    }
                    // Offsets within a block cycle through the state words. Even offsets XOR in
                    // the upper 16 bits of _s0 or _s2, and odd offsets the lower 16 bits of _s1 or
                    // _s3; each char is replaced in place.
                    switch (_i % 8) {
                        case 0:
                            _s[_i] = (char) (_s0 >> 16 ^ _s[_i]);
                            break;
                        case 1:
                            _s[_i] = (char) (_s1 ^ _s[_i]);
                            break;
                        case 2:
                            _s[_i] = (char) (_s2 >> 16 ^ _s[_i]);
                            break;
                        case 3:
                            _s[_i] = (char) (_s3 ^ _s[_i]);
                            break;
                        case 4:
                            _s[_i] = (char) (_s0 >> 16 ^ _s[_i]);
                            break;
                        case 5:
                            _s[_i] = (char) (_s1 ^ _s[_i]);
                            break;
                        case 6:
                            _s[_i] = (char) (_s2 >> 16 ^ _s[_i]);
                            break;
                        case 7:
                            _s[_i] = (char) (_s3 ^ _s[_i]);
                            break;
                        default:
                            break;
                    }
                }
                // The transformed chars follow a layout. _s[0] picks the lookup kind, and _s[1] is
                // the class-name length, with the name starting at index 2. The char after the
                // name gives the method-name length, then comes the name, and all remaining chars
                // form the method descriptor.
                Class<?> _cls = Class.forName(new String(_s, 2, _s[1]));
                MethodHandle _mh;
                // Only the one marker value of _s[0] selects findStatic; every other value selects
                // findVirtual, whose handle takes the receiver as its first parameter.
                switch (_s[0]) {
                    case '¸':
                        // Descriptor types are resolved with this class's class loader.
                        _mh = lookup.findStatic(_cls, new String(_s, _s[1] + 3, _s[_s[1] + 2]), MethodType.fromMethodDescriptorString(new String(_s, _s[1] + _s[_s[1] + 2] + 3, _s.length - (_s[1] + _s[_s[1] + 2] + 3)), n.class.getClassLoader()));
                        break;
                    default:
                        _mh = lookup.findVirtual(_cls, new String(_s, _s[1] + 3, _s[_s[1] + 2]), MethodType.fromMethodDescriptorString(new String(_s, _s[1] + _s[_s[1] + 2] + 3, _s.length - (_s[1] + _s[_s[1] + 2] + 3)), n.class.getClassLoader()));
                }
                // asType adapts the found handle to the requested call-site type and throws if the
                // types cannot be converted, so the returned site carries exactly that type.
                bound = _mh.asType(description);
            } catch (Exception _e) {
                ex = _e;
                continue retry;
            }
            return new ConstantCallSite(bound);
        }
        // Reached only after a caught exception; that exception is not attached as the cause.
        throw new BootstrapMethodError();
    }

    /**
     * Links slot 0 on first use with type (Object)int and returns the target's int result for the
     * given argument.
     */
    private static int site$0(Object table) {
        CallSite site;
        Linkage$ cell = Linkage$.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage$.keep(0, Linkage$.site(handle$0(),
                        MethodHandles.lookup(),
                        "",
                        type$1(),
                        ""), null);
            } catch (LinkageError error) {
                cell = Linkage$.keep(0, null, error);
            }
        }
        site = (CallSite) cell.get();

        try {
            // invokeExact needs the call's static types to match type$1 exactly, which is why the
            // argument is typed Object and the result is cast to int. Changing either one raises
            // WrongMethodTypeException.
            return (int) site.getTarget().invokeExact(table);
        } catch (Throwable _t) {
            // pass rethrows whatever the target throws, checked or unchecked, without wrapping it.
            throw Linkage$.pass(_t);
        }
    }

    /**
     * Looks up a static method of this class with type type$0 under the name given here. It caches
     * the handle, or the resulting error, in slot 1, which all four sites share.
     */
    private static MethodHandle handle$0() {
        Linkage$ cell = Linkage$.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage$.keep(1, MethodHandles.lookup().findStatic(n.class, "", type$0()), null);
            } catch (ReflectiveOperationException e) {
                cell = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (LinkageError _t) {
                cell = Linkage$.keep(1, null, _t);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Bootstrap shape: a lookup, a name, a MethodType and one String constant, returning Object.
     */
    private static MethodType type$0() {
        Class<?>[] ptypes = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        MethodType desc = MethodType.methodType(Object.class, ptypes);
        return desc;
    }

    private static MethodType type$1() {
        Class<?>[] ptypes = {Object.class};
        MethodType desc = MethodType.methodType(int.class, ptypes);
        return desc;
    }

    /**
     * Links slot 2 with type (Object)void; the call has no result.
     */
    private static void site$1(Object table) {
        CallSite site;
        Linkage$ cell = Linkage$.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage$.keep(2, Linkage$.site(handle$0(),
                        MethodHandles.lookup(),
                        "",
                        type$2(),
                        ""), null);
            } catch (LinkageError error) {
                cell = Linkage$.keep(2, null, error);
            }
        }
        site = (CallSite) cell.get();

        try {
            site.getTarget().invokeExact(table);
        } catch (Throwable _t) {
            throw Linkage$.pass(_t);
        }
    }

    private static MethodType type$2() {
        Class<?>[] ptypes = {Object.class};
        MethodType desc = MethodType.methodType(void.class, ptypes);
        return desc;
    }

    /**
     * Links slot 3 with type (Object,int)void; slot is passed unchanged as the int argument.
     */
    private static void site$2(Object table, int slot) {
        CallSite site;
        Linkage$ cell = Linkage$.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage$.keep(3, Linkage$.site(handle$0(),
                        MethodHandles.lookup(),
                        "",
                        type$3(),
                        ""), null);
            } catch (LinkageError error) {
                cell = Linkage$.keep(3, null, error);
            }
        }
        site = (CallSite) cell.get();

        try {
            site.getTarget().invokeExact(table, slot);
        } catch (Throwable _t) {
            throw Linkage$.pass(_t);
        }
    }

    private static MethodType type$3() {
        Class<?>[] ptypes = {Object.class, int.class};
        MethodType desc = MethodType.methodType(void.class, ptypes);
        return desc;
    }

    /**
     * Links slot 4 with type (Object,boolean)void.
     */
    private static void site$3(Object table, boolean changed) {
        CallSite site;
        Linkage$ cell = Linkage$.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage$.keep(4, Linkage$.site(handle$0(),
                        MethodHandles.lookup(),
                        "",
                        type$4(),
                        ""), null);
            } catch (LinkageError error) {
                cell = Linkage$.keep(4, null, error);
            }
        }
        site = (CallSite) cell.get();

        try {
            site.getTarget().invokeExact(table, changed);
        } catch (Throwable _t) {
            throw Linkage$.pass(_t);
        }
    }

    private static MethodType type$4() {
        Class<?>[] ptypes = {Object.class, boolean.class};
        MethodType desc = MethodType.methodType(void.class, ptypes);
        return desc;
    }

    // Lazily linked call sites, one cell per site.
    private static final class Linkage$ {

        /**
         * Five slots: 0, 2, 3 and 4 hold call sites, and 1 holds the bootstrap handle. A null slot
         * means it has not been linked yet.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(5);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer fill a slot. A thread that loses the race gets
         * the winner's entry back, so all threads share one site or one error per slot.
         */
        static Linkage$ keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }

        /**
         * A cached failure is rethrown on every access; linking is not retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object o = bootstrap.invokeWithArguments(args);
                if (!(o instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target's type must equal args[2], the MethodType the caller passed, so a
                // mismatched bootstrap result is rejected before any invokeExact.
                if (!((CallSite) o).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return o;
            } catch (Error _t) {
                throw _t;
            } catch (Throwable _t) {
                throw new BootstrapMethodError(_t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters, with Lookup first. Its result
                // then passes through an identity handle of class args[2], which converts the
                // result to that type or rejects it.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error _t) {
                throw _t;
            } catch (Throwable _t) {
                throw new BootstrapMethodError(_t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as it is. Otherwise the exception kind picks
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and any other kind gets
            // IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError _e = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                _e = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                _e = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                _e = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the original cause when there is one, and otherwise the
            // reflective exception itself.
            _e.initCause(e.getCause() == null ? e : e.getCause());
            return _e;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

}
