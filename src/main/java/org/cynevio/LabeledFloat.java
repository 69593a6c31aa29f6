/*
 * Holds a float under a name and shows it through the NamedValue accessors and toString. Boxing,
 * string comparison and every StringBuilder step run through private static helpers, each of which
 * links a method-handle call site on first use and then invokes its target with invokeExact.
 * Linking goes through bootstrap, which recovers the target owner, member name and descriptor from
 * an encoded string keyed by the site name. Each helper's outcome, a linked call site or the
 * linkage error, is stored once in its own slot of the shared twelve-slot CallSiteCache.cells
 * array, so later calls skip linking.
 */
package org.cynevio;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A NamedValue that holds a Float.
 */
public final class LabeledFloat extends NamedValue {

	/**
	 * Fixed at construction and kept primitive; each read boxes it again through boxAmount.
	 */
	private final float amount;

	/**
	 * Construct a new LabeledFloat.
	 * 
	 * @param name The name of this LabeledFloat.
	 * @param amount The value (a float) that will "belong to" this LabeledFloat.
	 */
	public LabeledFloat(String name, float amount) {
		super(name);
		this.amount = amount;
	}

	@Override
	public Object getValue() {
		// Gives NamedValue callers the boxed Float from getAmount, typed as Object.
		return getAmount();
	}

	/**
	 * Return amount as a Float
	 * @return amount (as a Float)
	 */
	public Float getAmount() {
		// Boxing is done by the call site held in cache slot 0, linked on the first call.
		return boxAmount(amount);
	}

	@Override
	public String toString() {
		String name = getName();
		String namePart = "";
		// The name part is added only for a non-null name for which isEqual against the empty
		// literal returns false; otherwise it stays "".
		if (name != null && !isEqual(name, "")) {
			// Nested calls run inside out: prefix text first, then the name, then suffix text, all
			// on one fresh builder.
			namePart = stringOf(appendSuffix(appendName(appendPrefix(new StringBuilder(),
					StringCipher.decryptString("")), getName()), StringCipher.decryptString("")));
		}
		// Read inside out, the result is opening text, the name part, closing text and then the
		// float amount, in that order.
		return stringOfResult(appendAmount(appendClose(appendText(appendOpen(new StringBuilder(),
				StringCipher.decryptString("")), namePart), StringCipher.decryptString("")), amount));
	}

