/*
 * Holds one entry built by aC.a(): a final Double key and a current Double value, plus a
 * back-reference to the iterator. setValue replaces the held value and passes c.a.a, the key and
 * the new value to a linked call, then returns that call's result. equals compares key and current
 * value with Objects.equals, and hashCode adds two linked int results for key and value. As in aC,
 * each linked call is resolved on first use through the HP bootstrap and cached, error included,
 * in a Linkage$ slot.
 */
package gnu.trove.a;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;

class aD implements Map.Entry {
	/**
	 * Current value: it starts as the constructor's value and is replaced by setValue.
	 */
	private Double d;
	final aC c;

	/**
	 * b is the key that getKey returns; a is the value given at construction.
	 */
	final Double b, a;

	aD(final aC iterator, Double value, Double key) {
		this.c = iterator;
		this.a = value;
		this.b = key;

		// d starts equal to a, so getValue reports the original value until setValue runs.
		this.d = a;
	}

	@Override
	public boolean equals(final Object object) {
		// Compares against d rather than a, so an entry compares by its value after any setValue;
		// a null key or value matches only null.
		return object instanceof Map.Entry && java.util.Objects.equals(((Map.Entry) object).getKey(), b) && java.util.Objects.equals(((Map.Entry) object).getValue(), d);
	}

	public Double a() {
		return b;
	}

	public Double b() {
		return d;
	}

	@Override
	public int hashCode() {
		// Sums two linked int results; int addition wraps silently on overflow.
		return site$0(b) + site$1(d);
	}

	public Double a(Double value) {
		// d is set before the write-through call, so if that call throws, this entry already shows
		// the new value.
		d = value;
		// Returns whatever the linked call gives back, not the previous d.
		return site$2(c.a.a, b, value);
	}

	@Override
	public Object setValue(Object value) {
		// The cast means a non-Double argument fails with ClassCastException before d is touched.
		return a((Double) value);
	}

	@Override
	public Object getValue() {
		return b();
	}

	@Override
	public Object getKey() {
		return a();
	}

