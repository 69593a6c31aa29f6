/*
 * Iterates the byte keys of a j map: next() and a() run the inherited b(), then read the key array
 * b at cursor c. remove() checks the inherited field b against an int taken from the hash a, makes
 * calls on a and on d with slot c, closes with a call on a in a finally block, then lowers b. Each
 * of those calls goes through a site linked once on first use and cached, with any LinkageError,
 * in Linkage$.cells.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class m extends gnu.trove.c.a.J implements gnu.trove.d.g, gnu.trove.iterator.TByteIterator {
    /**
     * Map whose key array is read; J is built from the separate hash argument, which may be
     * another object.
     */
    final j d;

    public m(j map ,gnu.trove.c.a.ab d) {
        super(d);
        this.d = map;
    }

    @Override
    public byte next() {
        // Delegates to a(), so next() and a() give the same result.
        return a();
    }

    @Override
    public byte a() {
        // b() runs before the read, so the key comes from the slot c names after it.
        b();
        return d.b[c];
    }

    @Override
    public void remove() {
        // A mismatch between b and the int site$0 returns for a throws before anything is changed.
        if (b != site$0(a)) throw new ConcurrentModificationException();
        try {
            site$1(a);
            site$2(d, c);
        } finally {
            // In finally, so the closing call on a runs even if either call above throws.
            site$3(a, false);
        }
        // Reached only when nothing above threw, so a failed remove leaves b unchanged.
        b--;
    }

    /**
     * Bootstrap for the sites: transforms s with a key from tag, reads a class, a member name and
     * a descriptor from the result, looks the member up, adapts it to mt and wraps it. tag needs
     * at least eight chars; a shorter one throws and ends in BootstrapMethodError.
     */
    private static Object ff(MethodHandles.Lookup lookup, String tag, MethodType mt, String s) {

        Exception _ex = null;
        int status = 0;
        // status becomes 2 as the try starts, so the body runs once; a caught exception ends the
        // loop and BootstrapMethodError is thrown without it.
        while (status == 0) {
            MethodHandle mh;
            try {
                {
                    status = 2;
                    int i = 0;
                    int j = 0;
                    int k = 0;
                    int t = 0;
                    int LIM = 48;
                    int[] key = new int[4];
                    char[] sk = tag.toCharArray();
                    // Two chars of tag per key int, the higher index in the top 16 bits: 0x0041 at
                    // 0 and 0x0042 at 1 give key[0] = 0x00420041.
                    key[0] = sk[1] << 16 | sk[0];
                    key[1] = sk[3] << 16 | sk[2];
                    key[2] = sk[5] << 16 | sk[4];
                    key[3] = sk[7] << 16 | sk[6];
                    char[] v = s.toCharArray();
                    for (int pos = 0, len = v.length; pos < len; ) {
                        int x = pos++;
                        // Every eighth position the accumulators are stirred for 48 more rounds;
                        // they carry over between blocks, so each block is mixed with new values.
                        if (x % 8 == 0) {
                            for (int rounds = 0; rounds <= LIM - 1; rounds++) {
                                j += (i + (i << 6 ^ i >> 8)) + (key[rounds % 4] + rounds);
                                i += (j + (j << 6 ^ j >> 8)) + (key[rounds % 4] + rounds);
                                t += (k + (k << 6 ^ k >> 8)) + (key[rounds % 4] + rounds);
                                k += (t + (t << 6 ^ t >> 8)) + (key[rounds % 4] + rounds);
                            }
                        }
                        // Positions 0 and 4 take the high half of i, 2 and 6 the high half of k;
                        // 1, 5, 3 and 7 take j or t, cut to 16 bits by the char cast.
                        switch (x % 8) {
                            case 0:
                                v[x] = (char) (i >> 16 ^ v[x]);
                                break;
                            case 1:
                                v[x] = (char) (j ^ v[x]);
                                break;
                            case 2:
                                v[x] = (char) (k >> 16 ^ v[x]);
                                break;
                            case 3:
                                v[x] = (char) (t ^ v[x]);
                                break;
                            case 4:
                                v[x] = (char) (i >> 16 ^ v[x]);
                                break;
                            case 5:
                                v[x] = (char) (j ^ v[x]);
                                break;
                            case 6:
                                v[x] = (char) (k >> 16 ^ v[x]);
                                break;
                            case 7:
                                v[x] = (char) (t ^ v[x]);
                                break;
                        }
                    }
                    // v[1] is the class name length n, name from index 2; v[n+2] is the member
                    // name length m, name from n+3; the descriptor fills n+m+3 to the end. With n
                    // = 4 and m = 2: class at 2 to 5, length at 6, name at 7 and 8, descriptor
                    // from 9.
                    Class<?> c = Class.forName(new String(v, 2, v[1]));
                    // The value 0xB8 in v[0] picks findStatic; any other picks findVirtual.
                    switch (v[0]) {
                        case '\u00b8':
                            mh = lookup.findStatic(c, new String(v, v[1] + 3, v[v[1] + 2]), MethodType.fromMethodDescriptorString(new String(v, v[1] + v[v[1] + 2] + 3, v.length - (v[1] + v[v[1] + 2] + 3)), m.class.getClassLoader()));
                            break;
                        default:
                            mh = lookup.findVirtual(c, new String(v, v[1] + 3, v[v[1] + 2]), MethodType.fromMethodDescriptorString(new String(v, v[1] + v[v[1] + 2] + 3, v.length - (v[1] + v[v[1] + 2] + 3)), m.class.getClassLoader()));
                    }
                }
                // A handle not convertible to mt throws here and is caught above.
                mh = mh.asType(mt);
            } catch (Exception caught) {
                _ex = caught;
                continue;
            }
            return new ConstantCallSite(mh);
        }
        Exception e = _ex;
        throw new BootstrapMethodError();
    }


    /**
     * Per-index cache: cell 0 for site$0, 1 for the bootstrap handle, 2 to 4 for site$1 to site$3;
     * each cell holds a value or a LinkageError.
     */
    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(5);

        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int index, Object value, LinkageError error) {
            // compareAndSet stores only into an empty cell, so racing callers all get back the
            // first entry stored.
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }


        Object get() {
            // A cached failure is rethrown on each use rather than relinking.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object dynsite = bootstrap.invokeWithArguments(args);
                // The result must be a CallSite whose target type equals args[2] exactly.
                if (!(dynsite instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) dynsite).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return dynsite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError cause is returned as is; access, missing method and missing field
            // failures map to their errors, anything else to IncompatibleClassChangeError.
            if (cause.getCause() instanceof LinkageError) return (LinkageError)cause.getCause();
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        static<T extends Throwable> RuntimeException pass(Throwable e) throws T {
            // The erased cast to T lets any throwable, checked or not, leave unwrapped.
            throw (T)e;
        }
    }

    /**
     * Links cell 0 on first use from the bootstrap handle and type$1; a failure is cached and
     * rethrown on each later call.
     */
    private static int site$0(Object p0) {
        Linkage$ _callsite = Linkage$.cells.get(0);
        if (_callsite == null) {
            try {
                _callsite = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError e) {
                _callsite = Linkage$.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs p0 as Object and the int cast to match type$1 exactly, or it
            // throws WrongMethodTypeException.
            return (int) ((CallSite) _callsite.get()).getTarget().invokeExact(p0);
        } catch (Throwable _e) {
            throw Linkage$.pass(_e);
        }
    }

    /**
     * Cell 1 holds a static method of this class with the type$0 signature, or the LinkageError
     * its lookup raised.
     */
    private static MethodHandle handle$0() {
        Linkage$ b = Linkage$.cells.get(1);
        if (b == null) {
            try {
                b = Linkage$.keep(1, MethodHandles.lookup().findStatic(m.class, "", type$0()), null);
            } catch (ReflectiveOperationException e) {
                b = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                b = Linkage$.keep(1, null, e);
            }
        }
        return (MethodHandle) b.get();
    }

    private static MethodType type$0() {
        Class<?>[] rt = {MethodHandles.Lookup.class, String.class, MethodType.class,String.class};
        return MethodType.methodType(Object.class, rt);
    }

    private static MethodType type$1() {
        Class<?>[] rt = {Object.class};
        return MethodType.methodType(int.class, rt);
    }


    /**
     * Same pattern as site$0 with cell 2; site$2 and site$3 below use cells 3 and 4.
     */
    private static void site$1(Object p0) {
        Linkage$ _callsite = Linkage$.cells.get(2);
        if (_callsite == null) {
            try {
                _callsite = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError e) {
                _callsite = Linkage$.keep(2, null, e);
            }
        }
        try {
            ((CallSite) _callsite.get()).getTarget().invokeExact(p0);
        } catch (Throwable _e) {
            throw Linkage$.pass(_e);
        }
    }

    private static MethodType type$2() {
        Class<?>[] rt = {Object.class};
        return MethodType.methodType(void.class, rt);
    }


    private static void site$2(Object p0, int p1) {
        Linkage$ _callsite = Linkage$.cells.get(3);
        if (_callsite == null) {
            try {
                _callsite = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (LinkageError e) {
                _callsite = Linkage$.keep(3, null, e);
            }
        }
        try {
            ((CallSite) _callsite.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable _e) {
            throw Linkage$.pass(_e);
        }
    }

    private static MethodType type$3() {
        Class<?>[] rt = {Object.class,int.class};
        return MethodType.methodType(void.class, rt);
    }


    private static void site$3(Object p0, boolean p1) {
        Linkage$ _callsite = Linkage$.cells.get(4);
        if (_callsite == null) {
            try {
                _callsite = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (LinkageError e) {
                _callsite = Linkage$.keep(4, null, e);
            }
        }
        try {
            ((CallSite) _callsite.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable _e) {
            throw Linkage$.pass(_e);
        }
    }

    private static MethodType type$4() {
        Class<?>[] rt = {Object.class,boolean.class};
        return MethodType.methodType(void.class, rt);
    }

}
