/*
 * Provides a key-set view over the backing hash object `bQ`. Iteration is delegated to `ca`, while
 * membership tests and removals reach the backing object through method handles that are linked on
 * first use. The linked handles are cached in the shared static `cells` array at slots 0 to 3, and
 * the `bootstrap20` method resolves each target from an encoded descriptor. `b` scans the backing
 * `s` and `d` arrays directly and removes the first slot that matches.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class bZ extends bY {
  /**
   * Holds the same object that was handed to the superclass; iteration, lookup and removal all
   * work against it.
   */
  final bQ a;

  protected bZ(final bQ hash) {
    super(hash);
    this.a = hash;
  }

  @Override
  public Iterator iterator() {
    return new ca(this, this.a);
  }

  @Override
  public boolean a(final Object k) {
    // Passes the backing object and the key unchanged to the call site cached in cell 0, which is
    // linked on the first call.
    return containsSite(this.a, k);
  }

  @Override
  public boolean b(final Object k) {
    // Reads the arrays once, so the whole scan sees one pair; an empty `s` leaves the loop at once
    // and returns false.
    final Object[] s = this.a.s;
    final Object[] d = this.a.d;
    int index = s.length;
    // Visits slots from length-1 down to 0. For example, with length 3 and a match at slot 1, it
    // checks slot 2, then slot 1, and returns without reading slot 0.
    while (index-- > 0) {
      // A slot matches either when its `d` entry is neither `aa` marker and its key is the same
      // reference as `k`, or when its key is non-null and the backing object's strategy says it
      // equals `k`.
      if ((d[index] != gnu.trove.c.a.aa.p_2 && d[index] != gnu.trove.c.a.aa.e && k == s[index])
          || (null != s[index] && hashingStrategy(this.a).a(s[index], k))) {
        // Removal goes through the call site in cell 3 with the matching slot index; only the
        // first match is removed.
        removeAt(this.a, index);
        return true;
      }
    }
    return false;
  }

  // Bootstrap for the call sites below: the first eight chars of the name form the key that
  // unmasks the encoded argument, which then holds the invoke kind, owner class, member name
  // and method descriptor.
  private static Object bootstrap20(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
    // `attempt` is set to 2 inside the try block, so the loop body runs once; any exception
    // reaches `continue`, the loop test fails, and `BootstrapMethodError` is thrown.
    int attempt = 0;
    Exception lastError = null;
    while (attempt == 0) {
      MethodHandle handle;
      try {
        attempt = 2;
        int mixA = 0;
        int mixB = 0;
        int mixC = 0;
        int mixD = 0;
        int[] key = new int[4];
        char[] nameChars = name.toCharArray();
        // Each key word packs two name chars, with the odd-index char in the high half: chars 0x61
        // and 0x62 give 0x00620061. A name shorter than eight chars throws, which ends as
        // `BootstrapMethodError`.
        key[0] = nameChars[1] << 16 | nameChars[0];
        key[1] = nameChars[3] << 16 | nameChars[2];
        key[2] = nameChars[5] << 16 | nameChars[4];
        key[3] = nameChars[7] << 16 | nameChars[6];
        char[] carr = encoded.toCharArray();
        int length = carr.length;
        for (int index = 0; index < length; index++) {
          // Every eighth char starts a block and advances the mixing state by 48 rounds. The state
          // is never reset, so each block depends on all earlier ones.
          if (index % 8 == 0) {
            for (int round = 0; round <= 47; round++) {
              mixB += mixA + (mixA << 6 ^ mixA >> 8) + (key[round % 4] + round);
              mixA += mixB + (mixB << 6 ^ mixB >> 8) + (key[round % 4] + round);
              mixD += mixC + (mixC << 6 ^ mixC >> 8) + (key[round % 4] + round);
              mixC += mixD + (mixD << 6 ^ mixD >> 8) + (key[round % 4] + round);
            }
          }
          // Positions 0/4 and 2/6 take bits 16-31 of `mixA` and `mixC`; positions 1/5 and 3/7 take
          // the low 16 bits of `mixB` and `mixD`, because the char cast drops the rest.
          switch (index % 8) {
          case 0:
            carr[index] = (char) (mixA >> 16 ^ carr[index]);
            break;
          case 1:
            carr[index] = (char) (mixB ^ carr[index]);
            break;
          case 2:
            carr[index] = (char) (mixC >> 16 ^ carr[index]);
            break;
          case 3:
            carr[index] = (char) (mixD ^ carr[index]);
            break;
          case 4:
            carr[index] = (char) (mixA >> 16 ^ carr[index]);
            break;
          case 5:
            carr[index] = (char) (mixB ^ carr[index]);
            break;
          case 6:
            carr[index] = (char) (mixC >> 16 ^ carr[index]);
            break;
          case 7:
            carr[index] = (char) (mixD ^ carr[index]);
            break;
          default:
            break;
          }
        }
        // Decoded layout: char 0 is the invoke kind, char 1 is the class-name length, and the name
        // starts at 2. For a length of 5, the name is chars 2-6, char 7 holds the member-name
        // length, the member name starts at 8, and the remainder is the descriptor.
        Class<?> c = Class.forName(new String(carr, 2, carr[1]));
        MethodHandle h;
        // Kind 184 resolves a static method; every other value resolves a virtual one.
        switch (carr[0]) {
        case 184:
          h = lookup.findStatic(c,
                                new String(carr, carr[1]+3, carr[carr[1]+2]),
                                MethodType.fromMethodDescriptorString(new String(carr, carr[1]+carr[carr[1]+2]+3, carr.length-(carr[1]+carr[carr[1]+2]+3)), bZ.class.getClassLoader()));
          break;
        default:
          h = lookup.findVirtual(c,
                                 new String(carr, carr[1]+3, carr[carr[1]+2]),
                                 MethodType.fromMethodDescriptorString(new String(carr, carr[1]+carr[carr[1]+2]+3, carr.length-(carr[1]+carr[carr[1]+2]+3)), bZ.class.getClassLoader()));
          break;
        }
        // Adapts the found handle to the call site's type; a type that cannot be adapted throws
        // and ends in `BootstrapMethodError`.
        handle = h.asType(type);
      } catch (Exception x) {
        lastError = x;
        continue;
      }
      // A constant site fixes the target, so each site is resolved once.
      return new ConstantCallSite(handle);
    }
    throw new BootstrapMethodError();
  }

  private static boolean containsSite(Object hash, Object k) {
    // A `LinkageError` from linking is stored in cell 0 too, so every later call rethrows that
    // same error instead of relinking.
    CallSiteLinkage la = CallSiteLinkage.cells.get(0);
    if (la == null) {
      try {
        la = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", containsType(), ""), null);
      } catch (LinkageError x) {
        la = CallSiteLinkage.keep(0, null, x);
      }
    }
    try {
      // `invokeExact` needs the exact type (Object,Object)boolean, which the casts and the
      // parameter types supply.
      return (boolean)((CallSite)la.get()).getTarget().invokeExact(hash, k);
    } catch (Throwable t) {
      // Rethrows checked throwables unchanged, without wrapping them.
      throw CallSiteLinkage.<RuntimeException>pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage la = CallSiteLinkage.cells.get(1);
    if (la == null) {
      try {
        // A reflective failure is turned into a `LinkageError` by `failure` and cached in cell 1.
        la = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(bZ.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException x) {
        la = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(x));
      } catch (LinkageError x) {
        la = CallSiteLinkage.keep(1, null, x);
      }
    }
    return (MethodHandle)la.get();
  }

  private static MethodType bootstrapType() {
    // Matches the signature of `bootstrap20`: (Lookup, String, MethodType, String)Object.
    Class<?>[] a = { MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class };
    return MethodType.methodType(java.lang.Object.class, a);
  }

  private static MethodType containsType() {
    Class<?>[] a = { java.lang.Object.class, java.lang.Object.class };
    return MethodType.methodType(boolean.class, a);
  }

  private static gnu.trove.k.a hashingStrategy(Object hash) {
    // Uses cell 2 with the type (Object)`gnu.trove.k.a`, following the same cache-or-error pattern
    // as cell 0.
    CallSiteLinkage la = CallSiteLinkage.cells.get(2);
    if (la == null) {
      try {
        la = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", hashingType(), ""), null);
      } catch (LinkageError x) {
        la = CallSiteLinkage.keep(2, null, x);
      }
    }
    try {
      return (gnu.trove.k.a)((CallSite)la.get()).getTarget().invokeExact(hash);
    } catch (Throwable t) {
      throw CallSiteLinkage.<RuntimeException>pass(t);
    }
  }

  private static MethodType hashingType() {
    Class<?>[] a = { java.lang.Object.class };
    return MethodType.methodType(gnu.trove.k.a.class, a);
  }

  private static void removeAt(Object hash, int index) {
    CallSiteLinkage la = CallSiteLinkage.cells.get(3);
    if (la == null) {
      try {
        la = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", removeType(), ""), null);
      } catch (LinkageError x) {
        la = CallSiteLinkage.keep(3, null, x);
      }
    }
    // Uses cell 3 with the type (Object,int)void.
    try {
      ((CallSite)la.get()).getTarget().invokeExact(hash, index);
    } catch (Throwable t) {
      throw CallSiteLinkage.<RuntimeException>pass(t);
    }
  }

  private static MethodType removeType() {
    Class<?>[] a = { java.lang.Object.class, int.class };
    return MethodType.methodType(void.class, a);
  }

  /**
   * Each instance holds either a linked value or the error that linking raised; `cells` has room
   * for exactly the four slots used above.
   */
  private static final class CallSiteLinkage {

    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);

    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object v, LinkageError x) {
      this.value = v;
      this.error = x;
    }

    static CallSiteLinkage keep(int index, Object v, LinkageError x) {
      // Under a race, the first stored value wins, and the re-read hands every thread that same
      // instance.
      cells.compareAndSet(index, null, new CallSiteLinkage(v, x));
      return cells.get(index);
    }

    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * `k` carries the bootstrap arguments (lookup, name, type, extra); the result must be a
     * `CallSite` whose target type equals `k[2]`. Errors pass through and other throwables are
     * wrapped.
     */
    static Object site(MethodHandle b, Object... k) {
      try {
        Object s = b.invokeWithArguments(k);
        if (!(s instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite)s).getTarget().type().equals(k[2])) {
          throw new WrongMethodTypeException();
        }
        return s;
      } catch (Error x) {
        throw x;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle b, Object... k) {
      try {
        // Requires at least two parameters with `Lookup` first; the result is then cast through an
        // identity handle for class `k[2]`.
        if (b.type().parameterCount() < 2 ||
            b.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)k[2]).invoke(b.invokeWithArguments(k));
      } catch (Error x) {
        throw x;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException x) {
      // A `LinkageError` cause is returned as-is. Otherwise the later checks override the default
      // `IncompatibleClassChangeError`, so a `NoSuchMethodException` becomes a
      // `NoSuchMethodError`.
      if (x.getCause() instanceof LinkageError) {
        return (LinkageError)x.getCause();
      }
      LinkageError e = new IncompatibleClassChangeError(x.getMessage());
      if (x instanceof IllegalAccessException) {
        e = new IllegalAccessError(x.getMessage());
      }
      if (x instanceof NoSuchMethodException) {
        e = new NoSuchMethodError(x.getMessage());
      }
      if (x instanceof NoSuchFieldException) {
        e = new NoSuchFieldError(x.getMessage());
      }
      e.initCause(x.getCause() == null ? x : x.getCause());
      return e;
    }

    /**
     * The cast to `T` is erased, so `x` is thrown unchanged; the return type lets callers write
     * `throw pass(t)`.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
      throw (T)x;
    }
  }
}
