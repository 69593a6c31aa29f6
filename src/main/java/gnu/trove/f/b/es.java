/*
 * Returns the float in d.b at index c after first calling the inherited b(), and removes the entry
 * at c through four lazily linked call sites. Each site$ method owns one cell of Linkage$.cells,
 * links it once through the bootstrap handle from handle$0, and then invokes the target with an
 * exact type. na is that bootstrap: it decodes its descriptor argument with a key drawn from its
 * tag argument and returns a constant call site. Stored linkage failures are rethrown on each
 * later use.
 */
package gnu.trove.f.b;

import gnu.trove.c.a.J;
import gnu.trove.c.a.ab;
import gnu.trove.d.H;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class es extends J implements H {
	/**
	 * Supplies the b array read by a() and is the first argument to the site$2 call in remove.
	 */
	final ep d;

	/**
	 * The map is kept in d while hash, of type ab, goes to the superclass constructor.
	 */
	es(ep map, ab hash) {
		super(hash);
		this.d = map;
	}

	/**
	 * c is read only after b() returns, so any change b() makes to it is seen by the array access.
	 */
	@Override
	public float a() {
		b();
		return d.b[c];
	}

	@Override
	public void remove() {
		// When b disagrees with the int site$0 returns for a, nothing is touched and
		// ConcurrentModificationException is raised.
		if (b != site$0(a))
			throw new ConcurrentModificationException();
		try {
			// The order is site$1 then site$2; the finally block makes site$3(a, false) run even
			// if either throws.
			site$1(a);
			site$2(d, c);
		} finally {
			site$3(a, false);
		}
		// Skipped when any linked call throws, so b changes only after a completed removal.
		b--;
	}

	// Decodes the packed owner, name and descriptor with a key built from the call site name, then binds that method.
	private static Object na(MethodHandles.Lookup lookup, String tag, MethodType invoked, String descriptor) {
		// Setting state to 2 at the top of the try makes the catch's continue exit the loop, so
		// every failure becomes a BootstrapMethodError without a cause.
		int state = 0;
		while (state == 0) {
			MethodHandle resolved;
			try {
				state = 2;
				int a = 0;
				int b = 0;
				int c = 0;
				int d = 0;
				final int[] key = new int[4];
				char[] parts = tag.toCharArray();
				// Characters 0 to 7 of tag pack into four ints, with the odd index in the high
				// half; fewer than eight chars throws and ends in BootstrapMethodError.
				key[0] = parts[1] << 16			| parts[0];
				key[1] = parts[3] << 16			| parts[2];
				key[2] = parts[5] << 16			| parts[4];
				key[3] = parts[7] << 16			| parts[6];
				char[] chars = descriptor.toCharArray();
				int length = chars.length;
				for (int position = 0; position < length; position++) {
					// The state words are reset by 48 mixing rounds at every multiple of eight,
					// each round adding key[round % 4] plus the round index.
					if (position % 8 == 0) for (int round = 0; round <= 47; round++) {
						int h = key[round % 4] + round;
						b += a + ((a << 6) ^ (a >> 8)) + h;
						a += b + ((b << 6) ^ (b >> 8)) + h;
						d += c + ((c << 6) ^ (c >> 8)) + h;
						c += d + ((d << 6) ^ (d >> 8)) + h;
					}
					char value;
					// Inside a block the state stays fixed, so positions 0 and 4 share the upper
					// half of a, 1 and 5 the low char of b, 2 and 6 the upper half of c, and 3 and
					// 7 the low char of d.
					switch (position % 8) {
					case 0x0:
						value = (char) (a >> 16);
						break;
					case 0x1:
						value = (char) b;
						break;
					case 0x2:
						value = (char) (c >> 16);
						break;
					case 0x3:
						value = (char) d;
						break;
					case 0x4:
						value = (char) (a >> 16);
						break;
					case 0x5:
						value = (char) b;
						break;
					case 0x6:
						value = (char) (c >> 16);
						break;
					case 0x7:
						value = (char) d;
						break;
					default:
						throw new AssertionError();
					}
					chars[position] ^= value;
				}
				// Layout after decoding: chars[1] is the owner name length, starting at index 2;
				// with chars[1] equal to 4 the owner covers indexes 2 to 5.
				Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
				MethodHandle target;
				// 0x00B8 in the first char selects findStatic; anything else selects findVirtual.
				switch (chars[0]) {
				case 0x00B8:
					// The name length is stored right after the owner, at chars[chars[1] + 2]. In
					// the example, a 6 at index 6 puts the name at 7 to 12 and the descriptor from
					// 13 to the end.
					target = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), es.class.getClassLoader()));
					break;
				default:
					target = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), es.class.getClassLoader()));
					break;
				}
				// Converts the handle to the requested call site type; an impossible conversion
				// throws and becomes BootstrapMethodError.
				resolved = target.asType(invoked);
			} catch (Exception e) {
				continue;
			}
			return new ConstantCallSite(resolved);
		}
		throw new BootstrapMethodError();
	}
	/**
	 * Cell 0 holds the (Object)int call site used by the check in remove.
	 */
	private static int site$0(Object mapArg) {
		Linkage$ linked = Linkage$.cells.get(0);
		if (linked == null) {
			try {
				// The site is cached only after Linkage$.site confirms its target type equals
				// type$1.
				linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(0, null, e);
			}
		}
		try {
			// The exact int cast must match type$1; any Throwable from the target leaves unwrapped
			// through pass.
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(mapArg); } catch(Throwable thrown) {
			throw Linkage$.<RuntimeException> pass(thrown); }
	}
	/**
	 * Cell 1 caches the bootstrap handle, a static method of this class shaped like type$0, which
	 * all four site$ methods share.
	 */
	private static MethodHandle handle$0() {
		Linkage$ linked = Linkage$.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(es.class, "", type$0()), null);
			} catch (ReflectiveOperationException e) {
				// Converts reflective failures into LinkageErrors so they can share the
				// cached-error path.
				linked = Linkage$.keep(1, null, Linkage$.failure(e));
			} catch (LinkageError e) {
				linked = Linkage$.keep(1, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}
	private static java.lang.invoke.MethodType type$0() {
		final Class<?>[] parameters = new Class<?>['\004'];
		parameters['\000'] = java.lang.invoke.MethodHandles.Lookup.class;
		parameters['\001'] = String.class;
		parameters['\002'] = java.lang.invoke.MethodType.class;
		parameters['\003'] = String.class;
		return java.lang.invoke.MethodType.methodType(Object.class, parameters);
	}
	private static java.lang.invoke.MethodType type$1() {
		final Class<?>[] parameters = new Class<?>['\001'];
		parameters['\000'] = Object.class;
		return java.lang.invoke.MethodType.methodType(int.class, parameters);
	}
	/**
	 * Cell 2 holds a call that takes one Object and returns void.
	 */
	private static void site$1(Object mapArg) {
		Linkage$ linked = Linkage$.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(2, null, e);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(mapArg); } catch(Throwable thrown) {
			throw Linkage$.<RuntimeException> pass(thrown); }
	}
	private static java.lang.invoke.MethodType type$2() {
		final Class<?>[] parameters = new Class<?>['\001'];
		parameters['\000'] = Object.class;
		return java.lang.invoke.MethodType.methodType(void.class, parameters);
	}
	/**
	 * Cell 3 holds a call that takes an Object and an int.
	 */
	private static void site$2(Object mapArg, int pos) {
		Linkage$ linked = Linkage$.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(3, null, e);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(mapArg, pos); } catch(Throwable thrown) {
			throw Linkage$.<RuntimeException> pass(thrown); }
	}
	private static java.lang.invoke.MethodType type$3() {
		final Class<?>[] parameters = new Class<?>['\002'];
		parameters['\000'] = Object.class;
		parameters['\001'] = int.class;
		return java.lang.invoke.MethodType.methodType(void.class, parameters);
	}
	/**
	 * Cell 4 holds a call that takes an Object and a boolean.
	 */
	private static void site$3(Object mapArg, boolean free) {
		Linkage$ linked = Linkage$.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(4, null, e);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(mapArg, free); } catch(Throwable thrown) {
			throw Linkage$.<RuntimeException> pass(thrown); }
	}
	private static java.lang.invoke.MethodType type$4() {
		final Class<?>[] parameters = new Class<?>['\002'];
		parameters['\000'] = Object.class;
		parameters['\001'] = boolean.class;
		return java.lang.invoke.MethodType.methodType(void.class, parameters);
	}

	// One lazily filled slot per call site, holding either the linked value or the linkage failure.
	private static final class Linkage$ {
		final Object value;
		final LinkageError error;
		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);
		/**
		 * Only the first entry stored at an index survives, and racing callers all get that entry
		 * back.
		 */
		static Linkage$ keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new Linkage$(value, error));
			return cells.get(index);
		}
		Object get() {
			if(error != null)
				throw error;
			return value;
		}
		/**
		 * Rejects a result that is not a CallSite or whose target type differs from arguments[2].
		 */
		static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
			try {
				final Object result = bootstrap.invokeWithArguments(arguments);
				if(!(result instanceof java.lang.invoke.CallSite))
					throw new ClassCastException();
				if(!((java.lang.invoke.CallSite) result).getTarget().type().equals(arguments[2]))
					throw new java.lang.invoke.WrongMethodTypeException();
				return result;
			} catch(Error e) {
				// Errors are rethrown as they are; other Throwables are wrapped in
				// BootstrapMethodError.
				throw e;
			} catch(Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}
		/**
		 * Checks that the bootstrap takes at least two parameters with a Lookup first, and casts
		 * its result to the class given in arguments[2].
		 */
		static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
			try {
				if(bootstrap.type().<Object> parameterCount() < 2 || bootstrap.type().<Object> parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return java.lang.invoke.MethodHandles.<Object> identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch(Error e) {
				throw e;
			} catch(Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}
		/**
		 * Returns a LinkageError cause directly; otherwise it maps the exception type, defaulting
		 * to IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException exception) {
			if(exception.getCause() instanceof LinkageError)
				return (LinkageError) exception.getCause();
			LinkageError result = new IncompatibleClassChangeError(exception.getMessage());
			if(exception instanceof IllegalAccessException)
				result = new IllegalAccessError(exception.getMessage());
			if(exception instanceof NoSuchMethodException)
				result = new NoSuchMethodError(exception.getMessage());
			if(exception instanceof NoSuchFieldException)
				result = new NoSuchFieldError(exception.getMessage());
			result.initCause(exception.getCause() == null ? exception : exception.getCause());
			return result;
		}
		/**
		 * Erasure makes the cast unchecked, so checked Throwables pass through unwrapped, and
		 * callers can write throw pass(...).
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw (T) throwable;
		}
	}
}
