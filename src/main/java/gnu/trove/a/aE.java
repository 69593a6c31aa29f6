/*
 * Adapts a primitive map from double keys to float values, held in b, to the java.util.Map
 * interface by boxing and unboxing on each call. Gets, puts, removals and key checks turn a null
 * key into the delegate's no-entry key b.a(), and put stores a null value as the no-entry value
 * b.b(). A delegate result equal to b.b() is reported as null. Boxing and unboxing go through four
 * static helpers, each of which links a call site through bootstrap on first use and caches it, or
 * its linkage error, in one slot of Linkage.cells. Serialization writes a version byte and then
 * the delegate.
 */
package gnu.trove.a;

import gnu.trove.f.t;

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

/**
 * Boxing <code>Map</code> view of a primitive map with double keys and float values.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class aE extends AbstractMap implements
Externalizable, Cloneable, Map {
    static final long a = 1L;

	/** This is the delegate object of primitives */
	public t b;

	/**
	 * Create a boxing <code>aE</code> instance with no backing
	 * primitive map.
	 */
	public aE() {
		// Leaves b null. Externalizable needs a public no-argument constructor, and readExternal
		// then supplies the delegate.
		super();
	}

	/**
	 * Create a boxing <code>aE</code> instance with the
	 * specified primitive map as a backing map.
	 */
	public aE(final t b) {
		super();
		this.b = b;
	}

	/**
	 * Return the backing <code>t</code> instance used by this
	 * <code>aE</code> instance.
	 *
	 * @return the backing map implementation
	 */
	public t a() {
		return this.b;
	}

	/**
	 * Associates the value with the key; null keys and values are stored as the
	 * backing map's no-entry key and value.
	 *
	 * @return the previous value, or null if there was none
	 */
	public Float a(final Double key, final Float value) {
		final double k;
		if (key == null) {
			k = b.a();
		} else {
			k = c(key);
		}
		final float v;
		if (value == null) {
			v = b.b();
		} else {
			v = d(value);
		}
		float r;
		r = b.a(k, v);
		// The delegate reports "no previous mapping" with the no-entry value. So if the key
		// previously held a value equal to b.b(), this also returns null, as though nothing was
		// replaced.
		if (r != b.b()) {
			return a(r);
		}

		return null;
	}

	/**
	 * Get the value currently associated with <tt>key</tt>, or null
	 * if no value is currently associated with <tt>key</tt>
	 *
	 * @param key a <code>Object</code> value
	 * @return the value of <tt>key</tt> in a <code>Float</code> value
	 */
	public Float a(final Object key) {
		final double k;
		if (key != null) {
			// A key of another boxed type is not converted. For example, a Float key with the same
			// number is reported as absent without querying the delegate.
			if (!(key instanceof Double)) {
				return null;
			}
			k = c(key);
		} else {
			k = b.a();
		}
		final float v;
		v = b.b(k);
		if (v != b.b()) {
			return a(v);
		}
		return null;
	}

	/**
	 * remove the mapping for <tt>key</tt> from the map.
	 * @see t#m_
	 *
	 * @param key an <code>Object</code> value
	 * @return The removed mapping.
	 */
	public Float b(final Object key) {
		final double k;
		if (key != null) {
			if (!(key instanceof Double)) {
				return null;
			}
			k = c(key);
		} else {
			k = b.a();
		}
		// As in get, a removed value equal to the no-entry value cannot be told apart from "no
		// mapping" and comes back as null.
		final float v = b.m_(k);
		if (v != b.b()) {
			return a(v);
		}
		return null;
	}

	/** {@inheritDoc}
	 * @see java.util.AbstractMap#clear()
	 */
	@Override
	public void clear() {
		b.clear();
	}

	/**
	 * an <code>aF</code> view of the keys and values in this Map.
	 */
	@Override
	public Set<Map.Entry<Double,Float>> entrySet() {
		return new aF(this);
	}

	/** {@inheritDoc}
	 * @see java.util.AbstractMap#containsValue(Object)
	 */
	@Override
	public boolean containsValue(final Object value) {
		if (value instanceof Float) {
			// A null value is never instanceof Float, so containsValue(null) returns false, even
			// though put stores a null value as b.b().
			return b.a(d(value));
		}
		return false;
	}

	/** {@inheritDoc}
	 * @see java.util.AbstractMap#containsKey(Object)
	 */
	@Override
	public boolean containsKey(final Object key) {
		if (key == null) {
			// A null key is looked up as the no-entry key, matching how put stores null keys.
			return b.n_(b.a());
		} else if (!(key instanceof Double)) {
			return false;
		}
		return b.n_(c(key));
	}

	/** {@inheritDoc}
	 * @see java.util.AbstractMap#size()
	 */
	@Override
	public int size() {
		return b.size();
	}

	/** {@inheritDoc}
	 * @see java.util.AbstractMap#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	/** {@inheritDoc}
	 * @see java.util.AbstractMap#putAll(java.util.Map) */
	@Override
	public void putAll(final Map source) {
		final Iterator it = source.entrySet().iterator();
		// Loops exactly source.size() times. Each key must be a Double and each value a Float, or
		// the cast throws ClassCastException. Null keys and values become no-entry keys and values
		// through a(Double, Float).
		int i = source.size();
		while (i-- > 0) {
			final Map.Entry tuple = (Map.Entry) it.next();
			a((Double) tuple.getKey(), (Float) tuple.getValue());
		}
	}

	// The four protected converters route through the linked call sites below and can be
	// overridden by subclasses. c and d cast their argument, so callers check instanceof first
	// where a mismatch should yield null rather than an exception.
	protected Double a(final double k) {
		return siteBoxKey(k);
	}

	protected double c(final Object k) {
		return siteUnboxKey((Double) k);
	}

	protected Float a(final float v) {
		return siteBoxValue(v);
	}

	protected float d(final Object k) {
		return siteUnboxValue((Float) k);
	}

	// Reads the version byte and discards it, then reads the delegate, in the same order
	// writeExternal writes them.
	@Override
	public void readExternal(final ObjectInput in) throws IOException,
			ClassNotFoundException {

		// VERSION
		in.readByte();

		b = (t) in.readObject();
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {

		// VERSION
		out.writeByte(0);

		// MAP
		out.writeObject(b);
	}

	/** Removes the mapping for a key from this map if it is present.
	 *
	 * @see java.util.Map#remove(Object)
	 */
	@Override
	public Object remove(Object key) {
		return b(key);
	}

	/** Associates the specified value with the specified key in this map.
	 *
	 * @see java.util.Map#put(Object, Object)
	 */
	@Override
	public Object put(Object key, Object value) {
		// Unlike get and remove, a key that is not a Double throws ClassCastException here instead
		// of returning null.
		return a((Double) key, (Float) value);
	}

	/** Returns the value to which this map maps the specified key, or
	 * <tt>null</tt> if there is none.
	 *
	 * @see java.util.Map#get(Object)
	 */
	@Override
	public Object get(Object key) {
		return a(key);
	}

	// invokedynamic-related
	// Decodes the owner class, method name and descriptor from the encoded string and links to that method.
	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
	    // Builds a four-int key from the first eight chars of name, two chars per int with the
	    // odd-indexed char in the high 16 bits. It uses that key to turn encoded into an owner
	    // class, a method name and a descriptor, and returns a ConstantCallSite for that method.
	    boolean attempted = false;
	    Exception failure = null;

	    // The body runs once, because attempted is set before any work. Any exception ends the
	    // loop, and a BootstrapMethodError is thrown instead.
	    while (!attempted) {
	    	MethodHandle handle;
	    	try {
	    		attempted = true;
	    		int state0 = 0;
	    		int state1 = 0;
	    		int state2 = 0;
	    		int state3 = 0;
	    		int[] key = new int[4];
	    		char[] nameChars = name.toCharArray();
	    		key[0] = nameChars[1] << 16 | nameChars[0];
	    		key[1] = nameChars[3] << 16 | nameChars[2];
	    		key[2] = nameChars[5] << 16 | nameChars[4];
	    		key[3] = nameChars[7] << 16 | nameChars[6];
	    		char[] decoded = encoded.toCharArray();
	    		int length = decoded.length;

	    		for(int index = 0;  index < length; ++index) {
	    			int round;
	    			// At every eighth char, the four state words are advanced through 48 more
	    			// mixing rounds that fold in the key. The state keeps running across blocks
	    			// rather than being reset.
	    			if(index % 8 == 0) {
	    				for(round = 0; round <= 47; ++round) {
	    					state1 += state0 + (state0 << 6 ^ state0 >> 8) + (key[round % 4] + round);
	    					state0 += state1 + (state1 << 6 ^ state1 >> 8) + (key[round % 4] + round);
	    					state3 += state2 + (state2 << 6 ^ state2 >> 8) + (key[round % 4] + round);
	    					state2 += state3 + (state3 << 6 ^ state3 >> 8) + (key[round % 4] + round);
	    				}
	    			}

	    			// Each char is XORed with 16 bits of one state word. Even positions take the
	    			// high half (shifted right by 16), and odd positions take the low half,
	    			// cycling through state0 to state3.
	    			switch(index % 8) {
	    			case 0:
	    				decoded[index] = (char)(state0 >> 16 ^ decoded[index]);
	    				break;
	    			case 1:
	    				decoded[index] = (char)(state1 ^ decoded[index]);
	    				break;
	    			case 2:
	    				decoded[index] = (char)(state2 >> 16 ^ decoded[index]);
	    				break;
	    			case 3:
	    				decoded[index] = (char)(state3 ^ decoded[index]);
	    				break;
	    			case 4:
	    				decoded[index] = (char)(state0 >> 16 ^ decoded[index]);
	    				break;
	    			case 5:
	    				decoded[index] = (char)(state1 ^ decoded[index]);
	    				break;
	    			case 6:
	    				decoded[index] = (char)(state2 >> 16 ^ decoded[index]);
	    				break;
	    			case 7:
	    				decoded[index] = (char)(state3 ^ decoded[index]);
	    				break;
	    			}
	    		}

	    		// Layout of the decoded chars: index 0 selects the lookup kind, and index 1 is the
	    		// length of the class name, which starts at index 2. For example, with decoded[1]
	    		// = 5, the class name is chars 2 to 6, and decoded[7] holds the method-name
	    		// length, with the name starting at 8. If that length is 3, the descriptor runs
	    		// from 11 (5 + 3 + 3) to the end.
	    		Class owner = Class.forName(new String(decoded, 2, decoded[1]));
	    		MethodHandle resolved;

	    		String methodName;
	    		switch(decoded[0]) {
	    		case '\u00b8':
	    			methodName = new String(decoded, decoded[1] + 3, decoded[decoded[1] + 2]);
	    			MethodType methodType = MethodType.fromMethodDescriptorString(new String(decoded, (decoded[1] + decoded[decoded[1] + 2] + 3), decoded.length - (decoded[1] + decoded[decoded[1] + 2] + 3)), aE.class.getClassLoader());
	    			resolved = lookup.findStatic(owner, methodName, methodType);
	    			break;
	    		default:
	    			methodName = new String(decoded, decoded[1] + 3, decoded[decoded[1] + 2]);
	    			resolved = lookup.findVirtual(owner, methodName, MethodType.fromMethodDescriptorString(new String(decoded, decoded[1] + decoded[decoded[1] + 2] + 3, decoded.length - (decoded[1] + decoded[decoded[1] + 2] + 3)), aE.class.getClassLoader()));
	    			break;
	    		}

	    		// Adapts the handle to the call site's type. If they are incompatible, the
	    		// exception is caught, and this ends in BootstrapMethodError.
	    		handle = resolved.asType(type);
	    	} catch (Exception caught) {
	    		failure = caught;
	    		continue;
	    	}

	    	return new ConstantCallSite(handle);
	    }

	    throw new BootstrapMethodError();
	}

    private static Double siteBoxKey(double value) {
		// Slot 0 holds this call site. If two threads link at once, keep stores only the first
		// result, and both threads use it. A cached LinkageError is rethrown on every later call,
		// with no retry.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0,

				Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", boxKeyType(),
						""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}

		try {
			// invokeExact needs the target's type to be exactly (double)Double, which Linkage.site
			// has already checked.
			return (Double) ((CallSite) linked.get()).getTarget()
					.invokeExact(value);
		} catch (final Throwable throwable) {
			// Rethrows whatever the target threw, unchanged, including checked exceptions.
			throw Linkage.pass(throwable);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Slot 1 caches the handle to bootstrap. A ReflectiveOperationException is turned into a
		// LinkageError so it can be cached like the other failures.
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(
						aE.class, "", bootstrapType()), null);
			} catch (final ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class,
				String.class };
		// Matches the signature of bootstrap: (Lookup, String, MethodType, String) returning
		// Object.
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType boxKeyType() {
		Class[] parameters = { double.class };
		return MethodType.methodType(Double.class, parameters);
	}

    private static double siteUnboxKey(Object value) {
		// Same lazy link-and-cache pattern, using slot 2, with target type (Object)double.
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2,

				Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
						"", unboxKeyType(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}

		try {
			return (double) ((CallSite) linked.get())
					.getTarget().invokeExact(value);
		} catch (final Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	private static MethodType unboxKeyType() {
		Class[] parameters = { Object.class };
		return MethodType.methodType(double.class, parameters);
	}

    private static Float siteBoxValue(float value) {
		// Same pattern, using slot 3, with target type (float)Float.
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3,

				Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
						boxValueType(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}

		try {
			return (Float) ((CallSite) linked.get()).getTarget()
					.invokeExact(value);
		} catch (final Throwable throwable) {
			throw Linkage.pass(throwable);
		}

	}

	private static MethodType boxValueType() {
		Class[] parameters = { float.class };
		return MethodType.methodType(Float.class, parameters);
	}

    private static float siteUnboxValue(Object value) {
		// Same pattern, using slot 4, with target type (Object)float.
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4,

				Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
						unboxValueType(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}

		try {
			return (float) ((CallSite) linked.get()).getTarget()
					.invokeExact(value);
		} catch (final Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	private static MethodType unboxValueType() {
		Class[] parameters = { Object.class };
		return MethodType.methodType(float.class, parameters);
	}

	// An immutable cell holding either a linked value or the LinkageError raised while producing
	// it.
	private static final class Linkage {

		Linkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static final AtomicReferenceArray<Linkage> cells;
		final Object value;
		final LinkageError error;

		static Linkage keep(final int cell, final Object value,
				final LinkageError error) {

			// Installs only if the slot is still empty, then returns whatever the slot holds. A
			// thread that loses the race therefore gets the winner's value or error.
			cells.compareAndSet(cell, null, new Linkage(value, error));

			return cells.get(cell);
		}

		Object get() {
			// A cached failure is thrown on every access, so a failed link stays failed.
			if (error != null)

				throw error;

			return value;
		}

		static Object site(final MethodHandle bootstrap, final Object... arguments) {

			try {

				// The arguments are passed as (lookup, name, type, extra), so arguments[2] is the
				// expected MethodType.
				final Object made = bootstrap.invokeWithArguments(arguments);

				// Cautious coding:
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}

				// Rejects a call site whose target type differs from the requested type, which
				// keeps the later invokeExact calls valid.
				if (!((CallSite) made).getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();

				return made;
			} catch (final Error error) {
				throw error;
			} catch (final Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(final MethodHandle bootstrap, final Object... arguments) {
			try {

				// Requires a bootstrap handle with at least two parameters whose first is a
				// Lookup. Its result is checked against the Class given as arguments[2] through an
				// identity handle.
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}

				return MethodHandles.identity((Class<?>) arguments[2]).invoke(
						bootstrap.invokeWithArguments(arguments));
			} catch (final Error error) {
				throw error;
			} catch (final Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(final ReflectiveOperationException thrown) {

			// A cause that is already a LinkageError is returned as is.
			if (thrown.getCause() instanceof LinkageError)
				return (LinkageError) thrown.getCause();

			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());

			// Try providing a more precise and legacy error type:
			if (thrown instanceof IllegalAccessException)
				error = new IllegalAccessError(thrown.getMessage());

			if (thrown instanceof NoSuchMethodException)
				error = new NoSuchMethodError(thrown.getMessage());

			if (thrown instanceof NoSuchFieldException)
				error = new NoSuchFieldError(thrown.getMessage());

			// The cause is the exception's own cause when one exists, and otherwise the exception
			// itself.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		/**
		 * The unchecked cast to T lets any throwable, checked or not, escape without being
		 * declared. The RuntimeException return type lets callers write throw pass(...) so the
		 * compiler sees the path end.
		 */
		static <T extends Throwable> RuntimeException pass(final Throwable thrown)
				throws T {
			throw (T) thrown;
		}

		static {

			// Five slots: 0, 2, 3 and 4 for the key and value converters, and 1 for the bootstrap
			// handle.
			cells = new AtomicReferenceArray<Linkage>(5);
		}
	}

}
