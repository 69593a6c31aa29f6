/*
 * Passes each float it receives to a StringBuilder, and before each value except the first also
 * passes a separator obtained from bX$dz.y. Both calls go through self-linking call sites that are
 * resolved on first use. A handle to the static bootstrap qK is fetched by handle$0, and each call
 * site runs it to get a ConstantCallSite. The result, or the LinkageError raised while linking, is
 * cached once in Linkage$.cells. qK XORs its encoded argument with a keystream seeded from the
 * first eight chars of the call-site name, then parses an owner class, method name and descriptor
 * from the result.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.FloatSinkOwner22;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Appends each float it is given to a builder, putting a decoded string
 * between consecutive values.
 */
public class ef implements gnu.trove.g.I {
  final StringBuilder a;
  final FloatSinkOwner22 b;
  /**
   * Starts true and is cleared by the first call to a(float); every later call emits a separator
   * first.
   */
  private boolean c;

  public ef(FloatSinkOwner22 owner, StringBuilder builder) {
    this.b = owner;
    this.a = builder;
    c = true;
  }

  @Override
  public boolean a(float value) {
    // Given 3.0, 4.0 and 5.0, only the first value skips site$0. The sequence is value, separator,
    // value, separator, value. Each call returns true.
    if (c) {
      c = false;
    } else {
      site$0(a, bX$dz.y(""));
    }
    site$1(a, value);
    return true;
  }

