/*
 * Appends one short key per call to the shared StringBuilder a, with a separator piece before
 * every key except the first. The appends run through static helpers that link a call site through
 * bootstrap on first use. Each helper keeps the outcome, a site or a LinkageError, in a cell of
 * CallSiteLinker.cells for reuse. bootstrap derives a class, a member name and a descriptor from
 * the site's name and data, then looks the member up and fits it to the site type.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class jy implements gnu.trove.g.as {
   /**
    * Starts true and is cleared by the first call to a, which is how only the first key skips the
    * separator.
    */
   private boolean c;
   /**
    * The caller's builder, passed in the constructor; every append lands here.
    */
   final StringBuilder a;
   final jx b;

   jy(final jx owner, final StringBuilder builder) {
      this.b = owner;
      this.a = builder;
      this.c = true;
   }

   /**
    * Returns true for every key; keys 7 and 9 give key 7, a separator piece, then key 9.
    */
   @Override
   public boolean a(final short key) {
      if (this.c) {
         this.c = false;
      } else {
         StringBuilder out = this.a;
         appendSeparator(out, bX$dz.y(""));
      }

      // The short widens to int for the (Object, int) site, so a key of -1 arrives as int -1.
      short keyToAppend = key;
      StringBuilder out = this.a;
      appendKey(out, keyToAppend);
      return true;
   }

   // Derives a keystream from the call-site name, decodes owner class, member name and descriptor, and links a constant call site.
   private static Object bootstrap(final MethodHandles.Lookup lookup, String name, final MethodType type, final String data) {
      int seed = 0;
      Object handle = null;
      // state is set to 2 inside the try, so any caught exception exits the loop and ends in
      // BootstrapMethodError.
      int state = 0;
      Exception failure = null;

      while (state == 0) {
         char[] chars;
         Class targetClass;
         try {
            state = 2;
            int s0 = seed;
            int s1 = seed;
            int s2 = seed;
            int s3 = seed;
            // Name chars 0-7 form four words, two chars each; a shorter name fails here and is
            // caught.
            int[] key = new int[4];
            chars = name.toCharArray();
            key[0] = chars[1] << 16 | chars[0];
            key[1] = chars[3] << 16 | chars[2];
            key[2] = chars[5] << 16 | chars[4];
            key[3] = chars[7] << 16 | chars[6];
            chars = data.toCharArray();
            int length = chars.length;

            for (int index = 0; index < length; ++index) {
               int phase = index % 8;
               // Positions 0, 8, 16 and so on trigger 48 rounds that refresh the state words for
               // the next eight chars.
               if (phase == 0) {
                  for (int round = 0; round <= 47; ++round) {
                     s1 += s0 + (s0 << 6 ^ s0 >> 8) + (key[round % 4] + round);
                     s0 += s1 + (s1 << 6 ^ s1 >> 8) + (key[round % 4] + round);
                     s3 += s2 + (s2 << 6 ^ s2 >> 8) + (key[round % 4] + round);
                     s2 += s3 + (s3 << 6 ^ s3 >> 8) + (key[round % 4] + round);
                  }
               }

               // The phase picks the mask: the high 16 bits of s0 or s2 at even phases, and the
               // low 16 bits of s1 or s3 after the char cast at odd phases.
               switch (index % 8) {
                  case 0:
                     char c0 = chars[index];
                     int m0 = s0 >> 16;
                     chars[index] = (char) (c0 ^ m0);
                     break;
                  case 1:
                     char c1 = chars[index];
                     int m1 = s1;
                     chars[index] = (char) (c1 ^ m1);
                     break;
                  case 2:
                     char c2 = chars[index];
                     int m2 = s2 >> 16;
                     chars[index] = (char) (c2 ^ m2);
                     break;
                  case 3:
                     char c3 = chars[index];
                     int m3 = s3;
                     chars[index] = (char) (c3 ^ m3);
                     break;
                  case 4:
                     char c4 = chars[index];
                     int m4 = s0 >> 16;
                     chars[index] = (char) (c4 ^ m4);
                     break;
                  case 5:
                     char c5 = chars[index];
                     int m5 = s1;
                     chars[index] = (char) (c5 ^ m5);
                     break;
                  case 6:
                     char c6 = chars[index];
                     int m6 = s2 >> 16;
                     chars[index] = (char) (c6 ^ m6);
                     break;
                  case 7:
                     char c7 = chars[index];
                     int m7 = s3;
                     chars[index] = (char) (c7 ^ m7);
                     break;
                  default:
                     break;
               }
            }

            // chars[1] gives the class-name length L; chars[L+2] gives the member-name length M,
            // and the descriptor fills the remainder. For L = 4, M = 1 and 10 chars, the
            // descriptor is chars 8-9.
            targetClass = Class.forName(new String(chars, 2, chars[1]));
            // The tag value in the case label means findStatic; any other value means findVirtual.
            switch (chars[0]) {
               case '\u00b8':
                  handle = lookup.findStatic(targetClass, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), jy.class.getClassLoader()));
                  break;
               default:
                  handle = lookup.findVirtual(targetClass, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), jy.class.getClassLoader()));
                  break;
            }

            // Fits the handle to the requested site type; an impossible fit throws and reaches the
            // catch.
            handle = ((MethodHandle) handle).asType(type);
         } catch (Exception e) {
            failure = e;
            continue;
         }
         return new ConstantCallSite((MethodHandle) handle);
      }
      Exception cause = failure;
      throw new BootstrapMethodError();
   }

   /**
    * Links cell 0 once; Object-typed parameters keep the invokeExact call type identical to the
    * site type.
    */
   private static StringBuilder appendSeparator(final Object builder, final Object argument) {
      // An empty cell means not yet linked; a cached LinkageError makes every later call rethrow
      // it.
      CallSiteLinker linked = CallSiteLinker.cells.get(0);
      if (linked == null) {
         try {
            MethodHandle bootstrapMethod = bootstrapHandle();
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodType siteType = appendObjectsType();
            String data = "";
            Object made = CallSiteLinker.site(bootstrapMethod, lookup, "", siteType, data);
            // The first thread to store wins, and a thread that loses the race uses the stored
            // outcome.
            linked = CallSiteLinker.keep(0, made, null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(0, null, error);
         }
      }

      try {
         CallSite callSite = (CallSite) linked.get();
         MethodHandle invoker = callSite.getTarget();
         return (StringBuilder) invoker.invokeExact(builder, argument);
      } catch (Throwable thrown) {
         // Exceptions from the linked method propagate unchanged.
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the static bootstrap handle; reflective errors become LinkageErrors through
    * failure.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinker linked = CallSiteLinker.cells.get(1);
      if (linked == null) {
         try {
            MethodHandle handle = MethodHandles.lookup().findStatic(jy.class, "", bootstrapType());
            linked = CallSiteLinker.keep(1, handle, null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(1, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType appendObjectsType() {
      Class<?>[] parameters = new Class<?>[]{Object.class, Object.class};
      return MethodType.methodType(StringBuilder.class, parameters);
   }

   /**
    * Cell 2 links the (Object, int) append for the key, using the same caching as appendSeparator.
    */
   private static StringBuilder appendKey(final Object builder, final int argument) {
      CallSiteLinker linked = CallSiteLinker.cells.get(2);
      if (linked == null) {
         try {
            MethodHandle bootstrapMethod = bootstrapHandle();
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodType siteType = appendShortType();
            String data = "";
            Object made = CallSiteLinker.site(bootstrapMethod, lookup, "", siteType, data);
            linked = CallSiteLinker.keep(2, made, null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(2, null, error);
         }
      }

      try {
         CallSite callSite = (CallSite) linked.get();
         MethodHandle invoker = callSite.getTarget();
         return (StringBuilder) invoker.invokeExact(builder, argument);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodType appendShortType() {
      Class<?>[] parameters = new Class<?>[]{Object.class, int.class};
      return MethodType.methodType(StringBuilder.class, parameters);
   }

   /**
    * Three cells: 0 and 2 for the two call sites, and 1 for the bootstrap handle.
    */
   private static final class CallSiteLinker {
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      CallSiteLinker(final Object value, final LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet keeps the first stored outcome, and the cell's current content is returned.
       */
      static CallSiteLinker keep(final int cell, final Object value, final LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
         return cells.get(cell);
      }

      /**
       * Gives back the cached value, or rethrows the cached error.
       */
      Object get() {
         if (this.error != null) {
            LinkageError stored = this.error;
            throw stored;
         } else {
            return this.value;
         }
      }

      /**
       * arguments[2] is the site type; non-Error failures come out as BootstrapMethodError, and
       * Errors pass through.
       */
      static Object site(final MethodHandle bootstrap, final Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!(((CallSite) made).getTarget().type().equals(arguments[2]))) {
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

      /**
       * Checks that the bootstrap has at least two parameters with Lookup first, then converts the
       * result to the class in arguments[2] through an identity handle.
       */
      static Object constant(final MethodHandle bootstrap, final Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective exception to its LinkageError counterpart and keeps the original cause,
       * or the exception itself, as the cause.
       */
      static LinkageError failure(final ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         } else {
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            Throwable cause = thrown.getCause() == null ? thrown : thrown.getCause();
            error.initCause(cause);
            return error;
         }
      }

      /**
       * Throws any Throwable without declaring it, and never returns normally.
       */
      static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