	// Bootstrap for invokedynamic sites: derives a key from str, decodes ticket into owner class, name and descriptor.
	private static Object HP(java.lang.invoke.MethodHandles.Lookup lookup, String str, java.lang.invoke.MethodType type, String ticket) {
		for (boolean loop = true; loop; ) {
			try {
				// str supplies the key: chars 0..7 become four ints, low char first in each pair,
				// so str must be at least eight chars long.
				int ptr = 0, end = 2, cs1 = 0, cs2 = 0, ds1 = 0, ds2 = 0, key[] = new int[4];
				char chars[] = str.toCharArray();
				key[0] = chars[1] << 16 | chars[0];
				key[1] = chars[3] << 16 | chars[2];
				key[2] = chars[5] << 16 | chars[4];
				key[3] = chars[7] << 16 | chars[6];
				chars = ticket.toCharArray();
				for (int r = chars.length, i = 0; i < r; i++) {
					// The 48-round mixing reruns at indices 0, 8, 16 and so on; the sums carry
					// across blocks, which makes the decoding order-dependent.
					if (i % 8 == 0) {
						for (int s = 0; s <= 47; s++) {
							ds1 += (cs1 + ((cs1 << 6) ^ (cs1 >> 8))) + (key[s % 4] + s);
							cs1 += (ds1 + ((ds1 << 6) ^ (ds1 >> 8))) + (key[s % 4] + s);
							ds2 += (cs2 + ((cs2 << 6) ^ (cs2 >> 8))) + (key[s % 4] + s);
							cs2 += (ds2 + ((ds2 << 6) ^ (ds2 >> 8))) + (key[s % 4] + s);
						}
					}
					// Each position is XORed with a 16-bit slice. Positions 0, 2, 4 and 6 take
					// bits 16–31 of cs1 or cs2; positions 1, 3, 5 and 7 take the low bits of ds1
					// or ds2.
					switch (i % 8) {
					case 0:
						chars[i] ^= cs1 >> 16;
						break;
					case 1:
						chars[i] ^= ds1;
						break;
					case 2:
						chars[i] ^= cs2 >> 16;
						break;
					case 3:
						chars[i] ^= ds2;
						break;
					case 4:
						chars[i] ^= cs1 >> 16;
						break;
					case 5:
						chars[i] ^= ds1;
						break;
					case 6:
						chars[i] ^= cs2 >> 16;
						break;
					default:
						chars[i] ^= ds2;
						break;
					}
				}

				// chars[1] gives the class-name length, read from index 2. The char after the name
				// gives the method-name length, and the descriptor is whatever remains.
				Class classz = Class.forName(new String(chars, 2, chars[1]));
				java.lang.invoke.MethodHandle handle;

				// A decoded tag of 0x00b8 means a static lookup; anything else resolves a virtual
				// method.
				switch (chars[0]) {
				case 0x00b8:
					handle = lookup.findStatic(classz, new String(chars, chars[1] + 3, chars[chars[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), aD.class.getClassLoader()));
					break;
				default:
					handle = lookup.findVirtual(classz, new String(chars, chars[1] + 3, chars[chars[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), aD.class.getClassLoader()));
					break;
				}

				// The handle is adapted to the caller's type and wrapped in a ConstantCallSite,
				// whose target never changes afterwards.
				handle = handle.asType(type);
				return new java.lang.invoke.ConstantCallSite(handle);
			} catch (Exception e) {
				// The original exception is dropped; only a bare BootstrapMethodError reaches the
				// linking code.
				throw new BootstrapMethodError();
			}
		}
		return null;
	}

	private static int site$0(Object value) {
		// Slots 0 and 2 serve the two hash sites, slot 1 the bootstrap handle and slot 3 the
		// write-through; the array holds 4.
		Linkage$ cell = Linkage$.cells.get(0);
		if (cell == null) {
			try {
				// The site type is (Object)int from type$1; linking happens only while the slot is
				// empty.
				cell = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
			} catch (LinkageError error) {
				cell = Linkage$.keep(0, null, error);
			}
		}

		try {
			// The (int) cast and the Object parameter give invokeExact the exact (Object)int shape
			// it requires.
			return (int) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(value);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static MethodHandle handle$0() {
		Linkage$ cell = Linkage$.cells.get(1);
		if (cell == null) {
			try {
				// Resolved once and shared by all three sites through slot 1; a lookup failure is
				// stored as the LinkageError built by failure.
				cell = Linkage$.keep(1, MethodHandles.lookup().findStatic(aD.class, "", type$0()), null);
			} catch (ReflectiveOperationException e) {
				cell = Linkage$.keep(1, null, Linkage$.failure(e));
			} catch (LinkageError error) {
				cell = Linkage$.keep(1, null, error);
			}
		}
		return (MethodHandle) cell.get();
	}

	private static MethodType type$0() {
		Class<?> parameters[] = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType type$1() {
		Class<?> parameters[] = { Object.class };
		return MethodType.methodType(int.class, parameters);
	}

	private static int site$1(Object value) {
		Linkage$ cell = Linkage$.cells.get(2);
		if (cell == null) {
			try {
				// Same (Object)int type as site$0 but its own slot, so key hashing and value
				// hashing link separately.
				cell = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
			} catch (LinkageError error) {
				cell = Linkage$.keep(2, null, error);
			}
		}

		try {
			return (int) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(value);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static Double site$2(Object map, Object key, Object value) {
		Linkage$ cell = Linkage$.cells.get(3);
		if (cell == null) {
			try {
				// Slot 3 uses type$2, (Object, Object, Object)Double; HP's asType adapts the
				// target to this all-Object shape.
				cell = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
			} catch (LinkageError error) {
				cell = Linkage$.keep(3, null, error);
			}
		}

		try {
			// Throwables from the target propagate unwrapped through pass.
			return (Double) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(map, key, value);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static MethodType type$2() {
		Class<?> parameters[] = { Object.class, Object.class, Object.class };
		return MethodType.methodType(Double.class, parameters);
	}

	// Caches each linked call site, or the error from linking it, once per slot.
	private final static class Linkage$ {
		/**
		 * Four slots, indexed by the constants in the site methods; an index of 4 or more would
		 * throw.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells;

		static {
			cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(4);
		}

		final Object value;

		final LinkageError error;

		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage$ keep(int i, Object callsite, LinkageError error) {
			// Only the first store for a slot sticks; every later keep returns that stored cell.
			cells.compareAndSet(i, null, new Linkage$(callsite, error));
			return cells.get(i);
		}

		Object get() {
			// A stored error is thrown again on each call, so a failed slot stays failed.
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle handle, Object... args) {
			try {
				Object result = handle.invokeWithArguments(args);
				if (!(result instanceof java.lang.invoke.CallSite)) {
					throw new ClassCastException();
				}
				// Rejects a site whose target type differs from the MethodType passed as args[2].
				if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static Object constant(MethodHandle handle, Object... args) {
			try {
				// Bootstrap shape check: two or more parameters, with Lookup first.
				if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				// The invoked result is passed through identity on args[2]'s class, so a
				// mismatched type makes the invoke fail.
				return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
			// Returns an existing LinkageError cause directly instead of wrapping it.
			if (reflectiveOperationException.getCause() instanceof LinkageError) {
				return (LinkageError) reflectiveOperationException.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
			// The checks run in order and each match replaces error, so IllegalAccessException,
			// NoSuchMethodException and NoSuchFieldException each map to their Error counterpart.
			if (reflectiveOperationException instanceof IllegalAccessException) {
				error = new IllegalAccessError(reflectiveOperationException.getMessage());
			}
			if (reflectiveOperationException instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(reflectiveOperationException.getMessage());
			}
			if (reflectiveOperationException instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(reflectiveOperationException.getMessage());
			}
			// The cause is set to the exception's own cause when there is one, otherwise to the
			// exception itself.
			error.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			// Throws the argument itself, checked or not, through an unchecked generic cast; the
			// declared return type only supports throw pass(t) at call sites.
			throw (T) throwable;
		}
	}
}
