/*
 * Adapts the wrapped gnu.trove.f.X object into a java.util.Map with Byte values, delegating
 * storage, lookup, size and serialization to it. The wrapped map's m_() value doubles as the
 * marker for absence: put with a null value stores it, and get and remove report it as null.
 * Values are converted between byte and Byte through two lazily linked method-handle call sites,
 * reached from a(byte) and c(Object). Their links are made once through a bootstrap handle and
 * cached in Linkage$ cells. Serialization writes a version byte and then the wrapped map, and
 * reading consumes them in that same order.
 */
package gnu.trove.a;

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
 * Map from Object to byte
 * A regular Map implementation that uses a Trove primitive specialized map
 * in the background, passed in through the constructor.
 */
public class dc<K> extends AbstractMap implements Externalizable, Cloneable, Map {
    static final long a = 1L;

    /**
     * the underlying map.
     */
    protected gnu.trove.f.X<K> b;

    /** a nop constructor provided for Externalizable implementation */
    public dc() {}

    /**
     * Instantiates a new object byte map that masks the specified map.
     *
     * @param T_Byte_map
     *            the map to mask
     */
    public dc(gnu.trove.f.X<K> T_Byte_map) {
        // No copy is made, so caller and wrapper share one map. The no-arg constructor leaves b
        // null until readExternal sets it.
        this.b = T_Byte_map;
    }

    /**
     * Returns the Trove map being wrapped.
     *
     * @return X
     */
    public gnu.trove.f.X<K> a() {
        return this.b;
    }

    /**
     * Inserts a key/value pair into the map.
     *
     * @param key
     *            an Object value
     * @param value
     *            a byte value, null for the map's no-entry value
     * @return the previous value associated with <tt>key</tt>, or the boxed
     *         no-entry value if none was found.
     */
    public Byte a(K key, Byte value) {
        // A null value is stored as m_(), so a later get of the same key returns null, just as for
        // an absent key.
        if (value == null)
            return a(this.b.a(key, this.b.m_()));
        else
            return a(this.b.a(key, c(value)));
    }

    /**
     * Retrieves the value for <tt>key</tt>
     *
     * @param key
     *            an Object value
     * @return the value, or null if none was found
     */
    public Byte a(Object key) {
        byte retval = this.b.b(key);
        // Any stored value equal to m_() is reported as null, the same as a missing key. For
        // example, if m_() were 0, a key mapped to 0 would read back as null.
        if (retval == this.b.m_())
            return null;
        else
            return a(retval);
    }

    /** Empties the map. */
    @Override
    public void clear() {
        this.b.clear();
    }

    /**
     * Deletes a key/value pair from the map.
     *
     * @param key
     *            an Object value
     * @return the removed value, or null if it was not found in the
     *         map
     */
    public Byte b(Object key) {
        byte retval = this.b.a_(key);
        // The same sentinel rule as get applies: removing a key whose value equals m_() returns
        // null.
        if (retval == this.b.m_())
            return null;
        else
            return a(retval);
    }

    /**
     * Returns a set view of the entries.
     *
     * @return the entry set
     */
    @Override
    public Set<Entry<K, Byte>> entrySet() {
        return new dd(this);
    }

    @Override
    public boolean containsValue(Object value) {
        // Non-Byte and null values give false without touching the map; a Byte is unwrapped by c
        // before the lookup.
        return value instanceof Byte && this.b.a(c(value));
    }

    @Override
    public boolean containsKey(Object key) {
        return this.b.a(key);
    }

    @Override
    public int size() {
        return this.b.size();
    }

    @Override
    public boolean isEmpty() {
        return this.b.size() == 0;
    }

    @Override
    public void putAll(Map map) {
        Iterator it = map.entrySet().iterator();
        // The loop runs map.size() times on the iterator instead of testing hasNext, so it relies
        // on the source's size matching its entry count. Each value is cast to Byte, so a value of
        // another type throws ClassCastException, possibly after earlier entries were stored; null
        // values are stored as m_().
        for (int i = map.size(); i-- > 0;) {
            Entry e = (Entry) it.next();
            this.a((K) e.getKey(), (Byte) e.getValue());
        }
    }

