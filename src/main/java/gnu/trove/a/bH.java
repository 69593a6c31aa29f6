/*
 * A Set view of Float-to-Short entries backed by a bG owner, where size reads the owner's b field
 * directly. Emptiness, key lookup, value lookup, removal and clearing reach the owner through
 * method handles obtained from call sites. Each helper links its own call site on first use
 * through bootstrap and caches the result, or the link failure, in one cell of CallLinkage.cells.
 * Removal and clearing write through to the owner, while every add path throws
 * UnsupportedOperationException.
 */
package gnu.trove.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicReferenceArray;

class bH extends AbstractSet {
   /**
    * Backing owner, shared with the iterator, which receives this set.
    */
   final bG map;

   bH(bG owner) {
      this.map = owner;
   }

   public int size() {
      return this.map.b.size();
   }

   public boolean isEmpty() {
      return isEmptyCall(this.map);
   }

   /**
    * An entry matches only when its key is present and the stored value equals its value under
    * Objects.equals, so a null value matches only a null stored value; anything that is not an
    * Entry is never contained.
    */
   public boolean contains(Object candidate) {
      if(candidate instanceof Entry) {
         Object key = ((Entry)candidate).getKey();
         Object value = ((Entry)candidate).getValue();
         return containsKeyCall(this.map, key) && java.util.Objects.equals(getValueCall(this.map, key), value);
      } else {
         return false;
      }
   }

   public Iterator<Entry<Float, Short>> iterator() {
      return new bI(this);
   }

   /**
    * Adding is not supported; add delegates here, so both throw.
    */
   public boolean addEntry(Entry<Float, Short> entry) {
      throw new UnsupportedOperationException();
   }

   public boolean remove(Object candidate) {
      boolean removed = false;
      // Checking contains first means removal happens only when the exact key and value pair is
      // present, not merely the key.
      if(this.contains(candidate)) {
         Float key = (Float)((Entry)candidate).getKey();
         // The float returned by the removal call is handed on to z_ of the owner's b field.
         this.map.b.z_(removeKeyCall(this.map, key));
         removed = true;
      }

      return removed;
   }

   public boolean addAll(Collection entries) {
      throw new UnsupportedOperationException();
   }

   public void clear() {
      clearCall(this.map);
   }

   public boolean add(Object entry) {
      return this.addEntry((Entry)entry);
   }

