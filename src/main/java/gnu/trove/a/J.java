package gnu.trove.a;

import gnu.trove.charshort.CharByteEntrySet;
import gnu.trove.f.i;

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
 * Wrapper class to make a char-byte map conform to the <tt>java.util.Map</tt> API.
 * This class simply decorates an underlying char-byte map and translates the Object-based
 * APIs into their char-byte-specific counterparts.
 */
public class J extends AbstractMap implements Externalizable, Cloneable, Map {
    static final long a = 1L;
    /**
     * the wrapped primitive map
     */
    public i b;

    /**
     * FOR EXTERNALIZATION ONLY!!
     */
    public J() {
    }

    /**
     * Create a <tt>Map</tt> wrapper for <tt>i</tt>
     *
     * @param map the <tt>i</tt> to wrap
     */
    public J(i map) {
        this.b = map;
    }

    /**
     * Returns the Trove map being wrapped
     *
     * @return a <tt>i</tt> value
     */
    public i a() {
        return b;
    }

    /**
     * Put the key-value pair into the collection, wrapped in the appropriate
     * primitive wrapper type.
     *
     * @param key a key in Object form
     * @param value a value in Object form
     * @return the previous value associated with <tt>key</tt>, or null if none was found.
     */
    public Byte a(Character key, Byte value) {
        char k;
        byte v;
        if (key == null) {
            k = b.a();
        } else {
            k = c(key);
        }
        if (value == null) {
            v = b.b();
        } else {
            v = d(value);
        }

        byte retval = b.a(k, v);
        if (retval == b.b()) {
            return null;
        } else {
            return a(retval);
        }
    }

    /**
     * Get the value mapped to the supplied key.
     *
     * @param o a value of type Object
     * @return the value in the map, or null if there was no mapping for the
     * key
     */
    public Byte a(Object o) {
        char k;
        if (o == null) {
            k = b.a();
        } else if (o instanceof Character) {
            k = c(o);
        } else {
            return null;
        }

        byte retval = b.b(k);
        if (retval == b.b()) {
            return null;
        } else {
            return a(retval);
        }
    }

    /**
     * Remove all of the entries from the collection.
     */
    public void clear() {
        b.clear();
    }

    /**
     * Remove the entry associated with key from the collection.
     *
     * @param o the key for th entry to remove
     * @return the previous value associated with <tt>key</tt>, or null
     * if no entry was found.
     */
    public Byte b(Object o) {
        char k;
        if (o == null) {
            k = b.a();
        } else if (o instanceof Character) {
            k = c(o);
        } else {
            return null;
        }

        byte retval = b.a_(k);
        if (retval == b.b()) {
            return null;
        } else {
            return a(retval);
        }
    }

    /**
     * Returns a Set view of the entries in the map.
     *
     * @return a <tt>Set</tt> with the entries in the map.
     */
    public Set<Map.Entry<Character, Byte>> entrySet() {
        return new CharByteEntrySet(this);
    }

    /**
     * Checks for the presence of <tt>val</tt> in the values of the map.
     *
     * @param val an <tt>Object</tt> value
     * @return a <tt>boolean</tt> value
     */
    public boolean containsValue(Object val) {
        return val instanceof Byte && b.a(d(val));
    }

    /**
     * Checks for the present of <tt>key</tt> in the keys of the map.
     *
     * @param key an <tt>Object</tt> value
     * @return a <tt>boolean</tt> value
     */
    public boolean containsKey(Object key) {
        if (key == null) {
            return b.b_(b.a());
        } else {
            return (key instanceof Character) ? b.b_(c(key)) : false;
        }
    }

    /**
     * Returns the number of entries in the map.
     *
     * @return the map's size.
     */
    public int size() {
        return this.b.size();
    }

