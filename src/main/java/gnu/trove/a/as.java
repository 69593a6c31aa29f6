/*
 * Adapts a primitive double-to-byte store held in field b to the boxed java.util.Map interface
 * with Double keys and Byte values. Put, get, remove and containsKey unbox their arguments, use
 * b.a() in place of a null key, and forward to b; put also uses b.b() in place of a null value,
 * and the three value-returning methods turn a result equal to b.b() back into null. Boxing and
 * unboxing run through four lazily linked call sites, site$0 to site$3, which the cY bootstrap
 * builds from encoded strings and Linkage$ caches per slot. Serialization writes one leading byte
 * and then b itself.
 */
package gnu.trove.a;

import gnu.trove.f.q;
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

public class as extends AbstractMap implements Externalizable, Cloneable, Map {
   static final long a = 1L;
   /**
    * The wrapped store; the no-argument constructor leaves it null until readExternal fills it, so
    * operations need it set first.
    */
   protected q b;

   /**
    * Public no-argument constructor required by Externalizable; readExternal supplies b
    * afterwards.
    */
   public as() {
   }

   /**
    * Keeps the given store by reference, without copying it.
    */
   public as(q delegate) {
      this.b = delegate;
   }

   public q a() {
      return this.b;
   }

   /**
    * A null key or value is replaced by b.a() or b.b() before forwarding, and a returned byte
    * equal to b.b() comes back as null. Example: if b.b() yields 0, a previous value of 0 is
    * returned as null.
    */
   public Byte a(Double key, Byte value) {
      double ret_key = key == null ? this.b.a() : this.c(key);
      byte ret_value = value == null ? this.b.b() : this.d(value);
      byte retval = this.b.a(ret_key, ret_value);
      return retval == this.b.b() ? null : this.a(retval);
   }

   /**
    * A key that is not a Double returns null without touching b; a null key is looked up as b.a(),
    * and the result gets the same b.b() check as put.
    */
   public Byte a(Object key) {
      double ret_key;
      if (key != null) {
         if (!(key instanceof Double)) {
            return null;
         }
         ret_key = this.c(key);
      } else {
         ret_key = this.b.a();
      }
      byte retval = this.b.b(ret_key);
      return retval == this.b.b() ? null : this.a(retval);
   }

   @Override
   public void clear() {
      this.b.clear();
   }

   /**
    * Removal through b.a_ follows the same key rules as lookup: a non-Double key gives null, and
    * null maps to b.a().
    */
   public Byte b(Object key) {
      double ret_key;
      if (key != null) {
         if (!(key instanceof Double)) {
            return null;
         }
         ret_key = this.c(key);
      } else {
         ret_key = this.b.a();
      }
      byte retval = this.b.a_(ret_key);
      return retval == this.b.b() ? null : this.a(retval);
   }

   @Override
   public Set<Map.Entry<Double, Byte>> entrySet() {
      return new at(this);
   }

   @Override
   public boolean containsValue(Object val) {
      // A null or non-Byte argument gives false before unboxing, because instanceof is false for
      // null; unlike the keyed methods, null is not replaced by b.b().
      return val instanceof Byte && this.b.a(this.d(val));
   }

   @Override
   public boolean containsKey(Object key) {
      // Null is checked as b.a(); a key that is not a Double gives false.
      return key == null ? this.b.b_(this.b.a()) : key instanceof Double && this.b.b_(this.c(key));
   }

   @Override
   public int size() {
      return this.b.size();
   }

   @Override
   public boolean isEmpty() {
      return this.size() == 0;
   }

   @Override
   public void putAll(Map map) {
      Iterator it = map.entrySet().iterator();
      // Counts down from map.size() instead of testing hasNext, so the iterator must yield at
      // least that many entries; each entry is cast to Double and Byte, so other types throw
      // ClassCastException, and goes through put with its null handling.
      int i = map.size();

      while(i-- > 0) {
         Entry e = (Entry)it.next();
         this.a((Double)e.getKey(), (Byte)e.getValue());
      }

   }

   /**
    * Boxing of keys goes through call site slot 0, whose type is (double)Double; a(byte), c and d
    * use slots 3, 2 and 4 the same way.
    */
   protected Double a(double k) {
      return site$0(k);
   }

   protected double c(Object o) {
      // Both unboxing helpers cast first, so a wrong type throws ClassCastException here; callers
      // check instanceof beforehand or already hold a Double or Byte.
      return site$1((Double)o);
   }

   protected Byte a(byte k) {
      return site$2(k);
   }

   protected byte d(Object o) {
      return site$3((Byte)o);
   }

