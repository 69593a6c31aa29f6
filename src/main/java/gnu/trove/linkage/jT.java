/*
 * Implements an iterator over d whose a() returns the int stored at slot c of d's v array, and
 * whose remove() deletes the current entry through runtime-linked calls. Each private site$N
 * method resolves its target on first use: it runs the bootstrap Pe through Linkage$, which turns
 * encoded data into a method handle. The result, or the LinkageError raised while linking, is
 * cached in one Linkage$ cell per site. remove() needs the count from site$0 to equal b before it
 * changes anything, and its last call always runs, even on failure.
 */
package gnu.trove.linkage;


import gnu.trove.f.b.jN;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class jT extends gnu.trove.c.a.J implements gnu.trove.d.Q {
	@Override
	public int a() {
		// b() runs before the read, so any check or update it makes to c is done before d.v[c] is
		// indexed.
		b();
		return d.v[c];
	}

	@Override
	public void remove() {
		// A mismatch between b and the int that site$0 reports for a means the backing data
		// changed outside this iterator, so remove() stops before touching anything.
		if (b != site$0(a)) {
			throw new ConcurrentModificationException();
		}
		// The finally block makes site$3(a, false) run even when site$1 or site$2 throws, so it
		// always follows the earlier site$1(a) call.
		try {
			site$1(a);
			site$2(d, c);
		} finally {
			site$3(a, false);
		}
		// b is decremented only after all three calls succeed; if any of them throws, b keeps its
		// old value.
		b--;
	}

	/**
	 * The map whose v array a() reads and which site$2 receives together with the current slot c.
	 */
	final jN d;

	public jT(jN map, gnu.trove.c.a.ab source) {
		super(source);
		this.d = map;
	}

	// Decodes the owner class, member name and descriptor of a call site from its encoded data.
	private static Object Pe(final MethodHandles.Lookup caller, String name,
			MethodType type, String encoded) {
		int counter = 0;
		Object result = null;
		int state = 0;
		Exception failure = null;
		// state becomes 2 at the start of the body, so the loop runs once; an exception is
		// recorded in failure and then ends the loop.
		while (state == 0) {
			try {
				state = 2;
				MethodHandle handle = null;
				int mixA = 0;
				int mixB = 0;
				int mixC = 0;
				int mixD = 0;
				int[] key = new int[4];
				char[] chars = name.toCharArray();
				// The key packs the first eight chars of name, two per int, low char in the low 16
				// bits.
				key[0] = (chars[1] << 16) | chars[0];
				key[1] = (chars[3] << 16) | chars[2];
				key[2] = (chars[5] << 16) | chars[4];
				key[3] = (chars[7] << 16) | chars[6];
				chars = encoded.toCharArray();
				for (int index = 0, length = chars.length; index < length; index++) {
					// Every 8 chars the four accumulators go through 48 more mixing rounds. They
					// are never reset, so each block's keystream depends on every earlier block.
					if (index % 8 == 0) {
						for (int round = 0; round <= 47; round++) {
							mixB += mixA
									+ ((mixA << 6) ^ (mixA >> 8))
									+ (key[round % 4] + round);
							mixA += mixB
									+ ((mixB << 6) ^ (mixB >> 8))
									+ (key[round % 4] + round);
							mixD += mixC
									+ ((mixC << 6) ^ (mixC >> 8))
									+ (key[round % 4] + round);
							mixC += mixD
									+ ((mixD << 6) ^ (mixD >> 8))
									+ (key[round % 4] + round);
						}
					}
					// Positions 0 and 4 of each block take the high half of mixA and 1 and 5 take
					// mixB, while 2, 6 and 3, 7 use mixC and mixD in the same way. Assigning
					// through ^= keeps only the low 16 bits.
					switch (index % 8) {
					case 0:
						chars[index] ^= mixA >> 16;

						break;
					case 1:
						chars[index] ^= mixB;

						break;
					case 2:
						chars[index] ^= mixC >> 16;

						break;
					case 3:
						chars[index] ^= mixD;

						break;
					case 4:
						chars[index] ^= mixA >> 16;

						break;
					case 5:
						chars[index] ^= mixB;

						break;
					case 6:
						chars[index] ^= mixC >> 16;

						break;
					case 7:
						chars[index] ^= mixD;

						break;
					}
				}
				// Layout after XOR: chars[0] is the kind, chars[1] the class-name length starting
				// at index 2, then a member-name length and name, then the descriptor. With a
				// class length of 5 and a name length of 3, the name length sits at 7, the name at
				// 8–10 and the descriptor from 11.
				Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
				// A kind of 184 selects findStatic; any other value resolves a virtual method.
				switch (chars[0]) {
				case 184:
					handle = caller.findStatic(
							owner,
							new String(chars, chars[1] + 3, chars[chars[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(chars,
									chars[1] + chars[chars[1] + 2] + 3, chars.length
											- (chars[1] + chars[chars[1] + 2] + 3)),
									jT.class.getClassLoader()));
					break;

				default:

					handle = caller.findVirtual(
							owner,
							new String(chars, chars[1] + 3, chars[chars[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(chars,
									chars[1] + chars[chars[1] + 2] + 3, chars.length
											- (chars[1] + chars[chars[1] + 2] + 3)),
									jT.class.getClassLoader()));
					break;
				}
				// asType adapts the handle to the call site's type, which Linkage$.site then
				// checks for an exact match; ConstantCallSite fixes the target permanently.
				return new ConstantCallSite(handle.asType(type));
			} catch (Exception caught) {
				failure = caught;
			}
		}
		Exception lastFailure = failure;
		// Any failure ends up here and is reported without a cause.
		throw new BootstrapMethodError();
	}

	/**
	 * Links cell 0 on first use, then calls it with type (Object)int. invokeExact needs the
	 * argument's static type and the (int) cast to match type$1 exactly.
	 */
	private static int site$0(Object p) {
		Linkage$ linked = Linkage$.cells.get(0);
		if (linked == null)
			try {
				linked = Linkage$.keep(0,
						Linkage$.site(handle$0(),
								MethodHandles.lookup(), "", type$1(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(0, null, error);
			}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(p);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	/**
	 * Cell 1 holds the bootstrap handle shared by every site. A reflective failure is converted to
	 * a LinkageError so that every later lookup rethrows the same error.
	 */
	private static MethodHandle handle$0() {
		Linkage$ linked = Linkage$.cells.get(1);
		if (linked == null)
			try {
				linked = Linkage$.keep(1,
						MethodHandles.lookup().findStatic(
								jT.class, "", type$0()),
						null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage$.keep(1, null, Linkage$.failure(error));
			} catch (LinkageError error) {
				linked = Linkage$.keep(1, null, error);
			}
		return (MethodHandle) linked.get();
	}

	/**
	 * Matches Pe's parameter list and Object return, which findStatic requires.
	 */
	private static MethodType type$0() {
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class,
				String.class };
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType type$1() {
		Class<?>[] parameters = { Object.class };
		return MethodType.methodType(int.class, parameters);
	}

	/**
	 * Cell 2, type (Object)void; the call is invoked only for its effect.
	 */
	private static void site$1(Object arg0) {
		Linkage$ linked = Linkage$.cells.get(2);
		if (linked == null)
			try {
				linked = Linkage$.keep(2,
						Linkage$.site(handle$0(),
								MethodHandles.lookup(), "", type$2(),
								""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(2, null, error);
			}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(arg0);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$2() {
		Class<?>[] parameters = { Object.class };
		return MethodType.methodType(void.class, parameters);
	}

	/**
	 * Cell 3, type (Object, int)void, called from remove() with d and c.
	 */
	private static void site$2(Object arg0, int arg1) {
		Linkage$ linked = Linkage$.cells.get(3);
		if (linked == null)
			try {
				linked = Linkage$.keep(3,
						Linkage$.site(handle$0(),
								MethodHandles.lookup(), "", type$3(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(3, null, error);
			}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$3() {
		Class<?>[] parameters = { Object.class, int.class };
		return MethodType.methodType(void.class, parameters);
	}

	/**
	 * Cell 4, type (Object, boolean)void, called from remove()'s finally block.
	 */
	private static void site$3(Object arg0, boolean arg1) {
		Linkage$ linked = Linkage$.cells.get(4);
		if (linked == null)
			try {
				linked = Linkage$.keep(4,
						Linkage$.site(handle$0(),
								MethodHandles.lookup(), "",
								type$4(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(4, null, error);
			}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$4() {
		Class<?>[] parameters = { Object.class, boolean.class };
		return MethodType.methodType(void.class, parameters);
	}

	// Caches each linked call site (and the bootstrap handle) once, one cell per site.
	private static final class Linkage$ {
		/**
		 * Five cells: 0, 2, 3 and 4 hold call sites and 1 holds the bootstrap handle.
		 */
		final static AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(
				5);

		final Object value;

		final LinkageError error;

		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet lets only the first writer store; a thread that loses the race gets the
		 * winner's entry, so every caller uses a single result.
		 */
		static Linkage$ keep(int cellIndex, Object value,
				LinkageError error) {
			cells.compareAndSet(cellIndex, null, new Linkage$(value,
					error));
			return cells.get(cellIndex);
		}

		/**
		 * A cached failure is rethrown on every use instead of retrying the link.
		 */
		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * Runs the bootstrap with (lookup, name, type, data) and rejects results that are not a
		 * CallSite, or whose target type differs from argument 2.
		 */
		static Object site(MethodHandle bootstrapMethod,
				Object... bootstrapArguments) {
			try {
				Object made = bootstrapMethod.invokeWithArguments(bootstrapArguments);
				if (!(made instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) made).getTarget().type()
						.equals(bootstrapArguments[2]))
					throw new WrongMethodTypeException();
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Requires a bootstrap with at least two parameters and a Lookup first, and casts its
		 * result through an identity handle on the class in argument 2.
		 */
		static Object constant(MethodHandle bootstrapMethod,
				Object... bootstrapArguments) {
			try {
				if (bootstrapMethod.type().parameterCount() < 2
						|| bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles
						.identity((Class<?>) bootstrapArguments[2]).invoke(
								bootstrapMethod.invokeWithArguments(bootstrapArguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * An existing LinkageError cause is returned as is. Otherwise the last matching check
		 * picks the error type, with IncompatibleClassChangeError as the default.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError)
				return (LinkageError) cause.getCause();
			LinkageError linkageError = new IncompatibleClassChangeError(cause
					.getMessage());
			if (cause instanceof IllegalAccessException)
				linkageError = new IllegalAccessError(cause.getMessage());
			if (cause instanceof NoSuchMethodException)
				linkageError = new NoSuchMethodError(cause.getMessage());
			if (cause instanceof NoSuchFieldException)
				linkageError = new NoSuchFieldError(cause.getMessage());
			linkageError
					.initCause((cause.getCause() == null) ? cause : cause
							.getCause());
			return linkageError;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
}
