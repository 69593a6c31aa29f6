/*
 * Appends each short key and char value pair it receives to the shared StringBuilder a. Before
 * every pair except the first it writes a string from bX$dz.y, then the key, a second string and
 * the value. Each append goes through a site$ helper, which on first use links a call site by
 * passing the static bootstrap found by handle$0 to Linkage$.site. zv is a bootstrap of that
 * signature: it decodes its data string into an owner class, a method name and a descriptor, and
 * binds the matching handle. Linked sites, or the errors raised while linking them, are cached per
 * slot in Linkage$.cells, so each slot is linked at most once.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class jn implements gnu.trove.g.am {
	final jm b;
	/**
	 * True until the first call to a, so the separator is written only between pairs and never
	 * before the first.
	 */
	private boolean c;
	/**
	 * Builder supplied by the caller; every append in a writes into it, so the caller reads the
	 * result through its own reference.
	 */
	final StringBuilder a;

	jn(final jm outer, final StringBuilder builder) {
		b = outer;
		a = builder;
		// Starting true makes the first call skip the separator; three calls write pair,
		// separator, pair, separator, pair.
		c = true;
	}

	@Override
	public boolean a(final short key, final char value) {
		if (c) {
			c = false;
		} else {
			// Reached only from the second pair on, so n pairs produce n - 1 separators.
			site$0(a, bX$dz.y(""));
		}

		// The short key widens to int to match site$1's (Object, int) call type.
		site$1(a, key);
		site$2(a, bX$dz.y(""));
		site$3(a, value);
		// Returns true on every call, whatever was appended.
		return true;
	}

	// Decodes the packed target description and links it as a constant call site.
	private static Object zv(final MethodHandles.Lookup lookup, final String name, final MethodType type,
			final String data) {
		int dummyIndex = 0;
		Object dummyValue = null;
		int state = 0;
		Exception lastError = null;

		// state is set to 2 at the start of the first pass, so the body runs once. Success returns
		// from inside the loop; any exception reaches continue, fails the loop test and falls
		// through to the BootstrapMethodError below.
		while (state == 0) {
			MethodHandle handle;
			try {
				state = 2;
				int mixA = 0;
				int mixB = 0;
				int mixC = 0;
				int mixD = 0;
				int[] keys = new int[4];
				char[] keyChars = name.toCharArray();
				// The first eight chars of name form four 32-bit keys, two chars each with the
				// higher index in the upper half. A name shorter than eight chars throws here,
				// which ends in BootstrapMethodError.
				keys[0] = keyChars[1] << 16 | keyChars[0];
				keys[1] = keyChars[3] << 16 | keyChars[2];
				keys[2] = keyChars[5] << 16 | keyChars[4];
				keys[3] = keyChars[7] << 16 | keyChars[6];
				char[] chars = data.toCharArray();
				int pos = 0;

				for (int length = chars.length; pos < length; ++pos) {
					// At the start of each eight-char block the four mixers run 48 more rounds.
					// They are never reset, so each block's keystream depends on every block
					// before it.
					if (pos % 8 == 0) {
						for (int round = 0; round <= 47; ++round) {
							mixB += mixA + (mixA << 6 ^ mixA >> 8) + (keys[round % 4] + round);
							mixA += mixB + (mixB << 6 ^ mixB >> 8) + (keys[round % 4] + round);
							mixD += mixC + (mixC << 6 ^ mixC >> 8) + (keys[round % 4] + round);
							mixC += mixD + (mixD << 6 ^ mixD >> 8) + (keys[round % 4] + round);
						}
					}

					// Positions 0 and 4 use the high half of mixA and positions 2 and 6 the high
					// half of mixC. Positions 1, 5, 3 and 7 use mixB or mixD, whose upper bits the
					// char cast drops.
					switch (pos % 8) {
					case 0:
						chars[pos] = (char) (chars[pos] ^ mixA >> 16);
						break;
					case 1:
						chars[pos] = (char) (chars[pos] ^ mixB);
						break;
					case 2:
						chars[pos] = (char) (chars[pos] ^ mixC >> 16);
						break;
					case 3:
						chars[pos] = (char) (chars[pos] ^ mixD);
						break;
					case 4:
						chars[pos] = (char) (chars[pos] ^ mixA >> 16);
						break;
					case 5:
						chars[pos] = (char) (chars[pos] ^ mixB);
						break;
					case 6:
						chars[pos] = (char) (chars[pos] ^ mixC >> 16);
						break;
					case 7:
						chars[pos] = (char) (chars[pos] ^ mixD);
						break;
					default:
						break;
					}
				}

				// In the decoded array, chars[0] picks the lookup kind and chars[1] is the length
				// of the owner class name, which starts at index 2. Example: with chars[1] = 5 the
				// class name is chars 2 to 6, chars[7] holds the method name length and the name
				// starts at 8. If that length is 3, the descriptor runs from index 11 to the end.
				Class owner = Class.forName(new String(chars, 2, chars[1]));
				MethodHandle found;
				// Only the marker char selects a static lookup; every other tag value looks up a
				// virtual method on owner.
				switch (chars[0]) {
				case '¸':
					found = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType
							.fromMethodDescriptorString(
									new String(chars, chars[1] + chars[chars[1] + 2] + 3,
											chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
									jn.class.getClassLoader()));
					break;
				default:
					found = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType
							.fromMethodDescriptorString(
									new String(chars, chars[1] + chars[chars[1] + 2] + 3,
											chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
									jn.class.getClassLoader()));
					break;
				}

				// asType adapts the found handle to the type the call site asks for. If the types
				// cannot be converted it throws, which also ends in BootstrapMethodError.
				handle = found.asType(type);
			} catch (Exception e) {
				lastError = e;
				continue;
			}

			// A ConstantCallSite fixes its target, so the site is never relinked.
			return new ConstantCallSite(handle);
		}

		Exception failure = lastError;
		throw new BootstrapMethodError();
	}

	private static StringBuilder site$0(Object target, Object value) {
		// Slot 0 caches this site, linked on first use with call type type$1. A LinkageError is
		// stored in the slot instead, so later calls rethrow it without linking again.
		Linkage$ linked = Linkage$.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "",
						type$1(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(0, null, error);
			}
		}

		try {
			// invokeExact needs exactly the (Object, Object)StringBuilder type that Linkage$.site
			// checked. Linkage$.pass rethrows any throwable unchanged, checked ones included.
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(target, value);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodHandle handle$0() {
		// Slot 1 holds the bootstrap handle that every site$ helper uses. A reflective failure is
		// turned into the matching LinkageError by Linkage$.failure before it is cached.
		Linkage$ linked = Linkage$.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(jn.class, "", type$0()),
						null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage$.keep(1, null, Linkage$.failure(error));
			} catch (LinkageError error) {
				linked = Linkage$.keep(1, null, error);
			}
		}

		return (MethodHandle) linked.get();
	}

	private static MethodType type$0() {
		// Matches zv's parameter list and its Object return type.
		Class[] parameters = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType type$1() {
		Class[] parameters = new Class[] { Object.class, Object.class };
		return MethodType.methodType(StringBuilder.class, parameters);
	}

	private static StringBuilder site$1(Object target, int value) {
		// Slot 2 is linked with type$2, so the int argument is passed without boxing.
		Linkage$ linked = Linkage$.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(2, null, error);
			}
		}

		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(target, value);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$2() {
		Class[] parameters = new Class[] { Object.class, Integer.TYPE };
		return MethodType.methodType(StringBuilder.class, parameters);
	}

	private static StringBuilder site$2(Object target, Object value) {
		// Slot 3 reuses type$1 but has its own cell, so the bootstrap is asked for a separate call
		// site.
		Linkage$ linked = Linkage$.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "",
						type$1(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(3, null, error);
			}
		}

		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(target, value);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static StringBuilder site$3(Object target, char value) {
		// Slot 4, the last of the five cells, is linked with type$3 for a char argument.
		Linkage$ linked = Linkage$.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "",
						type$3(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(4, null, error);
			}
		}

		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(target, value);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$3() {
		Class[] parameters = new Class[] { Object.class, Character.TYPE };
		return MethodType.methodType(StringBuilder.class, parameters);
	}

	// Caches each linked call site, or the error that linking it raised, once per slot.
	private static final class Linkage$ {
		final Object value;
		final LinkageError error;
		/**
		 * Five cells, indexed 0 to 4 in order: site$0, handle$0, site$1, site$2 and site$3.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);

		Linkage$(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage$ keep(final int cell, final Object value, final LinkageError error) {
			// compareAndSet keeps only the first entry stored in a cell. A thread that loses the
			// race gets the winner's entry from the following get, so all callers see one value
			// per cell.
			cells.compareAndSet(cell, null, new Linkage$(value, error));
			return cells.get(cell);
		}

		Object get() {
			// A cached error is rethrown on every access, so a failed link fails the same way each
			// time.
			if (error != null) {
				throw error;
			} else {
				return value;
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() >= 2
						&& bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
					return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
				} else {
					throw new BootstrapMethodError();
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				// A result that is not a CallSite, or whose target type differs from the requested
				// type in arguments[2], is rejected. Those exceptions are wrapped in
				// BootstrapMethodError below, while any Error passes through as it is.
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				} else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				} else {
					return made;
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			// A LinkageError cause is returned as it is. Otherwise IncompatibleClassChangeError is
			// the default, replaced by a more specific error for access, missing-method or
			// missing-field failures, with the original cause attached.
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			} else {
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
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			// The cast to T lets a checked throwable leave without being declared or wrapped. The
			// RuntimeException return type only lets callers write throw in front of the call.
			throw (T) thrown;
		}
	}
}
