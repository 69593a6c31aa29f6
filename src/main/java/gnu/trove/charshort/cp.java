/*
 * Exposes a primitive int-to-short map as a java.util.Map from Integer keys to Short values,
 * converting between boxed and primitive forms on each call. Null keys and values are replaced by
 * the wrapped map's b.a() and b.b(), and a short equal to b.b() coming back from the wrapped map
 * is reported as null. All four conversions run through call sites linked on first use: each site$
 * method fetches the bootstrap handle through handle$0, links through Linkage$.site, and caches
 * the call site or its error in one slot of a shared atomic array. Serialization writes a one-byte
 * marker and then the wrapped map.
 */
package gnu.trove.charshort;

import gnu.trove.f.N;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

public class cp extends AbstractMap implements Externalizable, Cloneable, Map {
    static final long a = 1L;

    /**
     * Wrapped primitive map that holds every entry; each Map operation here reads or writes it,
     * and readExternal replaces it.
     */
    protected N b;

    /**
     * Leaves b null until readExternal fills it; Externalizable needs a public no-argument
     * constructor to rebuild the object.
     */
    public cp() {
    }

    /**
     * Keeps m itself rather than a copy, so changes made through either object are visible in
     * both.
     */
    public cp(N m) {
        b = m;
    }

    public N a() {
        return b;
    }

    /**
     * Stores the unboxed pair, turning a null key into b.a() and a null value into b.b(). The
     * wrapped map returns the previous value, and when that equals b.b() the result is null, the
     * same as when there was no entry.
     */
    public Short a(Integer key, Short value) {
        int k;
        if (key == null) {
            k = b.a();
        } else {
            k = c(key);
        }

        short v;
        if (value == null) {
            v = b.b();
        } else {
            v = d(value);
        }

        v = b.a(k, v);

        if (v == b.b()) return null;

        return a(v);
    }

    /**
     * Serves get: a non-Integer key yields null without touching the map, and a null key is looked
     * up as b.a(); a found short equal to b.b() is reported as null.
     */
    public Short a(Object key) {
        int k;
        if (key != null) {
            if (key instanceof Integer) {
                k = c(key);
            } else return null;
        } else {
            k = b.a();
        }

        short v = b.b(k);

        if (v == b.b()) return null;

        return a(v);
    }

    @Override
    public void clear() {
        b.clear();
    }

    /**
     * Serves remove with the same key rules as a(Object), returning the removed short, or null
     * when it equals b.b().
     */
    public Short b(Object key) {
        int k;
        if (key != null) {
            if (key instanceof Integer) {
                k = c(key);
            } else return null;
        } else {
            k = b.a();
        }

        short v = b.s_(k);

        if (v == b.b()) return null;

        return a(v);
    }

    @Override
    public Set<Map.Entry<Integer, Short>> entrySet() {
        // Passes this wrapper to cq, so the entry view is built over the same map.
        return new cq(this);
    }

    @Override
    public boolean containsValue(Object val) {
        // Only a Short can match; d unboxes it, and the short overload of b.a is queried.
        if (val instanceof Short) {
            return b.a(d(val));
        }

        return false;
    }

    @Override
    public boolean containsKey(Object key) {
        // A null key is checked as b.a(), the key that put stores for null; keys of any other
        // non-Integer type are reported absent.
        if (key == null) {
            return b.a(b.a());
        } else if (key instanceof Integer) {
            return b.a(c(key));
        }

        return false;
    }

