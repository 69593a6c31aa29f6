/*
 * Writes short values into a shared StringBuilder as a visitor callback, putting a separator
 * before every value except the first. Every append runs through a CallSite that is created on
 * first use. Creating it means calling the private bootstrap method through a MethodHandle, and
 * that method decodes its target class, method and descriptor from a string argument. The linked
 * sites, and the bootstrap handle itself, are cached in slots of an AtomicReferenceArray, so each
 * is linked once. A link failure is cached too and rethrown on every later call. Slot 0 holds the
 * separator append, slot 1 the bootstrap handle and slot 2 the number append.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Visitor whose callback a(short) runs once per element; because it keeps first-element state, one
 * instance serves one pass over one builder.
 */
class au implements gnu.trove.g.as {
   /**
    * Stays true until the first value is written and decides whether a separator goes in front of
    * the current value, so three calls produce value, separator, value, separator, value.
    */
   private boolean c;
   final StringBuilder a;
   final at b;

   au(at string, StringBuilder builder) {
      this.b = string;
      this.a = builder;
      // Starts in the first-element state so the first call writes no leading separator.
      this.c = true;
   }

   @Override
   public boolean a(short value) {
      if (this.c) {
         this.c = false;
      } else {
         // The separator is written before the value rather than after it, so no trailing
         // separator is left after the last element.
         appendSeparator(this.a, bX$dz.y(""));
      }

      // The short widens to int here, matching the (Object, int) type that the slot-2 call site is
      // linked with.
      appendShort(this.a, value);
      return true;
   }

