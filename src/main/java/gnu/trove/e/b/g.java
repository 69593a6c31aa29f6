package gnu.trove.e.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Procedure that records whether any visited char is contained in the given collection.
 */
class g implements gnu.trove.g.q {

  final e b;
  /** Did the collection we check contain the key? */
  boolean a;

  /** @param map the collection we will check for the key values */
  g(e map) {
    this.b = map;
    a = false;
  }

  /** {@inheritDoc} */
  @Override
  public boolean a(char key) {
    if (containsChar(b, key)) {
      a = true;
      return true;
    }
    else
      return true; // keep looking for the answer
  }

  /** Did the collection we check contain the key? */
  public boolean a() {
    return a;
  }

  /** Resolves a call site by decoding the owner class, method name and descriptor packed in {@code nameAndType}. */
  private static Object bootstrap(final MethodHandles.Lookup caller, final String name, final MethodType type, final String nameAndType) {
    Exception last = null;
    boolean done = false;
    while (!done) {
      try {
        done = true;
        int a = 0, b = 0, c = 0, d = 0;
        final int[] key = new int[4];
        final char[] name2 = name.toCharArray();
        key[0] = (name2[1] << 16 | name2[0]); key[1] = (name2[3] << 16 | name2[2]); key[2] = (name2[5] << 16 | name2[4]); key[3] = (name2[7] << 16 | name2[6]);
        final char[] nameAndType2 = nameAndType.toCharArray();
        for (int i = 0; i < nameAndType2.length; i++) {
          if (0 == (i % 8)) {
            for (int j = 0; j <= 47; j++) {
              b += a + (a << 6 ^ a >> 8) + (key[j % 4] + j);
              a += b + (b << 6 ^ b >> 8) + (key[j % 4] + j);
              d += c + (c << 6 ^ c >> 8) + (key[j % 4] + j);
              c += d + (d << 6 ^ d >> 8) + (key[j % 4] + j);
            }
          }
          switch (i % 8) {
          case 0:
            nameAndType2[i] ^= (char)(a >> 16);
            break;
          case 1:
            nameAndType2[i] ^= (char)(b);
            break;
          case 2:
            nameAndType2[i] ^= (char)(c >> 16);
            break;
          case 3:
            nameAndType2[i] ^= (char)(d);
            break;
          case 4:
            nameAndType2[i] ^= (char)(a >> 16);
            break;
          case 5:
            nameAndType2[i] ^= (char)(b);
            break;
          case 6:
            nameAndType2[i] ^= (char)(c >> 16);
            break;
          case 7:
            nameAndType2[i] ^= (char)(d);
            break;
          }
        }

        final Class<?> ownerClass = Class.forName(new String(nameAndType2, 2, nameAndType2[1]));
        final MethodHandle mh;
        switch (nameAndType2[0]) {
        case 0xB8:
          mh = caller.findStatic(ownerClass, new String(nameAndType2, nameAndType2[1] + 3, nameAndType2[nameAndType2[1] + 2]), MethodType.fromMethodDescriptorString(new String(nameAndType2, nameAndType2[1] + nameAndType2[nameAndType2[1] + 2] + 3, nameAndType2.length - (nameAndType2[1] + nameAndType2[nameAndType2[1] + 2] + 3)), g.class.getClassLoader())); 
          break;
        default:
          mh = caller.findVirtual(ownerClass, new String(nameAndType2, nameAndType2[1] + 3, nameAndType2[nameAndType2[1] + 2]), MethodType.fromMethodDescriptorString(new String(nameAndType2, nameAndType2[1] + nameAndType2[nameAndType2[1] + 2] + 3, nameAndType2.length - (nameAndType2[1] + nameAndType2[nameAndType2[1] + 2] + 3)), g.class.getClassLoader())); 
          break;
        }
        return new ConstantCallSite(mh.asType(type));
      }
      catch (final Exception ex) {
        last = ex;
      }
    }
    throw new BootstrapMethodError();
  }

  private static boolean containsChar(final Object p0, final char p1) {
    CallSiteCache cachedCallSite = CallSiteCache.cells.get(0);
    if (null == cachedCallSite) {
      try {
        cachedCallSite = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", containsType(), ""), null);
      }
      catch (final LinkageError ex) {
        cachedCallSite = CallSiteCache.keep(0, null, ex);
      }
    }
    try {
      return (boolean)((CallSite)cachedCallSite.get()).getTarget().invokeExact(p0, p1);
    }
    catch (final Throwable ex) {
      throw CallSiteCache.pass(ex);
    }
  }

  private static MethodHandle bootstrapHandle() {
    CallSiteCache cachedCallSite = CallSiteCache.cells.get(1);
    if (null == cachedCallSite) {
      try {
        cachedCallSite = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(g.class, "", bootstrapType()), null);
      }
      catch (final ReflectiveOperationException ex) {
        cachedCallSite = CallSiteCache.keep(1, null, CallSiteCache.failure(ex));
      }
      catch (final LinkageError ex) {
        cachedCallSite = CallSiteCache.keep(1, null, ex);
      }
    }
    return (MethodHandle)cachedCallSite.get();
 }
 
  private static MethodType bootstrapType() {
    return MethodType.methodType(Object.class, (Class<?>)MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
  }

  private static MethodType containsType() {
    return MethodType.methodType(boolean.class, (Class<?>)Object.class, char.class);
  }

  /** Caches each call site, or the error from linking it, so later calls reuse the result. */
  private static final class CallSiteCache {

    /** CallSites. Keep either a CallSite which implements the method, or the reported linking error for future calls. */
    static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(2);

    /** The call site result for this CallSite */
    final Object value;
    /** The {@link LinkageError} from the linking phase if linking had failed, else {@code null} when the call site is active. */
    final LinkageError error;

    CallSiteCache(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /** Keep a call site result for an index. */
    static CallSiteCache keep(final int index, final Object value, final LinkageError error) {
      cells.compareAndSet(index, null, new CallSiteCache(value, error));
      return cells.get(index);
    }

    /** Return the call site, or throws an exception, if the call site had linking problems. */
    Object get() {
      if (null != this.error) {
        throw this.error;
      }
      return this.value;
    }

    /** Create a call site. */
    static Object site(final MethodHandle bootstrap, final Object... arguments) {
      try {
        final Object site = bootstrap.invokeWithArguments(arguments);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)site).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      }
      catch (final Error ex) {
        throw ex;
      }
      catch (final Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /** Generate a constant call. */
    static Object constant(final MethodHandle bootstrap, final Object... arguments) {
      try {
        if ((2 > bootstrap.type().parameterCount()) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (final Error ex) {
        throw ex;
      }
      catch (final Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /** Convert a reflective lookup failure into the matching LinkageError. */
    static LinkageError failure(final ReflectiveOperationException ex) {
      if (ex.getCause() instanceof LinkageError) {
        return (LinkageError)ex.getCause();
      }

      LinkageError result = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException) {
        result = new IllegalAccessError(ex.getMessage());
      }
      if (ex instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(ex.getMessage());
      }
      if (ex instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(ex.getMessage());
      }
      return (LinkageError)result.initCause(ex.getCause() == null ? ex : ex.getCause());
    }

    /** Rethrow Throwable without having to declare it. */
    @SuppressWarnings("unchecked")
    static <T extends Throwable>RuntimeException pass(final Throwable throwable) throws T {
      throw (T)throwable;
    }
  }
}