  // Bootstrap for the call sites below: decodes the target class, method name
  // and descriptor from the encoded argument and links to that method.
  private static Object qK(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
    int index = 0;
    Object result = null;
    int state = 0;
    Exception failure = null;
    while (state == 0) {
      MethodHandle handle;
      try {
        // state becomes 2 before anything can throw. The catch's continue then leaves the loop
        // after a single try, and the method throws BootstrapMethodError without a cause.
        state = 2;
        int h0 = 0;
        int h1 = 0;
        int h2 = 0;
        int h3 = 0;
        int[] key = new int[4];
        char[] nameChars = name.toCharArray();
        // The first eight chars of the name make up a 128-bit key, with two chars per word and the
        // higher index in the upper half. Fewer than eight chars throws an index error, which the
        // catch handles.
        key[0] = nameChars[1] << 16 | nameChars[0];
        key[1] = nameChars[3] << 16 | nameChars[2];
        key[2] = nameChars[5] << 16 | nameChars[4];
        key[3] = nameChars[7] << 16 | nameChars[6];
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        for (int pos = 0; pos < length; pos++) {
          if (pos % 8 == 0) {
            // The mixer state is not reset between blocks. The keystream for chars 8 to 15
            // continues from the rounds run for chars 0 to 7.
            for (int round = 0; round <= 47; round++) {
              h1 += h0 + (h0 << 6 ^ h0 >> 8) + (key[round % 4] + round);
              h0 += h1 + (h1 << 6 ^ h1 >> 8) + (key[round % 4] + round);
              h3 += h2 + (h2 << 6 ^ h2 >> 8) + (key[round % 4] + round);
              h2 += h3 + (h3 << 6 ^ h3 >> 8) + (key[round % 4] + round);
            }
          }
          switch (pos % 8) {
            case 0:
              chars[pos] = (char) (h0 >> 16 ^ chars[pos]);
              break;
            case 1:
              chars[pos] = (char) (h1 ^ chars[pos]);
              break;
            case 2:
              chars[pos] = (char) (h2 >> 16 ^ chars[pos]);
              break;
            case 3:
              chars[pos] = (char) (h3 ^ chars[pos]);
              break;
            case 4:
              chars[pos] = (char) (h0 >> 16 ^ chars[pos]);
              break;
            case 5:
              chars[pos] = (char) (h1 ^ chars[pos]);
              break;
            case 6:
              chars[pos] = (char) (h2 >> 16 ^ chars[pos]);
              break;
            case 7:
              chars[pos] = (char) (h3 ^ chars[pos]);
              break;
            default:
              break;
          }
        }
        // Layout after decoding: chars[0] is a kind tag and chars[1] is the class-name length n.
        // The class name follows at index 2, then one length char m at n+2, then the method name
        // from n+3. The rest is a method descriptor resolved with this class's loader.
        Class targetClass = Class.forName(new String(chars, 2, chars[1]));
        MethodHandle target;
        switch (chars[0]) {
          case '\u00b8':
            target = lookup.findStatic(targetClass, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), ef.class.getClassLoader()));
            break;
          default:
            target = lookup.findVirtual(targetClass, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), ef.class.getClassLoader()));
            break;
        }
        // asType casts or converts the handle's parameter and return types to the call site's
        // type. If that is impossible it throws, and the catch turns this into
        // BootstrapMethodError.
        handle = target.asType(type);
      } catch (Exception caught) {
        failure = caught;
        continue;
      }
      return new ConstantCallSite(handle);
    }
    Exception lastFailure = failure;
    throw new BootstrapMethodError();
  }

  private static StringBuilder site$0(Object p0, Object p1) {
    // Cell 0 is read without a lock. A racing thread may also link, but keep's compare-and-set
    // makes every thread use the first stored result, even when that result is a LinkageError.
    Linkage$ linked = Linkage$.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage$.keep(0,
            Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
            ""),
            null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(0, null, error);
      }
    }
    try {
      // The static types here, two Objects returning StringBuilder, must equal type$1 exactly, or
      // invokeExact throws. The pass call lets anything thrown propagate unchanged.
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static final class Linkage$ {
    /**
     * Three slots: site$0's call site, the shared bootstrap handle, and site$1's call site. A
     * slot, once set, never changes.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(3);
    final Object value;
    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage$ keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }

    /**
     * Rethrows the stored linking error on every access, so a failed site fails the same way each
     * time.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object value = bootstrap.invokeWithArguments(arguments);
        if (!(value instanceof CallSite)) {
          throw new ClassCastException();
        }
        CallSite site = (CallSite) value;
        // The equality check guards the later invokeExact. A site whose target type differs is
        // rejected with WrongMethodTypeException, which the catch below wraps in
        // BootstrapMethodError.
        if (site.getTarget().type().equals(arguments[2])) {
          return site;
        }
        throw new WrongMethodTypeException();
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // Accepts only bootstraps with at least two parameters, the first being a Lookup. The
        // value is then converted to the class in arguments[2] through an identity handle.
        if (bootstrap.type().parameterCount() < 2 ||
            bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Maps reflection failures to the matching linkage error. IllegalAccessException gives
     * IllegalAccessError and NoSuchFieldException gives NoSuchFieldError; anything else defaults
     * to IncompatibleClassChangeError. The original cause is kept when present.
     */
    static LinkageError failure(ReflectiveOperationException failure) {
      if (failure.getCause() instanceof LinkageError) {
        return (LinkageError) failure.getCause();
      }
      LinkageError e = new IncompatibleClassChangeError(failure.getMessage());
      if (failure instanceof IllegalAccessException) {
        e = new IllegalAccessError(failure.getMessage());
      }
      if (failure instanceof NoSuchMethodException) {
        e = new NoSuchMethodError(failure.getMessage());
      }
      if (failure instanceof NoSuchFieldException) {
        e = new NoSuchFieldError(failure.getMessage());
      }
      e.initCause(failure.getCause() == null ? failure : failure.getCause());
      return e;
    }

    /**
     * An unchecked cast to the inferred T lets checked throwables escape without being declared or
     * wrapped.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }

  /**
   * Slot 1 holds the bootstrap handle, shared by both sites. A lookup failure is stored as a
   * LinkageError and thrown by get().
   */
  private static MethodHandle handle$0() {
    Linkage$ linked = Linkage$.cells.get(1);
    if (linked == null) {
      try {
        MethodHandle bootstrap = MethodHandles.lookup()
            .findStatic(ef.class, "", type$0());
        linked = Linkage$.keep(1, bootstrap, null);
      } catch (ReflectiveOperationException failure) {
        linked = Linkage$.keep(1, null, Linkage$.failure(failure));
      } catch (LinkageError error) {
        linked = Linkage$.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type$0() {
    return MethodType.methodType(Object.class, new Class<?>[] {
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class,
      String.class });
  }

  private static MethodType type$1() {
    return MethodType.methodType(StringBuilder.class, new Class<?>[] {
      Object.class,
      Object.class });
  }

  private static MethodType type$2() {
    return MethodType.methodType(StringBuilder.class, new Class<?>[] {
      Object.class,
      float.class });
  }

  /**
   * Mirrors site$0 on slot 2, with type$2 keeping the float argument unboxed all the way to the
   * target.
   */
  private static StringBuilder site$1(Object head, float payload) {
    Linkage$ linked = Linkage$.cells.get(2);
    if (linked == null) {
      try {
        MethodHandle bootstrap = handle$0();
        linked = Linkage$.keep(2, Linkage$.site(bootstrap, MethodHandles.lookup(),
            "", type$2(), ""), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(2, null, error);
      }
    }

    try {
      CallSite site = (CallSite) linked.get();
      return (StringBuilder) site.getTarget().invokeExact(head, payload);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

}
