/*
 * Keeps a growable list of primitive floats in a backing array whose first count slots are live
 * elements, with the slots after them held as room to grow. The mutators keep count and the array
 * in step: both insert forms call ensureCapacity before moving the tail, and remove(int, int)
 * moves the tail down before lowering count. The array moves, conversions and string pieces these
 * methods need are handed to private static helpers. Each helper links a call site through
 * bootstrap on first use and caches it, or the error from linking it, in its own slot of
 * CallLinkage.cells. Serialization writes count, the no-entry value and every array slot, and
 * readExternal reads them back in the same order.
 */
package gnu.trove.e.a;

import gnu.trove.TFloatCollection;
import gnu.trove.function.TFloatFunction;
import gnu.trove.iterator.TFloatIterator;
import gnu.trove.list.TFloatList;
import gnu.trove.procedure.TFloatProcedure;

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
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class FloatArrayList
implements TFloatList, Externalizable {
    static final long serialVersionUID = 1L;
    /**
     * Backing storage; only indices below count are list elements, and slots from count up to
     * data.length are spare capacity whose contents count-only operations such as resetCount leave
     * in place.
     */
    protected float[] data;
    /**
     * Number of live elements; the bounds checks in get, set, replace, remove and toArray compare
     * against this, not against the array length.
     */
    protected int count;
    /**
     * Slot count used by the no-argument constructor and by clear, which throws away the current
     * array for a fresh one of this size.
     */
    protected static final int DEFAULT_CAPACITY = 10;
    /**
     * Value handed back by getNoEntryValue, passed with the whole array to fillWith by
     * clearWithNoEntry, and written by toArray(float[]) just past the copied elements; it is
     * serialized with the list.
     */
    protected float noEntryValue;

    /**
     * Starts with 10 slots and 0.0f as the no-entry value.
     */
    public FloatArrayList() {
        this(FloatArrayList.DEFAULT_CAPACITY, 0.0f);
    }

    /**
     * A negative capacity fails in the three-argument constructor with NegativeArraySizeException
     * from the array allocation.
     */
    public FloatArrayList(int capacity) {
        this(capacity, 0.0f);
    }

    /**
     * The array is allocated at exactly capacity. Zero is allowed, and the first add then passes
     * growCapacity 0 (twice 0) and 1.
     */
    public FloatArrayList(int capacity, float no_entry_value) {
        this.data = new float[capacity];
        this.count = 0;
        this.noEntryValue = no_entry_value;
    }

    /**
     * Sizes the array to the collection's reported size, so an iteration that yields size()
     * elements needs no growth, then appends in the collection's iteration order.
     */
    public FloatArrayList(TFloatCollection collection) {
        this(collection.size());
        this.addAll(collection);
    }

    /**
     * Allocates an array of values.length and appends all of values through add(float[]).
     */
    public FloatArrayList(float[] values) {
        this(values.length);
        this.add(values);
    }

    /**
     * Uses values itself as the backing array instead of copying it, so writes through set or
     * setUnchecked land in the caller's array, and the list starts full with count equal to
     * values.length.
     */
    protected FloatArrayList(float[] values, float no_entry_value, boolean wrap) {
        super();
        // The wrap flag is checked before values is looked at, so a false flag is rejected even
        // for a null array.
        if (!wrap) {
            throw new IllegalStateException(t$e.g(""));
        }
        // A null array is refused here because count is read from its length on the next lines.
        if (values == null) {
            throw new IllegalArgumentException(t$e.g(""));
        }
        this.data = values;
        this.count = values.length;
        this.noEntryValue = no_entry_value;
    }

    /**
     * Uses 0.0f as the no-entry value.
     */
    public static FloatArrayList wrap(float[] values) {
        return FloatArrayList.wrapWithNoEntry(values, 0.0f);
    }

    /**
     * Passes the caller's array, the no-entry value and wrap true to k.
     */
    public static FloatArrayList wrapWithNoEntry(float[] values, float no_entry_value) {
        return new k(values, no_entry_value, true);
    }

    @Override
    public float getNoEntryValue() {
        return this.noEntryValue;
    }

    /**
     * Grows only when desired_capacity exceeds the current length, so calls with smaller values
     * cost nothing. The new size comes from growCapacity, given twice the current length and the
     * request: length 10 and a request of 11 pass 20 and 11. All data.length slots are copied,
     * spare ones included.
     */
    public void ensureCapacity(int desired_capacity) {
        if (desired_capacity > this.data.length) {
            int new_capacity = FloatArrayList.growCapacity(this.data.length << 1, desired_capacity);
            float[] tmp = new float[new_capacity];
            FloatArrayList.copyArray(this.data, 0, tmp, 0, this.data.length);
            // Replacing data here ends any sharing with an array passed to wrap.
            this.data = tmp;
        }
    }

    @Override
    public int size() {
        return this.count;
    }

    @Override
    public boolean isEmpty() {
        return this.count == 0;
    }

    /**
     * Copies the live prefix into an array of exactly count slots. When count is 0, toArray
     * returns at once because len is 0, and the list is left with an empty array.
     */
    public void trimToSize() {
        if (this.data.length > this.size()) {
            float[] tmp = new float[this.size()];
            this.toArray(tmp, 0, tmp.length);
            this.data = tmp;
        }
    }

    /**
     * Grows first so that index count is in range, then stores and advances count. It always
     * returns true, which is why the addAll variants report true for any non-empty input.
     */
    @Override
    public boolean add(float val) {
        this.ensureCapacity(this.count + 1);
        this.data[this.count++] = val;
        return true;
    }

    @Override
    public void add(float[] vals) {
        this.add(vals, 0, vals.length);
    }

    /**
     * Reserves room for length more values before appendArray writes them at index count. count
     * moves only after the copy, so a failing copy leaves count as it was.
     */
    @Override
    public void add(float[] vals, int offset, int length) {
        this.ensureCapacity(this.count + length);
        FloatArrayList.appendArray(vals, offset, this.data, this.count, length);
        this.count += length;
    }

    /**
     * Appending at offset == count goes through add. Otherwise the array is grown first, because
     * the tail range given to shiftRight ends one slot past the old last element. For example,
     * count 4 and offset 1 move 3 values from indices 1..3 to 2..4 before value goes into index 1.
     */
    @Override
    public void insert(int offset, float value) {
        if (offset == this.count) {
            this.add(value);
            return;
        }
        this.ensureCapacity(this.count + 1);
        FloatArrayList.shiftRight(this.data, offset, this.data, offset + 1, this.count - offset);
        this.data[offset] = value;
        ++this.count;
    }

    @Override
    public void insert(int offset, float[] values) {
        this.insert(offset, values, 0, values.length);
    }

    /**
     * Follows the single insert: an insert at the end goes through add. Otherwise the array grows
     * by len, the tail of count - offset values goes to shiftRightBy with a target len slots
     * higher, and values from valOffset go to insertArray for the gap. Example: count 5, offset 2,
     * len 3 moves indices 2..4 to 5..7, fills 2..4 and ends with count 8.
     */
    @Override
    public void insert(int offset, float[] values, int valOffset, int len) {
        if (offset == this.count) {
            this.add(values, valOffset, len);
            return;
        }
        this.ensureCapacity(this.count + len);
        FloatArrayList.shiftRightBy(this.data, offset, this.data, offset + len, this.count - offset);
        FloatArrayList.insertArray(values, valOffset, this.data, offset, len);
        this.count += len;
    }

    /**
     * Only the upper bound is checked here. A negative offset still fails, with the same exception
     * type, from the array access itself.
     */
    @Override
    public float get(int offset) {
        if (offset >= this.count) {
            throw new ArrayIndexOutOfBoundsException(offset);
        }
        return this.data[offset];
    }

    /**
     * Skips the count check, so any index below data.length succeeds, including spare slots past
     * count.
     */
    public float getUnchecked(int offset) {
        return this.data[offset];
    }

    /**
     * Returns the value that was replaced; replace behaves the same way.
     */
    @Override
    public float set(int offset, float val) {
        if (offset >= this.count) {
            throw new ArrayIndexOutOfBoundsException(offset);
        }
        float old = this.data[offset];
        this.data[offset] = val;
        return old;
    }

    @Override
    public float replace(int offset, float value) {
        if (offset >= this.count) {
            throw new ArrayIndexOutOfBoundsException(offset);
        }
        float old = this.data[offset];
        this.data[offset] = value;
        return old;
    }

    @Override
    public void set(int offset, float[] dest) {
        this.set(offset, dest, 0, dest.length);
    }

    /**
     * Checks that the range from source_start_pos to source_start_pos + len lies within the live
     * elements. It then hands dest and dest_offset as the first pair, and the backing array and
     * source_start_pos as the second pair, to copyOutArray.
     */
    @Override
    public void set(int source_start_pos, float[] dest, int dest_offset, int len) {
        if (source_start_pos < 0 || source_start_pos + len > this.count) {
            throw new ArrayIndexOutOfBoundsException(source_start_pos);
        }
        FloatArrayList.copyOutArray(dest, dest_offset, this.data, source_start_pos, len);
    }

    /**
     * No bounds check against count; a write past count changes a spare slot that get cannot reach
     * until count grows over it.
     */
    public void setUnchecked(int offset, float value) {
        this.data[offset] = value;
    }

    /**
     * Drops the current array, including one passed to wrap, and starts over with DEFAULT_CAPACITY
     * slots.
     */
    @Override
    public void clear() {
        this.resetCapacity(FloatArrayList.DEFAULT_CAPACITY);
    }

    /**
     * Allocates a new array of the given size even when the old one would fit, so the old contents
     * are gone.
     */
    public void resetCapacity(int default_capacity) {
        this.data = new float[default_capacity];
        this.count = 0;
    }

    /**
     * Keeps the current array and its capacity, empties the list and hands every slot to fillWith
     * with the no-entry value.
     */
    public void clearWithNoEntry() {
        this.count = 0;
        FloatArrayList.fillWith(this.data, this.noEntryValue);
    }

    /**
     * Only lowers count. Old values stay in the array and come back through getUnchecked, or if
     * fill(from, to, val) later extends count over them.
     */
    public void resetCount() {
        this.count = 0;
    }

    /**
     * Removes only the first match, compared with ==, so a NaN value never matches and 0.0f
     * matches -0.0f.
     */
    @Override
    public boolean remove(float value) {
        for (int index = 0; index < this.count; ++index) {
            if (value != this.data[index]) continue;
            this.remove(index, 1);
            return true;
        }
        return false;
    }

    @Override
    public float removeAt(int offset) {
        // get does the bounds check and captures the value before the elements shift.
        float old = this.get(offset);
        this.remove(offset, 1);
        return old;
    }

    @Override
    public void remove(int offset, int length) {
        // A zero length returns before any bounds check, even for an invalid offset.
        if (length == 0) {
            return;
        }
        if (offset < 0 || offset >= this.count) {
            throw new ArrayIndexOutOfBoundsException(offset);
        }
        // Removing from the front moves the count - length values after the removed block down to
        // index 0.
        if (offset == 0) {
            FloatArrayList.shiftLeft(this.data, length, this.data, 0, this.count - length);
        } else if (this.count - length != offset) {
            FloatArrayList.shiftLeftBy(this.data, offset + length, this.data, offset, this.count - (offset + length));
        }
        // count is lowered only after the move, so the tail lengths above are computed from the
        // old count.
        this.count -= length;
    }

    @Override
    public TFloatIterator iterator() {
        return new l(this, 0);
    }

    /**
     * Any element that is not a Float makes the answer false. Each Float is unboxed through
     * asFloat and looked up with a linear contains, so the cost is size times collection size. An
     * empty collection gives true.
     */
    @Override
    public boolean containsAll(Collection<?> collection) {
        for (Object element : collection) {
            if (element instanceof Float) {
                if (!this.contains(FloatArrayList.asFloat((Float)element))) {
                    return false;
                }
                continue;
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean containsAll(TFloatCollection collection) {
        // A list always contains itself, so the self case returns true without iterating.
        if (this == collection) {
            return true;
        }
        TFloatIterator iter = collection.iterator();
        while (iter.hasNext()) {
            float element = iter.next();
            if (this.contains(element)) continue;
            return false;
        }
        return true;
    }

    /**
     * Walks the array from its last entry; an empty array gives true.
     */
    @Override
    public boolean containsAll(float[] array) {
        int i = array.length;
        while (i-- > 0) {
            if (this.contains(array[i])) continue;
            return false;
        }
        return true;
    }

    /**
     * Each element is cast to Float, so a raw collection holding other types fails with
     * ClassCastException partway through, after earlier values were already appended.
     */
    @Override
    public boolean addAll(Collection<? extends Float> collection) {
        boolean modified = false;
        Iterator iterator = collection.iterator();
        while (iterator.hasNext()) {
            Float value = (Float)iterator.next();
            if (!this.add(FloatArrayList.unboxFloat(value))) continue;
            modified = true;
        }
        return modified;
    }

    @Override
    public boolean addAll(TFloatCollection collection) {
        boolean changed = false;
        TFloatIterator iter = collection.iterator();
        while (iter.hasNext()) {
            float element = iter.next();
            if (!this.add(element)) continue;
            changed = true;
        }
        return changed;
    }

    @Override
    public boolean addAll(float[] array) {
        boolean changed = false;
        float[] values = array;
        int n = values.length;
        int i = 0;
        while (i < n) {
            float element = values[i];
            if (this.add(element)) {
                changed = true;
            }
            ++i;
        }
        return changed;
    }

    /**
     * Boxes each element through boxFloat so the object collection's contains can test it, and
     * removes each miss through the iterator's own remove.
     */
    @Override
    public boolean retainAll(Collection<?> collection) {
        boolean modified = false;
        TFloatIterator it = this.iterator();
        while (it.hasNext()) {
            if (collection.contains(FloatArrayList.boxFloat(it.next()))) continue;
            it.remove();
            modified = true;
        }
        return modified;
    }

    @Override
    public boolean retainAll(TFloatCollection collection) {
        // Retaining against itself keeps everything, so it reports no change.
        if (this == collection) {
            return false;
        }
        boolean modified = false;
        TFloatIterator iter = this.iterator();
        while (iter.hasNext()) {
            if (collection.contains(iter.next())) continue;
            iter.remove();
            modified = true;
        }
        return modified;
    }

    @Override
    public boolean retainAll(float[] array) {
        boolean modified = false;
        // Hands the caller's array to sortInPlace, then keeps each element for which indexInSorted
        // returns a non-negative index.
        FloatArrayList.sortInPlace(array);
        float[] data = this.data;
        int i = this.count;
        // Walking from the end means remove(i, 1) only shifts elements already checked, so no
        // unvisited element changes index.
        while (i-- > 0) {
            if (FloatArrayList.indexInSorted(array, data[i]) >= 0) continue;
            this.remove(i, 1);
            modified = true;
        }
        return modified;
    }

    /**
     * Non-Float entries are skipped. Each entry removes at most one occurrence: a list holding
     * 3.0f twice and a collection holding 3.0f once ends with one 3.0f left.
     */
    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean modified = false;
        Iterator iterator = collection.iterator();
        while (iterator.hasNext()) {
            Object o = iterator.next();
            if (!(o instanceof Float) || !this.remove(FloatArrayList.asFloatValue((Float)o))) continue;
            modified = true;
        }
        return modified;
    }

    @Override
    public boolean removeAll(TFloatCollection collection) {
        // Removing itself empties the list through clear, which also resets the capacity to
        // DEFAULT_CAPACITY, and reports true even when the list was already empty.
        if (collection == this) {
            this.clear();
            return true;
        }
        boolean modified = false;
        TFloatIterator iter = collection.iterator();
        while (iter.hasNext()) {
            float element = iter.next();
            if (!this.remove(element)) continue;
            modified = true;
        }
        return modified;
    }

    /**
     * Entries are taken from the array's end, and each removes at most one matching element.
     */
    @Override
    public boolean removeAll(float[] array) {
        boolean changed = false;
        int i = array.length;
        while (i-- > 0) {
            if (!this.remove(array[i])) continue;
            changed = true;
        }
        return changed;
    }

    /**
     * Replaces each live element with the function's result, last index first.
     */
    @Override
    public void transformValues(TFloatFunction function) {
        int i = this.count;
        while (i-- > 0) {
            this.data[i] = function.execute(this.data[i]);
        }
    }

    @Override
    public void reverse() {
        this.reverse(0, this.count);
    }

    /**
     * to is exclusive; an empty range returns at once and an inverted one is rejected. After to is
     * lowered to the last index, pairs are swapped inward: from 0, to 5 swaps (0,4) and (1,3) and
     * leaves 2 in place.
     */
    @Override
    public void reverse(int from, int to) {
        if (from == to) {
            return;
        }
        if (from > to) {
            throw new IllegalArgumentException(t$e.g(""));
        }
        to = to - 1;
        int i = from;
        while (i < to) {
            this.swap(i, to);
            ++i;
            --to;
        }
    }

    /**
     * Visits indices from count - 1 down to 1, swapping each with the index nextIndex derives from
     * rng and i. Index 0 moves only as a partner, and lists of 0 or 1 elements are untouched.
     */
    @Override
    public void shuffle(Random rng) {
        int i = this.count;
        while (i-- > 1) {
            this.swap(i, FloatArrayList.nextIndex(rng, i));
        }
    }

    /**
     * No bounds checks beyond the array's own.
     */
    private void swap(int i, int j) {
        float tmp = this.data[i];
        this.data[i] = this.data[j];
        this.data[j] = tmp;
    }

    /**
     * Returns a copy holding the elements from begin up to end, sized to end - begin, not a view;
     * later changes to either list do not affect the other. Invalid ranges are rejected before any
     * copy.
     */
    @Override
    public TFloatList subList(int begin, int end) {
        if (end < begin) {
            throw new IllegalArgumentException(FloatArrayList.rangeMessage(FloatArrayList.appendInt(FloatArrayList.appendText(FloatArrayList.appendIndex(FloatArrayList.appendPrefix(new StringBuilder(), t$e.g("")), end), t$e.g("")), begin)));
        }
        if (begin < 0) {
            throw new IndexOutOfBoundsException(t$e.g(""));
        }
        if (end > this.data.length) {
            throw new IndexOutOfBoundsException(FloatArrayList.indexMessage(FloatArrayList.appendCapacity(FloatArrayList.appendHead(new StringBuilder(), t$e.g("")), this.data.length)));
        }
        FloatArrayList list = new FloatArrayList(end - begin);
        int i = begin;
        while (i < end) {
            list.add(this.data[i]);
            ++i;
        }
        return list;
    }

    @Override
    public float[] toArray() {
        // With count 0 this creates an empty array, and the len-0 shortcut skips the bounds check.
        return this.toArray(0, this.count);
    }

    /**
     * Allocates len slots and copies from offset into them, starting at index 0.
     */
    @Override
    public float[] toArray(int offset, int len) {
        float[] dest = new float[len];
        this.toArray(dest, offset, len);
        return dest;
    }

    /**
     * When dest is longer than count, only count values are copied and the slot right after them
     * gets noEntryValue as an end marker. For example, count 3 and length 5 copy 3 values, set
     * dest[3] and leave dest[4]. A dest of count length or shorter receives the first dest.length
     * values.
     */
    @Override
    public float[] toArray(float[] dest) {
        int len = dest.length;
        if (dest.length > this.count) {
            len = this.count;
            dest[len] = this.noEntryValue;
        }
        this.toArray(dest, 0, len);
        return dest;
    }

    /**
     * A zero len returns dest untouched before any check. Otherwise source_pos must name a live
     * element, and copyOutHead receives the backing array and source_pos first, then dest with
     * position 0.
     */
    @Override
    public float[] toArray(float[] dest, int source_pos, int len) {
        if (len == 0) {
            return dest;
        }
        if (source_pos < 0 || source_pos >= this.count) {
            throw new ArrayIndexOutOfBoundsException(source_pos);
        }
        FloatArrayList.copyOutHead(this.data, source_pos, dest, 0, len);
        return dest;
    }

    /**
     * Same checks as the three-argument form, with dest_pos passed where that form passes 0.
     */
    @Override
    public float[] toArray(float[] dest, int source_pos, int dest_pos, int len) {
        if (len == 0) {
            return dest;
        }
        if (source_pos < 0 || source_pos >= this.count) {
            throw new ArrayIndexOutOfBoundsException(source_pos);
        }
        FloatArrayList.copyOutAt(this.data, source_pos, dest, dest_pos, len);
        return dest;
    }

    /**
     * Equal means another FloatArrayList, or a subclass of it, with the same count and the same
     * live values under ==; capacity and noEntryValue are ignored. Because of ==, two distinct
     * lists holding NaN differ, while 0.0f and -0.0f match.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other instanceof FloatArrayList) {
            FloatArrayList that = (FloatArrayList)other;
            if (that.size() != this.size()) {
                return false;
            }
            int i = this.count;
            while (i-- > 0) {
                if (this.data[i] == that.data[i]) continue;
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Adds up hashOf for each live element with wrapping int addition. The sum ignores order, so
     * permutations of one list hash alike.
     */
    @Override
    public int hashCode() {
        int hashcode = 0;
        int i = this.count;
        while (i-- > 0) {
            hashcode += FloatArrayList.hashOf(this.data[i]);
        }
        return hashcode;
    }

    /**
     * Stops at the first false from the procedure and returns false. It returns true only when
     * every element was accepted, which includes the empty case.
     */
    @Override
    public boolean forEach(TFloatProcedure procedure) {
        int i = 0;
        while (i < this.count) {
            if (!procedure.execute(this.data[i])) {
                return false;
            }
            ++i;
        }
        return true;
    }

    /**
     * Same contract as forEach, visiting from the last element.
     */
    @Override
    public boolean forEachDescending(TFloatProcedure procedure) {
        int i = this.count;
        while (i-- > 0) {
            if (procedure.execute(this.data[i])) continue;
            return false;
        }
        return true;
    }

    @Override
    public void sort() {
        // Only the live prefix from 0 to count is passed on, so spare slots never get mixed into
        // the elements.
        FloatArrayList.sortPrefix(this.data, 0, this.count);
    }

    @Override
    public void sort(int from, int to) {
        // from and to go to sortSpan without being checked against count.
        FloatArrayList.sortSpan(this.data, from, to);
    }

    @Override
    public void fill(float val) {
        FloatArrayList.fillPrefix(this.data, 0, this.count, val);
    }

    /**
     * When toIndex passes count, the array is grown and count jumps to toIndex, so the list gets
     * longer. Slots between the old count and fromIndex keep whatever the array held: count 3 and
     * fill(5, 8, x) give 8 elements, with indices 3 and 4 unchanged.
     */
    @Override
    public void fill(int fromIndex, int toIndex, float val) {
        if (toIndex > this.count) {
            this.ensureCapacity(toIndex);
            this.count = toIndex;
        }
        FloatArrayList.fillSpan(this.data, fromIndex, toIndex, val);
    }

    @Override
    public int binarySearch(float value) {
        return this.binarySearch(value, 0, this.count);
    }

    /**
     * Needs the range sorted ascending; low and high bound a half-open range. The result is a
     * matching index or -(insertion point + 1). Example: values [1, 3, 5] and 4 give mid 1 (3 < 4,
     * from becomes 2), then mid 2 (5 > 4, to becomes 1), then -(2 + 1) = -3.
     */
    @Override
    public int binarySearch(float value, int low, int high) {
        if (low < 0) {
            throw new ArrayIndexOutOfBoundsException(low);
        }
        if (high > this.count) {
            throw new ArrayIndexOutOfBoundsException(high);
        }
        int from = low;
        int to = high - 1;
        while (from <= to) {
            // + binds tighter than >>>, so this is (from + to) >>> 1; the unsigned shift keeps the
            // midpoint right even if the sum overflows int.
            int mid = from + to >>> 1;
            float midVal = this.data[mid];
            if (midVal < value) {
                from = mid + 1;
                continue;
            }
            if (midVal > value) {
                to = mid - 1;
                continue;
            }
            return mid;
        }
        return -(from + 1);
    }

    @Override
    public int indexOf(float value) {
        return this.indexOf(0, value);
    }

    /**
     * Scans forward from offset inclusive and returns the first index whose value is == value, or
     * -1.
     */
    @Override
    public int indexOf(int offset, float value) {
        int i = offset;
        while (i < this.count) {
            if (this.data[i] == value) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    @Override
    public int lastIndexOf(float value) {
        return this.lastIndexOf(this.count, value);
    }

    /**
     * offset is exclusive: lastIndexOf(3, v) checks indices 2, 1 and 0. An offset of 0 or less
     * returns -1 without checking anything.
     */
    @Override
    public int lastIndexOf(int offset, float value) {
        int i = offset;
        while (i-- > 0) {
            if (this.data[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans from the end through lastIndexOf; because of ==, NaN is never found.
     */
    @Override
    public boolean contains(float entry) {
        return this.lastIndexOf(entry) >= 0;
    }

    /**
     * Collects the accepted elements in their original order into a new list with default
     * capacity; this list is unchanged.
     */
    @Override
    public TFloatList grep(TFloatProcedure procedure) {
        FloatArrayList matches = new FloatArrayList();
        int i = 0;
        while (i < this.count) {
            if (procedure.execute(this.data[i])) {
                matches.add(this.data[i]);
            }
            ++i;
        }
        return matches;
    }

    /**
     * Mirror of grep, collecting the rejected elements in order.
     */
    @Override
    public TFloatList inverseGrep(TFloatProcedure procedure) {
        FloatArrayList discards = new FloatArrayList();
        int i = 0;
        while (i < this.count) {
            if (!procedure.execute(this.data[i])) {
                discards.add(this.data[i]);
            }
            ++i;
        }
        return discards;
    }

    /**
     * An empty list throws. Starting from NEGATIVE_INFINITY with a strict > means NaN elements are
     * never chosen, and a list of only NaN values returns NEGATIVE_INFINITY.
     */
    @Override
    public float max() {
        if (this.size() == 0) {
            throw new IllegalStateException(t$e.g(""));
        }
        float max = Float.NEGATIVE_INFINITY;
        int i = 0;
        while (i < this.count) {
            if (this.data[i] > max) {
                max = this.data[i];
            }
            ++i;
        }
        return max;
    }

    /**
     * Same as max, starting from POSITIVE_INFINITY and using <.
     */
    @Override
    public float min() {
        if (this.size() == 0) {
            throw new IllegalStateException(t$e.g(""));
        }
        float min = Float.POSITIVE_INFINITY;
        int i = 0;
        while (i < this.count) {
            if (this.data[i] < min) {
                min = this.data[i];
            }
            ++i;
        }
        return min;
    }

    /**
     * Adds in index order in float precision. An empty list gives 0.0f, and a different order can
     * round to a different total.
     */
    @Override
    public float sum() {
        float sum = 0.0f;
        int i = 0;
        while (i < this.count) {
            sum += this.data[i];
            ++i;
        }
        return sum;
    }

    /**
     * Each element but the last is followed by the separator text, and the last is written after
     * the loop. With count 0, end is -1, so only the opening and closing text appear.
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(t$e.g(""));
        int end = this.count - 1;
        int i = 0;
        while (i < end) {
            FloatArrayList.appendFloat(buf, this.data[i]);
            FloatArrayList.appendSeparator(buf, t$e.g(""));
            ++i;
        }
        if (this.size() > 0) {
            FloatArrayList.appendLastFloat(buf, this.data[this.count - 1]);
        }
        FloatArrayList.appendClose(buf, t$e.g(""));
        return FloatArrayList.render(buf);
    }

    /**
     * Layout: one byte 0, count, noEntryValue, the array length, then every array slot including
     * spare capacity, so capacity survives a round trip. For count 2 and 10 slots that is 1 + 4 +
     * 4 + 4 + 40 = 53 bytes of primitive data.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeByte(0);
        out.writeInt(this.count);
        out.writeFloat(this.noEntryValue);
        int len = this.data.length;
        out.writeInt(len);
        int i = 0;
        while (i < len) {
            out.writeFloat(this.data[i]);
            ++i;
        }
    }

    /**
     * Must read the fields in exactly the writeExternal order. Externalizable deserialization
     * first runs the public no-argument constructor, whose 10-slot array is replaced here by one
     * of the stored length; the leading byte is read and ignored.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException {
        in.readByte();
        this.count = in.readInt();
        this.noEntryValue = in.readFloat();
        int len = in.readInt();
        this.data = new float[len];
        int i = 0;
        while (i < len) {
            this.data[i] = in.readFloat();
            ++i;
        }
    }

    // Decodes the argument with a key taken from the first eight chars of info, then links to
    // the encoded owner class, method name and descriptor; any failure ends in a BootstrapMethodError.
    private static Object bootstrap(MethodHandles.Lookup lookup, String info, MethodType type, String argument) {
        // The flag allows one attempt only: an exception leaves no handle, continue re-tests the
        // flag, the loop ends and BootstrapMethodError is thrown.
        boolean attempted = false;
        while (!attempted) {
            MethodHandle handle;
            try {
                char decode;
                attempted = true;
                int index = 0;
                int digest1 = 0;
                int digest2 = 0;
                int digest3 = 0;
                // key packs the first eight chars of info into four ints, two chars each, with the
                // odd-indexed char in the high half. An info shorter than eight chars fails here
                // and ends in BootstrapMethodError.
                int[] key = new int[4];
                char[] logic = info.toCharArray();
                key[0] = logic[1] << 16 | logic[0];
                key[1] = logic[3] << 16 | logic[2];
                key[2] = logic[5] << 16 | logic[4];
                key[3] = logic[7] << 16 | logic[6];
                // logic is reused to hold argument's chars, which are rewritten in place.
                logic = argument.toCharArray();
                int length = logic.length;
                int n = 0;
                while (n < length) {
                    // At the start of each block of eight chars, the state words index, digest1,
                    // digest2 and digest3 are stirred through 48 rounds with key[rounds % 4] +
                    // rounds. The state is not reset between blocks, so each block's mask depends
                    // on all earlier blocks.
                    if (n % 8 == 0) {
                        int rounds = 0;
                        while (rounds <= 47) {
                            digest1 += index + (index << 6 ^ index >> 8) + (key[rounds % 4] + rounds);
                            index += digest1 + (digest1 << 6 ^ digest1 >> 8) + (key[rounds % 4] + rounds);
                            digest3 += digest2 + (digest2 << 6 ^ digest2 >> 8) + (key[rounds % 4] + rounds);
                            digest2 += digest3 + (digest3 << 6 ^ digest3 >> 8) + (key[rounds % 4] + rounds);
                            ++rounds;
                        }
                    }
                    // Positions 0 and 4 of a block are XORed with the high half of index, 1 and 5
                    // with the low 16 bits of digest1, 2 and 6 with the high half of digest2, and
                    // 3 and 7 with the low 16 bits of digest3; the char cast keeps only 16 bits.
                    switch (n % 8) {
                        case 0: {
                            decode = logic[n];
                            logic[n] = (char)(decode ^ index >> 16);
                            break;
                        }
                        case 1: {
                            decode = logic[n];
                            logic[n] = (char)(decode ^ digest1);
                            break;
                        }
                        case 2: {
                            decode = logic[n];
                            logic[n] = (char)(decode ^ digest2 >> 16);
                            break;
                        }
                        case 3: {
                            decode = logic[n];
                            logic[n] = (char)(decode ^ digest3);
                            break;
                        }
                        case 4: {
                            decode = logic[n];
                            logic[n] = (char)(decode ^ index >> 16);
                            break;
                        }
                        case 5: {
                            decode = logic[n];
                            logic[n] = (char)(decode ^ digest1);
                            break;
                        }
                        case 6: {
                            decode = logic[n];
                            logic[n] = (char)(decode ^ digest2 >> 16);
                            break;
                        }
                        case 7: {
                            decode = logic[n];
                            logic[n] = (char)(decode ^ digest3);
                        }
                    }
                    ++n;
                }
                // Layout of the result: char 0 selects the lookup kind and char 1 is the owner
                // class name length L, with the class name starting at index 2. Char L + 2 is the
                // method name length M, the name starts at L + 3, and the descriptor runs from L +
                // M + 3 to the end. With L 3 and M 2, the name sits at 6..7 and the descriptor
                // starts at 8.
                Class<?> target = Class.forName(new String(logic, 2, logic[1]));
                int classLength = logic[1];
                int nameLength = logic[classLength + 2];
                int descriptorStart = classLength + nameLength + 3;
                MethodHandle result;
                switch (logic[0]) {
                    case '\u00b8': {
                        result = lookup.findStatic(target, new String(logic, classLength + 3, nameLength), MethodType.fromMethodDescriptorString(new String(logic, descriptorStart, logic.length - descriptorStart), FloatArrayList.class.getClassLoader()));
                        break;
                    }
                    default: {
                        result = lookup.findVirtual(target, new String(logic, classLength + 3, nameLength), MethodType.fromMethodDescriptorString(new String(logic, descriptorStart, logic.length - descriptorStart), FloatArrayList.class.getClassLoader()));
                    }
                }
                // asType adapts the found handle to the call site's type. An incompatible type
                // throws, is caught below and ends in BootstrapMethodError.
                handle = result.asType(type);
            }
            catch (Exception e) {
                continue;
            }
            // The target does not change once linked, so a constant call site holds it.
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Returns the new array size for ensureCapacity. Like each helper below, it reads its own slot
     * of CallLinkage.cells, links a call site through the bootstrap handle on first use, and
     * stores either the site or the LinkageError; a stored error is rethrown on every later call.
     * invokeExact needs the exact (int, int)int type, so the cast and argument types here must
     * match growType.
     */
    private static int growCapacity(int currentCapacity, int minCapacity) {
        CallLinkage linked = CallLinkage.cells.get(0);
        // Two threads may link at once; keep lets the first stored entry win, and both threads use
        // it.
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.site(FloatArrayList.bootstrapHandle(), MethodHandles.lookup(), "", FloatArrayList.growType(), ""), null);
            }
            catch (LinkageError failure) {
                linked = CallLinkage.keep(0, null, failure);
            }
        }
        try {
            int n = (int)((CallSite) linked.get()).getTarget().invokeExact(currentCapacity, minCapacity);
            return n;
        }
        catch (Throwable throwable) {
            // pass rethrows the target's exception as it is, checked ones included.
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Finds the static method on this class whose type is bootstrapType(), the signature of the
     * bootstrap method above, and caches it in slot 1. Reflective failures become LinkageErrors
     * through failure and are cached too.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(FloatArrayList.class, "", FloatArrayList.bootstrapType()), null);
            }
            catch (ReflectiveOperationException failure) {
                linked = CallLinkage.keep(1, null, CallLinkage.failure(failure));
            }
            catch (LinkageError failure) {
                linked = CallLinkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, String, MethodType and String returning Object: the argument list that site passes
     * to the bootstrap handle.
     */
    private static MethodType bootstrapType() {
        Class[] clsArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, clsArray);
    }

    /**
     * (int, int) returning int, the call site type for slot 0.
     */
    private static MethodType growType() {
        Class[] clsArray = new Class[]{Integer.TYPE, Integer.TYPE};
        return MethodType.methodType(Integer.TYPE, clsArray);
    }

    /**
     * Slot 2, called by ensureCapacity with the old array, 0, the new array, 0 and the old length;
     * its call site type is copyType.
     */
    private static void copyArray(Object arg0, int arg1, Object arg2, int arg3, int arg4) {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2, CallLinkage.site(FloatArrayList.bootstrapHandle(), MethodHandles.lookup(), "", FloatArrayList.copyType(), ""), null);
            }
            catch (LinkageError failure) {
                linked = CallLinkage.keep(2, null, failure);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3, arg4);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * (Object, int, Object, int, int) returning void, shared by the helpers that take two arrays
     * with positions and a length.
     */
    private static MethodType copyType() {
        Class[] clsArray = new Class[]{Object.class, Integer.TYPE, Object.class, Integer.TYPE, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, clsArray);
    }

    /**
     * Slot 3, used by add(float[], int, int) with the source array and offset, the backing array
     * at count, and the length.
     */
    private static void appendArray(Object arg0, int arg1, Object arg2, int arg3, int arg4) {
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(3, CallLinkage.site(FloatArrayList.bootstrapHandle(), MethodHandles.lookup(), "", FloatArrayList.copyType(), ""), null);
            }
            catch (LinkageError failure) {
                linked = CallLinkage.keep(3, null, failure);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3, arg4);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 4, used by insert(int, float) with the backing array as both the first and the third
     * argument.
     */
    private static void shiftRight(Object arg0, int arg1, Object arg2, int arg3, int arg4) {
        CallLinkage linked = CallLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(4, CallLinkage.site(FloatArrayList.bootstrapHandle(), MethodHandles.lookup(), "", FloatArrayList.copyType(), ""), null);
            }
            catch (LinkageError failure) {
                linked = CallLinkage.keep(4, null, failure);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3, arg4);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 5, used by the array insert to move the tail len slots higher before the new values are
     * placed.
     */
    private static void shiftRightBy(Object arg0, int arg1, Object arg2, int arg3, int arg4) {
        CallLinkage linked = CallLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(5, CallLinkage.site(FloatArrayList.bootstrapHandle(), MethodHandles.lookup(), "", FloatArrayList.copyType(), ""), null);
            }
            catch (LinkageError failure) {
                linked = CallLinkage.keep(5, null, failure);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3, arg4);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 6, receives the inserted values and their offset, then the backing array at the
     * insertion point.
     */
    private static void insertArray(Object arg0, int arg1, Object arg2, int arg3, int arg4) {
        CallLinkage linked = CallLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(6, CallLinkage.site(FloatArrayList.bootstrapHandle(), MethodHandles.lookup(), "", FloatArrayList.copyType(), ""), null);
            }
            catch (LinkageError failure) {
                linked = CallLinkage.keep(6, null, failure);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3, arg4);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 7, the bulk set helper; dest comes first and the backing array second.
     */
    private static void copyOutArray(Object arg0, int arg1, Object arg2, int arg3, int arg4) {
        CallLinkage linked = CallLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(7, CallLinkage.site(FloatArrayList.bootstrapHandle(), MethodHandles.lookup(), "", FloatArrayList.copyType(), ""), null);
            }
            catch (LinkageError failure) {
                linked = CallLinkage.keep(7, null, failure);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3, arg4);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 8, called by clearWithNoEntry with the whole backing array and the no-entry value.
     */
    private static void fillWith(float[] arg0, float arg1) {
        CallLinkage linked = CallLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(8, CallLinkage.site(FloatArrayList.bootstrapHandle(), MethodHandles.lookup(), "", FloatArrayList.fillType(), ""), null);
            }
            catch (LinkageError failure) {
                linked = CallLinkage.keep(8, null, failure);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static MethodType fillType() {
        Class[] clsArray = new Class[]{float[].class, Float.TYPE};
        return MethodType.methodType(Void.TYPE, clsArray);
    }

    /**
     * Slot 9, used by remove when the removed block starts at index 0.
     */
    private static void shiftLeft(Object arg0, int arg1, Object arg2, int arg3, int arg4) {
        CallLinkage linked = CallLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(9, CallLinkage.site(FloatArrayList.bootstrapHandle(), MethodHandles.lookup(), "", FloatArrayList.copyType(), ""), null);
            }
            catch (LinkageError failure) {
                linked = CallLinkage.keep(9, null, failure);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3, arg4);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 10, used by remove for a block in the middle of the live elements.
     */
    private static void shiftLeftBy(Object arg0, int arg1, Object arg2, int arg3, int arg4) {
        CallLinkage linked = CallLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(10, CallLinkage.site(FloatArrayList.bootstrapHandle(), MethodHandles.lookup(), "", FloatArrayList.copyType(), ""), null);
            }
            catch (LinkageError failure) {
                linked = CallLinkage.keep(10, null, failure);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3, arg4);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 11 turns a Float from containsAll into a primitive; its call site type is unboxType,
     * (Object)float.
     */
    private static float asFloat(Object arg0) {
        CallLinkage linked = CallLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(11, CallLinkage.site(FloatArrayList.bootstrapHandle(), MethodHandles.lookup(), "", FloatArrayList.unboxType(), ""), null);
            }
            catch (LinkageError failure) {
                linked = CallLinkage.keep(11, null, failure);
            }
        }
        try {
            float f = (float)((CallSite) linked.get()).getTarget().invokeExact(arg0);
            return f;
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static MethodType unboxType() {
        Class[] clsArray = new Class[]{Object.class};
        return MethodType.methodType(Float.TYPE, clsArray);
    }

    /**
     * Slot 12, the unboxing step for addAll(Collection).
     */
    private static float unboxFloat(Object arg0) {
        CallLinkage linked = CallLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(12, CallLinkage.site(FloatArrayList.bootstrapHandle(), MethodHandles.lookup(), "", FloatArrayList.unboxType(), ""), null);
            }
            catch (LinkageError failure) {
                linked = CallLinkage.keep(12, null, failure);
            }
        }
        try {
            float f = (float)((CallSite) linked.get()).getTarget().invokeExact(arg0);
            return f;
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 13, boxes elements for the object collection lookup in retainAll(Collection).
     */
    private static Float boxFloat(float arg0) {
        CallLinkage linked = CallLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(13, CallLinkage.site(FloatArrayList.bootstrapHandle(), MethodHandles.lookup(), "", FloatArrayList.boxType(), ""), null);
            }
            catch (LinkageError failure) {
                linked = CallLinkage.keep(13, null, failure);
            }
        }
        try {
            Float f = (Float)((CallSite) linked.get()).getTarget().invokeExact(arg0);
            return f;
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static MethodType boxType() {
        Class[] clsArray = new Class[]{Float.TYPE};
        return MethodType.methodType(Float.class, clsArray);
    }

    /**
     * Slot 14, receives the caller's array in retainAll(float[]) before any lookups.
     */
    private static void sortInPlace(float[] arg0) {
        CallLinkage linked = CallLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(14, CallLinkage.site(FloatArrayList.bootstrapHandle(), MethodHandles.lookup(), "", FloatArrayList.sortType(), ""), null);
            }
            catch (LinkageError failure) {
                linked = CallLinkage.keep(14, null, failure);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(arg0);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static MethodType sortType() {
        Class[] clsArray = new Class[]{float[].class};
        return MethodType.methodType(Void.TYPE, clsArray);
    }

    /**
     * Slot 15, the lookup in retainAll(float[]); only the sign of its result is used.
     */
    private static int indexInSorted(float[] arg0, float arg1) {
        CallLinkage linked = CallLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(15, CallLinkage.site(FloatArrayList.bootstrapHandle(), MethodHandles.lookup(), "", FloatArrayList.searchType(), ""), null);
            }
            catch (LinkageError failure) {
                linked = CallLinkage.keep(15, null, failure);
            }
        }
        try {
            int n = (int)((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
            return n;
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static MethodType searchType() {
        Class[] clsArray = new Class[]{float[].class, Float.TYPE};
        return MethodType.methodType(Integer.TYPE, clsArray);
    }

    /**
     * Slot 16, the unboxing step for removeAll(Collection).
     */
    private static float asFloatValue(Object arg0) {
        CallLinkage linked = CallLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(16, CallLinkage.site(FloatArrayList.bootstrapHandle(), MethodHandles.lookup(), "", FloatArrayList.unboxType(), ""), null);
            }
            catch (LinkageError failure) {
                linked = CallLinkage.keep(16, null, failure);
            }
        }
        try {
            float f = (float)((CallSite) linked.get()).getTarget().invokeExact(arg0);
            return f;
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 17, called by shuffle with the Random as an Object and the current index.
     */
    private static int nextIndex(Object arg0, int arg1) {
        CallLinkage linked = CallLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(17, CallLinkage.site(FloatArrayList.bootstrapHandle(), MethodHandles.lookup(), "", FloatArrayList.nextType(), ""), null);
            }
            catch (LinkageError failure) {
                linked = CallLinkage.keep(17, null, failure);
            }
        }
        try {
            int n = (int)((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
            return n;
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static MethodType nextType() {
        Class[] clsArray = new Class[]{Object.class, Integer.TYPE};
        return MethodType.methodType(Integer.TYPE, clsArray);
    }

    /**
     * Slot 18 turns the builder from subList's end < begin case into the exception message.
     */
    private static String rangeMessage(Object arg0) {
        CallLinkage linked = CallLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(18, CallLinkage.site(FloatArrayList.bootstrapHandle(), MethodHandles.lookup(), "", FloatArrayList.stringType(), ""), null);
            }
            catch (LinkageError failure) {
                linked = CallLinkage.keep(18, null, failure);
            }
        }
        try {
            String string = (String)((CallSite) linked.get()).getTarget().invokeExact(arg0);
            return string;
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static MethodType stringType() {
        Class[] clsArray = new Class[]{Object.class};
        return MethodType.methodType(String.class, clsArray);
    }

    /**
     * Slot 19 appends begin to that message.
     */
    private static StringBuilder appendInt(Object arg0, int arg1) {
        CallLinkage linked = CallLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(19, CallLinkage.site(FloatArrayList.bootstrapHandle(), MethodHandles.lookup(), "", FloatArrayList.appendIntType(), ""), null);
            }
            catch (LinkageError failure) {
                linked = CallLinkage.keep(19, null, failure);
            }
        }
        try {
            StringBuilder stringBuilder = (StringBuilder)((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
            return stringBuilder;
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static MethodType appendIntType() {
        Class[] clsArray = new Class[]{Object.class, Integer.TYPE};
        return MethodType.methodType(StringBuilder.class, clsArray);
    }

    /**
     * Slot 20 appends the text that sits between end and begin.
     */
    private static StringBuilder appendText(Object arg0, Object arg1) {
        CallLinkage linked = CallLinkage.cells.get(20);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(20, CallLinkage.site(FloatArrayList.bootstrapHandle(), MethodHandles.lookup(), "", FloatArrayList.appendType(), ""), null);
            }
            catch (LinkageError failure) {
                linked = CallLinkage.keep(20, null, failure);
            }
        }
        try {
            StringBuilder stringBuilder = (StringBuilder)((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
            return stringBuilder;
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static MethodType appendType() {
        Class[] clsArray = new Class[]{Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, clsArray);
    }

    /**
     * Slot 21 appends end.
     */
    private static StringBuilder appendIndex(Object arg0, int arg1) {
        CallLinkage linked = CallLinkage.cells.get(21);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(21, CallLinkage.site(FloatArrayList.bootstrapHandle(), MethodHandles.lookup(), "", FloatArrayList.appendIntType(), ""), null);
            }
            catch (LinkageError failure) {
                linked = CallLinkage.keep(21, null, failure);
            }
        }
        try {
            StringBuilder stringBuilder = (StringBuilder)((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
            return stringBuilder;
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 22 appends the leading text to the fresh builder.
     */
    private static StringBuilder appendPrefix(Object arg0, Object arg1) {
        CallLinkage linked = CallLinkage.cells.get(22);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(22, CallLinkage.site(FloatArrayList.bootstrapHandle(), MethodHandles.lookup(), "", FloatArrayList.appendType(), ""), null);
            }
            catch (LinkageError failure) {
                linked = CallLinkage.keep(22, null, failure);
            }
        }
        try {
            StringBuilder stringBuilder = (StringBuilder)((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
            return stringBuilder;
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 23 builds the message for subList's case where end exceeds data.length.
     */
    private static String indexMessage(Object arg0) {
        CallLinkage linked = CallLinkage.cells.get(23);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(23, CallLinkage.site(FloatArrayList.bootstrapHandle(), MethodHandles.lookup(), "", FloatArrayList.stringType(), ""), null);
            }
            catch (LinkageError failure) {
                linked = CallLinkage.keep(23, null, failure);
            }
        }
        try {
            String string = (String)((CallSite) linked.get()).getTarget().invokeExact(arg0);
            return string;
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 24 appends data.length to that message.
     */
    private static StringBuilder appendCapacity(Object arg0, int arg1) {
        CallLinkage linked = CallLinkage.cells.get(24);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(24, CallLinkage.site(FloatArrayList.bootstrapHandle(), MethodHandles.lookup(), "", FloatArrayList.appendIntType(), ""), null);
            }
            catch (LinkageError failure) {
                linked = CallLinkage.keep(24, null, failure);
            }
        }
        try {
            StringBuilder stringBuilder = (StringBuilder)((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
            return stringBuilder;
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 25 appends that message's leading text.
     */
    private static StringBuilder appendHead(Object arg0, Object arg1) {
        CallLinkage linked = CallLinkage.cells.get(25);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(25, CallLinkage.site(FloatArrayList.bootstrapHandle(), MethodHandles.lookup(), "", FloatArrayList.appendType(), ""), null);
            }
            catch (LinkageError failure) {
                linked = CallLinkage.keep(25, null, failure);
            }
        }
        try {
            StringBuilder stringBuilder = (StringBuilder)((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
            return stringBuilder;
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 26, the copy behind toArray(float[], int, int).
     */
    private static void copyOutHead(Object arg0, int arg1, Object arg2, int arg3, int arg4) {
        CallLinkage linked = CallLinkage.cells.get(26);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(26, CallLinkage.site(FloatArrayList.bootstrapHandle(), MethodHandles.lookup(), "", FloatArrayList.copyType(), ""), null);
            }
            catch (LinkageError failure) {
                linked = CallLinkage.keep(26, null, failure);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3, arg4);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 27, the copy behind toArray(float[], int, int, int).
     */
    private static void copyOutAt(Object arg0, int arg1, Object arg2, int arg3, int arg4) {
        CallLinkage linked = CallLinkage.cells.get(27);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(27, CallLinkage.site(FloatArrayList.bootstrapHandle(), MethodHandles.lookup(), "", FloatArrayList.copyType(), ""), null);
            }
            catch (LinkageError failure) {
                linked = CallLinkage.keep(27, null, failure);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3, arg4);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 28, the per-element hash that hashCode sums.
     */
    private static int hashOf(float arg0) {
        CallLinkage linked = CallLinkage.cells.get(28);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(28, CallLinkage.site(FloatArrayList.bootstrapHandle(), MethodHandles.lookup(), "", FloatArrayList.hashType(), ""), null);
            }
            catch (LinkageError failure) {
                linked = CallLinkage.keep(28, null, failure);
            }
        }
        try {
            int n = (int)((CallSite) linked.get()).getTarget().invokeExact(arg0);
            return n;
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static MethodType hashType() {
        Class[] clsArray = new Class[]{Float.TYPE};
        return MethodType.methodType(Integer.TYPE, clsArray);
    }

    /**
     * Slot 29, which sort() calls with the live prefix.
     */
    private static void sortPrefix(float[] arg0, int arg1, int arg2) {
        CallLinkage linked = CallLinkage.cells.get(29);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(29, CallLinkage.site(FloatArrayList.bootstrapHandle(), MethodHandles.lookup(), "", FloatArrayList.sortRangeType(), ""), null);
            }
            catch (LinkageError failure) {
                linked = CallLinkage.keep(29, null, failure);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static MethodType sortRangeType() {
        Class[] clsArray = new Class[]{float[].class, Integer.TYPE, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, clsArray);
    }

    /**
     * Slot 30, which sort(int, int) calls with its bounds unchanged.
     */
    private static void sortSpan(float[] arg0, int arg1, int arg2) {
        CallLinkage linked = CallLinkage.cells.get(30);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(30, CallLinkage.site(FloatArrayList.bootstrapHandle(), MethodHandles.lookup(), "", FloatArrayList.sortRangeType(), ""), null);
            }
            catch (LinkageError failure) {
                linked = CallLinkage.keep(30, null, failure);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 31, which fill(float) calls for the live prefix.
     */
    private static void fillPrefix(float[] arg0, int arg1, int arg2, float arg3) {
        CallLinkage linked = CallLinkage.cells.get(31);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(31, CallLinkage.site(FloatArrayList.bootstrapHandle(), MethodHandles.lookup(), "", FloatArrayList.fillRangeType(), ""), null);
            }
            catch (LinkageError failure) {
                linked = CallLinkage.keep(31, null, failure);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static MethodType fillRangeType() {
        Class[] clsArray = new Class[]{float[].class, Integer.TYPE, Integer.TYPE, Float.TYPE};
        return MethodType.methodType(Void.TYPE, clsArray);
    }

    /**
     * Slot 32, which fill(int, int, float) calls after any growth.
     */
    private static void fillSpan(float[] arg0, int arg1, int arg2, float arg3) {
        CallLinkage linked = CallLinkage.cells.get(32);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(32, CallLinkage.site(FloatArrayList.bootstrapHandle(), MethodHandles.lookup(), "", FloatArrayList.fillRangeType(), ""), null);
            }
            catch (LinkageError failure) {
                linked = CallLinkage.keep(32, null, failure);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 33 appends each element but the last in toString.
     */
    private static StringBuilder appendFloat(Object arg0, float arg1) {
        CallLinkage linked = CallLinkage.cells.get(33);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(33, CallLinkage.site(FloatArrayList.bootstrapHandle(), MethodHandles.lookup(), "", FloatArrayList.appendFloatType(), ""), null);
            }
            catch (LinkageError failure) {
                linked = CallLinkage.keep(33, null, failure);
            }
        }
        try {
            StringBuilder stringBuilder = (StringBuilder)((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
            return stringBuilder;
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static MethodType appendFloatType() {
        Class[] clsArray = new Class[]{Object.class, Float.TYPE};
        return MethodType.methodType(StringBuilder.class, clsArray);
    }

    /**
     * Slot 34 appends the separator after each element but the last.
     */
    private static StringBuilder appendSeparator(Object arg0, Object arg1) {
        CallLinkage linked = CallLinkage.cells.get(34);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(34, CallLinkage.site(FloatArrayList.bootstrapHandle(), MethodHandles.lookup(), "", FloatArrayList.appendType(), ""), null);
            }
            catch (LinkageError failure) {
                linked = CallLinkage.keep(34, null, failure);
            }
        }
        try {
            StringBuilder stringBuilder = (StringBuilder)((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
            return stringBuilder;
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 35 appends the final element.
     */
    private static StringBuilder appendLastFloat(Object arg0, float arg1) {
        CallLinkage linked = CallLinkage.cells.get(35);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(35, CallLinkage.site(FloatArrayList.bootstrapHandle(), MethodHandles.lookup(), "", FloatArrayList.appendFloatType(), ""), null);
            }
            catch (LinkageError failure) {
                linked = CallLinkage.keep(35, null, failure);
            }
        }
        try {
            StringBuilder stringBuilder = (StringBuilder)((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
            return stringBuilder;
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 36 appends the closing text.
     */
    private static StringBuilder appendClose(Object arg0, Object arg1) {
        CallLinkage linked = CallLinkage.cells.get(36);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(36, CallLinkage.site(FloatArrayList.bootstrapHandle(), MethodHandles.lookup(), "", FloatArrayList.appendType(), ""), null);
            }
            catch (LinkageError failure) {
                linked = CallLinkage.keep(36, null, failure);
            }
        }
        try {
            StringBuilder stringBuilder = (StringBuilder)((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
            return stringBuilder;
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 37 produces toString's result from the builder.
     */
    private static String render(Object arg0) {
        CallLinkage linked = CallLinkage.cells.get(37);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(37, CallLinkage.site(FloatArrayList.bootstrapHandle(), MethodHandles.lookup(), "", FloatArrayList.stringType(), ""), null);
            }
            catch (LinkageError failure) {
                linked = CallLinkage.keep(37, null, failure);
            }
        }
        try {
            String string = (String)((CallSite) linked.get()).getTarget().invokeExact(arg0);
            return string;
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    // Caches each linked call site (or the error from linking it) in its own slot, first writer wins.
    private static final class CallLinkage {
        /**
         * 38 slots, indices 0 to 37, one per helper above; a null slot means the helper has not
         * been linked yet.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray(38);
        /**
         * The linked call site or method handle, null when linking failed.
         */
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet fills only an empty slot, so a losing racer's entry is dropped, and every
         * caller gets whatever is stored, failure or success.
         */
        static CallLinkage keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new CallLinkage(object, linkageError));
            return cells.get(n);
        }

        /**
         * Throws the cached linking error on each call, so a helper that failed to link keeps
         * failing the same way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with lookup, name, type and argument in that order. It accepts the
         * result only if it is a CallSite whose target type equals arguments[2], the requested
         * MethodType. Errors pass through untouched; any other throwable, including those from the
         * type and class checks here, is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object object = bootstrap.invokeWithArguments(arguments);
                if (object instanceof CallSite) {
                    if (((CallSite)object).getTarget().type().equals(arguments[2])) {
                        return object;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and Lookup first. It invokes the
         * bootstrap and passes the result through an identity handle for the class in
         * arguments[2], which casts or unboxes it to that type. Errors propagate unchanged; other
         * failures become BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                Class<?> target = (Class<?>)arguments[2];
                MethodHandle name = MethodHandles.identity(target);
                Object value = bootstrap.invokeWithArguments(arguments);
                return name.invoke(value);
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError. A LinkageError cause is returned
         * as it is. Otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException map to their Error counterparts, anything else maps to
         * IncompatibleClassChangeError, and the cause, or the exception itself, is attached.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError)failure.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(failure.getMessage());
            }
            linkageError.initCause(failure.getCause() == null ? failure : failure.getCause());
            return linkageError;
        }

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The cast to T is erased, so nothing is checked at run time; the declared
            // RuntimeException return lets callers write throw pass(...) so the compiler sees the
            // path end.
            throw (T) throwable;
        }
    }

}
