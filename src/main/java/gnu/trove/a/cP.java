/*
 * Presents the entries of a LongLongMapAdapter's backing map as a Set of Map.Entry<Long, Long>
 * that supports lookup and removal but not adding. Size is read directly from the backing map.
 * Emptiness, key checks, value fetches, key unwrapping and clearing run through method handles
 * that are linked on first use. Each helper links its CallSite once through the bootstrap method,
 * which decodes an encoded string into an owner class, a method name and a descriptor, and keeps
 * the outcome in a shared seven-slot array. A failed link is kept too, so later calls rethrow the
 * same error instead of retrying.
 */
package gnu.trove.a;

import gnu.trove.charshort.LongLongMapAdapter;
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

public class cP extends AbstractSet {
     /**
      * Adapter whose map field backs every operation; the set stores no entries of its own.
      */
     final LongLongMapAdapter a;

     public cP(LongLongMapAdapter map) {
          this.a = map;
     }

     public int size() {
          return this.a.map.size();
     }

     public boolean isEmpty() {
          return isEmptySite(this.a);
     }

     public boolean contains(Object entry) {
          // A non-entry is never a member, which also keeps remove from casting a foreign object.
          if (!(entry instanceof Map.Entry)) {
               return false;
          }
          Object key = ((Map.Entry)entry).getKey();
          Object value = ((Map.Entry)entry).getValue();
          // The && runs the value fetch only after the key check passes, and Objects.equals lets a
          // null fetched value match a null entry value.
          return (containsKeySite(this.a, key)) && (java.util.Objects.equals(getValueSite(this.a, key), value));
     }

     public Iterator<Map.Entry<Long, Long>> iterator() {
          return new cQ(this);
     }

     /**
      * Always throws UnsupportedOperationException, and add routes through here, so entries can
      * never be added.
      */
     public boolean a(Map.Entry<Long, Long> entry) {
          throw new UnsupportedOperationException();
     }

     public boolean remove(Object entry) {
          // Membership compares both key and value, so an entry whose key is present but whose
          // value differs is left in place and false is returned.
          if (contains(entry)) {
               Long key = (Long)((Map.Entry)entry).getKey();
               // The linked handle turns the boxed key into a primitive long before it reaches the
               // backing map's u_.
               this.a.map.u_(unwrapKeySite(this.a, key));
               return true;
          }
          return false;
     }

     public boolean addAll(Collection collection) {
          // Unsupported for any collection, including an empty one.
          throw new UnsupportedOperationException();
     }

     public void clear() {
          clearSite(this.a);
     }

     public boolean add(Object entry) {
          // A non-entry argument fails the cast with ClassCastException before the unsupported
          // path is reached.
          return a((Map.Entry)entry);
     }

