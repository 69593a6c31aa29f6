/*
 * Wraps an iterator taken from the map passed to the constructor as a java.util.Iterator that
 * returns Byte objects. Each next() reads a primitive byte from that iterator and converts it
 * through a call site that is linked lazily on first use: site$0 gets a bootstrap handle from
 * handle$0, Linkage$.site runs it, and the resulting call site, or the linkage error, is cached in
 * a shared atomic array for later calls. hasNext and remove forward straight to the underlying
 * iterator, so removal follows that iterator's rules.
 */
package gnu.trove.a;

import gnu.trove.d.g;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

class E implements Iterator {
        /**
         * Iterator taken once from the map in the constructor; all traversal state lives here, and
         * hasNext, next and remove all act on this one object.
         */
        private final g b;
        final D a;

E(D map) {
            this.a = map;
            // The iterator must be obtained after a is assigned, because it is read through a.b.
            b = this.a.b.b();
        }

    /**
     * Reads the next primitive byte and converts it to Byte through the lazily linked call site;
     * the underlying iterator decides what happens when no elements remain.
     */
    public Byte a() {
            byte key = b.a();
            return site$0(key);
        }

        public boolean hasNext() {
            return b.hasNext();
        }

        public void remove() {
            b.remove();
        }

        /**
         * Entry point for the raw Iterator contract; it delegates to a() so callers receive Byte
         * objects.
         */
        public Object next() {
            return a();
        }

    // Decodes the encoded call-site descriptor and resolves its target method.
    private static Object CV(MethodHandles.Lookup caller, String constantPoolSeed, MethodType type, String encodedSite) {
      // pc starts at 0, so the default branch runs first and moves to the decoding block at pc 2.
      // Any Exception there is kept only in a local and is rethrown as a BootstrapMethodError with
      // no cause attached.
      CallSite theResult = null; Exception savedException = null;
      for (int pc = 0;;) {
        try {
          switch (pc) {
            case 2:
             {
              int state = 0, round = 0, v0 = 0, v1 = 0, v2 = 0, v3 = 0;
              int[] xx = new int[4];
              char[] constants = constantPoolSeed.toCharArray();
              // Four 32-bit key words are packed from the first eight chars of the seed, with the
              // odd-index char in the high half; for example, chars 0x0001 and 0x0002 give xx[0] =
              // 0x00020001. A seed shorter than eight chars throws here, which ends up as
              // BootstrapMethodError.
              xx[0] = (constants[1]<<16)|constants[0];
              xx[1] = (constants[3]<<16)|constants[2];
              xx[2] = (constants[5]<<16)|constants[4];
              xx[3] = (constants[7]<<16)|constants[6];
              char[] site = encodedSite.toCharArray();
              for (int i = 0, l = site.length; i < l; i++) {
                if (i % 8 == 0) {
                  // A small state machine that runs exactly 48 rounds: state 4 mixes the four
                  // words and increments round, state 3 checks round <= 47, and state 2 ends. The
                  // words carry over from block to block, so each block of 8 chars depends on
                  // every earlier block, and decoding has to start at index 0.
                  for (round = 0, state = (round <= 47) ? 4 : 3; state != 2; ) {
                    switch (state) {
                     case 3:
                      state = (round <= 47) ? 4 : 2;
                      break;
                     case 4:
                      v1 += v0 + ((v0 << 6) ^ (v0 >> 8)) + (xx[round % 4] + round);
                      v0 += v1 + ((v1 << 6) ^ (v1 >> 8)) + (xx[round % 4] + round);
                      v3 += v2 + ((v2 << 6) ^ (v2 >> 8)) + (xx[round % 4] + round);
                      v2 += v3 + ((v3 << 6) ^ (v3 >> 8)) + (xx[round % 4] + round);
                      round++;
                      state = 3;
                      break;
                    }
                  }
                }
                // Each char is XORed with 16 bits of one state word, and each block of 8 uses v0
                // to v3 twice. The char cast keeps only the low 16 bits, so v1 and v3 contribute
                // their low halves while v0 and v2 are shifted to contribute their high halves.
                switch (i % 8) {
                 case 0:
                  site[i] = (char)(v0 >> 16 ^ site[i]);
                  break;
                 case 1:
                  site[i] = (char)(v1 ^ site[i]);
                  break;
                 case 2:
                  site[i] = (char)(v2 >> 16 ^ site[i]);
                  break;
                 case 3:
                  site[i] = (char)(v3 ^ site[i]);
                  break;
                 case 4:
                  site[i] = (char)(v0 >> 16 ^ site[i]);
                  break;
                 case 5:
                  site[i] = (char)(v1 ^ site[i]);
                  break;
                 case 6:
                  site[i] = (char)(v2 >> 16 ^ site[i]);
                  break;
                 case 7:
                  site[i] = (char)(v3 ^ site[i]);
                  break;
                }
              }
              // Decoded layout: site[0] is a kind selector, and site[1] is the length of the class
              // name that starts at index 2. One char then holds the method-name length, followed
              // by the name, and the remaining chars form the method descriptor. Example: a
              // class-name length of 5 places the name at 2..6, the name length at 7 and the
              // method name from 8.
              Class declaringClass = Class.forName(new String(site, 2, site[1]));
              MethodHandle mh;
              // The value 184 selects a static lookup; any other value is looked up as a virtual
              // method on the declaring class.
              switch (site[0]) {
                case 184:
                  mh = caller.findStatic(declaringClass, new String(site, 3 + site[1], site[2 + site[1]]), MethodType.fromMethodDescriptorString(new String(site, 3 + site[1] + site[2 + site[1]], site.length - 3 - site[1] - site[2 + site[1]]), E.class.getClassLoader()));
                  break;
                default:
                  mh = caller.findVirtual(declaringClass, new String(site, 3 + site[1], site[2 + site[1]]), MethodType.fromMethodDescriptorString(new String(site, 3 + site[1] + site[2 + site[1]], site.length - 3 - site[1] - site[2 + site[1]]), E.class.getClassLoader()));
                }
              // asType adapts the found handle to the requested call-site type and throws if they
              // cannot be converted; ConstantCallSite keeps that target fixed for every later
              // call.
              theResult = new ConstantCallSite(mh.asType(type));
              return theResult;
            }
            default:
              pc = 2;
              continue;
          }
        } catch (Exception e) {
          savedException = e;
          throw new BootstrapMethodError();
        }
      }
    }

