/*
 * Implements a set of byte values on open-addressing tables inherited from TByteHash: the parallel
 * arrays _set (keys) and _states (slot states, where 1 marks a live element). The bulk add,
 * remove, contains and retain operations all reduce to single-element add, remove, contains or
 * removeAt calls, while toArray, equals, hashCode, toString and writeExternal scan the slots whose
 * state is 1. Sizing, boxing, hashing, string building and no-entry filling go through private
 * static helpers, each of which links a call site through bootstrap on first use, caches it in one
 * CallSiteLinker cell and invokes its target. writeExternal and readExternal share one field
 * order: version, superclass state, size, load factor, no-entry value, then the keys.
 */
package gnu.trove.set.hash;

import gnu.trove.TByteCollection;
import gnu.trove.impl.hash.TByteHash;
import gnu.trove.iterator.TByteIterator;
import gnu.trove.set.TByteSet;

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

/**
 * An open addressed Set implementation for byte primitives.
 */
public class ByteHashSet extends TByteHash implements TByteSet, Externalizable {
    static final long SERIAL_VERSION = 1L;

    /**
     * Creates a new <code>ByteHashSet</code> instance with the default
     * capacity and load factor.
     */
    public ByteHashSet() {
        super();
    }

    /**
     * Creates a new <code>ByteHashSet</code> instance with the given
     * <tt>initialCapacity</tt>.
     *
     * @param initialCapacity an <code>int</code> value
     */
    public ByteHashSet(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Creates a new <code>ByteHashSet</code> instance with the given
     * <tt>initialCapacity</tt> and the specified load factor.
     *
     * @param initialCapacity an <code>int</code> value
     * @param loadFactor a <code>float</code> value
     */
    public ByteHashSet(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    /**
     * Creates a new <code>ByteHashSet</code> instance with the given
     * <tt>initialCapacity</tt> and the specified load factor.
     *
     * @param initialCapacity an <code>int</code> value
     * @param loadFactor a <code>float</code> value
     * @param noEntryValue a <code>byte</code> value that represents null
     */
    public ByteHashSet(int initialCapacity, float loadFactor, byte noEntryValue) {
        super(initialCapacity, loadFactor, noEntryValue);
        // The superclass stores capacity, load factor and no-entry value first. The key array is
        // then filled with the no-entry value only when that value is nonzero, because a new Java
        // byte array already holds zeros.
        if (noEntryValue != 0) {
            fillNoEntry(this._set, noEntryValue);
        }
    }

    /**
     * Creates a new <code>ByteHashSet</code> instance containing the
     * elements of <tt>collection</tt>.
     *
     * @param collection a <code>Collection</code> value
     */
    public ByteHashSet(Collection<? extends Byte> collection) {
        // The int constructor receives whatever capacityFromCollection returns for the collection
        // size and 10. The elements are then added one by one, so duplicates in the collection
        // collapse into one entry.
        this(capacityFromCollection(collection.size(), 10));
        addAll(collection);
    }

    /**
     * Creates a new <code>ByteHashSet</code> instance containing the
     * elements of <tt>collection</tt>.
     *
     * @param collection a <code>TByteCollection</code> value
     */
    public ByteHashSet(TByteCollection collection) {
        // The table is first sized from capacityFromSet. A ByteHashSet source then gets extra
        // handling below, and every source type ends in the same addAll copy.
        this(capacityFromSet(collection.size(), 10));
        // A ByteHashSet source passes on its load factor and no-entry value, so the copy treats
        // empty slots and growth the same way as the original.
        if (collection instanceof ByteHashSet) {
            ByteHashSet hashset = (ByteHashSet) collection;
            this._loadFactor = hashset._loadFactor;
            this.no_entry_value = hashset.no_entry_value;
            if (this.no_entry_value != 0) {
                fillNoEntryCopy(this._set, this.no_entry_value);
            }
            // Re-sizes after the load factor is adopted. For example, a load factor of 0.5 passes
            // 10.0 / 0.5 = 20.0 to loadCapacity, and its double result is truncated to int for
            // setUp.
            setUp((int) loadCapacity(10.0f / this._loadFactor));
        }
        // Copying runs last, so the elements land in tables that already carry the adopted
        // settings.
        addAll(collection);
    }

    /**
     * Creates a new <code>ByteHashSet</code> instance containing the
     * elements of <tt>array</tt>.
     *
     * @param array an array of <code>byte</code> primitives
     */
    public ByteHashSet(byte[] array) {
        // addAll(byte[]) walks the array from its last index; repeated values are stored once.
        this(capacityFromArray(array.length, 10));
        addAll(array);
    }

    /** {@inheritDoc} */
    @Override
    public TByteIterator iterator() {
        return new SetIterator(this, this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] toArray() {
        // j counts live slots as they are found, so the result has exactly size() entries,
        // provided _size matches the number of state-1 slots. The order follows the slots from the
        // highest index down, not insertion order.
        byte[] result = new byte[size()];
        byte[] keys = _set;
        byte[] states = this._states;
        
        for(int i = states.length, j = 0; i-- > 0;) {
            if (states[i] == 1) {
                result[j++] = keys[i];
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] toArray(byte[] dest) {
        // dest must have at least size() slots, or the copy loop throws
        // ArrayIndexOutOfBoundsException before any marker is written.
        byte[] keys = _set;
        byte[] states = this._states;
        
        for(int i = states.length, j = 0; i-- > 0;) {
            if (states[i] == 1) {
                dest[j++] = keys[i];
            }
        }

        // When dest is longer than the set, the slot right after the last copied key receives
        // no_entry_value as an end marker. Slots beyond that one keep their old contents, and a
        // dest of exact size gets no marker.
        if (dest.length > _size) {
            dest[_size] = no_entry_value;
        }
        return dest;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean add(byte entry) {
        // A negative index from insertKey makes add report no change and skip postInsertHook
        // entirely.
        int index = insertKey(entry);
        
        if (index < 0) {
            return false;
        }
        
        // Runs only after a real insertion, passing the consumeFreeSlot flag to the hook.
        postInsertHook(consumeFreeSlot);

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean remove(byte entry) {
        // index returns a negative value when the key is absent. Only a found slot is passed to
        // removeAt.
        int index = index(entry);
        if (index >= 0) {
            removeAt(index);
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean containsAll(Collection<?> collection) {
        // Returns false at the first element that is missing or not a Byte. An empty collection
        // yields true.
        for (Object element : collection) {
            if (element instanceof Byte) {
                // The boxed value goes through the unboxForContains helper before the primitive
                // lookup.
                byte ele = unboxForContains((Byte) element);
                if (!contains(ele)) {
                    return false;
                }
            } else {
                // A null or non-Byte element makes the whole test false rather than being skipped,
                // unlike removeAll(Collection), which ignores such elements.
                return false;
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean containsAll(TByteCollection collection) {
        // Stops at the first value that is not contained. An empty source yields true without
        // touching this set.
        TByteIterator iter = collection.iterator();
        while(iter.hasNext()) {
            if (! contains(iter.next())) {
                return false;
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean containsAll(byte[] array) {
        // Scans the array backwards and stops at the first missing value. An empty array yields
        // true.
        for (int i = array.length; i-- > 0;) {
            if (! contains(array[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean addAll(Collection<? extends Byte> collection) {
        boolean changed = false;
        // Each boxed element goes through unboxForAdd, and changed becomes true if at least one
        // add inserted a new key. For example, adding 3, 3 and 5 to an empty set inserts two keys
        // and returns true.
        for (Byte element : collection) {
            byte c = unboxForAdd(element);
            if (add(c)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * {@inheritDoc}
     * @see gnu.trove.TByteCollection#addAll(gnu.trove.TByteCollection)
     */
    @Override
    public boolean addAll(TByteCollection collection) {
        // Consumes the source iterator fully; the result is true when at least one value was new.
        boolean changed = false;
        TByteIterator iter = collection.iterator();
        while (iter.hasNext()) {
            byte element = iter.next();
            if (add(element)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean addAll(byte[] array) {
        // Adds from the last array index to the first; the result is true if any value was
        // inserted.
        boolean changed = false;
        for (int i = array.length; i-- > 0;) {
            if (add(array[i])) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean retainAll(Collection<?> collection) {
        boolean modified = false;
        TByteIterator iter = iterator();
        while (iter.hasNext()) {
            // Each live key is boxed through the box helper so that the generic collection's
            // contains can test it. Misses are dropped through the iterator's own remove, which
            // keeps the walk consistent while the set shrinks.
            if (!collection.contains(box(iter.next()))) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean retainAll(TByteCollection collection) {
        // A set retaining itself would keep every element, so this returns false early without
        // iterating.
        if (this == collection) {
            return false;
        }
        boolean modified = false;
        TByteIterator iter = iterator();
        while (iter.hasNext()) {
            if (! collection.contains(iter.next())) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean retainAll(byte[] array) {
        boolean changed = false;
        // The array is passed to checkArray before any slot is examined.
        checkArray(array);
        
        byte[] keys = _set;
        byte[] states = this._states;

        // The flag is raised for the whole scan and lowered afterwards. The loop walks local
        // references to the key and state arrays, so it relies on those arrays not being replaced
        // while removeAt runs.
        _autoCompactTemporaryDisable = true;

        // Visits every slot from the top down. A live key is removed when indexIn returns a
        // negative result for it in the given array.
        for (int i = keys.length; i-- > 0;) {
            if (states[i] == 1 && indexIn(array, keys[i]) < 0) {
                removeAt(i);
                changed = true;
            }
        }

        // Turned back off only after the scan finishes, so every removal in this call happens
        // under the disabled setting.
        _autoCompactTemporaryDisable = false;

        return changed;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean changed = false;
        for (Object element : collection) {
            // Elements that are null or not Byte are skipped silently. The result is true if at
            // least one matching key was removed.
            if (element instanceof Byte) {
                byte c = unboxForRemove((Byte) element);
                if (remove(c)) {
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean removeAll(TByteCollection collection) {
        // Removes each value the source yields; values that were absent leave changed unchanged.
        boolean changed = false;
        TByteIterator iter = collection.iterator();
        while (iter.hasNext()) {
            byte element = iter.next();
            if (remove(element)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean removeAll(byte[] array) {
        // Duplicates in the array are harmless: the second remove of the same value finds nothing
        // and returns false.
        boolean changed = false;
        for (int i = array.length; i-- > 0;) {
            if (remove(array[i])) {
                changed = true;
            }
        }
        return changed;
    }

    /** {@inheritDoc} */
    @Override
    public void clear() {
        // The superclass clear runs first. The loop then resets every slot's key to no_entry_value
        // and its state to 0, so no slot still reads as live.
        super.clear();

        byte[] keys = _set;
        byte[] states = this._states;

        for (int i = keys.length; i-- > 0;) {
            keys[i] = no_entry_value;
            states[i] = 0;
        }
    }

    @Override
    protected void rehash(int newCapacity) {
        // The old arrays are kept in locals because _set and _states are replaced with fresh
        // arrays before reinsertion.
        int oldCapacity = _set.length;
        byte oldKeys[] = _set;
        byte oldVals[] = _states;

        _set = new byte[newCapacity];
        _states = new byte[newCapacity];

        // Only slots with state 1 are carried over. Each key is placed again with insertKey, so
        // its position is recomputed for the new capacity.
        for (int i = oldCapacity; i-- > 0;) {
            if (oldVals[i] == 1) {
                byte o = oldKeys[i];
                // postInsertHook is not called during rehash; the keys are moved, not newly added.
                insertKey(o);
            }
        }
    }

    /**
     * a value-identity based equality test.
     */
    @Override
    public boolean equals(Object other) {
        // Any TByteSet can be equal to this set, not only ByteHashSet. A non-set or null argument
        // gives false.
        if (! (other instanceof TByteSet)) {
            return false;
        }
        TByteSet that = (TByteSet)other;
        // The sizes must match; then every live key here must be contained in the other set. Equal
        // sizes plus this one-way containment of distinct keys means both hold the same values.
        if (that.size() != this.size()) {
            return false;
        }
        for (int i = _states.length; i-- > 0;) {
            if (_states[i] == 1) {
                if (! that.contains(_set[i])) {
                    return false;
                }
            }
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Sums hashOf over live keys. Addition ignores slot order, so equal sets give equal sums,
        // and int overflow simply wraps.
        int hashcode = 0;
        for (int i = _states.length; i-- > 0;) {
            if (_states[i] == 1) {
                hashcode += hashOf(_set[i]);
            }
        }
        return hashcode;
    }

    @Override
    public String toString() {
        // Reserves about two chars per element plus two for the brackets. The opening, separator
        // and closing pieces come from StringCipher.decryptString and are appended through the
        // helper methods.
        final StringBuilder buf = new StringBuilder(this._size * 2 + 2);
        appendOpen(buf, StringCipher.decryptString(""));
        // j counts printed elements starting at 1. A separator follows each element while j is
        // still below _size; for 3 elements that means separators after the first and second only.
        for (int i = _states.length, j = 1; i-- > 0;) {
            if (_states[i] == 1) {
                appendByte(buf, _set[i]);
                if (j++ < this._size) {
                    appendSeparator(buf, StringCipher.decryptString(""));
                }
            }
        }
        appendClose(buf, StringCipher.decryptString(""));
        return buildString(buf);
    }

    /**
     * Writes, in this order: version 1, superclass state, entry count, load factor, no-entry
     * value, then one byte per live key. readExternal must consume the same sequence.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // VERSION
        out.writeByte(1);

        // SUPER
        super.writeExternal(out);

        // NUMBER OF ENTRIES
        out.writeInt(_size);
        // LOAD FACTOR -- Added version 1
        out.writeFloat(_loadFactor);
        // NO ENTRY KEY -- Added version 1
        out.writeByte(no_entry_value);

        // ENTRIES
        for (int i = _states.length; i-- > 0;) {
            // Only state-1 slots are written, so the number of key bytes equals the count written
            // above when _size matches the live slots.
            if (_states[i] == 1) {
                out.writeByte(_set[i]);
            }
        }
    }

    /**
     * Reads the fields in the order writeExternal produced them. The count is read before the
     * version-1 fields because that is its position in the stream.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // VERSION
        int version = in.readByte();

        // SUPER
        super.readExternal(in);

        // NUMBER OF ENTRIES
        int size = in.readInt();

        // Streams with a version below 1 carry no load factor or no-entry value, so the current
        // settings are kept for them.
        if (version >= 1) {
            // LOAD FACTOR -- Added in version 1
            this._loadFactor = in.readFloat();

            // NO ENTRY VALUE -- Added in version 1
            this.no_entry_value = in.readByte();
            // As in the constructor, a nonzero no-entry value is written into the key array
            // through a helper; zero needs no fill.
            if (this.no_entry_value != 0) {
                fillNoEntryRead(this._set, this.no_entry_value);
            }
        }

        // ENTRIES
        setUp(size);
        // Keys are re-added one by one after setUp(size) has prepared the tables, so their
        // positions are recomputed instead of copied.
        while (size-- > 0) {
            byte val = in.readByte();
            add(val);
        }
    }

    // Decodes an encoded owner/name/descriptor reference and binds it to a constant call site.
    private static Object bootstrap(final MethodHandles.Lookup lookup,
                             final String name,
                             final MethodType methodType,
                             final String info) {
        // The loop body runs once: pass is set to 2 at the start of the try, so the condition
        // fails afterwards. An exception leaves the loop through continue and ends in
        // BootstrapMethodError.
        Exception failure = null;
        for (int pass = 0; pass == 0; ) {
            MethodHandle handle;
            try {
                pass = 2;
                int s0 = 0, s1 = 0, s2 = 0, s3 = 0;
                int[] ks = new int[4];
                {
                    char[] part = name.toCharArray();
                    // Four 32-bit key words are built from the first eight chars of name, each
                    // pairing an odd-indexed char (high half) with the even-indexed char before it
                    // (low half).
                    ks[0] = part[1] << 16 | part[0];
                    ks[1] = part[3] << 16 | part[2];
                    ks[2] = part[5] << 16 | part[4];
                    ks[3] = part[7] << 16 | part[6];
                }
                char[] cards = info.toCharArray();
                for (int i = 0, l = cards.length; i < l; ++i) {
                    // At every eighth char, 48 mixing rounds update the four running states from
                    // the key words. Each char is then XORed with the upper half of s0 or s2, or
                    // the lower bits of s1 or s3, depending on its position mod 8.
                    if (i % 8 == 0) {
                        for (int v = 0; v <= 47; ++v) {
                            s1 += s0 + (s0 << 6 ^ s0 >> 8) + (ks[v % 4] + v);
                            s0 += s1 + (s1 << 6 ^ s1 >> 8) + (ks[v % 4] + v);
                            s3 += s2 + (s2 << 6 ^ s2 >> 8) + (ks[v % 4] + v);
                            s2 += s3 + (s3 << 6 ^ s3 >> 8) + (ks[v % 4] + v);
                        }
                    }
                    switch (i % 8) {
                        case 0: cards[i] = (char)(s0 >> 16 ^ cards[i]); break;
                        case 1: cards[i] = (char)(s1 ^ cards[i]);       break;
                        case 2: cards[i] = (char)(s2 >> 16 ^ cards[i]); break;
                        case 3: cards[i] = (char)(s3 ^ cards[i]);       break;
                        case 4: cards[i] = (char)(s0 >> 16 ^ cards[i]); break;
                        case 5: cards[i] = (char)(s1 ^ cards[i]);       break;
                        case 6: cards[i] = (char)(s2 >> 16 ^ cards[i]); break;
                        case 7: cards[i] = (char)(s3 ^ cards[i]);       break;
                        default: break;
                    }
                }
                // Decoded layout: cards[0] is the kind, cards[1] the owner name length n, owner at
                // 2 to n+1, name length m at n+2, name from n+3, descriptor from n+m+3. For
                // example, n=5 and m=3 put the descriptor at index 11.
                final Class<?> owner = Class.forName(new String(cards, 2, cards[1]));
                final int nameLength = cards[cards[1] + 2];
                final int descriptorStart = cards[1] + nameLength + 3;
                final String methodName = new String(cards, cards[1] + 3, nameLength);
                // The descriptor string is parsed with this class's loader, so the types it names
                // must be visible from there.
                final MethodType descriptor = MethodType.fromMethodDescriptorString(
                        new String(cards, descriptorStart, cards.length - descriptorStart),
                        ByteHashSet.class.getClassLoader());
                MethodHandle found;
                // A kind value of 184 selects a static method lookup; any other value selects a
                // virtual one, whose handle takes the receiver as its first argument.
                switch (cards[0]) {
                    case 184:
                        found = lookup.findStatic(owner, methodName, descriptor);
                        break;
                    default:
                        found = lookup.findVirtual(owner, methodName, descriptor);
                        break;
                }
                // The handle is adapted to the requested call-site type, which is what
                // CallSiteLinker.link later checks against.
                handle = found.asType(methodType);
            } catch (Exception ex) {
                failure = ex;
                continue;
            }
            // The handle is bound permanently; the call site's target never changes afterwards.
            return new ConstantCallSite(handle);
        }
        final Exception ex = failure;
        throw new BootstrapMethodError();
    }

    private static void fillNoEntry(final byte[] array, final byte value) {
        // Cell 0 caches either the linked call site or the LinkageError that linking raised. A
        // failure is therefore replayed on every later call instead of linking being retried.
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) try { linker = CallSiteLinker.store(0, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", typeFill(), ""), null); } catch (LinkageError failure) { linker = CallSiteLinker.store(0, null, failure); }
        // invokeExact needs the exact (byte[], byte)void shape produced by typeFill. Any throwable
        // from the target is rethrown unchanged through rethrow.
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(array, value);
        } catch (Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    /**
     * Looks up a static method of this class that has the bootstrap signature. Cell 1 caches the
     * handle or the mapped LinkageError, and every helper links through this one handle.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) try { linker = CallSiteLinker.store(1, MethodHandles.lookup().findStatic(ByteHashSet.class, "", bootstrapType()), null); } catch (ReflectiveOperationException failure) { linker = CallSiteLinker.store(1, null, CallSiteLinker.toError(failure)); } catch (LinkageError failure) { linker = CallSiteLinker.store(1, null, failure); }
        return (MethodHandle) linker.get();
    }

    /**
     * Matches the bootstrap signature: a Lookup, a String, a MethodType and a String, returning
     * Object.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] types = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
        return MethodType.methodType(Object.class, types);
    }

    /**
     * The call-site type for the three fill helpers: a byte array and a byte, returning nothing.
     */
    private static MethodType typeFill() {
        final Class<?>[] types = { byte[].class, byte.class };
        return MethodType.methodType(void.class, types);
    }

    /**
     * Cell 2 holds the site used by the Collection constructor. Its (int, int)int target receives
     * the element count and the width 10.
     */
    private static int capacityFromCollection(final int length, final int width) {
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null) try { linker = CallSiteLinker.store(2, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", typeCapacity(), ""), null); } catch (LinkageError failure) { linker = CallSiteLinker.store(2, null, failure); }
        try {
            return (int) ((CallSite) linker.get()).getTarget().invokeExact(length, width);
        } catch (Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    /**
     * Shared by capacityFromCollection, capacityFromSet and capacityFromArray, so all three sites
     * must link to (int, int)int targets.
     */
    private static MethodType typeCapacity() {
        final Class<?>[] types = { int.class, int.class };
        return MethodType.methodType(int.class, types);
    }

    /**
     * Same shape as capacityFromCollection but cached separately in cell 3, so each constructor
     * links its own site.
     */
    private static int capacityFromSet(final int length, final int width) {
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if (linker == null) try { linker = CallSiteLinker.store(3, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", typeCapacity(), ""), null); } catch (LinkageError failure) { linker = CallSiteLinker.store(3, null, failure); }
        try {
            return (int) ((CallSite) linker.get()).getTarget().invokeExact(length, width);
        } catch (Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    /**
     * Fill helper used by the copying constructor, cached in cell 4 and invoked with the target
     * array and the no-entry value.
     */
    private static void fillNoEntryCopy(final byte[] array, final byte value) {
        CallSiteLinker linker = CallSiteLinker.cells.get(4);
        if (linker == null) try { linker = CallSiteLinker.store(4, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", typeFill(), ""), null); } catch (LinkageError failure) { linker = CallSiteLinker.store(4, null, failure); }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(array, value);
        } catch (Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    /**
     * Cell 5 holds a (double)double site. The copying constructor passes 10 divided by the load
     * factor and truncates the result for setUp.
     */
    private static double loadCapacity(final double v) {
        CallSiteLinker linker = CallSiteLinker.cells.get(5);
        if (linker == null) try { linker = CallSiteLinker.store(5, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", typeDouble(), ""), null); } catch (LinkageError failure) { linker = CallSiteLinker.store(5, null, failure); }
        try {
            return (double) ((CallSite) linker.get()).getTarget().invokeExact(v);
        } catch (Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    /**
     * The call-site type for loadCapacity: one double in, one double out.
     */
    private static MethodType typeDouble() {
        final Class<?>[] types = { double.class };
        return MethodType.methodType(double.class, types);
    }

    /**
     * Capacity helper for the byte-array constructor, cached in cell 6 and invoked with the array
     * length and 10.
     */
    private static int capacityFromArray(final int length, final int width) {
        CallSiteLinker linker = CallSiteLinker.cells.get(6);
        if (linker == null) try { linker = CallSiteLinker.store(6, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", typeCapacity(), ""), null); } catch (LinkageError failure) { linker = CallSiteLinker.store(6, null, failure); }
        try {
            return (int) ((CallSite) linker.get()).getTarget().invokeExact(length, width);
        } catch (Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    /**
     * Converts a boxed value to a primitive byte for containsAll through the site in cell 7. The
     * result must come back as a byte for invokeExact to match.
     */
    private static byte unboxForContains(final Object value) {
        CallSiteLinker linker = CallSiteLinker.cells.get(7);
        if (linker == null) try { linker = CallSiteLinker.store(7, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToByte(), ""), null); } catch (LinkageError failure) { linker = CallSiteLinker.store(7, null, failure); }
        try {
            return (byte) ((CallSite) linker.get()).getTarget().invokeExact(value);
        } catch (Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    /**
     * The (Object)byte type shared by the three unboxing helpers in cells 7, 8 and 12.
     */
    private static MethodType typeObjectToByte() {
        final Class<?>[] types = { Object.class };
        return MethodType.methodType(byte.class, types);
    }

    /**
     * Unboxing helper for addAll(Collection), linked separately in cell 8.
     */
    private static byte unboxForAdd(final Object value) {
        CallSiteLinker linker = CallSiteLinker.cells.get(8);
        if (linker == null) try { linker = CallSiteLinker.store(8, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToByte(), ""), null); } catch (LinkageError failure) { linker = CallSiteLinker.store(8, null, failure); }
        try {
            return (byte) ((CallSite) linker.get()).getTarget().invokeExact(value);
        } catch (Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    /**
     * Cell 9 produces the boxed Byte that retainAll(Collection) hands to the other collection's
     * contains.
     */
    private static Byte box(final byte value) {
        CallSiteLinker linker = CallSiteLinker.cells.get(9);
        if (linker == null) try { linker = CallSiteLinker.store(9, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", typeByteToByteBox(), ""), null); } catch (LinkageError failure) { linker = CallSiteLinker.store(9, null, failure); }
        try {
            return (Byte) ((CallSite) linker.get()).getTarget().invokeExact(value);
        } catch (Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    /**
     * The call-site type for box: a primitive byte in, a Byte out.
     */
    private static MethodType typeByteToByteBox() {
        final Class<?>[] types = { byte.class };
        return MethodType.methodType(Byte.class, types);
    }

    /**
     * Cell 10 holds a (byte[])void site; retainAll(byte[]) invokes it before scanning any slots.
     */
    private static void checkArray(final byte[] values) {
        CallSiteLinker linker = CallSiteLinker.cells.get(10);
        if (linker == null) try { linker = CallSiteLinker.store(10, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", typeByteArrayVoid(), ""), null); } catch (LinkageError failure) { linker = CallSiteLinker.store(10, null, failure); }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(values);
        } catch (Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    /**
     * The call-site type for checkArray: one byte array in, nothing out.
     */
    private static MethodType typeByteArrayVoid() {
        final Class<?>[] types = { byte[].class };
        return MethodType.methodType(void.class, types);
    }

    /**
     * Cell 11 holds a (byte[], byte)int site. retainAll(byte[]) treats a negative result as
     * absence of the key from the array.
     */
    private static int indexIn(final byte[] array, final byte value) {
        CallSiteLinker linker = CallSiteLinker.cells.get(11);
        if (linker == null) try { linker = CallSiteLinker.store(11, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", typeIndexOf(), ""), null); } catch (LinkageError failure) { linker = CallSiteLinker.store(11, null, failure); }
        try {
            return (int) ((CallSite) linker.get()).getTarget().invokeExact(array, value);
        } catch (Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    /**
     * The call-site type for indexIn: a byte array and a byte in, an int out.
     */
    private static MethodType typeIndexOf() {
        final Class<?>[] types = { byte[].class, byte.class };
        return MethodType.methodType(int.class, types);
    }

    /**
     * Unboxing helper for removeAll(Collection), cached in cell 12.
     */
    private static byte unboxForRemove(final Object value) {
        CallSiteLinker linker = CallSiteLinker.cells.get(12);
        if (linker == null) try { linker = CallSiteLinker.store(12, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToByte(), ""), null); } catch (LinkageError failure) { linker = CallSiteLinker.store(12, null, failure); }
        try {
            return (byte) ((CallSite) linker.get()).getTarget().invokeExact(value);
        } catch (Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    /**
     * The byte key is widened to int at the call in hashCode. Cell 13 holds the (int)int site
     * whose results are summed.
     */
    private static int hashOf(final int value) {
        CallSiteLinker linker = CallSiteLinker.cells.get(13);
        if (linker == null) try { linker = CallSiteLinker.store(13, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", typeHash(), ""), null); } catch (LinkageError failure) { linker = CallSiteLinker.store(13, null, failure); }
        try {
            return (int) ((CallSite) linker.get()).getTarget().invokeExact(value);
        } catch (Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    /**
     * The call-site type for hashOf: one int in, one int out.
     */
    private static MethodType typeHash() {
        final Class<?>[] types = { int.class };
        return MethodType.methodType(int.class, types);
    }

    /**
     * The builder and text are typed as Object to fit the (Object, Object)StringBuilder site in
     * cell 14; toString ignores the returned builder.
     */
    private static StringBuilder appendOpen(final Object buf, final Object open) {
        CallSiteLinker linker = CallSiteLinker.cells.get(14);
        if (linker == null) try { linker = CallSiteLinker.store(14, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", typeAppendObject(), ""), null); } catch (LinkageError failure) { linker = CallSiteLinker.store(14, null, failure); }
        try {
            return (StringBuilder) ((CallSite) linker.get()).getTarget().invokeExact(buf, open);
        } catch (Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    /**
     * Shared by the open, separator and close helpers in cells 14, 16 and 17.
     */
    private static MethodType typeAppendObject() {
        final Class<?>[] types = { Object.class, Object.class };
        return MethodType.methodType(StringBuilder.class, types);
    }

    /**
     * Appends one element: the byte is widened to int and passed with the builder to the site in
     * cell 15.
     */
    private static StringBuilder appendByte(final Object buf, final int value) {
        CallSiteLinker linker = CallSiteLinker.cells.get(15);
        if (linker == null) try { linker = CallSiteLinker.store(15, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", typeAppendByte(), ""), null); } catch (LinkageError failure) { linker = CallSiteLinker.store(15, null, failure); }
        try {
            return (StringBuilder) ((CallSite) linker.get()).getTarget().invokeExact(buf, value);
        } catch (Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    /**
     * The call-site type for appendByte: a builder typed as Object and an int in, a StringBuilder
     * out.
     */
    private static MethodType typeAppendByte() {
        final Class<?>[] types = { Object.class, int.class };
        return MethodType.methodType(StringBuilder.class, types);
    }

    /**
     * Separator helper, linked in cell 16, called between elements but not after the last.
     */
    private static StringBuilder appendSeparator(final Object buf, final Object separator) {
        CallSiteLinker linker = CallSiteLinker.cells.get(16);
        if (linker == null) try { linker = CallSiteLinker.store(16, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", typeAppendObject(), ""), null); } catch (LinkageError failure) { linker = CallSiteLinker.store(16, null, failure); }
        try {
            return (StringBuilder) ((CallSite) linker.get()).getTarget().invokeExact(buf, separator);
        } catch (Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    /**
     * Closing helper in cell 17, run once after the element loop, even for an empty set.
     */
    private static StringBuilder appendClose(final Object buf, final Object close) {
        CallSiteLinker linker = CallSiteLinker.cells.get(17);
        if (linker == null) try { linker = CallSiteLinker.store(17, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", typeAppendObject(), ""), null); } catch (LinkageError failure) { linker = CallSiteLinker.store(17, null, failure); }
        try {
            return (StringBuilder) ((CallSite) linker.get()).getTarget().invokeExact(buf, close);
        } catch (Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    /**
     * Cell 18 turns the finished builder into the String that toString returns.
     */
    private static String buildString(final Object buf) {
        CallSiteLinker linker = CallSiteLinker.cells.get(18);
        if (linker == null) try { linker = CallSiteLinker.store(18, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", typeToString(), ""), null); } catch (LinkageError failure) { linker = CallSiteLinker.store(18, null, failure); }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(buf);
        } catch (Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    /**
     * The call-site type for buildString: one Object in, a String out.
     */
    private static MethodType typeToString() {
        final Class<?>[] types = { Object.class };
        return MethodType.methodType(String.class, types);
    }

    /**
     * Fill helper used by readExternal, cached in cell 19, invoked when the stream's no-entry
     * value is nonzero.
     */
    private static void fillNoEntryRead(final byte[] array, final byte value) {
        CallSiteLinker linker = CallSiteLinker.cells.get(19);
        if (linker == null) try { linker = CallSiteLinker.store(19, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", typeFill(), ""), null); } catch (LinkageError failure) { linker = CallSiteLinker.store(19, null, failure); }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(array, value);
        } catch (Throwable t) { throw CallSiteLinker.rethrow(t); }
    }

    /**
     * One immutable holder per cache cell: either a linked value or the LinkageError raised while
     * linking. The shared array gives each helper its own index from 0 to 19.
     */
    private static final class CallSiteLinker {
        // codes:
        // 0 fill
        // 1 bootstrap handle
        // 2 capacity
        // 3 capacity
        // 4 fill
        // 5 double
        // 6 capacity
        // 7 objectToByte
        // 8 objectToByte
        // 9 byteToByteBox
        // 10 byteArrayVoid
        // 11 indexOf
        // 12 objectToByte
        // 13 hash
        // 14 append
        // 15 appendByte
        // 16 append
        // 17 append
        // 18 toString
        // 19 fill
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker> cells = new java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker>(20);
        /**
         * The linked result: a CallSite for most cells, and a MethodHandle for cell 1.
         */
        final Object value;
        /**
         * Non-null only when linking failed; get then throws this error instead of returning
         * value.
         */
        final LinkageError error;
        CallSiteLinker(final Object v, final LinkageError e) { this.value = v; this.error = e; }

        /**
         * compareAndSet keeps the first holder stored for a code. A thread that loses a race
         * returns the winner's holder, so all callers share one call site per cell.
         */
        static CallSiteLinker store(final int code, final Object value, final LinkageError error) {
            cells.compareAndSet(code, null, new CallSiteLinker(value, error));
            return cells.get(code);
        }

        /**
         * Replays a cached failure on every call, so a cell that failed to link stays failed.
         */
        Object get() { if (error != null) throw error; return value; }

        static Object link(final MethodHandle maker, final Object... args) {
            try {
                // Calls the bootstrap handle with lookup, name, type and info. The result must be
                // a CallSite whose target type equals args[2], the requested MethodType, or
                // linking fails.
                final Object site = maker.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object linkConstant(final MethodHandle maker, final Object... args) {
            try {
                if (maker.type().parameterCount() < 2 || maker.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(maker.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError. A LinkageError cause is returned
         * directly; otherwise a later check overrides the IncompatibleClassChangeError default,
         * e.g. NoSuchMethodException becomes NoSuchMethodError.
         */
        static LinkageError toError(final ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) return (LinkageError) failure.getCause();
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) error = new IllegalAccessError(failure.getMessage());
            if (failure instanceof NoSuchMethodException) error = new NoSuchMethodError(failure.getMessage());
            if (failure instanceof NoSuchFieldException) error = new NoSuchFieldError(failure.getMessage());
            // The new error's cause is the original cause when there is one, otherwise the
            // reflective exception itself.
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        /**
         * Throws any throwable, checked or not, without declaring it, because the unchecked cast
         * to T is erased. The RuntimeException return type lets callers write throw rethrow(t).
         */
        @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T { throw (T) t; }
    }
}