    /**
     * Wraps a value
     *
     * @param k
     *            value in the underlying map
     * @return a Byte value
     */

    protected Byte a(byte k) {
        // Converts through the first call site, typed (byte)Byte.
        return site$0(k);
    }

    /**
     * Unwraps a value
     *
     * @param o
     *            wrapped value
     * @return an unwrapped byte value
     */
    protected byte c(Object o) {
        // A non-Byte argument throws ClassCastException here, before the call site runs; the Byte
        // is then passed to the second call site, typed (Object)byte.
        Byte k = (Byte) o;
        return site$1(k);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // skip the version byte
        in.readByte();
        // The object read is cast to gnu.trove.f.X, so a stream holding another type fails with
        // ClassCastException here. The byte and the object must be read in the order writeExternal
        // wrote them.
        b = (gnu.trove.f.X<K>) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // version byte
        out.writeByte(0);
        // The wrapped map is written as one object, which readExternal reads back with readObject.
        out.writeObject(b);
    }
    
    @Override
    public Object remove(Object obj) {
        // Resolves to b(Object), which removes from the wrapped map and applies the m_() rule.
        return b(obj);
    }
    
    @Override
    public Object put(Object Key, Object Value) {
        // A non-Byte value fails the cast with ClassCastException; a null value takes the m_()
        // path in a(K, Byte).
        return a((K)Key, (Byte)Value);
    }
    
    @Override
    public Object get(Object Key) {
        // Resolves to a(Object), so an absent key and a stored m_() both yield null.
        return a(Key);
    }
    
    // Call site bootstrap: decodes the target's owner class, name and descriptor from data.
    private static Object SX (MethodHandles.Lookup caller,
                                     String descriptor,
                                     MethodType type, 
                                     String data) {
         char[] chars;
         MethodHandle h = null;
         
         // state becomes 2 as the first step of the try, so the body runs once. Success returns
         // the call site; a caught exception hits continue, the loop test fails, and
         // BootstrapMethodError is thrown below.
         int state = 0;
         Exception exception = null;
         int word0 = 0;
         int word1 = 0;
         int word2 = 0;
         int word3 = 0;
         int keys[] = new int[4];
         
         while(state == 0) {
            try {
               state = 2;
               chars = descriptor.toCharArray();
               // The first eight chars of descriptor are packed two per int, with the odd-indexed
               // char in the high 16 bits. A shorter descriptor throws and ends in
               // BootstrapMethodError.
               keys[0] = ((int)chars[1] << 16) | chars[0];
               keys[1] = ((int)chars[3] << 16) | chars[2];
               keys[2] = ((int)chars[5] << 16) | chars[4];
               keys[3] = ((int)chars[7] << 16) | chars[6];
               char[] payload = data.toCharArray();
               int len = payload.length;
               
               for (int i=0; i<len; i++) {
                  // Before each block of eight chars, 48 rounds stir the four words with the keys,
                  // so each block's words depend on the descriptor and on all earlier blocks.
                  if (i % 8 == 0) {
                     // update
                     for (int j=0; j <= 47; j++) { 
                        word1 += word0 + ((word0 << 6) ^ (word0 >> 8)) + (keys[j%4] + j);
                        word0 += word1 + ((word1 << 6) ^ (word1 >> 8)) + (keys[j%4] + j);
                        word3 += word2 + ((word2 << 6) ^ (word2 >> 8)) + (keys[j%4] + j);
                        word2 += word3 + ((word3 << 6) ^ (word3 >> 8)) + (keys[j%4] + j);
                     }
                  }
                  // Even positions XOR with the top 16 bits of word0 or word2; odd positions XOR
                  // with the low 16 bits of word1 or word3, which the char cast keeps.
                  switch(i % 8) {
                     case 0: payload[i] = (char)(payload[i] ^ (word0 >> 16));break;
                     case 1: payload[i] = (char)(payload[i] ^ word1);break;
                     case 2: payload[i] = (char)(payload[i] ^ (word2 >> 16));break;
                     case 3: payload[i] = (char)(payload[i] ^ word3);break;
                     case 4: payload[i] = (char)(payload[i] ^ (word0 >> 16));break;
                     case 5: payload[i] = (char)(payload[i] ^ word1);break;
                     case 6: payload[i] = (char)(payload[i] ^ (word2 >> 16));break;
                     case 7: payload[i] = (char)(payload[i] ^ word3);break;
                     default: break;
                  }
               }
               
               // Decoded layout: char 1 is the class name length, with the class name from char 2.
               // The following char is the method name length, then the name, then the descriptor
               // to the end. With char 1 equal to 4, the class name is chars 2 to 5 and char 6
               // gives the name length; if that is 2, the name is chars 7 and 8 and the descriptor
               // starts at char 9.
               Class owner = Class.forName(new String(payload, 2, (int)payload[1]));
               
               // A first char of 184 picks findStatic; every other value picks findVirtual on
               // owner.
               switch(payload[0]) {
                  case 184:
                  h = caller.findStatic(owner, 
                                        new String(payload, (int)payload[1] + 3, (int)payload[2 + ((int)payload[1])]),
                                        MethodType.fromMethodDescriptorString(new String(payload, (int)payload[1] + (int)payload[2 + ((int)payload[1])] + 3, payload.length - ((int)payload[1] + (int)payload[2 + ((int)payload[1])] + 3)),
                                        dc.class.getClassLoader()));
                  break;
                  default: 
                  h = caller.findVirtual(owner, 
                                        new String(payload, (int)payload[1] + 3, (int)payload[2 + ((int)payload[1])]),
                                        MethodType.fromMethodDescriptorString(new String(payload, (int)payload[1] + (int)payload[2 + ((int)payload[1])] + 3, payload.length - ((int)payload[1] + (int)payload[2 + ((int)payload[1])] + 3)),
                                        dc.class.getClassLoader()));   
                  break;
               }
               // asType fits the handle to the site type; an impossible conversion throws and ends
               // in BootstrapMethodError.
               h = h.asType(type);
            } catch(Exception e) {
              exception = e;
              continue;
            }
            return new ConstantCallSite(h);
         }
         
         throw new BootstrapMethodError();
   }
   
