package gnu.trove.a;

import gnu.trove.charshort.ak;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class al implements Map.Entry {
    final ak c;
    final Object a;
    final Character b;
    private Object d;

    public al(ak owner, Object value, Character key) {
        this.c = owner;
        this.a = value;
        this.b = key;
        this.d = value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Map.Entry && java.util.Objects.equals(((Map.Entry)other).getKey(), this.b) && java.util.Objects.equals(((Map.Entry)other).getValue(), this.d);
    }

    public Character a() {
        return this.b;
    }

    @Override
    public Object getValue() {
        return this.d;
    }

    @Override
    public int hashCode() {
        return site$0(this.b) + this.d.hashCode();
    }

    @Override
    public Object setValue(Object value) {
        this.d = value;
        return site$1(this.c.a.a, this.b, value);
    }

    @Override
    public Object getKey() {
        return this.a();
    }

    // Call-site bootstrap: decrypts the target description with a key taken from the name
    // and binds the resulting static or virtual method to the requested type.
    private static Object uz(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        boolean attempted = false;
        while (!attempted) {
            MethodHandle handle;
            try {
                attempted = true;
                int a0 = 0;
                int a1 = 0;
                int a2 = 0;
                int a3 = 0;
                int[] key = new int[4];
                char[] nm = name.toCharArray();
                key[0] = nm[1] << 16 | nm[0];
                key[1] = nm[3] << 16 | nm[2];
                key[2] = nm[5] << 16 | nm[4];
                key[3] = nm[7] << 16 | nm[6];
                char[] txt = encoded.toCharArray();
                int length = txt.length;

                for (int i = 0; i < length; i++) {
                    if (i % 8 == 0) {
                        for (int r = 0; r <= 47; ++r) {
                            a1 += a0 + (a0 << 6 ^ a0 >> 8) + (key[r % 4] + r);
                            a0 += a1 + (a1 << 6 ^ a1 >> 8) + (key[r % 4] + r);
                            a3 += a2 + (a2 << 6 ^ a2 >> 8) + (key[r % 4] + r);
                            a2 += a3 + (a3 << 6 ^ a3 >> 8) + (key[r % 4] + r);
                        }
                    }

                    switch (i % 8) {
                        case 0:
                            txt[i] = (char)(a0 >> 16 ^ txt[i]);
                            break;
                        case 1:
                            txt[i] = (char)(a1 ^ txt[i]);
                            break;
                        case 2:
                            txt[i] = (char)(a2 >> 16 ^ txt[i]);
                            break;
                        case 3:
                            txt[i] = (char)(a3 ^ txt[i]);
                            break;
                        case 4:
                            txt[i] = (char)(a0 >> 16 ^ txt[i]);
                            break;
                        case 5:
                            txt[i] = (char)(a1 ^ txt[i]);
                            break;
                        case 6:
                            txt[i] = (char)(a2 >> 16 ^ txt[i]);
                            break;
                        case 7:
                            txt[i] = (char)(a3 ^ txt[i]);
                            break;
                        default:
                            break;
                    }
                }

                Class owner = Class.forName(new String(txt, 2, txt[1]));
                MethodHandle found;
                switch (txt[0]) {
                    case '\u00b8':
                        found = lookup.findStatic(owner, new String(txt, txt[1] + 3, txt[txt[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(txt, txt[1] + txt[txt[1] + 2] + 3,
                                txt.length - (txt[1] + txt[txt[1] + 2] + 3)), al.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(txt, txt[1] + 3, txt[txt[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(txt, txt[1] + txt[txt[1] + 2] + 3,
                                txt.length - (txt[1] + txt[txt[1] + 2] + 3)), al.class.getClassLoader()));
                        break;
                }
                handle = found.asType(type);
            } catch (Exception e) {
                continue;
            }
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    private static int site$0(Object key) {
        Linkage$ linked = (Linkage$)Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, (Object)null, error);
            }
        }

        try {
            return (int)((CallSite)linked.get()).getTarget().invokeExact(key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        Linkage$ linked = (Linkage$)Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(al.class, "", type$0()), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, (Object)null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, (Object)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType type$0() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, (Class[])parameters);
    }

    private static MethodType type$1() {
        Class[] parameters = new Class[]{Object.class};
        return MethodType.methodType(Integer.TYPE, (Class[])parameters);
    }

    private static Object site$1(Object map, Object key, Object value) {
        Linkage$ linked = (Linkage$)Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, (Object)null, error);
            }
        }

        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(map, key, value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        Class[] parameters = new Class[]{Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, (Class[])parameters);
    }

    // Lazily linked call sites, one cell per site; a linkage failure is remembered and rethrown.
    private static final class Linkage$ {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray cells = new AtomicReferenceArray(3);

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, (Object)null, new Linkage$(value, error));
            return (Linkage$)cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                Object error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return (LinkageError)error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
