/*
 * Writes long values into a builder supplied by the caller, one per call of a(long), and puts a
 * separator from bX$dz.y before every value except the first. Both writes go through site$0 and
 * site$1. Each links a call site the first time it is used, stores it in Linkage$.cells, and then
 * invokes its target with the builder. Linking runs the static bootstrap found by handle$0, which
 * must have the shape that type$0 describes. wx has that shape: it rebuilds an owner class, method
 * name and descriptor from its encoded argument and binds a ConstantCallSite. A failure to link is
 * stored as well, so every later call rethrows that same error.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class gJ
implements gnu.trove.g.aa {
	/**
	 * Passed as the receiver to both call sites and held by reference, so whatever they write
	 * lands in the builder the caller supplied.
	 */
	final StringBuilder a;
	final gI b;
	/**
	 * True until the first a(long) call, so no separator comes before the first value; nothing in
	 * this class sets it back to true.
	 */
	private boolean c;

	gJ(gI owner, StringBuilder stringBuilder) {
		this.b = owner;
		this.a = stringBuilder;
		this.c = true;
	}

	/**
	 * Clears the first-value flag or emits the separator, then emits the value; for example,
	 * values 3 and then 7 give 3, separator, 7. Returns true for every input.
	 */
	@Override
	public boolean a(long l) {
		Object separator;
		if (this.c) {
			this.c = false;
		} else {
			separator = bX$dz.y("");
			gJ.site$0(this.a, separator);
		}
		gJ.site$1(this.a, l);
		return true;
	}

	// Bootstrap for the call sites below: decodes the owner, name and descriptor of the target method.
	private static Object wx(MethodHandles.Lookup lookup, String name, MethodType methodType, String encoded) {
		// Set to 2 at the start of the try, so the loop runs at most once: any Exception while
		// decoding or looking up ends it and falls through to BootstrapMethodError.
		int tried = 0;
		Object result = null;
		while (tried == 0) {
			try {
				tried = 2;
				int mix0 = 0;
				int mix1 = 0;
				int mix2 = 0;
				int mix3 = 0;
				// Four words built from the first eight chars of the call-site name, two chars per
				// int with the odd-indexed char in the high half; a shorter name throws inside the
				// try and so ends in BootstrapMethodError.
				int[] seed = new int[4];
				char[] nameChars = name.toCharArray();
				seed[0] = nameChars[1] << 16 | nameChars[0];
				seed[1] = nameChars[3] << 16 | nameChars[2];
				seed[2] = nameChars[5] << 16 | nameChars[4];
				seed[3] = nameChars[7] << 16 | nameChars[6];
				char[] chars = encoded.toCharArray();
				int length = chars.length;
				int index = 0;
				while (index < length) {
					// Every eight chars the four mix words advance through 48 more rounds, so
					// positions 0, 8 and 16 each get fresh key material; the state carries on from
					// the previous block instead of restarting.
					if (index % 8 == 0) {
						int round = 0;
						while (round <= 47) {
							mix1 += mix0 + (mix0 << 6 ^ mix0 >> 8) + (seed[round % 4] + round);
							mix0 += mix1 + (mix1 << 6 ^ mix1 >> 8) + (seed[round % 4] + round);
							mix3 += mix2 + (mix2 << 6 ^ mix2 >> 8) + (seed[round % 4] + round);
							mix2 += mix3 + (mix3 << 6 ^ mix3 >> 8) + (seed[round % 4] + round);
							++round;
						}
					}
					// Even positions XOR with the top 16 bits of a mix word and odd positions with
					// its low 16 bits through the char cast; positions 4 to 7 reuse the same words
					// as 0 to 3.
					switch (index % 8) {
						case 0: {
							chars[index] = (char)(chars[index] ^ mix0 >> 16);
							break;
						}
						case 1: {
							chars[index] = (char)(chars[index] ^ mix1);
							break;
						}
						case 2: {
							chars[index] = (char)(chars[index] ^ mix2 >> 16);
							break;
						}
						case 3: {
							chars[index] = (char)(chars[index] ^ mix3);
							break;
						}
						case 4: {
							chars[index] = (char)(chars[index] ^ mix0 >> 16);
							break;
						}
						case 5: {
							chars[index] = (char)(chars[index] ^ mix1);
							break;
						}
						case 6: {
							chars[index] = (char)(chars[index] ^ mix2 >> 16);
							break;
						}
						case 7: {
							chars[index] = (char)(chars[index] ^ mix3);
						}
					}
					++index;
				}
				// Decoded layout: chars[1] is the class-name length, with the name starting at
				// index 2; the char after the name is the method-name length; the descriptor fills
				// the rest. With chars[1] = 5 and a method length of 3, the class is chars 2 to 6,
				// the length sits at 7, the method is 8 to 10 and the descriptor starts at 11.
				Class<?> clazz = Class.forName(new String(chars, 2, chars[1]));
				result = null;
				// chars[0] selects findStatic for one marker value and findVirtual for any other;
				// both resolve through the caller's lookup and use this class's loader for the
				// descriptor types.
				switch (chars[0]) {
					case '\u00b8': {
						result = lookup.findStatic(clazz, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), gJ.class.getClassLoader()));
						break;
					}
					default: {
						result = lookup.findVirtual(clazz, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), gJ.class.getClassLoader()));
					}
				}
				// Adapts the handle to the exact type the call site requests; the ConstantCallSite
				// then keeps that target permanently.
				result = ((MethodHandle)result).asType(methodType);
				return new ConstantCallSite((MethodHandle)result);
			}
			catch (Exception exception) {
				result = exception;
			}
		}
		throw new BootstrapMethodError();
	}

	/**
	 * Links cell 0 on first use, then invokes its target with the builder and the separator;
	 * type$1 gives the shape (Object, Object) returning StringBuilder, which matches the
	 * invokeExact here.
	 */
	private static StringBuilder site$0(Object receiver, Object value) {
		Linkage$ cache = Linkage$.cells.get(0);
		if (cache == null) {
			try {
				cache = Linkage$.keep(0, Linkage$.site(gJ.handle$0(), MethodHandles.lookup(), "", gJ.type$1(), ""), null);
			}
			catch (LinkageError linkageError) {
				cache = Linkage$.keep(0, null, linkageError);
			}
		}
		try {
			return (StringBuilder)((CallSite)cache.get()).getTarget().invokeExact(receiver, value);
		}
		catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Finds the static bootstrap of this class that has type$0's shape and caches it in cell 1; a
	 * reflective failure becomes a LinkageError through failure, and get() rethrows it on every
	 * call.
	 */
	private static MethodHandle handle$0() {
		Linkage$ cache = Linkage$.cells.get(1);
		if (cache == null) {
			try {
				cache = Linkage$.keep(1, MethodHandles.lookup().findStatic(gJ.class, "", gJ.type$0()), null);
			}
			catch (ReflectiveOperationException reflectiveOperationException) {
				cache = Linkage$.keep(1, null, Linkage$.failure(reflectiveOperationException));
			}
			catch (LinkageError linkageError) {
				cache = Linkage$.keep(1, null, linkageError);
			}
		}
		return (MethodHandle)cache.get();
	}

	private static MethodType type$0() {
		Class<?>[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
		return MethodType.methodType(Object.class, classArray);
	}

	private static MethodType type$1() {
		Class<?>[] classArray = new Class[]{Object.class, Object.class};
		return MethodType.methodType(StringBuilder.class, classArray);
	}

	/**
	 * Follows the same pattern as site$0 but uses cell 2 and passes the long unboxed, as type$2
	 * requires.
	 */
	private static StringBuilder site$1(Object receiver, long l) {
		Linkage$ cache = Linkage$.cells.get(2);
		if (cache == null) {
			try {
				cache = Linkage$.keep(2, Linkage$.site(gJ.handle$0(), MethodHandles.lookup(), "", gJ.type$2(), ""), null);
			}
			catch (LinkageError linkageError) {
				cache = Linkage$.keep(2, null, linkageError);
			}
		}
		try {
			return (StringBuilder)((CallSite)cache.get()).getTarget().invokeExact(receiver, l);
		}
		catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	private static MethodType type$2() {
		Class<?>[] classArray = new Class[]{Object.class, Long.TYPE};
		return MethodType.methodType(StringBuilder.class, classArray);
	}

	/**
	 * One immutable entry per call site or handle, holding either the linked value or the
	 * LinkageError that stopped linking.
	 */
	private static final class Linkage$ {
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray(3);
		final Object value;
		final LinkageError error;

		Linkage$(Object value, LinkageError linkageError) {
			this.value = value;
			this.error = linkageError;
		}

		/**
		 * compareAndSet lets only the first of racing threads store its result; every caller gets
		 * back whatever the cell holds, so all of them share one call site.
		 */
		static Linkage$ keep(int cell, Object value, LinkageError linkageError) {
			cells.compareAndSet(cell, null, new Linkage$(value, linkageError));
			return cells.get(cell);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * Runs the bootstrap and checks that it returned a CallSite whose target type equals
		 * arguments[2], the requested MethodType; Errors pass through and anything else is wrapped
		 * in BootstrapMethodError.
		 */
		static Object site(MethodHandle methodHandle, Object ... arguments) {
			try {
				Object made = methodHandle.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			}
			catch (Error error) {
				throw error;
			}
			catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * Requires a handle with at least two parameters and Lookup first, then runs it and passes
		 * the result through an identity handle of the class in arguments[2], which casts the
		 * result to that class.
		 */
		static Object constant(MethodHandle methodHandle, Object ... arguments) {
			try {
				if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class)arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
			}
			catch (Error error) {
				throw error;
			}
			catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * Returns a LinkageError cause unchanged; otherwise maps the exception kind to the
		 * matching error for access, method or field, defaulting to IncompatibleClassChangeError,
		 * and attaches the cause or, if there is none, the exception itself.
		 */
		static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
			if (reflectiveOperationException.getCause() instanceof LinkageError) {
				return (LinkageError)reflectiveOperationException.getCause();
			}
			LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
			if (reflectiveOperationException instanceof IllegalAccessException) {
				linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
			}
			if (reflectiveOperationException instanceof NoSuchMethodException) {
				linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
			}
			if (reflectiveOperationException instanceof NoSuchFieldException) {
				linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
			}
			linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
			return linkageError;
		}

		/**
		 * Throws any Throwable without a checked declaration; the RuntimeException return type
		 * only lets callers write throw pass(t), and the method never returns.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw (T)throwable;
		}
	}
}
