/*
 * Adapts the map held in a to a key-and-float callback: a(key, value) forwards both through one
 * lazily linked call site that also receives the map, and always answers true. The site is built
 * on first use by the bootstrap Ds, which decodes its string argument into a class, a method name
 * and a descriptor. Both that site and the bootstrap handle are cached in the two Linkage$ cells,
 * failures included, so linking runs at most once per cell.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import gnu.trove.g.af;

class iu implements af {
    /**
     * Map passed as the first argument to the linked call.
     */
    final it a;

    iu(it map) {
        this.a = map;
    }

    @Override
    public boolean a(Object key, float value) {
        // The float returned by the linked target is discarded.
        site$0(a, key, value);
        // Always true unless the target threw.
        return true;
    }
    /**
     * Bootstrap: a keystream seeded from the first eight chars of s is XORed over d, and the
     * decoded chars give the lookup kind, class name, method name and descriptor used to find a
     * handle adapted to mt.
     */
    private static Object Ds(MethodHandles.Lookup l, String s, MethodType mt, String d) {
        int n = 0;
        Object o = null;
        int k = 0;
        Exception e = null;
        while (n == 0) {
            MethodHandle handle;
            try {
                // Set first so the continue in the catch leaves the loop; any exception while
                // decoding or looking up ends in BootstrapMethodError.
                n = 2;
                int[] i = new int[4];

                char[] c = s.toCharArray();
                // Packs chars in pairs with the odd index high; an s shorter than eight chars
                // throws.
                i[0] = c[1] << 16 | c[0];
                i[1] = c[3] << 16 | c[2];
                i[2] = c[5] << 16 | c[4];
                i[3] = c[7] << 16 | c[6];

                int s0 = 0;
                int s1 = 0;
                int s2 = 0;
                int s3 = 0;
                char[] data = d.toCharArray();
                int length = data.length;

                for (int pos = 0; pos < length; pos++) {
                    // 48 mixing rounds run before positions 0, 8, 16 and so on; the state is never
                    // reset, so later blocks depend on all earlier rounds.
                    if (pos % 8 == 0) {
                        for (int round = 0; round <= 47; ) {
                            s1 += (s0 + ((s0 << 6) ^ (s0 >> 8)) + (i[round % 4] + round));
                            s0 += (s1 + ((s1 << 6) ^ (s1 >> 8)) + (i[round % 4] + round));
                            s3 += (s2 + ((s2 << 6) ^ (s2 >> 8)) + (i[round % 4] + round));
                            s2 += (s3 + ((s3 << 6) ^ (s3 >> 8)) + (i[round % 4] + round));
                            round++;
                        }
                    }
                    // Even positions take the high 16 bits of s0 or s2, odd ones the low 16 bits
                    // of s1 or s3 after the char cast.
                    switch (pos % 8) {
                        case 0:
                            data[pos] = (char) ((s0 >> 16) ^ data[pos]);
                            break;
                        case 1:
                            data[pos] = (char) (s1 ^ data[pos]);
                            break;
                        case 2:
                            data[pos] = (char) ((s2 >> 16) ^ data[pos]);
                            break;
                        case 3:
                            data[pos] = (char) (s3 ^ data[pos]);
                            break;
                        case 4:
                            data[pos] = (char) ((s0 >> 16) ^ data[pos]);
                            break;
                        case 5:
                            data[pos] = (char) (s1 ^ data[pos]);
                            break;
                        case 6:
                            data[pos] = (char) ((s2 >> 16) ^ data[pos]);
                            break;
                        case 7:
                            data[pos] = (char) (s3 ^ data[pos]);
                            break;
                    }
                }
                // data[1] holds the class-name length with the name starting at index 2; the next
                // char is the method-name length, then the name, then the descriptor to the end.
                Class cl = Class.forName(new String(data, 2, data[1]));
                MethodHandle bM;
                switch (data[0]) {
                    // 184 selects findStatic; any other value findVirtual.
                    case 184:
                        bM = l.findStatic(cl, new String(data, data[1] + 2 + 1, data[data[1] + 1 + 1]),
                                MethodType.fromMethodDescriptorString(
                                        new String(data, data[1]
                                                + data[data[1] + 1 + 1] + 2 + 1,
                                                data.length - (data[1]
                                                + data[data[1] + 1 + 1] + 2 + 1)),
                                        iu.class.getClassLoader()));
                        break;
                    default:
                        bM = l.findVirtual(cl, new String(data, data[1] + 2 + 1, data[data[1] + 1 + 1]),
                                MethodType.fromMethodDescriptorString(
                                        new String(data, data[1]
                                                + data[data[1] + 1 + 1] + 2 + 1,
                                                data.length - (data[1]
                                                + data[data[1] + 1 + 1] + 2 + 1)),
                                        iu.class.getClassLoader()));
                }
                // Adapts to mt, here float (Object, Object, float) from type$1; an incompatible
                // handle throws and ends in BootstrapMethodError.
                handle = bM.asType(mt);
            } catch (Exception ex) {
                e = ex;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        Exception last = e;
        throw new BootstrapMethodError();
    }
    /**
     * Reads cell 0, linking on first use through handle$0 and Linkage$.site; a LinkageError during
     * linking is cached so every later call rethrows it.
     */
    private static float site$0(Object map, Object key, float value) {
      gnu.trove.f.b.iu.Linkage$ linked = gnu.trove.f.b.iu.Linkage$.cells.get(0);
      if (linked == null) {
        try {
          Object made = gnu.trove.f.b.iu.Linkage$.site(gnu.trove.f.b.iu.handle$0(), MethodHandles.lookup(), "", gnu.trove.f.b.iu.type$1(), "");
          linked = gnu.trove.f.b.iu.Linkage$.keep(0, made, null);
        } catch (LinkageError error) {
          linked = gnu.trove.f.b.iu.Linkage$.keep(0, null, error);
        }
      }
      try {
        // invokeExact needs the exact static type float (Object, Object, float), hence the Object
        // parameters and the float cast.
        return (float) ((CallSite) linked.get()).getTarget().invokeExact(map, key, value);
      } catch (Throwable thrown) {
        throw gnu.trove.f.b.iu.Linkage$.<RuntimeException>pass(thrown);
      }
    }
    /**
     * Finds a static bootstrap with type$0's signature and caches it in cell 1; reflective
     * failures become LinkageErrors through failure.
     */
    private static MethodHandle handle$0() {
      gnu.trove.f.b.iu.Linkage$ linked = gnu.trove.f.b.iu.Linkage$.cells.get(1);
      if (linked == null) {
        try {
          MethodHandle found = MethodHandles.lookup().findStatic(iu.class, "", gnu.trove.f.b.iu.type$0());
          linked = gnu.trove.f.b.iu.Linkage$.keep(1, found, null);
        } catch (ReflectiveOperationException error) {
          linked = gnu.trove.f.b.iu.Linkage$.keep(1, null, gnu.trove.f.b.iu.Linkage$.failure(error));
        } catch (LinkageError error) {
          linked = gnu.trove.f.b.iu.Linkage$.keep(1, null, error);
        }
      }
      return (MethodHandle) linked.get();
    }
    private static MethodType type$0() {
      MethodType type = MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
      return type;
    }
    private static MethodType type$1() {
      MethodType type = MethodType.methodType(float.class, new Class<?>[] { Object.class, Object.class, float.class });
      return type;
    }
    private static final class Linkage$ {
      /**
       * Two cells: 0 for site$0 and 1 for handle$0.
       */
      final static AtomicReferenceArray<gnu.trove.f.b.iu.Linkage$> cells = new AtomicReferenceArray(2);
      final Object value;
      final LinkageError error;
      Linkage$(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }
      static gnu.trove.f.b.iu.Linkage$ keep(int index, Object value, LinkageError error) {
        // The first record stored wins; a racing thread's record is dropped and it returns the
        // winner's.
        cells.compareAndSet(index, null, new gnu.trove.f.b.iu.Linkage$(value, error));
        return cells.get(index);
      }
      Object get() {
        // A cached failure is rethrown each time, so linking is never retried.
        if (error != null) {
          throw error;
        } else {
        return value;
        }
      }
      static Object site(MethodHandle handle, Object ...arguments) {
        try {
          Object result = handle.invokeWithArguments(arguments);
          if (!(result instanceof CallSite)) {
            throw new ClassCastException();
          }
          // Rejects a site whose target type differs from the requested type in arguments[2].
          if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
            throw new WrongMethodTypeException();
          }
          return result;
        } catch (Error e) {
          throw e;
        } catch (Throwable t) {
          throw new BootstrapMethodError(t);
        }
      }
      static Object constant(MethodHandle handle, Object ...arguments) {
        try {
          if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
            throw new BootstrapMethodError();
          }
          return MethodHandles.identity((Class) arguments[2]).invoke(handle.invokeWithArguments(arguments));
        } catch (Error e) {
          throw e;
        } catch (Throwable t) {
          throw new BootstrapMethodError(t);
        }
      }
      /**
       * Maps a lookup exception to a matching LinkageError, reusing a LinkageError cause if
       * present and otherwise attaching the cause or the exception itself.
       */
      static LinkageError failure(ReflectiveOperationException e) {
        if (e.getCause() instanceof LinkageError) {
          return (LinkageError) e.getCause();
        }
        LinkageError error = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) {
          error = new IllegalAccessError(e.getMessage());
        }
        if (e instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(e.getMessage());
        }
        if (e instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(e.getMessage());
        }
        error.initCause(e.getCause() == null ? e : e.getCause());
        return error;
      }
      @SuppressWarnings("unchecked")
      static<T extends Throwable> RuntimeException pass(Throwable t) throws T {
        throw (T) t;
      }
    }
}
