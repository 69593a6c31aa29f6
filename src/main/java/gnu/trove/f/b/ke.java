/*
 * Receives long values one at a time through a(long) and passes each one, with the StringBuilder
 * it was built with, to a linked call site. On every call after the first, it first passes the
 * builder and a value from bX$dz.y to another site. Both sites are linked on first use through the
 * bootstrap Rp and cached in Linkage$ slots. The first stored outcome is reused, and a linking
 * failure is rethrown on each later call.
 */
package gnu.trove.f.b;

import gnu.trove.g.aa;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class ke implements aa
{

	/**
	 * True only until the first call to a.
	 */
	private boolean c;

	/**
	 * The builder passed to both linked sites on every call.
	 */
	final StringBuilder a;
	/**
	 * Kept from the constructor; the shown methods do not read it.
	 */
	final kd b;

	ke( kd parent,
			StringBuilder builder )
	{
		this.b = parent;
		this.a = builder;
		c = true;
	}

	@Override
	public boolean a( long l )
	{
		// The first call only clears c. Each later call first runs site 0, so three calls run site
		// 0 twice and site 1 three times.
		if ( c )
			c = false;
		else
			site$0(a, bX$dz.y(""));

		site$1(a, l);
		// Returns true for every value, after both sites return normally.
		return true;
	}

	// Decodes the owner class, member name and descriptor packed in the last argument and binds the call site to that method.
	private static Object Rp(MethodHandles.Lookup lookup, String name, MethodType type, String packed) {
		Class<?> caller = ke.class;

		// A single pass: pend is cleared at once. Any Exception ends in BootstrapMethodError,
		// while Errors propagate.
		for (boolean pend=true; pend;)
			try {
	MethodHandle result;
	pend=false;

	// Chars 0 to 7 of name form the four key ints, odd-indexed chars high; a name under eight
	// chars throws here.
	int[] key = new int[4];
	char[] nameChars = name.toCharArray();
	key[0] = nameChars[1] << 16 | nameChars[0];
	key[1] = nameChars[3] << 16 | nameChars[2];
	key[2] = nameChars[5] << 16 | nameChars[4];
	key[3] = nameChars[7] << 16 | nameChars[6];

	int mix0 = 0;
	int mix1 = 0;
	int mix2 = 0;
	int mix3 = 0;

	char[] data = packed.toCharArray();

	int len = data.length;
	for (int x=0; x<len; x++) {
		// The state is remixed for 48 rounds at each multiple of eight and never reset between
		// blocks.
		if (x % 8 == 0) {
			for (int n=0; n<=47; n++) {
				mix1 += mix0 + (mix0 << 6 ^ mix0 >> 8) + (key[n % 4] + n);
				mix0 += mix1 + (mix1 << 6 ^ mix1 >> 8) + (key[n % 4] + n);
				mix3 += mix2 + (mix2 << 6 ^ mix2 >> 8) + (key[n % 4] + n);
				mix2 += mix3 + (mix3 << 6 ^ mix3 >> 8) + (key[n % 4] + n);
			}
		}
		switch (x % 8) {
			case 0:
			case 4:
				data[x] = (char)(mix0 >> 16 ^ data[x]);
				break;
			case 1:
			case 5:
				data[x] = (char)(mix1 ^ data[x]);
				break;
			case 2:
			case 6:
				data[x] = (char)(mix2 >> 16 ^ data[x]);
				break;
			case 3:
			case 7:
				data[x] = (char)(mix3 ^ data[x]);
				break;
		}
	}

	// data[1] gives the owner-name length o, data[o+2] the member-name length, and the descriptor
	// fills the rest.
	int o = (int)data[1];
	Class<?> owner = Class.forName(new String(data, 2, o));

	switch(data[0]) {
				case '\u00b8':
	result=lookup.findStatic(owner,
			new String(data, o + 3, (int)data[o + 2]),
			MethodType.fromMethodDescriptorString(new String(data, o + (int)data[o + 2] + 3, data.length - (o + (int)data[o + 2] + 3)), caller.getClassLoader()));
			break;
				default:
	result=lookup.findVirtual(owner,
			new String(data, o + 3, (int)data[o + 2]),
			MethodType.fromMethodDescriptorString(new String(data, o + (int)data[o + 2] + 3, data.length - (o + (int)data[o + 2] + 3)), caller.getClassLoader()));
			}

	return new ConstantCallSite(result.asType(type));
	}
			catch (Exception e) {
			}

		throw new BootstrapMethodError();
	}

	/**
	 * Slot 0; the StringBuilder cast and both Object arguments must match type$1 exactly for
	 * invokeExact.
	 */
	private static StringBuilder site$0(Object arg0, Object arg1) {
		Linkage$ cached = Linkage$.cells.get(0);
		if (cached == null) try {
			cached = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
		}
		catch (LinkageError err) {
			cached = Linkage$.keep(0, null, err);
		}

		try {
			return (java.lang.StringBuilder)((CallSite)cached.get()).getTarget().invokeExact(arg0, arg1);
		}
		catch (Throwable tt) {
			throw Linkage$.pass(tt);
		}
	}

	/**
	 * Slot 1 caches the bootstrap handle shared by both sites, or the LinkageError from finding
	 * it.
	 */
	private static MethodHandle handle$0() {
		Linkage$ cached = Linkage$.cells.get(1);
		if (cached == null) try {
			cached = Linkage$.keep(1, MethodHandles.lookup().findStatic(ke.class, "", type$0()), null);
		}
		catch (ReflectiveOperationException ex) {
			cached = Linkage$.keep(1, null, Linkage$.failure(ex));
		}
		catch (LinkageError err) {
			cached = Linkage$.keep(1, null, err);
		}

		return (MethodHandle)cached.get();
	}

	private static MethodType type$0() {
		Class<?>[] args = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
		return MethodType.methodType(Object.class, args);
	}

	private static MethodType type$1() {
		Class<?>[] args = new Class[] {Object.class, Object.class};
		return MethodType.methodType(StringBuilder.class, args);
	}

	/**
	 * Slot 2, typed (Object, long)StringBuilder by type$2.
	 */
	private static StringBuilder site$1(Object arg0, long arg1) {
		Linkage$ cached = Linkage$.cells.get(2);
		if (cached == null) try {
			cached = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
		}
		catch (LinkageError err) {
			cached = Linkage$.keep(2, null, err);
		}

		try {
			return (java.lang.StringBuilder)((CallSite)cached.get()).getTarget().invokeExact(arg0, arg1);
		}
		catch (Throwable tt) {
			throw Linkage$.pass(tt);
		}
	}

	private static MethodType type$2() {
		Class<?>[] args = new Class[] {Object.class, long.class};
		return MethodType.methodType(StringBuilder.class, args);
	}
private static final class Linkage$ {
		/**
		 * Three slots: 0 and 2 for the sites, 1 for the bootstrap handle.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(3);

		final Object value;
		final LinkageError error;

		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Only the first cell stored survives, and all racing threads get that cell back.
		 */
		static Linkage$ keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new Linkage$(value, error));
			return cells.get(index);
		}

		/**
		 * A stored error is rethrown on every call.
		 */
		Object get() {
			if (error != null)
				throw error;

			return value;
		}

		/**
		 * The target type must equal args[2], as invokeExact in the callers requires; non-Error
		 * throwables are wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object...args) {
			try {
				final Object site = bootstrap.invokeWithArguments(args);
				if (!(site instanceof java.lang.invoke.CallSite))
					throw new ClassCastException();

				final CallSite cs = (CallSite)site;
				if (!cs.getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();

				return site;
			}
			catch (Error err) {
				throw err;
			}
			catch (Throwable tt) {
				throw new BootstrapMethodError(tt);
			}
		}

		/**
		 * Requires a Lookup-first bootstrap with at least two parameters, and converts its result
		 * to the class in args[2].
		 */
		static Object constant(MethodHandle bootstrap, Object...args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();

				final Object con = args[2];
				return MethodHandles.identity((Class<?>)con).invoke(bootstrap.invokeWithArguments(args));
			}
			catch (Error err) {
				throw err;
			}
			catch (Throwable tt) {
				throw new BootstrapMethodError(tt);
			}
		}

		/**
		 * A reflective exception maps to the matching LinkageError, keeping its cause.
		 */
		static LinkageError failure(ReflectiveOperationException rx) {
			if (rx.getCause() instanceof LinkageError)
				return (LinkageError)rx.getCause();

			LinkageError error = new IncompatibleClassChangeError(rx.getMessage());
			if (rx instanceof IllegalAccessException)
				error = new java.lang.IllegalAccessError(rx.getMessage());
			if (rx instanceof NoSuchMethodException)
				error = new java.lang.NoSuchMethodError(rx.getMessage());
			if (rx instanceof NoSuchFieldException)
				error = new java.lang.NoSuchFieldError(rx.getMessage());

			error.initCause(rx.getCause() == null? rx: rx.getCause());
			return error;
		}

		/**
		 * Rethrows any Throwable unchanged, since the cast to T is erased.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T)t;
		}
	}
}
