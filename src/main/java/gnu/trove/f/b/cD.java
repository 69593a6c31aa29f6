/*
 * Prints a map of double keys to float values into a shared StringBuilder, one pair per call, with
 * a separator before every pair except the first. Each append goes through a call site built on
 * first use. The site asks a bootstrap method for a CallSite and keeps the result, or the
 * LinkageError it raised, in a shared array of cells. That bootstrap decodes the target class,
 * method name and descriptor from a string and binds the method it finds.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Callers pass the same builder to every execute call, because the separator logic depends on the
 * flag kept between calls.
 */
class cD implements gnu.trove.procedure.TDoubleFloatProcedure {
  final cC b;
  final StringBuilder a;
  /**
   * True until the first pair is written, so the first pair gets no leading separator.
   */
  private boolean c;

  cD(final cC owner, final StringBuilder builder) {
    this.b = owner;
    this.a = builder;
    this.c = true;
  }

  @Override
  public boolean execute(double key, float value) {
    if (c) {
      c = false;
    } else {
      // The separator comes before the key, so it only appears between pairs and never after the
      // last one.
      site$0(a, bX$dz.y(""));
    }
    site$1(a, key);
    site$2(a, bX$dz.y(""));
    site$3(a, value);
    // Returning true tells the iteration to keep going, so every entry is visited.
    return true;
  }

  // Bootstrap for the call sites below: derives a keystream from the name, decodes the
  // packed class, method name and descriptor from info, and binds the resolved method.
  private static Object eT(final Lookup lookup,
      final String name,
      final MethodType type,
      final String info) {
    // Never set to anything but null or the caught exception, and not passed on by the final
    // throw.
    Object result =
      null;
    int state = 0;
    Exception failure =
      null;
    while (state == 0) {
      MethodHandle handle;
      try {
        // State is set to 2 before any work, so the loop runs its body at most once, whether it
        // succeeds or fails.
        state = 2;
        int hashA = 0;
        int hashB = 0;
        int hashC = 0;
        int hashD = 0;
        final int[] keyWords = new int[4];
        final char[] nameChars = name.toCharArray();
        // Packs the first eight chars of name into four 32-bit key words, two chars per word with
        // the higher index in the upper half. A name shorter than eight chars throws here, which
        // leads to BootstrapMethodError.
        keyWords[0] = (((int) nameChars[1]) << 16) | ((int) nameChars[0]);
        keyWords[1] = (((int) nameChars[3]) << 16) | ((int) nameChars[2]);
        keyWords[2] = (((int) nameChars[5]) << 16) | ((int) nameChars[4]);
        keyWords[3] = (((int) nameChars[7]) << 16) | ((int) nameChars[6]);
        final char[] data = info.toCharArray();
        final int length = data.length;
        for (int index = 0; index < length; ++index) {
          // The keystream state is stirred afresh before every block of eight chars, with 48
          // rounds that mix the round number and the key words into the four accumulators.
          if ((index % 8) == 0) {
            for (int round = 0; round <= 47; ++round) {
              hashB += (hashA + ((((hashA << 6) ^ (hashA >> 8))) + (keyWords[(round % 4)] + round)));
              hashA += (hashB + ((((hashB << 6) ^ (hashB >> 8))) + (keyWords[(round % 4)] + round)));
              hashD += (hashC + ((((hashC << 6) ^ (hashC >> 8)) + (keyWords[(round % 4)] + round))));
              hashC += (hashD + ((((hashD << 6) ^ (hashD >> 8)) + (keyWords[(round % 4)] + round))));
            }
          }
          switch (
              index % 8) {
            // Even slots use the upper half of hashA or hashC and odd slots use hashB or hashD.
            // The cast to char keeps only the low 16 bits.
            case 0: data[index] = ((char) (data[index] ^ (hashA >> 16))); break;
            case 1: data[index] = ((char) (data[index] ^ (hashB))); break;
            case 2: data[index] = ((char) (data[index] ^ (hashC >> 16))); break;
            case 3: data[index] = ((char) (data[index] ^ (hashD))); break;
            case 4: data[index] = ((char) (data[index] ^ (hashA >> 16))); break;
            case 5: data[index] = ((char) (data[index] ^ (hashB))); break;
            case 6: data[index] = ((char) (data[index] ^ (hashC >> 16))); break;
            case 7: data[index] = ((char) (data[index] ^ (hashD))); break;
          }
        }
        // After decoding, data[1] holds the class-name length L, and the class name spans indices
        // 2 to L+1.
        final Class<?> targetClass = Class.forName(new String(data, 2, data[1]));
        MethodHandle target;
        switch (
            data[0]) {
          case '\u00b8': {
            // The name length M sits at index L+2, with the name right after it. For example, with
            // L=5 and M=3 the name spans 8 to 10 and the descriptor runs from 11 to the end.
            target = lookup.findStatic(
                    targetClass,
                    new String(
                        data,
                        data[1] + 3,
                        data[data[1] + 2]),
                    MethodType.fromMethodDescriptorString(
                        new String(
                            data,
                            data[1] + data[data[1] + 2] + 3,
                            data.length - (data[1] + data[data[1] + 2] + 3)),
                        cD.class.getClassLoader()));
            break;
          }
          default: {
            target = lookup.findVirtual(
                    targetClass,
                    new String(
                        data,
                        data[1] + 3,
                        data[data[1] + 2]),
                    MethodType.fromMethodDescriptorString(
                        new String(
                            data,
                            data[1] + data[data[1] + 2] + 3,
                            data.length - (data[1] + data[data[1] + 2] + 3)),
                        cD.class.getClassLoader()));
            break;
          }
        }
        // asType adapts the found method to the exact type the call site asks for, and throws if
        // it can't be converted.
        handle = target.asType(type);
      } catch (
          Exception exception) {
        failure = exception;
        continue;
      }
      // A ConstantCallSite fixes the target, so later calls never re-link.
      return new ConstantCallSite(handle);
    }
    if (result == null) result = failure;
    throw new BootstrapMethodError();
  }

