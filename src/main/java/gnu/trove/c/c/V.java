/*
 * Iterates over a U view: it first converts the U to a gnu.trove.f.s through a dynamically linked
 * call site, takes that map's g() iterator, and then forwards a, bq_, c and hasNext to it. Its own
 * a(double) and remove throw UnsupportedOperationException. The call site and the bootstrap handle
 * it needs are linked once and kept in this class's own two-slot Linkage$.cells, which is separate
 * from U's.
 */
package gnu.trove.c.c;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

class V implements gnu.trove.d.v {

	/**
	 * The view being iterated; it is only used in the constructor, to obtain the delegate
	 * iterator.
	 */
	final U b;

	/**
	 * The iterator that all the read methods forward to.
	 */
	gnu.trove.d.v a;

	V(U map) {
		this.b = map;
		// Passes the U through call site 0 to get a gnu.trove.f.s and takes that map's g(); a
		// linkage failure propagates out of the constructor.
		this.a = site$0(this.b).g();
	}

	private static final MethodHandle handle$0() {
		// Slot 1 caches the bootstrap handle, or the LinkageError raised while looking it up, so
		// the lookup is attempted only once.
		Linkage$ cell = Linkage$.cells.get(1);
		if(cell == null) {
			try {
				// Finds a static method of V with the bootstrap signature from type$0.
				cell = Linkage$.keep(1, MethodHandles.lookup().findStatic(V.class, "", type$0()), null);
			} catch(java.lang.ReflectiveOperationException e) {
				cell = Linkage$.keep(1, null, Linkage$.failure(e));
			} catch(java.lang.LinkageError error) {
				cell = Linkage$.keep(1, null, error);
			}
		}
		return (MethodHandle)cell.get();
	}

