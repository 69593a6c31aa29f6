/*
 * Represents one entry produced by the iterator: a Character key, the value it had when created,
 * and a current value that setValue replaces. setValue writes the new value through to the map
 * behind the iterator by a dynamically linked put call, so entry and map stay in step. equals
 * compares key and current value with Objects.equals, while hashCode adds two hashes obtained
 * through linked call sites. Each linked target is resolved through bootstrap() and cached in a
 * CallSiteLinker slot.
 */
package gnu.trove.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class U implements Map.Entry {
  final T c;
  /**
   * Null when the raw key was the map's no-entry marker.
   */
  final Character b;
  /**
   * The value at creation. It is final and nothing reassigns it.
   */
  final Double a;
  /**
   * Starts equal to a and is replaced by setValue. getValue, equals and hashCode all read this
   * field, not a.
   */
  private Double d;

  U(T owner, Double value, Character key) {
    this.c = owner;
    this.a = value;
    this.b = key;
    this.d = this.a;
  }

  public boolean equals(Object other) {
    // Uses the current value d, so this entry equals another Map.Entry only when both key and
    // latest value match.
    return (other instanceof Map.Entry) && java.util.Objects.equals(((Map.Entry) other).getKey(), b)
        && java.util.Objects.equals(((Map.Entry) other).getValue(), d);
  }

  public Character a() {
    return this.b;
  }

  public Double b() {
    return this.d;
  }

  public int hashCode() {
    // The key hash and value hash are summed, and int overflow simply wraps.
    int hash = keyHash(b);
    hash += valueHash(d);
    return hash;
  }

  /**
   * Both hash helpers link with the (Object)int type but use separate slots, 0 and 2, so each
   * keeps its own target.
   */
  private static int keyHash(Object owner) {
    CallSiteLinker linker = CallSiteLinker.cells.get(0);
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrap(), MethodHandles.lookup(), "", hashType(), ""), null);
      } catch (LinkageError error) {
        linker = CallSiteLinker.keep(0, null, error);
      }
    }
    try {
      // The cast to int matches the int return of hashType, as invokeExact requires.
      return (int) ((CallSite) linker.get()).getTarget().invokeExact(owner);
    } catch (Throwable e) {
      throw CallSiteLinker.pass(e);
    }
  }

  private static int valueHash(Object owner) {
    CallSiteLinker linker = CallSiteLinker.cells.get(2);
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrap(), MethodHandles.lookup(), "", hashType(), ""), null);
      } catch (LinkageError error) {
        linker = CallSiteLinker.keep(2, null, error);
      }
    }
    try {
      return (int) ((CallSite) linker.get()).getTarget().invokeExact(owner);
    } catch (Throwable e) {
      throw CallSiteLinker.pass(e);
    }
  }

  public Double a(Double value) {
    // d is updated before the write-through, so it already holds the new value even if putValue
    // throws.
    this.d = value;
    // c.a.a reaches the map the iterator walks. The put result becomes setValue's return value.
    return putValue(c.a.a, b, value);
  }

  /**
   * Passes the map, key and value as Object to a target cached in slot 3 and returns its Double
   * result.
   */
  private static Double putValue(Object owner, Object key, Object value) {
    CallSiteLinker linker = CallSiteLinker.cells.get(3);
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrap(), MethodHandles.lookup(), "", putValueType(), ""), null);
      } catch (LinkageError error) {
        linker = CallSiteLinker.keep(3, null, error);
      }
    }
    try {
      return (Double) ((CallSite) linker.get()).getTarget().invokeExact(owner, key, value);
    } catch (Throwable e) {
      throw CallSiteLinker.pass(e);
    }
  }

  // Decodes the encoded call-site descriptor and resolves the target method handle.
  private static Object ZB(MethodHandles.Lookup cmp, String prc, MethodType typ, String data) {
    int hash, key0, key1, key2, key3;

    // As in the other resolver, go is cleared at once, so any exception ends the loop and falls to
    // BootstrapMethodError.
    for (boolean go = true; go; ) {
      try {
        go = false;
        hash = key0 = key1 = key2 = key3 = 0;

        int[] keys = new int[4];
        char[] keyChars = prc.toCharArray();
        // The four key words come from the first eight chars of prc, high half from the
        // odd-indexed char.
        keys[0] = (keyChars[1] << 16) | keyChars[0];
        keys[1] = (keyChars[3] << 16) | keyChars[2];
        keys[2] = (keyChars[5] << 16) | keyChars[4];
        keys[3] = (keyChars[7] << 16) | keyChars[6];

        char[] chars = data.toCharArray();
        for (int i = 0; i < chars.length; i++) {

          if (i % 8 == 0) {

            // For each block of eight chars, 48 rounds mix the four state words.
            for (int j = 0; j <= 47; j++) {
              key1 += key0 + ((key0 << 6) ^ (key0 >> 8)) + (keys[j % 4] + j);
              key0 += key1 + ((key1 << 6) ^ (key1 >> 8)) + (keys[j % 4] + j);
              key3 += key2 + ((key2 << 6) ^ (key2 >> 8)) + (keys[j % 4] + j);
              key2 += key3 + ((key3 << 6) ^ (key3 >> 8)) + (keys[j % 4] + j);
            }
          }

          // The compound XOR on a char keeps only the low 16 bits. That is why key0 and key2 are
          // shifted to contribute their high half.
          switch (i % 8) {
            case 0:
              chars[i] ^= key0 >> 16;
              break;
            case 1:
              chars[i] ^= key1;
              break;
            case 2:
              chars[i] ^= key2 >> 16;
              break;
            case 3:
              chars[i] ^= key3;
              break;
            case 4:
              chars[i] ^= key0 >> 16;
              break;
            case 5:
              chars[i] ^= key1;
              break;
            case 6:
              chars[i] ^= key2 >> 16;
              break;
            case 7:
              chars[i] ^= key3;
              break;
          }
        }
        // For example, if chars[1] = 10, the class name is chars 2 to 11. chars[12] then holds the
        // method-name length, say 4, so the name is chars 13 to 16 and the descriptor starts at 17
        // (10 + 4 + 3).
        Class<?> v = Class.forName(new String(chars, 2, chars[1]));
        MethodHandle result;
        switch (chars[0]) {
          // 184 selects findStatic. Other values use findVirtual, where the receiver becomes the
          // first parameter.
          case 184:
            result = cmp.findStatic(
                v,
                new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                MethodType.fromMethodDescriptorString(
                    new String(
                        chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                    U.class.getClassLoader()));
            break;
          default:
            result =
                cmp.findVirtual(
                    v,
                    new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                    MethodType.fromMethodDescriptorString(
                        new String(
                            chars,
                            chars[1] + chars[chars[1] + 2] + 3,
                            chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                        U.class.getClassLoader()));
        }
        // Fits the handle to the call-site type, so site's later type check passes.
        result = result.asType(typ);
        return new ConstantCallSite(result);
      } catch (Exception e) {
        continue;
      }
    }
    throw new BootstrapMethodError();
  }

  /**
   * Looks up a static method of U with the four-argument bootstrap signature and caches the
   * handle, or its failure, in slot 1.
   */
  private static MethodHandle bootstrap() {
    CallSiteLinker linker = CallSiteLinker.cells.get(1);
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(U.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        // Reflective lookup failures become the matching LinkageError so that get can rethrow
        // them.
        linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
      } catch (LinkageError error) {
        linker = CallSiteLinker.keep(1, null, error);
      }
    }
    return (MethodHandle) linker.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
  }

  private static MethodType hashType() {
    return MethodType.methodType(int.class, Object.class);
  }

  private static MethodType putValueType() {
    return MethodType.methodType(Double.class, Object.class, Object.class, Object.class);
  }

  /**
   * A non-Double argument fails this cast with ClassCastException before anything is written.
   */
  public Object setValue(Object value) {
    return this.a((Double) value);
  }

  public Object getValue() {
    return this.b();
  }

  public Object getKey() {
    return this.a();
  }

  private static final class CallSiteLinker {
    /**
     * Slot 0 holds key hash, slot 1 bootstrap, slot 2 value hash, and slot 3 put. These slots are
     * separate from those of T's nested linker.
     */
    static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(4);
    final Object value;
    final LinkageError error;

    CallSiteLinker(Object mcs, LinkageError error) {
      this.value = mcs;
      this.error = error;
    }

    static CallSiteLinker keep(int pos, Object invokeExact, LinkageError linkageError) {
      // The first cell stored wins. Losers of a race get the stored cell back, not their own.
      cells.compareAndSet(pos, null, new CallSiteLinker(invokeExact, linkageError));
      return cells.get(pos);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle cmp, Object... args) {
      try {
        Object csite = cmp.invokeWithArguments(args);
        if (!(csite instanceof CallSite)) throw new ClassCastException();
        // args[2] is the requested MethodType, and the linked target must match it exactly.
        if (!((CallSite) csite).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return csite;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle cmp, Object... args) {
      try {
        if (cmp.type().parameterCount() < 2 || cmp.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();

        // The identity handle for the class in args[2] acts as a cast of the bootstrap result to
        // that type.
        return MethodHandles.identity((Class<?>) args[2]).invoke(cmp.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      } else {
        LinkageError t = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) {
          t = new IllegalAccessError(e.getMessage());
        }
        if (e instanceof NoSuchMethodException) {
          t = new NoSuchMethodError(e.getMessage());
        }
        if (e instanceof NoSuchFieldException) {
          t = new NoSuchFieldError(e.getMessage());
        }
        // Later instanceof checks overwrite earlier choices. The cause chains to the original
        // cause if present, else to the exception.
        t.initCause(e.getCause() == null ? e : e.getCause());
        return t;
      }
    }

    /**
     * Erasure makes the cast unchecked, so checked throwables pass through undeclared and callers
     * can write throw pass(e).
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
