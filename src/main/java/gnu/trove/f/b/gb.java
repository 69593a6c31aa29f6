/*
 * Feeds each int it receives into one StringBuilder through two call sites that are linked lazily,
 * and runs the first site before every value except the first. On first use, handle$0 looks up a
 * static bootstrap of this class, Linkage$.site invokes it and checks the CallSite it returns, and
 * the result is cached in a Linkage$ cell. HK has that bootstrap's type: it rebuilds an owner
 * class, a method name and a descriptor from an encoded string keyed by the call-site name, then
 * binds a ConstantCallSite to the method found. A cell keeps its first result for good, even a
 * failure.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.ga;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class gb implements gnu.trove.g.R
{
	/**
	 * Receiver passed to both call sites on every a call; the results of those calls are
	 * discarded.
	 */
	final StringBuilder a;

	final ga b;

	/**
	 * Stays true only until the first a call, so the step before each value is skipped exactly
	 * once.
	 */
	private boolean c;

	public gb(ga source, StringBuilder builder)
	{
		this.b = source;
		this.a = builder;
		this.c = true;
	}

	/**
	 * Always returns true. For values 3 then 5, the first call runs only site$1(a, 3), and the
	 * second runs site$0(a, bX$dz.y("")) and then site$1(a, 5).
	 */
	@Override
	public boolean a(int v)
	{
		if (c)
			c = false;
		else
			site$0(a, bX$dz.y(""));
		site$1(a, v);
		return true;
	}

	/**
	 * decodes the owner class, method name and descriptor from {@code encoded}
	 * using the key taken from {@code name}, and links a constant call site to the
	 * method found.
	 */
	private static Object HK(MethodHandles.Lookup caller, String name, MethodType type, String encoded)
	{
		int index = 0;
		Object value = null;
		// attempt becomes 2 as the pass starts, so the body runs once; an exception continues the
		// loop, the condition then fails, and control reaches the BootstrapMethodError below.
		int attempt = 0;
		Exception failure = null;
		while (attempt == 0)
		{
			MethodHandle handle;
			try
			{
				attempt = 2;
				int h0 = 0, h1 = 0, h2 = 0, h3 = 0;
				// Four 32-bit key words, each made from a pair of chars of name with the
				// lower-index char in the low half; a name shorter than eight chars throws here
				// and linking fails.
				int[] state = new int[4];
				char[] keys = name.toCharArray();
				state[0] = keys[1] << 16 | keys[0];
				state[1] = keys[3] << 16 | keys[2];
				state[2] = keys[5] << 16 | keys[4];
				state[3] = keys[7] << 16 | keys[6];
				char[] chars = encoded.toCharArray();
				// decoded is the same array as chars, so decoding happens in place; each char is
				// read into code before its slot is overwritten.
				final char[] decoded = chars;
				for (int j = 0, n = decoded.length; j < n; ++j)
				{
					final char code = chars[j];
					// Every eight chars, the four accumulators are stirred for 48 rounds with the
					// key words, so positions 0 to 7 share one set of values and positions 8 to 15
					// the next.
					if (j % 8 == 0)
						for (int k = 0; k <= 47; ++k)
						{
							h1 += h0 + (h0 << 6 ^ h0 >> 8) + (state[k % 4] + k);
							h0 += h1 + (h1 << 6 ^ h1 >> 8) + (state[k % 4] + k);
							h3 += h2 + (h2 << 6 ^ h2 >> 8) + (state[k % 4] + k);
							h2 += h3 + (h3 << 6 ^ h3 >> 8) + (state[k % 4] + k);
						}
					final int shift = j % 8;
					// Even positions XOR with the high 16 bits of h0 or h2, and odd positions with
					// the low 16 bits of h1 or h3 kept by the char cast.
					switch (shift)
					{
					case 0:
						decoded[j] = (char) (h0 >> 16 ^ code);
						continue;
					case 1:
						decoded[j] = (char) (h1 ^ code);
						continue;
					case 2:
						decoded[j] = (char) (h2 >> 16 ^ code);
						continue;
					case 3:
						decoded[j] = (char) (h3 ^ code);
						continue;
					case 4:
						decoded[j] = (char) (h0 >> 16 ^ code);
						continue;
					case 5:
						decoded[j] = (char) (h1 ^ code);
						continue;
					case 6:
						decoded[j] = (char) (h2 >> 16 ^ code);
						continue;
					case 7:
						decoded[j] = (char) (h3 ^ code);
						continue;
					default:
						break;
					}
				}
				encoded = new String(decoded);
				// Layout after decoding: a tag char, the owner name length, the owner name, the
				// method name length, the method name, then the descriptor to the end. With
				// ownerLen 10, the owner spans indices 2 to 11, the name length is at 12 and the
				// name starts at 13.
				final int ownerLen = encoded.charAt(1);
				final Class<?> owner = Class.forName(encoded.substring(2, 2 + ownerLen));
				final MethodHandle target;
				switch (encoded.charAt(0))
				{
				default:
					target = caller.findVirtual(owner,
							encoded.substring(ownerLen + 3, ownerLen + 3 + encoded.charAt(ownerLen + 2)),
							MethodType.fromMethodDescriptorString(
									encoded.substring(ownerLen + encoded.charAt(ownerLen + 2) + 3, encoded.length()),
									gb.class.getClassLoader()));
					break;
				case '\u00b8':
					target = caller.findStatic(owner,
							encoded.substring(ownerLen + 3, ownerLen + 3 + encoded.charAt(ownerLen + 2)),
							MethodType.fromMethodDescriptorString(
									encoded.substring(ownerLen + encoded.charAt(ownerLen + 2) + 3, encoded.length()),
									gb.class.getClassLoader()));
					break;
				}
				// asType fits the found handle to the call site's type; if no conversion exists it
				// throws, and that ends linking.
				handle = target.asType(type);
			}
			catch (Exception ex)
			{
				failure = ex;
				continue;
			}
			return new ConstantCallSite(handle);
		}
		Exception last = failure;
		throw new BootstrapMethodError();
	}

	/**
	 * Invokes the call site cached in cell 0, linking it with type (Object, Object)StringBuilder
	 * on first use; a failed link is cached as well, so later calls rethrow that LinkageError from
	 * get().
	 */
	private static StringBuilder site$0(Object receiver, Object value)
	{
		Linkage$ linked = Linkage$.cells.get(0);
		if (linked == null)
		{
			try
			{
				linked = Linkage$.keep(0,
						Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""),
						null);
			}
			catch (LinkageError error)
			{
				linked = Linkage$.keep(0, null, error);
			}
		}
		try
		{
			// invokeExact needs the static types to match type$1 exactly, hence the Object
			// parameters and the StringBuilder cast.
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(receiver, value);
		}
		catch (Throwable thrown)
		{
			throw Linkage$.pass(thrown);
		}
	}

	/**
	 * Finds a static method of this class with type$0's type once and caches it in cell 1; a
	 * reflective failure is cached as the matching LinkageError.
	 */
	private static MethodHandle handle$0()
	{
		Linkage$ linked = Linkage$.cells.get(1);
		if (linked == null)
		{
			try
			{
				linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(gb.class, "", type$0()), null);
			}
			catch (ReflectiveOperationException error)
			{
				linked = Linkage$.keep(1, null, Linkage$.failure(error));
			}
			catch (LinkageError error)
			{
				linked = Linkage$.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType type$0()
	{
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType type$1()
	{
		Class<?>[] parameters = { Object.class, Object.class };
		return MethodType.methodType(StringBuilder.class, parameters);
	}

	/**
	 * Works like site$0 but uses cell 2 and type (Object, int)StringBuilder, so the int reaches
	 * the target unboxed.
	 */
	private static StringBuilder site$1(Object receiver, int value)
	{
		Linkage$ linked = Linkage$.cells.get(2);
		if (linked == null)
		{
			try
			{
				linked = Linkage$.keep(2,
						Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""),
						null);
			}
			catch (LinkageError error)
			{
				linked = Linkage$.keep(2, null, error);
			}
		}
		try
		{
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(receiver, value);
		}
		catch (Throwable thrown)
		{
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$2()
	{
		Class<?>[] parameters = { Object.class, int.class };
		return MethodType.methodType(StringBuilder.class, parameters);
	}

	/**
	 * One cached linkage outcome; every keep call in this class supplies either a value or an
	 * error.
	 */
	private static final class Linkage$
	{
		/**
		 * Cell 0 holds site$0's call site, cell 1 the bootstrap handle, and cell 2 site$1's call
		 * site.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(3);

		final Object value;

		final LinkageError error;

		Linkage$(Object value, LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		/**
		 * stores a linkage result in the given cell unless one is already there, and
		 * returns the result the cell holds.
		 */
		static Linkage$ keep(int cell, Object value, LinkageError error)
		{
			// When threads race on one cell, the first stored result wins and the others are
			// dropped, so every caller sees the same outcome.
			cells.compareAndSet(cell, null, new Linkage$(value, error));
			return cells.get(cell);
		}

		/**
		 * returns the linked value, or throws the error the linkage failed with.
		 */
		Object get()
		{
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * calls the bootstrap {@link MethodHandle} and requires it to return a
		 * {@link CallSite} whose target has the type given in {@code arguments[2]}.
		 */
		static Object site(MethodHandle procedure, Object... arguments)
		{
			try
			{
				final Object made = procedure.invokeWithArguments(arguments);
				// arguments[2] is the MethodType that site$0 or site$1 passes, so a CallSite of
				// any other type is rejected.
				if (made instanceof CallSite == false)
					throw new ClassCastException();
				else if (((CallSite) made).getTarget().type().equals(arguments[2]) == false)
					throw new WrongMethodTypeException();
				else
					return made;
			}
			catch (Error e)
			{
				throw e;
			}
			catch (Throwable e)
			{
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * calls the bootstrap {@link MethodHandle} and returns its result as a value
		 * of the class given in {@code arguments[2]}.
		 */
		static Object constant(MethodHandle procedure, Object... arguments)
		{
			try
			{
				// A procedure whose first parameter is not a Lookup is refused before it is
				// called; the identity handle converts the result to arguments[2]'s class.
				if (procedure.type().parameterCount() < 2
						|| procedure.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				else
					return MethodHandles.identity((Class<?>) arguments[2]).invoke(procedure.invokeWithArguments(arguments));
			}
			catch (Error e)
			{
				throw e;
			}
			catch (Throwable e)
			{
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * converts a {@link ReflectiveOperationException} into the matching
		 * {@link LinkageError}.
		 */
		static LinkageError failure(ReflectiveOperationException e)
		{
			if (e.getCause() instanceof LinkageError == true)
				return (LinkageError) e.getCause();
			else
			{
				// IncompatibleClassChangeError is the fallback, replaced below for access,
				// missing-method and missing-field failures; the cause is e's own cause if it has
				// one, otherwise e.
				LinkageError findingFailure = new IncompatibleClassChangeError(e.getMessage());
				if (e instanceof IllegalAccessException)
					findingFailure = new IllegalAccessError(e.getMessage());
				if (e instanceof NoSuchMethodException)
					findingFailure = new NoSuchMethodError(e.getMessage());
				if (e instanceof NoSuchFieldException)
					findingFailure = new NoSuchFieldError(e.getMessage());
				findingFailure.initCause(e.getCause() == null ? e : e.getCause());
				return findingFailure;
			}
		}

		/**
		 * throws the given {@link Throwable} unchecked. it never returns; the return
		 * type only lets callers write {@code throw pass(e);}.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable e) throws T
		{
			throw (T) e;
		}
	}
}
