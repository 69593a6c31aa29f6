/*
 * Formats map entries as text. Each call to a appends a key, the text from bX$dz.y and a double
 * value to a shared StringBuilder, and every entry but the first is preceded by a separator. The
 * appends go through private site methods. Each one builds its call site once, by running the
 * bootstrap wc through handle$0, and then invokes that site's target. wc derives key words from
 * its name argument, transforms its constant string in place and resolves a static or virtual
 * method from it. Linkage$ stores each linked site, or the linkage failure, in its own slot so
 * later calls reuse it.
 */
package gnu.trove.f.b;

import gnu.trove.g.ae;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class im implements ae {

    /**
     * Receives all output; the caller holds the same builder, so it sees every append.
     */
    final StringBuilder a;
    final ik b;
    /**
     * True until the first entry is written, so that n entries get n - 1 leading separators.
     */
    private boolean c;

    im(ik table, StringBuilder builder) {
	this.b = table;
	this.a = builder;
	c = true;
    }

    /**
     * Always returns true. For entries (k1, 1.5) then (k2, 2.0), the first call writes k1, the
     * text and 1.5; the second call first writes the separator text, then k2, the text and 2.0.
     */
    @Override
    public boolean a(Object key, double value) {
	if (c)
	    c = false;
	else
	    site$0(a, bX$dz.y(""));
	// The innermost call runs first, so the key is appended before the bX$dz.y text and the
	// double; each site's StringBuilder result is passed to the next site.
	site$1(site$2(site$3(a, key), bX$dz.y("")), value);
	return true;
    }

    /**
     * Bootstrap that turns name and constant into a constant call site. The loop body runs once:
     * state is set to 2 before any work, so any exception during decoding or lookup ends the loop
     * and a BootstrapMethodError is thrown instead.
     */
    private static Object wc(MethodHandles.Lookup lookup, String name, MethodType type, String constant) {
	int state = 0;
	Exception exception = null;
	MethodHandle result = null;
	while (state == 0) {
	    try {
		state = 2;
		int A = 0, B = 0, C = 0, D = 0;
		int[] keyInfo = new int[4];
		char[] keyData = name.toCharArray();
		// name needs at least eight chars, or indexing throws. Each pair of chars forms one 32-bit
		// key word with the odd char in the upper half; for example, chars 0 and 1 give
		// keyInfo[0].
		keyInfo[0] = keyData[1] << 16 | keyData[0];
		keyInfo[1] = keyData[3] << 16 | keyData[2];
		keyInfo[2] = keyData[5] << 16 | keyData[4];
		keyInfo[3] = keyData[7] << 16 | keyData[6];
		// decode the packed member reference in place
		char[] valueData = constant.toCharArray();
		for (int i = 0, length = valueData.length; i < length; i += 1) {
		    // The state words A to D are remixed for 48 rounds at the start of each 8-char block
		    // and are never reset. Position 8 therefore uses state mixed 96 rounds in total.
		    if (i % 8 == 0) {
			for (int n = 0; n <= 47; n += 1) {
			    B += A + (A << 6 ^ A >> 8) + (keyInfo[n % 4] + n);
			    A += B + (B << 6 ^ B >> 8) + (keyInfo[n % 4] + n);
			    D += C + (C << 6 ^ C >> 8) + (keyInfo[n % 4] + n);
			    C += D + (D << 6 ^ D >> 8) + (keyInfo[n % 4] + n);
			}
		    }
		    // Positions 0 and 4 XOR with the upper 16 bits of A, and 2 and 6 with those of C.
		    // Positions 1 and 5 use B, and 3 and 7 use D; for these, the char cast keeps only the
		    // low 16 bits.
		    switch (i % 8) {
			case 0: {
			    valueData[i] = (char)(A >> 16 ^ valueData[i]);
			    break;
			}
			case 1: {
			    valueData[i] = (char)(B ^ valueData[i]);
			    break;
			}
			case 2: {
			    valueData[i] = (char)(C >> 16 ^ valueData[i]);
			    break;
			}
			case 3: {
			    valueData[i] = (char)(D ^ valueData[i]);
			    break;
			}
			case 4: {
			    valueData[i] = (char)(A >> 16 ^ valueData[i]);
			    break;
			}
			case 5: {
			    valueData[i] = (char)(B ^ valueData[i]);
			    break;
			}
			case 6: {
			    valueData[i] = (char)(C >> 16 ^ valueData[i]);
			    break;
			}
			case 7: {
			    valueData[i] = (char)(D ^ valueData[i]);
			    break;
			}
		    }
		}
		// Layout of the transformed chars: char 0 is a kind tag and char 1 is the owner name
		// length L, followed by the owner name. Char L+2 is the member name length M, followed by
		// the name, and the descriptor fills the rest. With L=5 and M=3, the owner spans 2..6, M
		// sits at 7, the name at 8..10, and the descriptor starts at 11.
		Class owner = Class.forName(new String(valueData, 2, valueData[1]));
		String string;
		// Tag 184 resolves a static method. Any other tag resolves a virtual method, whose handle
		// takes the receiver as its first argument.
		switch (valueData[0]) {
		    case (char)184: {
			string = new String(valueData, valueData[1] + 3, valueData[valueData[1] + 2]);
			result = lookup.findStatic(owner, string, MethodType.
				fromMethodDescriptorString(new String(valueData, valueData[1] + valueData[valueData[1] + 2] + 3, valueData.length - (valueData[1] + valueData[valueData[1] + 2] + 3)), im.class.getClassLoader()));
			break;
		    }
		    default: {
			string = new String(valueData, valueData[1] + 3, valueData[valueData[1] + 2]);
			result = lookup.findVirtual(owner, string, MethodType.
				fromMethodDescriptorString(new String(valueData, valueData[1] + valueData[valueData[1] + 2] + 3, valueData.length - (valueData[1] + valueData[valueData[1] + 2] + 3)), im.class.getClassLoader()));
			break;
		    }
		}
		// Adapts the handle to the requested call type; a mismatch throws and so ends in
		// BootstrapMethodError.
		result = result.asType(type);
	    }
	    catch (Exception caught) {
		exception = caught;
		continue;
	    }
	    return new ConstantCallSite(result);
	}
	throw new BootstrapMethodError();
    }

    /**
     * Slot 0 holds a site of type (Object, Object) to StringBuilder. The first caller links and
     * stores it, and later calls only read the slot.
     */
    private static StringBuilder site$0(Object o0, Object o1) {
	Linkage$ prior = Linkage$.cells.get(0);
	if (prior != null);
	else try {
	    prior = Linkage$.keep(
		0,
		Linkage$.site(im.handle$0(),
		MethodHandles.lookup(),
		(String)"",
		im.type$1(),
		(String)""),
		null);
	}
	catch (LinkageError error) {
	    // A linkage failure is cached as well, so every later call rethrows the same error without
	    // trying to link again.
	    prior = Linkage$.keep(
		0,
		null,
		error);
	}
	try {
	    // invokeExact requires the argument and result types to match the target exactly; site
	    // checked that target against type$1 when linking.
	    return (StringBuilder)((CallSite)prior.get()).
		    getTarget().invokeExact(o0, o1);
	}
	catch (Throwable caught) {
	    throw Linkage$.pass(caught);
	}
    }

    /**
     * Slot 1 caches the bootstrap handle. It is a static method of im with type type$0, the same
     * shape as wc, and all four sites use it.
     */
    private static MethodHandle handle$0() {
	Linkage$ prior = Linkage$.cells.get(1);
	if (prior != null);
	else try {
	    prior = Linkage$.keep(
		1,
		MethodHandles.lookup().findStatic(
		    im.class,
		    "",
		    im.type$0()),
		null);
	}
	catch (ReflectiveOperationException exception) {
	    // Reflective lookup failures are turned into the matching LinkageError subclass before
	    // they are cached.
	    prior = Linkage$.keep(
		1,
		null,
		Linkage$.failure(exception));
	}
	catch (LinkageError error) {
	    prior = Linkage$.keep(
		1,
		null,
		error);
	}
	return (MethodHandle)prior.get();
    }

    private static MethodType type$0() {
	Class<?>[] array = {
		MethodHandles.Lookup.class,
		String.class,
		MethodType.class,
		String.class
	};
	return MethodType.methodType(Object.class, array);
    }

    private static MethodType type$1() {
	Class<?>[] array = {
		Object.class,
		Object.class
	};
	return MethodType.methodType(StringBuilder.class, array);
    }

    /**
     * Slot 2 is linked the same way but typed (Object, double), so the value is passed without
     * boxing.
     */
    private static StringBuilder site$1(Object o0, double d) {
	Linkage$ prior = Linkage$.cells.get(2);
	if (prior != null);
	else try {
	    prior = Linkage$.keep(
		2,
		Linkage$.site(im.handle$0(),
		MethodHandles.lookup(),
		(String)"",
		im.type$2(),
		(String)""),
		null);
	}
	catch (LinkageError error) {
	    prior = Linkage$.keep(
		2,
		null,
		error);
	}
	try {
	    return (StringBuilder)((CallSite)prior.get()).
		    getTarget().invokeExact(o0, d);
	}
	catch (Throwable caught) {
	    throw Linkage$.pass(caught);
	}
    }

    private static MethodType type$2() {
	Class<?>[] array = {
		Object.class,
		double.class
	};
	return MethodType.methodType(StringBuilder.class, array);
    }

    /**
     * Slots 3 and 4 hold separate sites of the same type, and each is linked by its own bootstrap
     * call.
     */
    private static StringBuilder site$2(Object o0, Object o1) {
	Linkage$ prior = Linkage$.cells.get(3);
	if (prior != null);
	else try {
	    prior = Linkage$.keep(
		3,
		Linkage$.site(im.handle$0(),
		MethodHandles.lookup(),
		(String)"",
		im.type$1(),
		(String)""),
		null);
	}
	catch (LinkageError error) {
	    prior = Linkage$.keep(
		3,
		null,
		error);
	}
	try {
	    return (StringBuilder)((CallSite)prior.get()).
		    getTarget().invokeExact(o0, o1);
	}
	catch (Throwable caught) {
	    throw Linkage$.pass(caught);
	}
    }

    private static StringBuilder site$3(Object o0, Object o1) {
	Linkage$ prior = Linkage$.cells.get(4);
	if (prior != null);
	else try {
	    prior = Linkage$.keep(
		4,
		Linkage$.site(im.handle$0(),
		MethodHandles.lookup(),
		(String)"",
		im.type$1(),
		(String)""),
		null);
	}
	catch (LinkageError error) {
	    prior = Linkage$.keep(
		4,
		null,
		error);
	}
	try {
	    return (StringBuilder)((CallSite)prior.get()).
		    getTarget().invokeExact(o0, o1);
	}
	catch (Throwable caught) {
	    throw Linkage$.pass(caught);
	}
    }

    /**
     * One slot per site plus one for the bootstrap handle. Each slot is set at most once, to
     * either a value or a LinkageError.
     */
    private static final class Linkage$ {

	static final AtomicReferenceArray<Linkage$> cells;

	static {
	    cells = new AtomicReferenceArray<>(5);
	}

	static Linkage$ keep(int index, Object value, LinkageError error) {
	    // compareAndSet lets only the first entry land. Racing threads read back the winner, so
	    // all callers share one outcome.
	    cells.compareAndSet(index, null, new Linkage$(value, error));
	    return cells.get(index);
	}

	final Object value;
	final LinkageError error;

	Linkage$(Object value, LinkageError error) {
	    this.value = value;
	    this.error = error;
	}

	Object get() {
	    if (error != null)
		throw error;
	    return value;
	}

	/**
	 * Passes the lookup, name, MethodType and constant to the bootstrap; arguments[2] is the
	 * expected type. The result is rejected if it is not a CallSite or if its target type differs.
	 */
	static Object site(MethodHandle handle, Object... arguments) {
	    try {
		Object object = handle.invokeWithArguments(arguments);
		if (!(object instanceof CallSite))
		    throw new ClassCastException();
		CallSite candidate = (CallSite)object;
		if (!candidate.getTarget().type().equals(arguments[2]))
		    throw new WrongMethodTypeException();
		return candidate;
	    }
	    catch (Error error) {
		throw error;
	    }
	    catch (Throwable throwable) {
		throw new BootstrapMethodError(throwable);
	    }
	}

	/**
	 * handle must take a Lookup first and at least two parameters. Its result goes through an
	 * identity handle for the class in arguments[2], which casts the result to that class.
	 */
	static Object constant(MethodHandle handle, Object... arguments) {
	    try {
		if ((handle.type().parameterCount() < 2) ||
			(handle.type().parameterType(0) != MethodHandles.Lookup.class))
		    throw new BootstrapMethodError();
		return MethodHandles.identity((Class<?>)arguments[2]).invoke(
			handle.invokeWithArguments(arguments));
	    }
	    catch (Error error) {
		throw error;
	    }
	    catch (Throwable throwable) {
		throw new BootstrapMethodError(throwable);
	    }
	}

	/**
	 * A LinkageError cause is returned as is. Otherwise the exception type picks the error
	 * subclass, with IncompatibleClassChangeError as the default, and the cause, or else the
	 * exception itself, is attached.
	 */
	static LinkageError failure(ReflectiveOperationException exception) {
	    if (exception.getCause() instanceof LinkageError)
		return (LinkageError)exception.getCause();
	    LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
	    if (exception instanceof IllegalAccessException)
		error = new IllegalAccessError(exception.getMessage());
	    if (exception instanceof NoSuchMethodException)
		error = new NoSuchMethodError(exception.getMessage());
	    if (exception instanceof NoSuchFieldException)
		error = new NoSuchFieldError(exception.getMessage());
	    error.initCause((exception.getCause() == null) ? exception : exception.getCause());
	    return error;
	}

	/**
	 * Rethrows any throwable, checked or not, without wrapping it by using an unchecked cast; the
	 * return type only lets callers write throw pass(...).
	 */
	@SuppressWarnings(value = "unchecked")
	static <T extends Throwable> RuntimeException pass(Throwable throwable)
		throws T {
	    throw (T)throwable;
	}

    }

}
