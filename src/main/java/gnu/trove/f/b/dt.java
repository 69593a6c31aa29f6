/*
 * Writes a sequence of double values into a shared StringBuilder, one value per call to a, with
 * the result of bX$dz.y placed between consecutive values but not before the first. Each write
 * goes through a lazily linked call site. The site methods check a slot in Linkage$ and, on first
 * use, run the bootstrap found by handle$0, which rebuilds the real target from the call site name
 * and data string. Each slot keeps the first linked site or linking error stored, and later calls
 * reuse it or rethrow that same error.
 */
package gnu.trove.f.b;

import gnu.trove.g.z;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class dt implements z {
	/**
	 * True until the first value is written, so only the values after it get the separating value
	 * written before them.
	 */
	private boolean c;
	final StringBuilder a;
	final ds b;

	dt(final ds set, final StringBuilder builder) {
		b = set;
		a = builder;
		c = true;
	}
	@Override
	public boolean a(final double value) {
		if (c) {
			c = false;
		} else {
			site$0(a, bX$dz.y(""));
		}
		site$1(a, value);
		// Returns true in every case.
		return true;
	}
	// Decodes the encrypted target descriptor and binds it as a constant call site.
	private static Object UE(final MethodHandles.Lookup lookup, final String callSite, final MethodType fullSignature, final String data) {
		try {
			// Packs the first eight chars of the call site name into four ints, with the
			// odd-indexed char as the high half. A name shorter than eight chars throws here,
			// which ends as BootstrapMethodError.
			final int key[] = new int[4];
			final char[] chars = callSite.toCharArray();
			for (int i = 0; i < 4; i++) {
				key[i] = chars[2 * i + 1] << 16 | chars[2 * i];
			}
			final char[] cs = data.toCharArray();
			final int n = cs.length;
			int a, b, c, d;
			a = b = c = d = 0;
			for (int i = 0; i < n; i++) {
				// Every eighth char triggers 48 more mixing rounds on a to d. That state is never
				// reset, so each block of eight depends on every block before it.
				if (i % 8 == 0) {
					for (int j = 0; j <= 47; j++) {
						final int k = key[j % 4] + j;
						b += a + ((a << 6) ^ (a >> 8)) + k;
						a += b + ((b << 6) ^ (b >> 8)) + k;
						d += c + ((c << 6) ^ (c >> 8)) + k;
						c += d + ((d << 6) ^ (d >> 8)) + k;
					}
				}
				// The compound XOR narrows to char and keeps the low 16 bits, so a>>16 and c>>16
				// supply the high halves of a and c, while b and d supply their low halves.
				switch (i % 8) {
					case 0:
						cs[i] ^= a >> 16;
						break;
					case 1:
						cs[i] ^= b;
						break;
					case 2:
						cs[i] ^= c >> 16;
						break;
					case 3:
						cs[i] ^= d;
						break;
					case 4:
						cs[i] ^= a >> 16;
						break;
					case 5:
						cs[i] ^= b;
						break;
					case 6:
						cs[i] ^= c >> 16;
						break;
					case 7:
						cs[i] ^= d;
						break;
				}
			}
			// Decoded layout: cs[1] is the class name length and the name starts at index 2, then
			// a method name length, the name, and the descriptor to the end. For example, if cs[1]
			// is 5, the class name is cs[2..6], its length byte is cs[7], and the method name
			// starts at cs[8].
			final Class<?> owner = Class.forName(new String(cs, 2, cs[1]));
			final String MethodName = new String(cs, cs[1] + 3, cs[cs[1] + 2]);
			final MethodType type = MethodType.fromMethodDescriptorString(new String(cs, cs[1] + cs[cs[1] + 2] + 3, cs.length - (cs[1] + cs[cs[1] + 2] + 3)), dt.class.getClassLoader());
			MethodHandle handle = null;
			switch (cs[0]) {
				case '\u00b8':
					handle = lookup.findStatic(owner, MethodName, type);
					break;
				default:
					handle = lookup.findVirtual(owner, MethodName, type);
					break;
			}
			// asType adapts the handle to the caller's signature and throws if the types cannot be
			// converted.
			return new ConstantCallSite(handle.asType(fullSignature));
		} catch (final Exception e) {
			throw (new BootstrapMethodError());
		}
	}
	private static StringBuilder site$0(final Object p0, final Object p1) {
		Linkage$ linked = Linkage$.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
			} catch (final LinkageError error) {
				linked = Linkage$.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs exactly (Object,Object)StringBuilder, which is why both arguments
			// are typed Object to match type$1.
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (final Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}
	private static MethodHandle handle$0() {
		Linkage$ linked = Linkage$.cells.get(1);
		if (linked == null) {
			try {
				// Finds the static method of dt with the bootstrap signature type$0 and caches it
				// in slot 1 for both sites.
				linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(dt.class, "", type$0()), null);
			} catch (final ReflectiveOperationException error) {
				linked = Linkage$.keep(1, null, Linkage$.failure(error));
			} catch (final LinkageError error) {
				linked = Linkage$.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}
	private static MethodType type$0() {
		return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
	}
	private static MethodType type$1() {
		return MethodType.methodType(StringBuilder.class, new Class<?>[] { Object.class, Object.class });
	}
	private static StringBuilder site$1(final Object p0, final double p1) {
		Linkage$ linked = Linkage$.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
			} catch (final LinkageError error) {
				linked = Linkage$.keep(2, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (final Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}
	private static MethodType type$2() {
		return MethodType.methodType(StringBuilder.class, new Class<?>[] { Object.class, double.class });
	}

	// Holds each linked call site, or the error that linking it raised, once per slot.
	private static final class Linkage$ {
		/**
		 * Slot 0 holds the site for site$0, slot 1 holds the bootstrap handle, and slot 2 holds
		 * the site for site$1.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;

		Linkage$(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage$ keep(final int cell, final Object value, final LinkageError error) {
			// compareAndSet lets only the first writer store a value. Racing callers all read back
			// that one stored entry.
			cells.compareAndSet(cell, null, new Linkage$(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(final MethodHandle bootstrap, final Object... arguments) {
			try {
				final Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw (new ClassCastException());
				}
				// arguments[2] is the requested MethodType, so a site whose target has a different
				// type is rejected.
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw (new WrongMethodTypeException());
				}
				return made;
			} catch (final Error error) {
				throw error;
			} catch (final Throwable thrown) {
				throw (new BootstrapMethodError(thrown));
			}
		}

		static Object constant(final MethodHandle bootstrap, final Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw (new BootstrapMethodError());
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (final Error error) {
				throw error;
			} catch (final Throwable thrown) {
				throw (new BootstrapMethodError(thrown));
			}
		}

		static LinkageError failure(final ReflectiveOperationException thrown) {
			// A LinkageError cause is returned as is. Otherwise the most specific matching error
			// subtype wins, with IncompatibleClassChangeError as the default.
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				error = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(thrown.getMessage());
			}
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
			// The unchecked cast lets any Throwable, checked or not, escape without wrapping. The
			// declared return type lets callers write throw pass(...).
			throw (T) thrown;
		}
	}
}
