/*
 * Holds one pair produced by bt: a Float key, the value it started with, and a current value that
 * setValue replaces. setValue stores the new value and forwards the owner's map, the key and that
 * value to a dynamically linked call, returning that call's Integer. equals compares the key and
 * current value with any Map.Entry, while hashCode adds two hashes obtained through further linked
 * calls. Each call site and the bootstrap handle are resolved lazily and kept once per class in an
 * atomic array, failures included.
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

/**
 * Map entry handed out by {@link bt}.
 */
class bu implements Map.Entry {
    /**
     * Current value; it starts equal to a and is the only field setValue changes, so getValue,
     * equals and hashCode all see the latest value.
     */
    private Integer d;

    /**
     * Value at creation, left unchanged by setValue.
     */
    final Integer a;

    final Float b;

    /**
     * Owning iterator; c.a.a is the object replaceValue receives as its map argument.
     */
    final bt c;

    bu(bt owner, Integer value, Float key) {
        this.c = owner;
        this.a = value;
        this.b = key;
        // Both value fields start out identical, so a fresh entry reports the value bt produced.
        this.d = a;
    }

    @Override public boolean equals(Object o) {
        if (o instanceof java.util.Map.Entry) {
            final java.util.Map.Entry entry = (java.util.Map.Entry) o;
            // Objects.equals lets a null key or value from bt match a null on the other side, and
            // any Map.Entry implementation can compare equal.
            return java.util.Objects.equals(entry.getKey(), this.b) && java.util.Objects.equals(entry.getValue(), this.d);
        } else {
            return false;
        }
    }

    public Float a() {
        return this.b;
    }

    public Integer b() {
        return this.d;
    }

// Caches the linked call sites and bootstrap handle of this class, one cell per index.
private static final class CallSiteLinker {
  /**
   * Cell 0 holds the key hash site, 1 the bootstrap handle, 2 the value hash site and 3 the
   * replace site.
   */
  private static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(4);
  private final Object value;
  private final LinkageError error;
  private CallSiteLinker(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }
  static CallSiteLinker keep(int cell, Object value, LinkageError error) {
    // Only an empty cell is filled, so concurrent linkers all end up using the first stored
    // result.
    cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
    return cells.get(cell);
  }

  Object get() {
    // A cached LinkageError is thrown again on every use rather than relinking.
    if (error != null) throw error;
    return value;
  }

  /**
   * The site's target type must equal the requested type in args[2]; non-Error failures become
   * BootstrapMethodError.
   */
  static Object site(MethodHandle bootstrap, Object... args) {
    try {
      final Object site = bootstrap.invokeWithArguments(args);
      if (!(site instanceof CallSite)) throw new ClassCastException();
      if (!((CallSite) site).getTarget().type().equals(args[2]))
        throw new WrongMethodTypeException();
      return site;
    } catch (Error e) {
      throw e;
    } catch (Throwable t) {
      throw new BootstrapMethodError(t);
    }
  }

  static Object constant(MethodHandle bootstrap, Object... args) {
    try {
      if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
        throw new BootstrapMethodError();
      return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
    } catch (Error e) {
      throw e;
    } catch (Throwable t) {
      throw new BootstrapMethodError(t);
    }
  }
  
  /**
   * Converts a reflective exception to the LinkageError subtype matching its class, keeping the
   * cause if there is one.
   */
  static LinkageError failure(ReflectiveOperationException e) {
    if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
    LinkageError link = new IncompatibleClassChangeError(e.getMessage());
    if (e instanceof IllegalAccessException) link = new IllegalAccessError(e.getMessage());
    if (e instanceof NoSuchMethodException) link = new NoSuchMethodError(e.getMessage());
    if (e instanceof NoSuchFieldException) link = new NoSuchFieldError(e.getMessage());
    link.initCause(e.getCause() == null ? e : e.getCause());
    return link;
  }
  
  /**
   * Throws t as is without declaring it, so checked exceptions from invokeExact reach the caller
   * unwrapped.
   */
  static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
    throw (T)t;
  }
}

