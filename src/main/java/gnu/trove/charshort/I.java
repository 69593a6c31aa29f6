/*
 * Map.Entry for one pair produced by the H iterator. It holds the boxed key, the value it was
 * built with, and a current value. Reads return the stored fields. setValue replaces the current
 * value, then writes the pair back through a call site that receives the map reached through the
 * owning H, and returns that call's Short. equals and hashCode use the key and the current value,
 * with hashing done through two more call sites. Linked sites and bootstrap failures are cached in
 * four Linkage$.cells slots.
 */
package gnu.trove.charshort;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

class I implements Map.Entry {
	/**
	 * Current value; starts equal to a and changes only through a(Short).
	 */
	private Short d;
	/**
	 * Value given at construction; the methods shown here never read it after the constructor
	 * copies it into d.
	 */
	final Short a;
	final Byte b;
	/**
	 * Owning iterator, used only to reach the map for write-backs.
	 */
	final H c;

	I(H owner, Short initialShortValue, Byte key) {
		this.c = owner;
		this.a = initialShortValue;
		this.b = key;
		this.d = this.a;
	}

	@Override
	public boolean equals(Object o) {
		// Compares against the current value d, not a, so an entry stays equal to another entry
		// showing the same key and latest value; Objects.equals lets a null key or value match
		// null.
		return (o instanceof Map.Entry) && java.util.Objects.equals(((Map.Entry) o).getKey(), this.b) && java.util.Objects.equals(((Map.Entry) o).getValue(), this.d);
	}

	public Byte a() {
		return this.b;
	}

	public Short b() {
		return this.d;
	}

	@Override
	public int hashCode() {
		// Each part is hashed through its own call site and the two ints are added, so overflow
		// simply wraps.
		return site$0(this.b) + site$1(this.d);
	}

	/**
	 * d is updated before the write-back call, so if that call throws, this entry already reports
	 * the new value.
	 */
	public Short a(Short value) {
		this.d = value;
		// The owning map, the boxed key and the new value are passed as plain Objects to match
		// type$2 exactly for invokeExact.
		return site$2(c.a.a, this.b, value);
	}

	@Override
	public Object setValue(Object arg0) {
		// Any argument that is not a Short or null throws ClassCastException before anything
		// changes.
		return a((Short) arg0);
	}

	@Override
	public Object getValue() {
		return b();
	}

	@Override
	public Object getKey() {
		return a();
	}

