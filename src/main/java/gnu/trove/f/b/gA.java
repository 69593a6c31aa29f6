/*
 * Feeds long values, one per call, to a shared StringBuilder through call sites linked at run
 * time, with an extra call carrying a value from bX$dz.y made before every value except the first.
 * Each site$ helper reads its slot in the Linkage$ cell array, links it on first use by invoking
 * the bootstrap gN through handle$0, caches either the call site or the LinkageError, then invokes
 * the target with exact types. gN decodes its last string argument into a class name, method name
 * and descriptor and returns a ConstantCallSite over the found handle.
 */
package gnu.trove.f.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class gA implements gnu.trove.g.aa {
	final StringBuilder a;
	final gz b;

	/**
	 * c is never set back to true, so only the first value on an instance skips the leading call.
	 */
	private boolean c;

	gA (gz owner, StringBuilder builder) {
		this.b = owner;
		this.a = builder;
		this.c = true;
	}

	/**
	 * Makes the leading call with the builder and bX$dz.y("") on every call but the first, then
	 * passes builder and value to the second site; it returns true in all cases, and exceptions
	 * from either target propagate unchecked.
	 */
	@Override
	public boolean a (long value) {
		if (c)
			c = false;
		else
			site$0 (a, bX$dz.y(""));

		site$1 (a, value);
		return true;
	}

	// Decrypts the encoded target descriptor and resolves it to a constant call site.
	private static Object gN (MethodHandles.Lookup lookup, String r, MethodType type, String expected) {
		// state becomes 2 at the top of the try, so the loop runs once: an exception hits
		// continue, fails the state test and ends in BootstrapMethodError.
		int state = 0;
		Exception e = null;
		while (state == 0) {
			MethodHandle handle;
			try {
				state = 2;
				int k5 = 0;
				int k6 = 0;
				int k1 = 0;
				int k7 = 0;
				int[] key = new int[4];
				String s = r;
				// The first eight chars of r form four 32-bit key words, the odd-index char in
				// each pair taking the high half; k5 is still 0, so the offsets are plain 0..7,
				// and an r shorter than eight chars throws here.
				key[0] = ((int)(s.charAt(1 + k5)) << 16) | ((int)(s.charAt(0 + k5)));
				key[1] = ((int)(s.charAt(3 + k5)) << 16) | ((int)(s.charAt(2 + k5)));
				key[2] = ((int)(s.charAt(5 + k5)) << 16) | ((int)(s.charAt(4 + k5)));
				key[3] = ((int)(s.charAt(7 + k5)) << 16) | ((int)(s.charAt(6 + k5)));

				int k = 0;
				final char[] array = expected.toCharArray();
				int j = 0;
				int length = array.length;
				// cycle through all cypher chars
				while (j < length) {
					// At j = 0, 8, 16 and so on the four state words are stirred through 48 rounds
					// with the key, wrapping on int overflow; the chars in between reuse that
					// state.
					if ((j % 8) == 0) {
						for (k = 0; k <= 47; ++k) {
							k1 += k5 + (((k5 << 6) ^ (k5 >> 8)) + (key[k % 4] + k));
							k5 += k1 + (((k1 << 6) ^ (k1 >> 8)) + (key[k % 4] + k));
							k7 += k6 + (((k6 << 6) ^ (k6 >> 8)) + (key[k % 4] + k));
							k6 += k7 + (((k7 << 6) ^ (k7 >> 8)) + (key[k % 4] + k));
						}
					}
					switch (j % 8) {
					case 0:
						array[j] ^= (k5 >> 16);
						break;
					case 1:
						array[j] ^= k1;
						break;
					case 2:
						array[j] ^= (k6 >> 16);
						break;
					case 3:
						array[j] ^= k7;
						break;
					case 4:
						array[j] ^= (k5 >> 16);
						break;
					case 5:
						array[j] ^= k1;
						break;
					case 6:
						array[j] ^= (k6 >> 16);
						break;
					case 7:
						array[j] ^= k7;
						break;
					}
					j++;
				}
				// Decoded layout: char 0 is the lookup kind, char 1 the class-name length n, chars
				// 2..n+1 the name, char n+2 the method-name length m, the next m chars the method
				// name, the rest the descriptor; for n = 5, m = 3 the method name is chars 8..10
				// and the descriptor starts at 11.
				Class<?> targetClass = Class.forName(new String(array, 2, array[1]));

				MethodHandle targetMethod;
				// 0xB8 is the JVM invokestatic opcode and selects a static lookup; any other kind
				// char means a virtual method on targetClass.
				switch (array[0]) {
					case 0xB8:
						targetMethod = lookup.findStatic(targetClass, new String(array, 3 + array[1], array[2 + array[1]]), MethodType.fromMethodDescriptorString(new String(array, 3 + array[1] + array[2 + array[1]], array.length - (3 + array[1] + array[2 + array[1]])), gA.class.getClassLoader()));
						break;
					default:
						targetMethod = lookup.findVirtual(targetClass, new String(array, 3 + array[1], array[2 + array[1]]), MethodType.fromMethodDescriptorString(new String(array, 3 + array[1] + array[2 + array[1]], array.length - (3 + array[1] + array[2 + array[1]])), gA.class.getClassLoader()));
						break;
				}

				handle = targetMethod.asType(type);
			} catch (final Exception ex) {
				e = ex;
				continue;
			}
			return new ConstantCallSite(handle);
		}
		throw new BootstrapMethodError();
	}

	private static StringBuilder site$0 (Object receiver, Object argument) {
		// Slot 0 holds this site, linked on first use with type$1; a LinkageError from linking is
		// cached too, so every later call rethrows it instead of retrying.
		Linkage$ linked = Linkage$.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
			} catch (final LinkageError error) {
				linked = Linkage$.keep(0, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
		} catch (final Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodHandle handle$0 () {
		Linkage$ linked = Linkage$.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(gA.class, "", type$0()), null);
			} catch (final ReflectiveOperationException error) {
				linked = Linkage$.keep(1, null, Linkage$.failure(error));
			} catch (final LinkageError error) {
				linked = Linkage$.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType type$0 () {
		return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
	}

	private static MethodType type$1 () {
		return MethodType.methodType(StringBuilder.class, new Class<?>[] { Object.class, Object.class });
	}

	private static StringBuilder site$1 (Object receiver, long value) {
		Linkage$ linked = Linkage$.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
			} catch (final LinkageError error) {
				linked = Linkage$.keep(2, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(receiver, value);
		} catch (final Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$2 () {
		return MethodType.methodType(StringBuilder.class, new Class<?>[] { Object.class, long.class });
	}

	private static final class Linkage$ {
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(3);

		final Object value;
		final LinkageError error;

		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet from null lets the first of racing threads win, and reading the slot back
		 * makes every caller use that winner.
		 */
		static Linkage$ keep(final int slot, Object value, LinkageError error) {
			cells.compareAndSet(slot, (Linkage$) null, new Linkage$(value, error));
			return cells.get(slot);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * args[2] is the requested MethodType, so a non-CallSite result or a target of another
		 * type is rejected; checked throwables become BootstrapMethodError with the cause kept,
		 * while Errors pass through.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object site = bootstrap.invokeWithArguments(args);
				if (!(site instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) site).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return site;
			} catch (final Error e) {
				throw e;
			} catch (final Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (final Error e) {
				throw e;
			} catch (final Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(final ReflectiveOperationException e){ if (e.getCause() instanceof LinkageError){return (LinkageError) e.getCause (); } LinkageError error;  error =  new IncompatibleClassChangeError(e.getMessage()); if (e instanceof IllegalAccessException){error = new IllegalAccessError(e.getMessage()); } if (e instanceof NoSuchMethodException){error = new NoSuchMethodError(e.getMessage()); } if (e instanceof NoSuchFieldException){error = new NoSuchFieldError(e.getMessage()); } error.initCause(( e.getCause() == null) ? e : e.getCause()); return error; }

		/**
		 * Rethrows any Throwable undeclared because the cast to T is erased; the return type lets
		 * callers write throw before the call.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable error) throws T { throw (T) error; }
	}
}
