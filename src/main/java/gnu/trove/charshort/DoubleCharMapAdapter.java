/*
 * Exposes a primitive double-to-char map as a boxed java.util.Map. Each put, get, remove and
 * contains call turns a Double key and a Character value into primitives, forwards them to the
 * wrapped map, and boxes the result, with null taking the place of the wrapped map's marker
 * values. Boxing and unboxing go through static helpers that link a ConstantCallSite on first use
 * and cache it in one of five CallSiteLinker.cells slots. Later calls reuse that target or rethrow
 * the stored linkage error. Serialization writes a version byte and then the wrapped map, and
 * reading expects the same order.
 */
package gnu.trove.charshort;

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

public class DoubleCharMapAdapter extends AbstractMap implements Externalizable, Cloneable, Map {
   static final long serialVersionUID = 1L;
   /**
    * The wrapped map. It stays null after the no-arg constructor until readExternal sets it, so
    * until then every forwarding method throws NullPointerException.
    */
   protected gnu.trove.f.r map;

   public DoubleCharMapAdapter() {
   }

   public DoubleCharMapAdapter(gnu.trove.f.r map) {
      this.map = map;
   }

   public gnu.trove.f.r getMap() {
      return this.map;
   }

   public Character putBoxed(Double key, Character value) {
      double k;
      // A null key becomes map.a() and a null value becomes map.b(), so putting null stores those
      // primitives instead of failing.
      if (key == null) {
         k = this.map.a();
      } else {
         k = this.toPrimitiveKey(key);
      }

      char v;
      if (value == null) {
         v = this.map.b();
      } else {
         v = this.unwrapValue(value);
      }

      v = this.map.a(k, v);
      // A previous value equal to map.b() comes back as null. If the key held that char before,
      // the caller sees null exactly as if the key had been absent.
      return v == this.map.b() ? null : this.boxValue(v);
   }

   public Character getBoxed(Object key) {
      double k;
      if (key != null) {
         // A key of another type returns null without reaching the wrapped map, so a Float 1.0f
         // never matches even when a Double 1.0 key is present.
         if (!(key instanceof Double)) {
            return null;
         }

         k = this.toPrimitiveKey(key);
      } else {
         k = this.map.a();
      }

      char v = this.map.b(k);
      return v == this.map.b() ? null : this.boxValue(v);
   }

   public void clear() {
      this.map.clear();
   }

   public Character removeBoxed(Object o) {
      double k;
      if (o != null) {
         if (!(o instanceof Double)) {
            return null;
         }

         k = this.toPrimitiveKey(o);
      } else {
         k = this.map.a();
      }

      // Removal goes through e_ and uses the same null-for-marker rule as getBoxed, so removing an
      // absent key and removing a stored map.b() look the same.
      char v = this.map.e_(k);
      return v == this.map.b() ? null : this.boxValue(v);
   }

   public Set<Entry<Double, Character>> entrySet() {
      return new ax(this);
   }

   public boolean containsValue(Object o) {
      // A null or non-Character argument fails the instanceof test and yields false, so a null
      // value is never reported as present.
      return o instanceof Character && this.map.a(this.unwrapValue(o));
   }

   public boolean containsKey(Object o) {
      if (o == null) {
         // A null key is looked up as map.a(), which matches the substitution putBoxed makes when
         // it stores a null key.
         return this.map.f_(this.map.a());
      } else {
         return o instanceof Double && this.map.f_(this.toPrimitiveKey(o));
      }
   }

   public int size() {
      return this.map.size();
   }

   public boolean isEmpty() {
      return this.size() == 0;
   }

   /**
    * The loop counts down from the source's size() instead of calling hasNext(). A non-Double key
    * or non-Character value throws ClassCastException at that entry, and entries copied before it
    * stay in the map.
    */
   public void putAll(Map map) {
      Iterator it = map.entrySet().iterator();
      int i = map.size();

      while(i-- > 0) {
         Entry e = (Entry)it.next();
         this.putBoxed((Double)e.getKey(), (Character)e.getValue());
      }

   }

