package org.a.a.c.registry;

import static java.lang.invoke.MethodHandles.lookup;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReferenceArray;

/** Helper class for dealing with futures and checked exceptions.
 */
public class FutureUtils {
    private FutureUtils() {
    }

    /** Converts an {@link ExecutionException} to a checked exception.
     *
     * @param cause the execution exception to convert.
     * @return the checked exception.
     */
    public static BatchException toCheckedException(ExecutionException cause) {
        if (cause == null || causeOf0(cause) == null) {
            return null;
        }
        rethrowIfUnchecked(cause);
        return new BatchException(messageOf1(cause), causeOf2(cause));
    }

    /** Converts an {@link ExecutionException} to an unchecked exception.
     *
     * @param cause the execution exception to convert.
     * @return the unchecked exception.
     */
    public static UncheckedException toUncheckedException(ExecutionException cause) {
        if (cause == null || causeOf3(cause) == null) {
            return null;
        }
        rethrowIfUnchecked(cause);
        return new UncheckedException(messageOf4(cause), causeOf5(cause));
    }

    /** Converts and throws an {@link ExecutionException} as a checked exception.
     *
     * @param cause the execution exception to convert.
     * @throws BatchException the thrown exception.
     */
    public static void throwChecked(ExecutionException cause) {
        try {
            BatchException ex = toCheckedException(cause);
            if (ex != null) {
                throw ex;
            }
        } catch (Throwable t) {
            // Rethrows without declaring the checked exception.
            throw sneakyThrow(t);
        }
    }

    /** Converts and throws an {@link ExecutionException} as an unchecked exception.
     *
     * @param cause the execution exception to convert.
     * @throws UncheckedException the thrown exception.
     */
    public static void throwUnchecked(ExecutionException cause) throws UncheckedException {
        UncheckedException ex = toUncheckedException(cause);
        if (ex != null) {
            throw ex;
        }
    }

    /** Check if the given throwable is an instance of checked exception, and returns it.
     *
     * @param cause the cause to test.
     * @return {@code cause}.
     */
    static Throwable checkCheckedThrowable(Throwable cause) {
        if (cause == null
                || cause instanceof RuntimeException
                || cause instanceof Error) {
            throw new IllegalArgumentException(toString0(appendTo0(appendTo8(new StringBuilder(),
                    Messages.get("")), cause)));
        }
        return cause;
    }

    /** Throws the given exception cause, if it is an instance of {@link RuntimeException} or {@link Error}.
     *
     * @param cause the execution exception whose cause is tested.
     */
    private static void rethrowIfUnchecked(ExecutionException cause) {
        if (causeOf9(cause) instanceof RuntimeException) {
            throw (RuntimeException) causeOf10(cause);
        }
        if (causeOf11(cause) instanceof Error) {
            throw (Error) causeOf12(cause);
        }
    }

    /** Invokes the {@code supplier} and returns its result.
     * A {@link BatchException} thrown by the supplier is propagated.
     *
     * @param <T> the type of the returned value.
     * @param supplier the supplier.
     * @return the result of the supplier, or {@code null} if there is no supplier.
     * @throws BatchException the checked exception that was thrown by the {@code supplier}.
     */
    public static <T> T getChecked(CheckedSupplier<T> supplier) throws BatchException {
        return supplier == null ? null : supplier.get();
    }

    /** Invokes the {@code supplier} and returns its result.
     * If the supplier throws a checked exception, then it is caught and wrapped into an {@link UncheckedException}.
     *
     * @param <T> the type of the returned value.
     * @param supplier the supplier.
     * @return the result of the supplier.
     */
    public static <T> T getUnchecked(CheckedSupplier<T> supplier) {
        try {
            return getChecked(supplier);
        } catch (BatchException e) {
            throw new UncheckedException(causeOf13(e));
        }
    }