    /**
     * Cell 0 holds the linked call site. The first caller links it. If linking throws a
     * LinkageError, that error is cached instead, so every later call rethrows it from cache.get()
     * without trying again.
     */
    private static Byte site$0(byte val) {
      Linkage$ cache = Linkage$.cells.get(0);
      if (cache == null) {
        try {
          cache = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "FgorfKpx", type$1(), ""), null);
        } catch (LinkageError e) {
          cache = Linkage$.keep(0, null, e);
        }
      }
      // invokeExact needs the static types here to match type$1 exactly, with byte in and Byte
      // out; Linkage$.site has already checked the target type against args[2].
      MethodHandle target = ((CallSite)cache.get()).getTarget();
      try {
        return (Byte)target.invokeExact(val);
      } catch (Throwable t) {
        // pass rethrows any Throwable unchecked, so checked exceptions from the target escape
        // without being wrapped.
        throw Linkage$.<RuntimeException>pass(t);
      }
    }

    /**
     * Cell 1 memoizes the bootstrap handle. Reflective failures are turned into a LinkageError by
     * failure and are cached the same way a successful lookup is.
     */
    private static MethodHandle handle$0() {
      Linkage$ cache = Linkage$.cells.get(1);
      if (cache == null) {
        try {
          cache = Linkage$.keep(1, MethodHandles.lookup().findStatic(E.class, "", type$0()), null);
        } catch (ReflectiveOperationException e) {
          cache = Linkage$.keep(1, null, Linkage$.failure(e));
        } catch (LinkageError e) {
          cache = Linkage$.keep(1, null, e);
        }
      }
      return (MethodHandle)cache.get();
    }

    /**
     * Bootstrap signature: a lookup, a name, the call-site type and one extra String, matching
     * CV's parameter list.
     */
    private static MethodType type$0() {
      return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType type$1() {
      return MethodType.methodType(Byte.class, byte.class);
    }

    // Caches each linked call site, or the error raised while linking it.
    private static final class Linkage$ {
      /**
       * Slot 0 holds the call site and slot 1 the bootstrap handle; each slot is written at most
       * once and is never cleared.
       */
      static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(2);
      final Object value;
      final LinkageError error;

      Linkage$(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }

      /**
       * compareAndSet from null means the first stored result wins when threads race; a losing
       * thread drops its own result and returns the stored one, so all callers see the same
       * outcome.
       */
      static Linkage$ keep(int index, Object value, LinkageError error) {
        cells.compareAndSet(index, null, new Linkage$(value, error));
        return cells.get(index);
      }

      /**
       * Throws the cached error on every call, so a failed link stays failed.
       */
      Object get() {
        if (error != null) {
          throw error;
        }
        return value;
      }

      /**
       * Runs the bootstrap with the lookup, name, type and extra argument. args[2] must be the
       * requested MethodType, and a result that is not a CallSite, or whose target type differs,
       * is rejected. Errors pass through unchanged, and other throwables become
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrapMethod, Object... args) {
        try {
          Object result = bootstrapMethod.invokeWithArguments(args);
          if (!(result instanceof CallSite)) throw new ClassCastException();
          if (!((CallSite)result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
          return result;
        } catch (Error e) {
          throw e;
        } catch (Throwable e) {
          throw new BootstrapMethodError(e);
        }
      }

      /**
       * Accepts only a bootstrap taking a Lookup first and at least two parameters, then passes
       * its result through the identity handle of the class in args[2], which casts it to that
       * type.
       */
      static Object constant(MethodHandle bootstrapMethod, Object... args) {
        try {
          if (bootstrapMethod.type().parameterCount() < 2 ||
            bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
            throw new BootstrapMethodError();
          }
          return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
        } catch (Error e) {
          throw e;
        } catch (Throwable e) {
          throw new BootstrapMethodError(e);
        }
      }

      /**
       * An existing LinkageError cause is returned as is. Otherwise IllegalAccessException,
       * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and
       * anything else maps to IncompatibleClassChangeError. The cause is set to the original
       * cause, or to the exception itself when there is none.
       */
      static LinkageError failure(ReflectiveOperationException e) {
        if (e.getCause() instanceof LinkageError) {
          return (LinkageError)e.getCause();
        }
        LinkageError err = new IncompatibleClassChangeError(e.getMessage());

        if (e instanceof IllegalAccessException) {
          err = new IllegalAccessError(e.getMessage());
        }
        if (e instanceof NoSuchMethodException) {
          err = new NoSuchMethodError(e.getMessage());
        }
        if (e instanceof NoSuchFieldException) {
          err = new NoSuchFieldError(e.getMessage());
        }

        return (LinkageError)err.initCause(e.getCause() == null ? e : e.getCause());
      }

      /**
       * The cast to T is unchecked and erased, so any Throwable is thrown without being declared;
       * the RuntimeException return type lets callers write throw pass(t).
       */
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
        throw (T)t;
      }
    }
  }