    @Override
    public int size() {
        return b.size();
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public void putAll(Map map) {
        // Reads exactly map.size() entries without testing hasNext. The implicit casts of each key
        // and value to Integer and Short throw ClassCastException for other types, and nulls
        // follow the rules of a(Integer, Short).
        java.util.Iterator<Map.Entry<java.lang.Integer, java.lang.Short>> iterator = map.entrySet().iterator();

        for (int i = map.size(); i-- > 0; ) {
            java.util.Map.Entry<java.lang.Integer, java.lang.Short> entry = (Map.Entry<java.lang.Integer, java.lang.Short>) iterator.next();
            a(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Boxes a primitive key through slot 0, linked with the type (int)Integer.
     */
    protected Integer a(int key) {
        return site$0(key);
    }

    /**
     * Unboxes through slot 2. The cast to Integer throws ClassCastException for other types, which
     * is why get, remove and containsKey test instanceof first.
     */
    protected int c(Object o) {
        return (int) site$1((java.lang.Integer) o);
    }

    /**
     * Boxes a short value through slot 3, linked with the type (short)Short.
     */
    protected Short a(short value) {
        return site$2(value);
    }

    /**
     * Unboxes through slot 4, linked with the type (Object)short, after a cast that rejects any
     * non-Short argument.
     */
    protected short d(Object o) {
        return (short) site$3((java.lang.Short) o);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

        // Reads and discards the marker byte that writeExternal writes; it must be consumed before
        // the map object so the stream stays aligned.
        in.readByte();

        b = (N) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {

        // Writes a zero marker byte ahead of the map; readExternal skips it, so the two methods
        // must keep the same order.
        out.writeByte(0);

        out.writeObject(b);
    }


    @Override
    public Object remove(Object key) {
        return b(key);
    }

    @Override
    public Object put(Object key, Object value) {
        // Casts its arguments, so a key that is not an Integer or a value that is not a Short
        // throws ClassCastException.
        return a((Integer) key, (Short) value);
    }

    @Override
    public Object get(Object key) {
        return a(key);
    }

    // Decodes the bootstrap argument into a class, method name and descriptor and binds the call site to that method.
    private static Object cO(MethodHandles.Lookup lookup, String encodedKey, MethodType methodType, String encodedData) {
        int seed = 0;
        Exception deferred = null;
        // Makes at most one pass: seed becomes 2 before any work, so the continue after a caught
        // exception exits into the BootstrapMethodError below.
        while (seed == 0) {
            MethodHandle handle;
            try {
                seed = 2;
                int h0 = 0;
                int h1 = 0;
                int h2 = 0;
                int h3 = 0;
                int[] schedule = new int[4];
                char[] codeArray = encodedKey.toCharArray();
                // Each schedule word joins two key chars with the odd one in the upper 16 bits;
                // 'x' then 'y' give 'y' << 16 | 'x'. The key needs at least eight chars, or the
                // array access throws and linking fails.
                schedule[0] = codeArray[1] << 16 | codeArray[0];
                schedule[1] = codeArray[3] << 16 | codeArray[2];
                schedule[2] = codeArray[5] << 16 | codeArray[4];
                schedule[3] = codeArray[7] << 16 | codeArray[6];
                char[] data = encodedData.toCharArray();
                int n = data.length;
                for (int i = 0; i < n; i++) {
                    // Before each block of eight data chars, h0 to h3 go through 48 mixing rounds
                    // keyed by the schedule and the round count; overflow wraps.
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; j++) {
                            h1 += h0 + (h0 << 6 ^ h0 >> 8) + (schedule[j % 4] + j);
                            h0 += h1 + (h1 << 6 ^ h1 >> 8) + (schedule[j % 4] + j);
                            h3 += h2 + (h2 << 6 ^ h2 >> 8) + (schedule[j % 4] + j);
                            h2 += h3 + (h3 << 6 ^ h3 >> 8) + (schedule[j % 4] + j);
                        }
                    }
                    // Each char is XORed in place with a 16-bit slice of the state: even positions
                    // use h0 or h2 shifted right 16, and odd positions use the low half of h1 or
                    // h3 that the char cast keeps.
                    switch (i % 8) {
                        case 0:
                            data[i] = (char) (h0 >> 16 ^ data[i]);
                            break;
                        case 1:
                            data[i] = (char) (h1 ^ data[i]);
                            break;
                        case 2:
                            data[i] = (char) (h2 >> 16 ^ data[i]);
                            break;
                        case 3:
                            data[i] = (char) (h3 ^ data[i]);
                            break;
                        case 4:
                            data[i] = (char) (h0 >> 16 ^ data[i]);
                            break;
                        case 5:
                            data[i] = (char) (h1 ^ data[i]);
                            break;
                        case 6:
                            data[i] = (char) (h2 >> 16 ^ data[i]);
                            break;
                        case 7:
                            data[i] = (char) (h3 ^ data[i]);
                            break;
                        default:
                            break;
                    }
                }
                // Decoded chars read as: selector at 0, class name length L at 1, class name from
                // 2, method name length M at L+2, method name from L+3, and descriptor from L+M+3
                // to the end. For L = 10 and M = 4, the descriptor begins at index 17.
                Class target = Class.forName(new String(data, 2, data[1]));
                MethodHandle found;
                switch (data[0]) {
                    case '\u00b8':
                        found = lookup.findStatic(target, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), cp.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(target, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), cp.class.getClassLoader()));
                        break;
                }
                // Adapts the handle to the requested call type; Linkage$.site later checks that
                // the bound target has exactly that type.
                handle = found.asType(methodType);
            } catch (Exception e) {
                deferred = e;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    // Holds each linked call site, or the error from linking it, once per slot.
    private static final class Linkage$ {
        /**
         * Five slots: 0, 2, 3 and 4 hold the conversion call sites used by site$0 to site$3, and
         * slot 1 holds the bootstrap handle; each stays null until first linked.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray cells = new java.util.concurrent.atomic.AtomicReferenceArray(5);

        final Object value;
        final java.lang.LinkageError error;

        Linkage$(Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * First writer wins: the thread that sets the slot first decides its content, and every
         * caller gets that stored entry back rather than the one it built.
         */
        static Linkage$ keep(int i, Object value, java.lang.LinkageError error) {
            cells.compareAndSet(i, null, new Linkage$(value, error));
            return (Linkage$) cells.get(i);
        }

        /**
         * Returns the cached call site or handle, or throws the cached LinkageError; a failure is
         * remembered, not retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        /**
         * Calls the bootstrap with lookup, name, type and data, and accepts only a CallSite whose
         * target type equals the requested type in args[2]. Throwables that are not Errors come
         * out as a BootstrapMethodError whose cause is the original.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);

                if (result instanceof java.lang.invoke.CallSite) {
                    if (((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
                        return result;
                    }

                    throw new java.lang.invoke.WrongMethodTypeException();
                }

                throw new java.lang.ClassCastException();
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable e) {
                throw new java.lang.BootstrapMethodError(e);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                if (((bootstrap.type().parameterCount() >= 2) && (bootstrap.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class))) {
                    return java.lang.invoke.MethodHandles.identity((java.lang.Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
                }

                throw new java.lang.BootstrapMethodError();
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable e) {
                throw new java.lang.BootstrapMethodError(e);
            }
        }

        /**
         * Converts a reflective exception into the closest LinkageError: IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError. A cause that is
         * already a LinkageError is reused unchanged.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException error) {
            if (error.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) error.getCause();
            }

            java.lang.LinkageError result = new java.lang.IncompatibleClassChangeError(error.getMessage());

            if (error instanceof java.lang.IllegalAccessException) {
                result = new java.lang.IllegalAccessError(error.getMessage());
            }

            if (error instanceof java.lang.NoSuchMethodException) {
                result = new java.lang.NoSuchMethodError(error.getMessage());
            }

            if (error instanceof java.lang.NoSuchFieldException) {
                result = new java.lang.NoSuchFieldError(error.getMessage());
            }

            result.initCause((error.getCause() == null) ? error : error.getCause());

            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable t) throws T {
            throw (T) t;
        }

    }

    /**
     * Links slot 0 lazily for key boxing with the type (int)Integer; a LinkageError raised while
     * linking is cached, so every later call throws it.
     */
    private static java.lang.Integer site$0(int key) {
        Linkage$ linker = ((Linkage$) Linkage$.cells.get(0));

        if (linker == null) {
            try {
                linker = Linkage$.keep(0, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (java.lang.LinkageError e) {
                linker = Linkage$.keep(0, null, e);
            }
        }

        try {
            return (java.lang.Integer) ((java.lang.invoke.CallSite) linker.get()).getTarget().invokeExact(key);
        } catch (java.lang.Throwable e) {
            throw Linkage$.pass(e);
        }
    }

    /**
     * Fetches the shared bootstrap handle from slot 1, looking it up once as a static method of cp
     * with the shape from type$0; all four site methods depend on it.
     */
    private static java.lang.invoke.MethodHandle handle$0() {
        Linkage$ linker = ((Linkage$) Linkage$.cells.get(1));

        if (linker == null) {
            try {
                linker = Linkage$.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(cp.class, "", type$0()), null);
            } catch (java.lang.ReflectiveOperationException e) {
                linker = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (java.lang.LinkageError e) {
                linker = Linkage$.keep(1, null, e);
            }
        }

        return (java.lang.invoke.MethodHandle) linker.get();
    }

    private static java.lang.invoke.MethodType type$0() {
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new java.lang.Class[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class});
    }

    private static java.lang.invoke.MethodType type$1() {
        return java.lang.invoke.MethodType.methodType(java.lang.Integer.class, new java.lang.Class[]{java.lang.Integer.TYPE});
    }

    /**
     * Slot 2 link for unboxing a key, typed (Object)int; invokeExact needs the Object argument and
     * the int cast to match that type exactly.
     */
    private static int site$1(java.lang.Object obj) {
        Linkage$ linker = ((Linkage$) Linkage$.cells.get(2));

        if (linker == null) {
            try {
                linker = Linkage$.keep(2, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (java.lang.LinkageError e) {
                linker = Linkage$.keep(2, null, e);
            }
        }

        try {
            return (int) ((java.lang.invoke.CallSite) linker.get()).getTarget().invokeExact(obj);
        } catch (java.lang.Throwable e) {
            throw Linkage$.pass(e);
        }
    }

    private static java.lang.invoke.MethodType type$2() {
        return java.lang.invoke.MethodType.methodType(java.lang.Integer.TYPE, new java.lang.Class[]{java.lang.Object.class});
    }

    /**
     * Slot 3 link for boxing a short value, typed (short)Short.
     */
    private static java.lang.Short site$2(short value) {
        Linkage$ linker = ((Linkage$) Linkage$.cells.get(3));

        if (linker == null) {
            try {
                linker = Linkage$.keep(3, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (java.lang.LinkageError e) {
                linker = Linkage$.keep(3, null, e);
            }
        }

        try {
            return (java.lang.Short) ((java.lang.invoke.CallSite) linker.get()).getTarget().invokeExact(value);
        } catch (java.lang.Throwable e) {
            throw Linkage$.pass(e);
        }
    }

    private static java.lang.invoke.MethodType type$3() {
        return java.lang.invoke.MethodType.methodType(java.lang.Short.class, new java.lang.Class[]{java.lang.Short.TYPE});
    }

    /**
     * Slot 4 link for unboxing a value, typed (Object)short; exceptions thrown by the target are
     * passed on unwrapped by Linkage$.pass.
     */
    private static short site$3(java.lang.Object obj) {
        Linkage$ linker = ((Linkage$) Linkage$.cells.get(4));

        if (linker == null) {
            try {
                linker = Linkage$.keep(4, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (java.lang.LinkageError e) {
                linker = Linkage$.keep(4, null, e);
            }
        }

        try {
            return (short) ((java.lang.invoke.CallSite) linker.get()).getTarget().invokeExact(obj);
        } catch (java.lang.Throwable e) {
            throw Linkage$.pass(e);
        }
    }

    private static java.lang.invoke.MethodType type$4() {
        return java.lang.invoke.MethodType.methodType(java.lang.Short.TYPE, new java.lang.Class[]{java.lang.Object.class});
    }
}
