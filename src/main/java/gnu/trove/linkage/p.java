/*
 * Feeds byte values one at a time to two linked calls on the StringBuilder a, which is held
 * together with owner b. The first call passes the value straight to site$1. Each later call first
 * calls site$0 with the builder and bX$dz.y(""), so that call falls between consecutive values.
 * Every call returns true. Both site methods link lazily: handle$0 supplies the bootstrap handle,
 * gA builds a handle from its string argument, and the nested cache keeps each ConstantCallSite,
 * or the linking error, in a fixed slot.
 */
package gnu.trove.linkage;

import gnu.trove.g.h;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class p implements h {

    final ByteKeyView b;
    final StringBuilder a;
    /**
     * True until the first a(byte) call. It keeps site$0 from running before the first value, so n
     * values lead to n-1 site$0 calls; for example, three values give two.
     */
    private boolean c;

    public p(ByteKeyView owner, StringBuilder builder) {
        this.b = owner;
        this.a = builder;
        this.c = true;
    }

    @Override
    public boolean a(byte value) {
        if (c) {
            c = false;
        } else {
            // Runs only from the second call on. bX$dz.y is evaluated on each of these calls and
            // its result is passed as the second Object argument.
            site$0(a, bX$dz.y(""));
        }
        // The byte widens to int with sign extension, so a byte of -1 reaches the target as -1,
        // not 255.
        site$1(a, value);
        return true;
    }

    // Resolves an encoded method reference into a constant call site.
    static private Object gA(MethodHandles.Lookup lookup, String methodName, MethodType description, String constantArgument) {
        Exception ex = null;
        MethodHandle method = null;
    // The loop runs once; any caught exception ends it and leads to the BootstrapMethodError
    // below.
    retry:
        for (int _r = 0; _r < 1; _r++) {
            try {
                int _s0 = 0, _s1 = 0;
                int _s2 = 0, _s3 = 0;
                int[] _k = new int[4];
                char[] _s = methodName.toCharArray();
                // The keys come from the first eight chars of methodName, paired high and low;
                // shorter names fail here and end in BootstrapMethodError.
                _k[0] = _s[1] << 16 | _s[0];
                _k[1] = _s[3] << 16 | _s[2];
                _k[2] = _s[5] << 16 | _s[4];
                _k[3] = _s[7] << 16 | _s[6];
                _s = constantArgument.toCharArray();
                for (int _i = 0, _l = _s.length; _i < _l; _i++) {
                    if (_i % 8 == 0) {
                        // The four state words are mixed again before each block of eight chars,
                        // with wrapping int arithmetic.
                        for (int _j = 0; _j <= 47; _j++) {
                            _s1 += _s0 + ((_s0 << 6) ^ (_s0 >> 8)) + (_k[_j % 4] + _j);
                            _s0 += _s1 + ((_s1 << 6) ^ (_s1 >> 8)) + (_k[_j % 4] + _j);
                            _s3 += _s2 + ((_s2 << 6) ^ (_s2 >> 8)) + (_k[_j % 4] + _j);
                            _s2 += _s3 + ((_s3 << 6) ^ (_s3 >> 8)) + (_k[_j % 4] + _j);
                        }
                    }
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
                // After the transform, index 1 holds the class-name length, the name starts at
                // index 2, a length char precedes the method name, and the rest is the descriptor.
                Class<?> _cls = Class.forName(new String(_s, 2, _s[1]));
                MethodHandle _mh;
                // Only the marker value selects findStatic; any other first char gives a virtual
                // handle with the receiver first.
                switch (_s[0]) {
                    case '¸':
                        _mh = lookup.findStatic(_cls, new String(_s, _s[1] + 3, _s[_s[1] + 2]), MethodType.fromMethodDescriptorString(new String(_s, _s[1] + _s[_s[1] + 2] + 3, _s.length - (_s[1] + _s[_s[1] + 2] + 3)), p.class.getClassLoader()));
                        break;
                    default:
                        _mh = lookup.findVirtual(_cls, new String(_s, _s[1] + 3, _s[_s[1] + 2]), MethodType.fromMethodDescriptorString(new String(_s, _s[1] + _s[_s[1] + 2] + 3, _s.length - (_s[1] + _s[_s[1] + 2] + 3)), p.class.getClassLoader()));
                }
                // The handle is adapted to the site's requested type, and this throws when the
                // types cannot be converted.
                method = _mh.asType(description);
            } catch (Exception _e) {
                ex = _e;
                continue retry;
            }
            return new ConstantCallSite(method);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Slot 0 has type (Object,Object)StringBuilder. invokeExact requires the Object-typed
     * parameters and the StringBuilder cast to match type$1 exactly.
     */
    private static StringBuilder site$0(Object builder, Object separator) {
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
            return (StringBuilder) site.getTarget().invokeExact(builder, separator);
        } catch (Throwable _t) {
            throw Linkage$.pass(_t);
        }
    }

    /**
     * Caches in slot 1 the static bootstrap handle of type type$0, or the error from finding it,
     * shared by both sites.
     */
    private static MethodHandle handle$0() {
        Linkage$ cell = Linkage$.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage$.keep(1, MethodHandles.lookup().findStatic(p.class, "", type$0()), null);
            } catch (ReflectiveOperationException e) {
                cell = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (LinkageError _t) {
                cell = Linkage$.keep(1, null, _t);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType type$0() {
        Class<?>[] ptypes = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        MethodType desc = MethodType.methodType(Object.class, ptypes);
        return desc;
    }

    private static MethodType type$1() {
        Class<?>[] ptypes = {Object.class, Object.class};
        MethodType desc = MethodType.methodType(StringBuilder.class, ptypes);
        return desc;
    }

    /**
     * Slot 2 has type (Object,int)StringBuilder; declaring value as int is what lets the widened
     * byte from a(byte) match it.
     */
    private static StringBuilder site$1(Object builder, int value) {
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
            return (StringBuilder) site.getTarget().invokeExact(builder, value);
        } catch (Throwable _t) {
            throw Linkage$.pass(_t);
        }
    }

    private static MethodType type$2() {
        Class<?>[] ptypes = {Object.class, int.class};
        MethodType desc = MethodType.methodType(StringBuilder.class, ptypes);
        return desc;
    }

    // Lazily linked call sites, one cell per site.
    private static final class Linkage$ {

        /**
         * Three slots: 0 and 2 hold call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(3);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first compareAndSet fills a slot, and every caller gets back the stored entry,
         * so racing threads agree.
         */
        static Linkage$ keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }

        /**
         * A cached error is rethrown on each access instead of relinking.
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
                // A bootstrap whose site type differs from the requested MethodType is rejected
                // here.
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
                // Requires a Lookup first parameter and at least two parameters, then converts the
                // result through an identity handle for class args[2].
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
            // Maps reflective failures to the matching LinkageError subclass, keeping an existing
            // LinkageError cause as it is.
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
            _e.initCause(e.getCause() == null ? e : e.getCause());
            return _e;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
