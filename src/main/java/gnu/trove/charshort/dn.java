/*
 * Represents one key and Double value pair of a map as a Map.Entry, and keeps a reference to its
 * owning dm. Reads come from a value held in this object. setValue stores the new value here, then
 * sends the owner map, the key and the value through a dynamically linked call and returns that
 * call's Double result. hashCode and setValue each reach their target through a call site that is
 * linked on first use and cached in Linkage$. ll is the bootstrap that builds each site from an
 * encoded string.
 */
package gnu.trove.charshort;

import gnu.trove.a.dm;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class dn implements Map.Entry {
   /**
    * Key returned by getKey. hashCode calls its hashCode directly, so it must not be null by then.
    */
   final Object b;
   final dm c;
   /**
    * Current value. It starts equal to a and is replaced on each a(Double) or setValue call.
    * equals, getValue and hashCode all read this field, not a.
    */
   private Double d;
   /**
    * Value given at construction. It is never updated, so it keeps the first value even after
    * setValue.
    */
   final Double a;

   public dn(dm enclosing, Double v, Object k) {
      this.c = enclosing;
      this.a = v;
      this.b = k;
      this.d = v;
   }

   public boolean equals(Object o) {
      // Only another Map.Entry can be equal, and only when both its key and this entry's current
      // value match by Objects.equals, so null keys or values compare without throwing.
      return !(o instanceof Map.Entry)?false:java.util.Objects.equals(((Map.Entry)o).getKey(), this.b) && java.util.Objects.equals(((Map.Entry)o).getValue(), this.d);
   }

   public Object getKey() {
      return this.b;
   }

   public Double a() {
      return this.d;
   }

   public int hashCode() {
      // Adds the key's hash to an int computed from the current value by the call linked in cell
      // 0. The int addition wraps on overflow.
      return this.b.hashCode() + site$0(this.d);
   }

   public Double a(Double val) {
      // The local value is replaced before the forwarding call, so if that call throws, this entry
      // already reports val.
      this.d = val;
      return site$1(this.c.entrySet.owner, this.b, val);
   }

   public Object setValue(Object value) {
      // The cast to Double throws ClassCastException for any other value type before anything is
      // stored.
      return this.a((Double)value);
   }

   public Object getValue() {
      return this.a();
   }

   // Resolves the target of an encoded call site.
   private static Object ll(MethodHandles.Lookup lookup, String name, MethodType type, String location) {
      // The first statement in the try sets status to 2, so the loop makes exactly one pass. Any
      // exception there is kept in failure and ends in a BootstrapMethodError, while success
      // returns a ConstantCallSite whose target never changes.
      int index = 0;
      Object cached = null;
      int status = 0;
      Exception failure = null;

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
            // Builds four ints from the first eight chars of name, two chars per int, with the
            // odd-indexed char in the high 16 bits. A name shorter than eight chars throws here
            // and so ends in BootstrapMethodError.
            secret[0] = in[1] << 16 | in[0];
            secret[1] = in[3] << 16 | in[2];
            secret[2] = in[5] << 16 | in[4];
            secret[3] = in[7] << 16 | in[6];
            char[] data = location.toCharArray();
            int length = data.length;

            for(int offset = 0; offset < length; ++offset) {
               // The four running ints advance by 48 rounds at the start of each eight-char block
               // (offsets 0, 8, 16, ...). They carry over from block to block, so every block
               // depends on all the blocks before it.
               if(offset % 8 == 0) {
                  for(int round = 0; round <= 47; ++round) {
                     cipher += left + (left << 6 ^ left >> 8) + (secret[round % 4] + round);
                     left += cipher + (cipher << 6 ^ cipher >> 8) + (secret[round % 4] + round);
                     plain += right + (right << 6 ^ right >> 8) + (secret[round % 4] + round);
                     right += plain + (plain << 6 ^ plain >> 8) + (secret[round % 4] + round);
                  }
               }

               // Each char is XORed with 16 bits of state chosen by its position in the block.
               // Offsets 0 and 4 use the high half of left, 2 and 6 the high half of right, and
               // the rest the low halves of cipher and plain; the char cast keeps only 16 bits.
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

            // After decoding, data[1] is the class-name length and the name starts at index 2.
            // Next comes a method-name length char, the method name, and then a descriptor that
            // fills the rest. For example, with data[1] = 5 the class name spans 2..6 and its
            // length char sits at 7; a method-name length of 3 puts the name at 8..10 and the
            // descriptor from 11.
            java.lang.Class declaring = java.lang.Class.forName(new String(data, 2, data[1]));
            MethodHandle resolved;
            switch(data[0]) {
            case 184:
               resolved = lookup.findStatic(declaring, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), dn.class.getClassLoader()));
               break;
            default:
               resolved = lookup.findVirtual(declaring, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), dn.class.getClassLoader()));
            }

            // Adapts the found handle to the call site's type. If the handle cannot be converted,
            // this throws and so ends in BootstrapMethodError.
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

   private static int site$0(Object value) {
      Linkage$ linker = Linkage$.cells.get(0);
      if(linker == null) {
         try {
            linker = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
         } catch (LinkageError error) {
            // A linking failure is cached too, so each later call rethrows the same error instead
            // of retrying.
            linker = Linkage$.keep(0, null, error);
         }
      }

      try {
         return (int)((CallSite)linker.get()).getTarget().invokeExact(value);
      } catch (Throwable thrown) {
         // Any Throwable from the target, checked or not, is rethrown unchanged rather than
         // wrapped.
         throw Linkage$.pass(thrown);
      }
   }

   private static MethodHandle handle$0() {
      // Cell 1 caches the bootstrap handle that both call sites share. A lookup failure is
      // converted into a LinkageError by failure, then cached.
      Linkage$ linker = Linkage$.cells.get(1);
      if(linker == null) {
         try {
            linker = Linkage$.keep(1, MethodHandles.lookup().findStatic(dn.class, "", type$0()), null);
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
      java.lang.Class[] arguments = new java.lang.Class[]{Object.class};
      return MethodType.methodType(Integer.TYPE, arguments);
   }

   private static Double site$1(Object map, Object key, Object value) {
      // Cell 2 holds the site used by setValue. It is linked the same way as cell 0 but with
      // type$2.
      Linkage$ linker = Linkage$.cells.get(2);
      if(linker == null) {
         try {
            linker = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
         } catch (LinkageError error) {
            linker = Linkage$.keep(2, null, error);
         }
      }

      try {
         return (Double)((CallSite)linker.get()).getTarget().invokeExact(map, key, value);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   private static MethodType type$2() {
      java.lang.Class[] arguments = new java.lang.Class[]{Object.class, Object.class, Object.class};
      return MethodType.methodType(Double.class, arguments);
   }

   // Caches the linked call sites and the bootstrap method handle.
   private static final class Linkage$ {
      /**
       * Holds one slot per cached item: slots 0 and 2 hold call sites and slot 1 holds the
       * bootstrap handle.
       */
      static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      Linkage$(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage$ keep(int unit, Object value, LinkageError error) {
         // compareAndSet lets only the first result stored into an empty slot win. Reading the
         // slot back makes every racing thread use that same result, even if its own attempt
         // differed.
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
            Object site = bootstrap.invokeWithArguments(arguments);
            if(!CallSite.class.isInstance(site)) {
               throw new ClassCastException();
            } else if(!((CallSite)site).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return site;
            }
         } catch (Error error) {
            // Errors pass through unchanged. Anything else, including the ClassCastException and
            // WrongMethodTypeException thrown above, is wrapped in BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Accepts only a bootstrap whose first parameter is a Lookup and that takes at least
            // two parameters. Its result passes through an identity handle for the class in
            // arguments[2], which casts the result to that type.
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
         // A LinkageError cause is returned as is. Otherwise IllegalAccessException,
         // NoSuchMethodException and NoSuchFieldException map to their matching errors, and
         // anything else becomes IncompatibleClassChangeError.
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
         // The unchecked cast to T lets a checked Throwable escape without being declared. The
         // RuntimeException return type only lets callers write throw pass(...), because this
         // method never returns.
         throw (T)thrown;
      }
   }
}
