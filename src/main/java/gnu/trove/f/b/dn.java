/*
 * Maps double keys to short values in parallel slot arrays: keys in b, values in v and slot states
 * in q_2, where state 1 marks a live entry. Puts go through c, whose negative result -k-1 means
 * the key already sits in slot k; lookups go through C_, and removals go through e_, which resets
 * the value slot before the superclass runs. Bulk views, procedures, equality, hashing and
 * serialization all scan every slot and act only on state 1. Some library calls go through site$N
 * methods that link once through Linkage$, using a bootstrap that resolves its target from an
 * encoded data string, cache the result or the linkage error in a shared cell array, then invoke
 * the target exactly.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.do_;
import gnu.trove.TShortCollection;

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
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A HashMap that uses short primitives for values and double primitives for keys.
 */
public class dn extends gnu.trove.c.a.y implements gnu.trove.f.x, Externalizable {
    static final long u = 1L;

    /** the values of the map */
    protected transient short[] v;

    /**
     * Creates a new <code>dn</code> instance with the default
     * capacity and load factor.
     */
    public dn() {
        super();
    }

    /**
     * Creates a new <code>dn</code> instance with the given
     * initial capacity.
     *
     * @param initialCapacity an <code>int</code> value
     */
    public dn(final int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Creates a new <code>dn</code> instance with the given
     * capacity and load factor.
     *
     * @param initialCapacity used to find a capacity for the table.
     * @param loadFactor used to calculate the threshold over which rehashing takes place.
     */
    public dn(final int initialCapacity, final float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    /**
     * Creates a new <code>dn</code> instance with the given
     * capacity, load factor and no-entry markers.
     *
     * @param initialCapacity used to find a capacity for the table.
     * @param loadFactor used to calculate the threshold over which rehashing takes place.
     * @param noEntryKey the value used to represent null. Must be a
     * double value.
     * @param noEntryValue the value used to represent null. Must be an
     * short value.
     */
    public dn(final int initialCapacity, final float loadFactor, final double noEntryKey, final short noEntryValue) {
        super(initialCapacity, loadFactor, noEntryKey, noEntryValue);
    }

    /**
     * Creates a new <code>dn</code> instance containing
     * the given keys and values.
     *
     * @param keys the elements which should be the keys of this map
     * @param values the values for the given keys
     */
    public dn(final double[] keys, final short[] values) {
        // The capacity and the loop bound each come from a linked call over both array lengths.
        // Entries are put in index order, so a key that repeats keeps the value at its last index.
        super(site$0(keys.length, values.length));
        for (int index = 0, size = site$1(keys.length, values.length); index < size; index++) {
            a(keys[index], values[index]);
        }
    }

    /**
     * Creates a new <code>dn</code> instance containing
     * the entries of the given map.
     *
     * @param other a <code>x</code> value
     */
    public dn(final gnu.trove.f.x other) {
        super(other.size());
        // Another dn also hands over k_2, c and d before any entry is added, so absent keys in the
        // copy report the same d that get returns.
        if (other instanceof dn) {
            dn hm = (dn) other;
            this.k_2 = hm.k_2;
            this.c = hm.c;
            this.d = hm.d;
            if (this.c != 0.0) {
                site$2(this.b, this.c);
            }
            if (this.d != 0) {
                site$3(this.v, this.d);
            }
            // The table is then sized again through b_, from 10 divided by k_2 via a linked call;
            // b_ also replaces v with a new array.
            b_((int) site$4(10f / this.k_2));
        }
        // Entries are copied by the map overload of a in every case, including when the source is
        // a dn.
        a(other);
    }

    /**
     * {@inheritDoc}
     */
    @Override
	protected int b_(final int desiredCapacity) {
        // The superclass call comes first so the capacity is known. A new v drops any values held
        // before, so callers put entries afterwards, as readExternal does.
        final int capacity = super.b_(desiredCapacity);

        // the values array must match the capacity of the key set
        this.v = new short[capacity];
        return capacity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void m_(int newCapacity) {
        // The old arrays are kept in locals because the fields are replaced first. Each live old
        // key is placed again, and its value is copied to the slot index that c returns for it.
        // Slots whose state is not 1 are dropped.
        int oldCapacity = b.length;
        double oldKeys[] = b;
        short oldValues[] = v;
        byte oldStates[] = q_2;

        b = new double[newCapacity];
        v = new short[newCapacity];
        q_2 = new byte[newCapacity];
        for (int i = oldCapacity; i-- > 0;) {
            if (oldStates[i] == 1) {
                double o = oldKeys[i];
                int index = c(o);
                this.v[index] = oldValues[i];
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public short a(double key, short value) {
        // The sign of c's result tells the private overload whether the key was already present.
        return a(key, value, c(key));
    }

    @Override
    public short b(double key, short value) {
        // When c reports the key as present, its current value is returned and nothing changes.
        // Otherwise the value is stored as by a plain put, and d is returned.
        int index = c(key);
        return index < 0 ? v[-index - 1] : a(key, value, index);
    }

    private short a(double key, short value, int index) {
        // Returns d for a new key and the replaced value otherwise. For example, putting 7 over an
        // existing 3 returns 3. An index of -5 means the key already sits in slot 4.
        short previous = d;
        boolean isNewMapping = true;
        if (index < 0) {
            index = -index - 1;
            previous = v[index];
            isNewMapping = false;
        }
        v[index] = value;
        // Only a new mapping reaches b(e); overwriting an existing key skips it.
        if (isNewMapping) {
            b(e);
        }

        return previous;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public void a(Map<? extends Double, ? extends Short> map) {
        // d is called with the incoming size before any put. Each boxed key and value is unboxed
        // through a linked call.
        d(map.size());
        for (Map.Entry<? extends Double,? extends Short> entry : map.entrySet()) {
            a(site$5(entry.getKey()), site$6(entry.getValue()));
        }
    }

    @Override
    public void a(gnu.trove.f.x map) {
        d(map.size());
        for (gnu.trove.d.B it = map.g(); it.hasNext();) {
            it.c();
            a(it.a(), it.bL_());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public short b(double key) {
        // An absent key (negative index) yields d, so a stored value equal to d can't be told
        // apart from a missing key here.
        int index = C_(key);
        return index < 0 ? d : v[index];
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public void clear() {
        // After the superclass clears, the key, value and state arrays are each passed over their
        // full length with c, d and zero, in that order.
        super.clear();
        site$7(b, 0, b.length, c);
        site$8(v, 0, v.length, d);
        site$9(q_2, 0, q_2.length, (byte) 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public boolean isEmpty() {
        // Reads the field i directly, the same count that writeExternal writes as the number of
        // entries.
        return 0 == i;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public short z_(double key) {
        // Returns d when the key is absent. Otherwise the old value is read before e_ resets the
        // slot.
        short prev = d;
        int index = C_(key);
        if (index >= 0) {
            prev = v[index];
            e_(index);
        }
        return prev;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void e_(int index) {
        // The value slot is reset to d before the superclass removal runs.
        v[index] = d;
        super.e_(index);
    }

    /**
     * returns a set view of the keys contained in this map
     * @return the key set view
     */
    @Override
	public gnu.trove.i.c_2 c() {
        return new ds(this);
    }

    /**
     * returns the keys contained in this map
     * @return the keys as an array
     */
    @Override
	public double[] bI_() {
        double[] keys = new double[size()];
        double[] k = b;
        byte[] states = q_2;

        // Slots are scanned from the highest index down, so keys come out in reverse slot order,
        // not insertion order. j advances only on live slots and fills exactly size() entries.
        for (int i = k.length, j = 0; i-- > 0;) {
            if (states[i] == 1) {
                keys[j++] = k[i];
            }
        }
        return keys;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public double[] a(double[] array) {
        int size = size();
        // A caller array that is large enough is filled from index 0 and returned as is, and
        // elements past size() keep their old contents. A shorter array is replaced, not filled.
        if (array.length < size) {
            array = new double[size];
        }

        double[] keys = b;
        byte[] states = q_2;

        for (int i = keys.length, j = 0; i-- > 0;) {
            if (states[i] == 1) {
                array[j++] = keys[i];
            }
        }
        return array;
    }

    /**
     * returns a Collection view of the values contained in this map.
     * @return a collection view of the values
     */
    @Override
	public TShortCollection bJ_() {
        return new du(this);
    }

    /**
    * Returns the values of the map.
    * @return the values as an array
    */
    @Override
	public short[] bK_() {
        short[] vals = new short[size()];
        short[] values = this.v;
        byte[] states = q_2;

        // Uses the same reverse slot order as bI_, so while the map is unchanged the n-th value
        // here pairs with the n-th key there.
        for (int i = values.length, j = 0; i-- > 0;) {
            if (states[i] == 1) {
                vals[j++] = values[i];
            }
        }
        return vals;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public short[] a(short[] array) {
        int size = size();
        // Same reuse rule as the key overload: a large enough array keeps its tail, and a short
        // one is replaced.
        if (array.length < size) {
            array = new short[size];
        }

        short[] val = v;
        byte[] states = q_2;

        for (int i = val.length, j = 0; i-- > 0;) {
            if (states[i] == 1) {
                array[j++] = val[i];
            }
        }
        return array;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public boolean a(short val) {
        byte[] states = q_2;
        short[] vals = v;

        // A linear scan over every slot; the state check keeps stale values in free or removed
        // slots from matching.
        for (int i = vals.length; i-- > 0;) {
            if (states[i] == 1
                && val == vals[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public boolean A_(double key) {
        return a(key);
    }

    /**
     * Returns an iterator over the entries of this map.
     *
     * @return an entry iterator
     */
    @Override
    public gnu.trove.d.B g() {
        return new dp(this, this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public boolean h_(gnu.trove.g.z procedure) {
        return a(procedure);
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public boolean a(gnu.trove.g.as procedure) {
        byte[] states = q_2;
        short[] values = this.v;
        // Stops at the first value for which procedure returns false and reports false. An empty
        // map returns true.
        for (int i = values.length; i-- > 0;) {
            if (states[i] == 1
                && ! procedure.a(values[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Executes <tt>procedure</tt> for each key/value entry in the
     * map.
     *
     * @param procedure a <code>A</code> value
     * @return false if the loop over the entries terminated because
     * the procedure returned false for some entry.
     */
    @Override
    public boolean a(final gnu.trove.g.A procedure) {
        byte[] states = q_2;
        double[] keys = b;
        short[] values = this.v;
        // Keys and values are read from the same slot, so each pair passed to procedure belongs
        // together.
        for (int i = keys.length; i-- > 0;) {
            if (states[i] == 1
                && !procedure.a(keys[i], values[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Retains only those entries in the map for which the procedure
     * returns a true value.
     *
     * @param procedure determines which entries to keep
     * @return true if the map was modified.
     */
    @Override
    public boolean b(final gnu.trove.g.A procedure) {
        byte[] states = q_2;
        double[] keys = b;
        short[] values = this.v;
        boolean modified = false;
        // h() before the loop and a(true) in finally bracket the removals, so the closing call
        // runs even if procedure throws. Slots are removed through e_ during the scan, which walks
        // indexes rather than an iterator.
        h();
        try {
            for (int i = keys.length; i-- > 0;) {
                if (states[i] == 1
                    && !procedure.a(keys[i], values[i])) {
                    e_(i);
                    modified = true;
                }
            }
        } finally {
            a(true);
        }
        return modified;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public void a(gnu.trove.b.h function) {
        byte[] states = q_2;
        short[] values = this.v;
        // Each live value is replaced in place; free slots are never passed to function.
        for (int i = values.length; i-- > 0;) {
            if (states[i] == 1) {
                values[i] = function.a(values[i]);
            }
        }
    }

    /**
     * Increments the primitive value mapped to key by 1
     *
     * @param key the key of the value to increment
     * @return true if a mapping was found and modified.
     */
    @Override
    public boolean B_(double key) {
        // Delegates with an amount of 1, so a value of 32767 wraps to -32768.
        return c(key, (short) 1);
    }

    /**
     * Increments the primitive value mapped to key by amount
     *
     * @param key the key of the value to increment
     * @param amount the amount to increment the value by
     * @return true if a mapping was found and modified.
     */
    @Override
    public boolean c(double key, short amount) {
        // A missing key is not inserted. The compound += narrows back to short, so overflow wraps:
        // 32760 plus 10 gives -32766.
        int index = C_(key);
        if (index < 0) {
            return false;
        }
        v[index] += amount;
        return true;
    }

    /**
     * Adjusts the primitive value mapped to key.
     *
     * @param key the key of the value to increment
     * @param adjust_amount the amount to adjust the value by.
     * @param put_amount the value to put if key is not found.
     * @return the value
     */
    @Override
    public short a(double key, short adjust_amount, short put_amount) {
        // For an existing key, the adjustment is added and the sum returned. For a new key,
        // put_amount is stored as given, without adding adjust_amount. With the key absent, adjust
        // 5 and put 2 store and return 2, and the same call again returns 7.
        int index = c(key);
        short newValue;
        boolean isNewMapping;
        if (index < 0) {
            index = -index - 1;
            newValue = (v[index] += adjust_amount);
            isNewMapping = false;
        } else {
            newValue = (v[index] = put_amount);
            isNewMapping = true;
        }
        byte previousState = q_2[index];
        if (isNewMapping) {
            b(e);
        }
        return newValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public boolean equals(Object other) {
        // Compares contents against any map implementing x. Keys come from this map's live slots
        // and are looked up in that.
        if (! (other instanceof gnu.trove.f.x)) {
            return false;
        }
        gnu.trove.f.x that = (gnu.trove.f.x)other;
        if (that.size() != this.size()) {
            return false;
        }
        short[] values = this.v;
        byte[] states = q_2;
        short this_no_entry_value = b();
        short that_no_entry_value = that.b();
        for (int i = values.length; i-- > 0;) {
            if (states[i] == 1) {
                double key = b[i];
                short that_value = that.b(key);
                short this_value = values[i];
                // A_ is checked as well, because that.b returns that map's own no-entry value for
                // an absent key, and that value could equal this_value.
                if (this_value != that_value || !that.A_(key)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public int hashCode() {
        // Entry hashes are added, so the result doesn't depend on slot order, and equal maps built
        // in different orders agree. The int sum wraps on overflow.
        int hashcode = 0;
        byte[] states = q_2;
        for (int i = v.length; i-- > 0;) {
            if (states[i] == 1) {
                hashcode += site$10(b[i]) ^ site$11(v[i]);
            }
        }
        return hashcode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public String toString() {
        // buf is opened and closed with strings from bX$dz.y. In between, do_ is given this map
        // and buf and run through a to append the entries.
        final StringBuilder buf = new StringBuilder(bX$dz.y(""));
        a(new do_(this, buf));
        site$12(buf, bX$dz.y(""));
        return site$13(buf);
    }

	/**
	 * Writes a version byte, the superclass state, the count in field i, then each live entry as a
	 * double followed by a short. The loop variable i shadows the field, so the count is written
	 * before the loop begins.
	 */
	@Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // VERSION
        out.writeByte(0);

        // SUPER
        super.writeExternal(out);

        // NUMBER OF ENTRIES
        out.writeInt(i);
        for (int i = q_2.length; i-- > 0;) {
            if (q_2[i] == 1) {
                out.writeDouble(b[i]);
                out.writeShort(v[i]);
            }
        }
    }

	/**
	 * Mirrors writeExternal: the version byte is read and ignored, then b_(size) makes fresh
	 * arrays before each pair is put again through a.
	 */
	@Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // VERSION
        in.readByte();

        // SUPER
        super.readExternal(in);

        // NUMBER OF ENTRIES
        int size = in.readInt();
        b_(size);
        while (size-- > 0) {
            double key = in.readDouble();
            short val = in.readShort();
            a(key, val);
        }
    }

    // Bootstrap for the dynamic call sites: decodes the target class, method name and descriptor from data
    private static Object Pp(MethodHandles.Lookup lookup, String name, MethodType type, String data) {
        // state becomes 2 inside the try before any work, so the body runs at most once. An
        // exception is recorded and the continue then leaves the loop, which ends in a
        // BootstrapMethodError with no cause.
        int state = 0;
        MethodHandle mh = null;
        Exception e1 = null;

        while (state == 0) {
            try {
                state = 2;
                int w = 0, x = 0, y = 0, z = 0;
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                // The first eight chars of name form four 32-bit words, with the lower char in the
                // low half. A name shorter than eight chars throws and ends in
                // BootstrapMethodError.
                key[0] = (nameChars[1] << 16) | nameChars[0];
                key[1] = (nameChars[3] << 16) | nameChars[2];
                key[2] = (nameChars[5] << 16) | nameChars[4];
                key[3] = (nameChars[7] << 16) | nameChars[6];

                char[] value = data.toCharArray();

                // Every eight chars, the running ints w, x, y and z are stirred 48 times with the
                // words. Each char is then XORed with one of them: even positions use the high
                // half of w or y, and odd positions use the low bits of x or z.
                for (int length = value.length, m = 0; m < length; m++) {
                    if (m % 8 == 0) {
                        for (int n = 0; n <= 47; ++n) {
                            x += w + ((w << 6) ^ (w >> 8)) + (key[n % 4] + n);
                            w += x + ((x << 6) ^ (x >> 8)) + (key[n % 4] + n);
                            z += y + ((y << 6) ^ (y >> 8)) + (key[n % 4] + n);
                            y += z + ((z << 6) ^ (z >> 8)) + (key[n % 4] + n);
                        }
                    }
                    switch (m % 8) {
                        case 0: {
                            value[m] = (char)(w >> 16 ^ value[m]);
                            break;
                        }
                        case 1: {
                            value[m] = (char)(x ^ value[m]);
                            break;
                        }
                        case 2: {
                            value[m] = (char)(y >> 16 ^ value[m]);
                            break;
                        }
                        case 3: {
                            value[m] = (char)(z ^ value[m]);
                            break;
                        }
                        case 4: {
                            value[m] = (char)(w >> 16 ^ value[m]);
                            break;
                        }
                        case 5: {
                            value[m] = (char)(x ^ value[m]);
                            break;
                        }
                        case 6: {
                            value[m] = (char)(y >> 16 ^ value[m]);
                            break;
                        }
                        case 7: {
                            value[m] = (char)(z ^ value[m]);
                            break;
                        }
                    }
                }

                // The transformed chars are read as follows: char 0 is a kind tag and char 1 is
                // the class name length n, followed by the class name at chars 2 to n+1. Char n+2
                // is the method name length m, the method name starts at n+3, and the remaining
                // chars form the descriptor, which is resolved with this class's loader.
                String className = new String(value, 2, value[1]);
                Class<?> clazz = Class.forName(className);

                switch (value[0]) {
                    case '\u00b8': {
                        mh = lookup.findStatic(clazz, new String(value, value[1] + 3, value[value[1] + 2]), MethodType.fromMethodDescriptorString(new String(value, value[1] + value[value[1] + 2] + 3, value.length - (value[1] + value[value[1] + 2] + 3)), dn.class.getClassLoader()));
                        break;
                    }
                    default: {
                        mh = lookup.findVirtual(clazz, new String(value, value[1] + 3, value[value[1] + 2]), MethodType.fromMethodDescriptorString(new String(value, value[1] + value[value[1] + 2] + 3, value.length - (value[1] + value[value[1] + 2] + 3)), dn.class.getClassLoader()));
                    }
                }

                // asType adapts the handle to the call site's type; a mismatch here also ends in
                // BootstrapMethodError.
                mh = mh.asType(type);
            } catch (Exception e) {
                e1 = e;
                continue;
            }
            // A ConstantCallSite fixes the target for the life of the site.
            return new ConstantCallSite(mh);
        }
        throw new BootstrapMethodError();
    }

	private static int site$0(int keysLength, int valuesLength) {
		// Links on first use: cell 0 caches either the linked call site or the LinkageError raised
		// while linking, so a failed link rethrows the same error on every later call. invokeExact
		// needs the argument and cast types to match type$1 exactly, and any throwable from the
		// target is rethrown unchanged through pass.
		Linkage$ cell0 = Linkage$.cells.get(0);
		if (cell0 == null) {
			try {
				cell0 = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
			} catch (LinkageError e) {
				cell0 = Linkage$.keep(0, null, e);
			}
		}
		try {
			return (int) ((CallSite) cell0.get()).getTarget().invokeExact(keysLength, valuesLength);
		} catch (Throwable t) {
            throw Linkage$.pass(t);
		}
	}

	private static MethodHandle handle$0() {
		// Cell 1 caches the bootstrap handle, a static method of this class with type type$0. A
		// reflective failure is turned into a LinkageError by failure and cached like any other.
		Linkage$ cell0 = Linkage$.cells.get(1);
		if (cell0 == null) {
			try {
				cell0 = Linkage$.keep(1, MethodHandles.lookup().findStatic(dn.class, "", type$0()), null);
			} catch (ReflectiveOperationException e) {
				cell0 = Linkage$.keep(1, null, Linkage$.failure(e));
			} catch (LinkageError e) {
				cell0 = Linkage$.keep(1, null, e);
			}
		}
		return (MethodHandle) cell0.get();
	}

	private static MethodType type$0() {
		// Builds (Lookup, String, MethodType, String) returning Object, the argument list that
		// Linkage$.site passes to the bootstrap.
		final Class<?>[] array = new Class<?>[4];
		array[0] = MethodHandles.Lookup.class;
		array[1] = String.class;
		array[2] = MethodType.class;
		array[3] = String.class;
		return MethodType.methodType(Object.class, array);
	}

	private static MethodType type$1() {
		return MethodType.methodType((Class<?>)Integer.TYPE, (Class<?>)Integer.TYPE, (Class<?>)Integer.TYPE);
	}

	private static int site$1(int keysLength, int valuesLength) {
		// Same pattern as site$0 but with its own cell 2, so the two sites link separately even
		// though both use type$1.
		Linkage$ cell0 = Linkage$.cells.get(2);
		if (cell0 == null) {
			try {
				cell0 = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
			} catch (LinkageError e) {
				cell0 = Linkage$.keep(2, null, e);
			}
		}
		try {
			return (int) ((CallSite) cell0.get()).getTarget().invokeExact(keysLength, valuesLength);
		} catch (Throwable t) {
            throw Linkage$.pass(t);
		}
	}

	private static void site$2(double[] b, double c) {
		// Cell 3. The target returns void, so invokeExact is called as a statement with no cast.
		Linkage$ cell0 = Linkage$.cells.get(3);
		if (cell0 == null) {
			try {
				cell0 = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
			} catch (LinkageError e) {
				cell0 = Linkage$.keep(3, null, e);
			}
		}
		try {
			((CallSite) cell0.get()).getTarget().invokeExact(b, c);
		} catch (Throwable t) {
            throw Linkage$.pass(t);
		}
	}

	private static MethodType type$2() {
		return MethodType.methodType((Class<?>)Void.TYPE, (Class<?>)double[].class, (Class<?>)Double.TYPE);
	}

	private static void site$3(short[] values, short d) {
		Linkage$ cell0 = Linkage$.cells.get(4);
		if (cell0 == null) {
			try {
				cell0 = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
			} catch (LinkageError e) {
				cell0 = Linkage$.keep(4, null, e);
			}
		}
		try {
			((CallSite) cell0.get()).getTarget().invokeExact(values, d);
		} catch (Throwable t) {
            throw Linkage$.pass(t);
		}
	}

	private static MethodType type$3() {
		return MethodType.methodType((Class<?>)Void.TYPE, (Class<?>)short[].class, (Class<?>)Short.TYPE);
	}

	private static double site$4(double loadFactorRatio) {
		// Cell 5. The double cast on the result is needed for invokeExact to match type$4.
		Linkage$ cell0 = Linkage$.cells.get(5);
		if (cell0 == null) {
			try {
				cell0 = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
			} catch (LinkageError e) {
				cell0 = Linkage$.keep(5, null, e);
			}
		}
		try {
			return (double) ((CallSite) cell0.get()).getTarget().invokeExact(loadFactorRatio);
		} catch (Throwable t) {
            throw Linkage$.pass(t);
		}
	}

	private static MethodType type$4() {
		return MethodType.methodType((Class<?>)Double.TYPE, (Class<?>)Double.TYPE);
	}

	private static double site$5(Object keys) {
		// Cell 6 takes an Object because callers pass the boxed entry key straight from Map.Entry.
		Linkage$ cell0 = Linkage$.cells.get(6);
		if (cell0 == null) {
			try {
				cell0 = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
			} catch (LinkageError e) {
				cell0 = Linkage$.keep(6, null, e);
			}
		}
		try {
			return (double) ((CallSite) cell0.get()).getTarget().invokeExact(keys);
		} catch (Throwable t) {
            throw Linkage$.pass(t);
		}
	}

	private static MethodType type$5() {
		return MethodType.methodType((Class<?>)Double.TYPE, (Class<?>)Object.class);
	}

	private static short site$6(Object values) {
		Linkage$ cell0 = Linkage$.cells.get(7);
		if (cell0 == null) {
			try {
				cell0 = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""), null);
			} catch (LinkageError e) {
				cell0 = Linkage$.keep(7, null, e);
			}
		}
		try {
			return (short) ((CallSite) cell0.get()).getTarget().invokeExact(values);
		} catch (Throwable t) {
            throw Linkage$.pass(t);
		}
	}

	private static MethodType type$6() {
		return MethodType.methodType((Class<?>)Short.TYPE, (Class<?>)Object.class);
	}

	private static void site$7(double[] b, int n, int length, double n2) {
		Linkage$ cell0 = Linkage$.cells.get(8);
		if (cell0 == null) {
			try {
				cell0 = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
			} catch (LinkageError e) {
				cell0 = Linkage$.keep(8, null, e);
			}
		}
		try {
			((CallSite) cell0.get()).getTarget().invokeExact(b, n, length, n2);
		} catch (Throwable t) {
            throw Linkage$.pass(t);
		}
	}

	private static MethodType type$7() {
		return MethodType.methodType((Class<?>)Void.TYPE, (Class<?>)double[].class, (Class<?>)Integer.TYPE, (Class<?>)Integer.TYPE, (Class<?>)Double.TYPE);
	}

	private static void site$8(short[] values, int n, int length, short n2) {
		Linkage$ cell0 = Linkage$.cells.get(9);
		if (cell0 == null) {
			try {
				cell0 = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$8(), ""), null);
			} catch (LinkageError e) {
				cell0 = Linkage$.keep(9, null, e);
			}
		}
		try {
			((CallSite) cell0.get()).getTarget().invokeExact(values, n, length, n2);
		} catch (Throwable t) {
            throw Linkage$.pass(t);
		}
	}

	private static MethodType type$8() {
		return MethodType.methodType((Class<?>)Void.TYPE, (Class<?>)short[].class, (Class<?>)Integer.TYPE, (Class<?>)Integer.TYPE, (Class<?>)Short.TYPE);
	}

	private static void site$9(byte[] states, int n, int length, byte b) {
		Linkage$ cell0 = Linkage$.cells.get(10);
		if (cell0 == null) {
			try {
				cell0 = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$9(), ""), null);
			} catch (LinkageError e) {
				cell0 = Linkage$.keep(10, null, e);
			}
		}
		try {
			((CallSite) cell0.get()).getTarget().invokeExact(states, n, length, b);
		} catch (Throwable t) {
            throw Linkage$.pass(t);
		}
	}

	private static MethodType type$9() {
		return MethodType.methodType((Class<?>)Void.TYPE, (Class<?>)byte[].class, (Class<?>)Integer.TYPE, (Class<?>)Integer.TYPE, (Class<?>)Byte.TYPE);
	}

	private static int site$10(double key) {
		Linkage$ cell0 = Linkage$.cells.get(11);
		if (cell0 == null) {
			try {
				cell0 = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$10(), ""), null);
			} catch (LinkageError e) {
				cell0 = Linkage$.keep(11, null, e);
			}
		}
		try {
			return (int) ((CallSite) cell0.get()).getTarget().invokeExact(key);
		} catch (Throwable t) {
            throw Linkage$.pass(t);
		}
	}

	private static MethodType type$10() {
		return MethodType.methodType((Class<?>)Integer.TYPE, (Class<?>)Double.TYPE);
	}

	private static int site$11(int value) {
		// Cell 12 takes an int: the short from v is widened at the call, which matches type$11.
		Linkage$ cell0 = Linkage$.cells.get(12);
		if (cell0 == null) {
			try {
				cell0 = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$11(), ""), null);
			} catch (LinkageError e) {
				cell0 = Linkage$.keep(12, null, e);
			}
		}
		try {
			return (int) ((CallSite) cell0.get()).getTarget().invokeExact(value);
		} catch (Throwable t) {
            throw Linkage$.pass(t);
		}
	}

	private static MethodType type$11() {
		return MethodType.methodType((Class<?>)Integer.TYPE, (Class<?>)Integer.TYPE);
	}

	private static StringBuilder site$12(Object o, Object o2) {
		// Cell 13. Both parameters are typed Object to match type$12 exactly, whatever the caller
		// passes.
		Linkage$ cell0 = Linkage$.cells.get(13);
		if (cell0 == null) {
			try {
				cell0 = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$12(), ""), null);
			} catch (LinkageError e) {
				cell0 = Linkage$.keep(13, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) cell0.get()).getTarget().invokeExact(o, o2);
		} catch (Throwable t) {
            throw Linkage$.pass(t);
		}
	}

	private static MethodType type$12() {
		return MethodType.methodType((Class<?>)StringBuilder.class, (Class<?>)Object.class, (Class<?>)Object.class);
	}

	private static String site$13(Object o) {
		Linkage$ cell0 = Linkage$.cells.get(14);
		if (cell0 == null) {
			try {
				cell0 = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$13(), ""), null);
			} catch (LinkageError e) {
				cell0 = Linkage$.keep(14, null, e);
			}
		}
		try {
			return (String) ((CallSite) cell0.get()).getTarget().invokeExact(o);
		} catch (Throwable t) {
            throw Linkage$.pass(t);
		}
	}

	private static MethodType type$13() {
		return MethodType.methodType((Class<?>)String.class, (Class<?>)Object.class);
	}

	/**
	 * Holds one cell per call site or handle, indexed 0 to 14. value and error are final, so a
	 * cell never changes once it is published.
	 */
	private static final class Linkage$ {
		static final AtomicReferenceArray<Linkage$> cells;
		final Object value;
		final LinkageError error;

		static {
			// Size 15 must cover every index used by handle$0 and the site$N methods; adding a
			// site means growing it.
			cells = new AtomicReferenceArray<Linkage$>(15);
		}

        Linkage$(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(final int cell, final Object value, final LinkageError error) {
            // compareAndSet stores only into an empty slot, so when threads race, the first cell
            // stored wins and every caller gets that one back, including the losers.
            Linkage$.cells.compareAndSet(cell, null, new Linkage$(value, error));
            return Linkage$.cells.get(cell);
        }

        Object get() {
            // A cached linkage failure is thrown again on every use instead of retrying the link.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

		static Object site(MethodHandle bootstrap, Object... args) {
            try {
				// Checks that the bootstrap result is a CallSite whose target type equals args[2],
				// the requested type. Errors pass through unchanged, and any other throwable is
				// wrapped in BootstrapMethodError.
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite)result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
				// Requires at least two bootstrap parameters with Lookup first, then passes the
				// bootstrap result through identity for the class in args[2], which casts it to
				// that type.
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(final ReflectiveOperationException exception) {
			// A LinkageError cause is returned as is. Otherwise the default
			// IncompatibleClassChangeError is replaced by the matching error for access, method or
			// field failures; for example, NoSuchMethodException becomes NoSuchMethodError, with
			// the cause, or the exception itself, attached.
			if (exception.getCause() instanceof LinkageError) {
				return (LinkageError)exception.getCause();
			}
			LinkageError res = new IncompatibleClassChangeError(exception.getMessage());
			if (exception instanceof IllegalAccessException) {
				res = new IllegalAccessError(exception.getMessage());
			}
			if (exception instanceof NoSuchMethodException) {
				res = new NoSuchMethodError(exception.getMessage());
			}
			if (exception instanceof NoSuchFieldException) {
				res = new NoSuchFieldError(exception.getMessage());
			}
			res.initCause((exception.getCause() != null) ? exception.getCause() : exception);
			return res;
		}

		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			// The unchecked cast to T lets any Throwable, checked or not, be thrown without a
			// throws clause. The method never returns, and its RuntimeException return type lets
			// callers write throw pass(t).
			throw (T) t;
		}
	}
}
