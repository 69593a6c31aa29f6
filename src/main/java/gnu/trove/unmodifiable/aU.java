/*
 * Wraps an N so it can be read but not changed. Queries, array reads, h_(R), a(as), a(S), equals,
 * hashCode and toString go straight to the wrapped b, and every method that would change it throws
 * UnsupportedOperationException. The objects from c() and cX_() are wrapped on first request by
 * linkKeySet and linkValues, which bind their real targets at run time through bootstrap and keep
 * the call sites in CallSiteLinker's three-slot array. g() returns an aV built on this wrapper.
 */
package gnu.trove.unmodifiable;

import gnu.trove.c.c.aV;
import gnu.trove.TShortCollection;
import gnu.trove.b.h;
import gnu.trove.d.T;
import gnu.trove.f.N;
import gnu.trove.g.R;
import gnu.trove.g.S;
import gnu.trove.g.as;
import gnu.trove.i.e;

import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Only b is serialized; c and d are transient, so after deserialization they start as null and are
 * rebuilt on next use.
 */
public class aU implements N, Serializable {
   private static final long a = -1034234728574286014L;
   private final N b;
   private transient e c = null;
   private transient TShortCollection d = null;

   /**
    * A null argument is refused here, so every forwarding method can rely on b being present.
    */
   public aU(N map) {
      if(map == null) {
         throw new NullPointerException();
      } else {
         this.b = map;
      }
   }

   public int size() {
      return this.b.size();
   }

   public boolean isEmpty() {
      return this.b.isEmpty();
   }

   public boolean a(int key) {
      return this.b.a(key);
   }

   public boolean a(short value) {
      return this.b.a(value);
   }

   public short b(int key) {
      return this.b.b(key);
   }

   /**
    * Each write method in this class throws before reaching b, so b is never changed through this
    * wrapper.
    */
   public short a(int key, short value) {
      throw new UnsupportedOperationException();
   }

   public short s_(int key) {
      throw new UnsupportedOperationException();
   }

   public void a(N map) {
      throw new UnsupportedOperationException();
   }

   public void a(Map<? extends Integer, ? extends Short> map) {
      throw new UnsupportedOperationException();
   }

   public void clear() {
      throw new UnsupportedOperationException();
   }

   /**
    * The first call wraps b.c() through linkKeySet and caches the result; later calls return that
    * same object.
    */
   public e c() {
      if(this.c == null) {
         this.c = linkKeySet(this.b.c());
      }

      return this.c;
   }

   /**
    * The array forms go straight to b with no wrapper around the result.
    */
   public int[] cW_() {
      return this.b.cW_();
   }

   public int[] a(int[] array) {
      return this.b.a(array);
   }

   /**
    * Built and cached on first call like c(), but through linkValues.
    */
   public TShortCollection cX_() {
      if(this.d == null) {
         this.d = linkValues(this.b.cX_());
      }

      return this.d;
   }

   public short[] cY_() {
      return this.b.cY_();
   }

   public short[] a(short[] array) {
      return this.b.a(array);
   }

   /**
    * Identity short-cuts the test; otherwise the answer is b's, so this wrapper equals whatever b
    * equals.
    */
   public boolean equals(Object other) {
      return other == this || this.b.equals(other);
   }

   public int hashCode() {
      return this.b.hashCode();
   }

   public String toString() {
      return this.b.toString();
   }

   public int a() {
      return this.b.a();
   }

   public short b() {
      return this.b.b();
   }

   public boolean h_(R action) {
      return this.b.h_(action);
   }

   public boolean a(as action) {
      return this.b.a(action);
   }

   public boolean a(S action) {
      return this.b.a(action);
   }

   /**
    * The aV is given this wrapper, not b, so it works through the refusing methods above.
    */
   public T g() {
      return new aV(this);
   }

   public short b(int key, short value) {
      throw new UnsupportedOperationException();
   }

   public void a(h operation) {
      throw new UnsupportedOperationException();
   }

   public boolean b(S action) {
      throw new UnsupportedOperationException();
   }

