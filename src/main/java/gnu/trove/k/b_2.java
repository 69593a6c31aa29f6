/*
 * Supplies a hashing strategy whose equality test is reference identity and whose hash code comes
 * from a method resolved at run time through a cached call site. The first hash request links that
 * site. handle$0 looks up a static bootstrap method of b_2 with the type from type$0, and
 * Linkage$.site invokes it and checks the type of the returned call site. The result or its error
 * is stored once in Linkage$.cells. SE derives a class name, method name and descriptor from its
 * salt string and binds a constant call site to that method. Later calls reuse the stored cell, so
 * a linkage failure is rethrown on every call instead of retried.
 */
package gnu.trove.k;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class b_2<K> implements a<K> {

	static final long b = -5188534454583764904L;

	/**
	 * Shared instance of b_2.
	 */
	public static final b_2<Object> c = new b_2<Object>();

	@Override
	public int a(K object) {
		 // Delegates to the linked call site, so the hash value depends entirely on the method
		 // that site resolves to.
		 return site$0(object);
	}

   @Override
   public boolean a(K o1, K o2) {
      // Equality is reference identity, so two distinct but equal objects count as different keys.
      return o1 == o2;
   }
   
   /**
    * MethodHandle bootstrap method.
    * 
    * @param lookup method lookup object
    * @param name the invocation name, used as key material
    * @param type the invocation type
    * @param salt encrypted target class, method name and descriptor
    * @return a ConstantCallSite object bound to the decoded target
    */
   @SuppressWarnings("unused")
   private static Object SE(MethodHandles.Lookup lookup, String name, MethodType type, String salt) {
       int round = 0, m1 = 0, m2 = 0, m3 = 0, m4 = 0;
       Exception failed = null;
       try {
           int[] keys = new int[4];
           char[] names = name.toCharArray();
           // Packs pairs of characters from the invocation name into four 32-bit keys, with the
           // lower-indexed char in the low half. The name needs at least eight characters or
           // indexing throws, which the catch turns into BootstrapMethodError.
           keys[0] = names[1] << 16 | names[0];
           keys[1] = names[3] << 16 | names[2];
           keys[2] = names[5] << 16 | names[4];
           keys[3] = names[7] << 16 | names[6];
           char[] gen = salt.toCharArray();
           final int len = gen.length;
           
           for(round = 0; round < len; round++) {
               // Every eighth character re-stirs the four state words with 48 rounds that cycle
               // through the keys, so each block of eight characters gets fresh key material.
               if(round % 8 == 0)
                   for(int round2=0;round2<=47;round2++) {
                   m2 += m1 + ((((m1<<6)^(m1>>8))+keys[round2 % 4]) + round2);
                   m1 += m2 + ((((m2<<6)^(m2>>8))+keys[round2 % 4]) + round2);
                   m4 += m3 + ((((m3<<6)^(m3>>8))+keys[round2 % 4]) + round2);
                   m3 += m4 + ((((m4<<6)^(m4>>8))+keys[round2 % 4]) + round2);
               }
               // Positions 0 and 4 of each block take the high half of m1, 1 and 5 the low half of
               // m2 (the char cast drops the upper bits), 2 and 6 the high half of m3, and 3 and 7
               // the low half of m4.
               switch(round % 8) {
                   case 0:
                       gen[round] =  (char) ((m1 >> 16 & 0xFFFF) ^ gen[round]);
                       break;
                   case 1:
                       gen[round] =  (char) (m2 ^ gen[round]);
                       break;
                   case 2:
                       gen[round] =  (char) ((m3 >> 16 & 0xFFFF) ^ gen[round]);
                       break;
                   case 3:
                       gen[round] =  (char) (m4 ^ gen[round]);
                       break;
                   case 4:
                       gen[round] =  (char) ((m1 >> 16 & 0xFFFF) ^ gen[round]);
                       break;
                   case 5:
                       gen[round] =  (char) (m2 ^ gen[round]);
                       break;
                   case 6:
                       gen[round] =  (char) ((m3 >> 16 & 0xFFFF) ^ gen[round]);
                       break;
                   case 7:
                       gen[round] =  (char) (m4 ^ gen[round]);
                       break;
               }
               
           }
           // In the decoded array, gen[1] is the class name length and the name starts at index 2.
           Class<?> callSiteClazz = Class.forName(new String(gen, 2, gen[1]));
           MethodHandle handle;
           // A decoded first character of 184 selects a static method; any other value looks up a
           // virtual method, whose handle takes the receiver as its first argument.
           switch(gen[0]) {
               case 184:
                   // After the class name, gen[gen[1]+2] holds the method name length, the name
                   // starts one index later and the descriptor runs to the end; with gen[1] = 5
                   // and gen[7] = 3, the name spans indices 8 to 10 and the descriptor starts at
                   // 11.
                   handle = lookup.findStatic(callSiteClazz, 
                           new String(gen, gen[1] + 3, gen[gen[1]+2]),
                           MethodType.fromMethodDescriptorString(new String(gen, 
                                   gen[1] + gen[gen[1]+2]+3, 
                                   gen.length - (gen[1] + gen[gen[1]+2]+3)), 
                                   b_2.class.getClassLoader()));
                   break;
               default:
                   handle = lookup.findVirtual(callSiteClazz, 
                           new String(gen, gen[1] + 3, gen[gen[1]+2]),
                           MethodType.fromMethodDescriptorString(new String(gen, 
                                   gen[1] + gen[gen[1]+2]+3, 
                                   gen.length - (gen[1] + gen[gen[1]+2]+3)), 
                                   b_2.class.getClassLoader()));
                   break;
           }
             // asType adapts the handle to the call site's type so invokeExact with that type
             // succeeds; a ConstantCallSite never changes its target.
             return new ConstantCallSite(handle.asType(type));
          } catch(Exception e) {
             failed = e;
          }
      // Reached only when the try threw; the caught exception is not attached as cause.
      throw new BootstrapMethodError();
   }

   /**
    * Links the hash code call site once and invokes its target.
    */
   private static int site$0(Object p0) {
      // Cell 0 caches the linked call site or its error; a null cell means no thread has linked it
      // yet.
      Linkage$ linked = Linkage$.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage$.keep(0,
                    Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                    ""),
                    null);
         } catch (LinkageError error) {
            // Storing the error makes later calls rethrow the same LinkageError through get rather
            // than link again.
            linked = Linkage$.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the int cast and an Object argument to match type$1 exactly.
         return (int) ((CallSite) linked.get()).getTarget().invokeExact(p0);
      } catch (Throwable thrown) {
         // pass rethrows checked throwables from invokeExact unchanged.
         throw Linkage$.pass(thrown);
      }
   }

   /**
    * Returns the cached bootstrap method handle.
    */
   private static MethodHandle handle$0() {
      // Cell 1 caches the bootstrap handle separately, so a successful lookup happens at most
      // once.
      Linkage$ linked = Linkage$.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(b_2.class, "", type$0()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective exceptions are converted to the matching LinkageError so they can be
            // stored and rethrown unchecked.
            linked = Linkage$.keep(1, null, Linkage$.failure(error));
         } catch (LinkageError error) {
            linked = Linkage$.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   /**
    * Returns method type for bootstrap.
    * @return method type for bootstrap
    */
   private static MethodType type$0() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
      // Matches the bootstrap signature of lookup, name, type and one String argument, returning
      // Object.
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Returns method type for the hash code call site.
    * 
    * @return method type for the hash code call site
    */
   private static MethodType type$1() {
      Class<?>[] parameters = {Object.class};
      return MethodType.methodType(int.class, parameters);
   }

   /**
    * Holds a linked value or the linkage error raised while resolving it.
    */
   private static final class Linkage$ {
      /**
       * Index 0 holds the call site and index 1 the bootstrap handle.
       */
      static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(2);
      final Object value;
      final LinkageError error;

      Linkage$(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage$ keep(int cell, Object value, LinkageError error) {
         // Only the first stored entry wins; if another thread stored first, its entry is returned
         // instead, so all callers see the same result.
         cells.compareAndSet(cell, null, new Linkage$(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (error != null) {
            // A cached failure is rethrown on each access.
            throw error;
         }
         return value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            // arguments[2] is the requested type; a call site whose target type differs is
            // rejected before it is cached.
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            // Errors pass through unchanged, while other throwables are wrapped in
            // BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError already present as cause is returned as is.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }
         LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
         // Later checks override the default IncompatibleClassChangeError, so the most specific
         // matching subclass wins.
         if (thrown instanceof IllegalAccessException) {
            error = new IllegalAccessError(thrown.getMessage());
         }
         if (thrown instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(thrown.getMessage());
         }
         if (thrown instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(thrown.getMessage());
         }
         // The cause chain keeps the underlying cause if there is one, otherwise the reflective
         // exception itself.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      // Rethrows any throwable without wrapping it.
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // The cast to T is unchecked at run time, so any throwable leaves unwrapped; the
         // RuntimeException return type lets callers write throw pass(...) to satisfy flow
         // analysis.
         throw (T) thrown;
      }
   }
} // b_2
