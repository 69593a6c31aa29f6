/*
 * Formats floats into a StringBuilder. Each call to a(float) writes the separator object unless it
 * is the first call, then writes the value, and returns true. The first flag is the only state
 * that changes between calls. Both writes go through call sites linked lazily into the three-slot
 * CallLinkage.cells cache, resolved once with the bootstrap handle kept in cell 1.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/** Appends each float to {@code builder}, writing a separator before every value but the first. */
class ev implements gnu.trove.g.I {

	ev(final eu source, final StringBuilder target) {
		owner = source;
		builder = target;
		// Starting at true keeps a separator from being written before the first value.
		first = true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean a(final float value) {
		if (first) {
			// Once cleared, first stays false for the rest of this instance's life.
			first = false;
		} else {
			// The separator is passed as a plain Object, so the target linked in cell 0 decides
			// how it is written.
			appendSeparator(builder, bX$dz.y(""));
		}
		// The value always follows any separator, giving the layout value, separator, value.
		appendFloat(builder, value);
		// Always true, for every input, NaN and infinities included.
		return true;
	}

	private boolean first;
	final StringBuilder builder;
	final eu owner;

	/** Decodes the call target from {@code data} with {@code key} and binds it to a constant call site. */
	private static Object resolveBootstrap(MethodHandles.Lookup lookup, String key, MethodType type, String data)
	{
		// The call target is recovered from data with a key-seeded transform. Any Exception along
		// the way ends in BootstrapMethodError.
		for (MethodHandle handle = null; handle == null;) try
		{
			int s0 = 0, s1 = 0, s2 = 0, s3 = 0;
			int[] seeds = new int[4];
			char[] keyChars = key.toCharArray();
			// The first eight key chars become four seeds, each holding two chars with the
			// lower-indexed one in the low 16 bits.
			seeds[0] = keyChars[1] << 16 | keyChars[0];
			seeds[1] = keyChars[3] << 16 | keyChars[2];
			seeds[2] = keyChars[5] << 16 | keyChars[4];
			seeds[3] = keyChars[7] << 16 | keyChars[6];
			char[] chars = data.toCharArray();
			for (int index = 0, length = chars.length; index < length; index++)
			{
				// Every eight chars the state gets 48 more mixing rounds, so each block of eight
				// is xored with fresh state.
				if (index % 8 == 0)
				{
					for (int round = 0; round <= 47; round++)
					{
						s1 += s0 + ((s0 << 6) ^ (s0 >> 8)) + (seeds[round % 4] + round);
						s0 += s1 + ((s1 << 6) ^ (s1 >> 8)) + (seeds[round % 4] + round);
						s3 += s2 + ((s2 << 6) ^ (s2 >> 8)) + (seeds[round % 4] + round);
						s2 += s3 + ((s3 << 6) ^ (s3 >> 8)) + (seeds[round % 4] + round);
					}
				}
				// Positions 0, 2, 4 and 6 use the high halves of s0 and s2, and the odd positions
				// use the low halves of s1 and s3.
				switch (index % 8)
				{
					case 0:
						chars[index] ^= s0 >> 16;
						break;
					case 1:
						chars[index] ^= s1;
						break;
					case 2:
						chars[index] ^= s2 >> 16;
						break;
					case 3:
						chars[index] ^= s3;
						break;
					case 4:
						chars[index] ^= s0 >> 16;
						break;
					case 5:
						chars[index] ^= s1;
						break;
					case 6:
						chars[index] ^= s2 >> 16;
						break;
					case 7:
						chars[index] ^= s3;
						break;
				}
			}
			// Layout: the class-name length at index 1 and the class name from index 2, then the
			// member-name length and the member name, then the descriptor, which fills the rest.
			Class<?> target = Class.forName(new String(chars, 2, chars[1]));
			// A leading 184 selects findStatic, and any other value selects findVirtual. asType
			// makes the handle match the site type exactly.
			handle = chars[0] == 184 ? lookup.findStatic(target, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), ev.class.getClassLoader())): lookup.findVirtual(target, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), ev.class.getClassLoader())); handle = handle.asType(type); return new ConstantCallSite(handle);
		} catch (Exception e) { break; }
		// Reached only through the break in the catch.
		throw new java.lang.BootstrapMethodError();
	}

	private static StringBuilder appendSeparator(Object receiver, Object text) {
		CallLinkage linked = CallLinkage.cells.get(0);
		if (linked == null) {
			// site() requires the target type to equal separatorType(), which lets invokeExact
			// below succeed.
			try { linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", separatorType(), ""), null); }
			catch (LinkageError error) { linked = CallLinkage.keep(0, null, error); }
		}
		try { return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(receiver, text); }
		catch (Throwable thrown) { throw CallLinkage.pass(thrown); }
	}

	private static java.lang.invoke.MethodHandle bootstrapHandle()
	{
		CallLinkage linked = CallLinkage.cells.get(1);
		if (linked == null) {
			// Linking failures are cached as LinkageErrors, so they are not retried on later
			// calls.
			try { linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(ev.class, "", bootstrapType()), null); }
			catch (ReflectiveOperationException error) { linked = CallLinkage.keep(1, null, CallLinkage.failure(error)); }
			catch (LinkageError error) { linked = CallLinkage.keep(1, null, error); }
		}
		return (MethodHandle) linked.get();
	}

	private static java.lang.invoke.MethodType bootstrapType() {
		return java.lang.invoke.MethodType.methodType(Object.class, new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, String.class});
	}

	private static java.lang.invoke.MethodType separatorType() {
		return java.lang.invoke.MethodType.methodType(StringBuilder.class, new Class<?>[] {Object.class, Object.class});
	}

	private static StringBuilder appendFloat(Object receiver, float value) {
		CallLinkage linked = CallLinkage.cells.get(2);
		if (linked == null) {
			// The float stays primitive in the site type, so no boxing takes place and invokeExact
			// matches (Object,float)StringBuilder.
			try { linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", floatType(), ""), null); }
			catch (LinkageError error) { linked = CallLinkage.keep(2, null, error); }
		}
		try { return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(receiver, value); }
		catch (Throwable thrown) { throw CallLinkage.pass(thrown); }
	}

	private static java.lang.invoke.MethodType floatType() {
		return java.lang.invoke.MethodType.methodType(StringBuilder.class, new Class<?>[] {Object.class, float.class});
	}

	/** Caches each resolved call site, or the linkage error raised while resolving it. */
	private final static class CallLinkage {

		CallLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallLinkage keep(int cell, Object value, LinkageError error)
		{
			// Only the first entry stored into a cell survives, and every caller returns that
			// entry.
			cells.compareAndSet(cell, null, new CallLinkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) throw error;
			return value;
		}

		static Object site(java.lang.invoke.MethodHandle bootstrap, Object ... arguments) {
			try
			{
				// The Lookup, name, type and data arguments are forwarded to the bootstrap in
				// order.
				Object o = bootstrap.invokeWithArguments(arguments);
				if (!(o instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
				if (!((java.lang.invoke.CallSite) o).getTarget().type().equals(arguments[2])) throw new java.lang.invoke.WrongMethodTypeException();
				return o;
			} catch (Error e) { throw e; }
			catch (Throwable t) { throw new java.lang.BootstrapMethodError(t); }
		}

		static Object constant(java.lang.invoke.MethodHandle bootstrap, Object ... arguments)
		{
			try
			{
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new java.lang.BootstrapMethodError();
				return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error e) { throw e; }
			catch (Throwable t) { throw new java.lang.BootstrapMethodError(t); }
		}

		static LinkageError failure(ReflectiveOperationException err) {
			// Keeps an existing LinkageError cause as it is. Otherwise the error type is chosen
			// from the exception type.
			if (err.getCause() instanceof LinkageError) return (LinkageError) err.getCause();
			LinkageError e = new java.lang.IncompatibleClassChangeError(err.getMessage());
			if (err instanceof IllegalAccessException) e = new java.lang.IllegalAccessError(err.getMessage());
			if (err instanceof NoSuchMethodException) e = new java.lang.NoSuchMethodError(err.getMessage());
			if (err instanceof NoSuchFieldException) e = new java.lang.NoSuchFieldError(err.getMessage());
			e.initCause(err.getCause() == null ? err : err.getCause());
			return e;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }

		/**
		 * Slots: 0 appendSeparator, 1 bootstrap handle, 2 appendFloat.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<CallLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<CallLinkage>(3);

		final Object value;
		final LinkageError error;
	}
}
