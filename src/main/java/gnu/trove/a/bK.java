/*
 * Adapts a primitive int-to-byte map held in field b to the java.util.Map interface. Keys and
 * values are boxed and unboxed through the helpers c, d and the two a overloads. Those helpers
 * call through method handles that the site$ methods link on first use, with GF as bootstrap, and
 * cache in Linkage$.cells. Null keys and values become the results of b.a() and b.b(), and a
 * result equal to b.b() comes back as null. The Object-typed Map overrides forward to the typed
 * methods.
 */
package gnu.trove.a;

import gnu.trove.charshort.IntByteEntrySet;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A wrapper that presents a int-byte primitive map as a Map&lt;Integer,Byte&gt;.
 * <p>
 * This class simply decorates an underlying int-byte map as a Map of Integer to Byte
 * instances.  The Map returned by this class is allowed to contain a null key
 * which is translated to the map's no_entry_key.  Likewise, nulls are allowed for the values
 * and again are translated to the map's no_entry_value.</p>
 */
public class bK extends AbstractMap implements Externalizable, Cloneable, Map {

    static final long a = 1L;
    /**
     * The wrapped map; the no-argument constructor leaves it unset so that readExternal can assign
     * it.
     */
    public gnu.trove.f.G b;

    /**
     * Externalizable needs a public no-argument constructor to rebuild the object before
     * readExternal runs.
     */
    public bK() {
    }

    public bK(gnu.trove.f.G map) {
        this.b = map;
    }

    public gnu.trove.f.G a() {
        return this.b;
    }

    /**
     * Typed put: a null key becomes b.a() and a null value becomes b.b() before b.a(k, v) is
     * called, so put(null, null) stores under those two values.
     */
    public Byte a(Integer key, Byte value) {
        int k;
        if (key == null) {
            k = this.b.a();
        } else {
            k = c(key);
        }
        byte v;
        if (value == null) {
            v = this.b.b();
        } else {
            v = d(value);
        }
        byte retval = this.b.a(k, v);
        // A previous value equal to b.b() is reported as null, so a stored b.b() cannot be told
        // apart from no previous entry.
        if (retval == this.b.b()) {
            return null;
        }
        return a(retval);
    }

    /**
     * Typed get: a non-Integer key returns null without touching the map, while a null key is
     * looked up as b.a().
     */
    public Byte a(Object key) {
        int k;
        if (key != null) {
            if (!(key instanceof Integer)) {
                return null;
            }
            k = c(key);
        } else {
            k = this.b.a();
        }
        byte v = this.b.b(k);
        if (v == this.b.b()) {
            return null;
        }
        return a(v);
    }

    @Override
    public void clear() {
        this.b.clear();
    }

    /**
     * Typed remove, with the same key handling as the typed get; the removed value is mapped to
     * null when it equals b.b().
     */
    public Byte b(Object key) {
        int k;
        if (key != null) {
            if (!(key instanceof Integer)) {
                return null;
            }
            k = c(key);
        } else {
            k = this.b.a();
        }
        byte retval = this.b.d_(k);
        if (retval == this.b.b()) {
            return null;
        }
        return a(retval);
    }

    @Override
    public Set<Map.Entry<Integer, Byte>> entrySet() {
        // Each call builds a new IntByteEntrySet over this wrapper rather than a cached one.
        return new IntByteEntrySet(this);
    }

    @Override
    public boolean containsValue(Object val) {
        // A null argument fails the instanceof test and returns false, even though put stores a
        // null value as b.b().
        return val instanceof Byte && this.b.a(d(val));
    }

    @Override
    public boolean containsKey(Object key) {
        if (key == null) {
            // A null key is checked under the same substitute key that put and get use for null.
            return this.b.a(this.b.a());
        }
        return key instanceof Integer && this.b.a(c(key));
    }