   /**
    * The four conversion hooks are protected so subclasses can override them. By default each one
    * delegates to a statically linked helper.
    */
   protected Double boxKey(double key) {
      return DoubleCharMapAdapter.linkBoxKey(key);
   }

   protected double toPrimitiveKey(Object o) {
      return DoubleCharMapAdapter.linkToPrimitiveKey((Double)o);
   }

   protected Character boxValue(char v) {
      return DoubleCharMapAdapter.linkBoxValue(v);
   }

   protected char unwrapValue(Object o) {
      return DoubleCharMapAdapter.linkUnwrapValue((Character)o);
   }

   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      // version byte
      in.readByte();
      // This must come after the version byte, matching writeExternal. The byte's value is read
      // but never checked.
      this.map = (gnu.trove.f.r)in.readObject();
   }

   public void writeExternal(ObjectOutput out) throws IOException {
      // Writing version 0 first keeps the stream layout that readExternal expects.
      out.writeByte(0);
      out.writeObject(this.map);
   }

   public Object remove(Object key) {
      return this.removeBoxed(key);
   }

   public Object put(Object key, Object value) {
      return this.putBoxed((Double)key, (Character)value);
   }

   public Object get(Object key) {
      return this.getBoxed(key);
   }

   // Decodes owner class, method name and descriptor from the encoded descriptor and links the call site
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType, String desc) {
      // The do-while body runs once. The first exception sets failure, continue then tests
      // !attempted, which is false, and the method falls through to throw a BootstrapMethodError
      // with no cause.
      boolean attempted = false;
      Exception failure = null;

      MethodHandle handle;
      do {
         try {
            attempted = true;
            int longKey0 = 0;
            int longKey1 = 0;
            int longKey2 = 0;
            int longKey3 = 0;
            int[] longKey = new int[4];
            char[] nameChars = name.toCharArray();
            // The key words are built from pairs of the first eight chars of name. A shorter name
            // throws ArrayIndexOutOfBoundsException, which is caught as a failed link.
            longKey[0] = nameChars[1] << 16 | nameChars[0];
            longKey[1] = nameChars[3] << 16 | nameChars[2];
            longKey[2] = nameChars[5] << 16 | nameChars[4];
            longKey[3] = nameChars[7] << 16 | nameChars[6];
            char[] chars = desc.toCharArray();
            int length = chars.length;

            for(int index = 0; index < length; ++index) {
               // Every eighth char triggers 48 mixing rounds. These continue from the previous
               // state, so each block of eight gets fresh key words, and the int sums wrap on
               // overflow.
               if (index % 8 == 0) {
                  for(int round = 0; round <= 47; ++round) {
                     longKey1 += longKey0 + (longKey0 << 6 ^ longKey0 >> 8) + (longKey[round % 4] + round);
                     longKey0 += longKey1 + (longKey1 << 6 ^ longKey1 >> 8) + (longKey[round % 4] + round);
                     longKey3 += longKey2 + (longKey2 << 6 ^ longKey2 >> 8) + (longKey[round % 4] + round);
                     longKey2 += longKey3 + (longKey3 << 6 ^ longKey3 >> 8) + (longKey[round % 4] + round);
                  }
               }

               // Even positions are XORed with the upper 16 bits of longKey0 or longKey2 through
               // the shift. Odd positions use the low 16 bits of longKey1 or longKey3 through the
               // char cast.
               switch(index % 8) {
               case 0:
                  chars[index] = (char)(chars[index] ^ longKey0 >> 16);
                  break;
               case 1:
                  chars[index] = (char)(chars[index] ^ longKey1);
                  break;
               case 2:
                  chars[index] = (char)(chars[index] ^ longKey2 >> 16);
                  break;
               case 3:
                  chars[index] = (char)(chars[index] ^ longKey3);
                  break;
               case 4:
                  chars[index] = (char)(chars[index] ^ longKey0 >> 16);
                  break;
               case 5:
                  chars[index] = (char)(chars[index] ^ longKey1);
                  break;
               case 6:
                  chars[index] = (char)(chars[index] ^ longKey2 >> 16);
                  break;
               case 7:
                  chars[index] = (char)(chars[index] ^ longKey3);
               }
            }

            // The decoded layout is as follows. chars[1] gives the length L of the owner class
            // name, which starts at index 2. chars[L+2] gives the length M of the method name at
            // L+3. Everything from L+M+3 to the end is the method descriptor string.
            Class owner = Class.forName(new String(chars, 2, chars[1]));
            switch(chars[0]) {
            case '\u00b8':
               MethodHandle staticTarget = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), DoubleCharMapAdapter.class.getClassLoader()));
               // asType adapts the found handle to the call-site type and throws
               // WrongMethodTypeException if the types cannot be converted. That exception is
               // caught like any other link failure.
               handle = staticTarget.asType(methodType);
               break;
            default:
               MethodHandle virtualTarget = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), DoubleCharMapAdapter.class.getClassLoader()));
               handle = virtualTarget.asType(methodType);
            }
         } catch (Exception e) {
            failure = e;
            continue;
         }

         return new ConstantCallSite(handle);
      } while(!attempted);

      Exception lastFailure = failure;
      throw new BootstrapMethodError();
   }

   private static Double linkBoxKey(double key) {
      Object site = null;
      CallSiteLinker link;
      // Slot 0 caches this site. The first caller links it, and any later or racing caller uses
      // whatever keep stored.
      if ((link = (CallSiteLinker)CallSiteLinker.cells.get(0)) == null) {
         try {
            site = CallSiteLinker.site(linkerBootstrap(), MethodHandles.lookup(), "", boxKeyType(), "");
            link = CallSiteLinker.keep(0, site, (LinkageError)null);
         } catch (LinkageError error) {
            link = CallSiteLinker.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact needs the exact (double)Double type that boxKeyType gives.
         // CallSiteLinker.site has already checked that the target's type equals it.
         return (Double)((CallSite)link.get()).getTarget().invokeExact(key);
      } catch (Throwable thrown) {
         // pass rethrows the original throwable unchanged, so checked exceptions from the target
         // are not wrapped.
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodHandle linkerBootstrap() {
      Object handle = null;
      CallSiteLinker link;
      // Slot 1 caches the bootstrap handle that the four link helpers share.
      if ((link = (CallSiteLinker)CallSiteLinker.cells.get(1)) == null) {
         try {
            handle = MethodHandles.lookup().findStatic(DoubleCharMapAdapter.class, "", DoubleCharMapAdapter.bootstrapType());
            link = CallSiteLinker.keep(1, handle, (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            // A reflective failure is turned into the matching LinkageError and cached, so every
            // later call rethrows that same error.
            link = CallSiteLinker.keep(1, (Object)null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            link = CallSiteLinker.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)link.get();
   }

   private static MethodType bootstrapType() {
      // This type matches bootstrap's own signature: a Lookup, a name, a MethodType and an encoded
      // descriptor, with Object as the return type.
      Class[] argClasses = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
      return MethodType.methodType(Object.class, argClasses);
   }

   private static MethodType boxKeyType() {
      Class[] argClasses = new Class[]{Double.TYPE};
      return MethodType.methodType(Double.class, argClasses);
   }

   private static double linkToPrimitiveKey(Object o) {
      Object site = null;
      CallSiteLinker link;
      // Slot 2 caches the key-unboxing site.
      if ((link = (CallSiteLinker)CallSiteLinker.cells.get(2)) == null) {
         try {
            site = CallSiteLinker.site(linkerBootstrap(), MethodHandles.lookup(), "", toPrimitiveKeyType(), "");
            link = CallSiteLinker.keep(2, site, (LinkageError)null);
         } catch (LinkageError error) {
            link = CallSiteLinker.keep(2, (Object)null, error);
         }
      }

      try {
         // The (double) cast is needed so that invokeExact sees the primitive return type of
         // toPrimitiveKeyType.
         return (double)((CallSite)link.get()).getTarget().invokeExact(o);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodType toPrimitiveKeyType() {
      Class[] argClasses = new Class[]{Object.class};
      return MethodType.methodType(Double.TYPE, argClasses);
   }

   private static Character linkBoxValue(char value) {
      Object site = null;
      CallSiteLinker link;
      // Slot 3 caches the value-boxing site.
      if ((link = (CallSiteLinker)CallSiteLinker.cells.get(3)) == null) {
         try {
            site = CallSiteLinker.site(linkerBootstrap(), MethodHandles.lookup(), "", boxValueType(), "");
            link = CallSiteLinker.keep(3, site, (LinkageError)null);
         } catch (LinkageError error) {
            link = CallSiteLinker.keep(3, (Object)null, error);
         }
      }

      try {
         return (Character)((CallSite)link.get()).getTarget().invokeExact(value);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodType boxValueType() {
      Class[] argClasses = new Class[]{Character.TYPE};
      return MethodType.methodType(Character.class, argClasses);
   }

   private static char linkUnwrapValue(Object o) {
      Object site = null;
      CallSiteLinker link;
      // Slot 4 caches the value-unwrapping site.
      if ((link = (CallSiteLinker)CallSiteLinker.cells.get(4)) == null) {
         try {
            site = CallSiteLinker.site(linkerBootstrap(), MethodHandles.lookup(), "", unwrapValueType(), "");
            link = CallSiteLinker.keep(4, site, (LinkageError)null);
         } catch (LinkageError error) {
            link = CallSiteLinker.keep(4, (Object)null, error);
         }
      }

      try {
         return (char)((CallSite)link.get()).getTarget().invokeExact(o);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodType unwrapValueType() {
      Class[] argClasses = new Class[]{Object.class};
      return MethodType.methodType(Character.TYPE, argClasses);
   }

   private static final class CallSiteLinker {
      /**
       * Holds one cell per linked item: 0 boxKey, 1 bootstrap handle, 2 toPrimitiveKey, 3
       * boxValue, 4 unwrapValue. An empty cell means that item has not been linked yet.
       */
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(5);
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinker keep(int cell, Object value, LinkageError error) {
         // compareAndSet stores only into an empty cell. When threads race, each one returns the
         // first stored holder, whether that holder has a value or an error.
         cells.compareAndSet(cell, (CallSiteLinker)null, new CallSiteLinker(value, error));
         return (CallSiteLinker)cells.get(cell);
      }

      /**
       * If a holder has an error, it throws that error on every access, so one failed link keeps
       * failing the same way.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * The boot arguments are ordered lookup, name, type, descriptor, so boot[2] is the requested
       * MethodType. The result must be a CallSite whose target has exactly that type.
       */
      static Object site(MethodHandle adapter, Object... boot) {
         try {
            Object made = adapter.invokeWithArguments(boot);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(boot[2])) {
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

      static Object constant(MethodHandle adapter, Object... cons) {
         try {
            if (adapter.type().parameterCount() < 2 || adapter.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>)cons[2]).invoke(adapter.invokeWithArguments(cons));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is returned as it is. Otherwise IllegalAccess, NoSuchMethod and
       * NoSuchField map to their Error counterparts, and anything else maps to
       * IncompatibleClassChangeError, with the cause set to ex's cause or to ex itself.
       */
      static LinkageError failure(ReflectiveOperationException ex) {
         LinkageError err;
         if (ex.getCause() instanceof LinkageError) {
            err = (LinkageError)ex.getCause();
         } else {
            err = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
               err = new IllegalAccessError(ex.getMessage());
            }

            if (ex instanceof NoSuchMethodException) {
               err = new NoSuchMethodError(ex.getMessage());
            }

            if (ex instanceof NoSuchFieldException) {
               err = new NoSuchFieldError(ex.getMessage());
            }

            ((LinkageError)err).initCause(ex.getCause() == null ? ex : ex.getCause());
         }

         return (LinkageError)err;
      }

      /**
       * The unchecked generic cast lets any throwable escape without a throws clause. The declared
       * return type lets callers write throw pass(e) so the compiler sees the method end.
       */
      static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
         throw (T)ex;
      }
   }
}
