/*
 * Presents the entries of the map held by a ByteDoubleMapAdapter as a java.util Set of
 * Map.Entry<Byte, Double>, where lookups, clearing and removal all act on that adapter. Except
 * size, which reads adapter.map directly, and removal, which calls adapter.map.i_ after unboxing,
 * every adapter operation runs through a private invoker that lazily links a call site on first
 * use. Each invoker keeps its linked site, or the error raised while linking it, in a fixed cell
 * of CallSiteLinker.cells, so linking happens at most once per cell. The bootstrap method turns
 * its encoded constant, keyed by the call name, into a class, a method name and a descriptor, then
 * adapts the handle it finds to the caller's method type.
 */
package gnu.trove.charshort;

import gnu.trove.a.k;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ByteDoubleMap extends AbstractSet {
  /**
   * Backing adapter shared by every operation of this set; the set holds no entries of its own.
   */
  public final ByteDoubleMapAdapter adapter;

  ByteDoubleMap(ByteDoubleMapAdapter adapter) {
    this.adapter =  adapter;
  }

  @Override
  public int size() {
    return adapter.map.size();
  }

  @Override
  public boolean isEmpty() {
    // Runs through the call site in cell 0, with the adapter as its only argument.
    return invokeIsEmpty(adapter);
  }

  @Override
  public boolean contains(Object o) {
    // A null argument or any non-entry object fails the instanceof test, so it is reported absent
    // without touching the adapter.
    if (o instanceof Map.Entry) {
      Object k = (((Map.Entry<?, ?>) o).getKey());
      Object v = (((Map.Entry<?, ?>) o).getValue());
      // Key presence is tested first so that a missing key, whose lookup may yield null, is not
      // taken as matching an entry whose value is null.
      return invokeContainsKey(adapter, k) && java.util.Objects.equals(invokeGet(adapter, k), v);
    } else {
      return false;
    }
  }

  @Override
  public Iterator<Map.Entry<Byte, Double>> iterator() {
    return new k(this);
  }

  public boolean add(Map.Entry<Byte, Double> entry) {
    // The set is a view over the adapter, so adding entries is refused.
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean remove(Object o) {
    boolean modified = false;
    // Removal happens only when both key and value match; an entry whose key is present but whose
    // value differs leaves the map unchanged and returns false.
    if (contains(o)) {
      //noinspection unchecked
      Byte key = ((Map.Entry<Byte, Object>) o).getKey();
      // The boxed key is turned into a primitive byte through cell 5 before being passed to i_.
      adapter.map.i_(invokeUnboxKey(adapter,key));
      modified = true;
    }
    return modified;
  }

  @Override
  public boolean addAll(Collection c) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void clear() {
    // Runs through the call site in cell 6.
    invokeClear(adapter);
  }

  @Override
  public boolean add(Object o) {
    // A non-entry argument fails this cast with ClassCastException; an entry reaches the overload
    // that throws UnsupportedOperationException.
    return add((Map.Entry) o);
  }

  // Decodes the target class, name and descriptor from the constant and links a call site to it.
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type,
      String constant) {
    Exception exception = null;
    MethodHandle handle;
    int state = 0;
    // The loop body runs at most once: state becomes 2 before any work, so after a caught failure
    // the continue leaves the loop and a BootstrapMethodError is thrown.
    while (state == 0) {
      try {
        state = 2;
        int rounds = 48, update0 = 0, sum1 = 0, update1 = 0, sum2 = 0;
        int[] key = new int[4];
        char[] seed = name.toCharArray();
        // The key is built from the first eight chars of the name, two per int with the
        // odd-indexed char in the upper half; chars 0x41 and 0x42 give key[0] = 0x00420041.
        key[0] = seed[1] << 16 | seed[0];
        key[1] = seed[3] << 16 | seed[2];
        key[2] = seed[5] << 16 | seed[4];
        key[3] = seed[7] << 16 | seed[6];
        char[] data = constant.toCharArray();
        for (int index = 0, length = data.length; index < length; index++) {
          // Before each block of eight chars, 48 mixing rounds advance the four state words; the
          // state carries over, so each block is combined with new values.
          if (index % 8 == 0) for (int round = 0; round <= rounds - 1; round++) {
            sum1 += update0 + ((update0 << 6) ^ (update0 >> 8)) + (key[round % 4] + round);
            update0 += sum1 + ((sum1 << 6) ^ (sum1 >> 8)) + (key[round % 4] + round);
            sum2 += update1 + ((update1 << 6) ^ (update1 >> 8)) + (key[round % 4] + round);
            update1 += sum2 + ((sum2 << 6) ^ (sum2 >> 8)) + (key[round % 4] + round);
          }
          // Each position XORs with one state word, and the char cast keeps only 16 bits: the
          // update words contribute their bits 16 to 31, the sum words their low 16 bits.
          switch (index % 8) {
          case 0:
            data[index] = (char) (data[index] ^ (update0 >> 16));
            break;
          case 1:
            data[index] = (char) (data[index] ^ sum1);
            break;
          case 2:
            data[index] = (char) (data[index] ^ (update1 >> 16));
            break;
          case 3:
            data[index] = (char) (data[index] ^ sum2);
            break;
          case 4:
            data[index] = (char) (data[index] ^ (update0 >> 16));
            break;
          case 5:
            data[index] = (char) (data[index] ^ sum1);
            break;
          case 6:
            data[index] = (char) (data[index] ^ (update1 >> 16));
            break;
          case 7:
            data[index] = (char) (data[index] ^ sum2);
            break;
          }
        }
        // Layout after decoding: data[0] marks the kind, data[1] gives the class-name length and
        // the name starts at index 2. With data[1] = 5, the name fills 2 to 6, index 7 holds the
        // method-name length, that name starts at 8, and a length of 3 puts the descriptor at 11
        // through the end.
        Class<?> receiver = Class.forName(new String(data, 2, data[1]));
        // One marker value resolves a static method; any other resolves a virtual one, which adds
        // the receiver as the first parameter.
        switch (data[0]) {
        case '¸':
          handle = lookup.findStatic(receiver,
              new String(data, data[1] + 3, data[data[1] + 2]),
              MethodType.fromMethodDescriptorString(new String(data,
                  data[1] + data[data[1] + 2] + 3,
                  data.length - (data[1] + data[data[1] + 2] + 3)),
                  ByteDoubleMap.class.getClassLoader()));
          break;
        default:
          handle = lookup.findVirtual(receiver,
              new String(data, data[1] + 3, data[data[1] + 2]),
              MethodType.fromMethodDescriptorString(new String(data,
                  data[1] + data[data[1] + 2] + 3, data.length -
                  (data[1] + data[data[1] + 2] + 3)), ByteDoubleMap.class.getClassLoader()))
                  ;
          break;
        }
        // Adapts the found handle to the site's declared type; an incompatible type throws
        // WrongMethodTypeException, which the catch turns into the BootstrapMethodError below.
        handle = handle.asType(type);
      } catch (Exception caught) {
        exception = caught;
        continue;
      }
      return new ConstantCallSite(handle);
    }
    Exception lastFailure = exception;
    throw new BootstrapMethodError();
  }

  private static boolean invokeIsEmpty(Object object) {
    // The first caller links the site; a LinkageError is cached as well, so later calls rethrow it
    // instead of relinking.
    CallSiteLinker linker = CallSiteLinker.cells.get(0);
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep(0,
            CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                "", isEmptyType(), ""), null);
      } catch (LinkageError e) {
        linker = CallSiteLinker.keep(0, null, e);
      }
    }
    try {
      // invokeExact needs the exact (Object)boolean type, which the boolean cast and the single
      // Object argument supply.
      return (boolean) ((CallSite) linker.get()).getTarget().invokeExact(object);
    } catch (Throwable throwable) {
      // pass rethrows the throwable unchanged, checked or not, so the target's exceptions reach
      // the caller as they are.
      throw CallSiteLinker.pass(throwable);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 holds the bootstrap handle that every other cell's linking passes to site; a
    // reflective lookup failure is stored as the matching LinkageError.
    CallSiteLinker linker = CallSiteLinker.cells.get(1);
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep(1,
            MethodHandles.lookup().findStatic(ByteDoubleMap.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linker =
            CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
      } catch (LinkageError e) {
        linker = CallSiteLinker.keep(1, null, e);
      }
    }
    return (MethodHandle) linker.get();
  }

  private static MethodType bootstrapType() {
    // Matches bootstrap's parameters (Lookup, String, MethodType, String) and its Object return.
    return MethodType.methodType(Object.class,
        new Class<?>[]{MethodHandles.Lookup.class, String.class,
            MethodType.class,
            String.class});
  }

  private static MethodType isEmptyType() {
    return MethodType.methodType(boolean.class, new Class<?>[]{Object.class});
  }

  private static boolean invokeContainsKey(Object object, Object key) {
    // Cell 2 is linked with the (Object, Object)boolean type, taking the adapter and the key.
    CallSiteLinker linker = CallSiteLinker.cells.get(2);
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep(2,
            CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                "", twoObjectsToBooleanType(), ""), null);
      } catch (LinkageError e) {
        linker = CallSiteLinker.keep(2, null, e);
      }
    }
    try {
      return (boolean) ((CallSite) linker.get()).getTarget().invokeExact(object, key);
    } catch (Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  private static MethodType twoObjectsToBooleanType() {
    return MethodType.methodType(boolean.class,
        new Class<?>[]{Object.class, Object.class});
  }

  private static boolean invokeValueEquals(Object v1, Object v2) {
    // Shares the type of cell 2 but has its own cell, so it links separately and may reach a
    // different target.
    CallSiteLinker linker = CallSiteLinker.cells.get(3);
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep(3,
            CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                "", twoObjectsToBooleanType(), ""), null);
      } catch (LinkageError e) {
        linker = CallSiteLinker.keep(3, null, e);
      }
    }
    try {
      return (boolean) ((CallSite) linker.get()).getTarget().invokeExact(v1, v2);
    } catch (Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  private static Double invokeGet(Object object, Object key) {
    CallSiteLinker linker = CallSiteLinker.cells.get(4);
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep(4,
            CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                "", getType(), ""), null);
      } catch (LinkageError e) {
        linker = CallSiteLinker.keep(4, null, e);
      }
    }
    try {
      // The Double cast must match getType's return type, or invokeExact throws
      // WrongMethodTypeException.
      return (Double) ((CallSite) linker.get()).getTarget().invokeExact(object, key);
    } catch (Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  private static MethodType getType() {
    return MethodType.methodType(Double.class, new Class<?>[]{Object.class, Object.class});
  }

  private static byte invokeUnboxKey(Object object, Object key) {
    CallSiteLinker linker = CallSiteLinker.cells.get(5);
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep(5,
            CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                "", unboxKeyType(), ""), null);
      } catch (LinkageError e) {
        linker = CallSiteLinker.keep(5, null, e);
      }
    }
    try {
      // The byte cast matches unboxKeyType, so the target returns a primitive byte.
      return (byte) ((CallSite) linker.get()).getTarget().invokeExact(object, key);
    } catch (Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  private static MethodType unboxKeyType() {
    return MethodType.methodType(byte.class, new Class<?>[]{Object.class, Object.class});
  }

  private static void invokeClear(Object object) {
    CallSiteLinker linker = CallSiteLinker.cells.get(6);
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep(6,
            CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                "", clearType(), ""), null);
      } catch (LinkageError e) {
        linker = CallSiteLinker.keep(6, null, e);
      }
    }
    // The call has no cast because clearType returns void, which invokeExact requires here.
    try {
      ((CallSite) linker.get()).getTarget().invokeExact(object);
    } catch (Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  private static MethodType clearType() {
    return MethodType.methodType(void.class, new Class<?>[]{Object.class});
  }

  // Caches each linked call site, or the error raised while linking it, once per cell.
  private static final class CallSiteLinker {
    /**
     * Seven cells, indexed 0 to 6, one for each invoker and one for the bootstrap handle.
     */
    final static AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(7);

    final LinkageError error;
    final Object value;

    CallSiteLinker(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinker keep(int cell, Object value, LinkageError error) {
      // compareAndSet lets only the first writer store; a losing thread's result is dropped and
      // the stored one is returned, so racing threads share one outcome.
      cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        // A cached linkage failure is rethrown on every use.
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object site = bootstrap.invokeWithArguments(arguments);
        // arguments[2] is the MethodType the invokers pass, so the linked target must have exactly
        // the caller's type.
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error e) {
        // Errors, including BootstrapMethodError from bootstrap, pass through; any other throwable
        // is wrapped in BootstrapMethodError.
        throw e;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // Requires at least two parameters with Lookup first, then passes the bootstrap result
        // through identity on arguments[2], which must be a Class.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError cause is returned as it is; otherwise the exception type picks the error,
      // with IncompatibleClassChangeError for any type not listed.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        error = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(e.getMessage());
      }
      // The new error's cause is the original cause if there is one, otherwise the exception
      // itself.
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable>RuntimeException pass(Throwable throwable) throws T {
      // The cast to T is erased, so any throwable, checked ones included, is thrown without being
      // declared; the RuntimeException return type only lets callers write throw pass(t).
      throw (T) throwable;
    }

  }

}