   public boolean t_(int key) {
      throw new UnsupportedOperationException();
   }

   public boolean c(int key, short value) {
      throw new UnsupportedOperationException();
   }

   public short a(int key, short value, short other) {
      throw new UnsupportedOperationException();
   }



   private static final class CallSiteLinker {
         /**
          * Slot 0 holds the call site for linkKeySet, slot 1 the bootstrap handle and slot 2 the
          * call site for linkValues; each is filled once.
          */
         static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(3);
         final Object value;
         final LinkageError error;

         CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
         }

         /**
          * First writer wins via compareAndSet; losers read back the stored record, so all threads
          * act on one link result.
          */
         static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return (CallSiteLinker)cells.get(cell);
         }

         /**
          * A cached error is rethrown on every call; linking is not retried.
          */
         Object get() {
            if (this.error != null) {
               throw this.error;
            } else {
               return this.value;
            }
         }

         /**
          * Runs the bootstrap and checks it produced a CallSite whose target type equals
          * arguments[2]; a mismatch raises WrongMethodTypeException, a non-CallSite
          * ClassCastException. Errors escape as they are, other throwables inside
          * BootstrapMethodError.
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

         /**
          * Requires a handle with at least two parameters, the first a Lookup; its result is
          * passed through an identity handle for the class in arguments[2], which rejects a value
          * of another type.
          */
         static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
               if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == Lookup.class) {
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
          * IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
          * NoSuchMethodError, NoSuchFieldException NoSuchFieldError and anything else
          * IncompatibleClassChangeError, with the original cause, or the exception itself,
          * attached.
          */
         static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
               return (LinkageError)thrown.getCause();
            } else {
               Object error = new IncompatibleClassChangeError(thrown.getMessage());
               if (thrown instanceof IllegalAccessException) {
                  error = new IllegalAccessError(thrown.getMessage());
               }

               if (thrown instanceof NoSuchMethodException) {
                  error = new NoSuchMethodError(thrown.getMessage());
               }

               if (thrown instanceof NoSuchFieldException) {
                  error = new NoSuchFieldError(thrown.getMessage());
               }

               ((LinkageError)error).initCause(thrown.getCause() == null?thrown:thrown.getCause());
               return (LinkageError)error;
            }
         }

         /**
          * T is erased, so the cast is unchecked and even checked exceptions pass without a throws
          * clause; callers throw the never-returned value to end their own path.
          */
         static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
         }
      }

   // Decodes the target class, method name and descriptor from the encoded argument and links it once.
   private static Object bootstrap(Lookup lookup, String key, MethodType type, String encoded) {
         int ignoredIndex = 0;
         Object ignoredValue = null;
         int attempts = 0;
         Exception lastError = null;

         // The try sets attempts to 2 at once, so there is at most one pass; an Exception jumps to
         // continue, the condition fails and BootstrapMethodError follows.
         while(attempts == 0) {
            MethodHandle handle;

            try {
               attempts = 2;
               int left = 0;
               int right = 0;
               int upper = 0;
               int lower = 0;
               int[] keyWords = new int[4];
               char[] keyChars = key.toCharArray();
               // Each int joins two adjacent key chars, the later one in the upper half; these
               // four words are added into every mixing round.
               keyWords[0] = keyChars[1] << 16 | keyChars[0];
               keyWords[1] = keyChars[3] << 16 | keyChars[2];
               keyWords[2] = keyChars[5] << 16 | keyChars[4];
               keyWords[3] = keyChars[7] << 16 | keyChars[6];
               char[] chars = encoded.toCharArray();
               int length = chars.length;

               // Each block of eight chars triggers 48 rounds on the running state, which never
               // resets, so the char at index 16, in block 2, is masked by the state after 144
               // rounds.
               for(int index = 0; index < length; ++index) {
                  if(index % 8 == 0) {
                     for(int round = 0; round <= 47; ++round) {
                        right += left + (left << 6 ^ left >> 8) + (keyWords[round % 4] + round);
                        left += right + (right << 6 ^ right >> 8) + (keyWords[round % 4] + round);
                        lower += upper + (upper << 6 ^ upper >> 8) + (keyWords[round % 4] + round);
                        upper += lower + (lower << 6 ^ lower >> 8) + (keyWords[round % 4] + round);
                     }
                  }

                  // Positions 0 and 4 take left's high half, 2 and 6 upper's high half, 1 and 5
                  // right's low half, 3 and 7 lower's low half.
                  switch(index % 8) {
                  case 0:
                     chars[index] = (char)(left >> 16 ^ chars[index]);
                     break;
                  case 1:
                     chars[index] = (char)(right ^ chars[index]);
                     break;
                  case 2:
                     chars[index] = (char)(upper >> 16 ^ chars[index]);
                     break;
                  case 3:
                     chars[index] = (char)(lower ^ chars[index]);
                     break;
                  case 4:
                     chars[index] = (char)(left >> 16 ^ chars[index]);
                     break;
                  case 5:
                     chars[index] = (char)(right ^ chars[index]);
                     break;
                  case 6:
                     chars[index] = (char)(upper >> 16 ^ chars[index]);
                     break;
                  case 7:
                     chars[index] = (char)(lower ^ chars[index]);
                  }
               }

               // chars[1] = 10 puts the class name at 2 to 11 and the method-name length at 12;
               // with that length 4 the method name spans 13 to 16 and the descriptor runs from 17
               // to the end.
               Class owner = Class.forName(new String(chars, 2, chars[1]));
               int opcode = chars[0];
               MethodHandle found;
               // 184 in chars[0] picks findStatic; other values pick findVirtual, whose handle
               // takes the receiver first.
               switch(opcode) {
               case 184:
                  found = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), aU.class.getClassLoader()));
                  break;
               default:
                  found = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), aU.class.getClassLoader()));
               }

               // If no conversion to the call-site type exists, asType throws and the catch turns
               // that into BootstrapMethodError.
               handle = found.asType(type);
            } catch (Exception error) {
               lastError = error;
               continue;
            }

            // A ConstantCallSite never changes target, so caching it once in a slot is enough.
            return new ConstantCallSite(handle);
         }

         Exception ignoredFailure = lastError;
         throw new BootstrapMethodError();
      }

   private static e linkKeySet(Object source) {
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(0);
      // Slot 0 is filled on first use; a linked call site or a LinkageError stays there for every
      // later call.
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", keySetType(), ""}), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact needs the exact (Object)e type from keySetType, hence the Object parameter
         // and the cast; any throwable from the target propagates unchanged via pass.
         return (e)((CallSite)linked.get()).getTarget().invokeExact(source);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
         // Slot 1 holds the handle for bootstrap, found with bootstrapType; a
         // ReflectiveOperationException is converted by failure and cached like a LinkageError.
         CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(1);
         if(linked == null) {
            try {
               linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(aU.class, "", bootstrapType()), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
               linked = CallSiteLinker.keep(1, (Object)null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
               linked = CallSiteLinker.keep(1, (Object)null, error);
            }
         }

         return (MethodHandle)linked.get();
      }

   private static MethodType bootstrapType() {
         Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class, String.class};
         return MethodType.methodType(Object.class, parameters);
      }

   /**
    * The type the linkKeySet call site must have; site compares the linked target against it.
    */
   private static MethodType keySetType() {
      Class[] parameters = new Class[]{Object.class};
      return MethodType.methodType(e.class, parameters);
   }

   /**
    * Follows linkKeySet but uses slot 2 and the (Object)TShortCollection type from valuesType, so
    * the cast on the result matches the target exactly.
    */
   private static TShortCollection linkValues(Object source) {
      CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", valuesType(), ""}), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(2, (Object)null, error);
         }
      }

      try {
         return (TShortCollection)((CallSite)linked.get()).getTarget().invokeExact(source);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodType valuesType() {
      Class[] parameters = new Class[]{Object.class};
      return MethodType.methodType(TShortCollection.class, parameters);
   }

}
