/*
 * Joins short values into a caller's StringBuilder. Each call to a(short) runs a separator step
 * before every value except the first, then passes the value itself, and returns true. Both steps
 * go through private call sites that are linked lazily. site$0 and site$1 take a bootstrap handle
 * from handle$0, which points at aP. Each site then keeps its ConstantCallSite, or the error
 * raised while linking it, in a Linkage$ cell. The first stored result is reused by every later
 * call.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.kr;
import gnu.trove.g.as;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ks implements as {
	final kr b;
	/**
	 * Builder given by the caller; both call sites receive it as their receiver, so output builds
	 * up in the caller's own object.
	 */
	final StringBuilder a;
	/**
	 * True until the first value is handled; it decides whether the separator step runs.
	 */
	private boolean c;

	public ks(final kr owner, final StringBuilder builder) {
		this.b = owner;
		this.a = builder;
		// Starts true so the first value gets no leading separator step.
		this.c = true;
	}

	@Override
	public boolean a(final short s) {
		// Example: values 3 then 7: the first call only clears c and goes straight to site$1; the
		// second call runs site$0 first.
		if (c) {
			c = false;
		} else {
			site$0(a, bX$dz.y(""));
		}
		// The short widens to int to match type$2, the type site$1 was linked with.
		site$1(a, s);
		return true;
	}

	// Resolves a call site from an encoded owner class, member name and descriptor, keyed by the site name
	private static Object aP(final MethodHandles.Lookup callee, final String name, final MethodType stackIn,
			final String encoded) {
		int slot = 0;
		Object result = null;
		int state = 0;
		Exception last = null;
		while (state == 0) {
			MethodHandle ret;
			try {
				// state becomes 2 before any work, so a caught exception ends the loop instead of
				// retrying, and the method throws BootstrapMethodError.
				state = 2;
				int y = 0;
				int z = 0;
				int x = 0;
				int w = 0;
				int[] k = new int[4];
				// The key comes from the first eight chars of the site name; a shorter name raises
				// ArrayIndexOutOfBoundsException, which ends in BootstrapMethodError.
				char[] key = name.toCharArray();
				// Each key word packs two chars with the odd index in the high half: chars 0x0041
				// and 0x0042 at indices 0 and 1 give 0x00420041.
				k[0] = key[1] << 16 | key[0];
				k[1] = key[3] << 16 | key[2];
				k[2] = key[5] << 16 | key[4];
				k[3] = key[7] << 16 | key[6];
				char[] str = encoded.toCharArray();
				int len = str.length;
				for (int i = 0; i < len; i++) {
					// At the start of every block of eight chars the four state words are stirred
					// 48 more rounds from their previous values, so each block gets new masks.
					if (i % 8 == 0) {
						for (int round = 0; round <= 47; round++) {
							z += y + (y << 6 ^ y >> 8) + (k[round % 4] + round);
							y += z + (z << 6 ^ z >> 8) + (k[round % 4] + round);
							w += x + (x << 6 ^ x >> 8) + (k[round % 4] + round);
							x += w + (w << 6 ^ w >> 8) + (k[round % 4] + round);
						}
					}
					// Positions 0 and 4 use the high 16 bits of y, 2 and 6 those of x, while 1, 5
					// and 3, 7 use the low 16 bits of z and w, because the char cast keeps only
					// the low 16 bits.
					switch (i % 8) {
					case 0:
						str[i] = (char) (y >> 16 ^ str[i]);
						break;
					case 1:
						str[i] = (char) (z ^ str[i]);
						break;
					case 2:
						str[i] = (char) (x >> 16 ^ str[i]);
						break;
					case 3:
						str[i] = (char) (w ^ str[i]);
						break;
					case 4:
						str[i] = (char) (y >> 16 ^ str[i]);
						break;
					case 5:
						str[i] = (char) (z ^ str[i]);
						break;
					case 6:
						str[i] = (char) (x >> 16 ^ str[i]);
						break;
					case 7:
						str[i] = (char) (w ^ str[i]);
						break;
					default:
						break;
					}
				}
				// The result is read as a layout: str[1] is the class name length, with the name
				// from index 2; the next char is the member name length, then comes the name, and
				// the rest is a method descriptor. With str[1] = 5 the class name fills 2–6, the
				// member length sits at 7, and a length of 3 puts the name at 8–10 and the
				// descriptor from 11.
				Class cc = Class.forName(new String(str, 2, str[1]));
				MethodHandle found;
				// The value 184 selects findStatic; any other value selects findVirtual, whose
				// handle takes the receiver as its first parameter.
				switch (str[0]) {
				case 184:
					found = callee.findStatic(cc, new String(str, str[1] + 3, str[str[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(str, str[1] + str[str[1] + 2] + 3,
									str.length - (str[1] + str[str[1] + 2] + 3)), ks.class.getClassLoader()));
					break;
				default:
					found = callee.findVirtual(cc, new String(str, str[1] + 3, str[str[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(str, str[1] + str[str[1] + 2] + 3,
									str.length - (str[1] + str[str[1] + 2] + 3)), ks.class.getClassLoader()));
					break;
				}
				// asType adapts the found handle to the exact type requested for the site; if it
				// cannot be adapted, the exception ends in BootstrapMethodError.
				ret = found.asType(stackIn);
			} catch (Exception e) {
				last = e;
				continue;
			}
			return new ConstantCallSite(ret);
		}
		Exception failure = last;
		throw new BootstrapMethodError();
	}

	private static StringBuilder site$0(Object receiver, Object argument) {
		// Cell 0 caches this site, so aP runs only until a link result is stored.
		Linkage$ linked = Linkage$.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage$.keep(0,
						Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
								""),
						null);
			} catch (LinkageError error) {
				// A linking error is stored as well, so every later call rethrows that same error
				// from get.
				linked = Linkage$.keep(0, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodHandle handle$0() {
		Linkage$ linked = Linkage$.cells.get(1);
		if (linked == null) {
			try {
				// Cell 1 holds the bootstrap handle used by both sites: a static method of this
				// class with the type$0 shape, which matches aP's parameters.
				linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(ks.class, "", type$0()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage$.keep(1, null, Linkage$.failure(error));
			} catch (LinkageError error) {
				linked = Linkage$.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType type$0() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType type$1() {
		Class<?>[] parameters = {Object.class, Object.class};
		return MethodType.methodType(StringBuilder.class, parameters);
	}

	private static StringBuilder site$1(Object receiver, int argument) {
		Linkage$ linked = Linkage$.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage$.keep(2,
						Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
								""),
						null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(2, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$2() {
		Class<?>[] parameters = {Object.class, int.class};
		return MethodType.methodType(StringBuilder.class, parameters);
	}

	// Keeps the linked call site, or the error raised while linking it, once per slot
	private static final class Linkage$ {
		/**
		 * Three cells: 0 and 2 hold the call sites and 1 holds the bootstrap handle.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;

		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage$ keep(int cell, Object value, LinkageError error) {
			// compareAndSet from null lets only the first writer win if threads race; every caller
			// gets back whatever entry the cell holds.
			cells.compareAndSet(cell, null, new Linkage$(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				// arguments[2] is the requested MethodType; a site whose target has any other type
				// is rejected before it is cached.
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				// Requires at least two bootstrap parameters with Lookup first, then converts the
				// bootstrap result through identity on the class in arguments[2].
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			// A LinkageError cause is returned as it is. Otherwise the later instanceof checks
			// override the IncompatibleClassChangeError default, and the cause is set to the inner
			// cause, or to the exception when there is none.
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

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			// Rethrows any throwable unchecked through the type variable; the RuntimeException
			// return type lets callers write throw pass(...) so the branch ends.
			throw (T) thrown;
		}
	}

}
