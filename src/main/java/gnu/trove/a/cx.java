package gnu.trove.a;

import gnu.trove.f.P;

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

public class cx extends AbstractMap
    implements Externalizable, Cloneable, Map
{

    static final long a = 1L;

    /** the wrapped primitive map */
    protected P b;

    public cx() {}

    /**
     * Creates a wrapper that delegates to the specified P.
     */
    public cx( P map )
    {
        super();
        this.b = map;
    }

    /**
     * Returns the P wrapped by this Map.
     */
    public P a()
    { return this.b; }

    /**
     * Inserts a key/value pair into the map.
     *
     * @param key a <code>Long</code> value
     * @param value a <code>Character</code> value
     * @return the previous value associated with <tt>key</tt>,
     * or null if none was found.
     */
    public Character a( Long key, Character value )
    {
        long k;
        if ( key == null ) {
            k = b.a() ;
        }
        else {
            k = c( key );
        }
        char v;
        if ( value == null ) {
            v = b.b() ;
        }
        else {
            v = d( value );
        }
        char retval = this.b.a( k, v );
	if ( retval == this.b.b()  )
	    return null;
	return a( retval );
    }

    /**
     * Retrieves the value for <tt>key</tt>
     *
     * @param key a <code>Long</code> value
     * @return the value of <tt>key</tt> or null if no such mapping exists.
     */
    public Character a( Object key )
    {
        long k ;
        if ( key != null ) {
            if ( ! ( key instanceof Long ) ) {
                return null;
            }
            k = c( key );
        } else {
            k = b.a();
        }
        char v = this.b.b( k  );
	if ( v == this.b.b() )
	    return null;
	return a( v );
    }

    /**
     * Deletes a key/value pair from the map.
     *
     * @param key an <code>Long</code> value
     * @return the removed value, or null if no mapping for <tt>key</tt> existed
     */
    public Character b( Object key )
    {
        long k;
        if ( key != null ) {
            if ( ! ( key instanceof Long ) ) {
                return null;
            }
            k = c( key );
        } else {
            k = b.a();
        }
        char v = b.e_( k );
        if ( v == b.b() ) {
            return null;
        }
        return a( v );
    }

    /**
     * Empties the map.
     *
     */
    public void clear()
    {
        this.b.clear();
    }

    /**
     * Returns a Set view on the entries of the map.
     *
     * @return a <code>Set</code> value
     */
    public Set<Entry<Long, Character>> entrySet()
    {
        return new cy( this );
    }

    /**
     * Checks for the presence of <tt>val</tt> in the values of the map.
     *
     * @param val a <code>Character</code> value
     * @return a <code>boolean</code> value
     */
    public boolean containsValue( Object val )
    {
        if ( ! ( val instanceof Character ) ) {
            return false;
        }
        return this.b.a( d( val ) );
    }

    /**
     * Checks for the present of <tt>key</tt> in the keys of the map.
     *
     * @param key a <code>Long</code> value
     * @return a <code>boolean</code> value
     */
    public boolean containsKey( Object key )
    {
        if ( key != null ) {
            return key instanceof Long && this.b.f_( c( key ) );
        }
        // special case null key
        return this.b.f_( b.a() ) ;
    }

    /**
     * Returns the number of entries in the map.
     *
     * @return the map's size.
     */
    public int size()
    {
        return this.b.size();
    }

    /**
     * Indicates whether map has any entries.
     *
     * @return true if the map is empty
     */
    public boolean isEmpty()
    {
        return size() == 0;
    }

    /**
     * Copies the key/value mappings in <tt>map</tt> into this map.
     *
     * @param map a <code>Map</code> value
     */
    public void putAll( Map map )
    {
        Iterator it = map.entrySet().iterator();
        for ( int i = map.size(); i-- > 0; ) {
            Map.Entry e = ( Map.Entry ) it.next();
            this.a( ( Long ) e.getKey(), ( Character ) e.getValue() );
        }
    }

    protected Long a( long k ) {
        return linkBoxKey( k );
    }

    // A key that is not a Long fails here with a ClassCastException.
    protected long c( Object k ) {
        return linkUnboxKey( ( Long ) k );
    }

    protected Character a( char v ) {
        return linkBoxValue( v );
    }

    protected char d( Object v ) {
        return linkUnboxValue( ( Character ) v );
    }

    /**
     * Reads the map from the given stream.
     */
    public void readExternal( ObjectInput in )
        throws IOException, ClassNotFoundException
    {
        // VERSION
        in.readByte();

        // MAP
        this.b = ( P ) in.readObject();
    }

    /**
     * Writes the map to the given stream.
     *
     */
    public void writeExternal( ObjectOutput out )
        throws IOException
    {
        // VERSION
        out.writeByte( 0 );

        // MAP
        out.writeObject( this.b );
    }

    public Object remove( Object key )
    { return b( key ); }

    public Object put( Object key, Object value )
    { return a( ( Long ) key, ( Character ) value ); }

    public Object get( Object key )
    { return a( key ); }

    // Decodes the target owner, method name and descriptor from magic, keyed by name,
    // and binds a constant call site to it. A failure is not retried.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String magic) {
      boolean retry = true;
      Exception re = null;
      while (retry) {
        retry = false;
        try {
          char[] chars = magic.toCharArray();
          int[] v0v1 = {0, 0};
          int[] v2v3 = {0, 0};
          int[] keys = new int[4];
          keys[0] = name.charAt(1) << 16 | name.charAt(0);
          keys[1] = name.charAt(3) << 16 | name.charAt(2);
          keys[2] = name.charAt(5) << 16 | name.charAt(4);
          keys[3] = name.charAt(7) << 16 | name.charAt(6);
          for (int i = 0, len = chars.length; i < len; i++) {
            if (i % 8 == 0) {
              for (int j = 0; j <= 47; j++) {
                v0v1[1] += v0v1[0] + ((v0v1[0] << 6) ^ (v0v1[0] >> 8)) + (keys[j % 4] + j);
                v0v1[0] += v0v1[1] + ((v0v1[1] << 6) ^ (v0v1[1] >> 8)) + (keys[j % 4] + j);
                v2v3[1] += v2v3[0] + ((v2v3[0] << 6) ^ (v2v3[0] >> 8)) + (keys[j % 4] + j);
                v2v3[0] += v2v3[1] + ((v2v3[1] << 6) ^ (v2v3[1] >> 8)) + (keys[j % 4] + j);
              }
            }
            switch (i % 8) {
              case 0:
                chars[i] ^= v0v1[0] >> 16;
                break;
              case 1:
                chars[i] ^= v0v1[1];
                break;
              case 2:
                chars[i] ^= v2v3[0] >> 16;
                break;
              case 3:
                chars[i] ^= v2v3[1];
                break;
              case 4:
                chars[i] ^= v0v1[0] >> 16;
                break;
              case 5:
                chars[i] ^= v0v1[1];
                break;
              case 6:
                chars[i] ^= v2v3[0] >> 16;
                break;
              case 7:
                chars[i] ^= v2v3[1];
                break;
            }
          }
          int p = 0;
          String owner = new String(chars, 2, chars[1]);
          Class<?> cls = Class.forName(owner);
          MethodHandle handle = null;
          switch (chars[p]) {
            case 184:
              handle = lookup.findStatic(
                  cls,
                  new String(chars, 3 + chars[1], chars[2 + chars[1]]),
                  MethodType.fromMethodDescriptorString(
                      new String(
                          chars,
                          1 + chars[1] + chars[2 + chars[1]] + 2,
                          chars.length - (1 + chars[1] + chars[2 + chars[1]] + 2)),
                      cx.class.getClassLoader()));
              break;
            default:
              handle = lookup.findVirtual(
                  cls,
                  new String(chars, 3 + chars[1], chars[2 + chars[1]]),
                  MethodType.fromMethodDescriptorString(
                      new String(
                          chars,
                          1 + chars[1] + chars[2 + chars[1]] + 2,
                          chars.length - (1 + chars[1] + chars[2 + chars[1]] + 2)),
                      cx.class.getClassLoader()));
              break;
          }
          handle = handle.asType(type);
          return new ConstantCallSite(handle);
        } catch (Exception e) {
          re = e;
        }
      }
      throw new BootstrapMethodError();
    }


    // Links call site 0 on first use and invokes it.
    private static Long linkBoxKey(long k) {
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) {
          try {
            linker = CallSiteLinker.keep(0, CallSiteLinker.site(
                linkHandle(),
                MethodHandles.lookup(),
                "",
                boxKeyType(),
                ""), null);
          } catch (LinkageError e) {
            linker = CallSiteLinker.keep(0, null, e);
          }
        }
        try {
          return (Long) ((CallSite) linker.get()).getTarget().invokeExact(k);
        } catch (Throwable t) {
          throw CallSiteLinker.<RuntimeException>pass(t);
        }
      }

      // Looks up the bootstrap method once and caches it.
      private static MethodHandle linkHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
          try {
            MethodHandle mh = MethodHandles.lookup().findStatic(
                cx.class,
                "",
                linkType());
            linker = CallSiteLinker.keep(1, mh, null);
          } catch (ReflectiveOperationException e) {
            linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
          } catch (LinkageError e) {
            linker = CallSiteLinker.keep(1, null, e);
          }
        }
        return (MethodHandle) linker.get();
      }

      private static MethodType linkType() {
        Class<?>[] plist = {
              MethodHandles.Lookup.class,
              String.class,
              MethodType.class,
              String.class
        };
        return MethodType.methodType(
            Object.class,
            plist
        );
      }

      private static MethodType boxKeyType() {
        Class<?>[] plist = {
              long.class
        };
        return MethodType.methodType(
            Long.class,
            plist
        );
      }

    // Links call site 2 on first use and invokes it.
    private static long linkUnboxKey(Object k) {
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null) {
          try {
            linker = CallSiteLinker.keep(2, CallSiteLinker.site(
                linkHandle(),
                MethodHandles.lookup(),
                "",
                unboxKeyType(),
                ""), null);
          } catch (LinkageError e) {
            linker = CallSiteLinker.keep(2, null, e);
          }
        }
        try {
          return (long) ((CallSite) linker.get()).getTarget().invokeExact(k);
        } catch (Throwable t) {
          throw CallSiteLinker.<RuntimeException>pass(t);
        }
      }

      private static MethodType unboxKeyType() {
        Class<?>[] plist = {
              Object.class
        };
        return MethodType.methodType(
            long.class,
            plist
        );
      }

    // Links call site 3 on first use and invokes it.
    private static Character linkBoxValue(char v) {
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if (linker == null) {
          try {
            linker = CallSiteLinker.keep(3, CallSiteLinker.site(
                linkHandle(),
                MethodHandles.lookup(),
                "",
                boxValueType(),
                ""), null);
          } catch (LinkageError e) {
            linker = CallSiteLinker.keep(3, null, e);
          }
        }
        try {
          return (Character) ((CallSite) linker.get()).getTarget().invokeExact(v);
        } catch (Throwable t) {
          throw CallSiteLinker.<RuntimeException>pass(t);
        }
      }

      private static MethodType boxValueType() {
        Class<?>[] plist = {
              char.class
        };
        return MethodType.methodType(
            Character.class,
            plist
        );
      }

    // Links call site 4 on first use and invokes it.
    private static char linkUnboxValue(Object v) {
        CallSiteLinker linker = CallSiteLinker.cells.get(4);
        if (linker == null) {
          try {
            linker = CallSiteLinker.keep(4, CallSiteLinker.site(
                linkHandle(),
                MethodHandles.lookup(),
                "",
                unboxValueType(),
                ""), null);
          } catch (LinkageError e) {
            linker = CallSiteLinker.keep(4, null, e);
          }
        }
        try {
          return (char) ((CallSite) linker.get()).getTarget().invokeExact(v);
        } catch (Throwable t) {
          throw CallSiteLinker.<RuntimeException>pass(t);
        }
      }

      private static MethodType unboxValueType() {
        Class<?>[] plist = {
              Object.class
        };
        return MethodType.methodType(
            char.class,
            plist
        );
      }
  // Caches a linked value or the linkage error per call site slot.
  private final static class CallSiteLinker {
    final Object value;
    final LinkageError error;
    static final AtomicReferenceArray<CallSiteLinker> cells =
      new AtomicReferenceArray<>(5);
    CallSiteLinker(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    static CallSiteLinker keep(
      int cell, Object value, LinkageError error) {
      CallSiteLinker ret = new CallSiteLinker(value, error);
      cells.compareAndSet(cell, null, ret);
      return cells.get(cell);
    }
    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (result instanceof CallSite) {
          if (((CallSite) result).getTarget().type().equals(args[2])) {
            return result;
          } else {
            throw new WrongMethodTypeException();
          }
        } else {
          throw new ClassCastException();
        }
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        } else {
          return MethodHandles
              .identity((Class<?>) args[2])
              .invoke(bootstrap.invokeWithArguments(args));
        }
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) (e.getCause());
      } else {
        LinkageError err = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) {
          err = new IllegalAccessError(e.getMessage());
        }
        if (e instanceof NoSuchMethodException) {
          err = new NoSuchMethodError(e.getMessage());
        }
        if (e instanceof NoSuchFieldException) {
          err = new NoSuchFieldError(e.getMessage());
        }
        err.initCause(e.getCause() == null ? e : e.getCause());
        return err;
      }
    }
    static <T extends Throwable>
    RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
