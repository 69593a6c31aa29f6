/*
 * Iterates over the entries of a double-to-long map on behalf of ab without allowing changes. The
 * constructor passes the ab through sourceSite, a method handle that is resolved on first use and
 * cached in the static CallSiteLinker cells. It then takes the iterator of the map that sourceSite
 * returns. Advancing, reading keys and values, and hasNext are forwarded to that iterator, while
 * setting a value and remove throw UnsupportedOperationException.
 */
package gnu.trove.c.c;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class ac implements gnu.trove.d.z {

    /**
     * The underlying iterator that every read is forwarded to. It is set once, in the constructor.
     */
    gnu.trove.d.z iterator;
    final ab map;

    ac(ab map) {
        this.map = map;
        // The cells are static, so the source handle is resolved once and shared by every ac
        // instance.
        this.iterator = sourceSite(map).g();
    }

    @Override
    public double a() {
        return iterator.a();
    }

    @Override
    public long bC_() {
        return iterator.bC_();
    }

    @Override
    public void c() {
        iterator.c();
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public long a(long value) {
        // This is refused before the underlying iterator is touched, so the current entry keeps
        // its value.
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
    /**
     * Uses the same first-writer-wins caching as ab's CallSiteLinkage, but with two slots: 0 for
     * the source site and 1 for the bootstrap handle. A stored LinkageError is rethrown on every
     * read of its slot.
     */
    private static final class CallSiteLinker {
	  static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(2);
	  static CallSiteLinker keep (int cell, Object value, LinkageError error) {
	    cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
	    return cells.get(cell);
	  }
	  static Object constant (MethodHandle bootstrap, Object... arguments) {
	    try {
	      if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
	        throw new BootstrapMethodError();
	      return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
	    } catch (Error ex) {
	      throw ex;
	    } catch (Throwable ex) {
	      throw new BootstrapMethodError(ex);
	    }
	  }
	  static Object site (MethodHandle bootstrap, Object... arguments) {
	    try {
	      Object linked = bootstrap.invokeWithArguments(arguments);
	      if (!(linked instanceof CallSite))
	        throw new ClassCastException();
	      // invokeExact in sourceSite only works if the site's target type equals the requested
	      // type in arguments[2].
	      if (!((CallSite)linked).getTarget().type().equals(arguments[2]))
	        throw new WrongMethodTypeException();
	      return linked;
	    } catch (Error ex) {
	      throw ex;
	    } catch (Throwable ex) {
	      throw new BootstrapMethodError(ex);
	    }
	  }
	  /**
	   * Rethrows any throwable, checked ones included, without declaring it. It never returns.
	   */
	  static <T extends Throwable> RuntimeException pass (Throwable throwable) throws T {
	    throw (T)throwable;
	  }
	  /**
	   * Maps a reflective failure to the matching LinkageError, reusing a LinkageError cause if
	   * there is one.
	   */
	  static LinkageError failure (ReflectiveOperationException ex) {
	    if (ex.getCause() instanceof LinkageError)
	      return (LinkageError)ex.getCause();
	    LinkageError e = new IncompatibleClassChangeError(ex.getMessage());
	    if (ex instanceof IllegalAccessException)
	      e = new IllegalAccessError(ex.getMessage());
	    if (ex instanceof NoSuchMethodException)
	      e = new NoSuchMethodError(ex.getMessage());
	    if (ex instanceof NoSuchFieldException)
	      e = new NoSuchFieldError(ex.getMessage());
	    e.initCause(ex.getCause() == null ? ex : ex.getCause());
	    return e;
	  }
	  final Object value;
	  final LinkageError error;
	  CallSiteLinker (Object value, LinkageError error) {
	    this.value = value;
	    this.error = error;
	  }
	  Object get () {
	    if (error != null)
	      throw error;
	    return value;
	  }
	}

	/**
	 * Works like ab's bootstrap. Four ints come from the first eight characters of name, the state
	 * is remixed before each block of eight data characters, and each character is XORed according
	 * to its position. Descriptor types are resolved with ac's class loader.
	 */
	private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup caller$, String name$, java.lang.invoke.MethodType kind$, String data$) {
	  try {
	    int h0 = 0;
	    int h1 = 0;
	    int h2 = 0;
	    int h3 = 0;
	    int re[] = new int[4];
	    char ri0[] = name$.toCharArray();
	    re[0] = ri0[1] << 16 | ri0[0];
	    re[1] = ri0[3] << 16 | ri0[2];
	    re[2] = ri0[5] << 16 | ri0[4];
	    re[3] = ri0[7] << 16 | ri0[6];
	    char ri1[] = data$.toCharArray();
	    int length = ri1.length;
	    for (int i1 = 0; i1 < length; i1++) {
	      if (i1 % 8 == 0) {
	        for (int ij = 0; ij <= 47; ij++) {
	          // Mix our 4 dwords of bootstrap tokens together
	          h0 = h0 + (h1 + ((h1 << 6) ^ h1 >> 8) + (re[ij % 4] + ij));
	          h1 = h1 + (h0 + ((h0 << 6) ^ h0 >> 8) + (re[ij % 4] + ij));
	          h2 = h2 + (h3 + ((h3 << 6) ^ h3 >> 8) + (re[ij % 4] + ij));
	          h3 = h3 + (h2 + ((h2 << 6) ^ h2 >> 8) + (re[ij % 4] + ij));
	        }
	      }
	      switch (i1 % 8) {
	      case 0:
	        ri1[i1] = (char)(ri1[i1] ^ h1 >> 16);
	        break;
	      case 1:
	        ri1[i1] = (char)(ri1[i1] ^ h0);
	        break;
	      case 2:
	        ri1[i1] = (char)(ri1[i1] ^ h3 >> 16);
	        break;
	      case 3:
	        ri1[i1] = (char)(ri1[i1] ^ h2);
	        break;
	      case 4:
	        ri1[i1] = (char)(ri1[i1] ^ h1 >> 16);
	        break;
	      case 5:
	        ri1[i1] = (char)(ri1[i1] ^ h0);
	        break;
	      case 6:
	        ri1[i1] = (char)(ri1[i1] ^ h3 >> 16);
	        break;
	      case 7:
	        ri1[i1] = (char)(ri1[i1] ^ h2);
	        break;
	      default:
	        break;
	      }
	    }
	    Class<?> class0;
	    class0 = Class.forName(new String(ri1, 2, ri1[1]));
	    // The value 184 selects a static lookup, and anything else selects a virtual lookup on
	    // class0. In both cases the handle is adapted to kind$.
	    switch (ri1[0]) {
	    case 184: // invokestatic opcode
	      return new ConstantCallSite(caller$.findStatic(class0, new String(ri1, ri1[1] + 3, ri1[ri1[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(ri1, ri1[1] + ri1[ri1[1] + 2] + 3, ri1.length - (ri1[1] + ri1[ri1[1] + 2] + 3)), ac.class.getClassLoader())).asType(kind$));
	    default:
	      return new ConstantCallSite(caller$.findVirtual(class0, new String(ri1, ri1[1] + 3, ri1[ri1[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(ri1, ri1[1] + ri1[ri1[1] + 2] + 3, ri1.length - (ri1[1] + ri1[ri1[1] + 2] + 3)), ac.class.getClassLoader())).asType(kind$));
	    }
	  } catch (Exception ex0) {
	    // Any Exception is reported as a BootstrapMethodError with no cause.
	    throw new BootstrapMethodError();
	  }
	}
	/**
	 * The parameter is typed Object so that invokeExact matches the (Object)v type from
	 * sourceType.
	 */
	private static gnu.trove.f.v sourceSite(Object p0) {
	  CallSiteLinker cl0;
	  if ((cl0 = CallSiteLinker.cells.get(0)) == null)
	    try {
	      cl0 = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", sourceType(), ""), null);
	    } catch (LinkageError error) {
	      cl0 = CallSiteLinker.keep(0, null, error);
	    }
	  try {
	    return (gnu.trove.f.v)((CallSite)cl0.get()).getTarget().invokeExact(p0);
	  } catch (Throwable throwable0) {
	    throw CallSiteLinker.pass(throwable0);
	  }
	}
	/**
	 * Looks up ac's own static bootstrap and caches it, or a converted failure, in cell 1.
	 */
	private static MethodHandle bootstrapHandle() {
	  CallSiteLinker cl0;
	  if ((cl0 = CallSiteLinker.cells.get(1)) == null)
	    try {
	      cl0 = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ac.class, "", bootstrapType()), null);
	    } catch (ReflectiveOperationException ex) {
	      cl0 = CallSiteLinker.keep(1, null, CallSiteLinker.failure(ex));
	    } catch (LinkageError error) {
	      cl0 = CallSiteLinker.keep(1, null, error);
	    }
	  return (java.lang.invoke.MethodHandle)cl0.get();
	}
	private static MethodType bootstrapType() {
	  return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
	}
	private static MethodType sourceType() {
	  return MethodType.methodType(gnu.trove.f.v.class, new Class<?>[] { Object.class });
	}
}
