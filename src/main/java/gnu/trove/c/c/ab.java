/*
 * Wraps a map from double keys to long values so that callers can read it but not change it.
 * Queries, copies into arrays, procedure walks, equality, hashing and the text form are passed
 * straight to the wrapped map. Clear, both methods that take a whole map, and several other
 * operations throw UnsupportedOperationException without touching the wrapped map. The key and
 * value views are built lazily: the wrapped map's own view is passed through a method handle that
 * is resolved on first use and kept in the static CallSiteLinkage cells. Iteration goes through
 * ac.
 */
package gnu.trove.c.c;

import gnu.trove.h_2;

import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * An unmodifiable view of a DoubleLongMap.
 *
 */
public class ab implements gnu.trove.f.v, Serializable {

    private static final long SERIAL_ID = -1034234728574286014L;

    /**
     * The map that every read is forwarded to. It is fixed at construction and is never null.
     */
    private final gnu.trove.f.v delegate;

    public ab(gnu.trove.f.v m) {
        // Rejecting null here means no forwarding method needs its own null check on the delegate.
        if (m == null)
            throw new NullPointerException();
        this.delegate = m;
    }

    public int size() {
        return delegate.size();
    }

    public boolean isEmpty() {
        return delegate.isEmpty();
    }

    public boolean v_(double key) {
        return delegate.v_(key);
    }

    public boolean a(long value) {
        return delegate.a(value);
    }

    public long b(double key) {
        return delegate.b(key);
    }

