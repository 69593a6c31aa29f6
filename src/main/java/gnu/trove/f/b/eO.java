/*
 * Writes float values into a StringBuilder as a separated list. Each call to a(float) appends one
 * value, with a separator from bX$dz.y before every value except the first. The first-value flag
 * is per instance, so one instance covers one run of values into one builder. Both appends go
 * through static site helpers. On first use, each helper links through this class's bootstrap and
 * caches the call site, or the linkage error, in a Linkage$ cell.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class eO implements gnu.trove.g.I {
  /**
   * True until the first value is written. a(float) clears it, so every later value gets a
   * separator in front.
   */
  private boolean c;
  final StringBuilder a;
  final eN b;

  eO(eN input, StringBuilder output) {
    this.b = input;
    this.a = output;
    this.c = true;
  }

  /**
   * Example: calls with 1.5 and then 2.0 write 1.5 alone, because c is still true, then the
   * separator and 2.0. It returns true for every value.
   */
  @Override
  public boolean a(float value) {
    if (this.c) {
      this.c = false;
    } else {
      eO.site$0(this.a, bX$dz.y(""));
    }
    eO.site$1(this.a, value);
    return true;
  }

  // Call-site bootstrap: decodes the packed owner class, method name and descriptor,
  // then binds either a static or a virtual target.
  private static Object EL(MethodHandles.Lookup lookup, String site, MethodType route, String file) {
    int version = 0;
    Object rate;
    int attempt;
    Exception error = null;
    // The body runs at most once. Any exception during decoding or lookup sets attempt to 2
    // through version, which ends the loop and leads to BootstrapMethodError.
    for (attempt = 0; attempt == 0; attempt = version) {
      MethodHandle handle;
      try {
        version = 2;
        int wave = 0;
        int carrier = 0;
        int envelope = 0;
        int parcel = 0;
        int[] cargo = new int[4];
        char[] container = site.toCharArray();
        cargo[0] = container[1] << 16 | container[0];
        cargo[1] = container[3] << 16 | container[2];
        cargo[2] = container[5] << 16 | container[4];
        cargo[3] = container[7] << 16 | container[6];
        char[] crate = file.toCharArray();
        int freight = crate.length;
        for (int carton = 0; carton < freight; ++carton) {
          int token;
          if (carton % 8 == 0) {
            for (token = 0; token <= 47; ++token) {
              carrier += wave + (wave << 6 ^ wave >> 8) + (cargo[token % 4] + token);
              wave += carrier + (carrier << 6 ^ carrier >> 8) + (cargo[token % 4] + token);
              parcel += envelope + (envelope << 6 ^ envelope >> 8) + (cargo[token % 4] + token);
              envelope += parcel + (parcel << 6 ^ parcel >> 8) + (cargo[token % 4] + token);
            }
          }
          switch (carton % 8) {
            case 0: {
              crate[carton] = (char)(wave >> 16 ^ crate[carton]);
              break;
            }
            case 1: {
              crate[carton] = (char)(carrier ^ crate[carton]);
              break;
            }
            case 2: {
              crate[carton] = (char)(envelope >> 16 ^ crate[carton]);
              break;
            }
            case 3: {
              crate[carton] = (char)(parcel ^ crate[carton]);
              break;
            }
            case 4: {
              crate[carton] = (char)(wave >> 16 ^ crate[carton]);
              break;
            }
            case 5: {
              crate[carton] = (char)(carrier ^ crate[carton]);
              break;
            }
            case 6: {
              crate[carton] = (char)(envelope >> 16 ^ crate[carton]);
              break;
            }
            case 7: {
              crate[carton] = (char)(parcel ^ crate[carton]);
              break;
            }
          }
        }
        int token = crate[1];
        Class<?> shipper = Class.forName(new String(crate, 2, token));
        char[] truck = crate;
        token = truck[1];
        String carrierName = new String(truck, token + 3, truck[token + 2]);
        token += truck[token + 2] + 3;
        String balance = new String(truck, token, truck.length - token);
        MethodType parcelType = MethodType.fromMethodDescriptorString(balance, eO.class.getClassLoader());
        char[] route2 = truck;
        MethodHandle method;
        // One specific value of the first decoded char selects findStatic; every other value
        // selects findVirtual, whose handle takes the receiver first.
        switch (route2[0]) {
          case '\u00b8': {
            method = lookup.findStatic(shipper, carrierName, parcelType);
            break;
          }
          default: {
            method = lookup.findVirtual(shipper, carrierName, parcelType);
          }
        }
        // The found handle is adapted to the requested call-site type, such as (Object,
        // float)StringBuilder for site$1; a type that cannot be adapted makes asType throw.
        handle = method.asType(route);
      } catch (Exception caught) {
        error = caught;
        continue;
      }
      ConstantCallSite site2 = new ConstantCallSite(handle);
      rate = site2;
      return rate;
    }
    rate = error;
    throw new BootstrapMethodError();
  }

  /**
   * Calls the cell 0 target, typed (Object, Object)StringBuilder, with the builder and the
   * separator, and returns its result. The first use links the cell; a LinkageError is kept and
   * rethrown on every later call.
   */
  private static StringBuilder site$0(Object box, Object charSequence) {
    Linkage$ lane = Linkage$.cells.get(0);
    if (lane == null) {
      try {
        lane = Linkage$.keep(0, Linkage$.site(eO.handle$0(), MethodHandles.lookup(), "", eO.type$1(), ""), null);
      } catch (LinkageError skip) {
        lane = Linkage$.keep(0, null, skip);
      }
    }
    try {
      MethodHandle label = ((CallSite)lane.get()).getTarget();
      return (StringBuilder)label.invokeExact(box, charSequence);
    } catch (Throwable caught) {
      throw Linkage$.pass(caught);
    }
  }

  /**
   * Resolves this class's static bootstrap once and keeps it in cell 1. A reflective exception
   * from the lookup is turned into a LinkageError before it is cached.
   */
  private static MethodHandle handle$0() {
    Linkage$ lane = Linkage$.cells.get(1);
    if (lane == null) {
      try {
        lane = Linkage$.keep(1, MethodHandles.lookup().findStatic(eO.class, "", eO.type$0()), null);
      } catch (ReflectiveOperationException skip) {
        lane = Linkage$.keep(1, null, Linkage$.failure(skip));
      } catch (LinkageError skip) {
        lane = Linkage$.keep(1, null, skip);
      }
    }
    return (MethodHandle) lane.get();
  }

  private static MethodType type$0() {
    Class[] route = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
    MethodType location = MethodType.methodType(Object.class, route);
    return location;
  }

  private static MethodType type$1() {
    Class[] route = new Class[]{Object.class, Object.class};
    MethodType location = MethodType.methodType(StringBuilder.class, route);
    return location;
  }

  /**
   * Cell 2, type (Object, float)StringBuilder; its float argument stays primitive all the way to
   * the target.
   */
  private static StringBuilder site$1(Object sb, float value) {
    Linkage$ lane = Linkage$.cells.get(2);
    if (lane == null) {
      try {
        lane = Linkage$.keep(2, Linkage$.site(eO.handle$0(), MethodHandles.lookup(), "", eO.type$2(), ""), null);
      } catch (LinkageError skip) {
        lane = Linkage$.keep(2, null, skip);
      }
    }
    try {
      MethodHandle label = ((CallSite)lane.get()).getTarget();
      return (StringBuilder)label.invokeExact(sb, value);
    } catch (Throwable caught) {
      throw Linkage$.pass(caught);
    }
  }

  private static MethodType type$2() {
    Class[] route = new Class[]{Object.class, Float.TYPE};
    MethodType location = MethodType.methodType(StringBuilder.class, route);
    return location;
  }

  // Lazily linked call-site cells; a linkage failure is cached and rethrown on every use.
  private static final class Linkage$ {
    /**
     * Three slots: 0 and 2 for the two site helpers and 1 for the bootstrap handle; each stays
     * null until first use.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray(3);
    final Object value;
    final LinkageError error;

    Linkage$(Object result, LinkageError error) {
      this.value = result;
      this.error = error;
    }

    /**
     * Only the first store into a slot wins. Callers that lose the race return the stored entry,
     * so every thread sees the same site or error.
     */
    static Linkage$ keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }

    Object get() throws LinkageError {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * Runs the bootstrap with lookup, name, type and extra string, and accepts the result only if
     * it is a CallSite whose target type equals meta[2]. Errors pass through unchanged; any other
     * throwable is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle item, Object ... meta) {
      try {
        Object reference = item.invokeWithArguments(meta);
        if (!(reference instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)reference).getTarget().type().equals(meta[2])) {
          throw new WrongMethodTypeException();
        }
        return reference;
      } catch (Error caught) {
        throw caught;
      } catch (Throwable caught) {
        throw new BootstrapMethodError(caught);
      }
    }

    /**
     * Rejects a handle with fewer than two parameters or without a Lookup first, then invokes it
     * and passes the result through an identity handle for the class in meta[2], which casts or
     * unboxes it to that class.
     */
    static Object constant(MethodHandle item, Object ... meta) {
      try {
        if (item.type().parameterCount() < 2 || item.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        MethodHandle handle = MethodHandles.identity((Class<?>) meta[2]);
        return handle.invoke(item.invokeWithArguments(meta));
      } catch (Error caught) {
        throw caught;
      } catch (Throwable caught) {
        throw new BootstrapMethodError(caught);
      }
    }

    /**
     * Maps a reflective failure to the LinkageError of the same kind: IllegalAccessException to
     * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
     * NoSuchFieldError, and anything else to IncompatibleClassChangeError. A cause that is already
     * a LinkageError is returned as is.
     */
    static LinkageError failure(ReflectiveOperationException error) {
      if (error.getCause() instanceof LinkageError) {
        return (LinkageError)error.getCause();
      }
      IncompatibleClassChangeError helper = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException) {
        helper = new IllegalAccessError(error.getMessage());
      }
      if (error instanceof NoSuchMethodException) {
        helper = new NoSuchMethodError(error.getMessage());
      }
      if (error instanceof NoSuchFieldException) {
        helper = new NoSuchFieldError(error.getMessage());
      }
      // The new error's cause is the original exception's cause if it has one, otherwise the
      // exception itself.
      Throwable cause = error.getCause() == null ? error : error.getCause();
      helper.initCause(cause);
      return helper;
    }

    /**
     * Throws any Throwable without declaring it, because the cast to T is erased. The
     * RuntimeException return type only lets callers write throw pass(e) to end the block.
     */
    static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
      throw (T) error;
    }
  }

}