  /**
   * Links lazily in cell 0, then calls the target with the builder and one Object argument. site$2
   * shares this type but has its own cell.
   */
  private static StringBuilder site$0(final Object cookie, final Object a0) {
    Linkage$ callSiteLinkage = Linkage$.cells.get(0);
    if (callSiteLinkage == null) {
      try {
        callSiteLinkage = Linkage$.keep(0,
            Linkage$.site(handle$0(),
              MethodHandles.lookup(),
              "",
              type$1(),
              ""),
            null);
      } catch (LinkageError exception) {
        // Stores the failure too, so every later call rethrows the same LinkageError from get()
        // instead of trying to link again.
        callSiteLinkage = Linkage$.keep(0, null, exception);
      }
    }
    try {
      return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(cookie, a0);
    } catch (Throwable thrown) {
      // pass throws the original Throwable unchanged. The throw keyword here only satisfies the
      // compiler.
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Resolves the shared bootstrap handle once, in cell 1. Reflective errors are turned into the
   * matching LinkageError before they are stored.
   */
  private static MethodHandle handle$0() {
    Linkage$ callSiteLinkage = Linkage$.cells.get(1);
    if (callSiteLinkage == null) {
      try {
        Class clazz = cD.class;
        callSiteLinkage = Linkage$.keep(1,
            MethodHandles.lookup().findStatic(clazz, "", type$0()),
            null);
      } catch (ReflectiveOperationException exception) {
        callSiteLinkage = Linkage$.keep(1, null, Linkage$.failure(exception));
      } catch (LinkageError exception) {
        callSiteLinkage = Linkage$.keep(1, null, exception);
      }
    }
    return (MethodHandle) callSiteLinkage.get();
  }

  /**
   * Bootstrap signature: (Lookup, String, MethodType, String) returning Object, the same shape as
   * eT.
   */
  private static MethodType type$0() {
    return MethodType.methodType(
        Object.class,
        new Class<?>[]{
            Lookup.class, String.class, MethodType.class, String.class
        });
  }

  private static MethodType type$1() {
    return MethodType.methodType(
        StringBuilder.class,
        new Class<?>[]{
            Object.class, Object.class
        });
  }

  /**
   * Same linking as site$0, in cell 2, but the argument is a primitive double, so invokeExact
   * needs type$2.
   */
  private static StringBuilder site$1(final Object cookie, final double a0) {
    Linkage$ callSiteLinkage = Linkage$.cells.get(2);
    if (callSiteLinkage == null) {
      try {
        callSiteLinkage = Linkage$.keep(2,
            Linkage$.site(handle$0(),
              MethodHandles.lookup(),
              "",
              type$2(),
              ""),
            null);
      } catch (LinkageError exception) {
        callSiteLinkage = Linkage$.keep(2, null, exception);
      }
    }
    try {
      return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(cookie, a0);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodType type$2() {
    return MethodType.methodType(
        StringBuilder.class,
        new Class<?>[]{
            Object.class, double.class
        });
  }

  private static StringBuilder site$2(final Object cookie, final Object a0) {
    Linkage$ callSiteLinkage = Linkage$.cells.get(3);
    if (callSiteLinkage == null) {
      try {
        callSiteLinkage = Linkage$.keep(3,
            Linkage$.site(handle$0(),
              MethodHandles.lookup(),
              "",
              type$1(),
              ""),
            null);
      } catch (LinkageError exception) {
        callSiteLinkage = Linkage$.keep(3, null, exception);
      }
    }
    try {
      return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(cookie, a0);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Cell 4 with a float argument, typed by type$3.
   */
  private static StringBuilder site$3(final Object cookie, final float a0) {
    Linkage$ callSiteLinkage = Linkage$.cells.get(4);
    if (callSiteLinkage == null) {
      try {
        callSiteLinkage = Linkage$.keep(4,
            Linkage$.site(handle$0(),
              MethodHandles.lookup(),
              "",
              type$3(),
              ""),
            null);
      } catch (LinkageError exception) {
        callSiteLinkage = Linkage$.keep(4, null, exception);
      }
    }
    try {
      return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(cookie, a0);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodType type$3() {
    return MethodType.methodType(
        StringBuilder.class,
        new Class<?>[]{
            Object.class, float.class
        });
  }

  /**
   * Each cell holds either a resolved value or the LinkageError from resolving it, indexed by call
   * site. Indices 0 to 4 are used.
   */
  private static final class Linkage$ {
    static final AtomicReferenceArray<Linkage$> cells =
      new AtomicReferenceArray<>(5);
    final Object value;
    final LinkageError error;

    Linkage$(final Object value, final LinkageError err) {
      this.value = value;
      this.error = err;
    }

    /**
     * compareAndSet lets only the first writer store into an empty cell. A thread that loses the
     * race gets the winner's entry back from the re-read.
     */
    static Linkage$ keep(final int i, final Object field, final LinkageError err) {
      cells.compareAndSet(i, null, new Linkage$(field, err));
      return cells.get(i);
    }

    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * args[2] is the requested MethodType. The result must be a CallSite whose target has exactly
     * that type, or linking fails.
     */
    static Object site(final MethodHandle handle, final Object... args) {
      try {
        final Object site = handle.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) site).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch ( Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Requires at least two parameters with Lookup first. The result is passed through identity of
     * the class in args[2], which casts it to that type.
     */
    static Object constant(final MethodHandle handle, final Object... args) {
      try {
        if (handle.type().parameterCount() < 2 ||
            handle.type().parameterType(0) != Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
      } catch ( Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static LinkageError failure(final ReflectiveOperationException reflectiveError) {
      // A LinkageError cause is returned directly. Otherwise the exception type picks the error:
      // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
      // IncompatibleClassChangeError as the default.
      if (reflectiveError.getCause() instanceof LinkageError) {
        return (LinkageError) reflectiveError.getCause();
      }
            LinkageError temp = new IncompatibleClassChangeError(reflectiveError.getMessage());
            if (reflectiveError instanceof IllegalAccessException) temp = new IllegalAccessError(reflectiveError.getMessage());
			if (reflectiveError instanceof NoSuchMethodException) temp = new NoSuchMethodError(reflectiveError.getMessage());
			if (reflectiveError instanceof NoSuchFieldException) temp = new NoSuchFieldError(reflectiveError.getMessage());
			// The new error's cause is the underlying cause if there is one, else the reflective
			// exception itself.
			if (reflectiveError.getCause() == null) temp.initCause(reflectiveError);
			else temp.initCause(reflectiveError.getCause());
			return temp;
    }

    /**
     * The unchecked cast to T lets a checked Throwable leave without being declared. The method
     * always throws and never returns.
     */
    static <T extends Throwable> RuntimeException pass(final Throwable throwable)
        throws T {
      throw (T) throwable;
    }
  }
}
