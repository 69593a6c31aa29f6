/*
 * Walks the delegate obtained from wrapper.a.b.g() and hands each position out as a LongByteEntry.
 * hasNext and remove go straight to that delegate. nextEntry reads a raw long key and byte value
 * from it and boxes them through method handles linked on first use, turning raw values equal to
 * wrapper.a.b.a() or wrapper.a.b.b() into null. Each entry keeps a reference back to this
 * iterator, so its setValue reaches the same wrapper.a.
 */
package gnu.trove.charshort;


import gnu.trove.a.cu;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class LongByteMapIterator implements Iterator<Object> {
	/**
	 * Shared with every entry produced, which writes values through wrapper.a.
	 */
	final cu wrapper;
	/**
	 * Fixed at construction, so an instance covers a single pass over whatever the delegate
	 * yields.
	 */
	private final gnu.trove.d.V delegate;

	public LongByteMapIterator(cu wrapper) {
		this.wrapper = wrapper;
		this.delegate = wrapper.a.b.g();
	}

	public Map.Entry<Long, Byte> nextEntry() {
		gnu.trove.d.V delegate = this.delegate;
		// c() is called once per entry, before a() and dd_() are read.
		delegate.c();
		long rawKey = delegate.a();
		// A raw key equal to wrapper.a.b.a() becomes a null key instead of being boxed; if a()
		// returned 0, raw key 0 would give null. Other keys are boxed by the slot-0 call with
		// wrapper.a as owner.
		Long key = rawKey == wrapper.a.b.a() ? null : boxKey(wrapper.a, rawKey);
		byte rawValue = delegate.dd_();
		// Same rule for values: a raw byte equal to wrapper.a.b.b() yields null, and others are
		// boxed through slot 2.
		Byte value = rawValue == wrapper.a.b.b() ? null : boxValue(wrapper.a, rawValue);
		// Passing this iterator lets the entry's putValue reach wrapper.a.
		return new LongByteEntry(this, value, key);
	}

	@Override
	public boolean hasNext() {
		return delegate.hasNext();
	}

	@Override
	public void remove() {
		delegate.remove();
	}

	@Override
	public Object next() {
		// Returns Object to satisfy Iterator<Object>, while nextEntry gives the typed
		// Map.Entry<Long, Byte>.
		return nextEntry();
	}

	private static Long boxKey(Object owner, long key) {
		// Slot 0 holds the key-boxing site, linked by the first caller; a LinkageError is stored
		// there and rethrown on every later call.
		CallSiteLinker linked = CallSiteLinker.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteLinker.store(0,
						CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", boxKeyType(),
								""),
						null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.store(0, null, error);
			}
		}
		try {
			// invokeExact requires the static shape (Object,long)Long to match boxKeyType()
			// exactly.
			return (Long) ((CallSite) linked.get()).getTarget().invokeExact(owner, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.rethrow(thrown);
		}
	}
	private static java.lang.invoke.MethodType boxKeyType() {
		return java.lang.invoke.MethodType.methodType(Long.class, Object.class, new Class<?>[]
				{java.lang.Long.TYPE});
	}
	private static Byte boxValue(Object owner, byte value) {
		// Slot 2 holds the value-boxing site, linked and cached the same way.
		CallSiteLinker linked = CallSiteLinker.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteLinker.store(2,
						CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", boxValueType(),
								""),
						null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.store(2, null, error);
			}
		}
		try {
			// The shape (Object,byte)Byte must match boxValueType() exactly.
			return (Byte) ((CallSite) linked.get()).getTarget().invokeExact(owner, value);
		} catch (Throwable thrown) {
			throw CallSiteLinker.rethrow(thrown);
		}
	}
	private static java.lang.invoke.MethodType boxValueType() {
		return java.lang.invoke.MethodType.methodType(Byte.class, Object.class, new Class<?>[]
				{java.lang.Byte.TYPE});
	}

	private static MethodHandle bootstrapHandle() {
		// Slot 1 caches the handle to the private bootstrap method, with reflective failures
		// turned into LinkageError by toError.
		CallSiteLinker linked = CallSiteLinker.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteLinker.store(1,
						MethodHandles.lookup().findStatic(LongByteMapIterator.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = CallSiteLinker.store(1, null, CallSiteLinker.toError(error));
			} catch (LinkageError error) {
				linked = CallSiteLinker.store(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class,
				String.class);
	}
	/**
	 * Lazily linked call sites and bootstrap handle of this class.
	 */
	private static final class CallSiteLinker {
		final Object value;
		final LinkageError error;
		CallSiteLinker(Object value, LinkageError error) {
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
		 * Three slots: 0 key boxing, 1 bootstrap handle, 2 value boxing.
		 */
		static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);
		static CallSiteLinker store(int which, Object s, LinkageError e) {
			CallSiteLinker obj = new CallSiteLinker(s, e);
			// The first stored entry wins, and the read-back gives racing threads the same site or
			// error.
			cells.compareAndSet(which, null, obj);
			return cells.get(which);
		}
		static Object linkConstant(MethodHandle bsm, Object... args) {
			try {
				// Rejects handles that take fewer than two parameters or do not start with Lookup.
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
				// Compares the site's target type with the requested MethodType in args[2], so
				// invokeExact in the callers cannot fail on type.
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
			// Maps the reflective exception to the matching LinkageError subtype and keeps its
			// cause, or the exception itself when it has none.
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
				// Key words pack name chars in pairs, high char shifted left 16, so the name needs
				// at least eight chars or the lookup fails with BootstrapMethodError.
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
						// Every eight chars the four sums get 48 fresh mixing rounds with the key
						// words before they are applied.
						for (int round = 0; round <= 0x2f; round++) {
							sum1 += sum0 + ((sum0 << 6) ^ (sum0 >> 8)) + (intKey[round % 4] + round);
							sum0 += sum1 + ((sum1 << 6) ^ (sum1 >> 8)) + (intKey[round % 4] + round);
							sum3 += sum2 + ((sum2 << 6) ^ (sum2 >> 8)) + (intKey[round % 4] + round);
							sum2 += sum3 + ((sum3 << 6) ^ (sum3 >> 8)) + (intKey[round % 4] + round);
						}
					}
					// Each position XORs its char with one sum chosen by index % 8, using upper
					// halves of sum0 and sum2 at even positions and sum1 or sum3 at odd ones.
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
				// chars[1] gives the class-name length n, the char at 2+n gives the method-name
				// length, and the descriptor runs from after the method name to the end.
				switch (chars[0]) {
					case 0xb8:
						handle = lookup.findStatic(
								Class.forName(new String(chars, 2 + 0, chars[0 + 1])),
								new String(chars, 3 + (0 + chars[0 + 1]), chars[2 + (0 + chars[0 + 1])]),
								MethodType.fromMethodDescriptorString(
										new String(chars, 3 + (0 + chars[0 + 1] + chars[2 + (0 + chars[0 + 1])]),
												chars.length - (3 + ((0 + chars[0 + 1]) + chars[2 + (0 + chars[0 + 1])]))),
										LongByteMapIterator.class.getClassLoader()));
						break;
					default:
						handle = lookup.findVirtual(
								Class.forName(new String(chars, 2 + 0, chars[0 + 1])),
								new String(chars, 3 + (0 + chars[0 + 1]), chars[2 + (0 + chars[0 + 1])]),
								MethodType.fromMethodDescriptorString(
										new String(chars, 3 + (0 + chars[0 + 1] + chars[2 + (0 + chars[0 + 1])]),
												chars.length - (3 + ((0 + chars[0 + 1]) + chars[2 + (0 + chars[0 + 1])]))),
										LongByteMapIterator.class.getClassLoader()));
						break;
				}
				// Adapting to the requested type keeps the returned site's target type equal to
				// what linkCallSite checks.
				handle = handle.asType(type);
			} catch (Exception e) {
				// Because attempted was set first, the loop does not repeat, and the method ends
				// with BootstrapMethodError.
				lastError = e;
				continue;
			}
			return new java.lang.invoke.ConstantCallSite(handle);
		}
		throw new BootstrapMethodError();
	}
}