	// Decodes a method reference from the call-site data and binds it to a constant call site.
	private static Object tE(MethodHandles.Lookup lookup, String name, MethodType type, String data) {
		// Same scheme as H's bootstrap: one attempt, a key from the first eight chars of name, a
		// mixing XOR pass, then chars[0] chooses a static or virtual lookup on the class named in
		// the data.
		int index = 0;
		Object result = null;
		int state = 0;
		Exception failure = null;
		while (state == 0) {
			MethodHandle handle;
			try {
				state = 2;
				int mixA = 0;
				int mixB = 0;
				int mixC = 0;
				int mixD = 0;
				int[] key = new int[4];
				char[] nameChars = name.toCharArray();
				key[0] = nameChars[1] << 16 | nameChars[0];
				key[1] = nameChars[3] << 16 | nameChars[2];
				key[2] = nameChars[5] << 16 | nameChars[4];
				key[3] = nameChars[7] << 16 | nameChars[6];
				char[] chars = data.toCharArray();
				int length = chars.length;
				for (int pos = 0; pos < length; pos++) {
					if (pos % 8 == 0) {
						for (int round = 0; round <= 47; round++) {
							mixB += mixA + (mixA << 6 ^ mixA >> 8) + (key[round % 4] + round);
							mixA += mixB + (mixB << 6 ^ mixB >> 8) + (key[round % 4] + round);
							mixD += mixC + (mixC << 6 ^ mixC >> 8) + (key[round % 4] + round);
							mixC += mixD + (mixD << 6 ^ mixD >> 8) + (key[round % 4] + round);
						}
					}
					switch (pos % 8) {
						case 0:
							chars[pos] = (char) (mixA >> 16 ^ chars[pos]);
							break;
						case 1:
							chars[pos] = (char) (mixB ^ chars[pos]);
							break;
						case 2:
							chars[pos] = (char) (mixC >> 16 ^ chars[pos]);
							break;
						case 3:
							chars[pos] = (char) (mixD ^ chars[pos]);
							break;
						case 4:
							chars[pos] = (char) (mixA >> 16 ^ chars[pos]);
							break;
						case 5:
							chars[pos] = (char) (mixB ^ chars[pos]);
							break;
						case 6:
							chars[pos] = (char) (mixC >> 16 ^ chars[pos]);
							break;
						case 7:
							chars[pos] = (char) (mixD ^ chars[pos]);
							break;
						default:
							break;
					}
				}
				Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
				MethodHandle found;
				switch (chars[0]) {
					case '\u00b8':
						found = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
								MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
								chars.length - (chars[1] + chars[chars[1] + 2] + 3)), I.class.getClassLoader()));
						break;
					default:
						found = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
								MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
								chars.length - (chars[1] + chars[chars[1] + 2] + 3)), I.class.getClassLoader()));
						break;
				}
				handle = found.asType(type);
			} catch (Exception e) {
				failure = e;
				continue;
			}
			return new ConstantCallSite(handle);
		}
		Exception cause = failure;
		throw new BootstrapMethodError();
	}

	/**
	 * Hashes one value through the call site in cell 0, linking it on first use and caching any
	 * linkage error for later calls.
	 */
	private static int site$0(Object value) {
		Linkage$ linked = Linkage$.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage$.keep(0,
						Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(0, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
		} catch (Throwable thrown) {
			throw Linkage$.<RuntimeException>pass(thrown);
		}
	}

	/**
	 * Cell 1 holds the bootstrap handle shared by all three sites; reflective lookup failures are
	 * turned into LinkageErrors before caching.
	 */
	private static MethodHandle handle$0() {
		Linkage$ linked = Linkage$.cells.get(1);
		if (linked == null) {
			try {
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				linked = Linkage$.keep(1, lookup.findStatic(I.class, "", type$0()), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(1, null, error);
			} catch (ReflectiveOperationException error) {
				linked = Linkage$.keep(1, null, Linkage$.failure(error));
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType type$0() {
		Class<?>[] parameters = {
				MethodHandles.Lookup.class, String.class,
				MethodType.class, String.class };
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * type$1 serves both hash sites: one Object in, an int out.
	 */
	private static MethodType type$1() {
		Class<?>[] parameters = {
				Object.class };
		return MethodType.methodType(int.class, parameters);
	}

	/**
	 * Same as site$0 but in cell 2, so the key and value hashes are linked and cached separately.
	 */
	private static int site$1(Object value) {
		Linkage$ linked = Linkage$.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage$.keep(2,
						Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(2, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
		} catch (Throwable thrown) {
			throw Linkage$.<RuntimeException>pass(thrown);
		}
	}

	/**
	 * Write-back site in cell 3; its Short result is what setValue returns.
	 */
	private static Short site$2(Object target, Object key, Object value) {
		Linkage$ linked = Linkage$.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage$.keep(3,
						Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(3, null, error);
			}
		}
		try {
			return (Short) ((CallSite) linked.get()).getTarget().invokeExact(target, key, value);
		} catch (Throwable thrown) {
			throw Linkage$.<RuntimeException>pass(thrown);
		}
	}

	private static MethodType type$2() {
		Class<?>[] parameters = { Object.class, Object.class, Object.class };
		return MethodType.methodType(Short.class, parameters);
	}

	private static final class Linkage$ {
		/**
		 * Four slots: two hash sites, the bootstrap handle and the write-back site.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(4);
		final Object value;
		final LinkageError error;

		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage$ keep(int cell, Object value, LinkageError error) {
			// Only the first store wins; a thread that loses the race takes the stored entry.
			cells.compareAndSet(cell, null, new Linkage$(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				// The requested type must match the target exactly, or linking fails with
				// WrongMethodTypeException.
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() >= 2
						&& bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
					return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
				}
				throw new BootstrapMethodError();
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * An existing LinkageError cause is returned directly; otherwise the most specific
		 * matching error wins, defaulting to IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				error = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(thrown.getMessage());
			}
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
