/*
 * Represents one map entry whose key is a Long and whose value is kept locally. setValue stores
 * the new value, then passes c.a.a, the key and the value to a lazily linked call site and returns
 * that call's result. Each site method links on first use through the bootstrap qO. Linkage$ keeps
 * the outcome, either the call site or the LinkageError, in a shared atomic slot, so every later
 * call on any thread reuses it.
 */
package gnu.trove.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class cV implements Map.Entry {
	/**
	 * Entry value; it starts as the same reference as the key object a and is replaced by
	 * setValue.
	 */
	private Object d;
	final Object a;
	final Long b;
	final cU c;

	cV(final cU _map, final Object _key, final Long _longKey) {
		c = _map;
		a = _key;
		b = _longKey;
		d = a;
	}

	@Override
	public boolean equals(final Object obj) {
		// Compares the other entry's key with b and its value with d using Objects.equals, so null
		// matches null.
		return obj instanceof Map.Entry
			&& java.util.Objects.equals(((Map.Entry)obj).getKey(), b)
			&& java.util.Objects.equals(((Map.Entry)obj).getValue(), d);
	}

	public Long a() {
		return b;
	}

	@Override
	public Object getValue() {
		return d;
	}

	@Override
	public int hashCode() {
		// Sums the int that the linked site$0 returns for b with the value's hash; int overflow
		// wraps, and a null value throws NullPointerException here.
		return site$0(b) + d.hashCode();
	}

	@Override
	public Object setValue(final Object value) {
		// The value is stored before the linked call, so getValue already returns it if site$1
		// throws; the value returned is the call's result, not the old value.
		this.d = value;
		return site$1(c.a.a, b, d);
	}

	@Override
	public Object getKey() {
		// Returns the Long b, not the Object key a.
		return a();
	}

	// Decrypts the call-site descriptor and binds the resolved method as a constant call site.
	private static Object qO(final MethodHandles.Lookup lookup, final String name, final MethodType type, final String text) {
		int index = 0;
		Object result = null;
		int state = 0;
		Exception lastError = null;
		while (state == 0) {
			MethodHandle target;
			try {
				// state is set before any step that can throw, so the body runs once: success
				// returns, and a caught exception leaves the loop for the BootstrapMethodError
				// below.
				state = 2;
				int v0 = 0;
				int v1 = 0;
				int v2 = 0;
				int v3 = 0;
				final int[] keys = new int[4];
				final char[] nameChars = name.toCharArray();
				// Each key word packs two chars of name, the second in the high 16 bits, so name
				// needs at least eight chars.
				keys[0] = nameChars[1] << 16 | nameChars[0];
				keys[1] = nameChars[3] << 16 | nameChars[2];
				keys[2] = nameChars[5] << 16 | nameChars[4];
				keys[3] = nameChars[7] << 16 | nameChars[6];
				final char[] chars = text.toCharArray();
				final int length = chars.length;
				for (int i = 0; i < length; i++) {
					if (i % 8 == 0) {
						// Every eight chars the four state words go through 48 more mixing rounds;
						// they are never reset, so each block depends on all earlier ones.
						for (int round = 0; round <= 47; round++) {
							v1 += v0 + (v0 << 6 ^ v0 >> 8) + (keys[round % 4] + round);
							v0 += v1 + (v1 << 6 ^ v1 >> 8) + (keys[round % 4] + round);
							v3 += v2 + (v2 << 6 ^ v2 >> 8) + (keys[round % 4] + round);
							v2 += v3 + (v3 << 6 ^ v3 >> 8) + (keys[round % 4] + round);
						}
					}
					// Even positions take the high 16 bits of v0 or v2, odd ones the low 16 bits
					// of v1 or v3 through the char cast.
					switch (i % 8) {
						case 0: chars[i] = (char) (v0 >> 16 ^ chars[i]); break;
						case 1: chars[i] = (char) (v1 ^ chars[i]); break;
						case 2: chars[i] = (char) (v2 >> 16 ^ chars[i]); break;
						case 3: chars[i] = (char) (v3 ^ chars[i]); break;
						case 4: chars[i] = (char) (v0 >> 16 ^ chars[i]); break;
						case 5: chars[i] = (char) (v1 ^ chars[i]); break;
						case 6: chars[i] = (char) (v2 >> 16 ^ chars[i]); break;
						case 7: chars[i] = (char) (v3 ^ chars[i]); break;
						default: break;
					}
				}
				// Decoded layout: chars[0] picks the lookup kind, chars[1] is the class-name
				// length n with the name starting at 2, chars[n+2] is the method-name length m
				// with the name at n+3, and the rest from n+m+3 is the descriptor; for n=5 and m=3
				// the descriptor starts at index 11.
				final Class<?> klass = Class.forName(new String(chars, 2, chars[1]));
				MethodHandle found;
				switch (chars[0]) {
					case '\u00b8':
						found = lookup.findStatic(klass, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
							chars.length - (chars[1] + chars[chars[1] + 2] + 3)), cV.class.getClassLoader()));
						break;
					default:
						found = lookup.findVirtual(klass, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
							chars.length - (chars[1] + chars[chars[1] + 2] + 3)), cV.class.getClassLoader()));
						break;
				}
				target = found.asType(type);
			} catch (final Exception cause) {
				lastError = cause;
				continue;
			}
			return new ConstantCallSite(target);
		}
		final Exception lastCause = lastError;
		throw new BootstrapMethodError();
	}

	private static int site$0(final Object arg0) {
		Linkage$ linked = Linkage$.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage$.keep(0,
					Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
					""),
					null);
			} catch (final LinkageError error) {
				linked = Linkage$.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the exact (Object)int shape of type$1; a cached LinkageError is
			// rethrown by get(), and anything the target throws passes through unwrapped.
			return (int)((CallSite)linked.get()).getTarget().invokeExact(arg0);
		} catch (final Throwable thrown) { throw Linkage$.pass(thrown); }
	}

	private static MethodHandle handle$0() {
		Linkage$ linked = Linkage$.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(cV.class, "", type$0()), null);
			} catch (final ReflectiveOperationException error) {
				linked = Linkage$.keep(1, null, Linkage$.failure(error));
			} catch (final LinkageError error) {
				linked = Linkage$.keep(1, null, error);
			}
		}
		return (MethodHandle)linked.get();
	}

	private static MethodType type$0() {
		return MethodType.methodType(Object.class,
			new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
	}

	private static MethodType type$1() {
		return MethodType.methodType(int.class,
			new Class<?>[] { Object.class });
	}

	private static Object site$1(final Object arg0, final Object arg1, final Object arg2) {
		Linkage$ linked = Linkage$.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage$.keep(2,
					Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
					""),
					null);
			} catch (final LinkageError error) {
				linked = Linkage$.keep(2, null, error);
			}
		}
		try {
			return (Object)((CallSite)linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
		} catch (final Throwable thrown) { throw Linkage$.pass(thrown); }
	}

	private static MethodType type$2() {
		return MethodType.methodType(Object.class,
			new Class<?>[] { Object.class, Object.class, Object.class });
	}

	private static final class Linkage$ {
		/**
		 * Slot 0 holds site$0's call site, slot 1 the bootstrap handle and slot 2 site$1's call
		 * site.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;

		Linkage$(final Object v, final LinkageError e) { value = v; error = e; }

		static Linkage$ keep(final int cell, final Object value, final LinkageError error) {
			// Only the first outcome stored in a slot survives; reading it back makes racing
			// threads agree on that winner.
			cells.compareAndSet(cell, null, new Linkage$(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) throw error;
			return value;
		}

		static Object site(final MethodHandle bootstrap, final Object... arguments) {
			try {
				final Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) throw new ClassCastException();
				// arguments[2] is the requested MethodType, so the bootstrap must return a
				// CallSite whose target has exactly that type.
				if (!((CallSite)made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
				return made;
			} catch (final Error e) { throw e; } catch (final Throwable x) { throw new BootstrapMethodError(x); }
		}

		static Object constant(final MethodHandle bootstrap, final Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (final Error e) { throw e; } catch (final Throwable x) { throw new BootstrapMethodError(x); }
		}

		static LinkageError failure(final ReflectiveOperationException roe) {
			// An existing LinkageError cause is returned as is; otherwise the matching error type
			// is built, defaulting to IncompatibleClassChangeError, with the cause or the
			// exception itself attached.
			if (roe.getCause() instanceof LinkageError) return (LinkageError)roe.getCause();
			LinkageError ie;
			ie = new IncompatibleClassChangeError(roe.getMessage());
			if (roe instanceof IllegalAccessException) ie = new IllegalAccessError(roe.getMessage());
			if (roe instanceof NoSuchMethodException) ie = new NoSuchMethodError(roe.getMessage());
			if (roe instanceof NoSuchFieldException) ie = new NoSuchFieldError(roe.getMessage());
			ie.initCause((roe.getCause() == null) ? (Throwable)roe : roe.getCause());
			return ie;
		}

		/**
		 * Rethrows any throwable unchecked through an erased generic cast; the RuntimeException
		 * return type lets callers write throw pass(x).
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(final Throwable x) throws T { throw (T)x; }
	}
}
