package gnu.trove.a;

import gnu.trove.f.ak;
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
 * Wrapper class to make a short-Object map conform to the <tt>java.util.Map</tt>
 * API. This class decorates the underlying short-Object map and translates
 * the primitive-key API into a Short-based API.
 */
public class ed<V> extends AbstractMap
    implements Externalizable, Cloneable, Map
{
    static final long a = 1L;

    /** the wrapped primitive map */
    protected ak<V> b;


    /**
     * Creates an empty wrapper, used for externalization.
     */
    public ed() {
    }

    /**
     * Creates a wrapper that decorates the specified primitive map.
     *
     * @param map the primitive map to wrap.
     */
    public ed( ak<V> map ) {
        super();
        this.b = map;
    }


    /**
     * Returns a reference to the map wrapped by this adapter class.
     */
    public ak<V> a() {
        return b;
    }


    /**
     * Inserts a key/value pair into the map.
     *
     * @param key a <code>Short</code> value
     * @param value a <code>V</code> value
     * @return the previous value associated with <tt>key</tt>,
     * or null if none was found.
     */
    public V a( Short key, V value ) {
        short k;

        if ( key == null ) {
            k = b.ef_();
        } else {
          k = a(key);
        }

        return b.a( k, value );
    }


    /**
     * Retrieves the value for <tt>key</tt>
     *
     * @param key a <code>Object</code> value
     * @return the value of <tt>key</tt> or null if no such mapping exists.
     */
    public V get( Object key ) {
        short k;

        if ( key != null ) {
          if ( key instanceof Short ) {
            k = a( ( Short ) key );
          } else {
              return null;
          }
        } else {
            k = b.ef_();
        }
        return b.b( k );
    }


    /**
     * Empties the map.
     *
     */
    public void clear() {
        this.b.clear();
    }


    /**
     * Deletes a key/value pair from the map.
     *
     * @param key an <code>Object</code> value
     * @return the removed value, or null if no mapping for <tt>key</tt> existed
     */
    public V remove( Object key ) {
        short k;

        if (key != null) {
          if (key instanceof Short) {
              k = a((Short)key);
          } else {
              return null;
          }
        } else {
            k = b.ef_();
        }

        return b.c(k);
    }


    /**
     * Returns a Set view of the entries contained in this map.
     *
     * @return a java.util.Set view of the entries contained in this map.
     */
    public Set<Map.Entry<Short,V>> entrySet() {
        return new ee( this );
    }


    /**
     * checks for the presence of <tt>val</tt> in the values of the map.
     *
     * 
     * @return a <code>boolean</code> value
     */
    public boolean containsValue( Object val ) {
        return b.a(val);
    }


    /**
     * checks for the present of <tt>key</tt> in the keys of the map.
     *
     * 
     * @return a <code>boolean</code> value
     */
    public boolean containsKey( Object key ) {
        if (key == null) return b.y_(b.ef_());
        return key instanceof Short && b.y_(unboxKeySite((Short)key));
    }


    /**
     * Returns the number of entries in the map.
     *
     * @return the number of entries in the map.
     */
    public int size() {
        return b.size();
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
     * Copies all of the mappings from the specified map to this map
     *
     * @param map The map to copy from
     */
    public void putAll( Map map ) {
        Iterator      entries = map.entrySet().iterator();
        for ( int i = map.size(); i-- > 0; ) {
            Map.Entry     entry =  ( Map.Entry ) entries.next();
            this.a(( Short ) entry.getKey(), ( V ) entry.getValue() );
        }
    }


    /**
     * Utility method to wrap a primitive key in Short form.
     *
     * @param k a primitive <code>short</code> value
     * @return a <code>Short</code> value
     */
    protected Short a( short k ) {
        return boxKeySite(k);
    }

    protected short a( Short key ) {
        return unboxKeyAt(key);
    }


    ////////////////////////////////////////////////////////////////////////////
    // Externalization

    public void readExternal( ObjectInput in )
            throws IOException, ClassNotFoundException {

        // VERSION
        in.readByte();

        // MAP
        b = ( ak<V>) in.readObject();
    }

    public void writeExternal( ObjectOutput out ) throws IOException {
        
        // VERSION
        out.writeByte( 0 );

        // MAP
        out.writeObject( b );
    }


    /**
     * Inserts a key/value pair into the map.
     *
     * @param key a <code>Object</code> value
     * @param value a <code>Object</code> value
     * @return the previous value associated with <tt>key</tt>,
     * or null if none was found.
     * @throws ClassCastException if a class cast exception occurs during the method call
     */
    public Object put(Object key, Object value) {
        return a((Short) key, (V)value);
    }

    /**
     * Decodes the method reference packed into <tt>info</tt>, keyed by <tt>name</tt>,
     * and binds it to a constant call site.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type, String info) {
        try {
            int[] salt = new int[4];
            char[] saltChars = name.toCharArray();
            salt[0] = ((int) saltChars[0]) | ((int) saltChars[1] << 16);
            salt[1] = ((int) saltChars[2]) | ((int) saltChars[3] << 16);
            salt[2] = ((int) saltChars[4]) | ((int) saltChars[5] << 16);
            salt[3] = ((int) saltChars[6]) | ((int) saltChars[7] << 16);
            int word0 = 0;
            int word1 = 0;
            int word2 = 0;
            int word3 = 0;
            char[] encryptedChars = info.toCharArray();
            for (int i = 0; i < encryptedChars.length; i++)
            {
                if ((i % 8) == 0)
                {
                    for (int j = 0; j <= 47; j++)
                    {
                        word1 += word0 + (word0 << 6 ^ word0 >> 8) + (salt[j % 4] + j);
                        word0 += word1 + (word1 << 6 ^ word1 >> 8) + (salt[j % 4] + j);
                        word3 += word2 + (word2 << 6 ^ word2 >> 8) + (salt[j % 4] + j);
                        word2 += word3 + (word3 << 6 ^ word3 >> 8) + (salt[j % 4] + j);
                    }
                }
                switch (i % 8) {
                    case 0:
                        encryptedChars[i] ^= word0 >> 16;
                        break;
                    case 1:
                        encryptedChars[i] ^= word1;
                        break;
                    case 2:
                        encryptedChars[i] ^= word2 >> 16;
                        break;
                    case 3:
                        encryptedChars[i] ^= word3;
                        break;
                    case 4:
                        encryptedChars[i] ^= word0 >> 16;
                        break;
                    case 5:
                        encryptedChars[i] ^= word1;
                        break;
                    case 6:
                        encryptedChars[i] ^= word2 >> 16;
                        break;
                    case 7:
                        encryptedChars[i] ^= word3;
                        break;
                }
            }
            char[] chars = encryptedChars;
            String internalDescriptor = new String(chars, 2, chars[1]);
            Class<?> clazz = Class.forName(internalDescriptor);
            MethodHandle methodHandle;
            switch (chars[0]) {
                case 184:
                    methodHandle = caller.findStatic(clazz, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), ed.class.getClassLoader()));
                    break;
                default:
                    methodHandle = caller.findVirtual(clazz, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), ed.class.getClassLoader()));
                    break;
            }
            return new ConstantCallSite(methodHandle.asType(type));
        } catch (Exception ex) {
            throw new BootstrapMethodError();
        }
    }
    private static short unboxKeySite(Object key) {
        CallSiteLinker cell;
        cell = (CallSiteLinker) CallSiteLinker.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(0, CallSiteLinker.site(ed.bootstrapHandle(), MethodHandles.lookup(), "", ed.unboxType(), ""), null);
            } catch (LinkageError th) {
                cell = CallSiteLinker.keep(0, null, th);
            }
        }
        try {
            return (short) ((CallSite) cell.get()).getTarget().invokeExact(key);
        } catch (Throwable th) {
            throw CallSiteLinker.pass(th);
        }
    }
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker cell;
        cell = (CallSiteLinker) CallSiteLinker.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ed.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError th) {
                cell = CallSiteLinker.keep(1, null, th);
            }
        }
        return (MethodHandle) cell.get();
    }
    private static MethodType bootstrapType() {
        Class<?>[] args = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return (MethodType.methodType(Object.class, args));
    }
    private static MethodType unboxType() {
        Class<?>[] args = new Class<?>[]{Object.class};
        return (MethodType.methodType(short.class, args));
    }
    private static Short boxKeySite(short key) {
        CallSiteLinker cell;
        cell = (CallSiteLinker) CallSiteLinker.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(2, CallSiteLinker.site(ed.bootstrapHandle(), MethodHandles.lookup(), "", ed.boxType(), ""), null);
            } catch (LinkageError th) {
                cell = CallSiteLinker.keep(2, null, th);
            }
        }
        try {
            return (Short) ((CallSite) cell.get()).getTarget().invokeExact(key);
        } catch (Throwable th) {
            throw CallSiteLinker.pass(th);
        }
    }
    private static MethodType boxType() {
        Class<?>[] args = new Class<?>[]{short.class};
        return (MethodType.methodType(Short.class, args));
    }
    private static short unboxKeyAt(Object key) {
        CallSiteLinker cell;
        cell = (CallSiteLinker) CallSiteLinker.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(3, CallSiteLinker.site(ed.bootstrapHandle(), MethodHandles.lookup(), "", ed.unboxType(), ""), null);
            } catch (LinkageError th) {
                cell = CallSiteLinker.keep(3, null, th);
            }
        }
        try {
            return (short) ((CallSite) cell.get()).getTarget().invokeExact(key);
        } catch (Throwable th) {
            throw CallSiteLinker.pass(th);
        }
    }
    private static final class CallSiteLinker
    {
        static final AtomicReferenceArray<CallSiteLinker> cells;

        final Object value;

        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int i, Object obj, LinkageError th)
        {
            cells.compareAndSet(i, null, new CallSiteLinker(obj, th));
            return (CallSiteLinker) cells.get(i);
        }

        Object get()
        {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle factory, Object... args)
        {
            try {
                Object obj = factory.invokeWithArguments(args);
                if (!(obj instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) obj).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return obj;
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object constant(MethodHandle factory, Object... args)
        {
            try {
                if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) 
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(factory.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static LinkageError failure(ReflectiveOperationException e)
        {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError ret  = new IncompatibleClassChangeError(e.getMessage());
            ret = e instanceof IllegalAccessException ? new IllegalAccessError(e.getMessage()) : ret;
            ret = e instanceof NoSuchMethodException ? new NoSuchMethodError(e.getMessage()) : ret;
            ret = e instanceof NoSuchFieldException ? new NoSuchFieldError(e.getMessage()) : ret;
            ret.initCause(e.getCause() == null ? e : e.getCause());
            return ret;
        }

        @SuppressWarnings ("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T
        {
            throw (T) th;
        }

        static
        {
            cells = new AtomicReferenceArray<CallSiteLinker>(4);
        }
    }
}