    /**
     * Indicates whether map has any entries.
     *
     * @return true if the map is empty
     */
    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * Copies the key/value mappings in <tt>map</tt> into this map.
     * Note that this will be a <b>deep</b> copy, as storage is by
     * primitive value.
     *
     * @param map a <tt>Map</tt> value
     */
    public void putAll(Map map) {
        Iterator it = map.entrySet().iterator();
        for (int i = map.size(); i-- > 0;) {
            Map.Entry e = (Map.Entry) it.next();
            this.a((Character) e.getKey(), (Byte) e.getValue());
        }
    }

    /**
     * Wraps a key
     *
     * @param k key in the underlying map
     * @return an Object representation of the key
     */
    protected Character a(char k) {
        return site$0(k);
    }

    /**
     * Unwraps a key
     *
     * @param key wrapped key
     * @return an unwrapped representation of the key
     */
    protected char c(Object key) {
        return site$1((Character) key);
    }

    /**
     * Wraps a value
     *
     * @param v value in the underlying map
     * @return an Object representation of the value
     */
    protected Byte a(byte v) {
        return site$2(v);
    }

    /**
     * Unwraps a value
     *
     * @param value wrapped value
     * @return an unwrapped representation of the value
     */
    protected byte d(Object value) {
        return site$3((Byte) value);
    }

