/*
 * Presents a map with double keys and int values as read-only. Size, lookups, array copies,
 * procedure iteration, equals, hashCode and toString forward to the wrapped map b, while clear(),
 * both methods taking another map and the other modifying overloads throw
 * UnsupportedOperationException. The views from c() and bw_() are made once, by passing b's views
 * through the linked call sites site$0 and site$1, and are cached in transient fields; g() builds
 * a new Z over this wrapper on each call. Both call sites share one bootstrap handle from
 * handle$0, and Linkage$ stores each linked outcome, or its error, in a fixed slot.
 */
package gnu.trove.c.c;

import gnu.trove.unmodifiable.Z;
import gnu.trove.g_2;

import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Serialization carries only b; the cached views are transient, so they are null after
 * deserialization and c() and bw_() rebuild them on first use.
 */
public class Y
  implements gnu.trove.f.u,
  Serializable {

  private static final long a = -1034234728574286014L;

  /**
   * Wrapped map that every read forwards to; code in this package can reach it through access$100.
   */
  private final gnu.trove.f.u b;
  /**
   * View for c(), null until first requested.
   */
  private transient gnu.trove.i.c_2 c;
  /**
   * View for bw_(), built lazily in the same way.
   */
  private transient g_2 d;

  /**
   * A null map is rejected before b is assigned, so a constructed wrapper has a delegate.
   */
  public Y(gnu.trove.f.u map) {
    c = null;
    d = null;
    if (map == null) {
      throw new NullPointerException();
    } else {
      b = map;
      return;
    }
  }

  public int size() {
    return b.size();
  }

  public boolean isEmpty() {
    return b.isEmpty();
  }

  public boolean r_(double key) {
    return b.r_(key);
  }

  public boolean a(int value) {
    return b.a(value);
  }

  public int b(double key) {
    return b.b(key);
  }

  /**
   * Putting through this wrapper is refused, and b is left as it was.
   */
  public int a(double d, int value) {
    throw new UnsupportedOperationException();
  }

  /**
   * Refused like the other modifying methods, whatever the key.
   */
  public int q_(double d) {
    throw new UnsupportedOperationException();
  }

  public void a(gnu.trove.f.u map) {
    throw new UnsupportedOperationException();
  }

  public void a(Map<? extends Double, ? extends Integer> map) {
    throw new UnsupportedOperationException();
  }

  public void clear() {
    throw new UnsupportedOperationException();
  }

  /**
   * The first call passes b.c() through the linked call site and caches the result; later calls
   * return that same instance.
   */
  public gnu.trove.i.c_2 c() {
    if (c == null) {
      Object obj = b.c();
      c = site$0(obj);
    }
    return c;
  }

  public double[] bv_() {
    return b.bv_();
  }

  /**
   * The caller's array goes straight to b, so sizing and filling follow b's rules.
   */
  public double[] a(double array[]) {
    return b.a(array);
  }

  /**
   * Same lazy pattern as c(), but through site$1 and cached in d.
   */
  public g_2 bw_() {
    if (d == null) {
      Object obj = b.bw_();
      d = site$1(obj);
    }
    return d;
  }

  public int[] bx_() {
    return b.bx_();
  }

  public int[] a(int array[]) {
    return b.a(array);
  }

  /**
   * An identity check comes first; otherwise equality is b's, so the wrapper equals whatever b
   * equals.
   */
  public boolean equals(Object obj) {
    return obj == this || b.equals(obj);
  }

  public int hashCode() {
    return b.hashCode();
  }

  public String toString() {
    return b.toString();
  }

  @Override
  public double a() {
    return b.a();
  }

  @Override
  public int b() {
    return b.b();
  }

  @Override
  public boolean e_(gnu.trove.g.z procedure) {
    return b.e_(procedure);
  }

  @Override
  public boolean a(gnu.trove.g.R procedure) {
    return b.a(procedure);
  }

  @Override
  public boolean a(gnu.trove.g.w procedure) {
    return b.a(procedure);
  }

  /**
   * A new Z is created on each call and given this wrapper, not b, so it reads through the
   * read-only layer.
   */
  @Override
  public gnu.trove.d.x g() {
    return new Z(this);
  }

  @Override
  public int b(double d, int value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void a(gnu.trove.b.e function) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean b(gnu.trove.g.w procedure) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean s_(double key) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean c(double d, int value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int a(double d, int value, int otherValue) {
    throw new UnsupportedOperationException();
  }

  /**
   * Returns the wrapped map to other classes in this package.
   */
  static gnu.trove.f.u access$100(Y y) {
    return y.b;
  }

  // Decodes the target class, member name and descriptor from the encoded string and resolves the handle.
  private static Object BO(MethodHandles.Lookup lookup,
                           java.lang.String name,
                           java.lang.invoke.MethodType type,
                           java.lang.String encoded) {

    // The body runs once; any exception during decoding or lookup leaves the loop and ends in the
    // BootstrapMethodError below.
    boolean attempted = false;
    Exception ex = null;
    while (!attempted) {
      try {
        attempted = true;
        int i = 0, l = 0, n = 0, m = 0;
        int[] keys = new int[4];
        char[] nameChars = name.toCharArray();
        // The keys come from the first eight characters of name, two per int, with the odd index
        // in the high half; fewer than eight characters fail here.
        keys[0] = ((int) nameChars[1]) << 16 | (int) nameChars[0];
        keys[1] = ((int) nameChars[3]) << 16 | (int) nameChars[2];
        keys[2] = ((int) nameChars[5]) << 16 | (int) nameChars[4];
        keys[3] = ((int) nameChars[7]) << 16 | (int) nameChars[6];
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        for (int pos = 0; pos < length; pos++) {
          if (pos % 8 == 0) {
            // Each eight-character block refreshes the four states with 48 mixing rounds before
            // its characters are XORed.
            for (int round = 0; round <= 47; round++) {
              i += l + (l << 6 ^ l >> 8) + (keys[round % 4] + round);
              l += i + (i << 6 ^ i >> 8) + (keys[round % 4] + round);
              n += m + (m << 6 ^ m >> 8) + (keys[round % 4] + round);
              m += n + (n << 6 ^ n >> 8) + (keys[round % 4] + round);
            }
          }
          // Block positions cycle through the upper halves of l and m and the low 16 bits of i and
          // n.
          switch (pos % 8) {
            case 0:
              chars[pos] = (char) ((l >> 16) ^ chars[pos]);
              break;
            case 1:
              chars[pos] = (char) (i ^ chars[pos]);
              break;
            case 2:
              chars[pos] = (char) ((m >> 16) ^ chars[pos]);
              break;
            case 3:
              chars[pos] = (char) (n ^ chars[pos]);
              break;
            case 4:
              chars[pos] = (char) ((l >> 16) ^ chars[pos]);
              break;
            case 5:
              chars[pos] = (char) (i ^ chars[pos]);
              break;
            case 6:
              chars[pos] = (char) ((m >> 16) ^ chars[pos]);
              break;
            case 7:
              chars[pos] = (char) (n ^ chars[pos]);
              break;
            default:
              break;
          }
        }
        // Decoded layout: kind, class length c, the class name, the member length at 2 + c, the
        // member name, then the descriptor; with c = 10 the class name fills indices 2 to 11, its
        // length sits at 12 and the member name starts at 13.
        Class<?> clazz = Class.forName(new String(chars, 2, chars['\001']));
        java.lang.invoke.MethodHandle method;
        // The marker value selects a static lookup; anything else resolves a virtual method on
        // clazz.
        switch (chars['\000']) {
          default:
            method = lookup.findVirtual(clazz, new String(chars, chars['\001'] + 3, chars[chars['\001'] + 2]),
                    java.lang.invoke.MethodType.fromMethodDescriptorString(new String(chars,
                            chars['\001'] + chars[chars['\001'] + 2] + 3,
                            chars.length - (chars['\001'] + chars[chars['\001'] + 2] + 3)),
                            Y.class.getClassLoader()));
            break;
          case '¸':
            method = lookup.findStatic(clazz, new String(chars, chars['\001'] + 3, chars[chars['\001'] + 2]),
                    java.lang.invoke.MethodType.fromMethodDescriptorString(new String(chars,
                            chars['\001'] + chars[chars['\001'] + 2] + 3,
                            chars.length - (chars['\001'] + chars[chars['\001'] + 2] + 3)),
                            Y.class.getClassLoader()));
            break;
        }
        // The handle is adapted to the requested type, and the returned constant site never
        // changes target.
        return new ConstantCallSite(method.asType(type));
      } catch (Exception ez) {
        ex = ez;
      }
    }

    Exception ez = ex;
    throw new BootstrapMethodError();

  }

  /**
   * Returns the view for c(): it links slot 0 on first use, then invokes the target on the result
   * of b.c() and casts it to gnu.trove.i.c_2.
   */
  private static gnu.trove.i.c_2 site$0(Object arg0) {
    Linkage$ linked = Linkage$.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage$.keep(0,
          Linkage$.site(
            handle$0(),
            MethodHandles.lookup(),
            "",
            type$1(),
            ""
          ),
          null);
      } catch (LinkageError error) {
        // The error is cached, so every later c() on any instance rethrows it.
        linked = Linkage$.keep(0, null, error);
      }
    }
    try {
      return (gnu.trove.i.c_2) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Bootstrap handle shared by site$0 and site$1, resolved once into slot 1 with the type from
   * type$0.
   */
  private static MethodHandle handle$0() {
    Linkage$ linked = Linkage$.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(Y.class, "", type$0()), null);
      } catch (ReflectiveOperationException error) {
        // Reflective failures are turned into LinkageErrors by failure before they are stored.
        linked = Linkage$.keep(1, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Bootstrap shape (Lookup, String, MethodType, String) returning Object, as BO declares.
   */
  private static MethodType type$0() {

    Class<?>[] params = {
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class,
        String.class
      };
    return MethodType.methodType(Object.class, params);
  }

  /**
   * Call-site type for site$0, (Object) returning gnu.trove.i.c_2; Linkage$.site checks the
   * bootstrap result against it.
   */
  private static MethodType type$1() {
    Class<?>[] params = { Object.class };
    return MethodType.methodType(gnu.trove.i.c_2.class, params);
  }

  /**
   * Returns the view for bw_() in the same way, using slot 2 and type$2; a failure here leaves
   * slot 0 unaffected.
   */
  private static g_2 site$1(Object arg0) {
    Linkage$ linked = Linkage$.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage$.keep(2,
          Linkage$.site(
            handle$0(),
            MethodHandles.lookup(),
            "",
            type$2(),
            ""
          ),
          null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(2, null, error);
      }
    }
    try {
      // The cast to g_2 has to match type$2, or invokeExact fails with a type mismatch.
      return (g_2) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * (Object) returning g_2, which must match the cast in site$1.
   */
  private static MethodType type$2() {
    Class<?>[] params = { Object.class };
    return MethodType.methodType(g_2.class, params);
  }

  private static final class Linkage$ {

    /**
     * Three slots: 0 for site$0, 1 for the shared handle and 2 for site$1.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(3);

    final Object value;
    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * The first store wins; the cell read back may be one another thread stored.
     */
    static Linkage$ keep(int idx, Object value, LinkageError error) {
      cells.compareAndSet(idx, null, new Linkage$(value, error));
      return cells.get(idx);
    }

    /**
     * A failed link rethrows its error on each use.
     */
    Object get() {
      if (error != null)
        throw error;

      return value;
    }

    static Object constant(MethodHandle handle, Object... arguments) {
      try {
        if (handle.type().parameterCount() < 2) {
          throw new BootstrapMethodError();
        }

        if (handle.type().parameterType(0) != MethodHandles.Lookup.class){
          throw new BootstrapMethodError();
        }

        return MethodHandles
          .identity((Class<?>) arguments[2])
          .invoke(handle.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Accepts only a CallSite whose target type matches the requested type in arguments[2];
     * throwables other than Errors become BootstrapMethodError.
     */
    static Object site(MethodHandle handle, Object... arguments) {
      try {
        final Object result = handle.invokeWithArguments(arguments);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }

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

    /**
     * Turns reflective exceptions into the LinkageError subtype of the same kind for storage, and
     * returns an existing LinkageError cause as it is.
     */
    static LinkageError failure(ReflectiveOperationException ex) {
      if (ex.getCause() instanceof LinkageError) {
        return (LinkageError) ex.getCause();
      }

      LinkageError result = new IncompatibleClassChangeError(ex.getMessage());

      if (ex instanceof IllegalAccessException) {
        result = new IllegalAccessError(ex.getMessage());
      }

      if (ex instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(ex.getMessage());
      }

      if (ex instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(ex.getMessage());
      }

      // Chains the original cause, or the exception itself when it has none.
      result.initCause((ex.getCause() == null) ? ex : ex.getCause());
      return result;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
      throw (T) ex;
    }
  }
}
