/*
 * Represents one key/value pair as a java.util.Map.Entry with a boxed Long key and Byte value.
 * Equality uses the key and the current value. Hashing and write-back go through method handles
 * that are linked on first use, by the nested cache and the private bootstrap method, which builds
 * the target class, method name and descriptor from each call's data string. Writing a value
 * updates this entry's own copy first, then passes the key and value on with the iterator's
 * wrapper.a and returns that call's result.
 */
package gnu.trove.charshort;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class LongByteEntry implements Map.Entry {
	final LongByteMapIterator iterator;
	/**
	 * Current value; it starts equal to initialValue and changes only through putValue or
	 * setValue.
	 */
	private Byte value;
	final Long key;
	/**
	 * Value given to the constructor; it stays the same after putValue replaces value.
	 */
	final Byte initialValue;

	LongByteEntry(LongByteMapIterator iterator, Byte value, Long key) {
		this.iterator = iterator;
		this.initialValue = value;
		this.key = key;
		this.value = initialValue;
	}

	@Override
	public boolean equals(Object obj) {
		// Any Map.Entry implementation can match, not just this class, and Objects.equals lets a
		// null key or value match another null.
		return obj instanceof Map.Entry
				&& java.util.Objects.equals(((Map.Entry) obj).getKey(), key)
				&& java.util.Objects.equals(((Map.Entry) obj).getValue(), value);
	}

	public Long typedKey() {
		return key;
	}

	public Byte typedValue() {
		return value;
	}

	@Override
	public int hashCode() {
		// Both halves come from linked call sites, slot 0 for the key and slot 2 for the value,
		// and their int sum wraps silently on overflow.
		return hashKey(key) + hashValue(value);
	}

	/**
	 * The local value is set before the linked call, so if that call throws, this entry already
	 * reports newValue.
	 */
	public Byte putValue(Byte newValue) {
		this.value = newValue;
		return putInMap(iterator.wrapper.a, key, newValue);
	}

	@Override
	public Object setValue(Object newValue) {
		// A non-Byte argument fails this cast with ClassCastException, while null passes through
		// unchanged.
		return putValue((Byte) newValue);
	}

	@Override
	public Object getValue() {
		return typedValue();
	}

	@Override
	public Object getKey() {
		return typedKey();
	}

	private static int hashKey(Object target) {
		// The first caller links the site and stores it in slot 0; a LinkageError is stored
		// instead, so every later call rethrows that same error rather than linking again.
		CallSiteCache linked = CallSiteCache.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(0,
						CallSiteCache.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", hashType(),
								""),
						null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(0, null, error);
			}
		}
		try {
			// invokeExact needs the static shape (Object)int to equal hashType() exactly, which
			// linkCallSite has already checked against the target.
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(target);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	private static java.lang.invoke.MethodType hashType() {
		return java.lang.invoke.MethodType.methodType(Integer.TYPE, Object.class);
	}
	private static int hashValue(Object target) {
		// Same scheme as hashKey but with its own slot 2, so key and value hashing are linked
		// separately.
		CallSiteCache linked = CallSiteCache.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(2,
						CallSiteCache.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", hashType(),
								""),
						null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(2, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(target);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	private static Byte putInMap(Object owner, Object mapKey, Object mapValue) {
		// Slot 3 holds the write-back site, whose target takes owner, key and value and returns a
		// Byte.
		CallSiteCache linked = CallSiteCache.cells.get(3);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(3,
						CallSiteCache.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", putType(),
								""),
						null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(3, null, error);
			}
		}
		try {
			return (Byte) ((CallSite) linked.get()).getTarget().invokeExact(owner, mapKey, mapValue);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	private static java.lang.invoke.MethodType putType() {
		return java.lang.invoke.MethodType.methodType(Byte.class, Object.class, Object.class, Object.class);
	}

	private static MethodHandle bootstrapHandle() {
		// Slot 1 caches the handle to the private bootstrap method; reflective lookup failures go
		// through toError so they can be stored and rethrown as LinkageError.
		CallSiteCache linked = CallSiteCache.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(1,
						MethodHandles.lookup().findStatic(LongByteEntry.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = CallSiteCache.store(1, null, CallSiteCache.toError(error));
			} catch (LinkageError error) {
				linked = CallSiteCache.store(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		// Mirrors bootstrap's parameters: lookup, name, requested type and data string, returning
		// Object.
		return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class,
				String.class);
	}
	/**
	 * Lazily linked call sites and bootstrap handle of this class.
	 */
	private static final class CallSiteCache {
		/**
		 * Each stored instance carries either a value or an error, because every store call in
		 * this class passes null for one of them.
		 */
		final Object value;
		final LinkageError error;
		CallSiteCache(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		Object get() {
			if (error != null)
				throw error;
			else
				return this.value;
		}

		/**
		 * Four slots: 0 key hash, 1 bootstrap handle, 2 value hash, 3 write-back.
		 */
		static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(4);
		static CallSiteCache store(int which, Object s, LinkageError e) {
			CallSiteCache obj = new CallSiteCache(s, e);
			// compareAndSet lets only the first stored result win, and reading the slot back makes
			// racing threads all use that same site or error.
			cells.compareAndSet(which, null, obj);
			return cells.get(which);
		}
		static Object linkConstant(MethodHandle bsm, Object... args) {
			try {
				// The handle must take at least two parameters with a Lookup first; otherwise a
				// BootstrapMethodError is thrown.
				if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity(Class.class.cast(args[2])).invoke(bsm.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}
		static Object linkCallSite(MethodHandle bsm, Object... args) {
			try {
				Object callSite = bsm.invokeWithArguments(args);
				if (!(callSite instanceof CallSite))
					throw new java.lang.ClassCastException();
				// args[2] is the requested MethodType, and this equality check is what lets
				// callers use invokeExact without a type mismatch later.
				if (!((CallSite) callSite).getTarget().type().equals(args[2]))
					throw new java.lang.invoke.WrongMethodTypeException();
				return callSite;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}
		static LinkageError toError(ReflectiveOperationException e) {
			// A LinkageError cause is returned as is; otherwise the exception kind picks
			// IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
			// IncompatibleClassChangeError as the default.
			if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
			LinkageError x = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) x = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException) x = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException) x = new NoSuchFieldError(e.getMessage());
			x.initCause(e.getCause() == null? e: e.getCause());
			return x;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
			// The cast to T is erased, so checked throwables pass through undeclared; the method
			// never returns, and its return type lets callers write throw.
			throw (T) t;
		}
	}

	// Decodes the owner class, method name and descriptor from the data string, keyed by the name, and links to that method.
	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String data) {
		MethodHandle handle;
		Exception lastError = null;
		for (boolean attempted = false; !attempted; ) {
			try {
				attempted = true;
				int[] intKey = new int[4], keyWords;
				char[] nameChars = name.toCharArray();
				keyWords = intKey;
				// Two name chars form each key word, with the odd one in the high 16 bits, so
				// 'a','b' give 0x00620061. A name shorter than eight chars throws inside the try
				// and ends in BootstrapMethodError.
				keyWords[0] = nameChars[1] << 16 | nameChars[0];
				keyWords[1] = nameChars[3] << 16 | nameChars[2];
				keyWords[2] = nameChars[5] << 16 | nameChars[4];
				keyWords[3] = nameChars[7] << 16 | nameChars[6];

				int sum0, sum1, sum2, sum3;
				sum0 = sum1 = sum2 = sum3 = 0;

				char[] chars = data.toCharArray();
				int length = chars.length;
				int index = 0;
				for (; index < length; index++) {
					if (index % 8 == 0) {
						// At every eighth char, 48 rounds (0 to 0x2f) remix the four sums with the
						// key words, so chars 0 to 7 use one state, chars 8 to 15 the next, and so
						// on.
						for (int round = 0; round <= 0x2f; round++) {
							sum1 += sum0 + ((sum0 << 6) ^ (sum0 >> 8)) + (intKey[round % 4] + round);
							sum0 += sum1 + ((sum1 << 6) ^ (sum1 >> 8)) + (intKey[round % 4] + round);
							sum3 += sum2 + ((sum2 << 6) ^ (sum2 >> 8)) + (intKey[round % 4] + round);
							sum2 += sum3 + ((sum3 << 6) ^ (sum3 >> 8)) + (intKey[round % 4] + round);
						}
					}
					// Positions 0 and 4 use the upper half of sum0, and positions 2 and 6 the
					// upper half of sum2. Odd positions use the low bits of sum1 or sum3. The
					// compound ^= narrows the result back to char.
					switch (index % 8) {
						case 0:
							chars[index] ^= sum0 >> 16;
							break;
						case 1:
							chars[index] ^= sum1;
							break;
						case 2:
							chars[index] ^= sum2 >> 16;
							break;
						case 3:
							chars[index] ^= sum3;
							break;
						case 4:
							chars[index] ^= sum0 >> 16;
							break;
						case 5:
							chars[index] ^= sum1;
							break;
						case 6:
							chars[index] ^= sum2 >> 16;
							break;
						case 7:
							chars[index] ^= sum3;
							break;
					}
				}
				// In the decoded array, chars[1] is the class-name length n, with the name from
				// index 2. The char at 2+n is the method-name length m, with the name from 3+n,
				// and the rest is the descriptor. For n=3 and m=2, the class is at 2 to 4, m is at
				// 5, the name is at 6 to 7, and the descriptor starts at 8.
				switch (chars[0]) {
					// This value of chars[0] selects a static lookup, and any other value selects
					// a virtual one.
					case 0xb8:
						handle = lookup.findStatic(
								Class.forName(new String(chars, 2 + 0, chars[0 + 1])),
								new String(chars, 3 + (0 + chars[0 + 1]), chars[2 + (0 + chars[0 + 1])]),
								MethodType.fromMethodDescriptorString(
										new String(chars, 3 + (0 + chars[0 + 1] + chars[2 + (0 + chars[0 + 1])]),
												chars.length - (3 + ((0 + chars[0 + 1]) + chars[2 + (0 + chars[0 + 1])]))),
										LongByteEntry.class.getClassLoader()));
						break;
					default:
						handle = lookup.findVirtual(
								Class.forName(new String(chars, 2 + 0, chars[0 + 1])),
								new String(chars, 3 + (0 + chars[0 + 1]), chars[2 + (0 + chars[0 + 1])]),
								MethodType.fromMethodDescriptorString(
										new String(chars, 3 + (0 + chars[0 + 1] + chars[2 + (0 + chars[0 + 1])]),
												chars.length - (3 + ((0 + chars[0 + 1]) + chars[2 + (0 + chars[0 + 1])]))),
										LongByteEntry.class.getClassLoader()));
						break;
				}
				// asType makes the ConstantCallSite target's type equal the requested type, which
				// linkCallSite compares against.
				handle = handle.asType(type);
			} catch (Exception e) {
				// attempted is already true, so continue leaves the loop and control reaches the
				// BootstrapMethodError below.
				lastError = e;
				continue;
			}
			return new java.lang.invoke.ConstantCallSite(handle);
		}
		throw new BootstrapMethodError();
	}
}