    @Override
    public int size() {
        return this.b.size();
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public void putAll(Map map) {
        // Runs map.size() times on the iterator instead of testing hasNext. The casts to Integer
        // and Byte throw ClassCastException on entries of other types.
        Iterator it = map.entrySet().iterator();
        int i = map.size();
        while (i-- > 0) {
            Map.Entry e = (Map.Entry) it.next();
            a((Integer) e.getKey(), (Byte) e.getValue());
        }
    }

    protected Integer a(int key) {
        return site$0(key);
    }

    protected int c(Object key) {
        return site$1((Integer) key);
    }

    protected Byte a(byte value) {
        return site$2(value);
    }

    protected byte d(Object value) {
        return site$3((Byte) value);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Discards the leading byte that writeExternal writes as 0; the two methods must keep the
        // same order of fields.
        in.readByte();
        this.b = (gnu.trove.f.G) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeByte(0);
        out.writeObject(this.b);
    }

    @Override
    public Object remove(Object key) {
        // The Object-typed Map methods forward to the typed overloads; put's casts reject keys or
        // values of the wrong type with ClassCastException.
        return b(key);
    }

    @Override
    public Object put(Object key, Object value) {
        return a((Integer) key, (Byte) value);
    }

    @Override
    public Object get(Object key) {
        return a(key);
    }

    // Bootstrap: decodes the encoded owner, name and descriptor, then resolves the target handle.
    private static Object GF(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        // state is set to 2 before any work, so an exception makes continue leave the loop and
        // reach the BootstrapMethodError at the end; the loop body runs once.
        int counter = 0;
        Object result = null;
        int state = 0;
        Exception failure = null;
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int h0 = 0;
                int h1 = 0;
                int h2 = 0;
                int h3 = 0;
                // The first eight chars of name are packed in pairs into four ints, the
                // higher-indexed char in the upper 16 bits, and these form the mixing key.
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                char[] data = encoded.toCharArray();
                int length = data.length;
                // The four running ints are stirred for 48 rounds at every eighth char, then XORed
                // into the chars: h0 and h2 give their upper halves, h1 and h3 their lower 16
                // bits.
                for (int i = 0; i < length; i++) {
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; j++) {
                            h1 += h0 + (h0 << 6 ^ h0 >> 8) + (key[j % 4] + j);
                            h0 += h1 + (h1 << 6 ^ h1 >> 8) + (key[j % 4] + j);
                            h3 += h2 + (h2 << 6 ^ h2 >> 8) + (key[j % 4] + j);
                            h2 += h3 + (h3 << 6 ^ h3 >> 8) + (key[j % 4] + j);
                        }
                    }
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
                // After decoding, data[1] is the owner class name length and the name starts at
                // index 2. Example: with data[1] = 5, the owner spans indices 2 to 6, data[7]
                // holds the method name length, and the name starts at index 8.
                Class<?> owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle found;
                switch (data[0]) {
                    case '\u00b8':
                        found = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), bK.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), bK.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the call site's type, so a mismatch fails here
                // and ends in BootstrapMethodError.
                handle = found.asType(type);
            } catch (Exception caught) {
                failure = caught;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        Exception lastFailure = failure;
        throw new BootstrapMethodError();
    }

    /**
     * Links cell 0 on first use through the bootstrap from handle$0 with type type$1, then invokes
     * the target exactly with an int and a result of Integer.
     */
    private static Integer site$0(int p0) {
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
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            // pass rethrows any Throwable from the target unchanged, checked exceptions included.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Caches in cell 1 the static handle on bK with the type$0 signature; reflective failures are
     * stored as the matching LinkageError.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(bK.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Bootstrap signature: lookup, name, call site type and encoded string, returning Object.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(Integer.class, parameters);
    }

    /**
     * Same linking pattern as site$0, in cell 2, turning an Object into an int.
     */
    private static int site$1(Object p0) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Same linking pattern, in cell 3, boxing a byte into a Byte.
     */
    private static Byte site$2(byte p0) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (Byte) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parameters = {byte.class};
        return MethodType.methodType(Byte.class, parameters);
    }

    /**
     * Same linking pattern, in cell 4, turning an Object into a byte.
     */
    private static byte site$3(Object p0) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        try {
            return (byte) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$4() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(byte.class, parameters);
    }

    // Lazily linked call sites, one cell per slot; a linkage failure is cached and rethrown.
    private static final class Linkage$ {
        /**
         * Five slots: 0 and 2 to 4 for the call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first result stored, so threads that link at the same time
            // all read back the same entry, success or error.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached linkage error is thrown again on every later call instead of linking again.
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
                // arguments[2] is the requested MethodType, so the new site's target must match it
                // exactly or invokeExact in the caller would fail.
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
                // Requires a bootstrap whose first parameter is a Lookup and which takes at least
                // two parameters. Its result goes through identity for the class in arguments[2],
                // which checks or casts it to that type.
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
            // A LinkageError cause is returned directly. Otherwise IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException map to their matching errors, and
            // anything else maps to IncompatibleClassChangeError.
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

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