   @Override
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      // Reads and discards the leading byte that writeExternal writes, then replaces b; the order
      // must match writeExternal.
      in.readByte();
      this.b = (q)in.readObject();
   }

   @Override
   public void writeExternal(ObjectOutput out) throws IOException {
      out.writeByte(0);
      out.writeObject(this.b);
   }

   @Override
   public Object remove(Object key) {
      return this.b(key);
   }

   @Override
   public Object put(Object key, Object value) {
      // The raw Map entry points cast and delegate to the typed methods; a key that is not a
      // Double or a value that is not a Byte throws ClassCastException.
      return this.a((Double)key, (Byte)value);
   }

   @Override
   public Object get(Object key) {
      return this.a(key);
   }

   // Call site bootstrap: decodes the owner class, method name and descriptor from the encoded argument.
   private static Object cY(MethodHandles.Lookup lookup, String key, MethodType type, String encoded) {
      // On any exception the catch records it and continues, but state was already set to 2, so
      // the loop ends and BootstrapMethodError is thrown.
      int attempt = 0;
      Object resolved = null;
      int state = 0;
      Exception lastError = null;

      while(state == 0) {
         MethodHandle handle;
         try {
            state = 2;
            int k0 = 0;
            int k1 = 0;
            int k2 = 0;
            int k3 = 0;
            int[] seed = new int[4];
            char[] keyChars = key.toCharArray();
            int seedIndex = 0;
            // The first eight characters of the name argument form four 32-bit seeds, so a shorter
            // name throws and ends in BootstrapMethodError.
            seed[seedIndex++] = keyChars[1] << 16 | keyChars[0];
            seed[seedIndex++] = keyChars[3] << 16 | keyChars[2];
            seed[seedIndex++] = keyChars[5] << 16 | keyChars[4];
            seed[seedIndex++] = keyChars[7] << 16 | keyChars[6];
            char[] data = encoded.toCharArray();
            int total = data.length;

            int current;
            for(int i = 0; i < total; ++i) {
               current = data[i];
               if (i % 8 == 0) {
                  // At the start of every block of eight characters, the four accumulators are
                  // remixed through 48 rounds using the seeds; each character is then XORed with
                  // one of them, by its position within the block.
                  for(int round = 0; round <= 47; ++round) {
                     k1 += k0 + (k0 << 6 ^ k0 >> 8) + (seed[round % 4] + round);
                     k0 += k1 + (k1 << 6 ^ k1 >> 8) + (seed[round % 4] + round);
                     k3 += k2 + (k2 << 6 ^ k2 >> 8) + (seed[round % 4] + round);
                     k2 += k3 + (k3 << 6 ^ k3 >> 8) + (seed[round % 4] + round);
                  }
               }

               switch(i % 8) {
               case 0:
                  current ^= k0 >> 16;
                  break;
               case 1:
                  current ^= k1;
                  break;
               case 2:
                  current ^= k2 >> 16;
                  break;
               case 3:
                  current ^= k3;
                  break;
               case 4:
                  current ^= k0 >> 16;
                  break;
               case 5:
                  current ^= k1;
                  break;
               case 6:
                  current ^= k2 >> 16;
                  break;
               case 7:
                  current ^= k3;
               }

               data[i] = (char)current;
            }

            // Decoded layout: character 1 is the length of the class name that starts at index 2,
            // the following character is the length of the member name, and the rest is the
            // descriptor.
            int start = 2;
            int span = data[1];
            Class owner = Class.forName(new String(data, start, span));
            start = 3 + data[1];
            span = data[2 + data[1]];
            switch(data[0]) {
            case '\u00b8':
               String name = new String(data, start, span);
               start += span;
               span = data.length - start;
               handle = lookup.findStatic(owner, name, MethodType.fromMethodDescriptorString(new String(data, start, span), as.class.getClassLoader()));
               break;
            default:
               handle = lookup.findVirtual(owner, new String(data, start, span), MethodType.fromMethodDescriptorString(new String(data, start + span, data.length - (start + span)), as.class.getClassLoader()));
            }

            // asType adapts the found handle to the call site's type and throws if it cannot, and
            // the ConstantCallSite keeps that target permanently.
            handle = handle.asType(type);
         } catch (Exception e) {
            lastError = e;
            continue;
         }

         return new ConstantCallSite(handle);
      }

      Exception cause = lastError;
      throw new BootstrapMethodError();
   }

   private static Double site$0(double arg0) {
      // Slot 0 is linked only when empty, by passing handle$0, a fresh lookup and the
      // (double)Double type to Linkage$.site; a LinkageError is stored so later calls rethrow it
      // instead of relinking.
      Linkage$ linkage = Linkage$.cells.get(0);
      if (linkage == null) {
         try {
            linkage = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
         } catch (LinkageError error) {
            linkage = Linkage$.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs exactly these argument and return types; anything thrown is rethrown
         // unchanged by pass.
         return (Double)((CallSite)linkage.get()).getTarget().invokeExact(arg0);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   private static MethodHandle handle$0() {
      // Caches in slot 1 a static handle on this class with the type$0 bootstrap shape; a
      // ReflectiveOperationException is turned into a LinkageError by failure so get can rethrow
      // it.
      Linkage$ linkage = Linkage$.cells.get(1);
      if (linkage == null) {
         try {
            linkage = Linkage$.keep(1, MethodHandles.lookup().findStatic(as.class, "", type$0()), null);
         } catch (ReflectiveOperationException error) {
            linkage = Linkage$.keep(1, null, Linkage$.failure(error));
         } catch (LinkageError error) {
            linkage = Linkage$.keep(1, null, error);
         }
      }

      return (MethodHandle)linkage.get();
   }

   private static MethodType type$0() {
      return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
   }

   private static MethodType type$1() {
      return MethodType.methodType(Double.class, new Class[]{double.class});
   }

   private static double site$1(Object arg0) {
      // Same pattern as site$0, using slot 2 and the (Object)double type.
      Linkage$ linkage = Linkage$.cells.get(2);
      if (linkage == null) {
         try {
            linkage = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
         } catch (LinkageError error) {
            linkage = Linkage$.keep(2, null, error);
         }
      }

      try {
         return (double)((CallSite)linkage.get()).getTarget().invokeExact(arg0);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   private static MethodType type$2() {
      return MethodType.methodType(double.class, new Class[]{Object.class});
   }

   private static Byte site$2(byte arg0) {
      // Same pattern as site$0, using slot 3 and the (byte)Byte type.
      Linkage$ linkage = Linkage$.cells.get(3);
      if (linkage == null) {
         try {
            linkage = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
         } catch (LinkageError error) {
            linkage = Linkage$.keep(3, null, error);
         }
      }

      try {
         return (Byte)((CallSite)linkage.get()).getTarget().invokeExact(arg0);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   private static MethodType type$3() {
      return MethodType.methodType(Byte.class, new Class[]{byte.class});
   }

   private static byte site$3(Object arg0) {
      // Same pattern as site$0, using slot 4 and the (Object)byte type.
      Linkage$ linkage = Linkage$.cells.get(4);
      if (linkage == null) {
         try {
            linkage = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
         } catch (LinkageError error) {
            linkage = Linkage$.keep(4, null, error);
         }
      }

      try {
         return (byte)((CallSite)linkage.get()).getTarget().invokeExact(arg0);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   private static MethodType type$4() {
      return MethodType.methodType(byte.class, new Class[]{Object.class});
   }

   // Lazily resolved call sites and handles, cached per slot together with any linkage failure.
   private static final class Linkage$ {
      /**
       * Slot 1 holds the bootstrap handle; slots 0, 2, 3 and 4 hold the call sites.
       */
      static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      Linkage$(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage$ keep(int cell, Object value, LinkageError error) {
         // compareAndSet lets only the first writer fill a slot; a thread that loses the race gets
         // the winner's entry from the re-read, so all callers share one result.
         cells.compareAndSet(cell, null, new Linkage$(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A failed linkage is replayed: the stored error is thrown on every get.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes the bootstrap with the given arguments, whose index 2 is the expected MethodType;
       * a result that is not a CallSite, or whose target type differs, is rejected. Errors pass
       * through, and other throwables are wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (made instanceof CallSite) {
               if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                  throw new WrongMethodTypeException();
               } else {
                  return made;
               }
            } else {
               throw new ClassCastException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Accepts only a bootstrap that takes at least two parameters, the first a Lookup; its
            // result passes through an identity handle of the class in arguments[2], which
            // converts it to that type or throws.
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
         LinkageError error = null;
         // An existing LinkageError cause is reused as is; otherwise the exception type picks
         // IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, by default,
         // IncompatibleClassChangeError, with the original cause, or the exception itself,
         // attached.
         if (thrown.getCause() instanceof LinkageError) {
            error = (LinkageError)thrown.getCause();
         } else {
            error = new IncompatibleClassChangeError(thrown.getMessage());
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
         }

         return error;
      }

      /**
       * The cast to T is erased, so any Throwable, checked or not, is rethrown unchanged; the
       * RuntimeException return type only lets callers write throw pass(...).
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
