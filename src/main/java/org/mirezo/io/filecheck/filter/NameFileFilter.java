/*
 * Accepts a file when its name matches any one of a fixed set of names under a chosen case
 * sensitivity, and renders that set in toString. The constructors copy the given names into a
 * private array, and both accept methods loop over that array and stop at the first match. The
 * private static helpers do no work of their own. Each one links a call site through bootstrap on
 * first use, stores it in its own slot of CallSiteLinker.cells, and calls the target with
 * invokeExact. A linking failure is stored in the slot as well, so later calls to that helper
 * rethrow the same error.
 */
package org.mirezo.io.filecheck.filter;

import java.io.File;
import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import org.a.a.filecheck.IOCase;

public class NameFileFilter extends FileFilterBase implements Serializable {
   /**
    * The constructors always build this array themselves. The List constructor passes a new array
    * of exactly size() elements to toArray, and toArray fills that array when it is large enough.
    */
   private final String[] names;
   /**
    * This is never null after construction, because a null argument is replaced with
    * IOCase.DEFAULT.
    */
   private final IOCase sensitivity;

   public NameFileFilter(String name) {
      this(name, IOCase.DEFAULT);
   }

   public NameFileFilter(String name, IOCase sensitivity) {
      // A null name is rejected before any field is set. A null sensitivity does not cause an
      // error and falls back to the default.
      if (name == null) {
         throw new IllegalArgumentException(Messages2.decode(""));
      } else {
         this.names = new String[]{name};
         this.sensitivity = sensitivity == null ? IOCase.DEFAULT : sensitivity;
      }
   }

   public NameFileFilter(String[] names) {
      this(names, IOCase.DEFAULT);
   }

   public NameFileFilter(String[] names, IOCase sensitivity) {
      if (names == null) {
         throw new IllegalArgumentException(Messages2.decode(""));
      } else {
         // The destination is allocated at the source length, and the elements are then moved by
         // the copyArray linked target in the order source, start, destination, start, count. An
         // empty array produces a filter that accepts nothing.
         this.names = new String[names.length];
         copyArray(names, 0, this.names, 0, names.length);
         this.sensitivity = sensitivity == null ? IOCase.DEFAULT : sensitivity;
      }
   }

   public NameFileFilter(List<String> names) {
      this(names, IOCase.DEFAULT);
   }

   public NameFileFilter(List<String> names, IOCase sensitivity) {
      if (names == null) {
         throw new IllegalArgumentException(Messages2.decode(""));
      } else {
         this.names = (String[])names.toArray(new String[names.size()]);
         this.sensitivity = sensitivity == null ? IOCase.DEFAULT : sensitivity;
      }
   }

   @Override
   public boolean accept(File file) {
      // The name is obtained from the file through the nameOf linked call. Each candidate is then
      // tested with the matches linked call, using the stored sensitivity.
      String fileName = nameOf(file);
      String[] candidates = this.names;
      int count = candidates.length;

      // With names {"a", "b"} and a file matching "b", the loop runs twice and returns true. An
      // empty names array skips the loop and returns false.
      for(int index = 0; index < count; ++index) {
         if (matches(this.sensitivity, fileName, candidates[index])) {
            return true;
         }
      }

      return false;
   }

   @Override
   public boolean accept(File file, String fileName) {
      // The passed fileName is compared directly and the File argument is not read. Matching goes
      // through matchesName, which links separately (slot 4) from matches (slot 3) even though
      // both use the same call type.
      String[] candidates = this.names;
      int count = candidates.length;

      for(int index = 0; index < count; ++index) {
         if (matchesName(this.sensitivity, fileName, candidates[index])) {
            return true;
         }
      }

      return false;
   }

   @Override
   public String toString() {
      // The text is built by linked append calls in a fixed order: start with super.toString(),
      // then an open piece, then each name, then a close piece.
      StringBuilder builder = new StringBuilder();
      appendStart(builder, super.toString());
      appendOpen(builder, Messages2.decode(""));
      if (this.names != null) {
         for(int index = 0; index < this.names.length; ++index) {
            // A separator comes before every name except the first. For example, three names
            // produce two separators.
            if (index > 0) {
               appendSeparator(builder, Messages2.decode(""));
            }

            appendName(builder, this.names[index]);
         }
      }

      appendClose(builder, Messages2.decode(""));
      return asString(builder);
   }

