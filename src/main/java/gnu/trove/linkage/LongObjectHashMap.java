/*
 * Maps primitive long keys to object values in an open-addressing table inherited from TLongHash.
 * The parent keeps keys in _set and slot states in _states, and this class keeps a values array in
 * which slot i belongs to key _set[i]. A state of 1 marks an occupied slot, and every lookup, bulk
 * copy, iteration, hash and serialization loop here filters on it. Writes go through insertKey and
 * putAtIndex, removals go through removeAt, and rehash rebuilds all three arrays together so they
 * keep the same length. The array fills, key unboxing, hashing and string assembly are not called
 * directly: each helper links its target once through a bootstrap handle and caches the result in
 * a CallSiteLinkage cell.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.StringVisitor;
import gnu.trove.f.b.hG;
import gnu.trove.f.b.hC;
import gnu.trove.f.b.PutVisitor;
import gnu.trove.function.TObjectFunction;
import gnu.trove.impl.Constants;
import gnu.trove.impl.hash.TLongHash;
import gnu.trove.impl.hash.THashPrimitiveIterator;
import gnu.trove.impl.hash.TPrimitiveHash;
import gnu.trove.iterator.TLongObjectIterator;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.procedure.TLongObjectProcedure;
import gnu.trove.procedure.TLongProcedure;
import gnu.trove.procedure.TObjectProcedure;
import gnu.trove.set.TLongSet;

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
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class LongObjectHashMap<V> extends TLongHash implements TLongObjectMap<V>, Externalizable {
    static final long serialVersionUID = 1L;
    /**
     * Handed to another map's forEachEntry by putAll(TLongObjectMap), so the other map drives the
     * copy; it is built once with this map and reused by every such call.
     */
    private final TLongObjectProcedure<V> visitor = new PutVisitor(this);
    /**
     * Parallel to _set and _states: values[i] only counts where _states[i] is 1. setUp and rehash
     * replace the whole array, so code must not hold on to it across inserts.
     */
    public transient V[] values;
    /**
     * Key written into every key slot by clear; writeExternal stores it and readExternal restores
     * it, and the copy constructor takes it from the source map.
     */
    protected long noEntryKey;

    public LongObjectHashMap() {
    }

    public LongObjectHashMap(final int n) {
        super(n);
        this.noEntryKey = Constants.DEFAULT_LONG_NO_ENTRY_VALUE;
    }

    public LongObjectHashMap(final int n, final float n2) {
        super(n, n2);
        this.noEntryKey = Constants.DEFAULT_LONG_NO_ENTRY_VALUE;
    }

    /**
     * Lets the caller choose the key that clear writes into emptied key slots, instead of the
     * default constant.
     */
    public LongObjectHashMap(final int n, final float n2, final long n3) {
        super(n, n2);
        this.noEntryKey = n3;
    }

    public LongObjectHashMap(final TLongObjectMap<? extends V> map) {
        // The table is sized from the source's entry count with a 0.5 load factor and keeps the
        // source's no-entry key before putAll copies the entries.
        this(map.size(), 0.5f, map.getNoEntryKey());
        this.putAll(map);
    }

    @Override
    protected int setUp(final int n) {
        // The parent allocates the key and state arrays and returns the chosen capacity; the
        // values array gets the same length so slot indexes line up.
        final int capacity = super.setUp(n);
        this.values = (V[]) new Object[capacity];
        return capacity;
    }

    @Override
    protected void rehash(final int n) {
        // The old arrays are kept in locals before the fields are replaced, because insertKey
        // writes into the new _set and _states while the loop still reads the old ones.
        final int length = this._set.length;
        final long[] keys = this._set;
        final V[] values = this.values;
        final byte[] states = this._states;
        this._set = new long[n];
        this.values = (V[]) new Object[n];
        this._states = new byte[n];
        // Only occupied slots are reinserted, so free and removed slots are dropped. insertKey
        // gives each key its new slot, which carries the value across. Keys in the old table are
        // distinct, so no reinsert finds an existing key.
        for (int i = length; i-- > 0;) {
            if (states[i] == 1) {
                this.values[this.insertKey(keys[i])] = values[i];
            }
        }
    }

    @Override
    public long getNoEntryKey() {
        return this.noEntryKey;
    }

    @Override
    public boolean containsKey(final long n) {
        return this.contains(n);
    }

    @Override
    public boolean containsValue(final Object o) {
        // Linear scan over every slot. The null case has its own loop so that o.equals is never
        // called on null, and in the other loop a reference match skips equals.
        final byte[] states = this._states;
        final V[] values = this.values;
        if (null == o) {
            for (int i = values.length; i-- > 0;) {
                if (states[i] == 1 && null == values[i]) {
                    return true;
                }
            }
        }
        else {
            for (int j = values.length; j-- > 0;) {
                if (states[j] == 1 && (o == values[j] || o.equals(values[j]))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public V get(final long n) {
        // index is negative for an absent key, so a missing key and a key mapped to null both give
        // null here; only containsKey tells them apart.
        final int index = this.index(n);
        return (V)((index < 0) ? null : this.values[index]);
    }

    @Override
    public V put(final long n, final V v) {
        // insertKey either claims a slot for a new key or reports an existing key as a negative
        // index; putAtIndex handles both cases and returns the previous value.
        return this.putAtIndex(v, this.insertKey(n));
    }

    @Override
    public V putIfAbsent(final long n, final V v) {
        final int insert = this.insertKey(n);
        // For an existing key the stored value is returned and left unchanged. Example: a key held
        // in slot 3 makes insertKey return -4, and -(-4) - 1 reads values[3].
        if (insert < 0) {
            return this.values[-insert - 1];
        }
        // Reached only for a new key, so putAtIndex stores the value, runs the insert hook and
        // returns null.
        return this.putAtIndex(v, insert);
    }

    /**
     * Stores v at the slot that insertKey reported and returns what that slot held before, or null
     * when the key is new.
     */
    private V putAtIndex(final V v, final int n) {
        V object = null;
        boolean b = true;
        int n2 = n;
        // a negative index means the key was already present at (-index - 1)
        if (n2 < 0) {
            n2 = -n2 - 1;
            object = this.values[n2];
            b = false;
        }
        this.values[n2] = v;
        // An existing key only has its value overwritten in place. Only a new key, with b still
        // true, counts as an insert and reaches postInsertHook.
        if (b) {
            this.postInsertHook(this.consumeFreeSlot);
        }
        return object;
    }

    @Override
    public V remove(final long n) {
        // Returns the removed value, which is null both when the key was absent and when it mapped
        // to null.
        V object = null;
        final int index = this.index(n);
        if (index >= 0) {
            object = this.values[index];
            this.removeAt(index);
        }
        return object;
    }

    @Override
    protected void removeAt(final int n) {
        // The value slot is cleared first so the removed slot keeps no reference to the object;
        // the parent's removeAt then handles the key side of the slot.
        this.values[n] = null;
        super.removeAt(n);
    }

    @Override
    public void putAll(final Map<? extends Long, ? extends V> map) {
        // Entries go in one at a time through put, so keys already present are overwritten; each
        // boxed key passes through unboxKey to get the long that put takes.
        for (final Map.Entry<? extends Long, ? extends V> entry : map.entrySet()) {
            this.put(unboxKey((Long)entry.getKey()), entry.getValue());
        }
    }

    @Override
    public void putAll(final TLongObjectMap<? extends V> map) {
        // The other map walks its own entries and feeds each one to the shared visitor, so no
        // iterator is needed here.
        map.forEachEntry(this.visitor);
    }

    @Override
    public void clear() {
        // After the parent resets its bookkeeping, the three arrays are reset in place at their
        // current length: keys to noEntryKey, states to 0 and values to null. No slot then reads
        // as occupied and no value stays referenced.
        super.clear();
        fillKeys(this._set, 0, this._set.length, this.noEntryKey);
        fillStates(this._states, 0, this._states.length, (byte)0);
        fillValues(this.values, 0, this.values.length, null);
    }

    @Override
    public TLongSet keySet() {
        return new hC(this);
    }

    @Override
    public long[] keys() {
        // Occupied keys are collected from the last slot down, so the order follows slot position,
        // not insertion. The array is sized by size(), which must equal the number of slots in
        // state 1.
        final long[] array = new long[this.size()];
        final long[] keys = this._set;
        final byte[] states = this._states;
        int n = 0;
        for (int i = keys.length; i-- > 0;) {
            if (states[i] == 1) {
                array[n++] = keys[i];
            }
        }
        return array;
    }

    @Override
    public long[] keys(final long[] array) {
        long[] array2 = array;
        // The caller's array is reused when it has room for _size keys; otherwise a new one of
        // exactly _size is made. Entries of a larger caller array past the copied keys are left as
        // they were.
        if (array2.length < this._size) {
            array2 = new long[this._size];
        }
        final long[] keys = this._set;
        final byte[] states = this._states;
        int n = 0;
        for (int i = keys.length; i-- > 0;) {
            if (states[i] == 1) {
                array2[n++] = keys[i];
            }
        }
        return array2;
    }

    @Override
    public Collection<V> valueCollection() {
        return new hG(this);
    }

    @Override
    public Object[] values() {
        // Uses the same reverse slot walk as keys(), so keys()[k] and values()[k] belong to the
        // same entry as long as the map is not changed in between.
        final Object[] array = new Object[this.size()];
        final V[] values = this.values;
        final byte[] states = this._states;
        int n = 0;
        for (int i = values.length; i-- > 0;) {
            if (states[i] == 1) {
                array[n++] = values[i];
            }
        }
        return array;
    }

    @Override
    public V[] values(V[] array) {
        V[] array2 = array;
        if (array2.length < this._size) {
            // An array that is too small is replaced by one from newArray, sized to _size, using
            // the class that classOf returns for the given array's class.
            array2 = (V[])newArray(classOf(array2.getClass()), this._size);
        }
        final V[] values = this.values;
        final byte[] states = this._states;
        int n = 0;
        for (int i = values.length; i-- > 0;) {
            if (states[i] == 1) {
                array2[n++] = values[i];
            }
        }
        return array2;
    }

    @Override
    public TLongObjectIterator<V> iterator() {
        // The map is passed twice: as the typed owner for key and value reads, and as the hash
        // whose slots the base iterator walks.
        return new EntryIterator<V>(this, this);
    }

    @Override
    public boolean forEachKey(final TLongProcedure procedure) {
        return this.forEach(procedure);
    }

    @Override
    public boolean forEachValue(final TObjectProcedure<? super V> objectProcedure) {
        final byte[] states = this._states;
        final V[] values = this.values;
        // Stops at the first value for which the procedure returns false and reports false; true
        // means the procedure accepted every occupied slot.
        for (int i = values.length; i-- > 0;) {
            if (states[i] == 1 && !objectProcedure.execute(values[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean forEachEntry(final TLongObjectProcedure<? super V> procedure) {
        final byte[] states = this._states;
        final long[] keys = this._set;
        final V[] values = this.values;
        // Keys and values are read from the same slot, so each call gets a matching pair; returns
        // false at the first refusal.
        for (int i = keys.length; i-- > 0;) {
            if (states[i] == 1 && !procedure.execute(keys[i], values[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean retainEntries(final TLongObjectProcedure<? super V> procedure) {
        boolean b = false;
        final byte[] states = this._states;
        final long[] keys = this._set;
        final V[] values = this.values;
        // Auto compaction is paused while removeAt runs inside the loop, which keeps walking the
        // local array references. The finally block turns it back on even if the procedure throws.
        this.tempDisableAutoCompaction();
        try {
            for (int i = keys.length; i-- > 0;) {
                if (states[i] == 1 && !procedure.execute(keys[i], values[i])) {
                    this.removeAt(i);
                    b = true;
                }
            }
        }
        finally {
            this.reenableAutoCompaction(true);
        }
        // True when at least one entry was removed.
        return b;
    }

    @Override
    public void transformValues(final TObjectFunction<V, V> function) {
        final byte[] states = this._states;
        final V[] values = this.values;
        // Each occupied value is replaced in place by the function's result; keys, states and size
        // stay as they are, so a null result keeps the key mapped to null.
        for (int i = values.length; i-- > 0;) {
            if (states[i] == 1) {
                values[i] = function.execute(values[i]);
            }
        }
    }

    @Override
    public boolean equals(final Object o) {
        // Any TLongObjectMap of the same size with the same key-to-value pairs counts as equal,
        // whatever its class.
        if (!(o instanceof TLongObjectMap)) {
            return false;
        }
        final TLongObjectMap other = (TLongObjectMap)o;
        if (other.size() != this.size()) {
            return false;
        }
        try {
            final TLongObjectIterator<V> iterator = this.iterator();
            while (iterator.hasNext()) {
                iterator.advance();
                final long key = iterator.key();
                final V value = iterator.value();
                // A null value matches only when the other map both has the key and maps it to
                // null, because get also returns null for an absent key. Example: this map has 7
                // mapped to null and the other lacks 7; get(7) is null but containsKey(7) is
                // false, so the maps differ.
                if (value == null) {
                    if (other.get(key) != null) {
                        return false;
                    }
                    if (!other.containsKey(key)) {
                        return false;
                    }
                }
                else if (!value.equals(other.get(key))) {
                    return false;
                }
            }
            return true;
        }
        catch (ClassCastException ex) {}
        return true;
    }

    @Override
    public int hashCode() {
        int n = 0;
        final V[] values = this.values;
        final byte[] states = this._states;
        final long[] keys = this._set;
        // Adds hashOf(key) XOR the value's hashCode for each occupied slot. Addition makes the sum
        // independent of slot order, and a null value contributes hashOf(key) alone.
        for (int i = values.length; i-- > 0;) {
            if (states[i] == 1) {
                n += (hashOf(keys[i]) ^ ((values[i] == null) ? 0 : values[i].hashCode()));
            }
        }
        return n;
    }

    @Override
    public void writeExternal(final ObjectOutput objectOutput) throws IOException {
        // Layout: a zero byte, the parent's fields, noEntryKey, the entry count, then one long key
        // and one object value per occupied slot; readExternal reads them back in exactly this
        // order.
        objectOutput.writeByte(0);
        super.writeExternal(objectOutput);
        objectOutput.writeLong(this.noEntryKey);
        objectOutput.writeInt(this._size);
        for (int i = this._states.length; i-- > 0;) {
            if (this._states[i] == 1) {
                objectOutput.writeLong(this._set[i]);
                objectOutput.writeObject(this.values[i]);
            }
        }
    }

    @Override
    public void readExternal(final ObjectInput objectInput) throws IOException, ClassNotFoundException {
        // The leading byte is read and discarded.
        objectInput.readByte();
        super.readExternal(objectInput);
        this.noEntryKey = objectInput.readLong();
        int i = objectInput.readInt();
        // setUp runs with the entry count before the puts, so the arrays are reallocated for that
        // many entries, and the loop reads exactly that many key and value pairs.
        this.setUp(i);
        while (i-- > 0) {
            this.put(objectInput.readLong(), (V)objectInput.readObject());
        }
    }

    @Override
    public String toString() {
        // StringVisitor appends the entries between an opening piece and a closing piece, both
        // obtained from bX$dz.y. The closing piece goes through appendEnd with the builder, and
        // toText turns the builder into the returned String.
        final StringBuilder stringBuilder = new StringBuilder(bX$dz.y(""));
        this.forEachEntry(new StringVisitor(this, stringBuilder));
        appendEnd(stringBuilder, bX$dz.y(""));
        return toText(stringBuilder);
    }

    /**
     * Iterator over the entries of a {@link LongObjectHashMap}.
     */
    static class EntryIterator<V> extends THashPrimitiveIterator implements TLongObjectIterator<V> {

        /**
         * Owner whose keys and values arrays are read at the base iterator's current _index.
         */
        final LongObjectHashMap<V> map;

        EntryIterator(final LongObjectHashMap<V> map, final TPrimitiveHash hash) {
            super(hash);
            this.map = map;
        }

        @Override
        public void advance() {
            // moveToNextIndex moves _index to the next slot. key(), value() and setValue() all use
            // _index as advance left it, so advance has to come first, as it does in equals.
            moveToNextIndex();
        }

        @Override
        public long key() {
            return this.map._set[_index];
        }

        @Override
        public V value() {
            return this.map.values[_index];
        }

        @Override
        public V setValue(final V value) {
            // Writes straight into the map's values array at the current slot and returns the old
            // value; the key and the map's size do not change.
            final V old = value();
            this.map.values[_index] = value;
            return old;
        }
    }

    // Bootstrap for the encoded call sites: decodes the target class, name and descriptor from s2.
    private static Object bootstrap23(final MethodHandles.Lookup lookup, final String s, final MethodType methodType, final String s2) {
        // n starts at 0 so the body runs once and is set to 2 before any work. A success returns a
        // call site, while a caught exception ends the loop and falls through to the
        // BootstrapMethodError below.
        int n = 0;
        Exception ex = null;
        while (n == 0) {
            MethodHandle target;
            try {
                n = 2;
                int n2 = 0;
                int n3 = 0;
                int n4 = 0;
                int n5 = 0;
                final int[] array = new int[4];
                char[] charArray = s.toCharArray();
                // The first eight chars of the name argument, paired low and high, form four ints
                // that seed the decoding of s2, so s must hold at least eight chars.
                array[0] = (charArray[1] << 16 | charArray[0]);
                array[1] = (charArray[3] << 16 | charArray[2]);
                array[2] = (charArray[5] << 16 | charArray[4]);
                array[3] = (charArray[7] << 16 | charArray[6]);
                charArray = s2.toCharArray();
                int i = 0;
                // s2 is decoded in place, one char at a time, into the layout that is parsed after
                // the loop.
                for (int length = charArray.length; i < length; ++i) {
                    // At every eighth char the four running ints n2 to n5 go through 48 rounds
                    // that mix shifts of each other with the seed ints, so each block of eight
                    // chars is XORed with fresh values.
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; ++j) {
                            n3 += n2 + ((n2 << 6) ^ n2 >> 8) + (array[j % 4] + j);
                            n2 += n3 + ((n3 << 6) ^ n3 >> 8) + (array[j % 4] + j);
                            n5 += n4 + ((n4 << 6) ^ n4 >> 8) + (array[j % 4] + j);
                            n4 += n5 + ((n5 << 6) ^ n5 >> 8) + (array[j % 4] + j);
                        }
                    }
                    // Positions 0 and 4 use the high half of n2, 1 and 5 the low half of n3, 2 and
                    // 6 the high half of n4, and 3 and 7 the low half of n5; the cast to char
                    // keeps 16 bits.
                    switch (i % 8) {
                        case 0: {
                            final int n6 = i;
                            charArray[n6] = (char)(charArray[n6] ^ n2 >> 16);
                            break;
                        }
                        case 1: {
                            final int n7 = i;
                            charArray[n7] = (char)(charArray[n7] ^ n3);
                            break;
                        }
                        case 2: {
                            final int n8 = i;
                            charArray[n8] = (char)(charArray[n8] ^ n4 >> 16);
                            break;
                        }
                        case 3: {
                            final int n9 = i;
                            charArray[n9] = (char)(charArray[n9] ^ n5);
                            break;
                        }
                        case 4: {
                            final int n10 = i;
                            charArray[n10] = (char)(charArray[n10] ^ n2 >> 16);
                            break;
                        }
                        case 5: {
                            final int n11 = i;
                            charArray[n11] = (char)(charArray[n11] ^ n3);
                            break;
                        }
                        case 6: {
                            final int n12 = i;
                            charArray[n12] = (char)(charArray[n12] ^ n4 >> 16);
                            break;
                        }
                        case 7: {
                            final int n13 = i;
                            charArray[n13] = (char)(charArray[n13] ^ n5);
                            break;
                        }
                    }
                }
                // Decoded layout: char 0 picks the lookup kind and char 1 is the class-name length
                // L, with the name starting at 2. Char L+2 is the method-name length M, with the
                // name starting at L+3. The rest, from L+M+3 to the end, is the method descriptor.
                final Class<?> forName = Class.forName(new String(charArray, 2, charArray[1]));
                MethodHandle methodHandle;
                // A char 0 of 184 selects a static method and any other value a virtual one; the
                // descriptor is resolved with this class's loader.
                switch (charArray[0]) {
                    case 184: {
                        methodHandle = lookup.findStatic(forName, new String(charArray, charArray[1] + 3, charArray[charArray[1] + 2]), MethodType.fromMethodDescriptorString(new String(charArray, charArray[1] + charArray[charArray[1] + 2] + 3, charArray.length - (charArray[1] + charArray[charArray[1] + 2] + 3)), LongObjectHashMap.class.getClassLoader()));
                        break;
                    }
                    default: {
                        methodHandle = lookup.findVirtual(forName, new String(charArray, charArray[1] + 3, charArray[charArray[1] + 2]), MethodType.fromMethodDescriptorString(new String(charArray, charArray[1] + charArray[charArray[1] + 2] + 3, charArray.length - (charArray[1] + charArray[charArray[1] + 2] + 3)), LongObjectHashMap.class.getClassLoader()));
                        break;
                    }
                }
                // asType adapts the handle to the type the call site requests and throws if the
                // types cannot be converted. The ConstantCallSite built from it keeps that target
                // for good.
                target = methodHandle.asType(methodType);
            }
            catch (Exception ex2) {
                ex = ex2;
                continue;
            }
            return new ConstantCallSite(target);
        }
        final Exception ex3 = ex;
        throw new BootstrapMethodError();
    }

    /**
     * Uses cell 0. On first use the call site is linked and stored, or the LinkageError from
     * linking is stored in its place. Later calls reuse the cell, and get rethrows a stored error,
     * so a failed link fails every call the same way.
     */
    private static long unboxKey(final Object o) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", unboxKeyType(), ""), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the call's static types to match the type from unboxKeyType
            // exactly, hence the (long) cast; any Throwable from the target is rethrown unchanged
            // through pass.
            return (long)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(o);
        }
        catch (Throwable compilerInitiatedHandler) {
            throw CallSiteLinkage.pass(compilerInitiatedHandler);
        }
    }

    /**
     * Cell 1 holds the handle of a static method of this class with bootstrapType's signature,
     * which has the same parameters as bootstrap23. Every other helper links its call site through
     * this handle.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(LongObjectHashMap.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException linkageError) {
                // failure turns reflective exceptions into the matching LinkageError so the cell
                // can store them like other linkage failures.
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(linkageError));
            }
            catch (LinkageError linkageError2) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, linkageError2);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    private static MethodType bootstrapType() {
        final Class[] array = new Class[4];
        array[0] = MethodHandles.Lookup.class;
        array[1] = String.class;
        array[2] = MethodType.class;
        array[3] = String.class;
        return MethodType.methodType(Object.class, (Class<?>[])array);
    }

    /**
     * Site type for unboxKey: Object in, primitive long out; site rejects a linked target of any
     * other type.
     */
    private static MethodType unboxKeyType() {
        final Class[] array = new Class[1];
        array[0] = Object.class;
        return MethodType.methodType(Long.TYPE, (Class<?>[])array);
    }

    /**
     * Uses cell 2; clear calls it with the key array, the range 0 to its length, and noEntryKey.
     */
    private static void fillKeys(final long[] array, final int n, final int n2, final long n3) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", fillKeysType(), ""), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            ((CallSite)callSiteLinkage.get()).getTarget().invokeExact(array, n, n2, n3);
        }
        catch (Throwable compilerInitiatedHandler) {
            throw CallSiteLinkage.pass(compilerInitiatedHandler);
        }
    }

    /**
     * Must equal the types used in the fillKeys call, since invokeExact checks them and site
     * compares the linked target's type against this one.
     */
    private static MethodType fillKeysType() {
        final Class[] array = new Class[4];
        array[0] = long[].class;
        array[1] = Integer.TYPE;
        array[2] = Integer.TYPE;
        array[3] = Long.TYPE;
        return MethodType.methodType(Void.TYPE, (Class<?>[])array);
    }

    /**
     * Uses cell 3; clear calls it to set every state byte to 0 over the whole array.
     */
    private static void fillStates(final byte[] array, final int n, final int n2, final byte b) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", fillStatesType(), ""), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            ((CallSite)callSiteLinkage.get()).getTarget().invokeExact(array, n, n2, b);
        }
        catch (Throwable compilerInitiatedHandler) {
            throw CallSiteLinkage.pass(compilerInitiatedHandler);
        }
    }

    private static MethodType fillStatesType() {
        final Class[] array = new Class[4];
        array[0] = byte[].class;
        array[1] = Integer.TYPE;
        array[2] = Integer.TYPE;
        array[3] = Byte.TYPE;
        return MethodType.methodType(Void.TYPE, (Class<?>[])array);
    }

    /**
     * Uses cell 4; clear calls it to null out the values array over its whole length.
     */
    private static void fillValues(final Object[] array, final int n, final int n2, final Object o) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(4);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", fillValuesType(), ""), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            ((CallSite)callSiteLinkage.get()).getTarget().invokeExact(array, n, n2, o);
        }
        catch (Throwable compilerInitiatedHandler) {
            throw CallSiteLinkage.pass(compilerInitiatedHandler);
        }
    }

    private static MethodType fillValuesType() {
        final Class[] array = new Class[4];
        array[0] = Object[].class;
        array[1] = Integer.TYPE;
        array[2] = Integer.TYPE;
        array[3] = Object.class;
        return MethodType.methodType(Void.TYPE, (Class<?>[])array);
    }

    /**
     * Uses cell 5; values(V[]) calls it with a class object and the required length, and casts the
     * Object result to V[].
     */
    private static Object newArray(final Object o, final int n) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(5);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", newArrayType(), ""), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (Object)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(o, n);
        }
        catch (Throwable compilerInitiatedHandler) {
            throw CallSiteLinkage.pass(compilerInitiatedHandler);
        }
    }

    private static MethodType newArrayType() {
        final Class[] array = new Class[2];
        array[0] = Object.class;
        array[1] = Integer.TYPE;
        return MethodType.methodType(Object.class, (Class<?>[])array);
    }

    /**
     * Uses cell 6; values(V[]) passes it the class of the caller's array to get the class handed
     * to newArray.
     */
    private static Class classOf(final Object o) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(6);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", classOfType(), ""), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (Class)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(o);
        }
        catch (Throwable compilerInitiatedHandler) {
            throw CallSiteLinkage.pass(compilerInitiatedHandler);
        }
    }

    private static MethodType classOfType() {
        final Class[] array = new Class[1];
        array[0] = Object.class;
        return MethodType.methodType(Class.class, (Class<?>[])array);
    }

    /**
     * Uses cell 7; hashCode calls it once per occupied key.
     */
    private static int hashOf(final long n) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(7);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", hashOfType(), ""), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(7, null, linkageError);
            }
        }
        try {
            return (int)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n);
        }
        catch (Throwable compilerInitiatedHandler) {
            throw CallSiteLinkage.pass(compilerInitiatedHandler);
        }
    }

    private static MethodType hashOfType() {
        final Class[] array = new Class[1];
        array[0] = Long.TYPE;
        return MethodType.methodType(Integer.TYPE, (Class<?>[])array);
    }

    /**
     * Uses cell 8; toString calls it with the builder and the closing piece.
     */
    private static StringBuilder appendEnd(final Object o, final Object o2) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(8);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendEndType(), ""), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(8, null, linkageError);
            }
        }
        try {
            return (StringBuilder)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable compilerInitiatedHandler) {
            throw CallSiteLinkage.pass(compilerInitiatedHandler);
        }
    }

    private static MethodType appendEndType() {
        final Class[] array = new Class[2];
        array[0] = Object.class;
        array[1] = Object.class;
        return MethodType.methodType(StringBuilder.class, (Class<?>[])array);
    }

    /**
     * Uses cell 9; toString returns its result as the map's text.
     */
    private static String toText(final Object o) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(9);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", toTextType(), ""), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(9, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(o);
        }
        catch (Throwable compilerInitiatedHandler) {
            throw CallSiteLinkage.pass(compilerInitiatedHandler);
        }
    }

    private static MethodType toTextType() {
        final Class[] array = new Class[1];
        array[0] = Object.class;
        return MethodType.methodType(String.class, (Class<?>[])array);
    }

    // Caches each linked call site (or its linkage failure) in its own cell.
    private static final class CallSiteLinkage
    {
        /**
         * Ten cells, one for each helper index 0 to 9; a cell stays null until its helper is first
         * used.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(10);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first entry stored for a cell win when threads link it at
         * the same time. The cell's current content is returned, so a thread that loses uses the
         * winner's site or error.
         */
        static CallSiteLinkage keep(final int n, final Object o, final LinkageError linkageError) {
            CallSiteLinkage.cells.compareAndSet(n, null, new CallSiteLinkage(o, linkageError));
            return CallSiteLinkage.cells.get(n);
        }

        /**
         * Returns the linked value or rethrows the stored linkage error.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap handle with the lookup, name, type and extra string. The result
         * must be a CallSite whose target type equals array[2], the requested type. Errors pass
         * through, and any other throwable becomes a BootstrapMethodError with it as the cause.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error err) {
                throw err;
            }
            catch (Throwable compilerInitiatedHandler) {
                throw new BootstrapMethodError(compilerInitiatedHandler);
            }
        }

        /**
         * Only a handle whose first parameter is a Lookup and that takes at least two parameters
         * is invoked. Its result passes through an identity handle for the class in array[2],
         * which casts it to that class. Any other handle ends in BootstrapMethodError.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() >= 2 && methodHandle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
                }
            }
            catch (Error err) {
                throw err;
            }
            catch (Throwable compilerInitiatedHandler) {
                throw new BootstrapMethodError(compilerInitiatedHandler);
            }
            throw new BootstrapMethodError();
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the checks run in order and a later
         * match replaces an earlier one: IllegalAccessException gives IllegalAccessError,
         * NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException gives
         * NoSuchFieldError, and anything else IncompatibleClassChangeError. The cause is set to
         * the exception's own cause if it has one, else to the exception.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }

        /**
         * The unchecked cast to the type variable lets any Throwable, checked ones included, be
         * thrown without a throws clause. The RuntimeException return type only lets callers write
         * throw pass(t); the method never returns.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
    }
}