	/**
	 * Bootstrap for the invokedynamic sites below: decodes the target owner, name and
	 * descriptor from the encoded argument, keyed by the site name.
	 */
	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
		// Setting attempt to 2 before any work means a caught exception's continue ends the loop,
		// so linking is tried once and any failure ends in BootstrapMethodError.
		int attempt = 0;
		while (attempt == 0) {
			MethodHandle handle;
			try {
				attempt = 2;
				int state0 = 0;
				int state1 = 0;
				int state2 = 0;
				int state3 = 0;
				// The key packs the first eight characters of the site name two per int, the
				// higher-indexed one in the upper 16 bits; a name shorter than eight characters
				// throws here and ends in BootstrapMethodError.
				int[] key = new int[4];
				char[] nameChars = name.toCharArray();
				key[0] = nameChars[1] << 16 | nameChars[0];
				key[1] = nameChars[3] << 16 | nameChars[2];
				key[2] = nameChars[5] << 16 | nameChars[4];
				key[3] = nameChars[7] << 16 | nameChars[6];
				char[] chars = encoded.toCharArray();
				int length = chars.length;
				// The four state words persist across blocks, so every block of eight characters
				// is preceded by 48 further mixing rounds and gets fresh keystream.
				for (int index = 0; index < length; index++) {
					if (index % 8 == 0) {
						for (int round = 0; round <= 47; round++) {
							state1 += state0 + (state0 << 6 ^ state0 >> 8) + (key[round % 4] + round);
							state0 += state1 + (state1 << 6 ^ state1 >> 8) + (key[round % 4] + round);
							state3 += state2 + (state2 << 6 ^ state2 >> 8) + (key[round % 4] + round);
							state2 += state3 + (state3 << 6 ^ state3 >> 8) + (key[round % 4] + round);
						}
					}
					// Each character is XORed with 16 bits of one state word: the high half of
					// state0 or state2, or the low half of state1 or state3, cycling over
					// positions 0 to 7.
					switch (index % 8) {
						case 0:
							chars[index] = (char) (state0 >> 16 ^ chars[index]);
							break;
						case 1:
							chars[index] = (char) (state1 ^ chars[index]);
							break;
						case 2:
							chars[index] = (char) (state2 >> 16 ^ chars[index]);
							break;
						case 3:
							chars[index] = (char) (state3 ^ chars[index]);
							break;
						case 4:
							chars[index] = (char) (state0 >> 16 ^ chars[index]);
							break;
						case 5:
							chars[index] = (char) (state1 ^ chars[index]);
							break;
						case 6:
							chars[index] = (char) (state2 >> 16 ^ chars[index]);
							break;
						case 7:
							chars[index] = (char) (state3 ^ chars[index]);
							break;
						default:
							break;
					}
				}
				// Decoded layout: chars[0] is a kind tag, chars[1] is the owner name length L, the
				// owner follows from index 2, chars[L+2] is the member name length M, the name
				// starts at L+3, and the descriptor fills the rest; for L=5 and M=3 the name is at
				// 8 to 10 and the descriptor starts at 11.
				Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
				MethodHandle target;
				switch (chars[0]) {
					case '\u00b8':
						target = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
								MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
										chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
										LabeledFloat.class.getClassLoader()));
						break;
					default:
						target = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
								MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
										chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
										LabeledFloat.class.getClassLoader()));
						break;
				}
				// Adapts the found handle to the call-site type; an impossible conversion throws
				// here and is caught like any other failure.
				handle = target.asType(type);
			} catch (Exception e) {
				continue;
			}
			// A ConstantCallSite keeps this target for good, so one link per site is enough.
			return new ConstantCallSite(handle);
		}
		throw new BootstrapMethodError();
	}

	private static Float boxAmount(float p0) {
		// Stores either the linked site or its LinkageError, so a failed link is rethrown on later
		// calls rather than attempted again.
		CallSiteCache callSiteCache = CallSiteCache.cells.get(0);
		if (callSiteCache == null) {
			try {
				callSiteCache = CallSiteCache.keep(0,
						CallSiteCache.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "",
								boxAmountType(), ""),
						null);
			} catch (LinkageError error) {
				callSiteCache = CallSiteCache.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the exact type (float)Float, which is why the result cast and the
			// primitive argument match boxAmountType.
			return (Float) ((CallSite) callSiteCache.get()).getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			// Rethrows whatever the target threw, checked or not, unwrapped.
			throw CallSiteCache.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Slot 1 caches the bootstrap handle; a reflective failure is turned into a LinkageError
		// by failure before being stored.
		CallSiteCache callSiteCache = CallSiteCache.cells.get(1);
		if (callSiteCache == null) {
			try {
				callSiteCache = CallSiteCache.keep(1,
						MethodHandles.lookup().findStatic(LabeledFloat.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				callSiteCache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
			} catch (LinkageError error) {
				callSiteCache = CallSiteCache.keep(1, null, error);
			}
		}
		return (MethodHandle) callSiteCache.get();
	}

	private static MethodType bootstrapType() {
		// Must match bootstrap's parameters exactly, or findStatic cannot locate it.
		Class<?>[] parameterTypes = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
		return MethodType.methodType(Object.class, parameterTypes);
	}

	private static MethodType boxAmountType() {
		Class<?>[] parameterTypes = { Float.TYPE };
		return MethodType.methodType(Float.class, parameterTypes);
	}

	private static boolean isEqual(Object p0, Object p1) {
		// Slot 2; the site type is (Object, Object)boolean, and invokeExact requires that exact
		// shape.
		CallSiteCache callSiteCache = CallSiteCache.cells.get(2);
		if (callSiteCache == null) {
			try {
				callSiteCache = CallSiteCache.keep(2,
						CallSiteCache.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "",
								isEqualType(), ""),
						null);
			} catch (LinkageError error) {
				callSiteCache = CallSiteCache.keep(2, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) callSiteCache.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	private static MethodType isEqualType() {
		Class<?>[] parameterTypes = { Object.class, Object.class };
		return MethodType.methodType(Boolean.TYPE, parameterTypes);
	}

	private static String stringOf(Object p0) {
		// Slot 3; it shares stringOfType with stringOfResult but links its own site in its own
		// slot.
		CallSiteCache callSiteCache = CallSiteCache.cells.get(3);
		if (callSiteCache == null) {
			try {
				callSiteCache = CallSiteCache.keep(3,
						CallSiteCache.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "",
								stringOfType(), ""),
						null);
			} catch (LinkageError error) {
				callSiteCache = CallSiteCache.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	private static MethodType stringOfType() {
		Class<?>[] parameterTypes = { Object.class };
		return MethodType.methodType(String.class, parameterTypes);
	}

	private static StringBuilder appendSuffix(Object p0, Object p1) {
		// Each append helper has its own slot even though most share appendType, since each site
		// is linked separately.
		CallSiteCache callSiteCache = CallSiteCache.cells.get(4);
		if (callSiteCache == null) {
			try {
				callSiteCache = CallSiteCache.keep(4,
						CallSiteCache.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "",
								appendType(), ""),
						null);
			} catch (LinkageError error) {
				callSiteCache = CallSiteCache.keep(4, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) callSiteCache.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	private static MethodType appendType() {
		Class<?>[] parameterTypes = { Object.class, Object.class };
		return MethodType.methodType(StringBuilder.class, parameterTypes);
	}

	private static StringBuilder appendName(Object p0, Object p1) {
		CallSiteCache callSiteCache = CallSiteCache.cells.get(5);
		if (callSiteCache == null) {
			try {
				callSiteCache = CallSiteCache.keep(5,
						CallSiteCache.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "",
								appendType(), ""),
						null);
			} catch (LinkageError error) {
				callSiteCache = CallSiteCache.keep(5, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) callSiteCache.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	private static StringBuilder appendPrefix(Object p0, Object p1) {
		CallSiteCache callSiteCache = CallSiteCache.cells.get(6);
		if (callSiteCache == null) {
			try {
				callSiteCache = CallSiteCache.keep(6,
						CallSiteCache.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "",
								appendType(), ""),
						null);
			} catch (LinkageError error) {
				callSiteCache = CallSiteCache.keep(6, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) callSiteCache.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	private static String stringOfResult(Object p0) {
		CallSiteCache callSiteCache = CallSiteCache.cells.get(7);
		if (callSiteCache == null) {
			try {
				callSiteCache = CallSiteCache.keep(7,
						CallSiteCache.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "",
								stringOfType(), ""),
						null);
			} catch (LinkageError error) {
				callSiteCache = CallSiteCache.keep(7, null, error);
			}
		}
		try {
			return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	private static StringBuilder appendAmount(Object p0, float p1) {
		// The float stays primitive in the site type, so no boxing happens before the append
		// target runs.
		CallSiteCache callSiteCache = CallSiteCache.cells.get(8);
		if (callSiteCache == null) {
			try {
				callSiteCache = CallSiteCache.keep(8,
						CallSiteCache.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "",
								appendAmountType(), ""),
						null);
			} catch (LinkageError error) {
				callSiteCache = CallSiteCache.keep(8, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) callSiteCache.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	private static MethodType appendAmountType() {
		Class<?>[] parameterTypes = { Object.class, Float.TYPE };
		return MethodType.methodType(StringBuilder.class, parameterTypes);
	}

	private static StringBuilder appendClose(Object p0, Object p1) {
		CallSiteCache callSiteCache = CallSiteCache.cells.get(9);
		if (callSiteCache == null) {
			try {
				callSiteCache = CallSiteCache.keep(9,
						CallSiteCache.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "",
								appendType(), ""),
						null);
			} catch (LinkageError error) {
				callSiteCache = CallSiteCache.keep(9, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) callSiteCache.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	private static StringBuilder appendText(Object p0, Object p1) {
		CallSiteCache callSiteCache = CallSiteCache.cells.get(10);
		if (callSiteCache == null) {
			try {
				callSiteCache = CallSiteCache.keep(10,
						CallSiteCache.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "",
								appendType(), ""),
						null);
			} catch (LinkageError error) {
				callSiteCache = CallSiteCache.keep(10, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) callSiteCache.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	private static StringBuilder appendOpen(Object p0, Object p1) {
		CallSiteCache callSiteCache = CallSiteCache.cells.get(11);
		if (callSiteCache == null) {
			try {
				callSiteCache = CallSiteCache.keep(11,
						CallSiteCache.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "",
								appendType(), ""),
						null);
			} catch (LinkageError error) {
				callSiteCache = CallSiteCache.keep(11, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) callSiteCache.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * An entry holds either a linked value or the error that linking raised, never consulted again
	 * once stored.
	 */
	private static final class CallSiteCache {

		/**
		 * Twelve slots, indices 0 to 11, one per helper in this class.
		 */
		static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(12);

		final Object value;

		final LinkageError error;

		CallSiteCache(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteCache keep(int cell, Object value, LinkageError error) {
			// compareAndSet keeps only the first entry stored; a thread that loses a race discards
			// its own result and returns the winner's.
			cells.compareAndSet(cell, null, new CallSiteCache(value, error));

			return cells.get(cell);
		}

		Object get() {
			// A stored error is thrown on every get, giving the same error object each time.
			if (this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		static Object linkCallSite(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made;
				// Checks that the bootstrap returned a CallSite whose target type equals
				// arguments[2], the requested MethodType; Errors pass through and other throwables
				// are wrapped in BootstrapMethodError.
				if (!((made = bootstrap.invokeWithArguments(arguments)) instanceof CallSite)) {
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

		static Object linkConstant(MethodHandle bootstrap, Object... arguments) {
			try {
				// Requires a bootstrap with at least two parameters whose first is a Lookup; the
				// result is passed through an identity handle for the class in arguments[2], which
				// casts it to that type.
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				} else {
					return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			// A LinkageError cause is returned as is; otherwise IncompatibleClassChangeError is
			// the default, replaced by IllegalAccessError, NoSuchMethodError or NoSuchFieldError
			// to match the exception type, each taking the original cause or, if there is none,
			// the exception itself as its cause.
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			} else {
				LinkageError result;
				(result = new IncompatibleClassChangeError(thrown.getMessage()))
						.initCause((Throwable) (thrown.getCause() == null ? thrown : thrown.getCause()));

				LinkageError specific;
				if (thrown instanceof IllegalAccessException) {
					(specific = new IllegalAccessError(thrown.getMessage())).initCause(
							(Throwable) (thrown.getCause() == null ? thrown : thrown.getCause()));
					result = specific;
				}

				if (thrown instanceof NoSuchMethodException) {
					(specific = new NoSuchMethodError(thrown.getMessage())).initCause(
							(Throwable) (thrown.getCause() == null ? thrown : thrown.getCause()));
					result = specific;
				}

				if (thrown instanceof NoSuchFieldException) {
					(specific = new NoSuchFieldError(thrown.getMessage())).initCause(
							(Throwable) (thrown.getCause() == null ? thrown : thrown.getCause()));
					result = specific;
				}

				return result;
			}
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
