package gnu.trove.a;

import gnu.trove.charshort.ShortByteEntrySet;
import gnu.trove.f.ae;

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
 * <p>
 * Adapter which wraps a {@link gnu.trove.f.ae} object in
 * the {@link Map} interface, automatically converting
 * between native and {@link Short} and {@link Byte} objects .
 * This class is not thread safe.
 *
 */
public class dE extends AbstractMap
        implements Externalizable,Cloneable,Map
{
    static final long serialVersion = 1L;

    /**
     * the wrapped primitive map
     */
    public ae map;


    /**
     * This constructor is used by Externalization.  It is not intended
     * to be used directly.
     */
    public dE() {
    }

    /**
     * Creates a wrapper that delegates to the primitive map argument.
     *
     * @param map the {@link gnu.trove.f.ae} that this wrapper
     * delegates to.
     */
    public dE( ae map ) {
        super();
        this.map = map;
    }


    /**
     * Returns the wrapped primitive map.
     *
     * @return the wrapped {@link gnu.trove.f.ae} object
     */
    public ae getMap() {
        return map;
    }

    /**
     * Inserts a key/value pair into the map.
     *
     * @param key an <code>Object</code> value
     * @param value an <code>Object</code> value
     * @return the previous value associated with <tt>key</tt>,
     *         or null if none was found.
     */
    public Byte putBoxed( Short key, Byte value ) {
        byte retval;
        short k;
        if ( key == null ) {
            k = this.map.a();
        } else {
            k = unboxKey( key );
        }
        byte v;
        if ( value == null ) {
            v = this.map.b();
        } else {
            v = unboxValue( value );
        }
        retval = map.a( k, v );
        if ( retval == this.map.b() ) {
            return null;
        }
        return boxValue( retval );
    }

    /**
     * Retrieves a value from the map.
     *
     * @param key an <code>Object</code> value
     * @return the value of <tt>key</tt> or null if no such mapping exists.
     */
    public Byte getValue( Object key ) {
        byte retval;
        short k;
        if ( key == null ) {
            k = this.map.a();
        } else {
            if ( ! ( key instanceof Short ) ) {
                return null;
            }
            k = unboxKey( key );
        }
        retval = map.b( k );
        if ( retval == this.map.b() ) {
            return null;
        }
        return boxValue( retval );
    }

    /**
     * Empties the map.
     *
     */
    @Override public void clear() {
        this.map.clear();
    }

    /**
     * Deletes a key/value pair from the map.
     *
     * @param key an <code>Object</code> value
     * @return the removed value, or null if nothing was removed
     */
    public Byte removeBoxed( Object key ) {
        byte retval;
        short k;
        if ( key == null ) {
            k = this.map.a();
        } else {
            if ( ! ( key instanceof Short ) ) {
                return null;
            }
            k = unboxKey( key );
        }
        retval = this.map.a_( k );
        if ( retval == this.map.b() ) {
            return null;
        }
        return boxValue( retval );
    }

    /**
     * Returns a Set view of the map entries.
     *
     * @return a <code>Set</code> value
     */
    @Override public Set<Map.Entry<Short,Byte>> entrySet() {
        return new ShortByteEntrySet( this );
    }

    /**
     * Checks for the presence of <tt>val</tt> in the values of the map.
     *
     * @param val an <code>Object</code> value
     * @return a <code>boolean</code> value
     */
    @Override public boolean containsValue( Object val ) {
        return val instanceof Byte && this.map.a( unboxValue( val ) );
    }

    /**
     * Checks for the present of <tt>key</tt> in the keys of the map.
     *
     * @param key an <code>Object</code> value
     * @return a <code>boolean</code> value
     */
    @Override public boolean containsKey( Object key ) {
        if ( key == null ) {
            return this.map.b_( this.map.a() );
        } else {
            return key instanceof Short && this.map.b_( unboxKey( key ) );
        }
    }

    /**
     * Returns the number of entries in the map.
     *
     * @return the map's size.
     */
    @Override public int size() {
        return this.map.size();
    }

    /**
     * Indicates whether map has any entries.
     *
     * @return true if the map is empty
     */
    @Override public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * Copies all of the mappings from the specified map to this map.
     * If the target map already contains entries with keys that
     * exist in the source map, the old values are replaced silently.
     *
     * @param map Mappings to be stored in this map.
     */
    @Override public void putAll( Map map ) {
        Iterator<Map.Entry> it = map.entrySet().iterator();
        for ( int i = map.size(); i-- > 0; ) {
            Map.Entry entry = ( Map.Entry ) it.next();
            putBoxed( ( Short ) entry.getKey(), ( Byte ) entry.getValue() );
        }
    }

    /**
     * Wraps a key
     *
     * @param k key in the native domain
     * @return an <code>Object</code> representation of the key
     */
    protected Short boxKey( short k ) {
        return boxKeyCall( k );
    }

    /**
     * Unwraps a key
     *
     * @param key wrapped key
     * @return an unwrapped representation of the key
     */
    protected short unboxKey( Object key ) {
        return unboxKeyCall( (Short) key );
    }

    /**
     * Wraps a value
     *
     * @param v value in the native domain
     * @return an Object representation of the value
     */
    protected Byte boxValue( byte v ) {
        return boxValueCall( v );
    }

    /**
     * Unwraps a value
     *
     * @param value wrapped value
     * @return an unwrapped representation of the value
     */
    protected byte unboxValue( Object value ) {
        return unboxValueCall( (Byte) value );
    }

    @Override
    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {

        // VERSION
        in.readByte();

        // MAP
        map = (ae)in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // VERSION
        out.writeByte( 0 );

        // MAP
        out.writeObject( map );
    }

    @Override public Object remove(Object key) {
        return removeBoxed( key );
    }

    @Override public Object put(Object key, Object value) {
        return putBoxed( (Short) key, (Byte) value );
    }

    @Override public Object get(Object key) {
        return getValue( key );
    }

    // Decodes the call site data with a key taken from the invoked name,
    // then resolves the named static or virtual method as the call site target.
    private static Object bootstrap(MethodHandles.Lookup caller, String invokedName, MethodType invokedType, String args) {
        int state = 0;
        Exception failure = null;
        while ( state == 0 ) {
            MethodHandle target;
            try {
                state = 2;
                int x = 0;
                int y = 0;
                int z = 0;
                int w = 0;
                int[] keys = new int[4];
                char[] name = invokedName.toCharArray();
                keys[0] = name[1] << 16 | name[0];
                keys[1] = name[3] << 16 | name[2];
                keys[2] = name[5] << 16 | name[4];
                keys[3] = name[7] << 16 | name[6];
                char[] data = args.toCharArray();
                int length = data.length;
                for ( int i = 0; i < length; i++ ) {
                    if ( i % 8 == 0 ) {
                        for ( int j = 0; j <= 47; j++ ) {
                            y += x + ( x << 6 ^ x >> 8 ) + ( keys[j % 4] + j );
                            x += y + ( y << 6 ^ y >> 8 ) + ( keys[j % 4] + j );
                            w += z + ( z << 6 ^ z >> 8 ) + ( keys[j % 4] + j );
                            z += w + ( w << 6 ^ w >> 8 ) + ( keys[j % 4] + j );
                        }
                    }
                    switch ( i % 8 ) {
                        case 0:
                            data[i] = (char) ( x >> 16 ^ data[i] );
                            break;
                        case 1:
                            data[i] = (char) ( y ^ data[i] );
                            break;
                        case 2:
                            data[i] = (char) ( z >> 16 ^ data[i] );
                            break;
                        case 3:
                            data[i] = (char) ( w ^ data[i] );
                            break;
                        case 4:
                            data[i] = (char) ( x >> 16 ^ data[i] );
                            break;
                        case 5:
                            data[i] = (char) ( y ^ data[i] );
                            break;
                        case 6:
                            data[i] = (char) ( z >> 16 ^ data[i] );
                            break;
                        case 7:
                            data[i] = (char) ( w ^ data[i] );
                            break;
                        default:
                            break;
                    }
                }
                Class<?> owner = Class.forName( new String( data, 2, data[1] ) );
                MethodHandle found;
                switch ( data[0] ) {
                    case '\u00b8':
                        found = caller.findStatic( owner,
                                new String( data, data[1] + 3, data[data[1] + 2] ),
                                MethodType.fromMethodDescriptorString(
                                        new String( data, data[1] + data[data[1] + 2] + 3,
                                                data.length - ( data[1] + data[data[1] + 2] + 3 ) ),
                                        dE.class.getClassLoader() ) );
                        break;
                    default:
                        found = caller.findVirtual( owner,
                                new String( data, data[1] + 3, data[data[1] + 2] ),
                                MethodType.fromMethodDescriptorString(
                                        new String( data, data[1] + data[data[1] + 2] + 3,
                                                data.length - ( data[1] + data[data[1] + 2] + 3 ) ),
                                        dE.class.getClassLoader() ) );
                        break;
                }
                target = found.asType( invokedType );
            } catch ( Exception thrown ) {
                failure = thrown;
                continue;
            }
            return new ConstantCallSite( target );
        }
        throw new BootstrapMethodError();
    }

    private static Short boxKeyCall(short arg) {
        CallSiteCell cell0 = CallSiteCell.cells.get( 0 );
        Object target0;
        if ( cell0 == null ) {
            try {
                cell0 = CallSiteCell.keep( 0, CallSiteCell.site( bootstrapHandle(),
                        MethodHandles.lookup(),
                        "", boxKeyType(),
                        "" ), null );
            } catch ( LinkageError err ) {
                cell0 = CallSiteCell.keep( 0, null, err );
            }
        }
        try {
            target0 = cell0.get();
            return (Short)( ( (CallSite) target0 ).getTarget().invokeExact( arg ) );
        } catch ( Throwable t ) {
            throw CallSiteCell.pass( t );
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell1 = CallSiteCell.cells.get( 1 );
        if ( cell1 == null ) {
            try {
                cell1 = CallSiteCell.keep( 1,
                        MethodHandles.lookup().findStatic( dE.class,
                                "", bootstrapType() ), null );
            } catch ( ReflectiveOperationException rfo ) {
                cell1 = CallSiteCell.keep( 1, null, CallSiteCell.failure( rfo ) );
            } catch ( LinkageError t ) {
                cell1 = CallSiteCell.keep( 1, null, t );
            }
        }
        return (MethodHandle) ( cell1.get() );
    }

    private static MethodType bootstrapType() {
        Class<?>[] arr1 =
                {
                        MethodHandles.Lookup.class, String.class,
                        MethodType.class, String.class
                };
        ;
        return MethodType.methodType( Object.class, arr1 );
    }

    private static MethodType boxKeyType() {
        Class<?>[] arr2 =
                {
                        short.class
                };
        ;
        return MethodType.methodType( Short.class, arr2 );
    }

    private static short unboxKeyCall(Object arg) {
        CallSiteCell cell2 = CallSiteCell.cells.get( 2 );
        Object target2;
        if ( cell2 == null ) {
            try {
                cell2 = CallSiteCell
                        .keep( 2, CallSiteCell.site( bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                unboxKeyType(), "" ), null );
            } catch ( LinkageError err ) {
                cell2 = CallSiteCell.keep( 2, null, err );
            }
        }
        try {
            target2 = cell2.get();
            return (short)( (short)( (CallSite) target2 ).getTarget()
                    .invokeExact( arg ) );
        } catch ( Throwable t ) {
            throw CallSiteCell.pass( t );
        }
    }

    private static MethodType unboxKeyType() {
        Class<?>[] arr3 =
                {
                        Object.class
                };
        ;
        return MethodType.methodType( short.class, arr3 );
    }

    private static Byte boxValueCall(byte arg) {
        CallSiteCell cell3 = CallSiteCell.cells.get( 3 );
        Object target3;
        if ( cell3 == null ) {
            try {
                cell3 = CallSiteCell
                        .keep( 3, CallSiteCell.site( bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                boxValueType(), "" ), null );
            } catch ( LinkageError err ) {
                cell3 = CallSiteCell.keep( 3, null, err );
            }
        }
        try {
            target3 = cell3.get();
            return (Byte)( ( (CallSite) target3 ).getTarget().invokeExact( arg ) );
        } catch ( Throwable t ) {
            throw CallSiteCell.pass( t );
        }
    }

    private static MethodType boxValueType() {
        Class<?>[] arr4 =
                {
                        byte.class
                };
        ;
        return MethodType.methodType( Byte.class, arr4 );
    }

    private static byte unboxValueCall(Object arg) {
        CallSiteCell cell4 = CallSiteCell.cells.get( 4 );
        Object target4;
        if ( cell4 == null ) {
            try {
                cell4 = CallSiteCell
                        .keep( 4, CallSiteCell.site( bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                unboxValueType(), "" ), null );
            } catch ( LinkageError err ) {
                cell4 = CallSiteCell.keep( 4, null, err );
            }
        }
        try {
            target4 = cell4.get();
            return (byte)( (byte)( (CallSite) target4 ).getTarget()
                    .invokeExact( arg ) );
        } catch ( Throwable t ) {
            throw CallSiteCell.pass( t );
        }
    }

    private static MethodType unboxValueType() {
        Class<?>[] arr5 =
                {
                        Object.class
                };
        ;
        return MethodType.methodType( byte.class, arr5 );
    }

    private final static class CallSiteCell {
        final static AtomicReferenceArray<CallSiteCell> cells =
                new AtomicReferenceArray<CallSiteCell>( 5 );

        final Object value;

        final LinkageError error;

        CallSiteCell(Object cs, LinkageError err) {
            this.value = cs;
            this.error = err;
        }

        static CallSiteCell keep(int n, Object sta, LinkageError err) {
            CallSiteCell.cells.compareAndSet( n, null,
                    new CallSiteCell( sta, err ) );
            return CallSiteCell.cells.get( n );
        }

        Object get() {
            if ( this.error != null ) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bsm, Object... arguments) {
            try {
                Object result = bsm.invokeWithArguments( arguments );
                if ( !( result instanceof CallSite ) ) {
                    throw new ClassCastException();
                }
                if ( !( ( (CallSite) result ).getTarget().type() ).equals(
                        (MethodType) arguments[2] ) ) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch ( Error actual ) {
                throw (Error) actual;
            } catch ( Throwable cause ) {
                throw new BootstrapMethodError( cause );
            }
        }

        static Object constant(MethodHandle bsm, Object... arguments) {
            try {
                if ( bsm.type().parameterCount() < 2 ||
                        bsm.type().parameterType( 0 ) != MethodHandles.Lookup.class ) {
                    throw new BootstrapMethodError();
                }
                Object result = bsm.invokeWithArguments( arguments );
                return MethodHandles
                        .identity( (Class<?>) arguments[2] ).invoke( result );
            } catch ( Error actual ) {
                throw (Error) actual;
            } catch ( Throwable cause ) {
                throw new BootstrapMethodError( cause );
            }
        }

        static LinkageError failure(ReflectiveOperationException rfo) {
            if ( rfo.getCause() instanceof LinkageError ) {
                return (LinkageError) rfo.getCause();
            }
            LinkageError result =
                    new IncompatibleClassChangeError( rfo.getMessage() );
            if ( rfo instanceof IllegalAccessException ) {
                result = new IllegalAccessError( rfo.getMessage() );
            }
            if ( rfo instanceof NoSuchMethodException ) {
                result = new NoSuchMethodError( rfo.getMessage() );
            }
            if ( rfo instanceof NoSuchFieldException ) {
                result = new NoSuchFieldError( rfo.getMessage() );
            }
            result.initCause( rfo.getCause() == null ? rfo : rfo.getCause() );
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
