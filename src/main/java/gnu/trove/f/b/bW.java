/*
 * Accumulates a hash over the key/value pairs passed to a, which always returns true. Each pair
 * adds the int from the site$0 call site for the key XOR the value's hashCode, using 0 for a null
 * value; a() returns the running sum. site$0 links its target once through handle$0 and the yu
 * bootstrap and caches it in a Linkage$ cell.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class bW implements gnu.trove.g.ai {
  final bQ a;
  /**
   * Running total; int addition wraps on overflow, and the sum does not depend on pair order.
   * Example: a key part of 5 and a value hash of 3 add 5 ^ 3 = 6.
   */
  private int b;

  bW(bQ table) {
    this.a = table;
    this.b = 0;
  }

  public int a() { 
    return b; 
  }

  @Override
  public final boolean a(Object key, Object value) {
    b += site$0(key) ^ (value == null ? 0 : value.hashCode());
    return true;
  }

  // Decodes the tag with a key taken from the first eight chars of the name, then resolves the target it describes.
  private static Object yu(MethodHandles.Lookup lookup, String name, MethodType type, String tag) {
    // state becomes 2 before any work, so any caught exception leaves the loop and ends in a
    // BootstrapMethodError.
    int state = 0;
    while (state == 0) {
      MethodHandle handle;
      try {
        state = 2;
        int hash0, hash1, hash2, hash3;
        int[] key = new int[4];
        char[] chars0 = name.toCharArray();
        // Packs the first eight chars of name into four ints, the odd-index char in the high half;
        // a shorter name throws and fails the bootstrap.
        key[0] = chars0[1] << 16 | chars0[0];
        key[1] = chars0[3] << 16 | chars0[2];
        key[2] = chars0[5] << 16 | chars0[4];
        key[3] = chars0[7] << 16 | chars0[6];
        char[] chars = tag.toCharArray();
        int l = chars.length;
        int j;
        hash0 = 0;
        hash1 = 0;
        hash2 = 0;
        hash3 = 0;
        j = 0;
        while (j < l) {
          // Each eight-char block gets 48 fresh mixing rounds keyed by key[k % 4] + k.
          if (j % 8 == 0) {
            for (int k = 0; k <= 47; k += 1) {
              hash1 += hash0 + (hash0 << 6 ^ hash0 >> 8) + (key[k % 4] + k);
              hash0 += hash1 + (hash1 << 6 ^ hash1 >> 8) + (key[k % 4] + k);
              hash3 += hash2 + (hash2 << 6 ^ hash2 >> 8) + (key[k % 4] + k);
              hash2 += hash3 + (hash3 << 6 ^ hash3 >> 8) + (key[k % 4] + k);
            }
          }
          // Even positions XOR with the high 16 bits of hash0 or hash2, odd positions with the low
          // bits of hash1 or hash3.
          switch (j % 8) {
          case 0:
            chars[j] = (char)(hash0 >> 16 ^ chars[j]);
            break;
          case 1:
            chars[j] = (char)(hash1 ^ chars[j]);
            break;
          case 2:
            chars[j] = (char)(hash2 >> 16 ^ chars[j]);
            break;
          case 3:
            chars[j] = (char)(hash3 ^ chars[j]);
            break;
          case 4:
            chars[j] = (char)(hash0 >> 16 ^ chars[j]);
            break;
          case 5:
            chars[j] = (char)(hash1 ^ chars[j]);
            break;
          case 6:
            chars[j] = (char)(hash2 >> 16 ^ chars[j]);
            break;
          case 7:
            chars[j] = (char)(hash3 ^ chars[j]);
            break;
          default:
            break;
          }
          j = j + 1;
        }
        // Decoded layout: chars[1] is the class-name length from index 2, chars[j + 2] the
        // method-name length from j + 3, and the rest the descriptor.
        j = chars[1];
        Class clazz = Class.forName(new String(chars, 2, chars[1]));
        MethodHandle target;
        // One specific leading char selects findStatic; any other selects findVirtual.
        switch (chars[0]) {
          case '\u00b8': target = lookup.findStatic(clazz, new String(chars, j + 3, chars[j + 2]), MethodType.fromMethodDescriptorString(new String(chars, j + chars[j + 2] + 3, chars.length - (j + chars[j + 2] + 3)), bW.class.getClassLoader())); break;
          default: target = lookup.findVirtual(clazz, new String(chars, j + 3, chars[j + 2]), MethodType.fromMethodDescriptorString(new String(chars, j + chars[j + 2] + 3, chars.length - (j + chars[j + 2] + 3)), bW.class.getClassLoader())); break;
        }
        // Adapts the target to the call-site type so site$0 can call invokeExact with (Object)int.
        handle = target.asType(type);
      }
      catch (Exception e) {
        continue;
      }
      return new ConstantCallSite(handle);
    }
    throw new BootstrapMethodError();
  }

  /**
   * Cell 0 site taking a key and returning an int; linked on first use, and a stored linkage
   * failure is rethrown on each call.
   */
  private static int site$0(Object p0) {
    Linkage$ cs = Linkage$.cells.get(0);
    if (cs == null) {
      try {
        cs = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
      }
      catch (LinkageError e) {
        cs = Linkage$.keep(0, null, e);
      }
    }
    try {
      return (int)((CallSite)cs.get()).getTarget().invokeExact(p0);
    }
    catch (Throwable t) {
      // Rethrows the target's Throwable unchanged, checked ones included.
      throw Linkage$.<RuntimeException>pass(t);
    }
  }

  /**
   * Resolves the bootstrap handle into cell 1 once, turning reflective failures into cached
   * LinkageErrors.
   */
  private static MethodHandle handle$0() {
    Linkage$ cs = Linkage$.cells.get(1);
    if (cs == null) {
      try {
        cs = Linkage$.keep(1, MethodHandles.lookup().findStatic(bW.class, "", type$0()), null);
      }
      catch (ReflectiveOperationException e) {
        cs = Linkage$.keep(1, null, Linkage$.failure(e));
      }
      catch (LinkageError e) {
        cs = Linkage$.keep(1, null, e);
      }
    }
    return (MethodHandle)cs.get();
  }

  private static MethodType type$0() {
    return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
  }

  private static MethodType type$1() {
    return MethodType.methodType(int.class, new Class<?>[] {Object.class});
  }

  // Lazily linked call sites and handles, one cell each.
  private static final class Linkage$ {
    /**
     * Two cells: 0 for site$0, 1 for handle$0.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(2);
    final Object value;
    final LinkageError error;
    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    /**
     * compareAndSet keeps the first stored result, so racing threads all get one cell.
     */
    static Linkage$ keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage$(value, error));
      return cells.get(index);
    }
    /**
     * A stored error is thrown on every get; failed links are never retried.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
    /**
     * Requires a CallSite whose target type equals args[2]; Errors pass through, other throwables
     * become BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result;
        result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      }
      catch (Error e) {
        throw e;
      }
      catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
      }
      catch (Error e) {
        throw e;
      }
      catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
    /**
     * Maps reflective exceptions to the matching LinkageError, returning a LinkageError cause
     * directly.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
      error.initCause(e.getCause() != null ? e.getCause() : e);
      return error;
    }
  }

}