   // Links a dynamic call site by decoding the target class, name and descriptor from the encoded argument.
   private static Object bootstrap(Lookup lookup, String key, MethodType type, String encoded) {
      Object handle = null;
      byte state = 0;
      Exception failure = null;

      // State becomes 2 at the start of each attempt, so an exception leads to continue, ends the
      // loop and reaches the BootstrapMethodError below; only a successful pass returns.
      while(state == 0) {
         MethodHandle found;
         try {
            state = 2;
            int s0 = 0;
            int s1 = 0;
            int s2 = 0;
            int s3 = 0;
            int[] keys = new int[4];
            // The name must hold at least eight characters; each pair is packed high-char-second,
            // so chars 0x61 and 0x62 at positions 0 and 1 give keys[0] = 0x00620061.
            char[] keyChars = key.toCharArray();
            keys[0] = keyChars[1] << 16 | keyChars[0];
            keys[1] = keyChars[3] << 16 | keyChars[2];
            keys[2] = keyChars[5] << 16 | keyChars[4];
            keys[3] = keyChars[7] << 16 | keyChars[6];
            char[] chars = encoded.toCharArray();
            int length = chars.length;

            for(int i = 0; i < length; ++i) {
               // Every eight characters the four state words run 48 more mixing rounds; the state
               // is never reset, so each block's keystream depends on all earlier blocks.
               if(i % 8 == 0) {
                  for(int round = 0; round <= 47; ++round) {
                     s1 += s0 + (s0 << 6 ^ s0 >> 8) + (keys[round % 4] + round);
                     s0 += s1 + (s1 << 6 ^ s1 >> 8) + (keys[round % 4] + round);
                     s3 += s2 + (s2 << 6 ^ s2 >> 8) + (keys[round % 4] + round);
                     s2 += s3 + (s3 << 6 ^ s3 >> 8) + (keys[round % 4] + round);
                  }
               }

               // Positions 0 and 4 use the high half of s0, 1 and 5 the low half of s1 (the char
               // cast keeps the low 16 bits), 2 and 6 the high half of s2, and 3 and 7 the low
               // half of s3.
               switch(i % 8) {
               case 0:
                  chars[i] = (char)(s0 >> 16 ^ chars[i]);
                  break;
               case 1:
                  chars[i] = (char)(s1 ^ chars[i]);
                  break;
               case 2:
                  chars[i] = (char)(s2 >> 16 ^ chars[i]);
                  break;
               case 3:
                  chars[i] = (char)(s3 ^ chars[i]);
                  break;
               case 4:
                  chars[i] = (char)(s0 >> 16 ^ chars[i]);
                  break;
               case 5:
                  chars[i] = (char)(s1 ^ chars[i]);
                  break;
               case 6:
                  chars[i] = (char)(s2 >> 16 ^ chars[i]);
                  break;
               case 7:
                  chars[i] = (char)(s3 ^ chars[i]);
               }
            }

            // Decoded layout: chars[1] is the class name length n with the name at index 2;
            // chars[n+2] is the member name length m starting at n+3; the descriptor runs from
            // n+m+3 to the end. With n=5 and m=3, the class name spans 2..6, chars[7] holds 3, the
            // member name spans 8..10 and the descriptor starts at 11.
            Class owner = Class.forName(new String(chars, 2, chars[1]));
            // The tag in chars[0] chooses the lookup: 184 gives a static method, any other value a
            // virtual one, whose receiver becomes the first handle parameter.
            switch(chars[0]) {
            case 184:
               found = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), bH.class.getClassLoader()));
               break;
            default:
               found = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), bH.class.getClassLoader()));
            }

            // asType adapts the found handle to the caller's exact type so invokeExact at the call
            // site matches; a mismatch that cannot be adapted throws and ends in
            // BootstrapMethodError.
            handle = found.asType(type);
         } catch (Exception caught) {
            failure = caught;
            continue;
         }

         return new ConstantCallSite((MethodHandle)handle);
      }

      throw new BootstrapMethodError();
   }

   private static boolean isEmptyCall(Object target) {
      // Cell 0 holds this call site; after the first call, linking is skipped and a cached failure
      // is rethrown by get.
      CallLinkage linked = (CallLinkage)CallLinkage.cells.get(0);
      if(linked == null) {
         try {
            linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", isEmptyType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact needs the static types to match the call site type exactly, hence the
         // boolean cast and the Object argument.
         return (boolean)((CallSite)linked.get()).getTarget().invokeExact(target);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the handle to this class's static bootstrap method; a reflective failure is
    * turned into the matching LinkageError and cached so later calls fail the same way.
    */
   private static MethodHandle bootstrapHandle() {
      CallLinkage linked = (CallLinkage)CallLinkage.cells.get(1);
      if(linked == null) {
         try {
            linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(bH.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(1, (Object)null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Matches the parameter list of bootstrap: lookup, name, call site type and encoded string,
    * returning Object.
    */
   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class, String.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType isEmptyType() {
      Class[] parameters = new Class[]{Object.class};
      return MethodType.methodType(Boolean.TYPE, parameters);
   }

   private static boolean containsKeyCall(Object target, Object argument) {
      CallLinkage linked = (CallLinkage)CallLinkage.cells.get(2);
      if(linked == null) {
         try {
            linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectBooleanType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(2, (Object)null, error);
         }
      }

      try {
         // Takes the owner and a key and returns whether the owner reports the key present;
         // contains relies on this before fetching the value.
         return (boolean)((CallSite)linked.get()).getTarget().invokeExact(target, argument);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static MethodType twoObjectBooleanType() {
      Class[] parameters = new Class[]{Object.class, Object.class};
      return MethodType.methodType(Boolean.TYPE, parameters);
   }

   private static boolean equalsValueCall(Object target, Object argument) {
      CallLinkage linked = (CallLinkage)CallLinkage.cells.get(3);
      if(linked == null) {
         try {
            linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectBooleanType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(3, (Object)null, error);
         }
      }

      try {
         return (boolean)((CallSite)linked.get()).getTarget().invokeExact(target, argument);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 4; the linked target returns a boxed Short, which contains compares by equals.
    */
   private static Short getValueCall(Object target, Object argument) {
      CallLinkage linked = (CallLinkage)CallLinkage.cells.get(4);
      if(linked == null) {
         try {
            linked = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", getValueType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(4, (Object)null, error);
         }
      }

      try {
         return (Short)((CallSite)linked.get()).getTarget().invokeExact(target, argument);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static MethodType getValueType() {
      Class[] parameters = new Class[]{Object.class, Object.class};
      return MethodType.methodType(Short.class, parameters);
   }

   /**
    * Cell 5; the target takes the owner and a Float key and returns a primitive float.
    */
   private static float removeKeyCall(Object target, Object argument) {
      CallLinkage linked = (CallLinkage)CallLinkage.cells.get(5);
      if(linked == null) {
         try {
            linked = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", removeKeyType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(5, (Object)null, error);
         }
      }

      try {
         return (float)((CallSite)linked.get()).getTarget().invokeExact(target, argument);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static MethodType removeKeyType() {
      Class[] parameters = new Class[]{Object.class, Object.class};
      return MethodType.methodType(Float.TYPE, parameters);
   }

   /**
    * Cell 6; the target returns nothing, and any Throwable it throws reaches the caller unchanged
    * through pass.
    */
   private static void clearCall(Object target) {
      CallLinkage linked = (CallLinkage)CallLinkage.cells.get(6);
      if(linked == null) {
         try {
            linked = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", clearType(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(6, (Object)null, error);
         }
      }

      try {
         ((CallSite)linked.get()).getTarget().invokeExact(target);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static MethodType clearType() {
      Class[] parameters = new Class[]{Object.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   // Lazily linked call sites, one cell per dynamic call; a failed link is cached and rethrown.
   private static final class CallLinkage {
      /**
       * Seven cells are indexed 0 to 6; each helper method owns a fixed index, and the handle to
       * bootstrap shares the array at index 1.
       */
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray(7);
      final Object value;
      final LinkageError error;

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet stores only into an empty cell, so when threads race the first stored result
       * wins and every caller gets that same instance back.
       */
      static CallLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallLinkage(value, error));
         return (CallLinkage)cells.get(cell);
      }

      /**
       * A cached failure is thrown again on every use rather than retrying the link.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs the bootstrap handle and accepts its result only if it is a CallSite whose target
       * type equals the requested type in arguments[2]; Errors pass through as they are, and any
       * other Throwable is wrapped in BootstrapMethodError.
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
            if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Prefers a LinkageError already given as cause; otherwise it starts from
       * IncompatibleClassChangeError and narrows it for access, missing-method and missing-field
       * cases, keeping the original cause or the exception itself as cause.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         LinkageError error;
         if(thrown.getCause() instanceof LinkageError) {
            error = (LinkageError)thrown.getCause();
         } else {
            error = new IncompatibleClassChangeError(thrown.getMessage());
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
         }

         return error;
      }

      /**
       * Rethrows any Throwable, checked or not, without wrapping; since T is erased the cast does
       * nothing, and callers write throw only to satisfy the compiler, as the method never
       * returns.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