   private static Byte site$0(byte obj) {
      Linkage$ cell;
      // Cell 0 holds the conversion site typed (byte)Byte. It is linked once, on the first call,
      // and a LinkageError is cached so later calls rethrow it.
      if((cell = Linkage$.cells.get(0)) == null) {
         try {
            cell = Linkage$.keep(0, 
                                Linkage$.site(handle$0(),
                                             MethodHandles.lookup(), 
                                             "",
                                             type$1(),
                                             ""),
                                null);
         } catch(LinkageError lerror) { cell = Linkage$.keep(0, null, lerror); }
      }
      try {
         // invokeExact demands the exact site type, hence the byte argument and Byte cast; target
         // exceptions escape unchanged through pass.
         return (Byte)((CallSite)cell.get()).getTarget().invokeExact(obj);
      } catch(Throwable rest) { throw Linkage$.pass(rest); }
   }
   
   private static MethodHandle handle$0() {
      Linkage$ cell;
      // Cell 1 caches the bootstrap handle looked up statically on dc with type$0's signature;
      // reflective failures become the matching LinkageError.
      if((cell = Linkage$.cells.get(1)) == null) {
         try {
            cell = 
            Linkage$.keep(1,
            MethodHandles.lookup().findStatic(dc.class, "",
                                              type$0()),null);
          } catch(ReflectiveOperationException ex) {cell = Linkage$.keep(1,null, Linkage$.failure(ex));
          } catch(LinkageError lerror) {
            cell = Linkage$.keep(1, null, lerror);
          }
      }
      return (MethodHandle)cell.get();
    }
    
    /**
     * Bootstrap signature: lookup, name, type and data, returning Object.
     */
    private static MethodType type$0() {
        Class args[] = new Class[4];;
        args[0] = java.lang.invoke.MethodHandles.Lookup.class;
        args[1] = java.lang.String.class;
        args[2] = java.lang.invoke.MethodType.class;
        args[3] = java.lang.String.class;;
        return MethodType.methodType(Object.class, args);
    }
    
