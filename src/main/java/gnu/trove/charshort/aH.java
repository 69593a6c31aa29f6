/*
 * Implements a Map.Entry for a boxed Double key and a boxed Float value, created by the iterator
 * aG. The entry keeps the value it was built with and a current value that setValue replaces.
 * setValue also writes the new value through a linked call site on the iterator's map (c.a.a) and
 * returns that call's result. hashCode combines two more linked calls, and all three sites are
 * linked lazily and cached by the nested Linkage$.
 */
package gnu.trove.charshort;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class aH implements Map.Entry {

  /**
   * Value at construction; it stays fixed after setValue.
   */
  final Float a;

  /**
   * Current value, starting equal to a; getValue, equals and hashCode all read this field, not a.
   */
  private Float d;

  /**
   * Key, which can be null when the iterator met the map's key sentinel.
   */
  final Double b;

  /**
   * Iterator this entry came from; c.a.a is the map passed to the write-through call.
   */
  final aG c;

  aH(aG iterator, Float initialValue, Double key) {
    this.c = iterator;
    this.a = initialValue;
    this.b = key;
    this.d = this.a;
  }

  @Override
  public boolean equals(Object o) {
    // Any Map.Entry with equal key and current value counts as equal, whatever its class;
    // Objects.equals lets null keys and values match.
    return o instanceof Map.Entry<?, ?> &&
        java.util.Objects.equals(((Map.Entry<?, ?>)o).getKey(), this.b) &&
        java.util.Objects.equals(((Map.Entry<?, ?>)o).getValue(), this.d);
  }

  public Double a() {
    return this.b;
  }

  public Float b() {
    return this.d;
  }

  @Override
  public int hashCode() {
    // Sum of the two linked results for key and current value; int addition wraps on overflow.
    return site$0(this.b) + site$1(this.d);
  }

  /**
   * d is assigned before the linked call, so if that call throws, this entry already reports v
   * while the write through c.a.a may not have happened.
   */
  public Float a(Float v) {
    this.d = v;
    // The returned Float is whatever the site linked in cell 3 gives for (map, key, v), not the
    // field a.
    return site$2(this.c.a.a, this.b, v);
  }

  @Override
  public Object setValue(Object o) {
    // A non-Float argument fails here with ClassCastException before any state changes; null
    // passes the cast.
    return this.a((Float) o);
  }

  @Override
  public Object getValue() {
    return this.b();
  }

  @Override
  public Object getKey() {
    return this.a();
  }

  /**
   * Bootstrap for this class's call sites: keyed by the chars of name, it turns
   * dynamicInvokerTypeString into a char sequence naming an owner class, a method and its
   * descriptor. It resolves that method and returns it, adapted to invocationType, as a
   * ConstantCallSite.
   */
  private static Object IM(MethodHandles.Lookup lookup, String name, MethodType invocationType, String dynamicInvokerTypeString) {
    boolean class_seen0 = false;
    Object return_value = null;
    boolean there_was_ex1 = false;
    Exception was_ex1 = null;
    // The flag is set on entry, so the body runs once; a caught exception leads straight to the
    // throw after the loop.
    while (!class_seen0) {
      try {
        class_seen0 =  true;
        int h0 = 0;
        int h1 = 0;
        int h2 = 0;
        int h3 = 0;
        int[] xr0 = new int[4];
        // Chars 0..7 of name seed the four key words, char 1 above char 0 and so on; fewer than
        // eight chars raise an exception that ends in BootstrapMethodError.
        char[] seed0 = name.toCharArray();
        xr0[0] = (int)seed0[1] << 16 | (int)seed0[0];
        xr0[1] = (int)seed0[3] << 16 | (int)seed0[2];
        xr0[2] = (int)seed0[5] << 16 | (int)seed0[4];
        xr0[3] = (int)seed0[7] << 16 | (int)seed0[6];
        char[] chars0 = dynamicInvokerTypeString.toCharArray();
        int len0 = chars0.length;
        for (int i = 0; i < len0; i++) {
          // At indexes 0, 8, 16, ... the state words get 48 further mixing rounds before the next
          // eight chars are transformed.
          if (i % 8 == 0) {
            for(int j0 = 0; j0 <= 47; j0++) {
              h1 += h0 + ((h0 << 6) ^ (h0 >> 8)) + (xr0[j0%4] + j0);
              h0 += h1 + ((h1 << 6) ^ (h1 >> 8)) + (xr0[j0%4] + j0);
              h3 += h2 + ((h2 << 6) ^ (h2 >> 8)) + (xr0[j0%4] + j0);
              h2 += h3 + ((h3 << 6) ^ (h3 >> 8)) + (xr0[j0%4] + j0);
            }
          }
          switch (i % 8) {
            case 0: chars0[i] = (char)((int)chars0[i] ^ (h0 >> 16)); break;
            case 1: chars0[i] = (char)((int)chars0[i] ^ h1); break;
            case 2: chars0[i] = (char)((int)chars0[i] ^ (h2 >> 16)); break;
            case 3: chars0[i] = (char)((int)chars0[i] ^ h3); break;
            case 4: chars0[i] = (char)((int)chars0[i] ^ (h0 >> 16)); break;
            case 5: chars0[i] = (char)((int)chars0[i] ^ h1); break;
            case 6: chars0[i] = (char)((int)chars0[i] ^ (h2 >> 16)); break;
            case 7: chars0[i] = (char)((int)chars0[i] ^ h3); break;
          }
        }
        // After transformation, char 0 is a tag and char 1 a length N; the owner class name is
        // chars 2..N+1. Char N+2 gives the method-name length M, the name is chars N+3..N+M+2, and
        // the rest is the descriptor, resolved with this class's loader.
        Class owner0 = Class.forName(new String(chars0, 2, (int)chars0[1]));
        MethodHandle realBootstrap = null;
        // Tag 0xb8 means findStatic; every other tag means findVirtual, where the receiver becomes
        // the handle's first parameter.
        switch (chars0[0]) {
          case 0xb8:
            realBootstrap = lookup.findStatic(owner0,
                                              new String(chars0, (int)chars0[1] + 3, (int)chars0[(int)chars0[1] + 2]),
                                              MethodType.fromMethodDescriptorString(new String(chars0,
                                                (int)chars0[1] + (int)chars0[(int)chars0[1] + 2] + 3,
                                                chars0.length - ((int)chars0[1] + (int)chars0[(int)chars0[1] + 2] + 3)),
                                                aH.class.getClassLoader()));
            break;
          default:
            realBootstrap = lookup.findVirtual(owner0,
                                               new String(chars0, (int)chars0[1] + 3, (int)chars0[(int)chars0[1] + 2]),
                                               MethodType.fromMethodDescriptorString(new String(chars0,
                                                 (int)chars0[1] + (int)chars0[(int)chars0[1] + 2] + 3,
                                                 chars0.length - ((int)chars0[1] + (int)chars0[(int)chars0[1] + 2] + 3)),
                                                 aH.class.getClassLoader()));
        }
        MethodHandle target = realBootstrap.asType(invocationType);
        return new ConstantCallSite(target);
      } catch (Exception e) {
        // The exception is stored but not attached; the BootstrapMethodError thrown below has no
        // cause.
        was_ex1 = e;
      }
    }
    throw new BootstrapMethodError();
  }

  /**
   * Links cell 0 once with call type (Object)int and applies it to the key; hashCode feeds it the
   * possibly null key.
   */
  private static int site$0(Object key) {
    Linkage$ linker = Linkage$.cells.get(0);
    if (linker == null) {
      try {
        linker = Linkage$.keep(0,
                                     Linkage$.site(handle$0(),
                                                         MethodHandles.lookup(),
                                                         "",
                                                         type$1(),
                                                         ""),
                                     null);
      } catch (LinkageError e) {
        // A failed link is stored as the cell's value, so later calls rethrow it from get without
        // relinking.
        linker = Linkage$.keep(0, null, e);
      }
    }
    try {
      // The cast to int is needed: invokeExact must see exactly the (Object)int type that was
      // linked.
      return (int) ((CallSite) linker.get()).getTarget().invokeExact(key);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  /**
   * Bootstrap handle cached in cell 1, shared by all three sites of this class; reflective lookup
   * failures are stored as LinkageErrors.
   */
  private static MethodHandle handle$0() {
    Linkage$ linker = Linkage$.cells.get(1);
    if (linker == null) {
      try {
        linker = Linkage$.keep(1,
                                     MethodHandles.lookup().findStatic(aH.class,
                                                                       "",
                                                                       type$0()),
                                     null);
      } catch (ReflectiveOperationException e) {
        linker = Linkage$.keep(1, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        linker = Linkage$.keep(1, null, e);
      }
    }
    return (MethodHandle) linker.get();
  }

  private static MethodType type$0() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * One call type serves both hashCode sites, cells 0 and 2, which are linked and cached
   * separately.
   */
  private static MethodType type$1() {
    Class<?>[] parameters = {Object.class };
    return MethodType.methodType(int.class, parameters);
  }

  /**
   * Same linking path as site$0 but cached in cell 2 and applied to the current value.
   */
  private static int site$1(Object value) {
    Linkage$ linker = Linkage$.cells.get(2);
    if (linker == null) {
      try {
        linker = Linkage$.keep(2,
                                     Linkage$.site(handle$0(),
                                                         MethodHandles.lookup(),
                                                         "",
                                                         type$1(),
                                                         ""),
                                     null);
      } catch (LinkageError e) {
        linker = Linkage$.keep(2, null, e);
      }
    }
    try {
      return (int) ((CallSite) linker.get()).getTarget().invokeExact(value);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  /**
   * Write-through site in cell 3, typed (Object, Object, Object) returning Float, called with map,
   * key and new value.
   */
  private static Float site$2(Object map, Object key, Object value) {
    Linkage$ linker = Linkage$.cells.get(3);
    if (linker == null) {
      try {
        linker = Linkage$.keep(3,
                                     Linkage$.site(handle$0(),
                                                         MethodHandles.lookup(),
                                                         "",
                                                         type$2(),
                                                         ""),
                                     null);
      } catch (LinkageError e) {
        linker = Linkage$.keep(3, null, e);
      }
    }
    try {
      return (Float) ((CallSite) linker.get()).getTarget().invokeExact(map, key, value);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static MethodType type$2() {
    Class<?>[] parameters = {Object.class, Object.class, Object.class };
    return MethodType.methodType(Float.class, parameters);
  }

  private static final class Linkage$ {

    /**
     * Four slots: 0, 2 and 3 hold call sites, 1 holds the bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage$> cells =
        new AtomicReferenceArray<Linkage$>(4);

    final Object value;

    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only the first result stored in a slot survives; losers of a race get the winner's entry
     * back.
     */
    static Linkage$ keep(int cell, Object value, LinkageError error) {
      Linkage$.cells.compareAndSet(cell, null, new Linkage$(value, error));
      return Linkage$.cells.get(cell);
    }

    /**
     * A cell holding an error always throws it, so a site that failed to link fails the same way
     * on every call.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    static Object site(MethodHandle bootStrap, Object... args) {
      try {
        Object site = bootStrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        // args[2] is the MethodType the caller asked for; a site whose target differs is rejected
        // before it is cached.
        if (!((CallSite) site).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error e) {
        throw e;

      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Validates the bootstrap shape, invokes it, and converts its result through an identity
     * handle of the class in args[2]; non-Error throwables become BootstrapMethodError.
     */
    static Object constant(MethodHandle bootStrap, Object... args) {
      try {
        if (bootStrap.type().parameterCount() < 2
                || bootStrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(
                bootStrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;

      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Each instanceof check replaces the error, so the last matching kind decides; an exception of
     * none of the three kinds yields IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError) exception.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException) {
        error = new IllegalAccessError(exception.getMessage());
      }
      if (exception instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(exception.getMessage());
      }
      if (exception instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(exception.getMessage());
      }
      error.initCause(exception.getCause() == null ? exception : exception.getCause());
      return error;
    }

    /**
     * Rethrows e as-is, checked or not; the RuntimeException return type exists only so callers
     * can write throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
      //noinspection unchecked
      throw (T) e;
    }
  }
}
