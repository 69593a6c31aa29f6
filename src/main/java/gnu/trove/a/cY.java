/*
 * Presents the backing object b as a java.util.Map with Long keys and Short values. The raw put,
 * get and remove overrides forward to typed methods, which turn a null key or value into b.a() or
 * b.b() and turn a returned b.b() back into null. Conversions between wrappers and primitives go
 * through four private call sites, each linked on first use by a bootstrap method that decodes an
 * owner class, member name and descriptor and looks up a matching method handle. Linked sites, or
 * the LinkageError from a failed link, are cached in a shared five-slot atomic array, so every
 * later call reuses the first stored result. Serialization writes a version byte followed by b.
 */
package gnu.trove.a;

import gnu.trove.f.V;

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
 * A Map adapter for a primitive long key and a short value.
 */
public class cY extends AbstractMap
    implements Externalizable, Cloneable, Map {
    static final long a = 1L;

    /* This comes from the underlying collection object. */
    protected V b;

    /**
     * Leaves b null, so b must be set, as readExternal does, before any map method is called.
     */
    public cY() {
    }

    public cY(V map) {
        this.b = map;
    }

    /**
     * @return the V instance we use to back this Map implementation.
     */
    public V a() {
        return b;
    }

    /**
     * A null key becomes b.a() and a null value becomes b.b() before the pair is stored. Otherwise
     * both are unwrapped through c and d.
     */
    public Short a(Long key, Short value) {
        long k;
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

        short retval = b.a(k, v);

        // A previous value equal to b.b() cannot be told apart from no mapping, so both give null.
        // For example, if b.b() returns 0, replacing a stored 0 also returns null.
        if (retval == b.b()) {
            return null;
        } else {
            return a(retval);
        }
    }

    /**
     * A key that is neither null nor a Long returns null without consulting b. A null key is
     * looked up as b.a().
     */
    public Short a(Object key) {
        long k;
        if (key == null) {
            k = b.a();
        } else if (key instanceof Long) {
            k = c(key);
        } else {
            return null;
        }

        short retval = b.b(k);

        if (retval == b.b()) {
            return null;
        } else {
            return a(retval);
        }
    }

    @Override
    public void clear() {
	b.clear();
    }

    /**
     * Follows the same key rules as get, but removes through b.z_. A removed value equal to b.b()
     * is reported as null.
     */
    public Short b(Object key) {
        long k;
        if (key == null) {
            k = b.a();
        } else if (key instanceof Long) {
            k = c(key);
        } else {
            return null;
        }

        short retval = b.z_(k);

        if (retval == b.b()) {
            return null;
        } else {
            return a(retval);
        }
    }

    @Override
    public Set<Map.Entry<Long, Short>> entrySet() {
	return new cZ(this);
    }

    @Override
    public boolean containsValue(Object value) {
	// A non-Short value is false without reaching d, whose cast would otherwise throw.
	return value instanceof Short
            && b.a(d(value));
    }

    @Override
    public boolean containsKey(Object key) {
        if (key == null) {
            // A null key is checked as b.a(), matching the key put and get use for null.
            return b.A_(b.a());
        } else {
            return key instanceof Long &&
                b.A_(c(key));
        }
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
    public void putAll(final Map m) {
        Iterator iter = m.entrySet().iterator();
        // The loop count is fixed from m.size() before iterating, so m must not change during the
        // copy.
        int balance = m.size();
        while (balance-- > 0) {
            Map.Entry e = (Map.Entry) iter.next();
            // Keys and values are cast, so a non-Long key or non-Short value throws
            // ClassCastException. Entries copied before that point stay in this map.
            a((Long) e.getKey(), (Short) e.getValue());
        }
    }

    /**
     * Routes through the call site in cell 0, whose type is (long)Long.
     */
    protected Long a(long k) {
        return site$0(k);
    }

    /**
     * The cast comes first, so a non-Long argument throws ClassCastException before the call site
     * in cell 2 is used.
     */
    protected long c(Object o) {
        return site$1((Long) o);
    }

    /**
     * Routes through the call site in cell 3, typed (short)Short.
     */
    protected Short a(short k) {
        return site$2(k);
    }

    /**
     * Casts to Short, then calls the site in cell 4, typed (Object)short.
     */
    protected short d(Object o) {
        return site$3((Short) o);
    }

    @Override
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException {
        // VERSION
        in.readByte();

        // The version byte is read and discarded, so this read order must mirror writeExternal.
        b = (V) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // VERSION
        out.writeByte(0);

        // Writes the format byte 0 before the backing object, in the order readExternal expects.
        out.writeObject(b);
    }

    @Override
    public Object remove(Object key) {
	return b(key);
    }

    @Override
    public Object put(Object key, Object value) {
	// Casting here makes a wrong key or value type fail with ClassCastException instead of
	// reaching b.
	return a((Long)key, (Short)value);
    }

    @Override
    public Object get(Object key) {
	return a(key);
    }

    /**
     * Bootstrap method whose parameters match type$0. It decodes the owner, name and descriptor in
     * place, resolves a static or virtual handle, adapts it to the requested type, and returns it
     * in a fixed call site.
     */
    private static Object IW(MethodHandles.Lookup lookup, String keyText, MethodType type, String encoded) {
        int unusedIndex = 0;
        Object unusedResult = null;
        int attempt = 0;
        Exception failure = null;
        // attempt is set to 2 before anything can fail, so the body runs once. Any exception ends
        // the loop via continue and leads to a BootstrapMethodError with no cause attached.
        while (attempt == 0) {
            MethodHandle target;
            try {
                attempt = 2;
                int state0 = 0;
                int state1 = 0;
                int state2 = 0;
                int state3 = 0;
                int[] key = new int[4];
                char[] keyChars = keyText.toCharArray();
                // Each key word packs two chars, the odd one in the high half. For example, 'A'
                // then 'B' gives 0x00420041. keyText needs at least eight chars, or the index
                // error becomes the bootstrap failure.
                key[0] = keyChars[1] << 16 | keyChars[0];
                key[1] = keyChars[3] << 16 | keyChars[2];
                key[2] = keyChars[5] << 16 | keyChars[4];
                key[3] = keyChars[7] << 16 | keyChars[6];
                // decode the owner class, member name and descriptor in place
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                for (int i = 0; i < length; i++) {
                    // At the start of every block of eight chars, 48 rounds further mix the four
                    // running states. The states carry over between blocks, so each block gets
                    // fresh values.
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; j++) {
                            state1 += state0 + (state0 << 6 ^ state0 >> 8) + (key[j % 4] + j);
                            state0 += state1 + (state1 << 6 ^ state1 >> 8) + (key[j % 4] + j);
                            state3 += state2 + (state2 << 6 ^ state2 >> 8) + (key[j % 4] + j);
                            state2 += state3 + (state3 << 6 ^ state3 >> 8) + (key[j % 4] + j);
                        }
                    }
                    // Positions 0, 2, 4 and 6 XOR with the high half of a state, and positions 1,
                    // 3, 5 and 7 with its low half. The cast to char keeps 16 bits.
                    switch (i % 8) {
                        case 0:
                            chars[i] = (char) (state0 >> 16 ^ chars[i]);
                            break;
                        case 1:
                            chars[i] = (char) (state1 ^ chars[i]);
                            break;
                        case 2:
                            chars[i] = (char) (state2 >> 16 ^ chars[i]);
                            break;
                        case 3:
                            chars[i] = (char) (state3 ^ chars[i]);
                            break;
                        case 4:
                            chars[i] = (char) (state0 >> 16 ^ chars[i]);
                            break;
                        case 5:
                            chars[i] = (char) (state1 ^ chars[i]);
                            break;
                        case 6:
                            chars[i] = (char) (state2 >> 16 ^ chars[i]);
                            break;
                        case 7:
                            chars[i] = (char) (state3 ^ chars[i]);
                            break;
                        default:
                            break;
                    }
                }
                // The decoded layout is: chars[0] is the kind, chars[1] is the owner length n, the
                // owner is at 2, chars[n+2] is the name length m, the name starts at n+3, and the
                // descriptor runs to the end. With n=5 and m=3, the name occupies 8 to 10 and the
                // descriptor starts at 11.
                Class owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                switch (chars[0]) {
                    // 0xb8 is the invokestatic opcode
                    case '\u00b8':
                        found = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), cY.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), cY.class.getClassLoader()));
                        break;
                }
                // asType converts the found handle to the call site's type. A mismatch throws, is
                // caught, and ends in BootstrapMethodError.
                target = found.asType(type);
            } catch (Exception ex) {
                failure = ex;
                continue;
            }
            return new ConstantCallSite(target);
        }
        Exception lastFailure = failure;
        throw new BootstrapMethodError();
    }

    private static Long site$0(long p0) {
        // Cell 0 holds this site once linked, so the bootstrap runs only while the cell is empty.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                // A link failure is cached too, so every later call rethrows the same error from
                // get.
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (long)Long, which is why the argument is a
            // primitive long and the result is cast to Long.
            return (Long) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            // pass rethrows the throwable unchanged, checked or not.
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                // Cell 1 caches the bootstrap handle shared by all four sites. It is looked up as
                // a static method of cY with type$0.
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(cY.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup errors are turned into matching LinkageErrors so that they can
                // be cached and rethrown.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        // Matches the bootstrap signature: lookup, name, call-site type and encoded text,
        // returning Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {long.class};
        return MethodType.methodType(Long.class, parameters);
    }

    private static long site$1(Object p0) {
        // Same lazy linking as site$0, using cell 2 and type (Object)long.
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
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(long.class, parameters);
    }

    private static Short site$2(short p0) {
        // Same pattern, using cell 3 and type (short)Short.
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
            return (Short) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parameters = {short.class};
        return MethodType.methodType(Short.class, parameters);
    }

    private static short site$3(Object p0) {
        // Same pattern, using cell 4 and type (Object)short.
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
            return (short) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$4() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(short.class, parameters);
    }

    private static final class Linkage$ {
        /**
         * The slots are: 0 for site$0, 1 for the bootstrap handle, 2 to 4 for site$1 to site$3.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int i, Object value, LinkageError error) {
            // compareAndSet keeps the first stored entry. A thread that loses the race returns the
            // entry another thread stored, not its own.
            cells.compareAndSet(i, null, new Linkage$(value, error));
            return cells.get(i);
        }

        Object get() {
            // A cached failure is thrown on every access, not just the first.
            if (error != null) { throw error; }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args holds the lookup, name, type and encoded text, so args[2] is the expected
                // MethodType.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The returned site must already have exactly the requested type, because callers
                // use invokeExact.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap that takes a Lookup first and at least two parameters.
                if (bootstrap.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the bootstrap result through identity converts it to the class in
                // args[2].
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // A LinkageError cause is returned directly. Otherwise the exception kind picks
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
            // IncompatibleClassChangeError as the default.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                err = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is the original exception's cause when there is one, else the exception
            // itself.
            err.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return err;
        }

        /**
         * The unchecked cast to T lets any throwable escape without a throws clause. The
         * RuntimeException return type lets callers write throw pass(e).
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T)e;
        }
    }
}// cY
