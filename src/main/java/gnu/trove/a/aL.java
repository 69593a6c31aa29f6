/*
 * Represents one map entry handed out by aK, with a boxed double key and int value, either of
 * which may be null. The key is fixed. The current value lives in d: it starts as the
 * constructor's value, and setValue replaces it, forwards key and new value through a dynamic call
 * site with this.c.a.a as receiver, and returns that call's Integer result. equals compares the
 * key and current value with any Map.Entry, and hashCode adds the int results of two dynamic call
 * sites applied to the key and the current value. The call sites are linked lazily through
 * handle$0, the bootstrap hf and the Linkage$ cache, in four cells.
 */
package gnu.trove.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class aL
implements Map.Entry {
    /**
     * Current value: the only field that setValue changes, and the one read by getValue, equals
     * and hashCode.
     */
    private Integer d;
    /**
     * Value given at construction; it stays as it was after setValue.
     */
    final Integer a;
    final Double b;
    final aK c;

    aL(aK outer, Integer v, Double key) {
        this.c = outer;
        this.a = v;
        this.b = key;
        // d starts equal to a, so getValue returns the constructor value until the first setValue.
        this.d = this.a;
    }

    @Override
    public boolean equals(Object o) {
        // Accepts any Map.Entry and compares through Objects.equals, so two entries with null keys
        // and equal values match. It uses d, so after setValue equality follows the new value.
        return o instanceof Map.Entry && java.util.Objects.equals(((Map.Entry)o).getKey(), this.b) && java.util.Objects.equals(((Map.Entry)o).getValue(), this.d);
    }

    public Double a() {
        return this.b;
    }

    public Integer b() {
        return this.d;
    }

    @Override
    public int hashCode() {
        // Sum of the key's result and the current value's result, both of type (Object)int; int
        // addition wraps on overflow. The two calls share type$1 but use separate cells, so they
        // link independently.
        return aL.site$0(this.b) + aL.site$1(this.d);
    }

    /**
     * d is updated before the forwarding call, so if site$2 throws, this entry already reports the
     * new value. The return is whatever site$2 produces, not the previous d.
     */
    public Integer a(Integer value) {
        this.d = value;
        return aL.site$2(this.c.a.a, this.b, value);
    }

    @Override
    public Object setValue(Object value) {
        // The cast runs before a(Integer), so a non-Integer argument throws ClassCastException and
        // leaves d unchanged.
        return this.a((Integer)value);
    }

    @Override
    public Object getValue() {
        return this.b();
    }

    @Override
    public Object getKey() {
        return this.a();
    }

    // Bootstrap for the dynamic call sites: decodes the target class, member name and
    // descriptor from desc with a key stream derived from the first eight chars of name.
    private static Object hf(MethodHandles.Lookup l, String name, MethodType type, String desc) {
        int counter = 0;
        Object object = null;
        int status = 0;
        Exception e = null;
        // The loop runs at most once. status becomes 2 at the start of the try, so after a caught
        // exception the continue fails the status test and a BootstrapMethodError without a cause
        // is thrown.
        while (status == 0) {
            MethodHandle h;
            try {
                status = 2;
                int h1 = 0;
                int h2 = 0;
                int h3 = 0;
                int h4 = 0;
                // Packs the first eight chars of name into four ints, two chars each with the
                // odd-indexed char in the high half. Fewer than eight chars makes this throw
                // inside the try.
                int[] k = new int[4];
                char[] keyChars = name.toCharArray();
                k[0] = keyChars[1] << 16 | keyChars[0];
                k[1] = keyChars[3] << 16 | keyChars[2];
                k[2] = keyChars[5] << 16 | keyChars[4];
                k[3] = keyChars[7] << 16 | keyChars[6];
                char[] data = desc.toCharArray();
                int length = data.length;
                for (int i = 0; i < length; i++) {
                    // At index 0, 8, 16 and so on, the state words are re-stirred through 48
                    // rounds mixing in k[d % 4] + d. Since the state carries across blocks, chars
                    // can only be decoded in order from the start.
                    if (i % 8 == 0) {
                        for (int d = 0; d <= 47; d++) {
                            h2 += h1 + (h1 << 6 ^ h1 >> 8) + (k[d % 4] + d);
                            h1 += h2 + (h2 << 6 ^ h2 >> 8) + (k[d % 4] + d);
                            h4 += h3 + (h3 << 6 ^ h3 >> 8) + (k[d % 4] + d);
                            h3 += h4 + (h4 << 6 ^ h4 >> 8) + (k[d % 4] + d);
                        }
                    }
                    // Even positions XOR with the high 16 bits of h1 or h3, odd ones with the low
                    // 16 bits of h2 or h4 through the char cast. XOR makes this step its own
                    // inverse.
                    switch (i % 8) {
                        case 0:
                            data[i] = (char) (h1 >> 16 ^ data[i]);
                            break;
                        case 1:
                            data[i] = (char) (h2 ^ data[i]);
                            break;
                        case 2:
                            data[i] = (char) (h3 >> 16 ^ data[i]);
                            break;
                        case 3:
                            data[i] = (char) (h4 ^ data[i]);
                            break;
                        case 4:
                            data[i] = (char) (h1 >> 16 ^ data[i]);
                            break;
                        case 5:
                            data[i] = (char) (h2 ^ data[i]);
                            break;
                        case 6:
                            data[i] = (char) (h3 >> 16 ^ data[i]);
                            break;
                        case 7:
                            data[i] = (char) (h4 ^ data[i]);
                            break;
                        default:
                            break;
                    }
                }
                // Decoded layout: data[1] is the class-name length, and the class name runs from
                // index 2. The char at data[1] + 2 is the member-name length, the name follows,
                // and the descriptor fills the rest. For data[1] = 4 and a name length of 2, the
                // class is 2..5, the name is 7..8 and the descriptor starts at 9.
                Class<?> cl = Class.forName(new String(data, 2, data[1]));
                MethodHandle found;
                switch (data[0]) {
                    case '\u00b8':
                        found = l.findStatic(cl, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), aL.class.getClassLoader()));
                        break;
                    default:
                        found = l.findVirtual(cl, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), aL.class.getClassLoader()));
                        break;
                }
                // Adapts the handle to the site's expected type; a conversion that cannot be made
                // throws and ends in BootstrapMethodError.
                h = found.asType(type);
            } catch (Exception ex) {
                e = ex;
                continue;
            }
            return new ConstantCallSite(h);
        }
        Exception lastError = e;
        throw new BootstrapMethodError();
    }

    /**
     * Links cell 0 once with type (Object)int, then calls the target with invokeExact. The int
     * cast and the Object argument must keep matching type$1 exactly.
     */
    private static int site$0(Object value) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by all three sites: a static method of aL with hf's
     * signature from type$0.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(aL.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Same type as site$0 but its own cell 2, so its link and any cached failure are separate.
     */
    private static int site$1(Object value) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 3, type (Object, Object, Object)Integer. The arguments are passed in the order
     * receiver, key, new value.
     */
    private static Integer site$2(Object receiver, Object key, Object value) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(receiver, key, value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {Object.class, Object.class, Object.class};
        return MethodType.methodType(Integer.class, parameters);
    }

    // Links each call site once and caches either the result or the linkage failure.
    private static final class Linkage$ {
        /**
         * Slots: 0 for site$0, 1 for the bootstrap handle, 2 for site$1, 3 for site$2. Null means
         * not yet linked.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first entry stored; a losing thread returns the winner's
            // entry, so every caller of a cell agrees.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored LinkageError is thrown again on each access, so a failed link never
            // retries.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The bootstrap gets lookup, name, type and desc in that order. Its result must be
                // a CallSite whose target type equals arguments[2]. Errors escape unchanged; other
                // throwables become the cause of a BootstrapMethodError.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // An existing LinkageError cause is returned directly. Otherwise the error type
            // follows the exception kind, defaulting to IncompatibleClassChangeError, and its
            // cause is set to the original cause or, when that is null, to the exception itself.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
