/*
 * Appends float values to a shared StringBuilder, writing a separator before every value except
 * the first, and returns true from each call. Each append runs through a call site that is linked
 * on first use. A site$ method reads its cell in Linkage$.cells. On a miss it gets the bootstrap
 * handle from handle$0, runs it through Linkage$.site with a lookup, name, MethodType and site
 * data, and caches the resulting CallSite or LinkageError. The bootstrap Af decodes the site data
 * into an owner class, member name and descriptor and returns a ConstantCallSite of the requested
 * type, so later calls reuse the cached target.
 */
package gnu.trove.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class hg implements gnu.trove.g.I {
  final hf b;

  /**
   * Held by reference and appended in place, so the caller's builder grows with each call.
   */
  final StringBuilder a;

  /**
   * True until the first value is written; it keeps a separator off the front, so values 1.0 then
   * 2.0 produce value, separator, value.
   */
  private boolean c;

  hg(hf owner, StringBuilder builder) {
    this.b = owner;
    this.a = builder;
    this.c = true;
  }

  @Override
  public boolean a(float value) {
    if (this.c) {
      this.c = false;
    } else {
      // Cell 0 is linked apart from cell 2, so a failure to link the separator append first shows
      // up on the second call.
      site$0(a, bX$dz.y(""));
    }
    site$1(a, value);
    return true;
  }

  /**
   * Parameters are declared Object and the result is cast, so the invokeExact call's symbolic type
   * is exactly (Object, Object)StringBuilder as built by type$1; narrowing either type would make
   * invokeExact throw WrongMethodTypeException.
   */
  private static StringBuilder site$0(Object builder, Object separator) {
    Linkage$ linker = Linkage$.cells.get(0);
    if (linker == null) {
      // Racing threads may each run the bootstrap, but keep stores only the first result and all
      // of them use that one.
      try {
        linker = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(),
                "", type$1(), ""), null);
      } catch (LinkageError e) {
        // The error is cached as well, so later calls rethrow it from get instead of linking
        // again.
        linker = Linkage$.keep(0, null, e);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linker.get()).getTarget().invokeExact(builder, separator);
    } catch (Throwable t) {
      // pass rethrows the throwable unchanged, checked ones included, instead of wrapping it.
      throw Linkage$.pass(t);
    }
  }

  private static MethodHandle handle$0() {
    Linkage$ linker = Linkage$.cells.get(1);
    if (linker == null) {
      try {
        // Cell 1 holds the one bootstrap handle shared by every site in this class; type$0 must
        // match Af's signature for findStatic to find it.
        linker = Linkage$.keep(1, MethodHandles.lookup().findStatic(hg.class, "", type$0()), null);
      } catch (ReflectiveOperationException e) {
        // Reflective failures are turned into the matching LinkageError so they can be cached and
        // rethrown like other link errors.
        linker = Linkage$.keep(1, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        linker = Linkage$.keep(1, null, e);
      }
    }
    return (MethodHandle) linker.get();
  }

  private static MethodType type$0() {
    Class<?>[] bootstrapArgs = new Class<?>[4];
    bootstrapArgs[0] = MethodHandles.Lookup.class;
    bootstrapArgs[1] = String.class;
    bootstrapArgs[2] = MethodType.class;
    bootstrapArgs[3] = String.class;
    // Gives (Lookup, String, MethodType, String)Object, the four arguments Linkage$.site passes to
    // the bootstrap.
    return MethodType.methodType(Object.class, bootstrapArgs);
  }

  private static MethodType type$1() {
    Class<?>[] dynamicArgs = new Class<?>[2];
    dynamicArgs[0] = Object.class;
    dynamicArgs[1] = Object.class;
    return MethodType.methodType(StringBuilder.class, dynamicArgs);
  }

  private static StringBuilder site$1(Object builder, float value) {
    Linkage$ linker = Linkage$.cells.get(2);
    if (linker == null) {
      try {
        linker = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(),
                "", type$2(), ""), null);
      } catch (LinkageError e) {
        linker = Linkage$.keep(2, null, e);
      }
    }
    try {
      // value stays a primitive float, so the exact type matches type$2 with no boxing.
      return (StringBuilder) ((CallSite) linker.get()).getTarget().invokeExact(builder, value);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static MethodType type$2() {
    Class<?>[] dynamicArgs = new Class<?>[2];
    dynamicArgs[0] = Object.class;
    dynamicArgs[1] = float.class;
    return MethodType.methodType(StringBuilder.class, dynamicArgs);
  }

  // Bootstrap: decodes the call-site data into owner class, member name and descriptor.
  private static Object Af(MethodHandles.Lookup caller, String name, MethodType type, String siteData) {
    try {
      int a = 0;
      int b = 0;
      int c = 0;
      int d = 0;
      int k[] = new int[4];
      // Packs the first eight chars of name into four ints, two chars each, with the lower-index
      // char in the low 16 bits; chars 0x0041 and 0x0042 give k[0] = 0x00420041. A shorter name
      // throws, and the catch turns that into BootstrapMethodError.
      k[0] = (name.charAt(1) << 16 | name.charAt(0));
      k[1] = (name.charAt(3) << 16 | name.charAt(2));
      k[2] = (name.charAt(5) << 16 | name.charAt(4));
      k[3] = (name.charAt(7) << 16 | name.charAt(6));
      char in[] = siteData.toCharArray();
      for (int i = 0; i < in.length; i++) {
        // At the start of every eight-char block, 48 more rounds advance the state pairs (a, b)
        // and (c, d); the state carries over between blocks.
        if (i % 8 == 0) {
          for (int j = 0; j <= 47; j++) {
            b += (a + ((a << 6) ^ (a >> 8)) + (k[j % 4] + j));
            a += (b + ((b << 6) ^ (b >> 8)) + (k[j % 4] + j));
            d += (c + ((c << 6) ^ (c >> 8)) + (k[j % 4] + j));
            c += (d + ((d << 6) ^ (d >> 8)) + (k[j % 4] + j));
          }
        }
        // Block positions 0 to 3 take the high half of a, the low half of b, the high half of c
        // and the low half of d; positions 4 to 7 reuse those four masks.
        switch (i % 8) {
          case 0:
            in[i] ^= (char) (a >> 16);
            break;
          case 1:
            in[i] ^= (char) b;
            break;
          case 2:
            in[i] ^= (char) (c >> 16);
            break;
          case 3:
            in[i] ^= (char) d;
            break;
          case 4:
            in[i] ^= (char) (a >> 16);
            break;
          case 5:
            in[i] ^= (char) b;
            break;
          case 6:
            in[i] ^= (char) (c >> 16);
            break;
          case 7:
            in[i] ^= (char) d;
            break;
        }
      }
      // in[1] is the owner name length, the owner name starts at index 2, the char after it holds
      // the member name length, and the rest is the descriptor; with in[1] = 10 and in[12] = 4,
      // the owner is chars 2 to 11, the member is chars 13 to 16 and the descriptor starts at 17.
      Class<?> owner = Class.forName(new String(in, 2, in[1]));
      // A first char equal to the marker selects a static lookup; any other selects a virtual one,
      // whose handle takes the receiver as its first argument.
      MethodHandle handle = switch (in[0]) {
        case '\u00b8' -> caller.findStatic(owner,
            new String(in, in[1] + 3, in[in[1] + 2]),
            MethodType.fromMethodDescriptorString(
                new String(in, in[1] + in[in[1] + 2] + 3,
                    in.length - (in[1] + in[in[1] + 2] + 3)),
                hg.class.getClassLoader()));
        default -> caller.findVirtual(owner,
            new String(in, in[1] + 3, in[in[1] + 2]),
            MethodType.fromMethodDescriptorString(
                new String(in, in[1] + in[in[1] + 2] + 3,
                    in.length - (in[1] + in[in[1] + 2] + 3)),
                hg.class.getClassLoader()));
      };
      // Adapting to the site type lets the type equality check in Linkage$.site pass.
      handle = handle.asType(type);
      return new ConstantCallSite(handle);
    } catch (Exception e) {
      // Any Exception, from decoding, class loading or lookup, becomes a BootstrapMethodError with
      // no cause; Errors pass through.
      throw new BootstrapMethodError();
    }
  }

  // Caches each linked call site, or the linkage error it failed with, per cell.
  private static final class Linkage$ {
    /**
     * Cell 0 is the separator append, cell 1 the bootstrap handle and cell 2 the float append.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(3);

    final Object value;
    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage$ keep(int index, Object value, LinkageError error) {
      // compareAndSet fills only an empty cell, so the first stored outcome wins.
      cells.compareAndSet(index, null, new Linkage$(value, error));
      return cells.get(index);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle constant, Object... siteData) {
      try {
        Object result = constant.invokeWithArguments(siteData);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        // siteData[2] is the requested MethodType; a target of any other type is rejected before
        // it is cached.
        if (!((CallSite) result).getTarget().type().equals(siteData[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... siteData) {
      try {
        if (bootstrap.type().parameterCount() >= 2 &&
                bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
          // Accepts only handles taking at least two arguments with a Lookup first; the identity
          // handle of the class in siteData[2] casts the bootstrap's result to that class.
          return MethodHandles.identity((Class<?>) siteData[2]).invoke(
                  bootstrap.invokeWithArguments(siteData));
        } else {
          throw new BootstrapMethodError();
        }
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError cause is returned as is; otherwise IncompatibleClassChangeError is the
      // default, replaced by the subclass matching the exception kind.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError replacement = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        replacement = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        replacement = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        replacement = new NoSuchFieldError(e.getMessage());
      }
      replacement.initCause(e.getCause() == null ? e : e.getCause());
      return replacement;
    }

    /**
     * The unchecked cast lets any throwable escape unwrapped; the RuntimeException return type
     * only lets callers write throw pass(t).
     */
    static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
      throw (T) e;
    }
  }
}
