/*
 * Presents a primitive char-to-short map, the field b, as a java.util.Map with Character keys and
 * Short values. Each Map method unboxes its arguments, calls the matching method of b and boxes
 * the answer. A null key or value stands for b.a() or b.b(), and a returned b.b() is read as no
 * entry. Boxing and unboxing go through four call sites that the bootstrap MS links on first use
 * and Linkage$ caches. Serialization writes a version byte followed by b.
 */
package gnu.trove.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ao extends java.util.AbstractMap implements java.io.Externalizable, java.lang.Cloneable, Map {
    static final long a = 1L;

    /**
     * Every method delegates to this map. After the no-argument constructor it stays null until
     * readExternal sets it.
     */
    public gnu.trove.f.p b;

    /**
     * Externalizable needs a public no-argument constructor: deserialization creates the object
     * with it and then calls readExternal.
     */
    public ao() {}

    public ao(gnu.trove.f.p b) {
        this.b = b;
    }

    public gnu.trove.f.p a() {
        return this.b;
    }

    public Short a(final Character key, final Short value) {
        // A null key is stored under b.a() and a null value as b.b(). The old value comes back as
        // null when b reports b.b(), so an entry that held b.b() looks the same as no entry.
        final char k = key == null ? b.a() : ((char) c( key));
        final short v = value == null ? b.b() : ((short) d( value));
        final short r = b.a(k, v);
        return r == b.b() ? null : a(r);
    }

    public Object put(Object key, Object value){
        // The raw casts throw ClassCastException for a key that is not a Character or a value that
        // is not a Short.
        return this.a((Character)key,(Short)value);
    }

    public Short a(Object key) {
        final char k;
        if ( key == null ) {
            k = b.a();
        } else {
            // Unlike put, this returns null for a key of another type instead of throwing, and
            // never reaches b.
            if ( !( key instanceof Character ) ) return null;
            k = (char) c( key );
        }
        final short v = b.b(k);
        // A stored value equal to b.b() is returned as null, the same as a missing key.
        return v == b.b() ? null : a(v);
    }

    public Object get(Object key){
        return this.a(key);
    }

    /**
     * {@inheritDoc}
     */
    public void clear() {
        b.clear();
    }

    public Short b(Object key) {
        final char k;
        if ( key == null ) {
            k = b.a();
        } else {
            if ( !( key instanceof Character ) ) return null;
            k = (char) c( key);
        }
        // Removal follows get's rules: a key of the wrong type gives null, and the result is null
        // when b.z_ reports b.b().
        final short r = b.z_(k);
        return r == b.b() ? null : a(r);
    }

    public Object remove(Object key){
        return this.b(key);
    }

    /**
     * {@inheritDoc}
     */
    public java.util.Set<Map.Entry<Character, Short>> entrySet() {
        return new ap(this);
    }

    /**
     * {@inheritDoc}
     */
    public boolean containsValue(Object value) {
        // The instanceof test runs first, so d never sees anything but a Short, and a null or any
        // other type gives false.
        return value instanceof Short && b.a(d(value));
    }

    /**
     * {@inheritDoc}
     */
    public boolean containsKey(Object key) {
        if ( key == null ) {
            // A null key is looked up as b.a(), the same key that put uses for null.
            return b.A_(b.a());
        } else {
            if ( !( key instanceof Character ) ) return false;
            final char k = (char) c(key);
            return b.A_(k);
        }
    }

    /**
     * {@inheritDoc}
     */
    public int size() {
        return b.size();
    }

    /**
     * {@inheritDoc}
     */
    public boolean isEmpty() {
        return this.size() == 0;
    }

    /**
     * {@inheritDoc}
     */
    public void putAll(Map map) {
        java.util.Iterator i = map.entrySet().iterator();
        // Counts down from map.size() and takes exactly that many entries from the iterator, each
        // through put's casts. A map with other key or value types throws ClassCastException
        // partway, and the entries already added stay.
        for ( int n = map.size(); n --> 0; ) {
            Entry entry = (Entry) i.next();
            a((Character) entry.getKey(), (Short) entry.getValue());
        }
    }

    /**
     * Boxed and primitive forms cross only through these four converters: a(char) uses slot 0, c
     * slot 2, a(short) slot 3 and d slot 4, while slot 1 holds the bootstrap handle.
     */
    protected Character a(final char k) {
        return site$0(k);
    }

    /**
     * The cast to Character happens before site$1, so any other type throws ClassCastException
     * before any linking.
     */
    protected char c(Object o) {
        return site$1((Character) o);
    }

    protected Short a(final short v) {
        return site$2(v);
    }

    protected short d(Object o) {
        return site$3((Short) o);
    }

    /**
     * {@inheritDoc}
     */
    public void readExternal(java.io.ObjectInput in) throws java.io.IOException, ClassNotFoundException {
        // The byte that writeExternal writes first must be consumed so that readObject lines up
        // with the map object.
        byte version = in.readByte();
        // The object read replaces b outright; anything that is not a gnu.trove.f.p fails the cast
        // with ClassCastException.
        b = (gnu.trove.f.p) in.readObject();
    }

    /**
     * {@inheritDoc}
     */
    public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
        // Writes version 0 and then b; readExternal reads in the same order, so the two must
        // change together.
        byte version = 0;
        out.writeByte(version);
        out.writeObject(b);
    }

    // Decodes the target class, member name and descriptor from the encoded text
    // with a key stream derived from the name, then binds the found method.
    private static Object MS(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        // state is set to 2 at the top of the try, so the body runs once. Success returns a call
        // site, and any exception is stored while continue leaves the loop for the
        // BootstrapMethodError below.
        int state = 0;
        Exception failure = null;
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                // The four accumulators start at zero on each call and carry over from block to
                // block, so the key stream depends only on the name and on the position in the
                // text.
                int first = 0;
                int second = 0;
                int third = 0;
                int fourth = 0;
                int[] keyWords = new int[4];
                char[] nameChars = name.toCharArray();
                // The name needs at least eight chars. Char 1 goes into the high half of
                // keyWords[0] and char 0 into the low half, and likewise for pairs 2-3, 4-5 and
                // 6-7. A shorter name fails with an index exception and so ends in
                // BootstrapMethodError.
                keyWords[0] = nameChars[1] << 16 | nameChars[0];
                keyWords[1] = nameChars[3] << 16 | nameChars[2];
                keyWords[2] = nameChars[5] << 16 | nameChars[4];
                keyWords[3] = nameChars[7] << 16 | nameChars[6];
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                for (int index = 0; index < length; index++) {
                    if (index % 8 == 0) {
                        // Before each block of eight chars, index 0 included, 48 rounds mix the
                        // accumulators. Each round adds keyWords[round % 4] + round, so round 5
                        // adds keyWords[1] + 5.
                        for (int round = 0; round <= 47; round++) {
                            second += first + (first << 6 ^ first >> 8) + (keyWords[round % 4] + round);
                            first += second + (second << 6 ^ second >> 8) + (keyWords[round % 4] + round);
                            fourth += third + (third << 6 ^ third >> 8) + (keyWords[round % 4] + round);
                            third += fourth + (fourth << 6 ^ fourth >> 8) + (keyWords[round % 4] + round);
                        }
                    }
                    // Within a block, indexes 0 and 4 are XORed with the high 16 bits of first and
                    // 2 and 6 with those of third. Indexes 1 and 5 use the low 16 bits of second
                    // and 3 and 7 those of fourth. Index 13 is position 5 of the second block, so
                    // it uses second.
                    switch (index % 8) {
                        case 0:
                            chars[index] = (char) (first >> 16 ^ chars[index]);
                            break;
                        case 1:
                            chars[index] = (char) (second ^ chars[index]);
                            break;
                        case 2:
                            chars[index] = (char) (third >> 16 ^ chars[index]);
                            break;
                        case 3:
                            chars[index] = (char) (fourth ^ chars[index]);
                            break;
                        case 4:
                            chars[index] = (char) (first >> 16 ^ chars[index]);
                            break;
                        case 5:
                            chars[index] = (char) (second ^ chars[index]);
                            break;
                        case 6:
                            chars[index] = (char) (third >> 16 ^ chars[index]);
                            break;
                        case 7:
                            chars[index] = (char) (fourth ^ chars[index]);
                            break;
                        default:
                            break;
                    }
                }
                // chars[1] is the class name length n, with the name at indexes 2 to n+1;
                // Class.forName resolves it through the class loader of ao, its caller.
                Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle target;
                // chars[n+2] is the member name length m, with the name starting at n+3, and the
                // text from n+m+3 to the end is parsed as a method descriptor with ao's class
                // loader. For n=10 and m=4 the name is at 13 to 16 and the descriptor starts at
                // 17.
                switch (chars[0]) {
                    // 0xB8 is the invokestatic opcode
                    case '\u00b8':
                        target = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), ao.class.getClassLoader()));
                        break;
                    // Any first char other than 0xB8 means a virtual method, found on owner with
                    // the same name and descriptor.
                    default:
                        target = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), ao.class.getClassLoader()));
                        break;
                }
                // asType fits the handle to the call site type; a conversion that cannot be made
                // throws and is handled like a failed lookup.
                handle = target.asType(type);
            } catch (Exception thrown) {
                failure = thrown;
                continue;
            }
            // A ConstantCallSite keeps this target for good, so the decoding runs once per linked
            // site.
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

   // Converts a char through a lazily linked call site.
   private static Character site$0(char value) {
      // On first use, slot 0 is linked through the bootstrap handle from handle$0 with a lookup on
      // ao, type$1 as the expected type and empty strings. A LinkageError is stored in the slot in
      // place of the site.
      Linkage$ linked = (Linkage$)Linkage$.cells.get(0);
      if(linked == null) {
         try {
            linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(0, (Object)null, error);
         }
      }

      try {
         // get rethrows a stored linkage error on every later call. Otherwise invokeExact needs
         // the exact (char) to Character type, which this call matches.
         return (Character)((CallSite)linked.get()).getTarget().invokeExact(value);
      } catch (Throwable thrown) {
         // pass rethrows the target's throwable as it is, checked ones included.
         throw Linkage$.<RuntimeException>pass(thrown);
      }
   }

   /**
    * Slot 1 caches the handle of ao's static bootstrap of type$0, the same (Lookup, String,
    * MethodType, String) to Object shape as MS. A ReflectiveOperationException is converted by
    * failure before it is cached.
    */
   private static MethodHandle handle$0() {
      Linkage$ linked = (Linkage$)Linkage$.cells.get(1);
      if(linked == null) {
         try {
            linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(ao.class, "", type$0()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage$.keep(1, (Object)null, Linkage$.failure(error));
         } catch (LinkageError error) {
            linked = Linkage$.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType type$0() {
      Class[] parameters = new Class[4];
      parameters[0] = MethodHandles.Lookup.class;
      parameters[1] = String.class;
      parameters[2] = MethodType.class;
      parameters[3] = String.class;
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType type$1() {
      Class[] parameters = new Class[1];
      parameters[0] = Character.TYPE;
      return MethodType.methodType(Character.class, parameters);
   }

   private static char site$1(Object value) {
      // Slot 2 is linked the same way as slot 0, with type$2, Object to char.
      Linkage$ linked = (Linkage$)Linkage$.cells.get(2);
      if(linked == null) {
         try {
            linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(2, (Object)null, error);
         }
      }

      try {
         return (char)((CallSite)linked.get()).getTarget().invokeExact(value);
      } catch (Throwable thrown) {
         throw Linkage$.<RuntimeException>pass(thrown);
      }
   }

   private static MethodType type$2() {
      Class[] parameters = new Class[1];
      parameters[0] = Object.class;
      return MethodType.methodType(Character.TYPE, parameters);
   }

   private static Short site$2(short value) {
      // Slots 3 and 4 follow the same pattern, for boxing a short with type$3 and unboxing with
      // type$4.
      Linkage$ linked = (Linkage$)Linkage$.cells.get(3);
      if(linked == null) {
         try {
            linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(3, (Object)null, error);
         }
      }

      try {
         return (Short)((CallSite)linked.get()).getTarget().invokeExact(value);
      } catch (Throwable thrown) {
         throw Linkage$.<RuntimeException>pass(thrown);
      }
   }

   private static MethodType type$3() {
      Class[] parameters = new Class[1];
      parameters[0] = Short.TYPE;
      return MethodType.methodType(Short.class, parameters);
   }

   private static short site$3(Object value) {
      Linkage$ linked = (Linkage$)Linkage$.cells.get(4);
      if(linked == null) {
         try {
            linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(4, (Object)null, error);
         }
      }

      try {
         return (short)((CallSite)linked.get()).getTarget().invokeExact(value);
      } catch (Throwable thrown) {
         throw Linkage$.<RuntimeException>pass(thrown);
      }
   }

   private static MethodType type$4() {
      Class[] parameters = new Class[1];
      parameters[0] = Object.class;
      return MethodType.methodType(Short.TYPE, parameters);
   }

   // Holds each call site or its linkage failure once resolved.
   private static final class Linkage$ {
      /**
       * Five slots: 0, 2, 3 and 4 hold the converters' call sites, and 1 holds the bootstrap
       * handle.
       */
      static final AtomicReferenceArray cells = new AtomicReferenceArray(5);
      final Object value;
      final LinkageError error;

      Linkage$(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage$ keep(int cell, Object value, LinkageError error) {
         // Only the first value stored in a slot survives. A thread that loses the race gets back
         // the winner's cell, so every caller sees the same site or error.
         cells.compareAndSet(cell, (Object)null, new Linkage$(value, error));
         return (Linkage$)cells.get(cell);
      }

      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls the bootstrap and accepts only a CallSite whose target type equals arguments[2], the
       * requested type. Errors pass through, and any other throwable is wrapped in a
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object ... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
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

      static Object constant(MethodHandle bootstrap, Object ... arguments) {
         try {
            if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A cause that is already a LinkageError is returned as it is. Otherwise the kind of
       * exception picks IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
       * IncompatibleClassChangeError for any other, and the cause, or the exception itself, is
       * attached.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
            return error;
         }
      }

      /**
       * Casting to the type parameter lets any throwable, checked or not, leave without a throws
       * clause. The RuntimeException return type only lets callers write throw pass(...).
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
