package gnu.trove.e.b;

import gnu.trove.g.R;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class s implements R {
    boolean a;
    final q b;

    s(q tab) {
        super();
        b = tab;
        this.a = false;
    }

    @Override
    public boolean a( int key ) {
        if ( site$0(b, key) ) {
            a = true;
        }
        return true;
    }

    public boolean a() {
        return a;
    }

    // Bootstrap method for the call site below: decodes the descriptor with the key
    // taken from the name argument and links a static or virtual target.
    private static Object ay(MethodHandles.Lookup lookup, String key, MethodType type, String descriptor) {
        int count = 0;
        Object result = null;
        boolean attempted = false;
        Exception lastError = null;

        while(!attempted) {
            try {
                attempted = true;
                int h0 = 0;
                int h1 = 0;
                int h2 = 0;
                int h3 = 0;
                int[] keyWords = new int[4];
                char[] keyChars = key.toCharArray();
                keyWords[0] = keyChars[1] << 16 | keyChars[0];
                keyWords[1] = keyChars[3] << 16 | keyChars[2];
                keyWords[2] = keyChars[5] << 16 | keyChars[4];
                keyWords[3] = keyChars[7] << 16 | keyChars[6];
                char[] chars = descriptor.toCharArray();

                for(int index = 0; index < chars.length; index++) {
                    if(index % 8 == 0) {
                        for(int round = 0; round <= 47; ++round) {
                            h1 += h0 + (h0 << '\u0006' ^ h0 >> 8) + (keyWords[round % 4] + round);
                            h0 += h1 + (h1 << '\u0006' ^ h1 >> 8) + (keyWords[round % 4] + round);
                            h3 += h2 + (h2 << '\u0006' ^ h2 >> 8) + (keyWords[round % 4] + round);
                            h2 += h3 + (h3 << '\u0006' ^ h3 >> 8) + (keyWords[round % 4] + round);
                        }
                    }

                    switch(index % 8) {
                        case 0:
                            chars[index] = (char)(h0 >> 16 ^ chars[index]);
                            break;
                        case 1:
                            chars[index] = (char)(h1 ^ chars[index]);
                            break;
                        case 2:
                            chars[index] = (char)(h2 >> 16 ^ chars[index]);
                            break;
                        case 3:
                            chars[index] = (char)(h3 ^ chars[index]);
                            break;
                        case 4:
                            chars[index] = (char)(h0 >> 16 ^ chars[index]);
                            break;
                        case 5:
                            chars[index] = (char)(h1 ^ chars[index]);
                            break;
                        case 6:
                            chars[index] = (char)(h2 >> 16 ^ chars[index]);
                            break;
                        case 7:
                            chars[index] = (char)(h3 ^ chars[index]);
                    }
                }

                Class owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle handle;
                switch(chars[0]) {
                    case 184:
                        handle = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), s.class.getClassLoader()));
                        break;
                    default:
                        handle = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), s.class.getClassLoader()));
                }

                handle = handle.asType(type);
                return new ConstantCallSite(handle);
            } catch (Exception caught) {
                lastError = caught;
            }
        }

        Exception failure = lastError;
        throw new BootstrapMethodError();
    }

    private static boolean site$0(Object receiver, int value) {
        Linkage$ linked = (Linkage$)Linkage$.cells.get(0);
        if(linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }

        try {
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact(receiver, value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        Linkage$ linked = (Linkage$)Linkage$.cells.get(1);
        if(linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(s.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType type$0() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type$1() {
        Class[] parameters = new Class[]{Object.class, Integer.TYPE};
        return MethodType.methodType(Boolean.TYPE, parameters);
    }

    // Caches the linked call site and the bootstrap handle, one cell each.
    private static final class Linkage$ {
        static final AtomicReferenceArray cells = new AtomicReferenceArray(2);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return (Linkage$)cells.get(cell);
        }

        Object get() {
            if(this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if(!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
                if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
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
            LinkageError error;
            if(thrown.getCause() instanceof LinkageError) {
                error = (LinkageError)thrown.getCause();
            } else {
                error = new IncompatibleClassChangeError(thrown.getMessage());
                if(thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if(thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if(thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
            }

            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