    /** Put the given value in the map, if and only if the map has no value for the key.
     *
     * @param <K> the type of the keys.
     * @param <V> the type of the values.
     * @param map the map where the value is put.
     * @param key the key value.
     * @param value the value to put if there is no previous value.
     * @return the previous value, or {@code value} if there was none; {@code null} if there is no map.
     */
    public static <K, V> V putIfAbsentOrGet(ConcurrentMap<K, V> map, K key, V value) {
        if (map == null) {
            return null;
        }
        V previousValue = map.putIfAbsent(key, value);
        if (previousValue != null) {
            return previousValue;
        }
        return value;
    }

    /** Invokes the {@code supplier} and returns its result.
     * A {@link BatchException} thrown by the supplier is propagated.
     * The returned value is kept in map meaning that a second call with the same key will invoke the
     * supplier only for the first time.
     *
     * @param <K> the type of the keys.
     * @param <V> the type of the result of the supplier.
     * @param map the map where the supplied value must be saved in.
     * @param key the key of the initial value if computed from the {@code supplier}.
     * @param supplier the supplier.
     * @return the result of the supplier or the previous value of the given key inside {@code map}.
     * @throws BatchException the checked exception that was thrown by the {@code supplier}.
     */
    public static <K, V> V getOrComputeChecked(
            ConcurrentMap<K, V> map, K key, CheckedSupplier<V> supplier) throws BatchException {
        if (map != null && supplier != null) {
            V initialValue = map.get(key);
            if (initialValue == null) {
                return putIfAbsentOrGet(map, key, supplier.get());
            }
            return initialValue;
        }
        return null;
    }

    /** Invokes the {@code supplier} and returns its result.
     * If the supplier throws a checked exception, then it is caught and wrapped into an {@link UncheckedException}.
     * The returned value is kept in map meaning that a second call with the same key will invoke the
     * supplier only for the first time.
     *
     * @param <K> the type of the keys.
     * @param <V> the type of the result of the supplier.
     * @param map the map where the supplied value must be saved in.
     * @param key the key of the initial value if computed from the {@code supplier}.
     * @param supplier the supplier.
     * @return the result of the supplier or the previous value of the given key inside {@code map}.
     */
    public static <K, V> V getOrComputeUnchecked(
            ConcurrentMap<K, V> map, K key, CheckedSupplier<V> supplier) {
        try {
            return getOrComputeChecked(map, key, supplier);
        } catch (BatchException e) {
            throw new UncheckedException(causeOf14(e));
        }
    }