     private static Object bootstrap(MethodHandles.Lookup lookup, String key, MethodType type, String encoded) {
          MethodHandle handle;
          try {
               int mixA = 0;
               int mixB = 0;
               int mixC = 0;
               int mixD = 0;
               // the first eight key characters form four 32-bit words
               int[] keyWords = new int[4];
               char[] keyChars = key.toCharArray();
               // Each word packs two key characters, with the odd-index character in the high
               // half; for example, 'A' and 'B' give 0x42 << 16 | 0x41 = 0x00420041. A key shorter
               // than eight characters throws inside the try and surfaces as BootstrapMethodError.
               keyWords[0] = keyChars[1] << 16 | keyChars[0];
               keyWords[1] = keyChars[3] << 16 | keyChars[2];
               keyWords[2] = keyChars[5] << 16 | keyChars[4];
               keyWords[3] = keyChars[7] << 16 | keyChars[6];
               char[] chars = encoded.toCharArray();
               int length = chars.length;
               // XORs the string in place with a key-driven stream; the mix state carries over
               // from block to block, so each eight-character block gets different stream values,
               // and running the same routine again restores the input.
               for (int i = 0; i < length; i++) {
                    if (i % 8 == 0) {
                         // re-mix the stream state every eight characters
                         for (int round = 0; round <= 47; round++) {
                              // Forty-eight rounds per block, with round r adding keyWords[r % 4]
                              // + r, so rounds 0, 4, 8 and so on use word 0. Int additions wrap
                              // modulo 2^32 rather than failing.
                              mixB += mixA + (mixA << 6 ^ mixA >> 8) + (keyWords[round % 4] + round);
                              mixA += mixB + (mixB << 6 ^ mixB >> 8) + (keyWords[round % 4] + round);
                              mixD += mixC + (mixC << 6 ^ mixC >> 8) + (keyWords[round % 4] + round);
                              mixC += mixD + (mixD << 6 ^ mixD >> 8) + (keyWords[round % 4] + round);
                         }
                    }
                    // Positions 0 and 4 take bits 16 to 31 of mixA (the shift brings them down and
                    // the char cast drops the rest), 1 and 5 the low half of mixB, 2 and 6 the
                    // high half of mixC, and 3 and 7 the low half of mixD.
                    switch (i % 8) {
                         case 0:
                              chars[i] = (char)(mixA >> 16 ^ chars[i]);
                              break;
                         case 1:
                              chars[i] = (char)(mixB ^ chars[i]);
                              break;
                         case 2:
                              chars[i] = (char)(mixC >> 16 ^ chars[i]);
                              break;
                         case 3:
                              chars[i] = (char)(mixD ^ chars[i]);
                              break;
                         case 4:
                              chars[i] = (char)(mixA >> 16 ^ chars[i]);
                              break;
                         case 5:
                              chars[i] = (char)(mixB ^ chars[i]);
                              break;
                         case 6:
                              chars[i] = (char)(mixC >> 16 ^ chars[i]);
                              break;
                         case 7:
                              chars[i] = (char)(mixD ^ chars[i]);
                              break;
                         default:
                              break;
                    }
               }
               // decoded layout: call kind, owner length, owner, name length, name, descriptor
               Class owner = Class.forName(new String(chars, 2, chars[1]));
               MethodHandle target;
               switch (chars[0]) {
                    case '\u00b8':
                         // invokestatic
                         target = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                   MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                   chars.length - (chars[1] + chars[chars[1] + 2] + 3)), cP.class.getClassLoader()));
                         break;
                    default:
                         target = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                   MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                   chars.length - (chars[1] + chars[chars[1] + 2] + 3)), cP.class.getClassLoader()));
                         break;
               }
               // Adapts the found handle to the exact type the call site asked for, failing if no
               // boxing or cast conversion fits.
               handle = target.asType(type);
          } catch (Exception e) {
               // Any failure, including a bad index or a missing class, becomes a
               // BootstrapMethodError that carries no cause.
               throw new BootstrapMethodError();
          }
          // A ConstantCallSite keeps this target for good, so the site is never relinked.
          return new ConstantCallSite(handle);
     }

     private static boolean isEmptySite(Object map) {
          CallSiteLinkage linked;
          // The first caller links slot 0; a LinkageError is stored in place of a site, so every
          // later call rethrows it from get().
          if ((linked = CallSiteLinkage.cells.get(0)) == null) {
               try {
                    linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", isEmptyType(), ""), null);
               } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(0, null, error);
               }
          }
          try {
               // invokeExact demands the exact type (Object)boolean, which the Object parameter
               // and the boolean cast supply.
               return (boolean)((CallSite)linked.get()).getTarget().invokeExact(map);
          } catch (Throwable thrown) {
               // Rethrows whatever the target threw, checked exceptions included, without
               // wrapping.
               throw CallSiteLinkage.pass(thrown);
          }
     }

     /**
      * Slot 1 caches the bootstrap handle shared by every call-site helper.
      */
     private static MethodHandle bootstrapHandle() {
          CallSiteLinkage linked;
          if ((linked = CallSiteLinkage.cells.get(1)) == null) {
               try {
                    // A reflective lookup failure is converted into the matching LinkageError so
                    // it can be stored like any other link failure.
                    linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(cP.class, "", bootstrapType()), null);
               } catch (ReflectiveOperationException error) {
                    linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
               } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(1, null, error);
               }
          }
          return (MethodHandle)linked.get();
     }

     private static MethodType bootstrapType() {
          // Matches the bootstrap's parameters: lookup, name, requested type, encoded string.
          Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
          return MethodType.methodType(Object.class, parameters);
     }

     private static MethodType isEmptyType() {
          Class<?>[] parameters = {Object.class};
          return MethodType.methodType(Boolean.TYPE, parameters);
     }

     private static boolean containsKeySite(Object map, Object key) {
          CallSiteLinkage linked;
          if ((linked = CallSiteLinkage.cells.get(2)) == null) {
               try {
                    linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pairBooleanType(), ""), null);
               } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(2, null, error);
               }
          }
          try {
               // Both arguments are declared Object, so the call shape is (Object,Object)boolean,
               // which equals pairBooleanType.
               return (boolean)((CallSite)linked.get()).getTarget().invokeExact(map, key);
          } catch (Throwable thrown) {
               throw CallSiteLinkage.pass(thrown);
          }
     }

     private static MethodType pairBooleanType() {
          Class<?>[] parameters = {Object.class, Object.class};
          return MethodType.methodType(Boolean.TYPE, parameters);
     }

     private static boolean valueMatchesSite(Object stored, Object value) {
          CallSiteLinkage linked;
          if ((linked = CallSiteLinkage.cells.get(3)) == null) {
               try {
                    linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pairBooleanType(), ""), null);
               } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(3, null, error);
               }
          }
          try {
               return (boolean)((CallSite)linked.get()).getTarget().invokeExact(stored, value);
          } catch (Throwable thrown) {
               throw CallSiteLinkage.pass(thrown);
          }
     }

     private static Long getValueSite(Object map, Object key) {
          CallSiteLinkage linked;
          if ((linked = CallSiteLinkage.cells.get(4)) == null) {
               try {
                    linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", getValueType(), ""), null);
               } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(4, null, error);
               }
          }
          try {
               // The cast to Long rather than long keeps the call type (Object,Object)Long, in
               // line with getValueType.
               return (Long)((CallSite)linked.get()).getTarget().invokeExact(map, key);
          } catch (Throwable thrown) {
               throw CallSiteLinkage.pass(thrown);
          }
     }

     private static MethodType getValueType() {
          Class<?>[] parameters = {Object.class, Object.class};
          return MethodType.methodType(Long.class, parameters);
     }

     private static long unwrapKeySite(Object map, Object key) {
          CallSiteLinkage linked;
          if ((linked = CallSiteLinkage.cells.get(5)) == null) {
               try {
                    linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", unwrapKeyType(), ""), null);
               } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(5, null, error);
               }
          }
          try {
               // Returns a primitive long, so the call type is (Object,Object)long, as
               // unwrapKeyType declares.
               return (long)((CallSite)linked.get()).getTarget().invokeExact(map, key);
          } catch (Throwable thrown) {
               throw CallSiteLinkage.pass(thrown);
          }
     }

     private static MethodType unwrapKeyType() {
          Class<?>[] parameters = {Object.class, Object.class};
          return MethodType.methodType(Long.TYPE, parameters);
     }

     private static void clearSite(Object map) {
          CallSiteLinkage linked;
          if ((linked = CallSiteLinkage.cells.get(6)) == null) {
               try {
                    linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", clearType(), ""), null);
               } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(6, null, error);
               }
          }
          // With no cast on the result, invokeExact sees a void return, which matches clearType.
          try {
               ((CallSite)linked.get()).getTarget().invokeExact(map);
          } catch (Throwable thrown) {
               throw CallSiteLinkage.pass(thrown);
          }
     }

     private static MethodType clearType() {
          Class<?>[] parameters = {Object.class};
          return MethodType.methodType(Void.TYPE, parameters);
     }

     private static final class CallSiteLinkage {
          /**
           * Seven lazily filled slots: index 1 holds the bootstrap handle and each other index one
           * helper's call site or its link error.
           */
          static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);
          final Object value;
          final LinkageError error;

          CallSiteLinkage(Object value, LinkageError error) {
               this.value = value;
               this.error = error;
          }

          /**
           * compareAndSet makes the first stored result win when threads race; a loser's result is
           * dropped and it returns the winner's.
           */
          static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
               cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
               return (CallSiteLinkage)cells.get(cell);
          }

          Object get() {
               // A stored link error is rethrown on every access instead of retrying the link.
               if (this.error != null) {
                    throw this.error;
               }
               return this.value;
          }

          static Object site(MethodHandle bootstrap, Object... arguments) {
               try {
                    Object made = bootstrap.invokeWithArguments(arguments);
                    if (!(made instanceof CallSite)) {
                         throw new ClassCastException();
                    }
                    // arguments[2] is the requested MethodType; a target of any other type would
                    // make invokeExact fail, so the mismatch is rejected here during linking.
                    if (!((CallSite)made).getTarget().type().equals(((MethodType)arguments[2]))) {
                         throw new WrongMethodTypeException();
                    }
                    return made;
               } catch (Error error) {
                    // Errors pass through unchanged; only other throwables are wrapped in
                    // BootstrapMethodError.
                    throw error;
               } catch (Throwable thrown) {
                    throw new BootstrapMethodError(thrown);
               }
          }

          static Object constant(MethodHandle bootstrap, Object... arguments) {
               try {
                    if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                         throw new BootstrapMethodError();
                    }
                    return MethodHandles.identity(((Class)arguments[2])).invoke(bootstrap.invokeWithArguments(arguments));
               } catch (Error error) {
                    throw error;
               } catch (Throwable thrown) {
                    throw new BootstrapMethodError(thrown);
               }
          }

          /**
           * A LinkageError cause is returned as is. Otherwise the error defaults to
           * IncompatibleClassChangeError, and IllegalAccessException, NoSuchMethodException and
           * NoSuchFieldException are replaced by their matching error, with the original cause, or
           * the exception itself, attached.
           */
          static LinkageError failure(ReflectiveOperationException thrown) {
               Object error;
               if ((thrown.getCause() instanceof LinkageError)) {
                    error = (LinkageError)thrown.getCause();
                    return ((LinkageError)error);
               }
               error = new IncompatibleClassChangeError(thrown.getMessage());
               if ((thrown instanceof IllegalAccessException)) {
                    error = new IllegalAccessError(thrown.getMessage());
               }
               if ((thrown instanceof NoSuchMethodException)) {
                    error = new NoSuchMethodError(thrown.getMessage());
               }
               if ((thrown instanceof NoSuchFieldException)) {
                    error = new NoSuchFieldError(thrown.getMessage());
               }
               ((LinkageError)error).initCause((Throwable)(thrown.getCause() == null ? thrown : thrown.getCause()));
               return (LinkageError)error;
          }

          /**
           * The unchecked type parameter lets any throwable escape without a throws clause; the
           * return type lets callers write throw pass(t) so the compiler treats the path as
           * ending.
           */
          static <T extends Throwable> RuntimeException pass(Throwable thrown)
               throws T {
               throw (T)thrown;
          }
     }
}