   // Resolves an encoded call target: the descriptor is unmasked with a keystream derived from the key.
   private static Object bootstrap(MethodHandles.Lookup lookup, String key, MethodType type, String encoded) {
      // Before any work begins, state is set to 2. As a result, any exception reaches continue,
      // fails the state == 0 test, leaves the loop and ends in BootstrapMethodError, so the body
      // runs at most once.
      int state = 0;

      while(state == 0) {
         MethodHandle target;
         try {
            state = 2;
            int first = 0;
            int second = 0;
            int third = 0;
            int fourth = 0;
            // The first eight key characters are packed in pairs into four 32-bit words, with the
            // lower character in the low half. A key shorter than eight characters throws here and
            // ends in BootstrapMethodError.
            int[] keyWords = new int[4];
            char[] keyChars = key.toCharArray();
            keyWords[0] = keyChars[0] | keyChars[1] << 16;
            keyWords[1] = keyChars[2] | keyChars[3] << 16;
            keyWords[2] = keyChars[4] | keyChars[5] << 16;
            keyWords[3] = keyChars[6] | keyChars[7] << 16;
            char[] chars = encoded.toCharArray();
            int length = chars.length;

            for(int index = 0; index < length; ++index) {
               // At the start of every block of eight characters, the four accumulators are
               // stirred for 48 rounds. Because they are never reset, each block's keystream
               // depends on all earlier rounds.
               if (index % 8 == 0) {
                  for(int round = 0; round <= 47; ++round) {
                     second += first + ((first << 6) ^ (first >> 8)) + (keyWords[round % 4] + round);
                     first += second + ((second << 6) ^ (second >> 8)) + (keyWords[round % 4] + round);
                     fourth += third + ((third << 6) ^ (third >> 8)) + (keyWords[round % 4] + round);
                     third += fourth + ((fourth << 6) ^ (fourth >> 8)) + (keyWords[round % 4] + round);
                  }
               }

               // Each character is XORed with sixteen bits of one accumulator. Positions 0 and 4
               // use the high half of first, 1 and 5 the low half of second, 2 and 6 the high half
               // of third, and 3 and 7 the low half of fourth.
               switch(index % 8) {
                  case 0:
                     chars[index] = (char)((first >> 16) ^ chars[index]);
                     break;
                  case 1:
                     chars[index] = (char)(second ^ chars[index]);
                     break;
                  case 2:
                     chars[index] = (char)((third >> 16) ^ chars[index]);
                     break;
                  case 3:
                     chars[index] = (char)(fourth ^ chars[index]);
                     break;
                  case 4:
                     chars[index] = (char)((first >> 16) ^ chars[index]);
                     break;
                  case 5:
                     chars[index] = (char)(second ^ chars[index]);
                     break;
                  case 6:
                     chars[index] = (char)((third >> 16) ^ chars[index]);
                     break;
                  case 7:
                     chars[index] = (char)(fourth ^ chars[index]);
               }
            }

            // The decoded layout is: char 0 is the lookup kind, char 1 is the owner class name
            // length, and the class name starts at index 2. Then come a method-name length, the
            // name, and a descriptor that runs to the end. For example, with a class name length
            // of 5, the name length is at index 7 and the name starts at index 8.
            Class owner = Class.forName(new String(chars, 2, chars[1]));
            MethodHandle handle;
            // A kind value of 184 selects findStatic. Any other value selects findVirtual on the
            // owner class.
            switch(chars[0]) {
               case 184:
                  // The descriptor is resolved with this class's loader, so the types it names
                  // must be visible from that loader.
                  handle = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), NameFileFilter.class.getClassLoader()));
                  break;
               default:
                  handle = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), NameFileFilter.class.getClassLoader()));
            }

            // asType adapts the found handle to the requested Object-typed call shape. An
            // incompatible shape throws and ends in BootstrapMethodError.
            target = handle.asType(type);
         } catch (Exception ignored) {
            continue;
         }

         // A ConstantCallSite keeps this target for its lifetime, so each slot resolves only once.
         return new ConstantCallSite(target);
      }

      throw new BootstrapMethodError();
   }

   private static void copyArray(Object source, int sourceIndex, Object target, int targetIndex, int count) {
      // Two threads calling for the first time may both link a site. However, keep installs only
      // the first result, and both threads then use the stored one.
      CallSiteLinker linked = CallSiteLinker.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", copyType(), ""), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(0, null, error);
         }
      }

      // invokeExact requires the call's static types to equal copyType exactly.
      // CallSiteLinker.site checks that the target's type matches copyType before the slot is
      // filled.
      try {
         ((CallSite)linked.get()).getTarget().invokeExact(source, sourceIndex, target, targetIndex, count);
      } catch (Throwable thrown) {
         // pass rethrows the original throwable unchanged, including checked exceptions. The throw
         // keyword here only satisfies the compiler.
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // The bootstrap handle is cached in slot 1. Reflective lookup failures are converted to a
      // LinkageError and cached, so every helper that needs the handle rethrows that error
      // afterwards.
      CallSiteLinker linked = CallSiteLinker.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(NameFileFilter.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      // These parameter types must match the bootstrap method's signature exactly, or findStatic
      // fails.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType copyType() {
      Class<?>[] parameters = {Object.class, int.class, Object.class, int.class, int.class};
      return MethodType.methodType(void.class, parameters);
   }

   private static String nameOf(Object file) {
      // This helper uses slot 2 and the call type (Object)String. asString shares that type but
      // uses its own slot, 10.
      CallSiteLinker linked = CallSiteLinker.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(file);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodType stringType() {
      Class<?>[] parameters = {Object.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static boolean matches(Object sensitivity, Object fileName, Object candidate) {
      // This helper uses slot 3. Its target receives the sensitivity, the file's name and one
      // candidate, and returns whether they match.
      CallSiteLinker linked = CallSiteLinker.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", matchType(), ""), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(3, null, error);
         }
      }

      try {
         return (boolean)((CallSite)linked.get()).getTarget().invokeExact(sensitivity, fileName, candidate);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodType matchType() {
      Class<?>[] parameters = {Object.class, Object.class, Object.class};
      return MethodType.methodType(boolean.class, parameters);
   }

   private static boolean matchesName(Object sensitivity, Object fileName, Object candidate) {
      // This helper uses slot 4 with the same call type as matches, but it links to its own
      // target.
      CallSiteLinker linked = CallSiteLinker.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", matchType(), ""), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(4, null, error);
         }
      }

      try {
         return (boolean)((CallSite)linked.get()).getTarget().invokeExact(sensitivity, fileName, candidate);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static StringBuilder appendStart(Object builder, Object value) {
      // Each of the five append helpers uses its own slot, 5 through 9. They share appendType, and
      // each returns the StringBuilder given by its target.
      CallSiteLinker linked = CallSiteLinker.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(5, null, error);
         }
      }

      try {
         return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(builder, value);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodType appendType() {
      // The call type is two Object arguments returning StringBuilder, matching the casts in the
      // append helpers.
      Class<?>[] parameters = {Object.class, Object.class};
      return MethodType.methodType(StringBuilder.class, parameters);
   }

   private static StringBuilder appendOpen(Object builder, Object value) {
      CallSiteLinker linked = CallSiteLinker.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(6, null, error);
         }
      }

      try {
         return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(builder, value);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static StringBuilder appendSeparator(Object builder, Object value) {
      CallSiteLinker linked = CallSiteLinker.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(7, null, error);
         }
      }

      try {
         return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(builder, value);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static StringBuilder appendName(Object builder, Object value) {
      CallSiteLinker linked = CallSiteLinker.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(8, null, error);
         }
      }

      try {
         return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(builder, value);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static StringBuilder appendClose(Object builder, Object value) {
      CallSiteLinker linked = CallSiteLinker.cells.get(9);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(9, null, error);
         }
      }

      try {
         return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(builder, value);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static String asString(Object builder) {
      // This helper uses slot 10. Its result is the string returned from toString.
      CallSiteLinker linked = CallSiteLinker.cells.get(10);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(10, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(builder);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * An instance holds the cached result of one link attempt: either a value or the LinkageError
    * the attempt produced.
    */
   private static final class CallSiteLinker {
      /**
       * There are eleven slots, one per linked member: slot 0 for copyArray, slot 1 for the
       * bootstrap handle, and slots 2 to 10 for the other helpers.
       */
      static final AtomicReferenceArray<NameFileFilter.CallSiteLinker> cells = new AtomicReferenceArray(11);
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static NameFileFilter.CallSiteLinker keep(int cell, Object value, LinkageError error) {
         // compareAndSet writes only into an empty slot, so the first stored result wins. The
         // return value is whatever the slot holds afterwards, which may be another thread's
         // result.
         cells.compareAndSet(cell, null, new NameFileFilter.CallSiteLinker(value, error));
         return (NameFileFilter.CallSiteLinker)cells.get(cell);
      }

      Object get() {
         // A stored error is thrown again on each read, so a failed link never retries.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * The arguments are passed to the bootstrap as the lookup, a name, the requested MethodType
       * and a data string.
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
            // The bootstrap is accepted only when it takes at least two parameters and the first
            // is a Lookup. Its result is passed through an identity handle for the class at index
            // 2, which converts the result to that type.
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               MethodHandle identity = MethodHandles.identity((Class)arguments[2]);
               return identity.invoke(bootstrap.invokeWithArguments(arguments));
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
         // A cause that is already a LinkageError is returned directly.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         }

         // Other exceptions map to a matching error subtype, defaulting to
         // IncompatibleClassChangeError. For example, a NoSuchMethodException without a cause
         // becomes a NoSuchMethodError whose cause is that exception.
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

         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // Because of erasure, the cast to T is unchecked, so any throwable, checked or not,
         // leaves the method unchanged.
         throw (T)thrown;
      }
   }
}
