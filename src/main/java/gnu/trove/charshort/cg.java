/*
 * Provides a set view over the entries of the map held by an IntLongMapAdapter. size and remove
 * use that map directly; the other queries and clear go through linked call sites. Each site$
 * method takes its CallSite from a shared AtomicReferenceArray cell and links it on first use
 * through the bootstrap Ty. Ty rebuilds an owner class, a member name and a descriptor from an
 * encoded string, then looks up a static or virtual handle. Link results, failures included, are
 * stored once per cell, so later calls reuse them or rethrow the same error. Adding entries is
 * refused.
 */
package gnu.trove.charshort;

import gnu.trove.a.ch;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class cg extends AbstractSet {

   /**
    * Adapter backing this view; size and remove reach its map field directly, and every linked
    * call gets the adapter itself as its receiver argument.
    */
   public final IntLongMapAdapter a;

   cg(IntLongMapAdapter map) {
      this.a = map;
   }

   /**
    * Counts come straight from the backing map, so size tracks the map without any copy held here.
    */
   public int size() {
      return a.map.size();
   }

   /**
    * Decided by the call linked in cell 0, with the adapter as its only argument.
    */
   public boolean isEmpty() {
      return site$0(this.a);
   }

   public boolean contains(Object object) {
      // Anything that is not a Map.Entry can never match, so it is rejected before any linked call
      // is made.
      if (!(object instanceof Map.Entry)) {
         return false;
      } else {
         Object key = ((Map.Entry)object).getKey();
         Object value = ((Map.Entry)object).getValue();
         // Both linked calls must agree: the boolean call on the key must hold, and the Long
         // call's result must equal the entry value under Objects.equals. A null entry value
         // therefore matches only a null result.
         return site$1(this.a, key) && java.util.Objects.equals(site$3(this.a, key), value);
      }
   }

   public Iterator<Map.Entry<Integer, Long>> iterator() {
      // The iterator is a ch built over this view, so it reaches the backing map through this
      // instance.
      return new ch(this);
   }

   /**
    * Entry insertion is not supported; add forwards here, so every add attempt ends in this
    * exception.
    */
   public boolean a(Map.Entry<Integer, Long> entry) {
      throw new UnsupportedOperationException();
   }

   public boolean remove(Object o) {
      boolean removed = false;
      // Removal happens only for an entry that contains accepts, meaning both key and value
      // matched; otherwise the map is left alone and false is returned.
      if (this.contains(o)) {
         // This cast assumes the key is an Integer and throws ClassCastException for any other key
         // type that passed contains.
         Integer k = (Integer)((Map.Entry)o).getKey();
         // The int produced by the linked call in cell 5 for this key is handed to the map's p_
         // method.
         this.a.map.p_(site$4(this.a, k));
         removed = true;
      }

      return removed;
   }

   public boolean addAll(Collection c) {
      // Bulk insertion is refused outright, matching add.
      throw new UnsupportedOperationException();
   }

   public void clear() {
      // Clearing goes through the void call linked in cell 6.
      site$5(this.a);
   }

   public boolean add(Object object) {
      // A non-entry argument fails this cast with ClassCastException; a real entry reaches a and
      // gets UnsupportedOperationException.
      return this.a((Map.Entry)object);
   }

   // Bootstrap for the call sites below: decodes the owner class, member name and descriptor from the last argument.
   private static Object Ty(MethodHandles.Lookup lookup, String key, MethodType type, String encoded) {
      int count = 0;
      Object resolved = null;
      int status = 0;
      Exception lastError = null;

      MethodHandle handle;
      // status is set to 2 before any work, so the loop runs at most once: any exception is
      // stored, continue re-checks status, and control falls through to the BootstrapMethodError
      // below.
      while(status == 0) {
         try {
            status = 2;
            int state0 = 0;
            int state1 = 0;
            int state2 = 0;
            int state3 = 0;
            // Four 32-bit key words are packed from the first eight characters of the name, the
            // odd character in the high half. For example, 'a' (0x61) then 'b' (0x62) give
            // 0x00620061.
            int[] keys = new int[4];
            char[] keyChars = key.toCharArray();
            keys[0] = keyChars[1] << 16 | keyChars[0];
            keys[1] = keyChars[3] << 16 | keyChars[2];
            keys[2] = keyChars[5] << 16 | keyChars[4];
            keys[3] = keyChars[7] << 16 | keyChars[6];
            char[] chars = encoded.toCharArray();
            int length = chars.length;

            for(int pos = 0; pos < length; ++pos) {
               // Each eight-character block first runs 48 mixing rounds, cycling the key words by
               // round % 4. The four state words carry over from block to block, so every block's
               // mask depends on all earlier ones.
               if(pos % 8 == 0) {
                  for(int round = 0; round <= 47; ++round) {
                     state1 += state0 + (state0 << 6 ^ state0 >> 8) + (keys[round % 4] + round);
                     state0 += state1 + (state1 << 6 ^ state1 >> 8) + (keys[round % 4] + round);
                     state3 += state2 + (state2 << 6 ^ state2 >> 8) + (keys[round % 4] + round);
                     state2 += state3 + (state3 << 6 ^ state3 >> 8) + (keys[round % 4] + round);
                  }
               }

               // Positions 0, 2, 4 and 6 are XORed with the high 16 bits of state0 or state2, and
               // positions 1, 3, 5 and 7 with the low 16 bits of state1 or state3.
               switch(pos % 8) {
               case 0:
                  chars[pos] = (char)(state0 >> 16 ^ chars[pos]);
                  break;
               case 1:
                  chars[pos] = (char)(state1 ^ chars[pos]);
                  break;
               case 2:
                  chars[pos] = (char)(state2 >> 16 ^ chars[pos]);
                  break;
               case 3:
                  chars[pos] = (char)(state3 ^ chars[pos]);
                  break;
               case 4:
                  chars[pos] = (char)(state0 >> 16 ^ chars[pos]);
                  break;
               case 5:
                  chars[pos] = (char)(state1 ^ chars[pos]);
                  break;
               case 6:
                  chars[pos] = (char)(state2 >> 16 ^ chars[pos]);
                  break;
               case 7:
                  chars[pos] = (char)(state3 ^ chars[pos]);
               }
            }

            // Decoded layout: chars[0] is a kind flag and chars[1] is the owner name length. With
            // chars[1] = 5, the owner name is chars 2 to 6, chars[7] holds the member name length
            // n, the name starts at 8, and the descriptor runs from 8 + n to the end.
            Class owner = Class.forName(new String(chars, 2, chars[1]));
            MethodHandle found;
            // The flag value 184 selects a static lookup; any other value selects a virtual lookup
            // on the owner class.
            switch(chars[0]) {
            case 184:
               found = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), cg.class.getClassLoader()));
               break;
            default:
               found = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), cg.class.getClassLoader()));
            }

            // The handle is adapted to the call site's type, so a mismatch in parameter or return
            // types fails here and ends up as BootstrapMethodError.
            handle = found.asType(type);
         } catch (Exception caught) {
            lastError = caught;
            continue;
         }

         return new ConstantCallSite(handle);
      }

      throw new BootstrapMethodError();
   }

   private static boolean site$0(Object receiver) {
      // The cell is read first and linked only when empty; keep lets the first stored result win,
      // so concurrent first calls still share one CallSite.
      Linkage$ linked = (Linkage$)Linkage$.cells.get(0);
      if(linked == null) {
         try {
            linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(0, (Object)null, error);
         }
      }

      try {
         // get rethrows a cached LinkageError, so a failed link keeps failing the same way on
         // every later call.
         return (boolean)((CallSite)linked.get()).getTarget().invokeExact(receiver);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   private static MethodHandle handle$0() {
      // The bootstrap handle is cached in cell 1 and shared by every site$ method.
      Linkage$ linked = (Linkage$)Linkage$.cells.get(1);
      if(linked == null) {
         try {
            linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(cg.class, "", type$0()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            // Reflective lookup failures are turned into the matching LinkageError before being
            // cached.
            linked = Linkage$.keep(1, (Object)null, Linkage$.failure(error));
         } catch (LinkageError error) {
            linked = Linkage$.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType type$0() {
      // Parameters match Ty: lookup, name, call site type and encoded string.
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType type$1() {
      Class[] parameters = new Class[]{Object.class};
      return MethodType.methodType(Boolean.TYPE, parameters);
   }

   private static boolean site$1(Object receiver, Object argument) {
      Linkage$ linked = (Linkage$)Linkage$.cells.get(2);
      if(linked == null) {
         try {
            linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(2, (Object)null, error);
         }
      }

      try {
         return (boolean)((CallSite)linked.get()).getTarget().invokeExact(receiver, argument);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   private static MethodType type$2() {
      Class[] parameters = new Class[]{Object.class, Object.class};
      return MethodType.methodType(Boolean.TYPE, parameters);
   }

   private static boolean site$2(Object receiver, Object argument) {
      // Same shape as site$1 with the same type, but kept in its own cell 3.
      Linkage$ linked = (Linkage$)Linkage$.cells.get(3);
      if(linked == null) {
         try {
            linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(3, (Object)null, error);
         }
      }

      try {
         return (boolean)((CallSite)linked.get()).getTarget().invokeExact(receiver, argument);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   private static Long site$3(Object receiver, Object argument) {
      Linkage$ linked = (Linkage$)Linkage$.cells.get(4);
      if(linked == null) {
         try {
            linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(4, (Object)null, error);
         }
      }

      try {
         return (Long)((CallSite)linked.get()).getTarget().invokeExact(receiver, argument);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   private static MethodType type$3() {
      Class[] parameters = new Class[]{Object.class, Object.class};
      return MethodType.methodType(Long.class, parameters);
   }

   private static int site$4(Object receiver, Object argument) {
      // The linked target returns a primitive int, so invokeExact is cast to int, matching type$4.
      Linkage$ linked = (Linkage$)Linkage$.cells.get(5);
      if(linked == null) {
         try {
            linked = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(5, (Object)null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(receiver, argument);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   private static MethodType type$4() {
      Class[] parameters = new Class[]{Object.class, Object.class};
      return MethodType.methodType(Integer.TYPE, parameters);
   }

   private static void site$5(Object receiver) {
      Linkage$ linked = (Linkage$)Linkage$.cells.get(6);
      if(linked == null) {
         try {
            linked = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(6, (Object)null, error);
         }
      }

      // No value comes back; the target type ends in void.
      try {
         ((CallSite)linked.get()).getTarget().invokeExact(receiver);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   private static MethodType type$5() {
      Class[] parameters = new Class[]{Object.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Holds either a linked value or the LinkageError raised while linking, so one slot records
    * both outcomes.
    */
   private static final class Linkage$ {

      final Object value;
      final LinkageError error;
      /**
       * Seven cells: index 1 holds the bootstrap handle, and indexes 0 and 2 to 6 each hold one
       * call site.
       */
      static final AtomicReferenceArray cells = new AtomicReferenceArray(7);


      Linkage$(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage$ keep(int cell, Object value, LinkageError error) {
         // compareAndSet only fills an empty cell, so the returned entry may be one another thread
         // stored first, not the one built here.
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

      static Object site(MethodHandle bootstrap, Object... arguments) {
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

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Only a bootstrap taking at least two parameters, the first a Lookup, is accepted.
            // Its result is passed through an identity handle on the class in arguments[2], which
            // converts or rejects it.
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

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is reused as is; otherwise IncompatibleClassChangeError is the
         // default, replaced by a narrower error for access, method or field failures.
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            Object error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            ((LinkageError)error).initCause(thrown.getCause() == null?thrown:thrown.getCause());
            return (LinkageError)error;
         }
      }

      /**
       * T is inferred as RuntimeException at each call site, so checked throwables escape without
       * being declared. The return type lets callers write throw pass(...) even though it never
       * returns.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
