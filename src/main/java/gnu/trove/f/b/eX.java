/*
 * Accumulates a hash over the key/value pairs it is called with. Each call adds to a running int
 * the key's hash, obtained through a method resolved at run time, XORed with the value's hashCode
 * (0 for null), and a() returns that sum. hashSite and bootstrapHandle create the call site lazily
 * and cache it, or a link failure, in the two-slot array of CallSiteLinkage. bootstrap decodes the
 * target class, member name and descriptor, and wraps the found handle in a constant call site.
 */
package gnu.trove.f.b;

import gnu.trove.map.hash.THashMap;
import gnu.trove.g.ai;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class eX implements ai {
	/**
	 * Running sum of entry hashes, starting at 0 for each new instance.
	 */
	private int b;
	final THashMap a;

	eX(THashMap _owner) {
		a = _owner;
		b = 0;
	}

	public int a() {
		return b;
	}

	@Override
	public final boolean a(Object k, Object v) {
		// The sum does not depend on call order and wraps on overflow. For entries with key hash 6
		// and value hash 3, then 1 and 1, b becomes (6^3)+(1^1) = 5+0 = 5 in either order; the
		// method always returns true.
		b += (hashSite(k) ^ (v == null ? 0 : v.hashCode()));
		return true;
	}

	// Decodes the target class, name and descriptor from s2 with a key taken from s1 and links it.
	private static Object bootstrap(MethodHandles.Lookup l, String s1, MethodType t, String s2) {
		Object result = null;
		Exception thrown = null;
		for (int state = 0; state == 0;) {
			try {
				state = 2;
				int hash1 = 0;
				int hash2 = 0;
				int hash3 = 0;
				int[] smear = new int[4];
				int n;
				int m;
				int x;
				int hash4 = 0;
				char[] symbol = s1.toCharArray();
				smear[0] = (symbol[1] << '\020' | symbol[0]);
				smear[1] = (symbol[3] << '\020' | symbol[2]);
				smear[2] = (symbol[5] << '\020' | symbol[4]);
				smear[3] = (symbol[7] << '\020' | symbol[6]);
				char[] data = s2.toCharArray();
				for (n = data.length, m = 0; m < n; m++) {
					if ((char) (m % 8) == 0) {
						for (x = 0; x <= 47; x++) {
							hash1 += hash4 + ((hash4 << 6 ^ hash4 >> 8) + (smear[(x % 4)] + x));
							hash4 += hash1 + ((hash1 << 6 ^ hash1 >> 8) + (smear[(x % 4)] + x));
							hash3 += hash2 + ((hash2 << 6 ^ hash2 >> 8) + (smear[(x % 4)] + x));
							hash2 += hash3 + ((hash3 << 6 ^ hash3 >> 8) + (smear[(x % 4)] + x));
						}
					}
					// Positions 0 and 4 use the upper half of hash4, 1 and 5 the low bits of
					// hash1, 2 and 6 the upper half of hash2, and 3 and 7 the low bits of hash3;
					// the char cast keeps only 16 bits.
					switch ((char) (m % 8)) {
						case 0:
							data[m] = ((char) (hash4 >> 16 ^ data[m]));
							break;
						case 1:
							data[m] = ((char) (hash1 ^ data[m]));
							break;
						case 2:
							data[m] = ((char) (hash2 >> 16 ^ data[m]));
							break;
						case 3:
							data[m] = ((char) (hash3 ^ data[m]));
							break;
						case 4:
							data[m] = ((char) (hash4 >> 16 ^ data[m]));
							break;
						case 5:
							data[m] = ((char) (hash1 ^ data[m]));
							break;
						case 6:
							data[m] = ((char) (hash2 >> 16 ^ data[m]));
							break;
						case 7:
							data[m] = ((char) (hash3 ^ data[m]));
					}
				}
				Class descr = Class.forName(new String(data, 2, data[1]));
				// One specific selector char resolves a static method; any other value resolves a
				// virtual one, whose handle takes the receiver as its first parameter.
				switch (data[0]) {
					case '¸':
						result = l.findStatic(descr,
											new String(data, data[1] + 3, data[(data[1] + 2)]),
											MethodType.fromMethodDescriptorString(
																				new String(data, data[1] + data[(data[1] + 2)] + 3, data.length - (data[1] + data[(data[1] + 2)] + 3)),
																				eX.class.getClassLoader()));

						break;
					default:
						result = l.findVirtual(descr,
											new String(data, data[1] + 3, data[(data[1] + 2)]),
											MethodType.fromMethodDescriptorString(
																				new String(data, data[1] + data[(data[1] + 2)] + 3, data.length - (data[1] + data[(data[1] + 2)] + 3)),
																				eX.class.getClassLoader()));
				}

				result = ((MethodHandle) result).asType(t);
			} catch (Exception e) {
				thrown = e;
			}
		}

		// Every failure, such as a short key, an unknown class or a malformed descriptor, surfaces
		// as a BootstrapMethodError with no cause attached.
		if (thrown != null) {
			throw new BootstrapMethodError();
		}
		return new ConstantCallSite((MethodHandle) result);
	}

	private static int hashSite(Object arg1)
	{
		Object x;
		if ((x = CallSiteLinkage.cells.get(0)) == null) {
			try {
				x = CallSiteLinkage.keep(0,
										CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", hashType(), ""), null);
			} catch (LinkageError thrown) {
				// A link failure is cached in slot 0, so later calls rethrow the same error
				// instead of retrying.
				x = CallSiteLinkage.keep(0, null, thrown);
			}
		}
		try {
			// invokeExact requires the exact (Object)int type from hashType, hence the Object
			// argument and the int cast; any throwable from the target is rethrown unchanged
			// through pass.
			return (int) ((CallSite) ((CallSiteLinkage) x).get()).getTarget().invokeExact(arg1);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}

	private static MethodHandle bootstrapHandle() {
		Object x;
		if ((x = CallSiteLinkage.cells.get(1)) == null) {
			try {
				x = CallSiteLinkage.keep(1,
										(MethodHandle) MethodHandles.lookup().findStatic(eX.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException thrown) {
				// Reflective exceptions are mapped to the matching LinkageError so that the cached
				// failure can later be rethrown unchecked from get.
				x = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(thrown));
			} catch (LinkageError thrown) {
				x = CallSiteLinkage.keep(1, null, thrown);
			}
		}

		return (MethodHandle) ((CallSiteLinkage) x).get();
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
	}

	private static MethodType hashType()
	{
		return MethodType.methodType(Integer.TYPE, new Class[]{Object.class});
	}

	private static final class CallSiteLinkage {

		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(2);
		final Object value;
		final LinkageError error;

		static CallSiteLinkage keep(int i, Object val, LinkageError err) {
			cells.compareAndSet(i, null, new CallSiteLinkage(val, err));
			return (CallSiteLinkage) cells.get(i);
		}

		CallSiteLinkage(Object val, LinkageError err) {
			value = val;
			error = err;
		}

		Object get() {
			if (error != null) {
				throw error;
			}

			return value;
		}

		/**
		 * Runs the bootstrap and accepts its result only if it is a CallSite whose target type
		 * equals args[2]. Errors pass through as they are, and other throwables are wrapped in a
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bsm, Object... args) {
			try {
				Object obj = bsm.invokeWithArguments(args);
				if (!(obj instanceof CallSite)) {
					throw new ClassCastException();
				}
				CallSite cs = (CallSite) obj;
				if (!cs.getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return cs;
			} catch (Error thrown) {
				throw thrown;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Requires a bootstrap whose first parameter is a Lookup, then converts its result to the
		 * class in args[2] through an identity handle, with the same error handling as site.
		 */
		static Object constant(MethodHandle bsm, Object... args) {
			try {
				if ((bsm.type().parameterCount() < 2) || (bsm.type().parameterType(0) != MethodHandles.Lookup.class)) {
					throw new BootstrapMethodError();
				}
				Object obj = bsm.invokeWithArguments(args);
				return MethodHandles.identity((Class) args[2]).invoke(obj);
			} catch (Error thrown) {
				throw thrown;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException err) {
			if ((err.getCause() instanceof LinkageError)) {
				return (LinkageError) err.getCause();
			}
			LinkageError thrown = new IncompatibleClassChangeError(err.getMessage());
			if ((err instanceof IllegalAccessException)) {
				thrown = new IllegalAccessError(err.getMessage());
			}
			if ((err instanceof NoSuchMethodException)) {
				thrown = new NoSuchMethodError(err.getMessage());
			}
			if ((err instanceof NoSuchFieldException)) {
				thrown = new NoSuchFieldError(err.getMessage());
			}
			thrown.initCause((err.getCause() != null) ? err.getCause() : err);
			return thrown;
		}

		/**
		 * Throws any Throwable without declaring it, because the cast to T is erased; the
		 * RuntimeException return type only lets callers write throw pass(t).
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw ((T) t);
		}
	}
}
