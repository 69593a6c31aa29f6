/*
 * Adapts a primitive byte-keyed, int-valued map (held in the public field map as an e_2) to the
 * java.util.Map interface. Each Map call unboxes its arguments, forwards to the wrapped map and
 * boxes the result back. The box and unbox steps run through method handles that are linked
 * lazily. Each handle is resolved once by a bootstrap that decodes its target from the call-site
 * name and an extra string. The handle, or the LinkageError raised while linking it, is then
 * cached in a shared atomic slot. Serialization writes a version byte followed by the wrapped map.
 */
package gnu.trove.charshort;

import gnu.trove.a.r;
import gnu.trove.f.e_2;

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
 * Wrapper class to make a map appear as a naive java.util.Map.
 */
public class ByteIntMapDecorator extends AbstractMap
        implements Externalizable, Cloneable, Map {
    static final long SERIAL_VERSION = 1L;

    /** The wrapped primitive map */
    public e_2 map;


    /**
     * Creates a wrapper that decorates the specified primitive map.
     *
     * @param map the <tt>TByteIntMap</tt> to wrap.
     */
    public ByteIntMapDecorator( e_2 map ) {
        super();
        // Stores the caller's reference itself, so changes made through either this decorator or
        // the original map are visible through both.
        this.map = map;
    }


    /**
     * Creates a wrapper with no map set yet; the map is filled in
     * when the object is deserialized.
     */
    public ByteIntMapDecorator() {
        super();
    }


    /**
     * Returns a reference to the map wrapped by this decorator.
     *
     * @return the wrapped <tt>TByteIntMap</tt> instance.
     */
    public e_2 getMap() {
        return map;
    }


    /**
     * Inserts a key/value pair into the map.
     *
     * @param key The key as a primitive <tt>byte</tt> value.
     * @param value The value as a primitive <tt>int</tt> value.
     * @return the previous value associated with <tt>key</tt>,
     * or null if none was found.
     */
    public Integer putValue( Byte key, Integer value ) {
        // A null key is replaced by whatever map.a() returns, so null and that key address the
        // same entry.
        byte k;
        if (key == null)
            k = map.a();
        else
            k = unboxKey( key );

        int v;
        // A null value is likewise replaced by map.b(), the same value that the result check below
        // treats as no mapping.
        if (value == null)
            v = map.b();
        else
            v = unboxValue( value );

        int retval = map.a( k, v );
        // Any previous value equal to map.b() is reported as null, so a stored value equal to it
        // cannot be told apart from no previous mapping.
        if (retval == map.b()) {
            return null;
        }
        return boxValue( retval );
    }


    /**
     * Retrieves the value for <tt>key</tt>
     *
     * @param key Should be <tt>Byte</tt>. If the type
     * is not correct, null is returned.
     *
     * @return the value of <tt>key</tt> or null if no such mapping exists.
     */
    public Integer getValue( Object key ) {
        byte k;
        if (key == null)
            k = map.a();
        else if (!( key instanceof Byte)) {
            return null;
        } else {
            k = unboxKey( key );
        }

        // The int is boxed only when it differs from map.b(); a stored value equal to map.b()
        // reads as missing.
        int v = map.b( k );
        if (v == map.b()) {
            return null;
        } else {
            return boxValue( v );
        }
    }


    /**
     * Empties the map.
     */
    public void clear() {
        this.map.clear();
    }


    /**
     * Removes the mapping associated with <tt>key</tt> from the map.
     *
     * @param key Should be <tt>Byte</tt>. If the type is
     * not correct, null is returned.
     *
     * @return the previous value or null if no such mapping existed.
     */
    public Integer removeValue( Object key ) {
        byte k;
        if (key == null)
            k = map.a();
        else if (!( key instanceof Byte)) {
            return null;
        } else {
            k = unboxKey( key );
        }

        // The result of map.q_ goes through the same map.b() comparison as getValue, so removing a
        // key whose value equals map.b() also returns null.
        int v = map.q_( k );
        if (v == map.b()) {
            return null;
        } else {
            return boxValue( v );
        }
    }


    /**
     * Each call builds a new r around this decorator rather than caching one.
     */
    public Set<Entry<Byte,Integer>> entrySet() {
        return new r( this );
    }


    public boolean containsValue( Object val ) {
        // Both null and non-Integer arguments fail the instanceof test and give false without
        // querying the wrapped map.
        return ( val instanceof Integer) ? map.a( unboxValue( val ) ) : false;
    }


    public boolean containsKey( Object key ) {
        // A null key is looked up as map.a(), matching how putValue stores null keys.
        if (key == null)
            return map.r_( map.a() );
        else
            return ( key instanceof Byte) ? map.r_( unboxKey( key ) ) : false;
    }


    public int size() {
        return this.map.size();
    }


    public boolean isEmpty() {
        // Goes through size(), so a subclass that overrides size() also changes isEmpty().
        return size() == 0;
    }


    public void putAll( Map map ) {
        // The parameter shadows the field, so map here is the source map, not the wrapped one.
        Iterator iter = map.entrySet().iterator();
        int expectation = map.size();
        // Copies exactly map.size() entries from the iterator. A non-Byte key or non-Integer value
        // fails the casts with ClassCastException, and entries copied before it stay in the
        // wrapped map.
        while (expectation-- > 0) {
            Entry entry = (Entry) iter.next();
            this.putValue((Byte) entry.getKey(), (Integer) entry.getValue());
        }
    }


    /** Box a primitive map-type <tt>byte</tt> value. */
    protected Byte boxKey( byte key ) {
        // Delegates to boxKeyCall, which links its handle on first use.
        return boxKeyCall(key);
    }


    /** Unbox a boxed map-type <tt>Byte</tt> value. */
    protected byte unboxKey( Object o ) {
        // The cast throws ClassCastException for non-Byte input before any handle is invoked.
        return unboxKeyCall((Byte) o);
    }


    /** Box a primitive map-type <tt>int</tt> value. */
    protected Integer boxValue( int value ) {
        return boxValueCall(value);
    }


    /** Unbox a boxed map-type <tt>Integer</tt> value. */
    protected int unboxValue( Object o ) {
        // The cast throws ClassCastException for non-Integer input before any handle is invoked.
        return unboxValueCall((Integer) o);
    }


    /** Sets up the actual map object when being deserialized. */
    public void readExternal(
            ObjectInput in )
    throws IOException, ClassNotFoundException
    {
        // VERSION (unused)
        in.readByte();

        // MAP
        this.map = ( e_2 ) in.readObject();
    }


    /** Saves the state of the map object being wrapped. */
    public void writeExternal(
            ObjectOutput out )
    throws IOException
    {
        // VERSION
        out.writeByte( 0 );

        // MAP
        out.writeObject( this.map );
    }

    // Routes Map.remove() through the primitive map
    public Object remove( Object key ) {
        // Both remove and removeValue return null when no mapping existed or the key is not a
        // Byte.
        return this.removeValue( key );
    }


    // Routes Map.put() through the primitive map
    public Object put( Object key, Object value ) {
        // Casts fail with ClassCastException before the wrapped map is changed if the key is not a
        // Byte or the value not an Integer.
        return this.putValue((Byte) key, (Integer) value);
    }


    // Routes Map.get() through the primitive map
    public Object get( Object key ) {
        return this.getValue( key );
    }


    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String info) {
        // The loop body runs once. On success it returns a call site; any exception leaves done at
        // 2, so the loop exits and BootstrapMethodError is thrown.
        int done = 0;
        Exception failure = null;
        while (done == 0) {
            MethodHandle handle;
            try {
                done = 2;
                int s0 = 0;
                int s1 = 0;
                int s2 = 0;
                int s3 = 0;
                // the call-site name supplies the key, the extra argument the encoded target
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                // Packs the first eight name characters into four ints, two per int, with the
                // odd-indexed character in the high 16 bits.
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                char[] target = info.toCharArray();
                int length = target.length;
                for (int pos = 0; pos < length; pos++) {
                    // At every eighth character the four state words are re-mixed for 48 rounds.
                    // The key word used in each round is key[round % 4], so all four key ints feed
                    // each block.
                    if (pos % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            s1 += s0 + (s0 << 6 ^ s0 >> 8) + (key[round % 4] + round);
                            s0 += s1 + (s1 << 6 ^ s1 >> 8) + (key[round % 4] + round);
                            s3 += s2 + (s2 << 6 ^ s2 >> 8) + (key[round % 4] + round);
                            s2 += s3 + (s3 << 6 ^ s3 >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Each character is XORed with 16 bits of one state word. Even positions use
                    // the upper half of s0 or s2, and odd positions the low 16 bits that the char
                    // cast keeps from s1 or s3.
                    switch (pos % 8) {
                        case 0:
                            target[pos] = (char) (s0 >> 16 ^ target[pos]);
                            break;
                        case 1:
                            target[pos] = (char) (s1 ^ target[pos]);
                            break;
                        case 2:
                            target[pos] = (char) (s2 >> 16 ^ target[pos]);
                            break;
                        case 3:
                            target[pos] = (char) (s3 ^ target[pos]);
                            break;
                        case 4:
                            target[pos] = (char) (s0 >> 16 ^ target[pos]);
                            break;
                        case 5:
                            target[pos] = (char) (s1 ^ target[pos]);
                            break;
                        case 6:
                            target[pos] = (char) (s2 >> 16 ^ target[pos]);
                            break;
                        case 7:
                            target[pos] = (char) (s3 ^ target[pos]);
                            break;
                        default:
                            break;
                    }
                }
                // The decoded chars have this layout: target[1] gives the class-name length, and
                // the class name starts at index 2. For example, if target[1] is 5, the class name
                // is chars 2 to 6 and the method-name length is at index 7. The name then starts
                // at index 8, and with a name length of 3 the descriptor runs from index 11 to the
                // end.
                Class owner = Class.forName(new String(target, 2, target[1]));
                MethodHandle found;
                // the first char holds the invoke opcode; 0xB8 is invokestatic
                switch (target[0]) {
                    case '\u00b8':
                        found = lookup.findStatic(owner, new String(target, target[1] + 3, target[target[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(target, target[1] + target[target[1] + 2] + 3,
                                target.length - (target[1] + target[target[1] + 2] + 3)), ByteIntMapDecorator.class.getClassLoader()));
                        break;
                    // Any opcode char other than the invokestatic one resolves an instance method,
                    // whose receiver becomes the handle's first parameter.
                    default:
                        found = lookup.findVirtual(owner, new String(target, target[1] + 3, target[target[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(target, target[1] + target[target[1] + 2] + 3,
                                target.length - (target[1] + target[target[1] + 2] + 3)), ByteIntMapDecorator.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the exact call-site type, throwing if the
                // types cannot be converted.
                handle = found.asType(type);
            } catch (Exception e) {
                failure = e;
                continue;
            }
            // A ConstantCallSite fixes the target for good, so each slot's handle is resolved only
            // once.
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    private static Byte boxKeyCall(byte p0) {
      // Slot 0 caches the linked call site, or its linking error, for key boxing.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", boxKeyType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            // The error is cached, so every later call rethrows the same LinkageError without
            // retrying the link.
            linked = Linkage.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact needs the call type to match the site type exactly, so the parameter type
         // and the (Byte) cast must agree with boxKeyType.
         return (Byte)((CallSite)linked.get()).getTarget().invokeExact(p0);
      } catch (Throwable thrown) {
         // Rethrows whatever the target threw unchanged, including checked exceptions, without
         // wrapping.
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            // Slot 1 holds a handle to a static method of this class with bootstrapType's
            // signature; it is shared by all four call helpers.
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ByteIntMapDecorator.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            // A reflective failure is converted into the matching LinkageError before caching, so
            // get() can rethrow it as an Error.
            linked = Linkage.keep(1, (Object)null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
   }

   private static MethodType boxKeyType() {
      return MethodType.methodType(Byte.class, new Class[]{Byte.TYPE});
   }

   /**
    * The parameter is declared Object, so the invocation type is (Object)byte, matching
    * unboxKeyType.
    */
   private static byte unboxKeyCall(Object p0) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", unboxKeyType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, (Object)null, error);
         }
      }

      try {
         // Slot 2 serves key unboxing; changing the (byte) cast or the parameter type breaks the
         // invokeExact match.
         return (byte)((CallSite)linked.get()).getTarget().invokeExact(p0);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType unboxKeyType() {
      return MethodType.methodType(Byte.TYPE, new Class[]{Object.class});
   }

   private static Integer boxValueCall(int p0) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", boxValueType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, (Object)null, error);
         }
      }

      try {
         // Slot 3 serves value boxing, and the (Integer) cast fixes the return type that
         // invokeExact checks.
         return (Integer)((CallSite)linked.get()).getTarget().invokeExact(p0);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType boxValueType() {
      return MethodType.methodType(Integer.class, new Class[]{Integer.TYPE});
   }

   private static int unboxValueCall(Object p0) {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", unboxValueType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, (Object)null, error);
         }
      }

      try {
         // Slot 4 serves value unboxing with invocation type (Object)int.
         return (int)((CallSite)linked.get()).getTarget().invokeExact(p0);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType unboxValueType() {
      return MethodType.methodType(Integer.TYPE, new Class[]{Object.class});
   }

   /**
    * Holds one resolved object or one LinkageError per slot. The five cells are indexed 0, 2, 3
    * and 4 for the box and unbox helpers and 1 for the bootstrap handle.
    */
   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // Only the first stored result for a cell is kept. A thread that loses the race discards
         // its own result and returns the one already stored, so all callers share a single
         // outcome.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A cached failure is thrown again on every access rather than returning null.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            // Checks both that the bootstrap returned a CallSite and that its target type equals
            // the requested MethodType in arguments[2].
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Requires a bootstrap taking at least two parameters with a Lookup first. Its result
            // is passed through an identity handle for the class in arguments[2], which casts it
            // to that type.
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError already present as the cause is returned as it is.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            // The later checks overwrite earlier choices, so the most specific matching error
            // wins, with IncompatibleClassChangeError as the fallback.
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // The new error's cause is the original cause if there is one, otherwise the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // T is inferred as RuntimeException at each call site, so checked throwables are rethrown
         // without being declared. The RuntimeException return type only lets callers write throw
         // so the compiler sees the path end.
         throw (T) thrown;
      }
   }
}
