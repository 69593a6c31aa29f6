/*
 * Implements a callback over short values that hands each one, with a shared StringBuilder, to
 * linked call sites. From the second value on, it first sends another value through site$0. Both
 * site helpers link a CallSite on first use through a bootstrap handle from handle$0, cache the
 * site or its linkage error in one of three AtomicReferenceArray cells, and then invoke the cached
 * target with an exact type. The static method hE decodes a class name, method name and descriptor
 * from an encoded string keyed by the call name, finds a static or virtual method, and wraps it in
 * a ConstantCallSite.
 */
package gnu.trove.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class jZ implements gnu.trove.g.as {

  // Resolves the call site target encoded in info, keyed by the first eight characters of name.
  private static Object hE(MethodHandles.Lookup lookup, String name, MethodType type, String info) {
    // state is set to 2 at the start of the only pass, so an exception caught below exits the loop
    // and the method throws BootstrapMethodError instead of returning.
    int state = 0;
    Exception cause = null;
    while (state == 0) {
      MethodHandle mh;
      try {
        state = 2;
        int j = 0, k = 0, l = 0, n = 0;
        int key[] = new int[4];
        char nameChars[] = name.toCharArray();
        // Key words pair name's chars 0-1, 2-3, 4-5 and 6-7, with the second char of each pair in
        // the upper half; fewer than eight chars fails the pass.
        key[0] = nameChars[1] << 16 | nameChars[0];
        key[1] = nameChars[3] << 16 | nameChars[2];
        key[2] = nameChars[5] << 16 | nameChars[4];
        key[3] = nameChars[7] << 16 | nameChars[6];
        char chars[] = info.toCharArray();
        int length = chars.length;
        // Every eight chars the state words are remixed for 48 rounds and keep their values across
        // blocks. Each char is then XORed with the upper half of j or l, or the lower half of k or
        // n, picked by its index mod 8.
        for (int index = 0; index < length; index++) {
          if (index % 8 == 0) {
            for (int round = 0; round <= 47; round++) {
              k += j + ((j << 6) ^ (j >> 8)) + (key[round % 4] + round);
              j += k + ((k << 6) ^ (k >> 8)) + (key[round % 4] + round);
              n += l + ((l << 6) ^ (l >> 8)) + (key[round % 4] + round);
              l += n + ((n << 6) ^ (n >> 8)) + (key[round % 4] + round);
            }
          }
          switch (index % 8) {
            case 0:
            case 4:
              chars[index] ^= (char) (j >> 16);
              break;
            case 1:
            case 5:
              chars[index] ^= (char) (k);
              break;
            case 2:
            case 6:
              chars[index] ^= (char) (l >> 16);
              break;
            case 3:
            case 7:
              chars[index] ^= (char) (n);
              break;
            default:
              break;
          }
        }
        // chars[1] gives the class-name length and chars[chars[1] + 2] the method-name length.
        // E.g. with lengths 5 and 2, the class name is chars 2 to 6, the method name chars 8 and
        // 9, and the descriptor runs from 10 to the end.
        Class c = Class.forName(new String(chars, 2, chars[1]));
        MethodHandle found;
        switch (chars[0]) {
          case '\u00b8':
            found = lookup.findStatic(c, new String(chars, (chars[1] + 3), chars[chars[1] + 2]),
                MethodType.fromMethodDescriptorString(
                    new String(chars, (chars[1] + chars[chars[1] + 2] + 3), (chars.length - (chars[1] + chars[chars[1] + 2] + 3))),
                    jZ.class.getClassLoader()));
            break;
          default:
            found = lookup.findVirtual(c, new String(chars, (chars[1] + 3), chars[chars[1] + 2]),
                MethodType.fromMethodDescriptorString(
                    new String(chars, (chars[1] + chars[chars[1] + 2] + 3), (chars.length - (chars[1] + chars[chars[1] + 2] + 3))),
                    jZ.class.getClassLoader()));
            break;
        }
        // asType fits the handle to the call type the caller requested; a failure here is handled
        // like a failed lookup.
        mh = found.asType(type);
      } catch (Exception ex) {
        cause = ex;
        continue;
      }
      return new ConstantCallSite(mh);
    }
    throw new BootstrapMethodError();
  }

  /**
   * Set true by the constructor and cleared on the first call to a, the only call that skips
   * site$0.
   */
  private boolean c;

  final StringBuilder a;

  final ShortSetView2 b;

  jZ(ShortSetView2 owner, StringBuilder builder) {
    this.b = owner;
    this.a = builder;
    this.c = true;
  }

  /**
   * Returns true on every call; the short key is widened to int for site$1, and from the second
   * call on, the site$0 call comes first.
   */
  @Override
  public boolean a(short key) {
    if (c) {
      c = false;
    } else {
      site$0(a, bX$dz.y(""));
    }
    site$1(a, key);
    return true;
  }

  /**
   * Cache entry pairing a linked value with the error from linking it; the callers here set only
   * one of the two.
   */
  private static final class Linkage$ {

    /**
     * Three cells: 0 for site$0, 1 for the bootstrap handle, 2 for site$1.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(3);

    /**
     * Checks the bootstrap's shape (Lookup first, two or more parameters), then casts its result
     * with an identity handle of the Class in arguments[2].
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2) {
          throw new BootstrapMethodError();
        }
        if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Class type = (Class) arguments[2];
        return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error ex) {
        throw ex;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
      // Erasure makes this cast unchecked, so checked exceptions from a target reach the caller of
      // a unchanged.
      throw (T) ex;
    }

    /**
     * A LinkageError cause is returned unchanged. Otherwise the error type follows the exception
     * kind, defaulting to IncompatibleClassChangeError, with the cause attached, or the exception
     * itself if it has none.
     */
    static LinkageError failure(ReflectiveOperationException ex) {
      if (ex.getCause() instanceof LinkageError)
        return (LinkageError) ex.getCause();
      LinkageError result = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException)
        result = new IllegalAccessError(ex.getMessage());
      if (ex instanceof NoSuchMethodException)
        result = new NoSuchMethodError(ex.getMessage());
      if (ex instanceof NoSuchFieldException)
        result = new NoSuchFieldError(ex.getMessage());
      result.initCause(ex.getCause() != null ? ex.getCause() : ex);
      return result;
    }

    /**
     * Rejects a bootstrap result that is not a CallSite, or whose target type differs from
     * arguments[2], so the exact invocation in the site helpers cannot mismatch.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object value = bootstrap.invokeWithArguments(arguments);
        if (!(value instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return value;
      } catch (Error ex) {
        throw ex;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    /**
     * compareAndSet from null lets only the first result into a cell; losing threads read back and
     * use the winner's entry.
     */
    static Linkage$ keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }

    final LinkageError error;

    final Object value;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * A cached error is thrown again each time, so a failed cell is not linked again once stored.
     */
    Object get() {
      if (error != null)
        throw error;
      return value;
    }
  }

  /**
   * Resolves a static method of this class typed like type$0 and keeps the handle, or the mapped
   * LinkageError, in cell 1, which both site helpers share.
   */
  private static MethodHandle handle$0() {
    Linkage$ linker = Linkage$.cells.get(1);
    if (linker == null) {
      try {
        linker = Linkage$.keep(1,
            MethodHandles.lookup().findStatic(jZ.class, "", type$0()), null);
      } catch (ReflectiveOperationException ex) {
        linker = Linkage$.keep(1, null, Linkage$.failure(ex));
      } catch (LinkageError ex) {
        linker = Linkage$.keep(1, null, ex);
      }
    }
    return (MethodHandle) linker.get();
  }

  private static MethodType type$0() {
    Class types[] = new Class[] {
        MethodHandles.Lookup.class, String.class, MethodType.class, String.class
    };
    return MethodType.methodType(Object.class, types);
  }

  private static MethodType type$1() {
      {
      Class types[] = new Class[] {
          Object.class, Object.class
      };
      return MethodType.methodType(StringBuilder.class, types);
      }
  }

  /**
   * Links cell 0 with type (Object, Object) returning StringBuilder on first use, then invokes the
   * target exactly; target exceptions go out unwrapped through pass.
   */
  private static StringBuilder site$0(Object arg0, Object arg1) {
    Linkage$ linker = Linkage$.cells.get(0);
    if (linker == null) {
      try {
        linker = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(),
            "", type$1(), ""), null);
      } catch (LinkageError ex) {
        linker = Linkage$.keep(0, null, ex);
      }
    }
    Object value = linker.get();
    try {
      return (StringBuilder) ((CallSite) value).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable ex) {
      throw Linkage$.<RuntimeException> pass(ex);
    }
  }

  private static MethodType type$2() {
      {
      Class types[] = new Class[] {
          Object.class, int.class
      };
      return MethodType.methodType(StringBuilder.class, types);
      }
  }

  /**
   * Cell 2, type (Object, int); a passes its short key here widened to int.
   */
  private static StringBuilder site$1(Object arg0, int arg1) {
    Linkage$ linker = Linkage$.cells.get(2);
    if (linker == null) {
      try {
        linker = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(),
            "", type$2(), ""), null);
      } catch (LinkageError ex) {
        linker = Linkage$.keep(2, null, ex);
      }
    }
    Object value = linker.get();
    try {
      return (StringBuilder) ((CallSite) value).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable ex) {
      throw Linkage$.<RuntimeException> pass(ex);
    }
  }
}