    /** Returns a {@link Future} that will always carry the given {@code result} value.
     *
     * @param <T> the type of the result.
     * @param result the result.
     * @return the future.
     */
    public static <T> Future<T> immediateFuture(T result) {
        return new ImmediateFuture<T>(result);
    }

/* Decodes the target from the name and descriptor string and links a constant call site to it. */
private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String params) {
    MethodHandle mh;
    try {
int[] g=new int[4];
{
    char[] array = name.toCharArray();
    // Copy the seed in an integer array, used as a vector
    g[0]=array[1] << 16 | array[0];
    g[1]=array[3] << 16 | array[2];
    g[2]=array[5] << 16 | array[4];
    g[3]=array[7] << 16 | array[6];
} int g1 = 0, g2 = 0, g3 = 0, g4 = 0;
{
    char[] array = params.toCharArray();
    for (int i = 0, length = array.length; i < length; i++) {
   if (i % 8 == 0) {
       // Advance the key stream every eight characters
       for (int j = 0; j <= 47; j++) {
     g2 += g1 + ( ( g1 << 6 ) ^ ( g1 >> 8 ) ) + (g[j%4] + j);
     g1 += g2 + ( ( g2 << 6 ) ^ ( g2 >> 8 ) ) + (g[j%4] + j);
     g4 += g3 + ( ( g3 << 6 ) ^ ( g3 >> 8 ) ) + (g[j%4] + j);
     g3 += g4 + ( ( g4 << 6 ) ^ ( g4 >> 8 ) ) + (g[j%4] + j);
              }
   }
   switch (i % 8) {
   case 0: array[i] = (char)( g1 >> 16 ^ array[i] ); break;
   case 1: array[i] = (char)( g2 ^ array[i] ); break;
   case 2: array[i] = (char)( g3 >> 16 ^ array[i] ); break;
   case 3: array[i] = (char)( g4 ^ array[i] ); break;
   case 4: array[i] = (char)( g1 >> 16 ^ array[i] ); break;
   case 5: array[i] = (char)( g2 ^ array[i] ); break;
   case 6: array[i] = (char)( g3 >> 16 ^ array[i] ); break;
   case 7: array[i] = (char)( g4 ^ array[i] ); break;
   }
    }
    Class<?> c = Class.forName( new String(array, 2, array[1]  ) );
    MethodHandle fin;
    switch (array[0]) {
    case 184: fin = lookup.findStatic(c, new String(array, 3+array[1], array[2+array[1]]), MethodType.fromMethodDescriptorString(new String(array, 3+array[1]+array[2+array[1]], array.length-(3+array[1]+array[2+array[1]])), FutureUtils.class.getClassLoader())); break;
    default: fin = lookup.findVirtual(c, new String(array, 3+array[1], array[2+array[1]]), MethodType.fromMethodDescriptorString(new String(array, 3+array[1]+array[2+array[1]], array.length-(3+array[1]+array[2+array[1]])), FutureUtils.class.getClassLoader())); break;
    }
mh=fin.asType(type);}
    } catch (Exception e) {
        throw new BootstrapMethodError();
    }
return new ConstantCallSite(mh);
}
private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T) t; }
private static Throwable causeOf0(Object ee) {
           CallSiteCache cache = org.a.a.c.registry.FutureUtils.CallSiteCache.cells.get(0);
           if (cache == null) {
               try {
                   cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), lookup(), "", throwableArgType(), ""), null);
               } catch (LinkageError e) {
                   cache = CallSiteCache.keep(0, null, e);
               }
           }
           try { return (Throwable) ((CallSite) cache.get()).getTarget().invokeExact(ee); }
           catch (Throwable e) { throw CallSiteCache.pass(e); }
       }

private static MethodHandle bootstrapHandle() {
    CallSiteCache cache = org.a.a.c.registry.FutureUtils.CallSiteCache.cells.get(1);
    if (cache == null) {
        try {
            cache = CallSiteCache.keep(1, lookup().findStatic(FutureUtils.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException e) {
            cache = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
        } catch (LinkageError e) {
            cache = CallSiteCache.keep(1, null, e);
        }
    }
    return (MethodHandle) cache.get();
}
private static MethodType bootstrapType() {
       return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
   }
private static MethodType throwableArgType() {
       return MethodType.methodType(Throwable.class, new Class[]{Object.class});
   }
private static String messageOf1(Object arg0) {
           CallSiteCache cache = org.a.a.c.registry.FutureUtils.CallSiteCache.cells.get(2);
           if (cache == null) {
               try {
                   cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), lookup(), "", stringArgType(), ""), null);
               } catch (LinkageError e) {
                   cache = CallSiteCache.keep(2, null, e);
               }
           }
           try { return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0); }
           catch (Throwable e) { throw CallSiteCache.pass(e); }
       }
private static MethodType stringArgType() {
       return MethodType.methodType(String.class, new Class[]{Object.class});
   }
private static Throwable causeOf2(Object ee) {
           CallSiteCache cache = org.a.a.c.registry.FutureUtils.CallSiteCache.cells.get(3);
           if (cache == null) {
               try {
                   cache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), lookup(), "", throwableArgType(), ""), null);
               } catch (LinkageError e) {
                   cache = CallSiteCache.keep(3, null, e);
               }
           }
           try { return (Throwable) ((CallSite) cache.get()).getTarget().invokeExact(ee); }
           catch (Throwable e) { throw CallSiteCache.pass(e); }
       }
private static Throwable causeOf3(Object ee) {
           CallSiteCache cache = org.a.a.c.registry.FutureUtils.CallSiteCache.cells.get(4);
           if (cache == null) {
               try {
                   cache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), lookup(), "", throwableArgType(), ""), null);
               } catch (LinkageError e) {
                   cache = CallSiteCache.keep(4, null, e);
               }
           }
           try { return (Throwable) ((CallSite) cache.get()).getTarget().invokeExact(ee); }
           catch (Throwable e) { throw CallSiteCache.pass(e); }
       }
