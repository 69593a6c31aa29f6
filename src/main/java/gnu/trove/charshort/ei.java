/*
 * Adapts a source of primitive short values to java.util.Iterator by boxing each value into a
 * Short. The constructor keeps the given eh and takes its value source from view.b.b(). hasNext
 * and remove go straight to that source, while next and a() take a short from it and box it
 * through site$0. The boxing call site is linked on first use and cached in Linkage$.cells, so
 * later calls reuse the same target.
 */
package gnu.trove.charshort;

import gnu.trove.a.eh;
import gnu.trove.d.ar;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ei implements Iterator {
  /**
   * Value source fetched once in the constructor; hasNext, remove and a() all act on this one
   * object, so they share its position.
   */
  private final ar b;

  final eh a;

  public ei(final eh view) {
    a = view;
    b = a.b.b();
  }

  /**
   * Takes the next short from b and boxes it through call site 0; what happens past the end is
   * left to b.a().
   */
  public Short a() {
    return site$0(b.a());
  }

  public boolean hasNext() {
    return b.hasNext();
  }

  public void remove() {
    b.remove();
  }

  /**
   * Forwards to a() so the raw Iterator interface returns the same boxed Short.
   */
  public Object next() {
    return a();
  }

  // Bootstrap: decodes the owner, name and descriptor of the target method from the encoded argument.
  private static Object HZ(MethodHandles.Lookup lookup, String siteName, MethodType siteType, String encoded) {
    int i = 0;
    Object o = null;
    int status = 0;
    Exception failure = null;
    MethodHandle handle;
    // status becomes 2 at the top of the first pass, so the loop runs at most once: success
    // returns a call site, and any exception jumps to the loop test, leaves the loop and reaches
    // the throw below.
    while (status == 0) {
      try {
        status = 2;
        int state0 = 0;
        int state1 = 0;
        int state2 = 0;
        int state3 = 0;
        int key[] = new int[4];
        char nameChars[] = siteName.toCharArray();
        // Packs the first eight chars of siteName into four ints, two chars each, with the higher
        // index in the upper half: chars 0x0061 and 0x0062 at positions 0 and 1 give key[0] =
        // 0x00620061. A siteName shorter than eight chars throws here and ends in
        // BootstrapMethodError.
        key[0] = ((nameChars[1] << 16) | (nameChars[0]));
        key[1] = ((nameChars[3] << 16) | (nameChars[2]));
        key[2] = ((nameChars[5] << 16) | (nameChars[4]));
        key[3] = ((nameChars[7] << 16) | (nameChars[6]));
        char data[] = encoded.toCharArray();
        int length = data.length;
        for (int pos = 0; pos < length; pos++) {
          // Every eight chars the four state words advance through 48 mixing rounds keyed by
          // key[round % 4] + round, which yields a new block of keystream.
          if (pos % 8 == 0) {
            for (int round = 0; round <= 47; round++) {
              state1 += state0 + ((state0 << 6) ^ (state0 >> 8)) + (key[round % 4] + round);
              state0 += state1 + ((state1 << 6) ^ (state1 >> 8)) + (key[round % 4] + round);
              state3 += state2 + ((state2 << 6) ^ (state2 >> 8)) + (key[round % 4] + round);
              state2 += state3 + ((state3 << 6) ^ (state3 >> 8)) + (key[round % 4] + round);
            }
          }
          // Even positions XOR with the upper 16 bits of state0 or state2. Odd positions use
          // state1 or state3, of which only the low 16 bits survive the char cast.
          switch (pos % 8) {
            case 0:
              data[pos] = (char) ((state0 >> 16) ^ data[pos]);
              break;
            case 1:
              data[pos] = (char) (state1 ^ data[pos]);
              break;
            case 2:
              data[pos] = (char) ((state2 >> 16) ^ data[pos]);
              break;
            case 3:
              data[pos] = (char) (state3 ^ data[pos]);
              break;
            case 4:
              data[pos] = (char) ((state0 >> 16) ^ data[pos]);
              break;
            case 5:
              data[pos] = (char) (state1 ^ data[pos]);
              break;
            case 6:
              data[pos] = (char) ((state2 >> 16) ^ data[pos]);
              break;
            case 7:
              data[pos] = (char) (state3 ^ data[pos]);
              break;
            default:
              break;
          }
        }
        // Decoded layout: data[0] picks the lookup kind, data[1] is the class name length and the
        // class name starts at index 2. The method name length follows the class name, and the
        // descriptor fills the rest. With data[1] = 3, the class name is data[2..4], the name
        // length is data[5] and the name starts at data[6].
        Class declaringClass = Class.forName(new String(data, 2, data[1]));
        String name = new String(data, data[1] + 3, data[data[1] + 2]);
        MethodType type = MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, (data.length - (data[1] + data[data[1] +
            2] + 3))), ei.class.getClassLoader());
        // The selector '\270' picks findStatic; every other value picks findVirtual, whose handle
        // takes the receiver as its first argument.
        switch (data[0]) {
          case '\270':
            handle = lookup.findStatic(declaringClass, name, type);
            break;
          default:
            handle = lookup.findVirtual(declaringClass, name, type);
            break;
        }
        // asType fits the handle to the exact type the call site requests; if that cannot be done
        // it throws, and the method ends in BootstrapMethodError.
        handle = handle.asType(siteType);
      } catch (Exception ex) {
        failure = ex;
        continue;
      }
      return new ConstantCallSite(handle);
    }
    Exception last = failure;
    throw new java.lang.BootstrapMethodError();
  }

  /**
   * Links call site 0 on first use by running the bootstrap with type$1, then caches either the
   * site or the LinkageError. It invokes the target with exactly (short)Short. A cached error is
   * rethrown on every call, and anything the target throws is passed on unchanged.
   */
  private static Short site$0(short value) {
    Linkage$ linked = Linkage$.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(0, null, error);
      }
    }
    try {
      return (Short) ((CallSite) linked.get()).getTarget().invokeExact(value);
    } catch (Throwable thrown) {
      throw Linkage$.<RuntimeException>pass(thrown);
    }
  }

  /**
   * Finds and caches in cell 1 a static method of this class with type$0's shape, which is the
   * same shape as HZ; reflective failures are stored as the matching LinkageError.
   */
  private static MethodHandle handle$0() {
    Linkage$ linked = Linkage$.cells.get(1);
    if (linked == null) {
      try {
        linked =
            Linkage$.keep(1, MethodHandles.lookup().findStatic(ei.class, "", type$0()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(1, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type$0() {
    return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
  }

  private static MethodType type$1() {
    return MethodType.methodType(Short.class, new Class<?>[] {Short.TYPE});
  }

  private static final class Linkage$ {
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray(2);

    final Object value;

    final LinkageError error;


    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }


    /**
     * compareAndSet fills only an empty cell, so when two threads link at once the first result
     * wins and both return the stored entry.
     */
    static Linkage$ keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }


    /**
     * A stored error is thrown on each call, so a failed link fails the same way every time after.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }


    /**
     * Runs the bootstrap and accepts only a CallSite whose target type equals arguments[2], the
     * requested MethodType. Errors pass through as they are; any other throwable is wrapped in
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = (Object) bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }


    /**
     * Requires a bootstrap with at least two parameters and a Lookup first, then casts its result
     * to the class in arguments[2] by passing it through an identity handle.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return (Object) MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }


    /**
     * Turns a reflective exception into a LinkageError. A LinkageError cause is returned as is.
     * Otherwise IllegalAccess, NoSuchMethod and NoSuchField map to their Error forms, anything
     * else becomes IncompatibleClassChangeError, and the original cause is attached.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      LinkageError newError = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        newError = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        newError = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        newError = new NoSuchFieldError(thrown.getMessage());
      }
      newError.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return newError;
    }


    /**
     * Rethrows any throwable unwrapped: the cast to T is erased, so checked exceptions escape
     * undeclared, and the return type lets callers write throw pass(...).
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
