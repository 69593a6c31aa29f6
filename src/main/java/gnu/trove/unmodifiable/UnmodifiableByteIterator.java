/*
 * Wraps an iterator over a byte-to-object map so callers can read keys and values and step through
 * entries, while setValue and remove always throw UnsupportedOperationException. The constructor
 * gets the backing map by calling linkIterator on the unmodifiable map it is given. linkIterator
 * resolves a call site once, keeps it in a shared two-slot cache, and invokes its target. It
 * builds that site from the resolver handle found by linkHandle, run by CallSiteLinker.site, which
 * checks the site's type. A LinkageError raised while linking is cached too, and is rethrown on
 * every later call.
 */
package gnu.trove.unmodifiable;

import gnu.trove.impl.unmodifiable.TUnmodifiableByteObjectMap;
import gnu.trove.iterator.TByteObjectIterator;
import gnu.trove.map.TByteObjectMap;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class UnmodifiableByteIterator implements TByteObjectIterator {
	/**
	 * Delegate iterator; key, value, advance and hasNext forward to it unchanged, so its position
	 * and end-of-data behaviour are the wrapper's own.
	 */
	TByteObjectIterator iterator;
	/**
	 * Only the constructor reads this in the shown code; it is kept after construction.
	 */
	final TUnmodifiableByteObjectMap source;

	UnmodifiableByteIterator(TUnmodifiableByteObjectMap source) {
		this.source = source;
		// Linking happens here, so a resolution failure surfaces when the iterator is constructed,
		// not on the first advance.
		this.iterator = UnmodifiableByteIterator.linkIterator(this.source).iterator();
	}

	@Override
	public byte key() {
		return this.iterator.key();
	}

	@Override
	public Object value() {
		return this.iterator.value();
	}

	@Override
	public void advance() {
		this.iterator.advance();
	}

	@Override
	public boolean hasNext() {
		return this.iterator.hasNext();
	}

	/**
	 * Every write is refused, whatever the value passed.
	 */
	@Override
	public Object setValue(Object value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	// Decodes cipherText with a key taken from data into "<kind><class length><class><name length><name><descriptor>"
	// and binds the named method; kind 184 (invokestatic) finds a static method, any other a virtual one.
	private static Object resolveHandle(final MethodHandles.Lookup lookup, final String data, final MethodType type, final String cipherText) {
		int state = 0;
		Exception ex = null;
		// The loop body runs at most once because state becomes 2 before any work; an exception in
		// decoding or lookup goes to continue, leaves the loop and ends in a BootstrapMethodError
		// with no cause attached.
		while (state == 0) {
			MethodHandle methodHandle;
			try {
				state = 2;
				int mixA = 0;
				int mixB = 0;
				int mixC = 0;
				int mixD = 0;
				// Builds four 32-bit key words from the first eight chars of data, the odd char in
				// the high half: chars 0x0001, 0x0002 give key[0] = 0x00020001. Fewer than eight
				// chars throws, which ends in BootstrapMethodError.
				int[] key = new int[4];
				char[] keyChars = data.toCharArray();
				key[0] = keyChars[1] << 16 | keyChars[0];
				key[1] = keyChars[3] << 16 | keyChars[2];
				key[2] = keyChars[5] << 16 | keyChars[4];
				key[3] = keyChars[7] << 16 | keyChars[6];
				char[] chars = cipherText.toCharArray();
				int length = chars.length;
				for (int index = 0; index < length; index++) {
					// At the start of each block of eight chars, the four mix words advance 48
					// more rounds, each round adding a key word plus the round number; the state
					// carries over from block to block.
					if (index % 8 == 0) {
						for (int round = 0; round <= 47; round++) {
							mixB += mixA + (mixA << 6 ^ mixA >> 8) + (key[round % 4] + round);
							mixA += mixB + (mixB << 6 ^ mixB >> 8) + (key[round % 4] + round);
							mixD += mixC + (mixC << 6 ^ mixC >> 8) + (key[round % 4] + round);
							mixC += mixD + (mixD << 6 ^ mixD >> 8) + (key[round % 4] + round);
						}
					}
					// Even positions take the high 16 bits of mixA or mixC through the shift; odd
					// positions take the low 16 bits of mixB or mixD, because the char cast keeps
					// only the low 16 bits.
					switch (index % 8) {
					case 0:
						chars[index] = (char) (mixA >> 16 ^ chars[index]);
						break;
					case 1:
						chars[index] = (char) (mixB ^ chars[index]);
						break;
					case 2:
						chars[index] = (char) (mixC >> 16 ^ chars[index]);
						break;
					case 3:
						chars[index] = (char) (mixD ^ chars[index]);
						break;
					case 4:
						chars[index] = (char) (mixA >> 16 ^ chars[index]);
						break;
					case 5:
						chars[index] = (char) (mixB ^ chars[index]);
						break;
					case 6:
						chars[index] = (char) (mixC >> 16 ^ chars[index]);
						break;
					case 7:
						chars[index] = (char) (mixD ^ chars[index]);
						break;
					default:
						break;
					}
				}
				// The decoded layout is read by index: if chars[1] is 5, the class name is chars 2
				// to 6, chars[7] holds the method-name length, the name starts at 8, and the
				// descriptor runs from after the name to the end.
				Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
				MethodHandle found;
				// Only kind 0xB8 selects findStatic; the descriptor is parsed with this class's
				// loader.
				switch (chars[0]) {
				case '\u00b8':
					found = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
							chars.length - (chars[1] + chars[chars[1] + 2] + 3)), UnmodifiableByteIterator.class.getClassLoader()));
					break;
				default:
					found = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
							chars.length - (chars[1] + chars[chars[1] + 2] + 3)), UnmodifiableByteIterator.class.getClassLoader()));
					break;
				}
				// asType adapts the found handle to the requested call-site type and throws if it
				// cannot, which also ends in BootstrapMethodError.
				methodHandle = found.asType(type);
			}
			catch (Exception caught) {
				ex = caught;
				continue;
			}
			// The target of a ConstantCallSite can never be changed, so caching this site fixes
			// the method for the life of the class.
			return new ConstantCallSite(methodHandle);
		}
		throw new BootstrapMethodError();
	}

	/**
	 * Slot 0 caches the call site; keep stores it with compareAndSet, so concurrent first callers
	 * may each build one, but all of them use the first one stored.
	 */
	private static TByteObjectMap linkIterator(Object callSin) {
		CallSiteLinker cell = CallSiteLinker.cells.get(0);
		if (cell == null) {
			try {
				cell = CallSiteLinker.keep(0, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "", linkSiteType(), ""), null);
			}
			catch (LinkageError linkageError) {
				cell = CallSiteLinker.keep(0, null, linkageError);
			}
		}
		try {
			// invokeExact needs the static type (Object)TByteObjectMap exactly, which the Object
			// parameter and the cast provide to match linkSiteType.
			return (TByteObjectMap)((CallSite)cell.get()).getTarget().invokeExact(callSin);
		}
		catch (Throwable t) {
			// Rethrows whatever the target threw, checked or not, without wrapping it.
			throw CallSiteLinker.pass(t);
		}
	}

	/**
	 * Slot 1 caches the resolver handle; a reflective failure is turned into a LinkageError by
	 * failure, so it can be cached and rethrown like the others.
	 */
	private static MethodHandle linkHandle() {
		CallSiteLinker cell = CallSiteLinker.cells.get(1);
		if (cell == null) {
			try {
				cell = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(UnmodifiableByteIterator.class, "", linkHandleType()), null);
			}
			catch (LinkageError linkageError) {
				cell = CallSiteLinker.keep(1, null, linkageError);
			}
			catch (ReflectiveOperationException ex) {
				cell = CallSiteLinker.keep(1, null, CallSiteLinker.failure(ex));
			}
		}
		return (MethodHandle)cell.get();
	}

	/**
	 * Builds the type (Lookup, String, MethodType, String) returning Object, the same shape as
	 * resolveHandle.
	 */
	private static MethodType linkHandleType() {
		final Class<?>[] array = new Class<?>[4];
		array[0] = MethodHandles.Lookup.class;
        array[1]=String.class;
        array[2]=MethodType.class;
        array[3]=String.class;
		return MethodType.methodType(Object.class, array);
	}

	/**
	 * site requires the call site's target type to equal this exactly.
	 */
	private static MethodType linkSiteType() {
		return MethodType.methodType(TByteObjectMap.class, new Class<?>[] { Object.class });
	}

	/**
	 * Each slot is set at most once, from null, and then holds either a value or the error to
	 * rethrow.
	 */
	private static final class CallSiteLinker	{
		static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(2);
		final Object value;
		final LinkageError error;

		CallSiteLinker(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Returns what is stored in the slot, which may be another thread's entry rather than the
		 * one just created.
		 */
		static CallSiteLinker keep(int cell, Object value, LinkageError error) {
			CallSiteLinker.cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
			return (CallSiteLinker)CallSiteLinker.cells.get(cell);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * array[2] is the expected MethodType; a non-CallSite result or a type mismatch is wrapped
		 * in BootstrapMethodError, while Errors pass through unchanged.
		 */
		static Object site(MethodHandle handle, Object... array) {
			try {
				Object target = handle.invokeWithArguments(array);
				if (!(target instanceof CallSite)) {
					throw new ClassCastException();
				}
				final CallSite callSite = (CallSite)target;
				if (!callSite.getTarget().type().equals(array[2])) {
					throw new WrongMethodTypeException();
				}
				return target;
			}
			catch (Error e) {
				throw e;
			}
			catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		/**
		 * Requires a handle of at least two parameters whose first is a Lookup, then passes its
		 * result through identity for the class in array[2], which checks it against that class.
		 */
		static Object constant(MethodHandle handle, Object... array) {
			try {
				if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>)array[2]).invoke(handle.invokeWithArguments(array));
			}
			catch (Error e) {
				throw e;
			}
			catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		/**
		 * A cause that is already a LinkageError is returned as is; otherwise the error type
		 * follows the exception, e.g. NoSuchMethodException becomes NoSuchMethodError with the
		 * same message, and ClassNotFoundException falls through to IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException ex) {
			if (ex.getCause() instanceof LinkageError) {
				return (LinkageError)ex.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
			if (ex instanceof IllegalAccessException) {
				error = new IllegalAccessError(ex.getMessage());
			}
			if (ex instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(ex.getMessage());
			}
			if (ex instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(ex.getMessage());
			}
			error.initCause((ex.getCause() == null) ? ex : ex.getCause());
			return error;
		}

		/**
		 * The generic throws clause lets a checked throwable escape undeclared; the
		 * RuntimeException return type lets callers write throw pass(t).
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T)t;
		}
	}
}