private static String messageOf4(Object arg0) {
           CallSiteCache cache = org.a.a.c.registry.FutureUtils.CallSiteCache.cells.get(5);
           if (cache == null) {
               try {
                   cache = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), lookup(), "", stringArgType(), ""), null);
               } catch (LinkageError e) {
                   cache = CallSiteCache.keep(5, null, e);
               }
           }
           try { return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0); }
           catch (Throwable e) { throw CallSiteCache.pass(e); }
       }
private static Throwable causeOf5(Object ee) {
           CallSiteCache cache = org.a.a.c.registry.FutureUtils.CallSiteCache.cells.get(6);
           if (cache == null) {
               try {
                   cache = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), lookup(), "", throwableArgType(), ""), null);
               } catch (LinkageError e) {
                   cache = CallSiteCache.keep(6, null, e);
               }
           }
           try { return (Throwable) ((CallSite) cache.get()).getTarget().invokeExact(ee); }
           catch (Throwable e) { throw CallSiteCache.pass(e); }
       }
private static String toString0(Object arg0) {
           CallSiteCache cache = org.a.a.c.registry.FutureUtils.CallSiteCache.cells.get(7);
           if (cache == null) {
               try {
                   cache = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), lookup(), "", stringArgType(), ""), null);
               } catch (LinkageError e) {
                   cache = CallSiteCache.keep(7, null, e);
               }
           }
           try { return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0); }
           catch (Throwable e) { throw CallSiteCache.pass(e); }
       }
private static StringBuilder appendTo0(Object arg0, Object arg1) {
           CallSiteCache cache = org.a.a.c.registry.FutureUtils.CallSiteCache.cells.get(8);
           if (cache == null) {
               try {
                   cache = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), lookup(), "", appendType(), ""), null);
               } catch (LinkageError e) {
                   cache = CallSiteCache.keep(8, null, e);
               }
           }
           try { return (StringBuilder) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1); }
           catch (Throwable e) { throw CallSiteCache.pass(e); }
       }
private static MethodType appendType() {
       return MethodType.methodType(StringBuilder.class, new Class[]{Object.class, Object.class});
   }
private static StringBuilder appendTo8(Object arg0, Object arg1) {
           CallSiteCache cache = org.a.a.c.registry.FutureUtils.CallSiteCache.cells.get(9);
           if (cache == null) {
               try {
                   cache = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), lookup(), "", appendType(), ""), null);
               } catch (LinkageError e) {
                   cache = CallSiteCache.keep(9, null, e);
               }
           }
           try { return (StringBuilder) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1); }
           catch (Throwable e) { throw CallSiteCache.pass(e); }
       }
private static Throwable causeOf9(Object ee) {
           CallSiteCache cache = org.a.a.c.registry.FutureUtils.CallSiteCache.cells.get(10);
           if (cache == null) {
               try {
                   cache = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), lookup(), "", throwableArgType(), ""), null);
               } catch (LinkageError e) {
                   cache = CallSiteCache.keep(10, null, e);
               }
           }
           try { return (Throwable) ((CallSite) cache.get()).getTarget().invokeExact(ee); }
           catch (Throwable e) { throw CallSiteCache.pass(e); }
       }
private static Throwable causeOf10(Object ee) {
           CallSiteCache cache = org.a.a.c.registry.FutureUtils.CallSiteCache.cells.get(11);
           if (cache == null) {
               try {
                   cache = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(), lookup(), "", throwableArgType(), ""), null);
               } catch (LinkageError e) {
                   cache = CallSiteCache.keep(11, null, e);
               }
           }
           try { return (Throwable) ((CallSite) cache.get()).getTarget().invokeExact(ee); }
           catch (Throwable e) { throw CallSiteCache.pass(e); }
       }
