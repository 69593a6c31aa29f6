package gnu.trove.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class bz implements Map.Entry {
    final by c;
    final Long a;
    final Float b;
    private Long d;

    bz(by a_iterator, Long a_value, Float a_key) {
        this.c = a_iterator;
        this.a = a_value;
        this.b = a_key;
        this.d = this.a;
    }

    public boolean equals(Object object) {
        return object instanceof Map.Entry && java.util.Objects.equals(((Map.Entry) object).getKey(), this.b) && java.util.Objects.equals(((Map.Entry) object).getValue(), this.d);
    }

    public Float a() {
        return this.b;
    }

    public Long b() {
        return this.d;
    }

    public int hashCode() {
        return site$0(this.b) + site$1(this.d);
    }

    // Bootstrap: decodes the packed owner class, member name and descriptor, then links a constant call site.
    private static Object Mm(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        int counter = 0;
        Object result = null;
        int state = 0;
        Exception failure = null;
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int mix0 = 0;
                int mix1 = 0;
                int mix2 = 0;
                int mix3 = 0;
                int[] key = new int[4];
                char[] keyChars = name.toCharArray();
                key[0] = keyChars[1] << 16 | keyChars[0];
                key[1] = keyChars[3] << 16 | keyChars[2];
                key[2] = keyChars[5] << 16 | keyChars[4];
                key[3] = keyChars[7] << 16 | keyChars[6];
                char[] data = encoded.toCharArray();
                int length = data.length;
                for (int index = 0; index < length; index++) {
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            mix1 += mix0 + (mix0 << 6 ^ mix0 >> 8) + (key[round % 4] + round);
                            mix0 += mix1 + (mix1 << 6 ^ mix1 >> 8) + (key[round % 4] + round);
                            mix3 += mix2 + (mix2 << 6 ^ mix2 >> 8) + (key[round % 4] + round);
                            mix2 += mix3 + (mix3 << 6 ^ mix3 >> 8) + (key[round % 4] + round);
                        }
                    }
                    switch (index % 8) {
                        case 0:
                            data[index] = (char) (mix0 >> 16 ^ data[index]);
                            break;
                        case 1:
                            data[index] = (char) (mix1 ^ data[index]);
                            break;
                        case 2:
                            data[index] = (char) (mix2 >> 16 ^ data[index]);
                            break;
                        case 3:
                            data[index] = (char) (mix3 ^ data[index]);
                            break;
                        case 4:
                            data[index] = (char) (mix0 >> 16 ^ data[index]);
                            break;
                        case 5:
                            data[index] = (char) (mix1 ^ data[index]);
                            break;
                        case 6:
                            data[index] = (char) (mix2 >> 16 ^ data[index]);
                            break;
                        case 7:
                            data[index] = (char) (mix3 ^ data[index]);
                            break;
                        default:
                            break;
                    }
                }
                Class ownerClass = Class.forName(new String(data, 2, data[1]));
                MethodHandle target;
                switch (data[0]) {
                    case '\u00b8':
                        target = lookup.findStatic(ownerClass, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), bz.class.getClassLoader()));
                        break;
                    default:
                        target = lookup.findVirtual(ownerClass, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), bz.class.getClassLoader()));
                        break;
                }
                handle = target.asType(type);
            } catch (Exception caught) {
                failure = caught;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        Exception lastFailure = failure;
        throw new BootstrapMethodError();
    }

    private static int site$0(Object a_object) {
        Linkage$ linkage = Linkage$.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error) {
                linkage = Linkage$.keep(0, null, error);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(a_object);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        Linkage$ linkage = Linkage$.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(1, MethodHandles.lookup().findStatic(bz.class, "", bz.type$0()), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType type$0() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = new Class<?>[]{Object.class};
        return MethodType.methodType(Integer.TYPE, parameters);
    }

    private static int site$1(Object a_object) {
        Linkage$ linkage = Linkage$.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error) {
                linkage = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(a_object);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    public Long a(Long a_long) {
        this.d = a_long;
        return site$2(this.c.a.owner, this.b, a_long);
    }

    private static Long site$2(Object owner, Object key, Object value) {
        Linkage$ linkage = Linkage$.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                linkage = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (java.lang.Long) ((CallSite) linkage.get()).getTarget().invokeExact(owner, key, value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        Class<?>[] parameters = new Class<?>[]{Object.class, Object.class, Object.class};
        return MethodType.methodType(Long.class, parameters);
    }

    public Object setValue(Object object) {
        return a((Long) object);
    }

    public Object getValue() {
        return b();
    }

    public Object getKey() {
        return a();
    }

    private static final class Linkage$ {

        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray(4);

        final Object value;

        final LinkageError error;

        Linkage$(Object a_value, LinkageError a_error) {
            this.value = a_value;
            this.error = a_error;
        }

        static Linkage$ keep(int a_cell, Object a_value, LinkageError a_error) {
            bz.Linkage$.cells.compareAndSet(a_cell, null, new bz.Linkage$(a_value, a_error));
            return bz.Linkage$.cells.get(a_cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        @SuppressWarnings("all") static Object site(MethodHandle a_bootstrap, Object... a_arguments) {
            try {
                Object callSite = a_bootstrap.invokeWithArguments(a_arguments);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(a_arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        @SuppressWarnings("all") static Object constant(MethodHandle a_bootstrap, Object... a_arguments) {
            try {
                if (a_bootstrap.type().parameterCount() < 2 || a_bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) a_arguments[2]).invoke(a_bootstrap.invokeWithArguments(a_arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException a_exception) {
            if (a_exception.getCause() instanceof LinkageError) {
                return (LinkageError) a_exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(a_exception.getMessage());
            if (a_exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(a_exception.getMessage());
            }
            if (a_exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(a_exception.getMessage());
            }
            if (a_exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(a_exception.getMessage());
            }
            error.initCause(a_exception.getCause() == null ? a_exception : a_exception.getCause());
            return error;
        }

        @SuppressWarnings("all") static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