    /**
     * Type of the first site; Linkage$.site rejects a linked target whose type differs from it.
     */
    private static MethodType type$1() {
        Class args[] = new Class[1];;
        args[0] = byte.class;;
        return MethodType.methodType(java.lang.Byte.class, args);
    }
    
    private static byte site$1(Object obj) {
      Linkage$ cell;
      // Cell 2 holds the second site typed (Object)byte, with the same link-once and
      // cached-failure rule as cell 0.
      if((cell = Linkage$.cells.get(2)) == null) {
         try {
            cell = Linkage$.keep(2, 
                                Linkage$.site(handle$0(),
                                             MethodHandles.lookup(), 
                                             "",
                                             type$2(),
                                             ""),
                                null);
         } catch(LinkageError lerror) { cell = Linkage$.keep(2, null, lerror); }
      }
      try {
         // The Object argument and (byte) cast match the site type exactly, as invokeExact
         // requires.
         return (byte)((CallSite)cell.get()).getTarget().invokeExact(obj);
      } catch(Throwable rest) { throw Linkage$.pass(rest); }
   }
   
   private static MethodType type$2() {
        Class args[] = new Class[1];;
        args[0] = java.lang.Object.class;;
        return MethodType.methodType(byte.class, args);
    }
   
   // Lazily linked call sites and handles, one cell each; a failed link is kept and rethrown.
   private static final class Linkage$ {
      /**
       * Three slots: cell 0 is the first site, 1 the bootstrap handle, 2 the second site.
       */
      final static AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(3);
      static Linkage$ keep(int index, Object v, LinkageError error) {
         // The first cell stored wins a race, and every caller then uses the slot's content.
         cells.compareAndSet(index, null, new Linkage$(v, error));
         return cells.get(index);
      }
      
      final Object value;
      final LinkageError error;
      
      Linkage$(Object value, LinkageError error) { this.value = value; this.error = error; }
      
      Object get() {
         // A stored failure is rethrown on every access, so a failed cell never relinks.
         if(error != null) throw error;
         
         return value;
      }
      
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object v = bootstrap.invokeWithArguments(args);
            if(!(v instanceof CallSite)) throw new ClassCastException();
            // args[2] is the MethodType handed to the bootstrap; a target of any other type is
            // rejected.
            if(!((CallSite)v).getTarget().type().equals(args[2]))
               throw new WrongMethodTypeException();
               
            return v;
         } catch(Error e) {
            throw e;
         } catch(Throwable rest) {
            throw new BootstrapMethodError(rest);
         }
      }
      
      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if(bootstrap.type().parameterCount() < 2
               || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
               throw new BootstrapMethodError();
            
            
            Class extracted = (Class)args[2];
            MethodHandle identity = MethodHandles.identity(extracted);
            Object c = bootstrap.invokeWithArguments(args);
            return identity.invoke(c);
         } catch(Error e) {
            throw e;
         } catch(Throwable e) {
            throw new BootstrapMethodError(e);
         }
      }
      
      static LinkageError failure(ReflectiveOperationException error) {
        // A LinkageError cause is returned directly. Otherwise the matching error type is chosen,
        // defaulting to IncompatibleClassChangeError, with the cause set to the original cause or
        // to the exception itself.
        if(error.getCause() instanceof LinkageError)
            return (LinkageError)error.getCause();
        LinkageError made = new IncompatibleClassChangeError(error.getMessage());
        if(error instanceof IllegalAccessException)
            made = new IllegalAccessError(error.getMessage());
        if(error instanceof NoSuchMethodException)
            made = new NoSuchMethodError(error.getMessage());
        if(error instanceof NoSuchFieldException)
            made = new NoSuchFieldError(error.getMessage());
        made.initCause(error.getCause() == null ? error : error.getCause());
        return made;
      }
      
      /**
       * The unchecked cast rethrows any Throwable without a throws clause; it never returns, and
       * callers write throw pass(e).
       */
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
   }
}
