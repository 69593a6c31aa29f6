/*
 * Wraps the gnu.trove.f.A given at construction. It forwards size, isEmpty, the single-key and
 * single-value queries, the array methods, a(), b(), the three procedure calls a(z), a(D) and
 * c_(I), equals, hashCode and toString to that map; clear and every other method throw
 * UnsupportedOperationException. The c() and bV_() results are made once per instance by passing
 * the wrapped map's own results through call sites linked at run time, then cached in transient
 * fields. Linkage goes through Linkage$: handle$0 fills cell 1 with a bootstrap handle, and site$0
 * and site$1 use it to fill cells 0 and 2. Each cell keeps its first outcome for good.
 */
package gnu.trove.c.c;

import gnu.trove.e_2;

import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ao
        implements gnu.trove.f.A, Serializable {

    private static final long a = -1034234728574286014L;


    ///////////////////////////////////////////////////////////////////////////
    // Variables
    ///////////////////////////////////////////////////////////////////////////

    private final gnu.trove.f.A b;
    /**
     * Cached result of c(). Because it is transient it is null again after deserialization, and
     * c() rebuilds it from b on the next call.
     */
    private transient gnu.trove.i.d_2 c = null;
    /**
     * Cached result of bV_(), handled the same way as c above.
     */
    private transient e_2 d = null;


    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    public ao(gnu.trove.f.A map) {

        // Rejecting null here lets every delegating method call b without its own check.
        if (map == null) {
            throw new NullPointerException();
        }

        this.b = map;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Implementations
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public int size() {
        return b.size();
    }

    @Override
    public boolean isEmpty() {
        return b.isEmpty();
    }

    @Override
    public boolean j_(float key) {
        return b.j_(key);
    }

    @Override
    public boolean a(double value) {
        return b.a(value);
    }

    @Override
    public double b(float key) {
        return b.b(key);
    }

    @Override
    public double a(float key, double value) {
        // Calls to this and every other throwing method below never reach b, so nothing done
        // through this wrapper passes into the wrapped map by these routes.
        throw new UnsupportedOperationException();
    }

    @Override
    public double i_(float key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(gnu.trove.f.A map) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(Map<? extends Float, ? extends Double> map) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public gnu.trove.i.d_2 c() {
        // Built lazily: the first call passes b.c() through call site cell 0, and later calls
        // return that same object even if b.c() would now return a different one.
        if (c == null) {
            c = site$0(this.b.c());
        }
        return c;
    }

    @Override
    public float[] bU_() {
        return b.bU_();
    }

    @Override
    public float[] a(float[] array) {
        return b.a(array);
    }

    @Override
    public e_2 bV_() {
        if (d == null) {
            d = site$1(this.b.bV_());
        }
        return d;
    }

    @Override
    public double[] bW_() {
        return b.bW_();
    }

    @Override
    public double[] a(double[] array) {
        return b.a(array);
    }

    @Override
    public boolean equals(Object o) {
        // Any object other than this wrapper is compared by the wrapped map, so the result is
        // whatever b.equals gives for it.
        return o == this || b.equals(o);
    }

    @Override
    public int hashCode() {
        return b.hashCode();
    }

    @Override
    public String toString() {
        return b.toString();
    }

    @Override
    public float a() {
        return b.a();
    }

    @Override
    public double b() {
        return b.b();
    }

    @Override
    public boolean c_(gnu.trove.g.I procedure) {
        return b.c_(procedure);
    }

    @Override
    public boolean a(gnu.trove.g.z procedure) {
        return b.a(procedure);
    }

    @Override
    public boolean a(gnu.trove.g.D procedure) {
        return b.a(procedure);
    }

    @Override
    public gnu.trove.d.E g() {
        // A new ap wrapping this object is made on each call; nothing is cached.
        return new ap(this);
    }

    @Override
    public double b(float key, double value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(gnu.trove.b.c_2 procedure) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b(gnu.trove.g.D procedure) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean k_(float key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(float key, double amount) {
        throw new UnsupportedOperationException();
    }

    @Override
    public double a(float key, double put_amount, double adjust_amount) {
        throw new UnsupportedOperationException();
    }

    /**
     * linkage support runtime method
     */
    private static Object uX(MethodHandles.Lookup l, String callsiteClassBinary, MethodType callsiteMT, String dynamicMethod) {
        // Its parameter and return types match type$0. It builds a four-word key from the first
        // eight chars of callsiteClassBinary, transforms dynamicMethod in place, reads a kind, a
        // class name, a method name and a descriptor from the result, and links them into a
        // ConstantCallSite. Any Exception, including a key string shorter than eight chars,
        // becomes a BootstrapMethodError with no cause.
        try {
            char[] callsiteClassInfo = callsiteClassBinary.toCharArray();
            char[] bin = dynamicMethod.toCharArray();
            int[] key = new int[4];
            // Each key word packs two chars with the odd-position one in the high half: chars
            // 0x0041 at 0 and 0x0042 at 1 give key[0] = 0x00420041.
            key[0] = callsiteClassInfo[1] << 16 | callsiteClassInfo[0];
            key[1] = callsiteClassInfo[3] << 16 | callsiteClassInfo[2];
            key[2] = callsiteClassInfo[5] << 16 | callsiteClassInfo[4];
            key[3] = callsiteClassInfo[7] << 16 | callsiteClassInfo[6];
            int a = 0;
            int b = 0;
            int c = 0;
            int d = 0;
            for (int k = 0, len = bin.length; k < len; k++) {
                // Before every block of eight chars the four state words are mixed for 48 rounds.
                // The state carries over between blocks, so the mask for a char depends on every
                // earlier block, not only on its position.
                if (k % 8 == 0) {
                    for (int r = 0; r <= 6 * 8 - 1; r++) {
                        b += a + (a << 6 ^ a >> 8) + (key[r % 4] + r);
                        a += b + (b << 6 ^ b >> 8) + (key[r % 4] + r);
                        d += c + (c << 6 ^ c >> 8) + (key[r % 4] + r);
                        c += d + (d << 6 ^ d >> 8) + (key[r % 4] + r);
                    }
                }
                // k mod 8 picks the mask. Even slots use the high half of a or c, odd slots use b
                // or d, and the char cast keeps only the low 16 bits.
                switch (k % 8) {
                    case 0:
                        bin[k] = (char) (a >> 16 ^ bin[k]);
                        break;
                    case 1:
                        bin[k] = (char) (b ^ bin[k]);
                        break;
                    case 2:
                        bin[k] = (char) (c >> 16 ^ bin[k]);
                        break;
                    case 3:
                        bin[k] = (char) (d ^ bin[k]);
                        break;
                    case 4:
                        bin[k] = (char) (a >> 16 ^ bin[k]);
                        break;
                    case 5:
                        bin[k] = (char) (b ^ bin[k]);
                        break;
                    case 6:
                        bin[k] = (char) (c >> 16 ^ bin[k]);
                        break;
                    case 7:
                        bin[k] = (char) (d ^ bin[k]);
                        break;
                }
            }
            // Layout after the transform: bin[1] is the class-name length n, and the name fills
            // 2..n+1. bin[n+2] is the method-name length m, and the name starts at n+3. The
            // descriptor is the rest. With n = 3, m sits in bin[5], the name starts at 6 and the
            // descriptor at 6 + m.
            Class<?> callSiteClass = Class.forName(new String(bin, 2, bin[1]));
            int idx = bin[1] + 3;
            String name = new String(bin, idx, bin[idx - 1]);
            idx = idx + bin[idx - 1];
            String type = new String(bin, idx, bin.length - idx);
            switch (bin[0]) {
                case '\u00b8':
                    return new ConstantCallSite(l.findStatic(callSiteClass, name, MethodType.fromMethodDescriptorString(type, ao.class.getClassLoader()))
                            .asType(callsiteMT));
                default:
                    return new ConstantCallSite(l.findVirtual(callSiteClass, name, MethodType.fromMethodDescriptorString(type, ao.class.getClassLoader()))
                            .asType(callsiteMT));
            }
        } catch (Exception e) {
            throw new BootstrapMethodError();
        }
    }

    /*
     * links the key set call site once and invokes it
     */
    private static gnu.trove.i.d_2 site$0(Object keys) {
        // On a miss the bootstrap handle is invoked and keep stores the first outcome, so threads
        // that race here all end up with the same CallSite or the same error.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly type$1, which Linkage$.site checked
            // at link time. pass rethrows whatever is thrown here without wrapping, including a
            // LinkageError stored in the cell and thrown by get.
            return (gnu.trove.i.d_2) ((CallSite) linked.get()).getTarget().invokeExact(keys);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /*
     * bootstrap method handle
     */
    private static MethodHandle handle$0() {
        // Cell 1 holds the handle shared by site$0 and site$1. A ReflectiveOperationException is
        // converted to a LinkageError so it can be stored and thrown again on later calls.
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup()
                        .findStatic(ao.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /*
     * bootstrap method type
     */
    private static MethodType type$0() {
        // Lookup, String, MethodType and String returning Object, the order in which Linkage$.site
        // passes its four arguments, with the expected call site type third.
        Class<?>[] params = new Class<?>[4];
        params[0] = MethodHandles.Lookup.class;
        params[1] = String.class;
        params[2] = MethodType.class;
        params[3] = String.class;
        return MethodType.methodType(Object.class, params);
    }

    /*
     * key set call site type
     */
    private static MethodType type$1() {
        // One Object argument and a d_2 result, the exact type site$0 invokes its target with.
        Class<?>[] params = new Class<?>[1];
        params[0] = Object.class;
        return MethodType.methodType(gnu.trove.i.d_2.class, params);
    }

    /*
     * links the value collection call site once and invokes it
     */
    private static e_2 site$1(Object values) {
        // Same pattern as site$0 but on cell 2 with type$2, so the two call sites link and fail
        // independently while sharing the handle in cell 1.
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (e_2) ((CallSite) linked.get()).getTarget().invokeExact(values);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /*
     * valueCollection callsite return type
     */
    private static MethodType type$2() {
        Class<?>[] params = new Class<?>[1];
        params[0] = Object.class;
        return MethodType.methodType(e_2.class, params);
    }

    /**
     * Holder of linkage outcomes for this class. Each cell is written at most once and holds
     * either a value or the error that linking raised.
     */
    private static final class Linkage$ {

        final static AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(3);

        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only succeeds while the cell is null, so a losing thread's object is
         * dropped and the winner's cell is returned to every caller.
         */
        static Linkage$ keep(int idx, Object value, LinkageError error) {
            Linkage$.cells.compareAndSet(
                    idx,
                    null,
                    new Linkage$(value, error));
            return cells.get(idx);
        }

        /**
         * A stored error is thrown again on each call, so a failed link is never retried.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle dynamicHandle,
                           Object... filter) {
            try {
                // filter supplies the bootstrap arguments in order. filter[2] is the expected
                // type, so a target of any other type is refused here rather than failing later at
                // invokeExact.
                Object result = dynamicHandle
                        .invokeWithArguments(filter);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(filter[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap,
                               Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> constType = (Class) args[2];
                return MethodHandles.identity(constType)
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }

        }

        static LinkageError failure(ReflectiveOperationException rex) {
            // A LinkageError cause is returned as is. Otherwise the exception type picks
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and
            // IncompatibleClassChangeError covers the rest. The new error's cause is rex's cause,
            // or rex itself when it has none.
            if (rex.getCause() instanceof LinkageError) {
                return (LinkageError) rex.getCause();
            } else {
                LinkageError ler = new IncompatibleClassChangeError(rex.getMessage());
                if (rex instanceof IllegalAccessException) {
                    ler = new IllegalAccessError(rex.getMessage());
                }
                if (rex instanceof NoSuchMethodException) {
                    ler = new NoSuchMethodError(rex.getMessage());
                }
                if (rex instanceof NoSuchFieldException) {
                    ler = new NoSuchFieldError(rex.getMessage());
                }
                ler.initCause(rex.getCause() == null ? rex : rex.getCause());
                return ler;
            }
        }

        static <T extends Throwable>
        RuntimeException pass(Throwable t) throws T {
            // The cast to T is erased, so t is rethrown as is, checked or not. The
            // RuntimeException return type only lets callers write throw pass(t).
            throw (T) t;
        }
    }

}
