/*
 * Holds one char-key, float-value pair that an EntryIterator5 hands out, exposed through the
 * Map.Entry interface with boxed Character and Float values. The value starts as the one given at
 * construction and is replaced by setFloat, which also passes the key and new value through a
 * linked three-argument call on the owning iterator's owner. hashCode and setFloat do not call
 * their targets directly: each goes through a lazily linked call site that is resolved once,
 * cached in a small shared cell array, and reused on every later call. The nested linker class
 * owns that cache and the conversion of lookup failures into linkage errors.
 */
package gnu.trove.charshort;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class CharFloatEntry implements Map.Entry {
    /**
     * Current value of the entry; equals, hashCode, floatValue and getValue all read this field
     * rather than initialValue.
     */
    private Float value;
    /**
     * Value supplied at construction; it stays fixed even after setFloat replaces the current
     * value.
     */
    final Float initialValue;
    final Character key;
    /**
     * Iterator that produced this entry; setFloat reaches owner.owner.a through it, so it must not
     * be null when setFloat is called.
     */
    final EntryIterator5 owner;


    /**
     * Accepts any Map.Entry, not only this class, and compares through Objects.equals, so a null
     * key or null value matches another null; the current value is compared, not the initial one.
     */
    public boolean equals( Object o ) {
        return o instanceof Map.Entry
               && java.util.Objects.equals( ((Map.Entry)o).getKey(), key )
               && java.util.Objects.equals( ((Map.Entry)o).getValue(), value );
    }


    public Character charKey() {
        return key;
    }



    public Float floatValue() {
        return value;
    }


    /**
     * Sums the two linked hash results for key and current value; the int addition wraps on
     * overflow without error.
     */
    public int hashCode() {
        return 
        hashKeyCall(key)
        +
            (
            hashValueCall(value));
    }


    /**
     * The parameter shadows the field, so the field is updated first and the linked call runs
     * afterwards; if that call throws, the field already holds the new value. The return is
     * whatever the linked call yields, not the value this entry held before.
     */
    public Float setFloat( Float value ) {
        Float v = value;
        this.value = v;
        return 
        putCall(owner.owner.a, key, value);
    }


    /**
     * A non-Float argument fails the cast with ClassCastException before the entry is changed.
     */
    public Object setValue( Object value ) {
        return setFloat( (Float)value );
    }

    public Object getValue() {
        return floatValue();
    }

    public Object getKey() {
        return charKey();
    }


    /**
     * Arguments come in the order iterator, value, key; EntryIterator5 passes the boxed value
     * before the boxed key to match.
     */
    CharFloatEntry( final EntryIterator5 iterator,
                    final Float initial,
                    final Character entryKey ) {
        super();

        owner = iterator;
        initialValue = initial;
        key = entryKey;

        value = initialValue;

    }

    // Decodes the encoded call target and binds it to a constant call site.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        // Loop guard; it is set to 2 before any work, so a caught exception ends the loop instead
        // of retrying.
        int state = 0;
        Exception failure = null;
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int first = 0;
                int second = 0;
                int third = 0;
                int fourth = 0;
                // Builds four 32-bit key words from the first eight chars of name, each word
                // packing a pair with the higher-indexed char in the upper half; a name shorter
                // than eight chars throws inside the try and ends in BootstrapMethodError.
                int[] keyWords = new int[4];
                char[] keyChars = name.toCharArray();
                keyWords[0] = keyChars[1] << 16 | keyChars[0];
                keyWords[1] = keyChars[3] << 16 | keyChars[2];
                keyWords[2] = keyChars[5] << 16 | keyChars[4];
                keyWords[3] = keyChars[7] << 16 | keyChars[6];
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                // Every eighth char, 48 more rounds advance the four accumulators, and their state
                // carries over from block to block, so each char's mask depends on its position
                // and on all earlier rounds.
                for (int index = 0; index < length; index++) {
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            second += first + (first << 6 ^ first >> 8) + (keyWords[round % 4] + round);
                            first += second + (second << 6 ^ second >> 8) + (keyWords[round % 4] + round);
                            fourth += third + (third << 6 ^ third >> 8) + (keyWords[round % 4] + round);
                            third += fourth + (fourth << 6 ^ fourth >> 8) + (keyWords[round % 4] + round);
                        }
                    }
                    // Positions 0 and 4 of each block are masked with the upper half of first, 2
                    // and 6 with the upper half of third, and 1, 3, 5 and 7 with the low bits of
                    // second and fourth.
                    switch (index % 8) {
                        case 0:
                            chars[index] = (char) (first >> 16 ^ chars[index]);
                            break;
                        case 1:
                            chars[index] = (char) (second ^ chars[index]);
                            break;
                        case 2:
                            chars[index] = (char) (third >> 16 ^ chars[index]);
                            break;
                        case 3:
                            chars[index] = (char) (fourth ^ chars[index]);
                            break;
                        case 4:
                            chars[index] = (char) (first >> 16 ^ chars[index]);
                            break;
                        case 5:
                            chars[index] = (char) (second ^ chars[index]);
                            break;
                        case 6:
                            chars[index] = (char) (third >> 16 ^ chars[index]);
                            break;
                        case 7:
                            chars[index] = (char) (fourth ^ chars[index]);
                            break;
                        default:
                            break;
                    }
                }
                // Decoded layout: chars[0] picks the lookup kind, chars[1] is a class-name length
                // n, the class name follows at index 2, chars[n+2] is a method-name length m, the
                // name starts at n+3, and the descriptor fills the rest. With n=3 and m=2, the
                // class is chars 2..4, m sits at 5, the name is 6..7, and the descriptor starts at
                // 8.
                Class targetClass = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                switch (chars[0]) {
                    // Only this kind value selects a static lookup; every other value resolves a
                    // virtual method on the decoded class.
                    case '\u00b8':
                        found = lookup.findStatic(targetClass, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), CharFloatEntry.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(targetClass, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), CharFloatEntry.class.getClassLoader()));
                        break;
                }
                // Adapts the found handle to the call site's type; an incompatible handle throws
                // here and goes to the catch.
                handle = found.asType(type);
            } catch (Exception caught) {
                failure = caught;
                // Returns to the loop test, which now fails because state is 2, so control falls
                // through to the BootstrapMethodError below.
                continue;
            }
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

   /**
    * Links cell 0 on first use and keeps either the call site or the LinkageError, so a failed
    * link is rethrown on every later call without another attempt. invokeExact needs the exact
    * (Object)int shape that hashType describes.
    */
   private static int hashKeyCall(Object target) {
      CallSiteLinker linked = CallSiteLinker.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", hashType(), ""), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(0, null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(target);
      } catch (Throwable thrown) {
         throw CallSiteLinker.<RuntimeException>pass(thrown);
      }
   }

   /**
    * Cell 1 caches the bootstrap handle shared by all three call sites; a
    * ReflectiveOperationException is turned into a LinkageError by failure so it can be cached
    * like the others.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinker linked = CallSiteLinker.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(CharFloatEntry.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType hashType() {
      Class<?>[] parameters = new Class[]{Object.class};
      return MethodType.methodType(Integer.TYPE, parameters);
   }

   /**
    * Same lazy, cached linking as hashKeyCall, but in cell 2 for the value's hash.
    */
   private static int hashValueCall(Object target) {
      CallSiteLinker linked = CallSiteLinker.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", hashType(), ""), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(2, null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(target);
      } catch (Throwable thrown) {
         throw CallSiteLinker.<RuntimeException>pass(thrown);
      }
   }

   /**
    * Cell 3; the exact (Object,Object,Object)Float shape from putType must match what site
    * verified, or invokeExact throws.
    */
   private static Float putCall(Object map, Object key, Object value) {
      CallSiteLinker linked = CallSiteLinker.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", putType(), ""), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(3, null, error);
         }
      }

      try {
         return (Float)((CallSite)linked.get()).getTarget().invokeExact(map, key, value);
      } catch (Throwable thrown) {
         throw CallSiteLinker.<RuntimeException>pass(thrown);
      }
   }

   private static MethodType putType() {
      Class<?>[] parameters = new Class[]{Object.class, Object.class, Object.class};
      return MethodType.methodType(Float.class, parameters);
   }

   /**
    * One-shot slot for a cell: it holds either a resolved value or the LinkageError met while
    * resolving it, never both in use.
    */
   private static final class CallSiteLinker {
      /**
       * Four slots, indices 0 to 3, one per lazy lookup above; the array is shared by all
       * instances of the outer class.
       */
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet lets only the first stored result win; a thread that loses the race discards
       * its own result and returns the winner's, so all callers see the same object.
       */
      static CallSiteLinker keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
         return cells.get(cell);
      }

      /**
       * A cached error is thrown again on each call, so the failure from first linking repeats for
       * every use of that cell.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs the bootstrap and checks two things: the result is a CallSite, and its target type
       * equals arguments[2], the MethodType passed in after the lookup and name.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
            // Requires at least two parameters with a Lookup first; the identity handle for the
            // class in arguments[2] then casts the bootstrap result to that type, throwing if it
            // does not fit.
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

      /**
       * A cause that is already a LinkageError is returned as is; otherwise IllegalAccess,
       * NoSuchMethod and NoSuchField map to their matching errors, with
       * IncompatibleClassChangeError for anything else.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // The new error's cause is the original cause when there is one, else the exception
            // itself, so the stack trace reaches the underlying failure.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * The cast to T is erased, so the original Throwable, checked or not, is thrown unchanged;
       * the RuntimeException return type only lets callers write throw in front of the call.
       */
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
