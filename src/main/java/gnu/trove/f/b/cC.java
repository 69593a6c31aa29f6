/*
 * Maps primitive double keys to float values in an open-addressing hash table: the key array _set
 * and the slot-state array _states live in the superclass, and this class keeps the value array v
 * at the same indices. Writes go through insertKey, whose sign tells a new slot from a key already
 * stored, and then through the helper a, which runs the insert hook only for new mappings. Bulk
 * reads walk the slots from the top index down and use only slots whose state is 1. Many helpers
 * reach other code through call sites that are linked on first use and cached per slot in
 * Linkage$; a link failure is cached too and rethrown on every later call.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.FloatSeqOwner;
import gnu.trove.linkage.cH;
import gnu.trove.TFloatCollection;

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

public class cC extends gnu.trove.impl.hash.TDoubleFloatHash implements gnu.trove.map.TDoubleFloatMap, Externalizable {
    static final long u = 1L;
    /**
     * Holds the value for the key in _set at the same index. It means something only where _states
     * holds 1, and it is reallocated together with the keys in setUp and rehash.
     */
    public transient float[] v;
    public cC() {
        super();
    }
    public cC(int initialCapacity) {
        super(initialCapacity);
    }
    public cC(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }
    public cC(int initialCapacity, float loadFactor, double noEntryKey, float noEntryValue) {
        super(initialCapacity, loadFactor, noEntryKey, noEntryValue);
    }
    /**
     * Builds the map from parallel arrays. Both the starting capacity and the number of pairs read
     * come from the two array lengths through linked calls. A key that repeats an earlier one
     * overwrites its value through put.
     */
    public cC(double[] keys, float[] values) {
        super(site$0(keys.length, values.length));
        int size = site$1(keys.length, values.length);
        for (int i = 0; i < size; i++) {
            this.put(keys[i], values[i]);
        }
    }
    public cC(gnu.trove.map.TDoubleFloatMap map) {
        super(map.size());
        // When the source is this same class, its load factor and both sentinels are copied first.
        // setUp then runs again with a capacity derived from the copied load factor, before putAll
        // fills the map. Other map types keep the superclass defaults.
        if (map instanceof cC) {
            cC hashmap = (cC) map;
            _loadFactor = hashmap._loadFactor;
            this.no_entry_key = hashmap.no_entry_key;
            no_entry_value = hashmap.no_entry_value;
            // Freshly allocated arrays already hold zeros, so the linked calls that pass the
            // sentinel with the array run only when a sentinel is non-zero.
            if (this.no_entry_key != 0.0) {
                site$2(_set, this.no_entry_key);
            }
            if (no_entry_value != 0.0F) {
                site$3(v, no_entry_value);
            }
            setUp((int) site$4(10.0F / _loadFactor));
        }
        this.putAll(map);
    }
    /**
     * Lets the superclass choose the real capacity and size its arrays, then gives v that same
     * length so every index lines up.
     */
    @Override
    protected int setUp(int initialCapacity) {
        int capacity = super.setUp(initialCapacity);
        v = new float[capacity];
        return capacity;
    }
    /**
     * The new empty arrays are swapped in before any reinsertion, because insertKey probes the
     * current _set and _states. Each occupied old slot gets a fresh index, so its value is copied
     * to that new index and not to its old one. Slots in any other state are dropped.
     */
    @Override
    protected void rehash(int newCapacity) {
        int oldCapacity = _set.length;
        double oldKeys[] = _set;
        float oldVals[] = v;
        byte oldStates[] = _states;
        _set = new double[newCapacity];
        v = new float[newCapacity];
        _states = new byte[newCapacity];
        for (int i = oldCapacity; i-- > 0;) {
            if (oldStates[i] == 1) {
                int index = insertKey(oldKeys[i]);
                v[index] = oldVals[i];
            }
        }
    }
    /**
     * Returns the previous value if the key was present, and no_entry_value otherwise.
     */
    @Override
    public float put(double key, float value) {
        return a(key, value, insertKey(key));
    }
    @Override
    public float putIfAbsent(double key, float value) {
        int index = insertKey(key);
        // A negative index means the key is already stored at -index-1. For example, -4 means slot
        // 3, whose value is returned and left unchanged.
        if (index < 0) {
            return v[-index - 1];
        } else {
            return a(key, value, index);
        }
    }
    /**
     * Shared tail of put and putIfAbsent. It turns a negative index back into the existing slot
     * and stores the value. For a new key it then calls postInsertHook, and only after the value
     * is already in v, so whatever the hook does to the arrays sees the finished entry.
     */
    private float a(double key, float value, int index) {
        float previous = no_entry_value;
        boolean isNewMapping = true;
        if (index < 0) {
            index = -index -1;
            previous = v[index];
            isNewMapping = false;
        }
        v[index] = value;
        if (isNewMapping) {
            postInsertHook(consumeFreeSlot);
        }
        return previous;
    }
    /**
     * Reserves room for every entry first, then converts each boxed key and value through linked
     * calls and puts the pair. Keys already present are overwritten.
     */
    @Override
    public void putAll(Map<? extends Double, ? extends Float> map) {
        ensureCapacity(map.size());
        for (Map.Entry<? extends Double, ? extends Float> e : map.entrySet()) {
            this.put(site$5(e.getKey()), site$6(e.getValue()));
        }
    }
    /**
     * Reserves room once for the whole source, then copies it pair by pair through the source's
     * iterator. advance must be called before key and value are read.
     */
    @Override
    public void putAll(gnu.trove.map.TDoubleFloatMap map) {
        ensureCapacity(map.size());
        gnu.trove.iterator.TDoubleFloatIterator iterator = map.iterator();
        while (iterator.hasNext()) {
            iterator.advance();
            this.put(iterator.key(), iterator.value());
        }
    }
    @Override
    public float get(double key) {
        // index returns a negative number for an absent key. So an absent key and a key mapped to
        // no_entry_value give the same result; containsKey tells the two apart.
        int index = index(key);
        return index < 0 ? no_entry_value : v[index];
    }
    @Override
    public void clear() {
        // After the superclass reset, each of the three arrays is passed to a linked call with the
        // full range 0 to its length and its sentinel: no_entry_key, no_entry_value, and state 0.
        super.clear();
        site$7(_set, 0, _set.length, no_entry_key);
        site$8(v, 0, v.length, no_entry_value);
        site$9(_states, 0, _states.length, (byte) 0);
    }
    @Override
    public boolean isEmpty() {
        return 0 == _size;
    }
    @Override
    public float remove(double key) {
        // The value is read before removeAt overwrites it. An absent key returns no_entry_value.
        float prev = no_entry_value;
        int index = index(key);
        if (index >= 0) {
            prev = v[index];
            removeAt(index);
        }
        return prev;
    }
    /**
     * Resets the value slot to the sentinel before the superclass handles the key and its state,
     * so a freed slot holds no stale value.
     */
    @Override
    protected void removeAt(int index) {
        v[index] = no_entry_value;
        super.removeAt(index);
    }
    @Override
    public gnu.trove.set.TDoubleSet keySet() {
        return new cH(this);
    }
    /**
     * Fills the result from index 0 while scanning slots from the top, so keys come out in reverse
     * slot order, not insertion order. The result is exactly size() long.
     */
    @Override
    public double[] keys() {
        double[] keys = new double[size()];
        double[] k = _set;
        byte[] states = _states;
        for (int i = k.length, j = 0; i-- > 0;) {
            if (states[i] == 1) {
                keys[j++] = k[i];
            }
        }
        return keys;
    }
    /**
     * Reuses dest when it has room, and leaves any entries past size() in a larger dest as they
     * were. A dest that is too small is replaced by a new array of length size(), so callers must
     * use the return value.
     */
    @Override
    public double[] keys(double[] dest) {
        if (dest.length < size()) {
            dest = new double[size()];
        }
        double[] k = _set;
        byte[] states = _states;
        for (int i = k.length, j = 0; i-- > 0;) {
            if (states[i] == 1) {
                dest[j++] = k[i];
            }
        }
        return dest;
    }
    @Override
    public TFloatCollection valueCollection() {
        return new FloatSeqOwner(this);
    }
    /**
     * Uses the same reverse slot order as keys(), so keys()[i] and values()[i] belong to one entry
     * as long as the map does not change between the two calls.
     */
    @Override
    public float[] values() {
        float[] vals = new float[size()];
        float[] values = v;
        byte[] states = _states;
        for (int i = values.length, j = 0; i-- > 0;) {
            if (states[i] == 1) {
                vals[j++] = values[i];
            }
        }
        return vals;
    }
    /**
     * Follows the same dest rules as keys(double[]): it is reused when large enough and replaced
     * otherwise.
     */
    @Override
    public float[] values(float[] dest) {
        if (dest.length < size()) {
            dest = new float[size()];
        }
        float[] values = v;
        byte[] states = _states;
        for (int i = values.length, j = 0; i-- > 0;) {
            if (states[i] == 1) {
                dest[j++] = values[i];
            }
        }
        return dest;
    }

    /**
     * Linear scan over every slot, comparing with float ==, so 0.0F and -0.0F count as the same
     * value.
     */
    @Override
    public boolean containsValue(float value) {
        byte[] states = _states;
        float[] vals = v;
        for (int i = vals.length; i-- > 0;) {
            if (states[i] == 1 &&  value == vals[i]) {
                return true;
            }
        }
        return false;
    }
    @Override
    public boolean containsKey(double key) {
        return contains(key);
    }
    @Override
    public gnu.trove.iterator.TDoubleFloatIterator iterator() {
        return new cE(this, this);
    }
    @Override
    public boolean forEachKey(gnu.trove.procedure.TDoubleProcedure procedure) {
        return forEach(procedure);
    }
    /**
     * Stops at the first procedure call that returns false and reports false. An empty map, or a
     * run where every call returns true, gives true.
     */
    @Override
    public boolean forEachValue(gnu.trove.procedure.TFloatProcedure procedure) {
        byte[] states = _states;
        float[] values = v;
        for (int i = values.length; i-- > 0;) {
            if (states[i] == 1 && !procedure.execute(values[i])) {
                return false;
            }
        } return true;
    }
    /**
     * Gives each occupied slot's key and value to the procedure, with the same early stop as
     * forEachValue.
     */
    @Override
    public boolean forEachEntry(gnu.trove.procedure.TDoubleFloatProcedure procedure) {
        byte[] states = _states;
        double[] keys = _set;
        float[] values = v;
        for (int i = keys.length; i-- > 0;) {
            if (states[i] == 1 && !procedure.execute(keys[i], values[i])) {
                return false;
            }
        }
        return true;
    }
    /**
     * Rewrites values in place. Keys and slot states are untouched, so no entry moves.
     */
    @Override
    public void transformValues(gnu.trove.function.TFloatFunction function) {
        byte[] states = _states;
        float[] values = v;
        for (int i = values.length; i-- > 0;) {
            if (states[i] == 1) {
                values[i] = function.execute(values[i]);
            }
        }
    }
    /**
     * Removes each entry the procedure rejects. Auto compaction is paused during the loop so
     * removeAt does not reorganize the arrays the loop is indexing. The finally block turns it
     * back on even if the procedure throws.
     */
    @Override
    public boolean retainEntries(gnu.trove.procedure.TDoubleFloatProcedure procedure) {
        boolean modified = false;
        final byte[] states = _states;
        final double[] keys = _set;
        final float[] values = v;
        tempDisableAutoCompaction();
        try {
            for (int i = keys.length; i-- > 0;) {
                if (states[i] == 1) {
                    if (!procedure.execute(keys[i], values[i])) {
                        removeAt(i);
                        modified = true;
                    }
                }
            }
        } finally {
            reenableAutoCompaction(true);
        }
        return modified;
    }
    /**
     * Adds 1.0F only when the key exists. For an absent key it returns false and stores nothing.
     */
    @Override
    public boolean increment(double key) {
        return adjustValue(key, 1.0F);
    }
    @Override
    public boolean adjustValue(double key, float amount) {
        int index = index(key);
        if (index < 0) {
            return false;
        }
        v[index] += amount;
        return true;
    }
    /**
     * For an existing key it adds amount and returns the sum. For a new key it stores initialValue
     * without adding amount. For example, with an absent key, amount 2 and initialValue 5, the
     * first call gives 5 and a second call gives 7.
     */
    @Override
    public float adjustOrPutValue(double key, float amount, float initialValue) {
        float newValue = initialValue;
        boolean isNewMapping = true;
        int index = insertKey(key);
        if (index < 0) {
            index = -index -1;
            newValue = (v[index] += amount);
            isNewMapping = false;
        } else {
            v[index] = newValue;
        }
        byte previousState = _states[index];
        // As in a, the insert hook runs only for a new key, after its value is stored.
        if (isNewMapping) {
            postInsertHook(consumeFreeSlot);
        }
        return newValue;
    }
    @Override
    public boolean equals(Object other) {
        if (! (other instanceof gnu.trove.map.TDoubleFloatMap)) {
            return false;
        }
        gnu.trove.map.TDoubleFloatMap that = (gnu.trove.map.TDoubleFloatMap)other;
        // Maps of different sizes are never equal, which also means every entry of the other map
        // needs no separate check.
        if (that.size() != this.size()) {
            return false;
        }
        float[] values = v;
        byte[] states = _states;
        float this_no_entry_value = getNoEntryValue();
        float that_no_entry_value = that.getNoEntryValue();
        for (int i = values.length; i-- > 0;) {
            if (states[i] == 1) {
                double key = _set[i];
                float that_value = that.get(key);
                float this_value = values[i];
                // containsKey is checked as well as get, because get on a missing key returns the
                // other map's no-entry value, which could match this entry's value.
                if (this_value != that_value || !that.containsKey(key)) {
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * Adds one term per entry, each term being the XOR of linked hashes of the key and the value.
     * Because addition does not depend on order, equal maps with different capacities or slot
     * layouts hash alike. Overflow simply wraps.
     */
    @Override
    public int hashCode() {
        int hashcode = 0;
        byte[] states = _states;
        for (int i = v.length; i-- > 0;) {
            if (states[i] == 1) {
                hashcode += site$10(_set[i]) ^
                    site$11(v[i]);
            }
        }
        return hashcode;
    }
    @Override
    public String toString() {
        // Builds the text by handing the buffer to cD once per entry, then appends one more string
        // and returns the result through linked calls.
        final StringBuilder buf = new StringBuilder(bX$dz.y(""));
        this.forEachEntry(new cD(this, buf));
        site$12(buf, bX$dz.y(""));
        return site$13(buf);
    }
    /**
     * Writes a leading byte 0, then the superclass state, the entry count, and one double key and
     * float value per occupied slot. readExternal must read in exactly this order.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeByte(0);
        super.writeExternal(out);
        out.writeInt(_size);
        for (int i = _states.length; i-- > 0;) {
            if (_states[i] == 1) {
                out.writeDouble(_set[i]);
                out.writeFloat(v[i]);
            }
        }
    }
    @Override
    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
        // Reads the leading byte and ignores its value, restores the superclass state, and sizes
        // the table for the stored count. It then reinserts the pairs with put, so each one lands
        // at an index that fits this table's capacity.
        in.readByte();
        super.readExternal(in);
        int size = in.readInt();
        setUp(size);
        while (size-- > 0) {
            double key = in.readDouble();
            float val = in.readFloat();
            this.put(key, val);
        }
    }
    // Decodes owner class, member name and descriptor from the data string and links a constant call site to that member.
    private static Object Lw(final MethodHandles.Lookup lookup, final String name, final MethodType type, final String data) {
        Exception error = null;
        // The body runs once. Success returns from inside the loop. Any exception sets state to 2,
        // which ends the loop, and the method then throws a BootstrapMethodError without a cause.
        for (int state = 0; state == 0; ) try {
            final MethodHandle mh;
            final int[] k = new int[4];
            int k0 = 0, k1 = 0, k2 = 0, k3 = 0;
            // Packs the first eight chars of name, two per int, into four key words, so name needs
            // at least eight chars or indexing throws.
            final char[] nameChars = name.toCharArray();
            k[0] = (nameChars[1] << 16) | nameChars[0];
            k[1] = (nameChars[3] << 16) | nameChars[2];
            k[2] = (nameChars[5] << 16) | nameChars[4];
            k[3] = (nameChars[7] << 16) | nameChars[6];
            final char[] d = data.toCharArray();
            // Every eight chars, 48 mixing rounds update the four running values from the key
            // words. Each char is then XORed with one of those running values, chosen by its
            // position modulo 8.
            for (int i = 0, l = d.length; i < l; i++) {
                if (i % 8 == 0) {
                    for (int j = 0; j <= 47; j++) {
                        k1 += k0 + (k0 << 6 ^ k0 >> 8) + (k[j % 4] + j);
                        k0 += k1 + (k1 << 6 ^ k1 >> 8) + (k[j % 4] + j);
                        k3 += k2 + (k2 << 6 ^ k2 >> 8) + (k[j % 4] + j);
                        k2 += k3 + (k3 << 6 ^ k3 >> 8) + (k[j % 4] + j);
                    }
                }
                switch (i % 8) {
                    case 0: d[i] ^= k0 >> 16; break;
                    case 1: d[i] ^= k1; break;
                    case 2: d[i] ^= k2 >> 16; break;
                    case 3: d[i] ^= k3; break;
                    case 4: d[i] ^= k0 >> 16; break;
                    case 5: d[i] ^= k1; break;
                    case 6: d[i] ^= k2 >> 16; break;
                    case 7: d[i] ^= k3; break;
                }
            }
            // After the transform, d[0] selects the lookup kind and d[1] is the owner name's
            // length. The char after the owner name gives the member name's length, and everything
            // after the member name is the method descriptor.
            final Class owner = Class.forName(new String(d, 2, d[1]));
            // The value 184 selects findStatic; every other value selects findVirtual.
            switch (d[0]) {
                case 184: mh = lookup.findStatic(owner, new String(d, 3 + d[1], d[2 + d[1]]), MethodType.fromMethodDescriptorString(new String(d, 3 + d[1] + d[2 + d[1]], d.length - (3 + d[1] + d[2 + d[1]])), cC.class.getClassLoader())); break;
                default: mh = lookup.findVirtual(owner, new String(d, 3 + d[1], d[2 + d[1]]), MethodType.fromMethodDescriptorString(new String(d, 3 + d[1] + d[2 + d[1]], d.length - (3 + d[1] + d[2 + d[1]])), cC.class.getClassLoader())); break;
            }
            // asType adapts the handle to the type the call site asks for. A mismatch throws and
            // lands in the catch block.
            return new ConstantCallSite(mh.asType(type));
        } catch (final Exception e) {
            error = e;
            state = 2;
        }
        throw new BootstrapMethodError();
    }
    // Caches one linked value or linkage failure per call site slot.
    private static final class Linkage$ {
        /**
         * One slot per id from 0 to 14. Slot 1 holds the bootstrap handle and the other slots hold
         * call sites.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(15);
        final Object value;
        final LinkageError error;
        Linkage$(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet keeps only the first result stored for an id, so threads that race to link
         * all use the same value or error. A later, freshly built result is discarded.
         */
        static Linkage$ keep(final int id, final Object value, final LinkageError error) {
            cells.compareAndSet(id, null, new Linkage$(value, error));
            return cells.get(id);
        }
        /**
         * Rethrows a cached link error on every call, so a slot that failed to link is never tried
         * again.
         */
        Object get() {
            if (error != null) throw error;
            else return value;
        }
        /**
         * Invokes the bootstrap with (lookup, name, type, data) and accepts only a CallSite whose
         * target type equals args[2], the requested type. Errors pass through unchanged; any other
         * throwable is wrapped in a BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object callsite = bootstrap.invokeWithArguments(args);
                if (!(callsite instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) callsite).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return callsite;
            } catch (final Error e) {
                throw e;
            } catch (final Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (final Error e) {
                throw e;
            } catch (final Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
        /**
         * Returns an existing LinkageError cause as it is. Otherwise it maps the reflective
         * exception to the matching error type, falls back to IncompatibleClassChangeError, and
         * attaches the original cause.
         */
        static LinkageError failure(final ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        /**
         * Generic erasure turns the cast into a no-op, so any throwable, checked or not, is
         * rethrown unchanged. The declared return type only lets callers write throw.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable e) throws T {
            throw (T) e;
        }
    }
    /**
     * Links slot 0 on its first use and reuses the cached site afterwards. invokeExact needs the
     * (int,int)int shape of type$1 exactly, and the argument types and the result cast supply it.
     */
    private static int site$0(final int arg0, final int arg1) {
        Linkage$ $callsite = Linkage$.cells.get(0);
        if ($callsite == null) {
            try {
                $callsite = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (final LinkageError e) {
                $callsite = Linkage$.keep(0, null, e);
            }
        }
        try {
            return (int) ((CallSite) $callsite.get()).getTarget().invokeExact(arg0, arg1);
        } catch (final Throwable $throwable) {
            throw Linkage$.<RuntimeException>pass($throwable);
        }
    }
    /**
     * Finds a static method in this class with the shape (Lookup, String, MethodType, String)
     * returning Object, the same shape as Lw, and caches the handle in slot 1. Reflective failures
     * are turned into LinkageErrors so the cache can hold them.
     */
    private static MethodHandle handle$0() {
        Linkage$ $cell = Linkage$.cells.get(1);
        if ($cell == null) {
            try {
                $cell = Linkage$.keep(1, MethodHandles.lookup().findStatic(cC.class, "", type$0()), null);
            } catch (final ReflectiveOperationException e) {
                $cell = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (final LinkageError e) {
                $cell = Linkage$.keep(1, null, e);
            }
        }
        return (MethodHandle) $cell.get();
    }
    private static MethodType type$0() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }
    private static MethodType type$1() {
        return MethodType.methodType(int.class, new Class<?>[]{int.class, int.class});
    }
    /**
     * Same pattern as site$0 with the same type but its own slot 2, so each call is linked on its
     * own.
     */
    private static int site$1(final int arg0, final int arg1) {
        Linkage$ $callsite = Linkage$.cells.get(2);
        if ($callsite == null) {
            try {
                $callsite = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (final LinkageError e) {
                $callsite = Linkage$.keep(2, null, e);
            }
        }
        try {
            return (int) ((CallSite) $callsite.get()).getTarget().invokeExact(arg0, arg1);
        } catch (final Throwable $throwable) {
            throw Linkage$.<RuntimeException>pass($throwable);
        }
    }
    /**
     * Slot 3, used by the copy constructor with the key array and the key sentinel. It returns
     * nothing.
     */
    private static void site$2(final double[] arg0, final double arg1) {
        Linkage$ $callsite = Linkage$.cells.get(3);
        if ($callsite == null) {
            try {
                $callsite = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (final LinkageError e) {
                $callsite = Linkage$.keep(3, null, e);
            }
        }
        try {
            ((CallSite) $callsite.get()).getTarget().invokeExact(arg0, arg1);
        } catch (final Throwable $throwable) {
            throw Linkage$.<RuntimeException>pass($throwable);
        }
    }
    private static MethodType type$2() {
        return MethodType.methodType(void.class, new Class<?>[]{double[].class, double.class});
    }
    /**
     * Slot 4, the value-array counterpart of site$2.
     */
    private static void site$3(final float[] arg0, final float arg1) {
        Linkage$ $callsite = Linkage$.cells.get(4);
        if ($callsite == null) {
            try {
                $callsite = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (final LinkageError e) {
                $callsite = Linkage$.keep(4, null, e);
            }
        }
        try {
            ((CallSite) $callsite.get()).getTarget().invokeExact(arg0, arg1);
        } catch (final Throwable $throwable) {
            throw Linkage$.<RuntimeException>pass($throwable);
        }
    }
    private static MethodType type$3() {
        return MethodType.methodType(void.class, new Class<?>[]{float[].class, float.class});
    }
    /**
     * Slot 5. It takes and returns a double, and the copy constructor casts the result to an int
     * capacity.
     */
    private static double site$4(final double arg0) {
        Linkage$ $callsite = Linkage$.cells.get(5);
        if ($callsite == null) {
            try {
                $callsite = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (final LinkageError e) {
                $callsite = Linkage$.keep(5, null, e);
            }
        }
        try {
            return (double) ((CallSite) $callsite.get()).getTarget().invokeExact(arg0);
        } catch (final Throwable $throwable) {
            throw Linkage$.<RuntimeException>pass($throwable);
        }
    }
    private static MethodType type$4() {
        return MethodType.methodType(double.class, new Class<?>[]{double.class});
    }
    /**
     * Slot 6. It takes a boxed key as an Object and must produce a primitive double for put.
     */
    private static double site$5(final Object arg0) {
        Linkage$ $callsite = Linkage$.cells.get(6);
        if ($callsite == null) {
            try {
                $callsite = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
            } catch (final LinkageError e) {
                $callsite = Linkage$.keep(6, null, e);
            }
        }
        try {
            return (double) ((CallSite) $callsite.get()).getTarget().invokeExact(arg0);
        } catch (final Throwable $throwable) {
            throw Linkage$.<RuntimeException>pass($throwable);
        }
    }
    private static MethodType type$5() {
        return MethodType.methodType(double.class, new Class<?>[]{Object.class});
    }
    /**
     * Slot 7. It takes a boxed value as an Object and must produce a primitive float.
     */
    private static float site$6(final Object arg0) {
        Linkage$ $callsite = Linkage$.cells.get(7);
        if ($callsite == null) {
            try {
                $callsite = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""), null);
            } catch (final LinkageError e) {
                $callsite = Linkage$.keep(7, null, e);
            }
        }
        try {
            return (float) ((CallSite) $callsite.get()).getTarget().invokeExact(arg0);
        } catch (final Throwable $throwable) {
            throw Linkage$.<RuntimeException>pass($throwable);
        }
    }
    private static MethodType type$6() {
        return MethodType.methodType(float.class, new Class<?>[]{Object.class});
    }
    /**
     * Slot 8, called by clear with the key array, the full range and no_entry_key.
     */
    private static void site$7(final double[] arg0, final int arg1, final int arg2, final double arg3) {
        Linkage$ $callsite = Linkage$.cells.get(8);
        if ($callsite == null) {
            try {
                $callsite = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
            } catch (final LinkageError e) {
                $callsite = Linkage$.keep(8, null, e);
            }
        }
        try {
            ((CallSite) $callsite.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3);
        } catch (final Throwable $throwable) {
            throw Linkage$.<RuntimeException>pass($throwable);
        }
    }
    private static MethodType type$7() {
        return MethodType.methodType(void.class, new Class<?>[]{double[].class, int.class, int.class, double.class});
    }
    /**
     * Slot 9, called by clear with the value array, the full range and no_entry_value.
     */
    private static void site$8(final float[] arg0, final int arg1, final int arg2, final float arg3) {
        Linkage$ $callsite = Linkage$.cells.get(9);
        if ($callsite == null) {
            try {
                $callsite = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$8(), ""), null);
            } catch (final LinkageError e) {
                $callsite = Linkage$.keep(9, null, e);
            }
        }
        try {
            ((CallSite) $callsite.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3);
        } catch (final Throwable $throwable) {
            throw Linkage$.<RuntimeException>pass($throwable);
        }
    }
    private static MethodType type$8() {
        return MethodType.methodType(void.class, new Class<?>[]{float[].class, int.class, int.class, float.class});
    }
    /**
     * Slot 10, called by clear with the state array, the full range and state 0.
     */
    private static void site$9(final byte[] arg0, final int arg1, final int arg2, final byte arg3) {
        Linkage$ $callsite = Linkage$.cells.get(10);
        if ($callsite == null) {
            try {
                $callsite = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$9(), ""), null);
            } catch (final LinkageError e) {
                $callsite = Linkage$.keep(10, null, e);
            }
        }
        try {
            ((CallSite) $callsite.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3);
        } catch (final Throwable $throwable) {
            throw Linkage$.<RuntimeException>pass($throwable);
        }
    }
    private static MethodType type$9() {
        return MethodType.methodType(void.class, new Class<?>[]{byte[].class, int.class, int.class, byte.class});
    }
    /**
     * Slot 11, which gives hashCode an int for a key.
     */
    private static int site$10(final double arg0) {
        Linkage$ $callsite = Linkage$.cells.get(11);
        if ($callsite == null) {
            try {
                $callsite = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$10(), ""), null);
            } catch (final LinkageError e) {
                $callsite = Linkage$.keep(11, null, e);
            }
        }
        try {
            return (int) ((CallSite) $callsite.get()).getTarget().invokeExact(arg0);
        } catch (final Throwable $throwable) {
            throw Linkage$.<RuntimeException>pass($throwable);
        }
    }
    private static MethodType type$10() {
        return MethodType.methodType(int.class, new Class<?>[]{double.class});
    }
    /**
     * Slot 12, which gives hashCode an int for a value.
     */
    private static int site$11(final float arg0) {
        Linkage$ $callsite = Linkage$.cells.get(12);
        if ($callsite == null) {
            try {
                $callsite = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$11(), ""), null);
            } catch (final LinkageError e) {
                $callsite = Linkage$.keep(12, null, e);
            }
        }
        try {
            return (int) ((CallSite) $callsite.get()).getTarget().invokeExact(arg0);
        } catch (final Throwable $throwable) {
            throw Linkage$.<RuntimeException>pass($throwable);
        }
    }
    private static MethodType type$11() {
        return MethodType.methodType(int.class, new Class<?>[]{float.class});
    }
    /**
     * Slot 13, which toString uses with the buffer and one more string, returning a StringBuilder.
     */
    private static StringBuilder site$12(final Object arg0, final Object arg1) {
        Linkage$ $callsite = Linkage$.cells.get(13);
        if ($callsite == null) {
            try {
                $callsite = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$12(), ""), null);
            } catch (final LinkageError e) {
                $callsite = Linkage$.keep(13, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) $callsite.get()).getTarget().invokeExact(arg0, arg1);
        } catch (final Throwable $throwable) {
            throw Linkage$.<RuntimeException>pass($throwable);
        }
    }
    private static MethodType type$12() {
        return MethodType.methodType(StringBuilder.class, new Class<?>[]{Object.class, Object.class});
    }
    /**
     * Slot 14, which turns the finished buffer into the String that toString returns.
     */
    private static String site$13(final Object arg0) {
        Linkage$ $callsite = Linkage$.cells.get(14);
        if ($callsite == null) {
            try {
                $callsite = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$13(), ""), null);
            } catch (final LinkageError e) {
                $callsite = Linkage$.keep(14, null, e);
            }
        }
        try {
            return (String) ((CallSite) $callsite.get()).getTarget().invokeExact(arg0);
        } catch (final Throwable $throwable) {
            throw Linkage$.<RuntimeException>pass($throwable);
        }
    }
    private static MethodType type$13() {
        return MethodType.methodType(String.class, new Class<?>[]{Object.class});
    }

}
