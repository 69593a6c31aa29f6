package gnu.trove.unmodifiable;

import gnu.trove.TByteCollection;
import gnu.trove.function.TByteFunction;
import gnu.trove.iterator.TCharByteIterator;
import gnu.trove.map.TCharByteMap;
import gnu.trove.procedure.TByteProcedure;
import gnu.trove.procedure.TCharByteProcedure;
import gnu.trove.procedure.TCharProcedure;
import gnu.trove.set.TCharSet;

import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class UnmodifiableCharByteMap implements TCharByteMap, Serializable {
    private static final long serialVersionUID = -1034234728574286014L;

    final TCharByteMap map;

    public UnmodifiableCharByteMap( TCharByteMap map ) {
        if ( map == null ) {
            throw new NullPointerException();
        }

        this.map = map;
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public boolean containsKey( char key ) {
        return map.containsKey( key );
    }

    @Override
    public boolean containsValue( byte value ) {
        return map.containsValue( value );
    }

    @Override
    public byte get( char key ) {
        return map.get( key );
    }

    @Override
    public byte put( char key, byte value ) {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte remove( char key ) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putAll( TCharByteMap map ) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putAll( Map<? extends Character, ? extends Byte> map ) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }


    private transient TCharSet keySetView = null;

    /**
     * Returns a view over the keys of the map. The view is created on the
     * first call and cached.
     *
     * @return a set view of the primitive keys contained in this map.
     */
    @Override
    public TCharSet keySet() {
        if ( keySetView == null ) {
            keySetView = keySetSite( map.keySet() );
        }
        return keySetView;
    }

    /**
     * Returns the keys of the map as a primitive array.
     *
     * @return the keys of the map as a primitive array.
     */
    @Override
    public char[] keys() {
        return map.keys();
    }

    /**
     * Returns the keys of the map as a primitive array, using the supplied
     * array as the wrapped map does.
     *
     * @param dest the array to copy the contents into.
     *
     * @return the keys of the map as a primitive array.
     */
    @Override
    public char[] keys( char[] dest ) {
        return map.keys( dest );
    }


    private transient TByteCollection valuesView = null;

    /**
     * Returns a collection view over the values of the map. The view is
     * created on the first call and cached.
     *
     * @return the values of this map.
     */
    @Override
    public TByteCollection valueCollection() {
        if ( valuesView == null ) {
            valuesView = valuesSite( map.valueCollection() );
        }
        return valuesView;
    }

    /**
     * Returns the values of the map as a primitive array.
     *
     * @return the values of the map as a primitive array.
     */
    @Override
    public byte[] values() {
        return map.values();
    }

    /**
     * Returns the values of the map as a primitive array, using the supplied
     * array as the wrapped map does.
     *
     * @param dest the array to copy the items into.
     * @return the array the items were copied into.
     */
    @Override
    public byte[] values( byte[] dest ) {
        return map.values( dest );
    }

    /**
     * Compares the specified object with this map for equality.
     * <p>
     * <p>Returns <tt>true</tt> if the specified object is this map;
     * otherwise the comparison is left to the wrapped map.
     *
     * @param other map to be compared for equality with this collection.
     *
     * @return <tt>true</tt> if the specified Object is equal to this map.
     */
    @Override
    public boolean equals( Object other ) {
        return ( other == this ) || map.equals( other );
    }

    /**
     * Returns the hash code value of the wrapped map.
     *
     * @return the hash code of the wrapped map.
     */
    @Override
    public int hashCode() {
        return map.hashCode();
    }

    /**
     * Returns the String representation of this map.
     *
     * @return the String representation of this map.
     */
    @Override
    public String toString() {
        return map.toString();
    }

    /**
     * Returns the key which represents null.
     *
     * @return The key which represents null in the wrapped map.
     */
    @Override
    public char getNoEntryKey() {
        return map.getNoEntryKey();
    }

    /**
     * Returns the value which represents null.
     *
     * @return The value which represents null in the wrapped map.
     */
    @Override
    public byte getNoEntryValue() {
        return map.getNoEntryValue();
    }

    /**
     * Invokes <tt>procedure</tt> for each key in the map.
     *
     * @param procedure the <tt>TCharProcedure</tt>
     * to apply to each char key in the map.
     *
     * @return the result of the wrapped map's iteration.
     */
    @Override
    public boolean forEachKey( TCharProcedure procedure ) {
        return map.forEachKey( procedure );
    }

    /**
     * Invokes <tt>procedure</tt> for each value in the map.
     *
     * @param procedure the <tt>TByteProcedure</tt>
     * to apply to each byte value in the map.
     *
     * @return the result of the wrapped map's iteration.
     */
    @Override
    public boolean forEachValue( TByteProcedure procedure ) {
        return map.forEachValue( procedure );
    }

    /**
     * Invokes <tt>procedure</tt> for each key and value in the map.
     *
     * @param procedure the <tt>TCharByteProcedure</tt>
     * to apply to each char:byte pair in the map.
     *
     * @return the result of the wrapped map's iteration.
     */
    @Override
    public boolean forEachEntry( TCharByteProcedure procedure ) {
        return map.forEachEntry( procedure );
    }

    /**
     * Returns an iterator over the entries in this map.
     *
     * @return an iterator over the entries in this map
     */
    @Override
    public TCharByteIterator iterator() {
        return new UnmodifiableCharIterator2( this );
    }

    /**
     * this is not supported
     *
     * @param key   an <code>char</code> value
     * @param value an <code>byte</code> value
     * @return previous value
     */
    @Override
    public byte putIfAbsent( char key, byte value ) {
        throw new UnsupportedOperationException();
    }

    /**
     * this is not supported
     *
     * @param function operation to transform values with
     */
    @Override
    public void transformValues( TByteFunction function ) {
        throw new UnsupportedOperationException();
    }

    /**
     * this is not supported
     *
     * @param procedure a <code>TCharByteProcedure</code> value
     * @return true if any elements were removed
     */
    @Override
    public boolean retainEntries( TCharByteProcedure procedure ) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean increment( char key ) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean adjustValue( char key, byte amount ) {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte adjustOrPutValue( char key, byte adjustAmount, byte putAmount ) {
        throw new UnsupportedOperationException();
    }

    // Decodes the target class, method name and descriptor from the encoded string and binds a call site to that method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        int index = 0;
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
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                char[] data = encoded.toCharArray();
                int length = data.length;
                for (int pos = 0; pos < length; pos++) {
                    if (pos % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            h1 += h0 + (h0 << 6 ^ h0 >> 8) + (key[round % 4] + round);
                            h0 += h1 + (h1 << 6 ^ h1 >> 8) + (key[round % 4] + round);
                            h3 += h2 + (h2 << 6 ^ h2 >> 8) + (key[round % 4] + round);
                            h2 += h3 + (h3 << 6 ^ h3 >> 8) + (key[round % 4] + round);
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
                Class owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle found;
                switch (data[0]) {
                    case '\u00b8':
                        found = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), UnmodifiableCharByteMap.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), UnmodifiableCharByteMap.class.getClassLoader()));
                        break;
                }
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

    // Wraps the given key set through a lazily linked call site.
    private static TCharSet keySetSite(Object keys) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", keySetType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            return (TCharSet)((CallSite)linked.get()).getTarget().invokeExact(keys);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(UnmodifiableCharByteMap.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType keySetType() {
        return MethodType.methodType(TCharSet.class, Object.class);
    }

    // Wraps the given value collection through a lazily linked call site.
    private static TByteCollection valuesSite(Object values) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", valuesType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        try {
            return (TByteCollection)((CallSite)linked.get()).getTarget().invokeExact(values);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType valuesType() {
        return MethodType.methodType(TByteCollection.class, Object.class);
    }

    // Links each call site once and keeps the result, or the linkage error, for later calls.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
