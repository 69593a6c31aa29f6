/*
 * Adapts a gnu.trove.f.aa map with float values to java.util.Map, boxing floats to Float on the
 * way out and unboxing Float arguments on the way in. The backing map's z_() value is treated as
 * "no value": get and remove report it as null, and put stores a null value as it. Boxing and
 * unboxing go through two call sites that are linked on first use by the bootstrap GF and cached
 * in Linkage$. The backing map is written and read through Externalizable with a one-byte header.
 */
package gnu.trove.charshort;

import gnu.trove.a.dp;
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

public class do_<K> extends AbstractMap
  implements Externalizable, Cloneable, Map {
   static final long a = 1L;
   /**
    * Backing map that holds all the entries. The no-argument constructor leaves it null, so it
    * must be set, for example by readExternal, before any map method runs.
    */
   public gnu.trove.f.aa<K> b;

   public do_() {
   }

   public do_(gnu.trove.f.aa<K> backing) {
      this.b = backing;
   }

   public gnu.trove.f.aa<K> a() {
      return this.b;
   }

   public Float a(K key, Float val) {
      // A null value is stored as z_(). The result boxes whatever the backing put returns, so
      // unlike get and remove it is a Float even when that value equals z_().
      return val == null?this.a(this.b.a(key, this.b.z_())):this.a(this.b.a(key, this.c(val)));
   }

   public Float a(Object key) {
      float retval = this.b.b(key);
      // A result equal to z_() becomes null, so a key mapped to the z_() value looks the same as a
      // missing key.
      return retval == this.b.z_()?null:this.a(retval);
   }

   public void clear() {
      this.b.clear();
   }

   public Float b(Object key) {
      float retval = this.b.g_(key);
      // Removes through g_, and reports a missing key, or a value equal to z_(), as null in the
      // same way as get.
      return retval == this.b.z_()?null:this.a(retval);
   }

   public Set<Map.Entry<K, Float>> entrySet() {
      // Builds a new dp over this map on each call rather than caching one.
      return new dp(this);
   }

   public boolean containsValue(Object val) {
      // A value that is not a Float, including null, gives false without touching the backing map,
      // so c never sees one from here.
      return val instanceof Float && this.b.a(this.c(val));
   }

   public boolean containsKey(Object key) {
      return this.b.a(key);
   }

   public int size() {
      return this.b.size();
   }

   public boolean isEmpty() {
      return this.b.size() == 0;
   }

   public void putAll(Map map) {
      Iterator it = map.entrySet().iterator();
      // Reads exactly map.size() entries instead of testing hasNext, so the source's size must
      // match what its iterator yields.
      int i = map.size();

      while(i-- > 0) {
         Map.Entry<?, ?> e = (Map.Entry)it.next();
         // Each entry goes through a(K, Float), so a null value is stored as z_(). A non-Float
         // value throws ClassCastException, and the entries before it stay added.
         this.a((K)e.getKey(), (Float)e.getValue());
      }

   }

   // Resolves the target of an encoded call site.
   private static Object GF(MethodHandles.Lookup lookup, String name, MethodType type, String location) {
      int index = 0;
      Object cached = null;
      int status = 0;
      Exception failure = null;

      // Decodes location with a key taken from name, in the same layout as the bootstrap in dn. An
      // exception at any step ends the single pass in BootstrapMethodError.
      while(status == 0) {
         MethodHandle target;
         try {
            status = 2;
            int left = 0;
            int cipher = 0;
            int right = 0;
            int plain = 0;
            int[] secret = new int[4];
            char[] in = name.toCharArray();
            secret[0] = in[1] << 16 | in[0];
            secret[1] = in[3] << 16 | in[2];
            secret[2] = in[5] << 16 | in[4];
            secret[3] = in[7] << 16 | in[6];
            char[] data = location.toCharArray();
            int length = data.length;

            for(int offset = 0; offset < length; ++offset) {
               if(offset % 8 == 0) {
                  for(int round = 0; round <= 47; ++round) {
                     cipher += left + (left << 6 ^ left >> 8) + (secret[round % 4] + round);
                     left += cipher + (cipher << 6 ^ cipher >> 8) + (secret[round % 4] + round);
                     plain += right + (right << 6 ^ right >> 8) + (secret[round % 4] + round);
                     right += plain + (plain << 6 ^ plain >> 8) + (secret[round % 4] + round);
                  }
               }

               switch(offset % 8) {
               case 0:
                  data[offset] = (char)(data[offset] ^ left >> 16);
                  break;
               case 1:
                  data[offset] = (char)(data[offset] ^ cipher);
                  break;
               case 2:
                  data[offset] = (char)(data[offset] ^ right >> 16);
                  break;
               case 3:
                  data[offset] = (char)(data[offset] ^ plain);
                  break;
               case 4:
                  data[offset] = (char)(data[offset] ^ left >> 16);
                  break;
               case 5:
                  data[offset] = (char)(data[offset] ^ cipher);
                  break;
               case 6:
                  data[offset] = (char)(data[offset] ^ right >> 16);
                  break;
               case 7:
                  data[offset] = (char)(data[offset] ^ plain);
               }
            }

            // For example, a 20-char decoded string with data[1] = 4 and a method-name length of 2
            // puts the descriptor at index 4 + 2 + 3 = 9, and it runs for 20 - 9 = 11 chars.
            java.lang.Class declaring = java.lang.Class.forName(new String(data, 2, data[1]));
            MethodHandle resolved;
            // The value 184 resolves a static method and any other value a virtual one. Both
            // resolve the descriptor's types with this class's loader.
            switch(data[0]) {
            case 184:
               resolved = lookup.findStatic(declaring, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), do_.class.getClassLoader()));
               break;
            default:
               resolved = lookup.findVirtual(declaring, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), do_.class.getClassLoader()));
            }

            target = resolved.asType(type);
         } catch (Exception caught) {
            failure = caught;
            continue;
         }

         return new ConstantCallSite(target);
      }

      Exception last = failure;
      throw new BootstrapMethodError();
   }

   private static MethodHandle handle$0() {
      // Cell 1 caches the bootstrap handle, found on this class with type$0. Both call sites use
      // it when they are first linked.
      Linkage$ linker = Linkage$.cells.get(1);
      if(linker == null) {
         try {
            linker = Linkage$.keep(1, MethodHandles.lookup().findStatic(do_.class, "", type$0()), null);
         } catch (ReflectiveOperationException error) {
            linker = Linkage$.keep(1, null, Linkage$.failure(error));
         } catch (LinkageError error) {
            linker = Linkage$.keep(1, null, error);
         }
      }

      return (MethodHandle)linker.get();
   }

   private static MethodType type$0() {
      java.lang.Class[] arguments = new java.lang.Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
      return MethodType.methodType(Object.class, arguments);
   }

   private static MethodType type$1() {
      java.lang.Class[] arguments = new java.lang.Class[]{Float.TYPE};
      return MethodType.methodType(Float.class, arguments);
   }

   private static Float site$0(float value) {
      // Cell 0 holds the float-to-Float site behind a(float). Once linked, or once linking has
      // failed, that outcome is reused for every later call.
      Linkage$ linker = Linkage$.cells.get(0);
      if(linker == null) {
         try {
            linker = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
         } catch (LinkageError error) {
            linker = Linkage$.keep(0, null, error);
         }
      }

      try {
         return (Float)((CallSite)linker.get()).getTarget().invokeExact(value);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   protected Float a(float f) {
      // All boxing in this class goes through this method. Because get, put and remove call it
      // virtually, a subclass that overrides it changes what they return.
      return site$0(f);
   }

   private static MethodType type$2() {
      java.lang.Class[] arguments = new java.lang.Class[]{Object.class};
      return MethodType.methodType(Float.TYPE, arguments);
   }

   private static float site$1(Object value) {
      // Cell 2 holds the Object-to-float site behind c. Its linking and error caching follow cell
      // 0.
      Linkage$ linker = Linkage$.cells.get(2);
      if(linker == null) {
         try {
            linker = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
         } catch (LinkageError error) {
            linker = Linkage$.keep(2, null, error);
         }
      }

      try {
         return (float)((CallSite)linker.get()).getTarget().invokeExact(value);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   protected float c(Object o) {
      // The cast makes a non-Float argument fail with ClassCastException before the linked call
      // runs.
      return site$1((Float)o);
   }

   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      // format version
      in.readByte();
      // The format byte has already been read and ignored. The backing map read here replaces any
      // current one.
      this.b = (gnu.trove.f.aa)in.readObject();
   }

   public void writeExternal(ObjectOutput out) throws IOException {
      // Writes one 0 byte ahead of the backing map. readExternal skips exactly one byte, so the
      // two methods must stay in step.
      out.writeByte(0);
      out.writeObject(this.b);
   }

   public Object remove(Object key) {
      return this.b(key);
   }

   public Object put(Object key, Object value) {
      // The value is cast to Float, so a null passes the cast and is stored as z_().
      return this.a((K)key, (Float)value);
   }

   public Object get(Object key) {
      return this.a(key);
   }

   // Caches the linked call sites and the bootstrap method handle.
   private static final class Linkage$ {
      static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      Linkage$(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage$ keep(int unit, Object value, LinkageError error) {
         // Only the first value stored into an empty slot is kept. Every caller then gets back
         // that stored entry.
         cells.compareAndSet(unit, null, new Linkage$(value, error));
         return cells.get(unit);
      }

      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // The bootstrap is called with Lookup, name, type and location, in that order, and
            // arguments[2] is the type checked below.
            Object site = bootstrap.invokeWithArguments(arguments);
            if(!CallSite.class.isInstance(site)) {
               throw new ClassCastException();
            } else if(!((CallSite)site).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return site;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((java.lang.Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException failure) {
         // A LinkageError cause is reused directly. Otherwise a matching LinkageError is built,
         // with its cause set to the exception's own cause or, if none, the exception itself.
         if(failure.getCause() instanceof LinkageError) {
            return (LinkageError)failure.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if(failure instanceof IllegalAccessException) {
               error = new IllegalAccessError(failure.getMessage());
            }

            if(failure instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(failure.getMessage());
            }

            if(failure instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(failure.getMessage());
            }

            error.initCause(failure.getCause() == null?failure:failure.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
