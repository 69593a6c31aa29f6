/*
 * Implements a per-char callback that writes each value into a shared StringBuilder, putting a
 * string from bX$dz.y before every value except the first. Both writes go through site$0 and
 * site$1, which link lazily on first use. handle$0 finds the bootstrap method, Linkage$.site runs
 * it, and the resulting call site or linking error is memoized in a slot of Linkage$.cells. WI
 * rebuilds an owner class, method name and descriptor from its info string and binds a static or
 * virtual handle adapted to the call-site type.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.aL;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class aM implements gnu.trove.g.q
{
	/**
	 * True until the first value arrives; a clears it so the separator goes only between values,
	 * never before the first.
	 */
	private boolean c;
	final aL b;
	final StringBuilder a;

	public aM (aL parent, StringBuilder builder)
	{
		this.b = parent;
		this.a = builder;
		this.c = true;
	}

	/**
	 * Returns true for every value. For values 'x' then 'y', the first call skips site$0 and
	 * passes only 'x'; the second passes the separator string and then 'y'.
	 */
	@Override
	public boolean a (char value)
	{
		if (this.c)
			this.c = false;
		else
			site$0 (this.a, bX$dz.y(""));

		site$1 (this.a, value);
		return true;
	}

	private static Object WI (final MethodHandles.Lookup caller, final String name, final MethodType type, final String info)
	{
		MethodHandle result = null;
		// The state loop runs its body once: state 0 does the work and sets 1 on success, ending
		// the loop. Any exception, including an index out of range, becomes a BootstrapMethodError
		// without a cause.
		for (int state = 0, x0 = 0, x1 = 0, y0 = 0, y1 = 0, limit = 0, index = 0, round = 0; (state != 1);)
		{
			try
			{
				if (state == 0) {
					state = 2;
					x0 = x1 = y0 = y1 = 0;
					// the key is built from the first eight chars of the name
					final int[] keys = new int[4];
					final char[] segments = name.toCharArray ();
					// Each key packs two name chars, the higher-indexed one in the upper 16 bits;
					// for 'a' at index 0 and 'b' at index 1, keys[0] is 0x00620061.
					keys[0] = segments[1] << 16 | segments[0];
					keys[1] = segments[3] << 16 | segments[2];
					keys[2] = segments[5] << 16 | segments[4];
					keys[3] = segments[7] << 16 | segments[6];

					// decode owner, method name and descriptor of the call target in place
					final char[] chars = info.toCharArray ();
					for (round = 0, limit = chars.length; round < limit; round++)
					{
						if (round % 8 == 0)
						{
							// Every eighth char, 48 mixing rounds advance the four state words, so
							// each block of eight chars uses fresh stream values.
							for (index = 0; index <= 47; index++)
							{
								x1 += x0 + (x0 << 6 ^ x0 >> 8) + (keys[index & 3] + index);
								x0 += x1 + (x1 << 6 ^ x1 >> 8) + (keys[index & 3] + index);
								y1 += y0 + (y0 << 6 ^ y0 >> 8) + (keys[index & 3] + index);
								y0 += y1 + (y1 << 6 ^ y1 >> 8) + (keys[index & 3] + index);
							}
						}

						// Positions 0 to 3 and 4 to 7 of a block reuse the same four words; the
						// compound XOR keeps only the low 16 bits, so x0 and y0 are shifted down
						// first.
						switch (round % 8) 
						{
							case 0: chars[round] ^= x0 >> 16; break;
							case 1: chars[round] ^= x1; break;
							case 2: chars[round] ^= y0 >> 16; break;
							case 3: chars[round] ^= y1; break;
							case 4: chars[round] ^= x0 >> 16; break;
							case 5: chars[round] ^= x1; break;
							case 6: chars[round] ^= y0 >> 16; break;
							case 7: chars[round] ^= y1; break;
						}
					}

					// chars[1] is the owner-name length n, with the name starting at index 2;
					// chars[n+2] is the method-name length m, with that name at n+3; the
					// descriptor fills the rest. With n=5 and m=3, the method name is chars 8 to
					// 10 and the descriptor starts at 11.
					final Class<?> owner = Class.forName (new String (chars, 2, chars[1]));
					// The flag value 184 selects a static lookup; any other value resolves a
					// virtual method on the owner.
					if (chars[0] == 184) // ((int)'\u00b8')
					{
						result = caller.findStatic (owner,
							new String (chars, chars[1] + 3, chars[chars[1] + 2]),
							MethodType.fromMethodDescriptorString (new String (chars, chars[1] + chars[chars[1] + 2] + 3,
								chars.length - (chars[1] + chars[chars[1] + 2] + 3)), aM.class.getClassLoader ()));
					}
					else
					{
						result = caller.findVirtual (owner,
							new String (chars, chars[1] + 3, chars[chars[1] + 2]),
							MethodType.fromMethodDescriptorString (new String (chars, chars[1] + chars[chars[1] + 2] + 3,
							chars.length - (chars[1] + chars[chars[1] + 2] + 3)), aM.class.getClassLoader ()));
					}

					// Adapts the handle to the requested call-site type; an incompatible type
					// throws, and the catch turns that into BootstrapMethodError.
					result = result.asType (type);
					state = 1;
				}
			}
			catch (Exception x) { throw new BootstrapMethodError (); }
		}

		return new ConstantCallSite (result);
	}

	private static StringBuilder site$0 (Object receiver, Object argument)
	{
		Linkage$ r = Linkage$.cells.get (0);
		if (r == null)
			try { r = Linkage$.keep (0, Linkage$.site (handle$0 (), MethodHandles.lookup (), "", type$1 (), ""), null); }
			catch (LinkageError x) { r = Linkage$.keep (0, null, x); }

		// invokeExact needs the argument and return types to match type$1 exactly, hence the
		// Object parameters and the cast; any throwable is rethrown unchanged through pass.
		try { return (StringBuilder)((CallSite) r.get ()).getTarget ().invokeExact (receiver, argument); }
		catch (Throwable t) { throw Linkage$.pass (t); }
	}

	/**
	 * Looks up a static method of this class with type$0 once and caches it in slot 1; a
	 * reflective failure is converted by failure and cached as well.
	 */
	private static MethodHandle handle$0 ()
	{
		Linkage$ r = Linkage$.cells.get (1);
		if (r == null)
			try { r = Linkage$.keep (1, MethodHandles.lookup ().findStatic (aM.class, "", type$0 ()), null); }
			catch (ReflectiveOperationException x) { r = Linkage$.keep (1, null, Linkage$.failure (x)); }
			catch (java.lang.LinkageError x) { r = Linkage$.keep (1, null, x); }

		return (MethodHandle)r.get ();
	}

	private static MethodType type$0 () { return MethodType.methodType (Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class }); }

	private static MethodType type$1 () { return MethodType.methodType (StringBuilder.class, new Class<?>[] { Object.class, Object.class }); }

	private static StringBuilder site$1 (Object receiver, char argument)
	{
		Linkage$ r = Linkage$.cells.get (2);
		if (r == null)
			try { r = Linkage$.keep (2, Linkage$.site (handle$0 (), MethodHandles.lookup (), "", type$2 (), ""), null); }
			catch (LinkageError x) { r = Linkage$.keep (2, null, x); }

		try { return (StringBuilder)((CallSite) r.get ()).getTarget ().invokeExact (receiver, argument); }
		catch (Throwable t) { throw Linkage$.pass (t); }
	}

	private static MethodType type$2 () { return MethodType.methodType (StringBuilder.class, new Class<?>[] { Object.class, char.class }); }

	private static final class Linkage$
	{
		/**
		 * Slot 0 holds site$0's call site, slot 1 the bootstrap handle, and slot 2 site$1's call
		 * site.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$> (3);

		final Object value;
		final LinkageError error;

		/**
		 * compareAndSet makes the first stored result win when threads race, and every caller gets
		 * that same entry back.
		 */
		static Linkage$ keep (final int index, final Object value, final LinkageError error) { cells.compareAndSet (index, null, new Linkage$ (value, error)); return cells.get (index); }

		Linkage$ (Object value, LinkageError error) { this.value = value; this.error = error; }

		/**
		 * A stored error is thrown again on each call, so a failed link is never retried.
		 */
		Object get () { if (this.error != null) throw this.error; return this.value; }

		static Object site (final MethodHandle bootstrap, final Object... args)
		{
			try
			{
				final Object result = bootstrap.invokeWithArguments (args);
				if (!(result instanceof CallSite)) throw new ClassCastException ();
				// args[2] is the requested MethodType; a call site whose target type differs is
				// rejected before it is cached.
				if (!((CallSite) result).getTarget ().type ().equals (args[2])) throw new WrongMethodTypeException ();
				return result;
			}
			catch (Error x) { throw x; }
			catch (Throwable x) { throw new BootstrapMethodError (x); }
		}

		static Object constant (final MethodHandle bootstrap, final Object... args)
		{
			try
			{
				if (bootstrap.type ().parameterCount () < 2 || bootstrap.type ().parameterType (0) != MethodHandles.Lookup.class) throw new BootstrapMethodError ();
				return MethodHandles.identity ((Class<?>) args[2]).invoke (bootstrap.invokeWithArguments (args));
			}
			catch (Error x) { throw x; }
			catch (Throwable x) { throw new BootstrapMethodError (x); }
		}

		static LinkageError failure (final ReflectiveOperationException x)
		{
			if (x.getCause () instanceof LinkageError) return (LinkageError) x.getCause ();
			LinkageError result = new IncompatibleClassChangeError (x.getMessage ());
			if (x instanceof IllegalAccessException) result = new IllegalAccessError (x.getMessage ());
			if (x instanceof NoSuchMethodException) result = new NoSuchMethodError (x.getMessage ());
			if (x instanceof NoSuchFieldException) result = new NoSuchFieldError (x.getMessage ());
			result.initCause (x.getCause () == null ? x : x.getCause ());
			return result;
		}

		/**
		 * The cast to T is erased, so any throwable, checked or not, leaves unwrapped; the
		 * RuntimeException return type only lets callers write throw pass(t).
		 */
		@SuppressWarnings ("unchecked") static <T extends Throwable>RuntimeException pass (final Throwable x) throws T { throw (T) x;  }
	}
}