    /**
     * This method and the ones below it, down to clear, throw unconditionally before any argument
     * is examined, so the outcome does not depend on whether a key is present.
     */
    @Override
	public long a(double key, long def) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long u_(double key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void a(gnu.trove.f.v map) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void a(Map<? extends Double, ? extends Long> map) {
		throw new UnsupportedOperationException();
	}
	
	// Modification Operations

    public void clear() {
        throw new UnsupportedOperationException();
    }

    /**
     * Cached key view, built on the first call to c(). Because it is transient it is not
     * serialized, and after deserialization it is null again and is rebuilt on demand.
     */
    private transient gnu.trove.i.c_2 keySet = null;
    private transient h_2 values = null;

    public gnu.trove.i.c_2 c() {
        // The null check is not synchronized, so two threads making the first call together may
        // each build a view.
        if (keySet==null)
            keySet = keySetSite(this.delegate.c());
        return keySet;
    }

    public double[] bz_() {
        return delegate.bz_();
    }

    public double[] a(double[] array) {
        return delegate.a(array);
    }

    public h_2 bA_() {
        // This follows the same lazy path as c(), using cell 2 of CallSiteLinkage.
        if (values==null)
            values = valuesSite(delegate.bA_());
        return values;
    }

	@Override
	public long[] bB_() {
		return delegate.bB_();
	}

	@Override
	public long[] a(long[] array) {
		return delegate.a(array);
	}

    public boolean equals(Object o) {
        // An identity check answers first. Any other object is judged by the wrapped map, so an ab
        // equals whatever its wrapped map equals.
        return o == this || delegate.equals(o);
    }

    public int hashCode() {
        return delegate.hashCode();
    }

    public String toString() {
        return delegate.toString();
    }

	@Override
	public double a() {
		return delegate.a();
	}

	@Override
	public long b() {
		return delegate.b();
	}

	@Override
	public boolean f_(gnu.trove.g.z procedure) {
		return delegate.f_(procedure);
	}

	@Override
	public boolean a(gnu.trove.g.aa procedure) {
		return delegate.a(procedure);
	}

	@Override
	public boolean a(gnu.trove.g.x procedure) {
		return delegate.a(procedure);
	}

	@Override
	public gnu.trove.d.z g() {
        // The returned ac reads entries from the wrapped map's iterator but refuses to set values
        // or remove entries.
        return new ac(this);
	}

	@Override
	public long b(double key, long value) {
	    throw new UnsupportedOperationException();
	}

	@Override
	public void a(gnu.trove.b.f function) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean b(gnu.trove.g.x procedure) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean w_(double key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean c(double key, long value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long a(double key, long expect, long update) {
		throw new UnsupportedOperationException();
	}

	// Accessor for the wrapped map
	static gnu.trove.f.v access$100(ab map) {
		return map.delegate;
	}
	
	/**
	 * Holds the result of resolving one handle, either a value or a LinkageError, in one of three
	 * shared slots: 0 for the key-view site, 1 for the bootstrap handle and 2 for the values-view
	 * site. Failures are remembered as well, so they are rethrown rather than retried.
	 */
	private static final class CallSiteLinkage {
	    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);

	    static CallSiteLinkage keep (int cell, Object value, LinkageError error) {
	        // compareAndSet fills only an empty slot. If two threads race, the loser's result is
	        // dropped and both return what the winner stored.
	        cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
	        return cells.get(cell);
	    }

	    static Object constant (MethodHandle bootstrap, Object... arguments) {
	        try {
	            // The bootstrap must take a Lookup as its first parameter and have at least two
	            // parameters. Its result is passed through an identity handle for the class in
	            // arguments[2], which fails if the result has another type.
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
	            // The callers' invokeExact needs a CallSite whose target type equals the requested
	            // type in arguments[2]. Errors pass through unchanged, and any other throwable
	            // becomes the cause of a BootstrapMethodError.
	            if (!(linked instanceof CallSite))
	                throw new ClassCastException();
	            if (!((CallSite)linked).getTarget().type().equals(arguments[2]))
	                throw new WrongMethodTypeException();
	            return linked;
	        } catch (Error ex) {
	            throw ex;
	        } catch (Throwable ex) {
	            throw new BootstrapMethodError(ex);
	        }
	    }

	    static <T extends Throwable> RuntimeException pass (Throwable throwable) throws T {
	        // The unchecked cast lets a checked exception escape without being declared. This
	        // method never returns; callers write throw pass(t) only to satisfy the compiler.
	        throw (T)throwable;
	    }

	    static LinkageError failure (ReflectiveOperationException ex) {
	        // An existing LinkageError cause is returned as it is. Otherwise the three listed
	        // reflective exceptions map to their Error counterparts and anything else becomes
	        // IncompatibleClassChangeError, with the cause set to the underlying cause or, if
	        // there is none, to the exception itself.
	        if (ex.getCause() instanceof LinkageError)
	            return (LinkageError)ex.getCause();
	        LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
	        if (ex instanceof IllegalAccessException)
	            error = new IllegalAccessError(ex.getMessage());
	        if (ex instanceof NoSuchMethodException)
	            error = new NoSuchMethodError(ex.getMessage());
	        if (ex instanceof NoSuchFieldException)
	            error = new NoSuchFieldError(ex.getMessage());
	        error.initCause(ex.getCause() == null ? ex : ex.getCause());
	        return error;
	    }

	    final Object value;
	    final LinkageError error;

	    CallSiteLinkage (Object value, LinkageError error) {
	      this.value = value;
	      this.error = error;
	    }

	    Object get () {
	      // A stored failure is thrown again each time its slot is read.
	      if (error != null)
	        throw error;
	      return value;
	    }
	}

	/**
	 * The first eight characters of name are packed in pairs into four ints, so name needs at
	 * least eight characters; otherwise the index error ends as a BootstrapMethodError. Each
	 * character of data is then XORed with a word of running state, and the result names the
	 * method to link.
	 */
	private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType kind, String data) {
	    try {
	        int h0 = 0;
	        int h1 = 0;
	        int h2 = 0;
	        int h3 = 0;

	        int re[] = new int[4];
	        char ri0[] = name.toCharArray();
	        // The second character goes in the high half. For example, 'a' then 'b' gives
	        // 0x00620061.
	        re[0] = ri0[1] << 16 | ri0[0];
	        re[1] = ri0[3] << 16 | ri0[2];
	        re[2] = ri0[5] << 16 | ri0[4];
	        re[3] = ri0[7] << 16 | ri0[6];

	        char ri1[] = data.toCharArray();
	        int length = ri1.length;

	        for (int i = 0; i < length; i++) {
	            // Before characters 0, 8, 16 and so on, the state is remixed for 48 rounds. The
	            // other seven characters of each block reuse that block's state.
	            if (i % 8 == 0)
	                for (int ij = 0; ij <= 47; ij++) {
	                    h0 += h1 + (h1 << 6 ^ h1 >> 8) + (re[ij % 4] + ij);
	                    h1 += h0 + (h0 << 6 ^ h0 >> 8) + (re[ij % 4] + ij);
	                    h2 += h3 + (h3 << 6 ^ h3 >> 8) + (re[ij % 4] + ij);
	                    h3 += h2 + (h2 << 6 ^ h2 >> 8) + (re[ij % 4] + ij);
	                }
	            // Positions 0, 2, 4 and 6 use the high 16 bits of h1 or h3, and the odd positions
	            // use the low 16 bits of h0 or h2 because the char cast truncates. For example, i
	            // = 9 gives 9 % 8 = 1, which uses h0 from the remix done at i = 8.
	            switch (i % 8) {
	                case 0:
	                    ri1[i] = (char) (ri1[i] ^ h1 >> 16);
	                    break;
	                case 1:
	                    ri1[i] = (char) (ri1[i] ^ h0);
	                    break;
	                case 2:
	                    ri1[i] = (char) (ri1[i] ^ h3 >> 16);
	                    break;
	                case 3:
	                    ri1[i] = (char) (ri1[i] ^ h2);
	                    break;
	                case 4:
	                    ri1[i] = (char) (ri1[i] ^ h1 >> 16);
	                    break;
	                case 5:
	                    ri1[i] = (char) (ri1[i] ^ h0);
	                    break;
	                case 6:
	                    ri1[i] = (char) (ri1[i] ^ h3 >> 16);
	                    break;
	                case 7:
	                    ri1[i] = (char) (ri1[i] ^ h2);
	                    break;
	            }
	        }

	        // In the decoded array, [0] selects the lookup kind and [1] is the class name length
	        // n, with the name at positions 2 to n+1. [n+2] is the method name length m, the name
	        // starts at n+3, and the rest is a method descriptor. With n = 5 and m = 3, the
	        // descriptor starts at index 11.
	        Class<?> class0 = Class.forName(new String(ri1, 2, ri1[1]));
	        // The value 184 selects a static lookup, and any other value selects a virtual one.
	        // asType adapts the handle to kind, which is what site() later checks.
	        switch (ri1[0]) {
	            default:
	                return new ConstantCallSite(caller.findVirtual(class0, new String(ri1, ri1[1] + 3, ri1[ri1[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(ri1, ri1[1] + ri1[ri1[1] + 2] + 3, ri1.length - (ri1[1] + ri1[ri1[1] + 2] + 3)), ab.class.getClassLoader())).asType(kind));
	            case 184: // invokestatic opcode
	                return new ConstantCallSite(caller.findStatic(class0, new String(ri1, ri1[1] + 3, ri1[ri1[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(ri1, ri1[1] + ri1[ri1[1] + 2] + 3, ri1.length - (ri1[1] + ri1[ri1[1] + 2] + 3)), ab.class.getClassLoader())).asType(kind));
	        }
	    } catch (Exception ex0) {
	        // Any Exception, including lookup and index errors, is reported as a
	        // BootstrapMethodError with no cause.
	        throw new BootstrapMethodError();
	    }
	}
	/**
	 * The parameter is typed Object because invokeExact needs exactly the (Object)c_2 type that
	 * keySetType declares.
	 */
	private static gnu.trove.i.c_2 keySetSite(Object p0) {
	    CallSiteLinkage cl0 = CallSiteLinkage.cells.get(0);
	    if (cl0 == null)
	        try {
	            cl0 = CallSiteLinkage.keep(0,
	                    CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "",
	                            keySetType(),
	                            ""),
	                    null);
	        } catch (LinkageError error) {
	            // A resolution failure is cached, so later calls fail the same way without
	            // retrying.
	            cl0 = CallSiteLinkage.keep(0, null, error);
	        }
	    try {
	        return (gnu.trove.i.c_2) ((CallSite)cl0.get()).getTarget().invokeExact(p0);
	    } catch (Throwable throwable0) {
	        // Anything the target throws reaches the caller unchanged.
	        throw CallSiteLinkage.pass(throwable0);
	    }
	}
	/**
	 * This handle to ab's own static bootstrap is shared by keySetSite and valuesSite and is
	 * cached in cell 1.
	 */
	private static MethodHandle bootstrapHandle() {
	    CallSiteLinkage cl0 = CallSiteLinkage.cells.get(1);
	    if (cl0 == null) {
	        try {
	            cl0 = CallSiteLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(ab.class, "", bootstrapType()), null);
	        } catch (ReflectiveOperationException ex) {
	            cl0 = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
	        } catch (LinkageError error) {
	            cl0 = CallSiteLinkage.keep(1, null, error);
	        }
	    }
	    return (java.lang.invoke.MethodHandle)cl0.get();
	}
	private static MethodType bootstrapType () {
	    return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
	}
	private static MethodType keySetType() {
	    return MethodType.methodType(gnu.trove.i.c_2.class, new Class<?>[] {Object.class});
	}
	/**
	 * This follows the same steps as keySetSite, using cell 2 and the (Object)h_2 type from
	 * valuesType.
	 */
	private static h_2 valuesSite(Object p0) {
	    CallSiteLinkage cl0 = CallSiteLinkage.cells.get(2);
	    if (cl0 == null)
	        try {
	            cl0 = CallSiteLinkage.keep(2,
	                    CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "",
	                            valuesType(),
	                            ""),
	                    null);
	        } catch (LinkageError error) {
	            cl0 = CallSiteLinkage.keep(2, null, error);
	        }
	    try {
	        return (h_2) ((CallSite)cl0.get()).getTarget().invokeExact(p0);
	    } catch (Throwable throwable0) {
	        throw CallSiteLinkage.pass(throwable0);
	    }
	}
	private static MethodType valuesType() {
	    return MethodType.methodType(h_2.class, new Class<?>[] {Object.class});
	}
}
