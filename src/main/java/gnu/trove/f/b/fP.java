/*
 * Gives read access to d.b of an fM map at the inherited index c, calling the inherited b() before
 * each read, and supports removal of that slot. remove() compares b with an int that one call site
 * returns for a, and then makes three more calls through call sites. Each site is linked the first
 * time it is used by a private bootstrap, which rebuilds an owner class, a method name and a
 * descriptor from a string argument keyed by the site name. Linkage$ caches each linked site, the
 * bootstrap handle, or the LinkageError that stopped linking, in one of five atomic slots.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class fP extends gnu.trove.c.a.J implements gnu.trove.d.Q {

	/**
	 * The map whose arrays are read at index c; it is kept apart from the ab passed to the
	 * superclass.
	 */
	final fM d;

	public fP(fM map, gnu.trove.c.a.ab h) {
		super(h);

		this.d = map;
	}

	/**
	 * Calls b() before reading, so the element returned is the one at c after that call.
	 */
	@Override
	public int a() {
		b();
		return d.b[c];
	}

	@Override
	public void remove() {
		// A mismatch between b and the value site$0 returns for a throws
		// ConcurrentModificationException before anything is removed.
		if (b != site$0(a)) {
			throw new ConcurrentModificationException();
		}

		try {
			site$1(a);
			site$2(d, c);
		} finally {
			// In finally, so site$3 still runs if site$1 or site$2 throws.
			site$3(a, false);
		}

		// Skipped when any of the three calls throws.
		b--;
	}

	/**
	 * Bootstrap matching type$0. It decodes the constants with a key taken from the site name and
	 * finds a static or virtual method through caller. It returns that method as a
	 * ConstantCallSite of the requested type. Any Exception becomes a BootstrapMethodError.
	 */
	private static Object QU(final MethodHandles.Lookup caller,
			final String name, final MethodType type,
			final String constants) {
		// a single attempt: state stays non-zero, so a failure ends the loop
		int state = 0;

		int a = 0, b = 0, c = 0, d = 0, key[] = new int[4];

		Exception reason = null;

		while (state == 0) {
			try {
				state = 2;

				// the key comes from the site name, the constant is decoded in place
				char[] table = name.toCharArray();

				// key[i] joins chars 2i+1 (high half) and 2i (low half); a name shorter than eight
				// chars throws here.
				for (int i = 0; i < 4; i++) {
					key[i] = table[2 * i + 1] << 16 | table[2 * i];
				}

				table = constants.toCharArray();

				// k counts chars, and at every multiple of 8 the four state ints get 48 fresh
				// mixing rounds.
				for (int i = 0, k = 0, len = table.length; i < len; i++, k++) {
					if (k % 8 == 0) {
						for (int r = 0; r <= 47; r++) {
							b += a
									+ ((a << 6) ^ (a >> 8))
									+ (key[r % 4] + r);
							a += b
									+ ((b << 6) ^ (b >> 8))
									+ (key[r % 4] + r);
							d += c
									+ ((c << 6) ^ (c >> 8))
									+ (key[r % 4] + r);
							c += d
									+ ((d << 6) ^ (d >> 8))
									+ (key[r % 4] + r);
						}
					}

					// Writing an int into a char truncates it to 16 bits, so the >> 16 on a and c
					// selects their upper halves.
					switch (k % 8) {
					case 0:
						table[i] ^= a >> 16;
						break;
					case 1:
						table[i] ^= b;
						break;
					case 2:
						table[i] ^= c >> 16;
						break;
					case 3:
						table[i] ^= d;
						break;
					case 4:
						table[i] ^= a >> 16;
						break;
					case 5:
						table[i] ^= b;
						break;
					case 6:
						table[i] ^= c >> 16;
						break;
					case 7:
						table[i] ^= d;
						break;
					}
				}

				// With table[1] = 4, the class name is chars 2 to 5 and the name length is at
				// index 6. The name starts at 7, and the descriptor fills the rest.
				Class owner = Class
						.forName(new String(table, 2, table[1]));

				MethodHandle mh;

				// 184 takes findStatic; any other value takes findVirtual.
				switch (table[0]) {
				case 184: // invokestatic
					mh = caller.findStatic(
							owner,
							new String(table, table[1] + 3, table[table[1] + 2]),
							MethodType.fromMethodDescriptorString(
									new String(table, table[1] + 3
											+ table[table[1] + 2], table.length
											- (table[1] + 3 + table[table[1] + 2])),
									fP.class.getClassLoader()));

					break;
				default:
					mh = caller.findVirtual(
							owner,
							new String(table, table[1] + 3, table[table[1] + 2]),
							MethodType.fromMethodDescriptorString(
									new String(table, table[1] + 3
											+ table[table[1] + 2], table.length
											- (table[1] + 3 + table[table[1] + 2])),
									fP.class.getClassLoader()));

					break;
				}

				// Adapts the handle to the exact type the caller declared for the site.
				mh = mh.asType(type);

				return new ConstantCallSite(mh);
			} catch (final Exception e) {
				reason = e;
			}
		}

		// Reached only after a caught exception, since state is already 2.
		throw new BootstrapMethodError();
	}

	/**
	 * Slot 0, type (Object)int. A linking failure is cached, and every later call rethrows the
	 * same error.
	 */
	private static int site$0(Object a0) {
		Linkage$ bsl = Linkage$.cells.get(0);

		if (bsl == null) {
			try {
				bsl = Linkage$.keep(
						0,
						Linkage$.site(
								handle$0(),
								MethodHandles.lookup(),
								"",
								type$1(),
								""), null);
			} catch (final LinkageError cause) {
				bsl = Linkage$.keep(0, null, cause);
			}
		}

		try {
			// The cast and argument must match type$1 exactly for invokeExact. Throwables from the
			// target are rethrown as they are through pass.
			return (int) ((CallSite) bsl.get()).getTarget().invokeExact(a0);
		} catch (final Throwable cause) {
			throw Linkage$.pass(cause);
		}
	}

	/**
	 * Slot 1 caches the bootstrap handle. failure() maps reflective exceptions to LinkageErrors,
	 * which are cached too.
	 */
	private static MethodHandle handle$0() {
		Linkage$ bsl = Linkage$.cells.get(1);

		if (bsl == null) {
			try {
				bsl = Linkage$.keep(1, MethodHandles.lookup().findStatic(
						fP.class, "", type$0()), null);
			} catch (final ReflectiveOperationException cause) {
				bsl = Linkage$.keep(1, null, Linkage$.failure(cause));
			} catch (final LinkageError cause) {
				bsl = Linkage$.keep(1, null, cause);
			}
		}

		return (MethodHandle) bsl.get();
	}

	private static MethodType type$0() {
		return MethodType.methodType(Object.class, new Class[] {
				MethodHandles.Lookup.class, String.class, MethodType.class,
				String.class });
	}

	private static MethodType type$1() {
		return MethodType.methodType(int.class, new Class[] { Object.class });
	}

	/**
	 * Like site$0, for slot 2 with type (Object)void.
	 */
	private static void site$1(Object a0) {
		Linkage$ bsl = Linkage$.cells.get(2);

		if (bsl == null) {
			try {
				bsl = Linkage$.keep(
						2,
						Linkage$.site(
								handle$0(),
								MethodHandles.lookup(),
								"",
								type$2(),
								""), null);
			} catch (final LinkageError cause) {
				bsl = Linkage$.keep(2, null, cause);
			}
		}

		try {
			((CallSite) bsl.get()).getTarget().invokeExact(a0);
		} catch (final Throwable cause) {
			throw Linkage$.pass(cause);
		}
	}

	private static MethodType type$2() {
		return MethodType
				.methodType(void.class, new Class[] { Object.class });
	}

	/**
	 * Slot 3, with type (Object,int)void.
	 */
	private static void site$2(Object a0, int a1) {
		Linkage$ bsl = Linkage$.cells.get(3);

		if (bsl == null) {
			try {
				bsl = Linkage$.keep(
						3,
						Linkage$.site(
								handle$0(),
								MethodHandles.lookup(),
								"",
								type$3(),
								""), null);
			} catch (final LinkageError cause) {
				bsl = Linkage$.keep(3, null, cause);
			}
		}

		try {
			((CallSite) bsl.get()).getTarget().invokeExact(a0, a1);
		} catch (final Throwable cause) {
			throw Linkage$.pass(cause);
		}
	}

	private static MethodType type$3() {
		return MethodType.methodType(void.class, new Class[] { Object.class,
				int.class });
	}

	/**
	 * Slot 4, with type (Object,boolean)void.
	 */
	private static void site$3(Object a0, boolean a1) {
		Linkage$ bsl = Linkage$.cells.get(4);

		if (bsl == null) {
			try {
				bsl = Linkage$.keep(
						4,
						Linkage$.site(
								handle$0(),
								MethodHandles.lookup(),
								"",
								type$4(),
								""), null);
			} catch (final LinkageError cause) {
				bsl = Linkage$.keep(4, null, cause);
			}
		}

		try {
			((CallSite) bsl.get()).getTarget().invokeExact(a0, a1);
		} catch (final Throwable cause) {
			throw Linkage$.pass(cause);
		}
	}

	private static MethodType type$4() {
		return MethodType.methodType(void.class, new Class[] { Object.class,
				boolean.class });
	}

	/**
	 * Each holder is immutable and carries either a linked value or a LinkageError.
	 */
	private static final class Linkage$ {

		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(
				5);

		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Only an empty slot is filled, so racing threads all receive the first holder stored.
		 */
		static Linkage$ keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new Linkage$(value, error));

			return cells.get(index);
		}

		/**
		 * A stored error is thrown on every call, so a failed slot is never linked again.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}

			return value;
		}

		final Object value;
		final LinkageError error;

		/**
		 * Rejects a result that is not a CallSite, or whose target type differs from args[2]. It
		 * wraps non-Error throwables in BootstrapMethodError.
		 */
		static Object site(MethodHandle bsm, Object... args) {
			try {
				final Object site = bsm.invokeWithArguments(args);

				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				}

				if (!((CallSite) site).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}

				return site;
			} catch (final Error cause) {
				throw cause;
			} catch (final Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		/**
		 * Needs a bootstrap with at least two parameters, the first a Lookup, and converts its
		 * result to the class in args[2].
		 */
		static Object constant(MethodHandle bsm, Object... args) {
			try {
				if (bsm.type().parameterCount() < 2
						|| bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}

				return MethodHandles
						.identity((Class<?>) args[2])
						.invoke(bsm.invokeWithArguments(args));
			} catch (final Error cause) {
				throw cause;
			} catch (final Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		/**
		 * Keeps a LinkageError cause as it is; otherwise picks the Error matching the exception
		 * type, with IncompatibleClassChangeError as the fallback.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError) {
				return (LinkageError) cause.getCause();
			} else {
				LinkageError error = new IncompatibleClassChangeError(
						cause.getMessage());

				if (cause instanceof IllegalAccessException) {
					error = new IllegalAccessError(cause.getMessage());
				}

				if (cause instanceof NoSuchMethodException) {
					error = new NoSuchMethodError(cause.getMessage());
				}

				if (cause instanceof NoSuchFieldException) {
					error = new NoSuchFieldError(cause.getMessage());
				}

				error.initCause((cause.getCause() != null) ? cause.getCause()
						: cause);

				return error;
			}
		}

		/**
		 * The unchecked cast lets checked throwables escape undeclared, and the return type lets
		 * callers write throw.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable cause)
				throws T {
			throw (T) cause;
		}
	}
}