	private static final MethodType type$0() {
		java.lang.Class<?>[] paramTypes = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class};
		return java.lang.invoke.MethodType.methodType(java.lang.Object.class, paramTypes);
	}

	private static final MethodType type$1() {
		java.lang.Class<?>[] paramTypes = {java.lang.Object.class};
		// The exact type call site 0 must have: one Object in, a gnu.trove.f.s out.
		return java.lang.invoke.MethodType.methodType(gnu.trove.f.s.class, paramTypes);
	}

	private static final class Linkage$ {

		/* Internals */

		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Two slots: 0 for the call site and 1 for the bootstrap handle.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage$>(2);

		static Linkage$ keep(int index, Object value, LinkageError error) {
			// The first writer wins, and every caller returns the stored cell, so concurrent
			// linkers agree on a single result.
			cells.compareAndSet(index, null, new Linkage$(value, error));
			return cells.get(index);
		}

		Object get() {
			// A stored error is thrown on every read, so a failed link is never retried.
			if(error != null) {
				throw error;
			}
			return value;
		}

		final LinkageError error;
		final Object value;


		/* Helpers */

		static Object site(MethodHandle bootstrap, Object... args) {
			// Runs the bootstrap with the lookup, name, expected type and data, and returns its
			// result only if it is a CallSite whose target type equals args[2].
			try {
				// Variable Declarations.
				java.lang.Object result = bootstrap.invokeWithArguments(args);
				// Narrow.
				if(!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				// Compare.
				if(!((CallSite)result).getTarget().type().equals((args[2]))) {
					throw new WrongMethodTypeException();
				}
				// Return.
				return result;
			} catch(Error e) {
				// Errors pass through unchanged; any other Throwable is wrapped in a
				// BootstrapMethodError.
				throw e;
			} catch(Throwable e) {
				throw new java.lang.BootstrapMethodError(e);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				// Validate.
				if(bootstrap.type().parameterCount() < 2 ||
						bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				// Variable Declarations.
				java.lang.Object result = bootstrap.invokeWithArguments(args);
				// Return.
				return java.lang.invoke.MethodHandles.identity(((Class<?>) args[2])).invoke(result);
			} catch(Error e) {
				throw e;
			} catch(Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static LinkageError failure(ReflectiveOperationException e) {
			// Extract
			if(e.getCause() instanceof LinkageError) {
				// A LinkageError already wrapped inside the reflective exception is returned
				// directly.
				return (LinkageError)e.getCause();
			}
			// Package
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if(e instanceof IllegalAccessException) {
				error = new IllegalAccessError(e.getMessage());
			}
			if(e instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(e.getMessage());
			}
			if(e instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(e.getMessage());
			}
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable e)
		throws T {
			// The erased cast rethrows any Throwable, checked or not, without declaring it.
			throw (T)e;
		}
	}

	static private gnu.trove.f.s site$0(Object arg0) {
		Linkage$ cell = Linkage$.cells.get(0);
		// On the first call, links the site and stores either it or the LinkageError in slot 0.
		if(cell == null) {
			try {
				cell = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
			} catch(java.lang.LinkageError e) {
				cell = Linkage$.keep(0, null, e);
			}
		}
		try {
			// The call type (Object) to gnu.trove.f.s must match the target exactly, which the
			// bootstrap ensures with asType.
			return (gnu.trove.f.s)((CallSite)cell.get()).getTarget().invokeExact(arg0);
		} catch(Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	@Override
	public double a() {
		return this.a.a();
	}

	@Override
	public double bq_() {
		return this.a.bq_();
	}

	@Override
	public void c() {
		this.a.c();
	}

	@Override
	public boolean hasNext() {
		return this.a.hasNext();
	}

	@Override
	public double a(double val) {
		// Changing a value through this iterator is refused.
		throw new UnsupportedOperationException();
	}

	@Override
	public void remove() {
		// Removing through this iterator is refused.
		throw new UnsupportedOperationException();
	}

	// Bootstrap for the dynamic call sites: decodes the target from the data string and links it.
	private static Object lC(final MethodHandles.Lookup lookup, String name, final MethodType type, String data) {

		// Variable Declarations.
		int i;
		try {
			// Variable Declarations.
			int j = 0;
			int a = 0;
			int k = 0;
			int m = 0;

			// keys
			int[] keys = new int[4];
			char[] letters = name.toCharArray();
			for(i = 0; i < keys.length; i++) {
				keys[i] = (letters[2 * i + 1]) << 16 | letters[2 * i];
			}

			char[] cs = data.toCharArray();
			int max = cs.length;
			// Same in-place decoding as in U: at the start of each block of eight chars, the state
			// words are stirred for 48 rounds, carrying on from the previous block, and each char
			// is then XORed with a, j, k or m.
			for(i = 0; i < max; i++) {
				if(i % 8 == 0) {
					for(short round = 0; round <= 47; round++) {
						j += a + ((a << 6 ^ a >> 8) + (keys[round % 4] + round));
						a += j + ((j << 6 ^ j >> 8) + (keys[round % 4] + round));
						m += k + ((k << 6 ^ k >> 8) + (keys[round % 4] + round));
						k += m + ((m << 6 ^ m >> 8) + (keys[round % 4] + round));
					}
				}
				switch (i % 8) {
				case 0: cs[i] ^= (a) >> 16; break;
				case 1: cs[i] ^= j; break;
				case 2: cs[i] ^= (k) >> 16; break;
				case 3: cs[i] ^= m; break;
				case 4: cs[i] ^= (a) >> 16; break;
				case 5: cs[i] ^= j; break;
				case 6: cs[i] ^= (k) >> 16; break;
				case 7: cs[i] ^= m; break;
				default: break;
				}
			}

			// The class name spans cs[1] chars starting at index 2; the member name and the
			// descriptor follow, as laid out in U's bootstrap.
			Class<?> owner = Class.forName(new String(cs, 2, cs[1]));
			MethodHandle method;

			// The value 184 selects findStatic; any other value selects findVirtual.
			switch(cs[0]) {
			case 184:
				// The descriptor is resolved with V's class loader.
				method = lookup.findStatic(owner, new String(cs, cs[1] + 3, cs[cs[1] + 2]), MethodType.fromMethodDescriptorString(new String(cs, cs[1] + cs[cs[1] + 2] + 3, cs.length - (cs[1] + cs[cs[1] + 2] + 3)), V.class.getClassLoader()));
				break;
			default:
				method = lookup.findVirtual(owner, new String(cs, cs[1] + 3, cs[cs[1] + 2]), MethodType.fromMethodDescriptorString(new String(cs, cs[1] + cs[cs[1] + 2] + 3, cs.length - (cs[1] + cs[cs[1] + 2] + 3)), V.class.getClassLoader()));
			}
			// Result
			return new ConstantCallSite(method.asType(type));
		} catch (Exception e) {
			// Any Exception, including short or malformed input, becomes a BootstrapMethodError
			// with no cause.
			throw new BootstrapMethodError();
		}
	}
}