    /** {@inheritDoc} */
    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
        // VERSION
        in.readByte();
        // MAP
        b = (i) in.readObject();
    }

    /** {@inheritDoc} */
    public void writeExternal(ObjectOutput out) throws IOException {
        // VERSION
        out.writeByte(0);
        // MAP
        out.writeObject(b);
    }

    public Object remove(Object obj) {
        return this.b(obj);
    }

    public Object put(Object key, Object value) {
        return this.a((Character) key, (Byte) value);
    }

    public Object get(Object key) {
        return this.a(key);
    }

    /*
     * Bootstrap for the call sites below: decodes the owner class, member name and
     * descriptor from buffer with a key taken from name, and binds the found method.
     */
    private static Object Ky(MethodHandles.Lookup lookup,
                             String name, MethodType type, String buffer) {
        MethodHandle handle;
        try {
            int b = 0, c = 0, d = 0, e = 0;
            int[] key = new int[4];
            char[] chars = name.toCharArray();
            key[0] = chars[1] << 16 | chars[0];
            key[1] = chars[3] << 16 | chars[2];
            key[2] = chars[5] << 16 | chars[4];
            key[3] = chars[7] << 16 | chars[6];
            char[] temp = buffer.toCharArray();
            chars = temp;
            for (int index = 0; index < chars.length; index++) {
                if (index % 8 == 0) {
                    /* round */
                    for (int round = 0; round <= 47; round++) {
                        c += b + (b << 6 ^ b >> 8) + (key[(round % 4)] + round);
                        b += c + (c << 6 ^ c >> 8) + (key[(round % 4)] + round);
                        e += d + (d << 6 ^ d >> 8) + (key[(round % 4)] + round);
                        d += e + (e << 6 ^ e >> 8) + (key[(round % 4)] + round);
                    }
                }
                /* mix */
                switch (index % 8) {
                    case 0:
                        chars[index] ^= b >> 16;
                        break;
                    case 1:
                        chars[index] ^= c;
                        break;
                    case 2:
                        chars[index] ^= d >> 16;
                        break;
                    case 3:
                        chars[index] ^= e;
                        break;
                    case 4:
                        chars[index] ^= b >> 16;
                        break;
                    case 5:
                        chars[index] ^= c;
                        break;
                    case 6:
                        chars[index] ^= d >> 16;
                        break;
                    case 7:
                        chars[index] ^= e;
                        break;
                    default:
                        break;
                }
            }
            boolean isStatic = chars[0] == '\u00b8';
            Class<?> referenceClass = Class.forName(new String(chars, 2, chars[1]));
            if (isStatic) {
                handle = lookup.findStatic(referenceClass,
                        new String(chars, chars[1] + 3, chars[(chars[1] + 2)]),
                        MethodType.fromMethodDescriptorString(
                                new String(chars, chars[1] + chars[(chars[1] + 2)] + 3, chars.length - (chars[1] + chars[(chars[1] + 2)] + 3)),
                                J.class.getClassLoader()));
            } else {
                handle = lookup.findVirtual(referenceClass,
                        new String(chars, chars[1] + 3, chars[(chars[1] + 2)]),
                        MethodType.fromMethodDescriptorString(
                                new String(chars, chars[1] + chars[(chars[1] + 2)] + 3, chars.length - (chars[1] + chars[(chars[1] + 2)] + 3)),
                                J.class.getClassLoader()));
            }
            handle = handle.asType(type);
        } catch (Exception exception) {
            throw new BootstrapMethodError();
        }
        return new ConstantCallSite(handle);
    }

    private static Character site$0(char value) {
        Object resolved;
        Linkage$ linker = Linkage$.cells.get(0);
        if (linker == null)
            try {
                linker = Linkage$.keep(0, resolved = Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error) {
                linker = Linkage$.keep(0, null, error);
            }
        try {
            resolved = ((CallSite) linker.get()).getTarget();
            return (Character) ((MethodHandle) resolved).invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        Object resolved;
        Linkage$ linker = Linkage$.cells.get(1);
        if (linker == null) {
            try
            {
                linker = Linkage$.keep(
                        1, MethodHandles.lookup().findStatic(J.class, "",
                        type$0()), null);
            } catch (ReflectiveOperationException reflectiveError) {
                linker = Linkage$.keep(1, null,
                        Linkage$.failure(reflectiveError));
            } catch (LinkageError linkageError) {
                linker = Linkage$.keep(1, null, linkageError);
            }
        }

        try {
            resolved = (MethodHandle) linker.get();
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
        return (MethodHandle) resolved;
    }

    private static MethodType type$0() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class,
                MethodType.class, String.class});
    }

    private static MethodType type$1() {
        return MethodType.methodType(Character.class, new Class[]{Character.TYPE});
    }

    private static char site$1(final Object value) {
        Object resolved;
        Linkage$ linker = Linkage$.cells.get(2);
        if (linker == null)
            try {
                linker = Linkage$.keep(2, resolved = Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                linker = Linkage$.keep(2, null, error);
            }
        try {
            resolved = ((CallSite) linker.get()).getTarget();
            return (char) ((MethodHandle) resolved).invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        return MethodType.methodType(Character.TYPE, new Class[]{Object.class});
    }

    private static Byte site$2(byte value) {
        Object resolved;
        Linkage$ linker = Linkage$.cells.get(3);
        if (linker == null)
            try {
                linker = Linkage$.keep(3, resolved = Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (LinkageError error) {
                linker = Linkage$.keep(3, null, error);
            }
        try {
            resolved = ((CallSite) linker.get()).getTarget();
            return (Byte) ((MethodHandle) resolved).invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        return MethodType.methodType(Byte.class, new Class[]{Byte.TYPE});
    }

    private static byte site$3(final Object value) {
        Object resolved;
        Linkage$ linker = Linkage$.cells.get(4);
        if (linker == null)
            try {
                linker = Linkage$.keep(4, resolved = Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (LinkageError error) {
                linker = Linkage$.keep(4, null, error);
            }
        try {
            resolved = ((CallSite) linker.get()).getTarget();
            return (byte) ((MethodHandle) resolved).invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$4() {
        return MethodType.methodType(Byte.TYPE, new Class[]{Object.class});
    }

    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle data, Object... args) {
            try {
                Object site = data.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }


        @SuppressWarnings("unused")
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                Object result = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Convert a reflection exception into a linkage error.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException)
                error = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException)
                error = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException)
                error = new NoSuchFieldError(ex.getMessage());
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /* helper to defeat checked exceptions: */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

    }

}