   // Decodes the target class, method name and descriptor from the info string with a key taken from the name.
   private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type, String info) {
      int index = 0;
      Object result = null;
      int attempt = 0;
      Exception failure = null;
      // The body runs at most once. attempt is set to 2 before any work, so when an exception is
      // caught the continue re-tests the condition, which now fails, and the method falls through
      // to throw BootstrapMethodError instead of retrying.
      while (attempt == 0) {
         MethodHandle handle;
         try {
            attempt = 2;
            int mix0 = 0;
            int mix1 = 0;
            int mix2 = 0;
            int mix3 = 0;
            int[] key = new int[4];
            // The first eight characters of the name form four 32-bit key words, two chars each,
            // with the odd-indexed char in the high half. A name shorter than eight chars throws
            // ArrayIndexOutOfBoundsException, which ends in BootstrapMethodError.
            char[] nameChars = name.toCharArray();
            key[0] = nameChars[1] << 16 | nameChars[0];
            key[1] = nameChars[3] << 16 | nameChars[2];
            key[2] = nameChars[5] << 16 | nameChars[4];
            key[3] = nameChars[7] << 16 | nameChars[6];
            char[] data = info.toCharArray();
            int length = data.length;
            // Characters are decoded in place in blocks of eight. The four mix words carry over
            // from block to block, so each block's mask depends on every earlier round and the
            // string can only be decoded from its start.
            for (int pos = 0; pos < length; pos++) {
               if (pos % 8 == 0) {
                  // Forty-eight rounds per block, cycling through the key words with round % 4 and
                  // adding the round number, so round 5 adds key[1] + 5.
                  for (int round = 0; round <= 47; round++) {
                     mix1 += mix0 + (mix0 << 6 ^ mix0 >> 8) + (key[round % 4] + round);
                     mix0 += mix1 + (mix1 << 6 ^ mix1 >> 8) + (key[round % 4] + round);
                     mix3 += mix2 + (mix2 << 6 ^ mix2 >> 8) + (key[round % 4] + round);
                     mix2 += mix3 + (mix3 << 6 ^ mix3 >> 8) + (key[round % 4] + round);
                  }
               }

               // Even offsets are XORed with the high 16 bits of mix0 or mix2, odd offsets with
               // the low 16 bits of mix1 or mix3, because the cast to char keeps only the low 16
               // bits. Offsets 4 to 7 reuse the same words as 0 to 3.
               switch (pos % 8) {
                  case 0:
                     data[pos] = (char) (mix0 >> 16 ^ data[pos]);
                     break;
                  case 1:
                     data[pos] = (char) (mix1 ^ data[pos]);
                     break;
                  case 2:
                     data[pos] = (char) (mix2 >> 16 ^ data[pos]);
                     break;
                  case 3:
                     data[pos] = (char) (mix3 ^ data[pos]);
                     break;
                  case 4:
                     data[pos] = (char) (mix0 >> 16 ^ data[pos]);
                     break;
                  case 5:
                     data[pos] = (char) (mix1 ^ data[pos]);
                     break;
                  case 6:
                     data[pos] = (char) (mix2 >> 16 ^ data[pos]);
                     break;
                  case 7:
                     data[pos] = (char) (mix3 ^ data[pos]);
                     break;
                  default:
                     break;
               }
            }

            // Decoded layout: data[1] is the class-name length n and the class name fills
            // data[2..n+1]. data[n+2] is the method-name length m, the method name starts at n+3,
            // and the rest is the descriptor. For n = 5 and m = 3, the class name is data[2..6],
            // the method name data[8..10] and the descriptor starts at 11.
            Class targetClass = Class.forName(new String(data, 2, data[1]));
            MethodHandle found;
            // data[0] picks the lookup: the value 0xB8 resolves a static method, and any other
            // value a virtual one, whose handle then takes the receiver as its first argument.
            switch (data[0]) {
               case '\u00b8':
                  // The descriptor is parsed with this class's loader, so every type it names must
                  // be visible to that loader.
                  found = caller.findStatic(targetClass, new String(data, data[1] + 3, data[data[1] + 2]),
                        MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                        data.length - (data[1] + data[data[1] + 2] + 3)), au.class.getClassLoader()));
                  break;
               default:
                  found = caller.findVirtual(targetClass, new String(data, data[1] + 3, data[data[1] + 2]),
                        MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                        data.length - (data[1] + data[data[1] + 2] + 3)), au.class.getClassLoader()));
                  break;
            }

            // asType adapts the found handle to the requested call-site type. If the two cannot be
            // converted it throws WrongMethodTypeException, which is caught and ends in
            // BootstrapMethodError.
            handle = found.asType(type);
         } catch (Exception caught) {
            failure = caught;
            continue;
         }

         // A ConstantCallSite fixes its target permanently, so the site is never relinked.
         return new ConstantCallSite(handle);
      }

      Exception last = failure;
      throw new BootstrapMethodError();
   }

   /**
    * Appends the separator through the slot-0 call site, which the first caller links. A
    * LinkageError from linking is stored in the slot, so every later call rethrows that same error
    * instead of relinking.
    */
   private static StringBuilder appendSeparator(Object builder, Object separator) {
      CallSiteLinker linked = CallSiteLinker.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(0,
                  CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendObjectType(),
                  ""),
                  null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the target type to be exactly (Object, Object)StringBuilder, which
         // site checked when linking, so the cast and argument types here must not change. Any
         // Throwable, checked or not, is rethrown unchanged through pass.
         return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, separator);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Returns the handle of the four-argument static bootstrap method, cached in slot 1 and used by
    * every other slot's linking. A lookup failure is turned into a LinkageError and stored, so it
    * is thrown on this and all later calls and no append can link afterwards.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinker linked = CallSiteLinker.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(au.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(1, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   /**
    * The type (Lookup, String, MethodType, String)Object matches the bootstrap method's signature,
    * so findStatic can resolve it.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType appendObjectType() {
      Class<?>[] parameters = {Object.class, Object.class};
      return MethodType.methodType(StringBuilder.class, parameters);
   }

   /**
    * Appends the number through slot 2, linked the same way as slot 0 but with the type (Object,
    * int)StringBuilder.
    */
   private static StringBuilder appendShort(Object builder, int value) {
      CallSiteLinker linked = CallSiteLinker.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(2,
                  CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendShortType(),
                  ""),
                  null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(2, null, error);
         }
      }

      try {
         return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodType appendShortType() {
      Class<?>[] parameters = {Object.class, int.class};
      return MethodType.methodType(StringBuilder.class, parameters);
   }

   // Lazily linked call sites; a failed link is stored and rethrown on every use.
   private static final class CallSiteLinker {
      /**
       * One slot per call site or handle; a null slot means it has not been linked yet.
       */
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet lets only the first stored result win. A thread that loses a race returns
       * the winner's entry, so all threads share one site or one error even if several linked at
       * the same time.
       */
      static CallSiteLinker keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         }

         return this.value;
      }

      /**
       * Invokes the bootstrap with the given arguments, where arguments[2] is the requested
       * MethodType. The result must be a CallSite whose target type equals it exactly, otherwise
       * ClassCastException or WrongMethodTypeException is raised and wrapped. Errors pass through
       * unwrapped, and any other throwable becomes the cause of a BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }

            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap that takes at least two parameters with a Lookup first. Its result is
       * passed through an identity handle for the class in arguments[2], which converts the result
       * to that type.
       */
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

      /**
       * Maps a reflective lookup exception to the matching LinkageError, returning a cause that is
       * already a LinkageError as it is. Each later instanceof match replaces the default
       * IncompatibleClassChangeError. The original cause, or the exception itself when it has
       * none, is kept as the new error's cause.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }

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

      /**
       * Rethrows any Throwable without wrapping it: the cast to T is unchecked and erased, so
       * checked exceptions escape undeclared. The RuntimeException return type lets callers write
       * throw pass(...) so the compiler sees the path end, but the method never actually returns.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
