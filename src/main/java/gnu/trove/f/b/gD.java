package gnu.trove.f.b;

import gnu.trove.c.a.J;
import gnu.trove.c.a.ab;
import gnu.trove.d.g;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class gD extends J implements g, gnu.trove.iterator.TByteIterator {

    public gD( gx map, ab iterator ) {
        super( iterator );
        d = map;
    }

    @Override
    public byte next() {
        return a();
    }

    @Override
    public byte a() {
        b();
        return d.v[c];
    }

    @Override
    public void remove() {
        if ( b != getModCount( a ) )
            throw new ConcurrentModificationException();
        try {
            beginChange( a );
            removeAt( d, c );
        } finally {
            endChange( a, false );
        }
        b--;
    }

    final gx d;

    // Decodes the encoded target of a call and links it as a constant call site.
    private static Object bootstrap(MethodHandles.Lookup callerClass, String invokedName, MethodType invokedType, String names) {
        final Class<?> caller = gD.class;
        int index = 0;
        Object site = null;
        int state = 0;
        Exception suppressed = null;
        while (state == 0) {
            final MethodHandle handle;
            try {
                state = 2;
                int mask0 = 0;
                int mask1 = 0;
                int mask2 = 0;
                int mask3 = 0;
                int[] key = new int[4];
                {
                    char[] seed = invokedName.toCharArray();
                    key[0] = seed[1] << 16 | seed[0];
                    key[1] = seed[3] << 16 | seed[2];
                    key[2] = seed[5] << 16 | seed[4];
                    key[3] = seed[7] << 16 | seed[6];
                }
                char[] chunk = names.toCharArray();
                int length = chunk.length;
                for (int i = 0; i < length; i++) {
                    if (i % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            mask1 += mask0 + (mask0 << 6 ^ mask0 >> 8) + (key[round % 4] + round);
                            mask0 += mask1 + (mask1 << 6 ^ mask1 >> 8) + (key[round % 4] + round);
                            mask3 += mask2 + (mask2 << 6 ^ mask2 >> 8) + (key[round % 4] + round);
                            mask2 += mask3 + (mask3 << 6 ^ mask3 >> 8) + (key[round % 4] + round);
                        }
                    }
                    switch (i % 8) {
                        case 0:
                            chunk[i] = (char) (mask0 >> 16 ^ chunk[i]);
                            break;
                        case 1:
                            chunk[i] = (char) (mask1 ^ chunk[i]);
                            break;
                        case 2:
                            chunk[i] = (char) (mask2 >> 16 ^ chunk[i]);
                            break;
                        case 3:
                            chunk[i] = (char) (mask3 ^ chunk[i]);
                            break;
                        case 4:
                            chunk[i] = (char) (mask0 >> 16 ^ chunk[i]);
                            break;
                        case 5:
                            chunk[i] = (char) (mask1 ^ chunk[i]);
                            break;
                        case 6:
                            chunk[i] = (char) (mask2 >> 16 ^ chunk[i]);
                            break;
                        case 7:
                            chunk[i] = (char) (mask3 ^ chunk[i]);
                            break;
                        default:
                            break;
                    }
                }
                Class<?> type = Class.forName(new String(chunk, 2, chunk[1]));
                final MethodHandle found;
                switch(chunk[0]) {
                    case '\u00b8':
                        found = callerClass.findStatic(type, new String(chunk, chunk[1] + 3, chunk[chunk[1] + 2]), MethodType.fromMethodDescriptorString(new String(chunk, chunk[1] + chunk[chunk[1] + 2] + 3, chunk.length - (chunk[1] + chunk[chunk[1] + 2] + 3)), caller.getClassLoader()));
                        break;
                    default:
                        found = callerClass.findVirtual(type, new String(chunk, chunk[1] + 3, chunk[chunk[1] + 2]), MethodType.fromMethodDescriptorString(new String(chunk, chunk[1] + chunk[chunk[1] + 2] + 3, chunk.length - (chunk[1] + chunk[chunk[1] + 2] + 3)), caller.getClassLoader()));
                        break;
                }
                handle = found.asType(invokedType);
            } catch (Exception exception) {
                suppressed = exception;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        Exception exception = suppressed;
        throw new BootstrapMethodError();
    }

    private static int getModCount(Object obj) {
        int modCount;
        CallSiteLinkage cell = CallSiteLinkage.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(0, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", getModCountType(), ""), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            modCount = (int) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(obj);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.<RuntimeException>pass(throwable);
        }
        return modCount;
    }

    private static MethodHandle handle() {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(gD.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveException) {
                cell = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveException));
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] arguments = new Class<?>[4];
        arguments[0] = MethodHandles.Lookup.class;
        arguments[1] = String.class;
        arguments[2] = MethodType.class;
        arguments[3] = String.class;
        return MethodType.methodType(Object.class, arguments);
    }

    private static MethodType getModCountType() {
        return MethodType.methodType(int.class, Object.class);
    }

    private static void beginChange(Object obj) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(2, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", beginChangeType(), ""), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(obj);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.<RuntimeException>pass(throwable);
        }
    }

    private static MethodType beginChangeType() {
        return MethodType.methodType(void.class, Object.class);
    }

    private static void removeAt(Object owner, int index) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(3, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", removeAtType(), ""), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(owner, index);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.<RuntimeException>pass(throwable);
        }
    }

    private static MethodType removeAtType() {
        return MethodType.methodType(void.class, Object.class, int.class);
    }

    private static void endChange(Object owner, boolean flag) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(4, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", endChangeType(), ""), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(owner, flag);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.<RuntimeException>pass(throwable);
        }
    }

    private static MethodType endChangeType() {
        return MethodType.methodType(void.class, Object.class, boolean.class);
    }

    // Caches each linked call site, or the error from linking it, in its own slot.
    private static final class CallSiteLinkage {

        final static AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(5);

        final static CallSiteLinkage keep(int i, Object site, LinkageError error) {
            cells.compareAndSet(i, null, new CallSiteLinkage(site, error));
            return cells.get(i);
        }

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        final static Object site(MethodHandle bootstrap, Object... arguments) {
            Object site;
            try {
                site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
            return site;
        }

        final static Object constant(MethodHandle bootstrap, Object... arguments) {
            Object value;
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                value = MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
            return value;
        }

        final static LinkageError failure(ReflectiveOperationException reflectiveException) {
            if (reflectiveException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveException.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(reflectiveException.getMessage());
            failure = !(reflectiveException instanceof IllegalAccessException) ? failure : new IllegalAccessError(reflectiveException.getMessage());
            failure = !(reflectiveException instanceof NoSuchMethodException) ? failure : new NoSuchMethodError(reflectiveException.getMessage());
            failure = !(reflectiveException instanceof NoSuchFieldException) ? failure : new NoSuchFieldError(reflectiveException.getMessage());
            failure.initCause(reflectiveException.getCause() == null ? reflectiveException : reflectiveException.getCause());
            return failure;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