// Resolves a dynamic call site: the call-site name is the key that decodes the target class, method name and descriptor.
private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
  MethodHandle target;
  try {
    int mix0 = 0;
    int mix1 = 0;
    int mix2 = 0;
    int mix3 = 0;
    final int[] key = new int[4];
    final char[] nameChars = name.toCharArray();
    // The first eight name characters form four 32-bit key words; a shorter name fails with
    // BootstrapMethodError.
    key[0] = nameChars[1] << 16 | nameChars[0];
    key[1] = nameChars[3] << 16 | nameChars[2];
    key[2] = nameChars[5] << 16 | nameChars[4];
    key[3] = nameChars[7] << 16 | nameChars[6];
    final char[] data = encoded.toCharArray();
    final int length = data.length;
    for (int pos = 0; pos < length; pos++) {
      // Every eighth position, 48 mixing rounds refresh the four state words that the next eight
      // characters are XORed with.
      if (pos % 8 == 0) {
        for (int round = 0; round <= 47; round++) {
          mix1 += mix0 + (mix0 << 6 ^ mix0 >> 8) + (key[round % 4] + round);
          mix0 += mix1 + (mix1 << 6 ^ mix1 >> 8) + (key[round % 4] + round);
          mix3 += mix2 + (mix2 << 6 ^ mix2 >> 8) + (key[round % 4] + round);
          mix2 += mix3 + (mix3 << 6 ^ mix3 >> 8) + (key[round % 4] + round);
        }
      }
      switch (pos % 8) {
        case 0:
        case 4:
          data[pos] = (char) (mix0 >> 16 ^ data[pos]);
          break;
        case 1:
        case 5:
          data[pos] = (char) (mix1 ^ data[pos]);
          break;
        case 2:
        case 6:
          data[pos] = (char) (mix2 >> 16 ^ data[pos]);
          break;
        case 3:
        case 7:
          data[pos] = (char) (mix3 ^ data[pos]);
          break;
        default:
          break;
      }
    }
    // The owner class name is data[1] characters long and starts at index 2.
    final Class<?> owner = Class.forName(new String(data, 2, data[1]));
    final String methodName = new String(data, data[1] + 3, data[data[1] + 2]);
    // Example: with data[1] = 4 and a method-name length of 6 at index 6, the descriptor begins at
    // 4 + 6 + 3 = 13.
    final int descriptorStart = data[1] + data[data[1] + 2] + 3;
    final MethodType methodType = MethodType.fromMethodDescriptorString(
        new String(data, descriptorStart, data.length - descriptorStart), bu.class.getClassLoader());
    // 0xb8 is the invokestatic opcode; anything else is looked up as a virtual method
    final MethodHandle resolved = data[0] == '\u00b8'
        ? lookup.findStatic(owner, methodName, methodType)
        : lookup.findVirtual(owner, methodName, methodType);
    // The handle is adapted to the exact call-site type before being fixed in a ConstantCallSite.
    target = resolved.asType(type);
  } catch (Exception e) {
    // Every exception during decoding or lookup becomes a BootstrapMethodError with no cause.
    throw new BootstrapMethodError();
  }
  return new ConstantCallSite(target);
}

private static MethodHandle bootstrapHandle() {
  // All three call sites share this handle from cell 1.
  CallSiteLinker cached = CallSiteLinker.cells.get(1);
  if (cached == null) {
    try {
      cached = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(bu.class, "", bootstrapType()), null);
    } catch (ReflectiveOperationException err) {
      // Reflective lookup failures are stored as LinkageErrors so later calls rethrow them.
      cached = CallSiteLinker.keep(1, null, CallSiteLinker.failure(err));
    } catch (LinkageError err) {
      cached = CallSiteLinker.keep(1, null, err);
    }
  }
  return (MethodHandle) cached.get();
}

private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
}

private static int keyHash(Object obj) {
  // keyHash and valueHash share hashType but use separate cells, 0 and 2, so each links its own
  // site.
  CallSiteLinker cached = CallSiteLinker.cells.get(0);
  if (cached == null) {
    try {
      cached = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(),
        MethodHandles.lookup(), "", hashType(),
        ""), null);
    } catch (LinkageError err) {
      cached = CallSiteLinker.keep(0, null, err);
    }
  }
  try {
    // The int cast and single Object argument must match hashType exactly for invokeExact to
    // succeed.
    return (int) ((CallSite) cached.get()).getTarget().invokeExact(obj);
  } catch (Throwable th) {
    throw CallSiteLinker.pass(th);
  }
}

private static MethodType hashType() {
  return MethodType.methodType(int.class, Object.class);
}

private static int valueHash(Object obj) {
  // Cell 2 is linked apart from cell 0 even though both have the same type.
  CallSiteLinker cached = CallSiteLinker.cells.get(2);
  if (cached == null) {
    try {
      cached = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(),
        MethodHandles.lookup(), "", hashType(),
        ""), null);
    } catch (LinkageError err) {
      cached = CallSiteLinker.keep(2, null, err);
    }
  }
  try {
    return (int) ((CallSite) cached.get()).getTarget().invokeExact(obj);
  } catch (Throwable th) {
    throw CallSiteLinker.pass(th);
  }
}

private static Integer replaceValue(Object map, Object key, Object v) {
  // Cell 3 links the call that setValue forwards to.
  CallSiteLinker cached = CallSiteLinker.cells.get(3);
  if (cached == null) {
    try {
      cached = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(),
        MethodHandles.lookup(), "", replaceType(),
        ""), null);
    } catch (LinkageError err) {
      cached = CallSiteLinker.keep(3, null, err);
    }
  }
  try {
    // The arguments are typed Object and the result is cast to Integer to match replaceType
    // exactly.
    return (Integer) ((CallSite) cached.get()).getTarget().invokeExact(map, key, v);
  } catch (Throwable th) {
    throw CallSiteLinker.pass(th);
  }
}
private static MethodType replaceType() {
  return MethodType.methodType(Integer.class, Object.class, Object.class, Object.class);
}

    /**
     * Changes the value of this entry and passes the key and new value on to the backing map.
     */
    public Integer a(Integer d) {
        // d is set before the forwarding call, so if replaceValue throws, the entry already
        // reports the new value.
        this.d = d;
        // Returns whatever the linked call yields, not the previous value of d.
        return bu.replaceValue(this.c.a.a, this.b, d);
    }

    @Override public Object setValue(Object value) {
        // A non-Integer argument fails the cast before any state changes; null passes through to
        // a().
        return a((Integer) value);
    }

    @Override public Object getValue() {
        return b();
    }

    @Override public Object getKey() {
        return a();
    }

    @Override public int hashCode() {
        // Adds the key hash and the current value's hash from the cell 0 and cell 2 sites; int
        // addition wraps on overflow.
        return keyHash(this.b) + valueHash(this.d);
    }

}
