/*
 * Presents the object in field b as a java.util.Map with Character keys and Float values, so each
 * Map call passes through to a call on b. A null key becomes b.a() and a null value becomes b.b().
 * Any result equal to b.b() comes back as null. Boxing and unboxing go through four helpers, each
 * of which runs a call site linked on first use and kept in a Linkage$ cell. Serialization writes
 * one byte and then b, and readExternal reads them back in the same order.
 */
package gnu.trove.a;

import gnu.trove.f.l;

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

public class V extends AbstractMap implements Externalizable, Cloneable, Map {
	static final long a = 1L;
	/**
	 * Each map method dereferences this field, so it must be set, by the one-argument constructor,
	 * direct assignment or readExternal, before the map is used.
	 */
	public l b;

	public V() {
	}
	public V(l b) {
		this.b = b;
	}
	public l a() {
		return b;
	}
	/**
	 * Returns the previous value, or null when b.a(k, v) returns the b.b() value, so a stored
	 * value equal to b.b() cannot be told apart from an absent one.
	 */
	public Float a(Character key, Float value) {
		char k;
		float v, retval;
		if(key == null) {
			k = b.a();
		} else {
			k = c(key);
		}
		if(value == null) {
			v = b.b();
		} else {
			v = d(value);
		}
		retval = b.a(k, v);
		if(retval == b.b()) return null;
		return a(retval);
	}
	/**
	 * A non-Character key returns null without consulting b. A null key is looked up under b.a(),
	 * the same key that put uses for null.
	 */
	public Float a(Object key) {
		char k;
		if (key != null) {
			if(!(key instanceof Character)) return null;
			k = c(key);
		} else {
			k = b.a();
		}
		float v = b.b(k);
		if(v == b.b()) return null;
		return a(v);
	}
	public void clear() {
		b.clear();
	}
	public Float b(Object key) {
		char k;
		if (key != null) {
			if(!(key instanceof Character)) return null;
			k = c(key);
		} else {
			k = b.a();
		}
		// Removal uses the same key mapping as get, so remove(null) removes the entry stored by
		// put(null, v).
		float retval = b.m_(k);
		if(retval == b.b()) return null;
		return a(retval);
	}
	public Set<Map.Entry<Character, Float>> entrySet() {
		return new W(this);
	}
	/**
	 * A null or non-Float argument gives false, because instanceof fails on it. Unlike put, null
	 * is not turned into b.b() here.
	 */
	public boolean containsValue(Object value) {
		return value instanceof Float && b.a(d(value));
	}
	public boolean containsKey(Object key) {
		// A null key is checked under b.a(), which keeps containsKey consistent with put(null, v).
		if(key == null) return b.n_(b.a());
		return key instanceof Character && b.n_(c(key));
	}
	public int size() {
		return b.size();
	}
	public boolean isEmpty() {
		return size() == 0;
	}
	public void putAll(Map t) {
		Iterator e = t.entrySet().iterator();
		// The loop counts down from t.size() instead of calling hasNext, and each key and value is
		// cast, so an entry of another type throws ClassCastException partway through.
		for(int i = t.size(); i-- > 0;) {
			Entry entry = (Entry)e.next();
			a((Character)entry.getKey(), (Float)entry.getValue());
		}
	}
	protected Character a(char k) {
		return site$0(k);
	}
	protected char c(Object key) {
		return site$1((Character)key);
	}
	protected Float a(float v) {
		return site$2(v);
	}
	protected float d(Object value) {
		return site$3((Float)value);
	}
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Discards the byte that writeExternal writes before b. The reads must stay in this order.
		in.readByte();
		b = (l)in.readObject();
	}
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(0);
		out.writeObject(b);
	}
	public Object remove(Object o) {
		return b(o);
	}
	public Object put(Object k, Object v) {
		// Non-Character keys or non-Float values throw ClassCastException here, before b is
		// touched.
		return a((Character)k, (Float)v);
	}
	public Object get(Object o) {
		return a(o);
	}

	// Decodes owner class, member name and descriptor from the encoded string and links a constant call site
	private static Object Rv(
			final java.lang.invoke.MethodHandles.Lookup caller,
			final String invokedName,
			final java.lang.invoke.MethodType invokedType,
			final String encoded
	) {
		// The loop body runs once, because state_0 is set to 1 before any work. Any exception is
		// kept and then turned into a BootstrapMethodError with no cause.
		int k0_0 = 0, k1_0 = 0, k2_0 = 0, k3_0 = 0, state_0 = 0, i_0 = 0, limit_0 = 0, xor_0 = 0;
		Throwable error_0 = null;
		Object retval_0 = null;
		int[] keys_0 = new int[4];
		char[] namearray_0, chars_0, decoded_0;

		while(state_0 == 0) {
			try {
				state_0 = 1;
				namearray_0 = invokedName.toCharArray();
				// Packs the first eight chars of the name into four ints, so a name shorter than
				// eight chars throws here and fails the bootstrap.
				keys_0[0] = namearray_0[1] << 16 | namearray_0[0];
				keys_0[1] = namearray_0[3] << 16 | namearray_0[2];
				keys_0[2] = namearray_0[5] << 16 | namearray_0[4];
				keys_0[3] = namearray_0[7] << 16 | namearray_0[6];
				chars_0 = encoded.toCharArray();
				decoded_0 = chars_0;
				for(limit_0 = chars_0.length, i_0 = 0; i_0 < limit_0; i_0++) {
					// At positions 0, 8, 16 and so on, the four accumulators are advanced through
					// 48 rounds. Even positions then use the upper halves of k0 or k2, and odd
					// positions use k1 or k3. Only the low 16 bits take effect, since the XOR
					// result is stored back into a char.
					switch(i_0 % 8) {
						case 0:
							for(int j = 0; j <= 47; j++) {
								k1_0 += k0_0 + (k0_0 << 6 ^ k0_0 >> 8) + (keys_0[j % 4] + j);
								k0_0 += k1_0 + (k1_0 << 6 ^ k1_0 >> 8) + (keys_0[j % 4] + j);
								k3_0 += k2_0 + (k2_0 << 6 ^ k2_0 >> 8) + (keys_0[j % 4] + j);
								k2_0 += k3_0 + (k3_0 << 6 ^ k3_0 >> 8) + (keys_0[j % 4] + j);
							}
							xor_0 = k0_0 >> 16;
							break;
						case 1:
							xor_0 = k1_0;
							break;
						case 2:
							xor_0 = k2_0 >> 16;
							break;
						case 3:
							xor_0 = k3_0;
							break;
						case 4:
							xor_0 = k0_0 >> 16;
							break;
						case 5:
							xor_0 = k1_0;
							break;
						case 6:
							xor_0 = k2_0 >> 16;
							break;
						case 7:
							xor_0 = k3_0;
							break;
					}
					decoded_0[i_0] ^= xor_0;
				}
				// After XOR, char 0 chooses between a static and a virtual lookup, and char 1
				// gives the length of the class name that starts at index 2. For example, with a
				// length of 5, the class name is at indices 2–6 and index 7 holds the member-name
				// length, so the member name starts at 8. The descriptor takes the rest.
				Class cl = Class.forName(new String(decoded_0, 2, decoded_0[1]));
				MethodHandle mh;
				switch(decoded_0[0]) {
					case '\u00b8':
						mh = caller.findStatic(cl,
								new String(decoded_0, decoded_0[1] + 3, decoded_0[decoded_0[1] + 2]),
								MethodType.fromMethodDescriptorString(
										new String(decoded_0, decoded_0[1] + decoded_0[decoded_0[1] + 2] + 3,
														   decoded_0.length - (decoded_0[1] + decoded_0[decoded_0[1] + 2] + 3)),
										V.class.getClassLoader()));
						break;
					default:
						mh = caller.findVirtual(cl,
								new String(decoded_0, decoded_0[1] + 3, decoded_0[decoded_0[1] + 2]),
								MethodType.fromMethodDescriptorString(
										new String(decoded_0, decoded_0[1] + decoded_0[decoded_0[1] + 2] + 3,
														   decoded_0.length - (decoded_0[1] + decoded_0[decoded_0[1] + 2] + 3)),
										V.class.getClassLoader()));
						break;
				}
				// asType adapts the handle to the requested call type, so the site matches the
				// exact type that invokeExact needs.
				retval_0 = new ConstantCallSite(mh.asType(invokedType));
			} catch(Exception t) {
				error_0 = t;
			}
		}
		if(error_0 != null)
			throw new BootstrapMethodError();
		else
			return retval_0;
	}

	private static Character site$0(final char k) {
		// Cell 0 holds either the linked CallSite or the LinkageError from linking it, so a failed
		// link fails again on every later call.
		Linkage$ linked = Linkage$.cells.get(0);
		if(linked == null) {
			try {
				linked = Linkage$.keep(0,
						Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""),
						null);
			} catch(LinkageError e) {
				linked = Linkage$.keep(0, null, e);
			}
		}
		Character retval_0;
		try {
			// invokeExact needs the static type Character(char), which matches type$1, so the cast
			// to Character and the char argument must stay as written.
			retval_0 = (Character)((CallSite)linked.get()).getTarget().invokeExact(k);
		} catch(RuntimeException e) {
			throw e;
		} catch(Error e) {
			throw e;
		} catch(Throwable t) {
			// Checked throwables from the target are rethrown without being wrapped.
			throw Linkage$.pass(t);
		}
		return retval_0;
	}
	private static MethodHandle handle$0() {
		// Cell 1 holds the bootstrap handle, which all four sites share. Its type$0 signature
		// matches the parameters of Rv.
		Linkage$ linked = Linkage$.cells.get(1);
		if(linked == null) {
			try {
				linked = Linkage$.keep(1, MethodHandles
					.lookup()
					.findStatic(V.class, "",
						type$0()), null);
			} catch(ReflectiveOperationException e) {
				// A reflective lookup failure is stored as a LinkageError so that get() can
				// rethrow it.
				linked = Linkage$.keep(1, null, Linkage$.failure(e));
			} catch(LinkageError e) {
				linked = Linkage$.keep(1, null, e);
			}
		}
		return (MethodHandle)linked.get();
	}
	private static MethodType type$0() {
		return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class,
				String.class);
	}
	private static MethodType type$1() {
		return MethodType.methodType(Character.class, char.class);
	}

	private static char site$1(final Object key) {
		// This is the same linking pattern as site$0, using cell 2 and type char(Object).
		Linkage$ linked = Linkage$.cells.get(2);
		if(linked == null) {
			try {
				linked = Linkage$.keep(2,
						Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""),
						null);
			} catch(LinkageError e) {
				linked = Linkage$.keep(2, null, e);
			}
		}
		char retval_0;
		try {
			retval_0 = (char)((CallSite)linked.get()).getTarget().invokeExact(key);
		} catch(RuntimeException e) {
			throw e;
		} catch(Error e) {
			throw e;
		} catch(Throwable t) {
			throw Linkage$.pass(t);
		}
		return retval_0;
	}
	private static MethodType type$2() {
		return MethodType.methodType(char.class, Object.class);
	}

	private static Float site$2(final float v) {
		// This is the same linking pattern, using cell 3 and type Float(float).
		Linkage$ linked = Linkage$.cells.get(3);
		if(linked == null) {
			try {
				linked = Linkage$.keep(3,
						Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""),
						null);
			} catch(LinkageError e) {
				linked = Linkage$.keep(3, null, e);
			}
		}
		Float retval_0;
		try {
			retval_0 = (Float)((CallSite)linked.get()).getTarget().invokeExact(v);
		} catch(RuntimeException e) {
			throw e;
		} catch(Error e) {
			throw e;
		} catch(Throwable t) {
			throw Linkage$.pass(t);
		}
		return retval_0;
	}
	private static MethodType type$3() {
		return MethodType.methodType(Float.class, float.class);
	}

	private static float site$3(final Object value) {
		// This is the same linking pattern, using cell 4 and type float(Object). The five cells
		// cover indices 0 to 4.
		Linkage$ linked = Linkage$.cells.get(4);
		if(linked == null) {
			try {
				linked = Linkage$.keep(4,
						Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""),
						null);
			} catch(LinkageError e) {
				linked = Linkage$.keep(4, null, e);
			}
		}
		float retval_0;
		try {
			retval_0 = (float)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch(RuntimeException e) {
			throw e;
		} catch(Error e) {
			throw e;
		} catch(Throwable t) {
			throw Linkage$.pass(t);
		}
		return retval_0;
	}
	private static MethodType type$4() {
		return MethodType.methodType(float.class, Object.class);
	}

	// Lazily linked call sites and handles; the first stored value or linkage error wins
	@SuppressWarnings({"ThrowableInstanceNeverThrown", "InstantiatingObjectToGetClassObject", "unchecked"})
	private static final class Linkage$ {
		final static AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);

		final Object value;
		final LinkageError error;

		static Linkage$ keep(final int cell, final Object value, final LinkageError error) {
			// When two threads link at once, the loser's new object is dropped and both return the
			// value held in the cell.
			cells.compareAndSet(cell, null, new Linkage$(value, error));
			return cells.get(cell);
		}

		Object get() {
			if(error != null) throw error;
			return value;
		}
		Linkage$(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}
		static Object site(final MethodHandle bootstrap, final Object... args) {
			try {
				Object site = bootstrap.invokeWithArguments(args);

				if(!(site instanceof CallSite)) throw new ClassCastException();

				// args[2] is the requested MethodType, so a site whose target has a different type
				// is rejected before it is cached.
				if(!((CallSite)site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return site;
			} catch(final Error e) {
				throw e;
			} catch(final Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		static Object constant(final MethodHandle bootstrap,
											   final Object... args) {
			try {
				if(bootstrap.type().parameterCount() < 2 ||
						bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch(final Error e) {
				throw e;
			} catch(final Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		// The unchecked cast lets a checked throwable escape with no throws clause. The
		// RuntimeException return type allows callers to write throw pass(t).
		static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
			throw (T)t;
		}
		static LinkageError failure(final ReflectiveOperationException e) {
			// A LinkageError cause is returned unchanged. Otherwise the exception type picks the
			// error subclass, with IncompatibleClassChangeError for any other kind.
			if(e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();

			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if(e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
			if(e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
			if(e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}
	}
}
