/*
 * Wraps an object-keyed map of double values as a read-only view: queries, bulk copies,
 * procedures, equality and hashing go to the wrapped map, and every mutator throws
 * UnsupportedOperationException. The key-set and value views are built lazily on first request,
 * through linked call sites, and cached in transient fields. Those call sites, and the bootstrap
 * handle they need, are resolved once and kept in a three-slot Linkage table. Iterators are built
 * on this view, and the static accessor hands the wrapped map to code in the same package.
 */
package gnu.trove.c.c;

import gnu.trove.e_2;
import gnu.trove.b.c_2;
import gnu.trove.d.ag;
import gnu.trove.f.Z;
import gnu.trove.g.ae;
import gnu.trove.g.aj;
import gnu.trove.g.z;

import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class bu<K> implements Z<K>, Serializable {
	/**
	 * This is the serialization version identifier; changing it breaks reading of previously
	 * serialized views.
	 */
	private static final long a = -1034234728574286014L;
	private final Z<K> b;
	/**
	 * This field and d are transient, so they are null after deserialization and are rebuilt on
	 * the next call to a() or c().
	 */
	private transient Set<K> c = null;
	private transient e_2 d = null;

	/**
	 * Rejecting null at construction means later delegation through b can never fail on a missing
	 * map.
	 */
	public bu(Z<K> map) {
		if (map == null) {
			throw new NullPointerException();
		}
		this.b = map;
	}

	@Override
	public int size() {
		return this.b.size();
	}

	@Override
	public boolean isEmpty() {
		return this.b.isEmpty();
	}

	@Override
	public boolean a(Object key) {
		return this.b.a(key);
	}

	@Override
	public boolean a(double val) {
		return this.b.a(val);
	}

	@Override
	public double b(Object key) {
		return this.b.b(key);
	}

	/**
	 * This mutator and every other one below throws UnsupportedOperationException, so the contents
	 * change only through the wrapped map itself.
	 */
	@Override
	public double a(K key, double value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public double f_(Object key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void a(Z<? extends K> m) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void a(Map<? extends K, ? extends Double> m) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}

	/**
	 * The first call wraps the delegate's key set through wrapKeySet, and later calls return that
	 * same cached wrapper.
	 */
	@Override
	public Set<K> a() {
		if (this.c == null) {
			this.c = wrapKeySet(this.b.a());
		}
		return this.c;
	}

	@Override
	public Object[] b() {
		return this.b.b();
	}

	@Override
	public K[] a(K[] array) {
		return this.b.a(array);
	}

	/**
	 * The first call wraps the delegate's value collection through wrapValues, and the wrapper is
	 * cached in d after that.
	 */
	@Override
	public e_2 c() {
		if (this.d == null) {
			this.d = wrapValues(this.b.c());
		}
		return this.d;
	}

	@Override
	public double[] w_() {
		return this.b.w_();
	}

	@Override
	public double[] a(double[] array) {
		return this.b.a(array);
	}

	/**
	 * A view equals itself directly; otherwise the wrapped map's equals decides, and hashCode also
	 * comes from the wrapped map so the two stay consistent.
	 */
	@Override
	public boolean equals(Object o) {
		return o == this || this.b.equals(o);
	}

	@Override
	public int hashCode() {
		return this.b.hashCode();
	}

	@Override
	public String toString() {
		return this.b.toString();
	}

	@Override
	public double v_() {
		return this.b.v_();
	}

	@Override
	public boolean c_(aj<? super K> procedure) {
		return this.b.c_(procedure);
	}

	@Override
	public boolean a(z procedure) {
		return this.b.a(procedure);
	}

	@Override
	public boolean a(ae<? super K> procedure) {
		return this.b.a(procedure);
	}

	/**
	 * Each call builds a fresh iterator on this view rather than on the wrapped map.
	 */
	@Override
	public ag<K> x_() {
		return new bv(this);
	}

	@Override
	public double b(K key, double value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void a(c_2 procedure) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean b(ae<? super K> procedure) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean d(K key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean c(K key, double amount) {
		throw new UnsupportedOperationException();
	}

	@Override
	public double a(K key, double initialValue, double increment) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns the wrapped map, giving package code direct access to the delegate that this view
	 * hides.
	 */
	static Z access$100(bu source) {
		return source.b;
	}

	// Decodes the call-site data and resolves the target method handle.
	private static Object JL(MethodHandles.Lookup caller, String name, MethodType type, String data) {
		int i = 0;
		Object obj = null;
		int state = 0;
		Exception re = null;
		// The state turns 2 on entry, so any exception leads to continue, ends the loop and throws
		// BootstrapMethodError; a successful pass returns from inside the loop.
		while (state == 0) {
			try {
				state = 2;
				int h = 0;
				int nh = 0;
				int a = 0;
				int b = 0;
				int[] di = new int[4];
				// The name must be at least 8 chars long so that the four key words can be packed
				// from char pairs.
				char[] sa = name.toCharArray();
				di[0] = sa[1] << 16 | sa[0];
				di[1] = sa[3] << 16 | sa[2];
				di[2] = sa[5] << 16 | sa[4];
				di[3] = sa[7] << 16 | sa[6];
				char[] strArr = data.toCharArray();
				int length = strArr.length;
				// Every 8 chars, 48 rounds remix the running words. Positions 0 and 4 use h>>16, 1
				// and 5 use nh, 2 and 6 use a>>16, and 3 and 7 use b.
				for (int pos = 0; pos < length; pos++) {
					if (pos % 8 == 0) {
						for (int round = 0; round <= 47; round++) {
							nh += h + ((h << 6) ^ (h >> 8)) + (di[round % 4] + round);
							h += nh + ((nh << 6) ^ (nh >> 8)) + (di[round % 4] + round);
							b += a + ((a << 6) ^ (a >> 8)) + (di[round % 4] + round);
							a += b + ((b << 6) ^ (b >> 8)) + (di[round % 4] + round);
						}
					}
					switch (pos % 8) {
						case 0:
							strArr[pos] = (char) (strArr[pos] ^ (h >> 16));
							break;
						case 1:
							strArr[pos] = (char) (strArr[pos] ^ nh);
							break;
						case 2:
							strArr[pos] = (char) (strArr[pos] ^ (a >> 16));
							break;
						case 3:
							strArr[pos] = (char) (strArr[pos] ^ b);
							break;
						case 4:
							strArr[pos] = (char) (strArr[pos] ^ (h >> 16));
							break;
						case 5:
							strArr[pos] = (char) (strArr[pos] ^ nh);
							break;
						case 6:
							strArr[pos] = (char) (strArr[pos] ^ (a >> 16));
							break;
						case 7:
							strArr[pos] = (char) (strArr[pos] ^ b);
							break;
					}
				}
				// The class name has length strArr[1] and starts at index 2. The method-name
				// length follows it, and the descriptor fills the rest of the array.
				Class cls = Class.forName(new String(strArr, 2, strArr[1]));
				switch (strArr[0]) {
					case 184:
						obj = caller.findStatic(cls, new String(strArr, strArr[1] + 3, strArr[strArr[1] + 2]), MethodType.fromMethodDescriptorString(new String(strArr, (strArr[1] + strArr[strArr[1] + 2]) + 3, strArr.length - ((strArr[1] + strArr[strArr[1] + 2]) + 3)), bu.class.getClassLoader()));
						break;
					default:
						obj = caller.findVirtual(cls, new String(strArr, strArr[1] + 3, strArr[strArr[1] + 2]), MethodType.fromMethodDescriptorString(new String(strArr, (strArr[1] + strArr[strArr[1] + 2]) + 3, strArr.length - ((strArr[1] + strArr[strArr[1] + 2]) + 3)), bu.class.getClassLoader()));
						break;
				}
				// The handle is adapted to the requested call-site type so that invokeExact in the
				// wrapper methods matches it.
				obj = ((MethodHandle) obj).asType(type);
			} catch (Exception exc) {
				re = exc;
				continue;
			}
			// The call site is constant, so its target never changes after linking.
			return new ConstantCallSite((MethodHandle) obj);
		}
		Exception lastError = re;
		throw new BootstrapMethodError();
	}

	/**
	 * Slot 0 holds the key-set call site. It is linked once, or holds the linking error, which is
	 * rethrown on every call.
	 */
	private static Set wrapKeySet(Object val) {
		Linkage site = (Linkage) Linkage.cells.get(0);
		if (site == null) {
			try {
				site = Linkage.keep(0, Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", keySetType(), ""), (LinkageError) null);
			} catch (LinkageError e) {
				site = Linkage.keep(0, (MethodHandle) null, e);
			}
		}
		try {
			// The static type (Object)Set must match keySetType() exactly for invokeExact to
			// succeed.
			return (Set) ((CallSite) site.get()).getTarget().invokeExact(val);
		} catch (Throwable th) {
			throw Linkage.pass(th);
		}
	}

	/**
	 * Slot 1 holds the bootstrap handle shared by both wrapping call sites. A reflective failure
	 * is turned into a LinkageError and cached.
	 */
	private static MethodHandle resolveBootstrap() {
		Linkage site = (Linkage) Linkage.cells.get(1);
		if (site == null) {
			try {
				site = Linkage.keep(1, MethodHandles.lookup().findStatic(bu.class, "", bootstrapType()), (LinkageError) null);
			} catch (ReflectiveOperationException roe) {
				site = Linkage.keep(1, (MethodHandle) null, Linkage.failure(roe));
			} catch (LinkageError e) {
				site = Linkage.keep(1, (MethodHandle) null, e);
			}
		}
		return (MethodHandle) site.get();
	}

	private static MethodType bootstrapType() {
		Class[] clsArr = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
		return MethodType.methodType(Object.class, clsArr);
	}

	private static MethodType keySetType() {
		Class[] clsArr = {Object.class};
		return MethodType.methodType(Set.class, clsArr);
	}

	/**
	 * Slot 2 holds the call site for the value view and follows the same link-once, cache-error
	 * rule as slot 0.
	 */
	private static e_2 wrapValues(Object val) {
		Linkage site = (Linkage) Linkage.cells.get(2);
		if (site == null) {
			try {
				site = Linkage.keep(2, Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", valuesType(), ""), (LinkageError) null);
			} catch (LinkageError e) {
				site = Linkage.keep(2, (MethodHandle) null, e);
			}
		}
		try {
			return (e_2) ((CallSite) site.get()).getTarget().invokeExact(val);
		} catch (Throwable th) {
			throw Linkage.pass(th);
		}
	}

	private static MethodType valuesType() {
		Class[] clsArr = {Object.class};
		return MethodType.methodType(e_2.class, clsArr);
	}

	private static final class Linkage {
		/**
		 * There are three slots: 0 for the key-set site, 1 for the bootstrap handle and 2 for the
		 * value-view site.
		 */
		private static final AtomicReferenceArray cells = new AtomicReferenceArray(3);
		final Object value;
		final LinkageError error;

		private Linkage(Object value2, LinkageError error2) {
			this.value = value2;
			this.error = error2;
		}

		/**
		 * Only the first entry stored in a slot is kept, and callers receive whichever entry won.
		 */
		static Linkage keep(int slot, Object value2, LinkageError error2) {
			Linkage linkage = new Linkage(value2, error2);
			cells.compareAndSet(slot, (Object) null, linkage);
			return (Linkage) cells.get(slot);
		}

		/**
		 * The result must be a CallSite with exactly the requested type; otherwise this throws
		 * WrongMethodTypeException or ClassCastException, each of which is wrapped as
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object object = bootstrap.invokeWithArguments(args);
				if (object instanceof CallSite) {
					if (((CallSite) object).getTarget().type().equals(args[2])) {
						return object;
					}
					throw new WrongMethodTypeException();
				}
				throw new ClassCastException();
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
					return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
				}
				throw new BootstrapMethodError();
			} catch (Error error2) {
				throw error2;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * Reflective exceptions are mapped to the matching LinkageError subtype, and an existing
		 * LinkageError cause is returned unchanged.
		 */
		static LinkageError failure(ReflectiveOperationException ex) {
			if (ex.getCause() instanceof LinkageError) {
				return (LinkageError) ex.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
			if (ex instanceof IllegalAccessException) {
				error = new IllegalAccessError(ex.getMessage());
			}
			if (ex instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(ex.getMessage());
			}
			if (ex instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(ex.getMessage());
			}
			error.initCause(ex.getCause() == null ? ex : ex.getCause());
			return error;
		}

		// Rethrows any throwable without declaring it.
		private static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
}
