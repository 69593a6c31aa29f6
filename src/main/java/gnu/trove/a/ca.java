/*
 * Presents a primitive int-to-int map, held in field b, as a java.util.Map with Integer keys and
 * values, and serializes it as one version byte followed by that backing map. Each operation
 * unboxes its arguments through c or d, calls the backing map, and boxes results through b(int). A
 * null key is sent as b.a(), a null value as b.b(), and a result equal to b.b() is returned as
 * null. The conversion helpers each run through a call site that is linked on first use by the KL
 * bootstrap and cached in Linkage$.cells.
 */
package gnu.trove.a;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ca extends AbstractMap implements Externalizable, Cloneable, Map {

	static final long a = 1L;

	protected gnu.trove.f.K b;

	/**
	 * Leaves the backing map null; readExternal assigns it, so this constructor only suits
	 * deserialization.
	 */
	public ca () {
		super();
	}

	public ca (final gnu.trove.f.K map) {
		super();
		this.b = map;
	}

	public gnu.trove.f.K a () {
		return b;
	}

	@Override
	public Object remove (final Object key) {
		return b(key);
	}

	/**
	 * A non-Integer key cannot be stored, so it returns null without touching the backing map.
	 */
	public Integer b (final Object key) {
		int k, rv;
		if (key != null) {
			if (!(key instanceof Integer)) {
				return null;
			}
			k = c(key);
		} else {
			k = b.a();
		}
		if ((rv = b.o_(k)) == b.b()) {
			return null;
		}
		// This b(rv) is the int overload that boxes through call site 2, not this method or the
		// field b.
		return b(rv);
	}

	@Override
	public Object put (final Object key, final Object value) {
		// A key or value of another type fails here with ClassCastException rather than being
		// ignored, unlike get and remove.
		return a((Integer) key, (Integer) value);
	}

	public Integer a (final Integer key, final Integer value) {
		int k, v;

		if (key == null) {
			k = b.a();
		} else {
			k = c(key);
		}

		// A null value is stored as b.b(), so a later get for that key reads back null, the same
		// as a missing key.
		if (value == null) {
			v = b.b();
		} else {
			v = d(value);
		}
		int rv = b.a_(k, v);
		if (rv == b.b()) {
			return null;
		}
		return b(rv);
	}

	@Override
	public Object get (final Object key) {
		return a(key);
	}

	public Integer a (final Object key) {
		int k, rv;

		if (key != null) {
			if (!(key instanceof Integer)) {
				return null;
			}
			k = c(key);
		} else {
			k = b.a();
		}

		if ((rv = b.n_(k)) == b.b()) {
			return null;
		}
		return b(rv);
	}

	@Override
	public void clear () {
		b.clear();
	}

	@Override
	public Set<Map.Entry<Integer, Integer>> entrySet () {
		return new cb(this);
	}

	@Override
	public boolean containsValue (final Object value) {
		// The instanceof test runs first, so d's Integer cast is reached only for Integer values.
		return value instanceof Integer && b.b(d(value));
	}

	@Override
	public boolean containsKey (final Object key) {
		int k;
		if (key == null) {
			k = b.a();
		} else if (key instanceof Integer) {
			k = c(key);
		} else {
			return false;
		}
		return b.a(k);
	}

	@Override
	public int size () {
		return b.size();
	}

	@Override
	public boolean isEmpty () {
		return size() == 0;
	}

	@Override
	@SuppressWarnings({"rawtypes", "unchecked"})
	public void putAll (final Map map) {
		Iterator iter = map.entrySet().iterator();
		int remaining = map.size();
		// Counts down by map.size() instead of calling hasNext, so exactly that many entries are
		// copied.
		while (remaining-- > 0) {
			final Map.Entry entry = (Map.Entry)iter.next();
			a((Integer)entry.getKey(), (Integer)entry.getValue());
		}
	}

	protected Integer a (final int k) {
		return site$0(k);
	}

	protected int c (final Object o) {
		return site$1((Integer)o);
	}

	protected Integer b (final int k) {
		return site$2(k);
	}

	protected int d (final Object o) {
		return site$3((Integer)o);
	}

	/**
	 * Must mirror writeExternal: it skips the single byte written there, then reads the map
	 * object.
	 */
	@Override
	public void readExternal (final ObjectInput s) throws IOException, ClassNotFoundException {
		// version byte
		s.readByte();
		b = (gnu.trove.f.K)s.readObject();
	}

	@Override
	public void writeExternal (final ObjectOutput s) throws IOException {
		s.writeByte(0);
		s.writeObject(b);
	}

	// Bootstrap for the call sites below: decodes the target's class, name and descriptor and binds it
	private static Object KL (final MethodHandles.Lookup lookup, final String name, final MethodType type, final String encoded) {
		// The encoded string is deciphered in place and then read as a layout. data[0] selects
		// findStatic or findVirtual, data[1] is the owner class name length n, data[n+2] is the
		// method name length m, and the descriptor runs from n+m+3 to the end. For example, with
		// n=5 and m=3, the owner is chars 2 to 6, the name is chars 8 to 10, and the descriptor
		// starts at 11.
		int i = 0;
		Object o = null;
		int state = 0;
		Exception fault = null;

		while (state == 0) {
			MethodHandle handle;
			try {
				// Setting state before the work means an exception ends the loop after one attempt
				// and falls through to the BootstrapMethodError below.
				state = 2;
				int mixA = 0;
				int mixB = 0;
				int mixC = 0;
				int mixD = 0;
				int[] key = new int[4];
				char[] keyChars = name.toCharArray();
				// Requires name to have at least eight chars; each key word packs two chars, with
				// the higher-indexed char in the upper 16 bits.
				key[0] = keyChars[1] << 16 | keyChars[0];
				key[1] = keyChars[3] << 16 | keyChars[2];
				key[2] = keyChars[5] << 16 | keyChars[4];
				key[3] = keyChars[7] << 16 | keyChars[6];
				char[] data = encoded.toCharArray();
				int length = data.length;
				for (int index = 0; index < length; index++) {
					// The four mix words are advanced by 48 more rounds at every eighth char, so
					// each group of eight chars gets fresh values.
					if (index % 8 == 0) {
						for (int round = 0; round <= 47; round++) {
							mixB += mixA + (mixA << 6 ^ mixA >> 8) + (key[round % 4] + round);
							mixA += mixB + (mixB << 6 ^ mixB >> 8) + (key[round % 4] + round);
							mixD += mixC + (mixC << 6 ^ mixC >> 8) + (key[round % 4] + round);
							mixC += mixD + (mixD << 6 ^ mixD >> 8) + (key[round % 4] + round);
						}
					}
					switch (index % 8) {
						case 0:
						case 4:
							data[index] ^= mixA >> 16;
							break;
						case 1:
						case 5:
							data[index] ^= mixB;
							break;
						case 2:
						case 6:
							data[index] ^= mixC >> 16;
							break;
						case 3:
						case 7:
							data[index] ^= mixD;
							break;
						default:
							break;
					}
				}

				Class owner = Class.forName(new String(data, 2, data[1]));
				MethodHandle target;
				switch (data[0]) {
					// invokestatic opcode
					case '\u00b8':
						target = lookup.findStatic(
								owner,
								new String(data, data[1] + 3, data[data[1] + 2]),
								MethodType.fromMethodDescriptorString(
									new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)),
									ca.class.getClassLoader()
								)
							);
						break;
					default:
						target = lookup.findVirtual(
								owner,
								new String(data, data[1] + 3, data[data[1] + 2]),
								MethodType.fromMethodDescriptorString(
									new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)),
									ca.class.getClassLoader()
								)
							);
						break;
				}
				// asType adapts the found handle to the call site's declared type, so
				// Linkage$.site's later type equality check holds.
				handle = target.asType(type);
			} catch (Exception ex) {
				fault = ex;
				continue;
			}
			return new ConstantCallSite(handle);
		}

		Exception lastFault = fault;
		throw new BootstrapMethodError();
	}

	private static Integer site$0 (int arg) {
		// Cell 0 is filled once; a linkage failure is cached too, so later calls rethrow the same
		// error from get.
		Linkage$ linked = Linkage$.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage$.keep(
						0,
						Linkage$.site(
							handle$0(),
							MethodHandles.lookup(),
							"",
							type$1(),
							""),
						null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the call's exact static type, (int)Integer, which equals type$1
			// and is checked by Linkage$.site.
			return (Integer)((CallSite)linked.get()).getTarget().invokeExact(arg);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodHandle handle$0 () {
		Linkage$ linked = Linkage$.cells.get(1);
		if (linked == null) {
			try {
				// Cell 1 holds the bootstrap handle that all four call sites share; reflective
				// failures are converted to LinkageError so they can be cached.
				linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(
								ca.class,
								"",
								type$0()),
						null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage$.keep(
						1,
						null,
						Linkage$.failure(error));
			} catch (LinkageError error) {
				linked = Linkage$.keep(
						1,
						null,
						error);
			}
		}
		return (MethodHandle)linked.get();
	}

	/**
	 * Matches KL's parameter list: lookup, name, call site type and encoded string, returning
	 * Object.
	 */
	private static MethodType type$0 () {
		return MethodType.methodType(
				Object.class,
				new Class<?>[] {
					MethodHandles.Lookup.class,
					String.class,
					MethodType.class,
					String.class});
	}

	private static MethodType type$1 () {
		return MethodType.methodType(
				Integer.class,
				new Class<?>[] {
					int.class});
	}

	private static int site$1 (Object arg) {
		Linkage$ linked = Linkage$.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage$.keep(
						2,
						Linkage$.site(
							handle$0(),
							MethodHandles.lookup(),
							"",
							type$2(),
							""),
						null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(2, null, error);
			}
		}
		try {
			return (int)((CallSite)linked.get()).getTarget().invokeExact(arg);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType type$2 () {
		return MethodType.methodType(
				int.class,
				new Class<?>[] {
					Object.class});
	}

	private static Integer site$2 (int arg) {
		Linkage$ linked = Linkage$.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage$.keep(
						3,
						Linkage$.site(
							handle$0(),
							MethodHandles.lookup(),
							"",
							type$1(),
							""),
						null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(3, null, error);
			}
		}
		try {
			return (Integer)((CallSite)linked.get()).getTarget().invokeExact(arg);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static int site$3 (Object arg) {
		Linkage$ linked = Linkage$.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage$.keep(
						4,
						Linkage$.site(
							handle$0(),
							MethodHandles.lookup(),
							"",
							type$2(),
							""),
						null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(4, null, error);
			}
		}
		try {
			return (int)((CallSite)linked.get()).getTarget().invokeExact(arg);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private final static class Linkage$ {

		/**
		 * Five slots: 0, 2, 3 and 4 hold the call sites of site$0 to site$3, and 1 holds the
		 * bootstrap handle.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(
				5
			);

		final Object value;

		final LinkageError error;

		Linkage$ (Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage$ keep (int cell,
							  Object value,
							  LinkageError error) {
			// Only the first writer for a slot wins; a racing thread discards its own result and
			// returns the stored one, so every caller sees the same link.
			cells.compareAndSet(
				cell,
				null,
				new Linkage$(value, error)
			);
			return cells.get(cell);
		}

		/**
		 * Rethrows the cached LinkageError on every call, so a failed link stays failed.
		 */
		Object get () {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site (MethodHandle method,
							Object... args) {
			try {
				Object callSite = method.invokeWithArguments(args);
				if (!(callSite instanceof CallSite)) {
					throw new ClassCastException();
				}
				// args[2] is the requested MethodType; a site whose target has another type is
				// rejected before it is cached.
				if (!(((CallSite)callSite)
					.getTarget()
					.type()
					.equals(args[2]))) {
					throw new WrongMethodTypeException();
				}
				return callSite;
			} catch (Error ex) {
				throw ex;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		static Object constant (MethodHandle method,
								Object... args) {
			try {
				// Requires a bootstrap whose first parameter is a Lookup and that takes at least
				// two parameters; the result is passed through identity on the type in args[2].
				if ((method.type().parameterCount() < 2) || !(method
					.type()
					.parameterType(
						0) == MethodHandles.Lookup.class)) {
					throw new BootstrapMethodError();
				}
				return MethodHandles
					.identity((Class<?>)args[2])
					.invoke(method.invokeWithArguments(args));
			} catch (Error ex) {
				throw ex;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * Keeps an existing LinkageError cause as is; otherwise the most specific match wins,
		 * since each later instanceof test overwrites the error picked before it.
		 */
		static LinkageError failure (ReflectiveOperationException ex) {
			if (ex.getCause() instanceof LinkageError) {
				return (LinkageError)ex.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(ex
				.getMessage());
			if (ex instanceof IllegalAccessException) {
				error = new IllegalAccessError(ex.getMessage());
			}
			if (ex instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(ex.getMessage());
			}
			if (ex instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(ex.getMessage());
			}
			error.initCause(ex.getCause() == null ? ex : ex.getCause());
			return error;
		}

		/**
		 * Rethrows any Throwable, checked ones included, without wrapping, because the unchecked
		 * cast to T is erased; the RuntimeException return type lets callers write throw
		 * pass(...).
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass (Throwable throwable)
				throws T {
			throw (T)throwable;
		}

	}

}
