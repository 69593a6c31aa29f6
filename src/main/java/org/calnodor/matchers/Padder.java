/*
 * Pads a character sequence to a minimum width and writes it into a java.util.Formatter,
 * optionally placing a mark that ends at a given index and runs to the end of the text. Each
 * library call made by the padding goes through a private helper that, on first use, runs the
 * bootstrap method through a cached method handle, builds a ConstantCallSite and stores it in one
 * slot of a shared AtomicReferenceArray. Later calls reuse that site's target. A link failure is
 * stored in the slot the same way, so every later call through that slot rethrows the same error.
 */
package org.calnodor.matchers;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Formattable;
import java.util.Formatter;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class Padder
{
	/**
	 * Decoded once, when the class is initialised.
	 */
	private static final String TEXT = StringDecoder.decode("");

	public static String formatToString(final Formattable formattable)
	{
		// The formattable is the only element of the argument array given to the call linked in
		// slot 0, whose target takes a format object and an Object array and returns a String.
		return invokeFormat(StringDecoder.decode(""), new Object[] {formattable});
	}

	/**
	 * Uses a space as the spacer and no mark.
	 */
	public static Formatter pad(CharSequence text, Formatter formatter, int flags, int margin, int index)
	{
		return pad(text, formatter, flags, margin, index, ' ', null);
	}

	/**
	 * Uses the given spacer and no mark.
	 */
	public static Formatter pad(CharSequence text, Formatter formatter, int flags, int margin, int index, char spacer)
	{
		return pad(text, formatter, flags, margin, index, spacer, null);
	}

	/**
	 * Uses a space as the spacer with the given mark.
	 */
	public static Formatter pad(CharSequence text, Formatter formatter, int flags, int margin, int index, CharSequence mark)
	{
		return pad(text, formatter, flags, margin, index, ' ', mark);
	}

	public static Formatter pad(CharSequence text, Formatter formatter, int flags, int margin, int index, char spacer, CharSequence mark)
	{
		// The condition is true when there is no mark, when the index is negative, or when the
		// mark is no longer than the index. It is passed, with the message and an array of the
		// mark and the boxed index, to the call linked in slot 2.
		invokeCheck(mark == null || index < 0 || mark.length() <= index,
			StringDecoder.decode(""),
			new Object[] {mark, invokeBoxing(index)});
		StringBuilder builder = new StringBuilder(text);
		// Only an index inside the text takes part. A null mark becomes the empty string, and the
		// range ends at the text length. For text "abcdef", index 4 and mark "..", the replace
		// call gets start 2, end 6 and "..".
		if (index >= 0 && index < text.length()) {
			CharSequence value = (CharSequence) invokeDefaulting(mark, "");
			invokeReplace(builder, index - value.length(), text.length(), value.toString());
		}
		// Bit 0x01 of the flags selects left mode, so flags 3 gives true and flags 2 gives false.
		boolean left = ((flags & 0x01) == 0x01);
		// The length is read once, so the loop runs margin minus that length times, or not at all
		// when the margin is not larger. For length 3 and margin 5, the offsets passed are 3 then
		// 4 in left mode, and 0 then 0 otherwise.
		for (int i = invokeLength(builder); i < margin; i++) {
			invokeInsert(builder, left ? i : 0, spacer);
		}
		// The padded builder text is handed to the slot 8 call with a "%s" format, and the same
		// formatter is returned so calls can be chained.
		invokeFormatTo(formatter, "%s", new Object[] {invokeToString(builder)});
		return formatter;
	}

	/**
	 * Returns a ConstantCallSite whose target has the requested type, or throws
	 * BootstrapMethodError.
	 */
	private static Object bootstrap(
		final MethodHandles.Lookup caller,
		final String invokedName,
		final MethodType invokedType,
		final String constants)
	{
		Object o = null;
		int state = 0;
		Exception exception = null;
		// State becomes 2 at the top of the first pass, so the loop body runs once: it either
		// returns a call site or records the exception and falls through to the throw.
		while (state == 0) {
			MethodHandle handle;
			try {
				state = 2;
				// Four ints are packed from the first eight characters of the call name, two
				// characters each, with the odd-indexed one in the high half. A shorter name
				// raises an index exception, which ends as BootstrapMethodError.
				final int[] hash = new int[8 / 2];
				int h0 = 0, h1 = 0, h2 = 0, h3 = 0;
				final char[] keys = invokedName.toCharArray();
				hash[0] = keys[1] << 16 | keys[0];
				hash[1] = keys[3] << 16 | keys[2];
				hash[2] = keys[5] << 16 | keys[4];
				hash[3] = keys[7] << 16 | keys[6];
				final char[] chars = constants.toCharArray();
				// At every eighth character the four accumulators are stirred for 48 more rounds,
				// carrying on from their earlier values. Each character is then XORed with one
				// accumulator: positions 0 and 4 use h0 shifted by 16, 1 and 5 use h1, 2 and 6 use
				// h2 shifted by 16, and 3 and 7 use h3. The compound XOR keeps only the low 16
				// bits.
				for (int i = 0, l = chars.length; i < l; i++) {
					final int t = i % 8;
					if (t == 0) {
						for (int x = 0; x <= 47; x++) {
							h1 += (h0 << 6 ^ h0 >> 8) + h0 + (hash[x % 4] + x);
							h0 += (h1 << 6 ^ h1 >> 8) + h1 + (hash[x % 4] + x);
							h3 += (h2 << 6 ^ h2 >> 8) + h2 + (hash[x % 4] + x);
							h2 += (h3 << 6 ^ h3 >> 8) + h3 + (hash[x % 4] + x);
						}
					}
					switch (t) {
						case 0:
							chars[i] ^= h0 >> 16;
							break;
						case 1:
							chars[i] ^= h1;
							break;
						case 2:
							chars[i] ^= h2 >> 16;
							break;
						case 3:
							chars[i] ^= h3;
							break;
						case 4:
							chars[i] ^= h0 >> 16;
							break;
						case 5:
							chars[i] ^= h1;
							break;
						case 6:
							chars[i] ^= h2 >> 16;
							break;
						case 7:
							chars[i] ^= h3;
					}
				}
				// The decoded text holds the call kind, the class name, the method name and its descriptor
				String className = new String(chars, 2, chars[1]);
				Class<?> owner = Class.forName(className);
				// Each name is preceded by a length character. With a class name of length 5, that
				// name fills chars 2 to 6, the method name's length sits at 7 and the method name
				// starts at 8. All characters after it form the descriptor.
				String methodName = new String(chars, 3 + chars[1], chars[2 + chars[1]]);
				String descriptor = new String(chars, 3 + chars[1] + chars[2 + chars[1]], chars.length - (3 + chars[1] + chars[2 + chars[1]]));
				// Types in the descriptor are resolved through Padder's class loader.
				MethodType methodType = MethodType.fromMethodDescriptorString(descriptor, Padder.class.getClassLoader());
				MethodHandle target;
				// A kind character of 184 selects a static lookup, and any other value selects a
				// virtual one.
				switch (chars[0]) {
					case 184 :
						target = caller.findStatic(owner, methodName, methodType);
						break;
					default :
						target = caller.findVirtual(owner, methodName, methodType);
				}
				// Adapts the found handle to the call site's type, for example an Object receiver,
				// so invokeExact in the helpers matches.
				handle = target.asType(invokedType);
			} catch (Exception e) {
				exception = e;
				continue;
			}
			return new ConstantCallSite(handle);
		}
		Exception e = exception;
		throw new BootstrapMethodError();
	}

	// Each call site is linked once through the bootstrap method and cached in its own cell
	private static String invokeFormat(Object format, Object[] arguments)
	{
		CallSiteLinker linked = CallSiteLinker.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(0,
					CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", formatType(), ""),
					null);
			}
			catch (final LinkageError e) {
				linked = CallSiteLinker.keep(0, null, e);
			}
		}
		try {
			// invokeExact needs the cast to String so that the call type matches the site type
			// exactly.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(format, arguments);
		}
		catch (final Throwable t) {
			// The throwable leaves unchanged, checked or not, without being wrapped.
			throw CallSiteLinker.pass(t);
		}
	}

	private static MethodHandle bootstrapHandle()
	{
		// Slot 1 caches the bootstrap handle itself, found as a static method on Padder with the
		// bootstrap type. A reflective failure is stored as the matching LinkageError.
		CallSiteLinker result = CallSiteLinker.cells.get(1);
		if (result == null) {
			try {
				result = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(Padder.class, "", bootstrapType()), null);
			}
			catch (final ReflectiveOperationException e) {
				result = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
			}
			catch (final LinkageError e) {
				result = CallSiteLinker.keep(1, null, e);
			}
		}
		return (MethodHandle) result.get();
	}

	private static MethodType bootstrapType()
	{
		// Matches the bootstrap parameters: the lookup, the call name, the requested type and the
		// constant text.
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType formatType()
	{
		Class<?>[] parameters = {Object.class, Object[].class};
		return MethodType.methodType(String.class, parameters);
	}

	private static void invokeCheck(boolean expression, Object message, Object[] values)
	{
		// Slot 2 holds the site for a call that takes a boolean, a message and values and returns
		// nothing.
		CallSiteLinker linked = CallSiteLinker.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(2,
					CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", checkType(), ""),
					null);
			}
			catch (final LinkageError e) {
				linked = CallSiteLinker.keep(2, null, e);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(expression, message, values);
		}
		catch (final Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}

	private static MethodType checkType()
	{
		Class<?>[] parameters = {boolean.class, Object.class, Object[].class};
		return MethodType.methodType(void.class, parameters);
	}

	private static Integer invokeBoxing(int value)
	{
		// Slot 3 holds the site that turns an int into an Integer.
		CallSiteLinker linked = CallSiteLinker.cells.get(3);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(3,
					CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", boxingType(), ""),
					null);
			}
			catch (final LinkageError e) {
				linked = CallSiteLinker.keep(3, null, e);
			}
		}
		try {
			return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(value);
		}
		catch (final Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}

	private static MethodType boxingType()
	{
		Class<?>[] parameters = {int.class};
		return MethodType.methodType(Integer.class, parameters);
	}

	private static Object invokeDefaulting(Object value, Object fallback)
	{
		// Slot 4 holds the site that takes a value and a fallback and returns an Object.
		CallSiteLinker linked = CallSiteLinker.cells.get(4);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(4,
					CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", defaultingType(), ""),
					null);
			}
			catch (final LinkageError e) {
				linked = CallSiteLinker.keep(4, null, e);
			}
		}
		try {
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(value, fallback);
		}
		catch (final Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}

	private static MethodType defaultingType()
	{
		Class<?>[] parameters = {Object.class, Object.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static StringBuilder invokeReplace(Object builder, int start, int end, Object replacement)
	{
		// Slot 5 holds the site that takes a builder, start and end positions and a replacement,
		// and returns a StringBuilder.
		CallSiteLinker linked = CallSiteLinker.cells.get(5);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(5,
					CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", replaceType(), ""),
					null);
			}
			catch (final LinkageError e) {
				linked = CallSiteLinker.keep(5, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, start, end, replacement);
		}
		catch (final Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}

	private static MethodType replaceType()
	{
		Class<?>[] parameters = {Object.class, int.class, int.class, Object.class};
		return MethodType.methodType(StringBuilder.class, parameters);
	}

	private static int invokeLength(Object value)
	{
		// Slot 6 holds the site that returns an int length for an object.
		CallSiteLinker linked = CallSiteLinker.cells.get(6);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(6,
					CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", lengthType(), ""),
					null);
			}
			catch (final LinkageError e) {
				linked = CallSiteLinker.keep(6, null, e);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
		}
		catch (final Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}

	private static MethodType lengthType()
	{
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(int.class, parameters);
	}

	private static StringBuilder invokeInsert(Object builder, int offset, char character)
	{
		// Slot 7 holds the site that takes a builder, an offset and a char.
		CallSiteLinker linked = CallSiteLinker.cells.get(7);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(7,
					CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", insertType(), ""),
					null);
			}
			catch (final LinkageError e) {
				linked = CallSiteLinker.keep(7, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, offset, character);
		}
		catch (final Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}

	private static MethodType insertType()
	{
		Class<?>[] parameters = {Object.class, int.class, char.class};
		return MethodType.methodType(StringBuilder.class, parameters);
	}

	private static Formatter invokeFormatTo(Object formatter, Object format, Object[] arguments)
	{
		// Slot 8 holds the site that takes a formatter, a format and an argument array, and
		// returns a Formatter.
		CallSiteLinker linked = CallSiteLinker.cells.get(8);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(8,
					CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", formatToType(), ""),
					null);
			}
			catch (final LinkageError e) {
				linked = CallSiteLinker.keep(8, null, e);
			}
		}
		try {
			return (Formatter) ((CallSite) linked.get()).getTarget().invokeExact(formatter, format, arguments);
		}
		catch (final Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}

	private static MethodType formatToType()
	{
		Class<?>[] parameters = {Object.class, Object.class, Object[].class};
		return MethodType.methodType(Formatter.class, parameters);
	}

	private static String invokeToString(Object value)
	{
		// Slot 9 holds the site that turns an object into a String.
		CallSiteLinker linked = CallSiteLinker.cells.get(9);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(9,
					CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(), ""),
					null);
			}
			catch (final LinkageError e) {
				linked = CallSiteLinker.keep(9, null, e);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
		}
		catch (final Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}

	private static MethodType toStringType()
	{
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Holds either a linked value or the LinkageError raised while linking it.
	 */
	private static final class CallSiteLinker {
		static final AtomicReferenceArray<CallSiteLinker> cells;

		final Object value;
		final LinkageError error;

		static {
			// Ten slots, 0 to 9, one for each helper, with slot 1 used for the bootstrap handle.
			cells = new AtomicReferenceArray<>(10);
		}

		CallSiteLinker(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinker keep(final int cell, final Object value, final LinkageError error) {
			// compareAndSet lets only the first stored cell win. Reading the slot back means
			// racing threads all use that first cell, even when theirs lost.
			cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
			return CallSiteLinker.cells.get(cell);
		}

		Object get() {
			// A cached failure is thrown again on every use of the slot.
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object link(final MethodHandle caller, final Object... args) {
			try {
				// The arguments are the lookup, the call name, the requested type and the constant
				// text.
				Object result = caller.invokeWithArguments(args);
				if (!(result instanceof CallSite))
					throw new ClassCastException();
				// args[2] is the requested type, so a call site whose target type differs is
				// rejected.
				if (!((CallSite) result).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return result;
			}
			catch (final Error e) {
				throw e;
			}
			catch (final Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(final MethodHandle caller, final Object... args) {
			try {
				// Requires a handle with at least two parameters whose first is a Lookup.
				if ((caller.type().parameterCount() < 2) || (caller.type().parameterType(0) != MethodHandles.Lookup.class))
					throw new BootstrapMethodError();
				final Class<?> type = (Class<?>) args[2];
				// The result goes through an identity handle for the class in args[2], which
				// converts it to that type.
				return MethodHandles.identity(type).invoke(caller.invokeWithArguments(args));
			}
			catch (final Error e) {
				throw e;
			}
			catch (final Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(final ReflectiveOperationException e) {
			// A cause that is already a LinkageError is returned as it is. Otherwise
			// IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
			// NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
			// IncompatibleClassChangeError.
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				error = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(e.getMessage());
			}
			// The cause becomes the exception's own cause when it has one, and the exception
			// itself otherwise.
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}

		/**
		 * The unchecked generic cast lets a checked throwable escape without being declared. The
		 * RuntimeException return type lets callers write throw, so the compiler sees that the
		 * helper does not return.
		 */
		static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
			throw (T) t;
		}
	}
}
