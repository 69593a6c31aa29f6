package gnu.trove.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class dl extends AbstractSet {

    public final dk owner;

    dl(dk owner) {
        super();
        this.owner = owner;
    }

    @Override
    public int size() {
        return owner.map.size();
    }

    @Override
    public boolean isEmpty() {
        return isMapEmpty(owner);
    }

    @Override
    public boolean contains(Object obj) {
        if (obj instanceof Map.Entry) {
            Object key = ((Map.Entry) obj).getKey();
            Object value = ((Map.Entry) obj).getValue();
            return mapContainsKey(owner, key) && java.util.Objects.equals(mapGet(owner, key), value);
        }
        return false;
    }

    @Override
    public Iterator iterator() {
        return new dm(this);
    }

    public boolean addEntry(Map.Entry entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object obj) {
        boolean flag = false;
        if (contains(obj)) {
            Object key = ((Map.Entry) obj).getKey();
            owner.map.f_(key);
            flag = true;
        }
        return flag;
    }

    @Override
    public boolean addAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        mapClear(owner);
    }

    @Override
    public boolean add(Object obj) {
        return addEntry((Map.Entry) obj);
    }

    // Decodes the encoded spec with the key and links the method it names.
    private static Object bootstrapLink(MethodHandles.Lookup lookup, String key, MethodType type, String encoded) {
        int unusedIndex = 0;
        Object unusedValue = null;
        int attempts = 0;
        Exception failure = null;
        while (attempts == 0) {
            MethodHandle handle;
            try {
                attempts = 2;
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
                char[] data = encoded.toCharArray();
                int length = data.length;
                for (int pos = 0; pos < length; pos++) {
                    if (pos % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            h1 += h0 + (h0 << 6 ^ h0 >> 8) + (keyWords[round % 4] + round);
                            h0 += h1 + (h1 << 6 ^ h1 >> 8) + (keyWords[round % 4] + round);
                            h3 += h2 + (h2 << 6 ^ h2 >> 8) + (keyWords[round % 4] + round);
                            h2 += h3 + (h3 << 6 ^ h3 >> 8) + (keyWords[round % 4] + round);
                        }
                    }
                    switch (pos % 8) {
                        case 0:
                            data[pos] = (char) (h0 >> 16 ^ data[pos]);
                            break;

                        case 1:
                            data[pos] = (char) (h1 ^ data[pos]);
                            break;

                        case 2:
                            data[pos] = (char) (h2 >> 16 ^ data[pos]);
                            break;

                        case 3:
                            data[pos] = (char) (h3 ^ data[pos]);
                            break;

                        case 4:
                            data[pos] = (char) (h0 >> 16 ^ data[pos]);
                            break;

                        case 5:
                            data[pos] = (char) (h1 ^ data[pos]);
                            break;

                        case 6:
                            data[pos] = (char) (h2 >> 16 ^ data[pos]);
                            break;

                        case 7:
                            data[pos] = (char) (h3 ^ data[pos]);
                            break;

                        default:
                            break;
                    }
                }
                Class<?> targetClass = Class.forName(new String(data, 2, data[1]));
                MethodHandle found;
                switch (data[0]) {
                    case '\u00b8':
                        found = lookup.findStatic(targetClass, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), dl.class.getClassLoader()));
                        break;

                    default:
                        found = lookup.findVirtual(targetClass, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), dl.class.getClassLoader()));
                        break;
                }
                handle = found.asType(type);
            } catch (Exception exception) {
                failure = exception;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        Exception lastFailure = failure;
        throw new BootstrapMethodError();
    }

    private static boolean isMapEmpty(Object target) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", isEmptyType(),
                        ""),
                        null);
            } catch (LinkageError linkageerror) {
                linked = CallSiteLinker.keep(0, null, linkageerror);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(dl.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveoperationexception) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(reflectiveoperationexception));
            } catch (LinkageError linkageerror) {
                linked = CallSiteLinker.keep(1, null, linkageerror);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType isEmptyType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static boolean mapContainsKey(Object target, Object key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", binaryBooleanType(),
                        ""),
                        null);
            } catch (LinkageError linkageerror) {
                linked = CallSiteLinker.keep(2, null, linkageerror);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(target, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType binaryBooleanType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static boolean valuesEqual(Object first, Object second) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", binaryBooleanType(),
                        ""),
                        null);
            } catch (LinkageError linkageerror) {
                linked = CallSiteLinker.keep(3, null, linkageerror);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static Double mapGet(Object target, Object key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", getType(),
                        ""),
                        null);
            } catch (LinkageError linkageerror) {
                linked = CallSiteLinker.keep(4, null, linkageerror);
            }
        }
        try {
            return (Double) ((CallSite) linked.get()).getTarget().invokeExact(target, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType getType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(Double.class, parameters);
    }

    private static void mapClear(Object target) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", clearType(),
                        ""),
                        null);
            } catch (LinkageError linkageerror) {
                linked = CallSiteLinker.keep(5, null, linkageerror);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType clearType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    // Holds one linked value or linkage failure per call-site slot.
    private static final class CallSiteLinker {

        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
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
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error1) {
                throw error1;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error1) {
                throw error1;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError linkageerror = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                linkageerror = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                linkageerror = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                linkageerror = new NoSuchFieldError(thrown.getMessage());
            }
            linkageerror.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return linkageerror;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
