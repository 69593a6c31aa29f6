/*
 * Adapts Writer to a TextBuffer by sending each write form through a method-handle call site that
 * a bootstrap method resolves on first use. Each call site, and the bootstrap handle itself, is
 * cached in a six-slot atomic table, and a linkage failure stays cached and is rethrown on later
 * calls. The target is always passed as Object and string text as Object, and the resolved handle
 * adapts them. The public methods discard the TextBuffer that each site returns, and close and
 * flush do nothing.
 */
package org.calnodor.matchers;

import java.io.Writer;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class LinkedWriter extends Writer {
	/**
	 * This buffer receives every write and is passed as the first argument at every call site.
	 */
	final TextBuffer target;

	LinkedWriter (TextBuffer target) {
		this.target = target;
	}

	/**
	 * Does nothing, so writes made after close still reach the target.
	 */
	@Override
	public void close() {
	}

	/**
	 * Nothing is buffered in this class, so there is nothing to flush.
	 */
	@Override
	public void flush() {
	}

	@Override
	public void write(int c) {
		// The char cast keeps only the low 16 bits of c; for example, 0x10041 becomes 0x0041,
		// which is 'A'.
		writeChar(target, (char) c);
	}

	@Override
	public void write(char[] chars) {
		// The array is forwarded as given, with no bounds check in this class.
		writeChars(target, chars);
	}

	@Override
	public void write(char[] chars, int offset, int length) {
		// offset and length are forwarded unchecked; any range check is left to the target.
		writeCharRange(target, chars, offset, length);
	}

	@Override
	public void write(String text) {
		// The text is widened to Object to match the parameter type of the writeString site.
		writeString(target, text);
	}

	@Override
	public void write(String text, int offset, int length) {
		// The range goes through unchecked, and the text is widened to Object as in write(String).
		writeStringRange(target, text, offset, length);
	}

	// Bootstrap for the linked call sites: decodes owner class, method name and descriptor
	// from the encoded string, keyed by the first eight characters of the site name.
	private static Object resolveCallSite (MethodHandles.Lookup lookup, String keyText, MethodType type, String encoded) {
		Exception lastError = null;
		boolean attempted;

		// The flag is set first, so the body runs once; any exception it throws falls through to
		// BootstrapMethodError.
		for (attempted = false; !attempted; ) {
			try {
				attempted = true;
				int lowerA, upperA, upperB, lowerB;
				lowerA = upperA = upperB = lowerB = 0;
				// Each key word packs two characters of the site name, the later one in the high
				// half, which needs eight characters in all.
				int[] key = new int[4];
				{char[] keyChars = keyText.toCharArray(); key[0] = keyChars[1] << 16 | keyChars[0]; key[1] = keyChars[3] << 16 | keyChars[2]; key[2] = keyChars[5] << 16 | keyChars[4]; key[3] = keyChars[7] << 16 | keyChars[6];}
				char[] decoded = encoded.toCharArray();
				// At the start of each eight-character block, 48 mixing rounds refresh the four
				// state words, and the halves of those words are XORed into the characters in a
				// fixed order of four pairs.
				for (int index = 0, count = decoded.length; index < count; index++) {if (index % 8 == 0) for (int round = 0; round <= 47; round++) {lowerA += upperA + (upperA << 6 ^ upperA >> 8) + (key[round % 4] + round); upperA += lowerA + (lowerA << 6 ^ lowerA >> 8) + (key[round % 4] + round); lowerB += upperB + (upperB << 6 ^ upperB >> 8) + (key[round % 4] + round); upperB += lowerB + (lowerB << 6 ^ lowerB >> 8) + (key[round % 4] + round);} switch (index % 8) {case 0: decoded[index] = (char) (upperA >> 16 ^ decoded[index]); break; case 1: decoded[index] = (char) (lowerA ^ decoded[index]); break; case 2: decoded[index] = (char) (upperB >> 16 ^ decoded[index]); break; case 3: decoded[index] = (char) (lowerB ^ decoded[index]); break; case 4: decoded[index] = (char) (upperA >> 16 ^ decoded[index]); break; case 5: decoded[index] = (char) (lowerA ^ decoded[index]); break; case 6: decoded[index] = (char) (upperB >> 16 ^ decoded[index]); break; case 7: decoded[index] = (char) (lowerB ^ decoded[index]); break;}}
				// As in the decoded layout: char 0 gives the kind, char 1 the owner length, and
				// the owner name follows from char 2.
				Class<?> owner = Class.forName(new String(decoded, 2, decoded[1]));
				MethodHandle handle;
				// Kind 184 means a static method and every other kind a virtual one; the name
				// length follows the owner, then the name, then the descriptor up to the end.
				switch (decoded[0]) {
					case 184:
						// The descriptor is resolved with the class loader of this class.
						handle = lookup.findStatic(owner, new String(decoded, 3 + decoded[1], decoded[2 + decoded[1]]), MethodType.fromMethodDescriptorString(new String(decoded, 3 + decoded[1] + decoded[2 + decoded[1]], decoded.length - (3 + decoded[1] + decoded[2 + decoded[1]])), LinkedWriter.class.getClassLoader()));
						break;
					default:
						handle = lookup.findVirtual(owner, new String(decoded, 3 + decoded[1], decoded[2 + decoded[1]]), MethodType.fromMethodDescriptorString(new String(decoded, 3 + decoded[1] + decoded[2 + decoded[1]], decoded.length - (3 + decoded[1] + decoded[2 + decoded[1]])), LinkedWriter.class.getClassLoader()));
						break;
				}
				// Adapts the handle to the site type, for example a virtual receiver becomes
				// Object; a failure is caught and becomes BootstrapMethodError.
				handle = handle.asType(type);
				return new ConstantCallSite(handle);
			} catch (Exception exception) {
				lastError = exception;
			}
		}
		throw new BootstrapMethodError();
	}

	/**
	 * Slot 0 links a site of type (Object, char) returning TextBuffer. The first result to be
	 * stored wins any race, and a stored failure is rethrown on every later call.
	 */
	private static TextBuffer writeChar (Object target, char value) {
		LinkageCell linkage;

		linkage = LinkageCell.cells.get(0);
		if (linkage == null) {
			try {
				linkage = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", writeCharType(), ""), null);
			} catch (LinkageError error) {
				linkage = LinkageCell.keep(0, null, error);
			}
		}
		try {
			// The casts on the arguments and the result make the call shape of invokeExact match
			// writeCharType exactly, which site() has already checked against the target.
			return ((TextBuffer) ((CallSite) linkage.get()).getTarget().invokeExact(target, (char) value));
		} catch (Throwable error) {
			// pass rethrows the throwable unchecked, so write declares nothing even when the
			// target fails.
			throw LinkageCell.pass(error);
		}
	}

	/**
	 * Slot 1 is shared by all five write sites, so the bootstrap lookup runs once. Reflective
	 * failures become LinkageErrors through failure().
	 */
	private static MethodHandle bootstrapHandle () {
		LinkageCell linkage;

		linkage = LinkageCell.cells.get(1);
		if (linkage == null) {
			try {
				linkage = LinkageCell.keep(1, MethodHandles.lookup().findStatic(LinkedWriter.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException exception) {
				linkage = LinkageCell.keep(1, null, LinkageCell.failure(exception));
			} catch (LinkageError error) {
				linkage = LinkageCell.keep(1, null, error);
			}
		}
		return ((MethodHandle) linkage.get());
	}

	/**
	 * Mirrors the parameters of resolveCallSite so that findStatic can match it.
	 */
	private static MethodType bootstrapType () {
		Class<?> types[];

		types = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
		return (MethodType.methodType(Object.class, types));
	}

	/**
	 * The target is erased to Object, so the resolved handle's asType must accept a TextBuffer
	 * passed as Object.
	 */
	private static MethodType writeCharType () {
		Class<?> types[];

		types = new Class<?>[] {Object.class, char.class};
		return (MethodType.methodType(TextBuffer.class, types));
	}

	/**
	 * Slot 2 links the whole-array write, using the same pattern of link once and cache as
	 * writeChar.
	 */
	private static TextBuffer writeChars (Object target, char[] values) {
		LinkageCell linkage;

		linkage = LinkageCell.cells.get(2);
		if (linkage == null) {
			try {
				linkage = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", writeCharsType(), ""), null);
			} catch (LinkageError error) {
				linkage = LinkageCell.keep(2, null, error);
			}
		}
		try {
			return ((TextBuffer) ((CallSite) linkage.get()).getTarget().invokeExact(target, (char[]) values));
		} catch (Throwable error) {
			throw LinkageCell.pass(error);
		}
	}

	/**
	 * The type is (Object, char[]) returning TextBuffer, and it must equal the target type that
	 * site() checks.
	 */
	private static MethodType writeCharsType () {
		Class<?> types[];

		types = new Class<?>[] {Object.class, char[].class};
		return (MethodType.methodType(TextBuffer.class, types));
	}

	/**
	 * Slot 3 links the ranged array write; offset and length go to the target untouched.
	 */
	private static TextBuffer writeCharRange (Object target, char[] values, int offset, int length) {
		LinkageCell linkage;

		linkage = LinkageCell.cells.get(3);
		if (linkage == null) {
			try {
				linkage = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", writeCharRangeType(), ""), null);
			} catch (LinkageError error) {
				linkage = LinkageCell.keep(3, null, error);
			}
		}
		try {
			// The int casts keep the call type identical to writeCharRangeType, as invokeExact
			// requires.
			return ((TextBuffer) ((CallSite) linkage.get()).getTarget().invokeExact(target, (char[]) values, (int) offset, (int) length));
		} catch (Throwable error) {
			throw LinkageCell.pass(error);
		}
	}

	private static MethodType writeCharRangeType () {
		Class<?> types[];

		types = new Class<?>[] {Object.class, char[].class, int.class, int.class};
		return (MethodType.methodType(TextBuffer.class, types));
	}

	/**
	 * Slot 4 links the string write. The text is typed Object here, so conversion to the parameter
	 * type of the target happens in the handle.
	 */
	private static TextBuffer writeString (Object target, Object text) {
		LinkageCell linkage;

		linkage = LinkageCell.cells.get(4);
		if (linkage == null) {
			try {
				linkage = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", writeStringType(), ""), null);
			} catch (LinkageError error) {
				linkage = LinkageCell.keep(4, null, error);
			}
		}
		try {
			// The Object cast is needed because the site type declares Object and invokeExact does
			// no widening.
			return ((TextBuffer) ((CallSite) linkage.get()).getTarget().invokeExact(target, (Object) text));
		} catch (Throwable error) {
			throw LinkageCell.pass(error);
		}
	}

	private static MethodType writeStringType () {
		Class<?> types[];

		types = new Class<?>[] {Object.class, Object.class};
		return (MethodType.methodType(TextBuffer.class, types));
	}

	/**
	 * Slot 5 links the ranged string write, using the same caching and rethrow rules as the other
	 * slots.
	 */
	private static TextBuffer writeStringRange (Object target, Object text, int offset, int length) {
		LinkageCell linkage;

		linkage = LinkageCell.cells.get(5);
		if (linkage == null) {
			try {
				linkage = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", writeStringRangeType(), ""), null);
			} catch (LinkageError error) {
				linkage = LinkageCell.keep(5, null, error);
			}
		}
		try {
			return ((TextBuffer) ((CallSite) linkage.get()).getTarget().invokeExact(target, (Object) text, (int) offset, (int) length));
		} catch (Throwable error) {
			throw LinkageCell.pass(error);
		}
	}

	private static MethodType writeStringRangeType () {
		Class<?> types[];

		// The parameters are (Object, Object, int, int), matching the call shape at
		// writeStringRange.
		types = new Class<?>[] {Object.class, Object.class, int.class, int.class};
		return (MethodType.methodType(TextBuffer.class, types));
	}

	// Caches each resolved call site (or its linkage failure) once per slot.
	private static final class LinkageCell {
		/**
		 * Slots 0 and 2 to 5 hold the write sites and slot 1 the bootstrap handle; a null slot has
		 * not been linked yet.
		 */
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(6);

		final Object value;

		/**
		 * If this is set, every get throws it and value is ignored.
		 */
		final LinkageError error;

		LinkageCell (Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Installs the cell only into an empty slot and returns what is stored, so every thread
		 * sees the same outcome.
		 */
		static LinkageCell keep (int key, Object value, LinkageError error) {
			cells.compareAndSet(key, null, new LinkageCell(value, error));
			return (cells.get(key));
		}

		/**
		 * Throws the cached error each time instead of linking again.
		 */
		Object get () {
			if (error != null) throw error;
			return value;
		}

		/**
		 * The bootstrap must return a CallSite whose target type equals the requested type,
		 * arguments[2]. Errors propagate unchanged and other throwables are wrapped in
		 * BootstrapMethodError.
		 */
		static Object site (MethodHandle bootstrap, Object... arguments) {
			Object value;

			try {
				if (!((value = bootstrap.invokeWithArguments(arguments)) instanceof CallSite)) throw new ClassCastException();
				if (!(((CallSite) value).getTarget().type().equals(arguments[2]))) throw new WrongMethodTypeException();
				return (value);
			} catch (Error exception) {
				throw exception;
			} catch (Throwable error) {
				throw new BootstrapMethodError(error);
			}
		}

		static Object constant (MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return (MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)));
			} catch (Error exception) {
				throw exception;
			} catch (Throwable error) {
				throw new BootstrapMethodError(error);
			}
		}

		/**
		 * A cause that is already a LinkageError is returned directly; otherwise the exception is
		 * mapped to its error type, for example IllegalAccessException becomes IllegalAccessError,
		 * with the original cause kept.
		 */
		static LinkageError failure (ReflectiveOperationException exception) {
			LinkageError error;

			if (exception.getCause() instanceof LinkageError) return ((LinkageError) exception.getCause());
			error = new IncompatibleClassChangeError(exception.getMessage());
			if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
			if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
			if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
			error.initCause(exception.getCause() == null ? exception : exception.getCause());
			return error;
		}

		/**
		 * Unchecked rethrow through erasure. Callers write "throw pass(e)" so the compiler treats
		 * the path as ending there.
		 */
		static <T extends Throwable> RuntimeException pass (Throwable exception) throws T {
			throw ((T) exception);
		}
	}
}
