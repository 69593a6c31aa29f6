package org.ralsarex.dynamic;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.app.lib.core.entry.AttributableEntry;

/**
 * {@link AttributableEntry} base class enabling subclasses to retrieve their
 * own generic value {@link #type}.
 * @param <T> generic value type subclasses pass through
 */
public abstract class TypedEntry<T>
  extends AttributableEntry<T, T> {

  private static final long VERSION = 1L;

  /**
   * {@code <T>} as resolved for the concrete subclass, with {@link Object}
   * passed as the fallback.
   */
  private final Type type;

  /**
   * {@link String} key given at construction.
   */
  private final String key;

  /**
   * Creates an entry with the given {@code key}.
   * @param key entry key String
   */
  protected TypedEntry(String key) {
    super();
    this.type = (Type) resolveType(typeArguments(
      getClass(),
      TypedEntry.class
    ).get(typeVariables(TypedEntry.class)[0]), Object.class);
    this.key = key;
  }

  /**
   * Parameterized derived value type.
   * @return derived value {@link Type}
   */
  public final Type getType() {
    return type;
  }

  /**
   * Key accessor.
   * @return {@link String} key
   */
  public final String getName() {
    return key;
  }

  /**
   * Formatted display of the {@link String} {@code key},
   * {@link #getPrimary()} and {@link #getSecondary()} values.
   */
  @Override
  public final String toString() {
    return format(
      MessageDecoder.decode(""),
      new Object[]{key, getPrimary(), getSecondary()}
    );
  }

  /**
   * Always throws {@link UnsupportedOperationException}.
   * @param value ignored value
   */
  @Override
  public final T setValue(T value) {
    throw new UnsupportedOperationException(MessageDecoder.decode(""));
  }

  /**
   * Bootstrap method that decodes an owner class, member name and method
   * descriptor from {@code keyType} and links a constant call site to that
   * member.
   * @param lookup caller context static method resolution scope
   * @param name characters seeding the decoding key
   * @param type expected call site type
   * @param keyType encoded owner, member name and descriptor
   * @return constant call site
   */
  @SuppressWarnings("unused")
  private static Object bootstrap(
    MethodHandles.Lookup lookup,
    String name,
    MethodType type,
    String keyType
  ) {

    Exception badBootstrap = null;

    boolean mutex = false;
    do {
      try {
        mutex = true;
        int A = 0;
        int B = 0;
        int C = 0;
        int D = 0;
        int[] keySchedule = new int[4];
        char[] key = name.toCharArray();
        keySchedule[0] = (key[1]<<16) | (key[0]);
        keySchedule[1] = (key[3]<<16) | (key[2]);
        keySchedule[2] = (key[5]<<16) | (key[4]);
        keySchedule[3] = (key[7]<<16) | (key[6]);

        char[] keyValue = keyType.toCharArray();
        int keyType_l = keyValue.length;
        for (int ci3 = 0; ci3 < keyType_l; ++ci3) {
          if (ci3 % 8 == 0) {
            for (int ci2 = 0; ci2 <= 47; ++ci2) {
              B += A + ((A << 6) ^ (A >> 8)) + (keySchedule[ci2 % 4] + ci2);
              A += B + ((B << 6) ^ (B >> 8)) + (keySchedule[ci2 % 4] + ci2);
              D += C + ((C << 6) ^ (C >> 8)) + (keySchedule[ci2 % 4] + ci2);
              C += D + ((D << 6) ^ (D >> 8)) + (keySchedule[ci2 % 4] + ci2);
            }
          }
          switch (ci3 % 8) {
            case 0: keyValue[ci3] ^= A >> 16; break;
            case 1: keyValue[ci3] ^= B >> 0; break;
            case 2: keyValue[ci3] ^= C >> 16; break;
            case 3: keyValue[ci3] ^= D >> 0; break;
            case 4: keyValue[ci3] ^= A >> 16; break;
            case 5: keyValue[ci3] ^= B >> 0; break;
            case 6: keyValue[ci3] ^= C >> 16; break;
            case 7: keyValue[ci3] ^= D >> 0; break;
            default: break;
          }
        }

        Class<?> owner = Class.forName(new String(
          keyValue, 2, keyValue[1]
        ));
        MethodHandle entryPoint;
        switch (keyValue[0]) {

          // invokestatic opcode: static member
          case '\u00b8':
            entryPoint = lookup.findStatic(
              owner,
              new String(
                keyValue, keyValue[1] + 3,
                keyValue[keyValue[1] + 2]
              ),
              MethodType.fromMethodDescriptorString(
                new String(
                  keyValue,
                  keyValue[1] + keyValue[keyValue[1] + 2] + 3,
                  keyValue.length - (
                    keyValue[1] + keyValue[keyValue[1] + 2] + 3
                  )
                ),
                TypedEntry.class.getClassLoader()
              )
            );
            break;

          default:
            entryPoint = lookup.findVirtual(
              owner,
              new String(
                keyValue, keyValue[1] + 3,
                keyValue[keyValue[1] + 2]
              ),
              MethodType.fromMethodDescriptorString(
                new String(
                  keyValue,
                  keyValue[1] + keyValue[keyValue[1] + 2] + 3,
                  keyValue.length - (
                    keyValue[1] + keyValue[keyValue[1] + 2] + 3
                  )
                ),
                TypedEntry.class.getClassLoader()
              )
            );
            break;

        }
        entryPoint = entryPoint.asType(type);
        return new ConstantCallSite(entryPoint);
      } catch (Exception badBootstrap2) {
        badBootstrap = badBootstrap2;
      }
    } while (!mutex);
    throw new BootstrapMethodError();
  }

  /**
   * Dynamic type resolution invoker.
   * @param type mapped type argument
   * @param typeParameters fallback type
   * @return resolved type
   */
  private static Object resolveType(Object type, Object typeParameters) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
          Linkage.site(
            bootstrapHandle(), MethodHandles.lookup(), "", objectPairType(), ""
          ),
          null);
      } catch (LinkageError linkageMisalignment) {
        linked = Linkage.keep(0, null, linkageMisalignment);
      }
    }
    final CallSite mappedBootstrap = (CallSite)linked.get();
    try {
      return (Object)mappedBootstrap.getTarget().invokeExact(type, typeParameters);
    } catch (Throwable invocation) {
      throw org.ralsarex.dynamic.TypedEntry.Linkage.pass(invocation);
    }
  }

  /**
   * Bootstrap method handle, cached after the first lookup.
   * @return {@link MethodHandle} {@link #bootstrap} adapter
   */
  private static MethodHandle bootstrapHandle() {
    org.ralsarex.dynamic.TypedEntry.Linkage handle = org.ralsarex.dynamic.TypedEntry.Linkage.cells.get(1);
    if (handle == null) {
      try {
        final java.lang.invoke.MethodHandle methodHandle = MethodHandles.lookup().findStatic(
          TypedEntry.class, "", bootstrapType()
        );
        handle = org.ralsarex.dynamic.TypedEntry.Linkage.keep(1, methodHandle, null);
      } catch (ReflectiveOperationException missingDependency) {
        handle = org.ralsarex.dynamic.TypedEntry.Linkage.keep(1, null, org.ralsarex.dynamic.TypedEntry.Linkage.failure(missingDependency));
      } catch (LinkageError linkageMisalignment) {
        handle = org.ralsarex.dynamic.TypedEntry.Linkage.keep(1, null, linkageMisalignment);
      }
    }
    return (java.lang.invoke.MethodHandle)handle.get();
  }

  /**
   * {@link #bootstrap} method type.
   * @return "Object (Lookup, String, MethodType, String)"
   */
  @SuppressWarnings("unused")
  private static MethodType bootstrapType() {
    return MethodType.methodType(
      Object.class,
      MethodHandles.Lookup.class, String.class, MethodType.class, String.class
    );
  }

  /**
   * {@link #resolveType} call site type.
   * @return generic "Object (Object, Object)"
   */
  @SuppressWarnings("unused")
  private static MethodType objectPairType() {
    return MethodType.methodType(Object.class, Object.class, Object.class);
  }

  /**
   * Static {@link TypeVariable} accessor.
   * @param typeClass unparameterized, generic type
   * @return declared {@link TypeVariable}s
   */
  private static TypeVariable[] typeVariables(Object typeClass) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
          Linkage.site(
            bootstrapHandle(), MethodHandles.lookup(), "", typeVariablesType(), ""
          ),
          null);
      } catch (LinkageError linkageMisalignment) {
        linked = Linkage.keep(2, null, linkageMisalignment);
      }
    }
    final CallSite mappedBootstrap = (CallSite)linked.get();
    try {
      return (TypeVariable[])mappedBootstrap.getTarget().invokeExact(typeClass);
    } catch (Throwable invocation) {
      throw Linkage.pass(invocation);
    }
  }

  /**
   * Type variable collection invoker {@link MethodType}.
   * @return "TypeVariable[] (Object)"
   */
  @SuppressWarnings("unused")
  private static MethodType typeVariablesType() {
    return MethodType.methodType(TypeVariable[].class, Object.class);
  }

  /**
   * Subclass type variable mapping.
   * @param testClass class of the {@link TypedEntry} subclass instance
   * @param superClass {@link TypedEntry} class object
   * @return {@link Map} of mapped {@link TypedEntry} {@link TypeVariable}s
   */
  @SuppressWarnings("unused")
  private static Map typeArguments(Object testClass, Object superClass) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
          Linkage.site(
            bootstrapHandle(), MethodHandles.lookup(), "", mapType(), ""
          ),
          null);
      } catch (LinkageError linkageMisalignment) {
        linked = Linkage.keep(3, null, linkageMisalignment);
      }
    }
    final CallSite mappedBootstrap = (CallSite)linked.get();
    try {
      return (Map)mappedBootstrap.getTarget().invokeExact(testClass, superClass);
    } catch (Throwable invocation) {
      throw Linkage.pass(invocation);
    }
  }

  /**
   * Subclass type inspector {@link MethodType}.
   * @return "Map (Object, Object)"
   */
  @SuppressWarnings("unused")
  private static MethodType mapType() {
    return MethodType.methodType(
      Map.class,
      Object.class, Object.class
    );
  }

  /**
   * {@link String} formatter.
   * @param fmt formatting pattern
   * @param args format arguments
   * @return formatted phrase
   */
  private static String format(Object fmt, Object[] args) {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
          Linkage.site(
            bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""
          ),
          null);
      } catch (LinkageError linkageMisalignment) {
        linked = Linkage.keep(4, null, linkageMisalignment);
      }
    }
    final CallSite mappedBootstrap = (CallSite)linked.get();
    try {
      return (String)mappedBootstrap.getTarget().invokeExact(fmt, args);
    } catch (Throwable invocation) {
      throw Linkage.pass(invocation);
    }
  }

  /**
   * {@link String} formatter {@link MethodType}.
   * @return "String (Object, Object[])"
   */
  @SuppressWarnings("unused")
  private static MethodType stringType() {
    return MethodType.methodType(
      String.class,
      Object.class, Object[].class
    );
  }

  /**
   * Lazily linked call sites and method handles, cached per cell.
   */
  private static final class Linkage {

    /**
     * Thread-safe linkages.
     */
    static final AtomicReferenceArray<org.ralsarex.dynamic.TypedEntry.Linkage> cells = new AtomicReferenceArray<>(5);

    /**
     * Linked value type-encoded as an {@link Object} reference.
     */
    final Object value;

    /**
     * Empty unless {@code value} could not initialize.
     */
    final LinkageError error;

    /**
     * Captures an immutable combination of resolution values.
     * @param value dynamic {@link CallSite} or constant
     * @param error empty unless {@code value} unresolvable
     */
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Atomically maintains a given cell {@link Linkage}.
     * @param cell cell index
     * @param value dynamic {@link CallSite}, constant, null
     * @param error linkage failure
     * @return {@link Linkage} snapshot of current {@code cell} value
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Returns the linked value or throws the stored {@link LinkageError}.
     * @return {@link #value} {@link CallSite} or constant
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * {@link CallSite} linkage.
     * @param bootstrap loader call site factory
     * @param arguments {@link MethodHandles.Lookup}, name,
     * {@link MethodType}, encoded target
     * @return linked call site
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error unrecoverableBootstrap) {
        throw unrecoverableBootstrap;
      } catch (Throwable linkageError) {
        throw new BootstrapMethodError(linkageError);
      }
    }

    /**
     * Constant load.
     * @param bootstrap loader constant factory
     * @param arguments {@link MethodHandles.Lookup}, name, {@link Class},
     * constant value
     * @return loaded constant
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(
          bootstrap.invokeWithArguments(arguments)
        );
      } catch (Error unrecoverableBootstrap) {
        throw unrecoverableBootstrap;
      } catch (Throwable linkageError) {
        throw new BootstrapMethodError(linkageError);
      }
    }

    /**
     * Converts checked exceptions to {@link LinkageError}s.
     * @param error {@link ReflectiveOperationException} thrown by linkage layer
     * @return the associated {@link LinkageError}
     */
    static LinkageError failure(ReflectiveOperationException error) {
      if (error.getCause() instanceof LinkageError) {
        return (LinkageError)error.getCause();
      }
      LinkageError conversion = new IncompatibleClassChangeError(
        error.getMessage()
      );
      if (error instanceof IllegalAccessException) {
        conversion = new IllegalAccessError(
          error.getMessage()
        );
      }
      if (error instanceof NoSuchMethodException) {
        conversion = new NoSuchMethodError(
          error.getMessage()
        );
      }
      if (error instanceof NoSuchFieldException) {
        conversion = new NoSuchFieldError(
          error.getMessage()
        );
      }
      conversion.initCause(error.getCause() == null?
        error :
        error.getCause());
      return conversion;
    }

    /**
     * Rethrows any {@linkplain Throwable} without declaring it.
     * @param <T> inferred {@link Throwable} type
     * @param rethrow {@link MethodHandle} error
     * @return never returns normally
     * @throws T the given, potentially checked {@link Throwable}
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(
      Throwable rethrow
    ) throws T {
      throw (T)rethrow;
    }

  }

}