private static Throwable causeOf11(Object ee) {
           CallSiteCache cache = org.a.a.c.registry.FutureUtils.CallSiteCache.cells.get(12);
           if (cache == null) {
               try {
                   cache = CallSiteCache.keep(12, CallSiteCache.site(bootstrapHandle(), lookup(), "", throwableArgType(), ""), null);
               } catch (LinkageError e) {
                   cache = CallSiteCache.keep(12, null, e);
               }
           }
           try { return (Throwable) ((CallSite) cache.get()).getTarget().invokeExact(ee); }
           catch (Throwable e) { throw CallSiteCache.pass(e); }
       }
private static Throwable causeOf12(Object ee) {
           CallSiteCache cache = org.a.a.c.registry.FutureUtils.CallSiteCache.cells.get(13);
           if (cache == null) {
               try {
                   cache = CallSiteCache.keep(13, CallSiteCache.site(bootstrapHandle(), lookup(), "", throwableArgType(), ""), null);
               } catch (LinkageError e) {
                   cache = CallSiteCache.keep(13, null, e);
               }
           }
           try { return (Throwable) ((CallSite) cache.get()).getTarget().invokeExact(ee); }
           catch (Throwable e) { throw CallSiteCache.pass(e); }
       }
private static Throwable causeOf13(Object ee) {
           CallSiteCache cache = org.a.a.c.registry.FutureUtils.CallSiteCache.cells.get(14);
           if (cache == null) {
               try {
                   cache = CallSiteCache.keep(14, CallSiteCache.site(bootstrapHandle(), lookup(), "", throwableArgType(), ""), null);
               } catch (LinkageError e) {
                   cache = CallSiteCache.keep(14, null, e);
               }
           }
           try { return (Throwable) ((CallSite) cache.get()).getTarget().invokeExact(ee); }
           catch (Throwable e) { throw CallSiteCache.pass(e); }
       }
private static Throwable causeOf14(Object ee) {
           CallSiteCache cache = org.a.a.c.registry.FutureUtils.CallSiteCache.cells.get(15);
           if (cache == null) {
               try {
                   cache = CallSiteCache.keep(15, CallSiteCache.site(bootstrapHandle(), lookup(), "", throwableArgType(), ""), null);
               } catch (LinkageError e) {
                   cache = CallSiteCache.keep(15, null, e);
               }
           }
           try { return (Throwable) ((CallSite) cache.get()).getTarget().invokeExact(ee); }
           catch (Throwable e) { throw CallSiteCache.pass(e); }
       }
private static final class CallSiteCache {
           static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(16);
           final Object value;
           final LinkageError error;
           CallSiteCache(Object v, LinkageError e) { value = v; error = e; }
           static CallSiteCache keep(int i, Object v, LinkageError e) {
               cells.compareAndSet(i, null, new CallSiteCache(v, e));
               return cells.get(i);
           }
           Object get() { if (error != null) throw error; return value; }
           static Object site(MethodHandle handle, Object... args) {
               try {
                   Object callSite = handle.invokeWithArguments(args);
                   if (!(callSite instanceof CallSite)) throw new ClassCastException();
                   if (!((CallSite) callSite).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                   return callSite;
               } catch (Error e) {
                   throw e;
               } catch (Throwable e) {
                   throw new BootstrapMethodError(e);
               }
           }
           static Object constant(MethodHandle handle, Object... args) {
               try {
                   if (handle.type().parameterCount() < 2 ||
                           handle.type().parameterType(0) != Lookup.class)
                       throw new BootstrapMethodError();
                   return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
               } catch (Error e) {
                   throw e;
               } catch (Throwable e) {
                   throw new BootstrapMethodError(e);
               }
           }
           static LinkageError failure(ReflectiveOperationException e) {
               if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
               LinkageError err = new IncompatibleClassChangeError(e.getMessage());
               if (e instanceof IllegalAccessException) err = new IllegalAccessError(e.getMessage());
               if (e instanceof NoSuchMethodException) err = new NoSuchMethodError(e.getMessage());
               if (e instanceof NoSuchFieldException) err = new NoSuchFieldError(e.getMessage());
               err.initCause(e.getCause() == null ? e : e.getCause());
               return err;
           }
           static <T extends Throwable> RuntimeException pass(Throwable e) throws T { throw (T) e; }
       } 
}
