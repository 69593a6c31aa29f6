/*
 * Keeps a growable list of primitive long values in an array c whose first d slots hold the
 * elements, with f_3 as the value reported for absent entries. Insertions first call c(int), which
 * grows the array to at least double its length, then shift the tail with System.arraycopy;
 * removals shift the tail down and lower d without clearing the old slots. Most operations read or
 * write only the first d slots, so d must stay between 0 and c.length. Serialization writes the
 * whole backing array together with d.
 */
package gnu.trove.e.a;

import gnu.trove.d.aa;
import gnu.trove.h_2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StreamCorruptedException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Random;

public class p implements gnu.trove.e.h, Externalizable
{

    static final long b = 1L;

    /**
     * Backing storage; only indices below d hold list elements, and the rest is spare capacity
     * that may keep stale values.
     */
    protected long[] c;

    /**
     * Count of elements in use; inserts and removes change it only after the data has been moved.
     */
    protected int d;

    protected static final int e_3 = 10;

    /**
     * Returned by a(), written just after the copied values by a(long[]) when there is room, and
     * used by j() to fill the whole array.
     */
    protected long f_3;

    public p()
    {
        this(10, 0L);
    }

    public p(final int capacity)
    {
        this(capacity, 0L);
    }

    /**
     * Allocates exactly capacity slots; a negative capacity makes the allocation throw
     * NegativeArraySizeException.
     */
    public p(final int capacity, final long noEntryValue)
    {
        this.c = new long[capacity];
        this.d = 0;
        this.f_3 = noEntryValue;
    }

    public p(final h_2 collection)
    {
        // Presizes to the collection's size, then appends its values one by one through b(h_2).
        this(collection.size());
        this.b(collection);
    }

    public p(final long[] values)
    {
        // Copies the values instead of keeping the array; size and capacity both equal
        // values.length.
        this(values.length);
        this.f(values);
    }

    // Wraps the given array without copying it.
    protected p(final long[] vals, final long noEntryValue, final boolean wrap)
    {
        // Only the wrap form is accepted. The size becomes the full array length and c is the
        // caller's array, so writes through either side are seen by the other until a growth in
        // c(int) replaces c.
        if (!wrap)
            throw new IllegalStateException(t$e.g(""));
        if (vals == null)
            throw new IllegalArgumentException(t$e.g(""));
        this.c = vals;
        this.d = vals.length;
        this.f_3 = noEntryValue;
    }

    public static p g(final long[] values)
    {
        return p.a(values, 0L);
    }

    public static p a(final long[] values, final long noEntryValue)
    {
        return new q(values, noEntryValue, true);
    }

    @Override
    public long a()
    {
        return this.f_3;
    }

    // Grows the backing array to at least the given capacity.
    public void c(final int capacity)
    {
        // Nothing happens when the capacity already suffices, so the array never shrinks here.
        // With length 10, a request for 11 gives 20 slots and a request for 50 gives 50; a
        // zero-length array grows to exactly the request.
        if (capacity > this.c.length)
        {
            final long[] tmp = new long[Math.max(this.c.length << 1, capacity)];
            System.arraycopy(this.c, 0, tmp, 0, this.c.length);
            this.c = tmp;
        }
    }

    @Override
    public int size()
    {
        return this.d;
    }

    @Override
    public boolean isEmpty()
    {
        return this.d == 0;
    }

    public void i()
    {
        // An empty list with spare room ends with a zero-length array, because b(long[],int,int)
        // returns early for len 0 before its offset check.
        if (this.c.length > this.size())
        {
            final long[] tmp = new long[this.size()];
            this.b(tmp, 0, tmp.length);
            this.c = tmp;
        }
    }

    @Override
    public boolean b(final long val)
    {
        // Makes room for one more value before writing at index d and then advances d; the result
        // is always true.
        this.c(this.d + 1);
        this.c[this.d++] = val;
        return true;
    }

    @Override
    public void f(final long[] vals)
    {
        this.a(vals, 0, vals.length);
    }

    @Override
    public void a(final long[] vals, final int offset, final int length)
    {
        // Grows once for the whole block; the source range is checked only by System.arraycopy.
        this.c(this.d + length);
        System.arraycopy(vals, offset, this.c, this.d, length);
        this.d += length;
    }

    @Override
    public void c(final int offset, final long val)
    {
        // Inserting at the end is a plain append. Otherwise the tail moves right by one: for d=3
        // and offset 1, elements 1..2 move to 2..3 and val lands at 1.
        if (offset == this.d)
        {
            this.b(val);
            return;
        }
        this.c(this.d + 1);
        System.arraycopy(this.c, offset, this.c, offset + 1, this.d - offset);
        this.c[offset] = val;
        ++this.d;
    }

    @Override
    public void b(final int offset, final long[] vals)
    {
        this.b(offset, vals, 0, vals.length);
    }

    @Override
    public void b(final int offset, final long[] vals, final int val_offset,
            final int len)
    {
        // Same scheme as the single insert: moving d-offset elements right by len opens a gap, and
        // the block is then copied into it.
        if (offset == this.d)
        {
            this.a(vals, val_offset, len);
            return;
        }
        this.c(this.d + len);
        System.arraycopy(this.c, offset, this.c, offset + len, this.d - offset);
        System.arraycopy(vals, val_offset, this.c, offset, len);
        this.d += len;
    }

    @Override
    public long a(final int offset)
    {
        // Only the upper bound is tested here; a negative offset fails on the array access.
        if (offset >= this.d)
            throw new ArrayIndexOutOfBoundsException(offset);
        return this.c[offset];
    }

    public long d(final int offset)
    {
        // Reads the backing array without comparing offset to d, so slots between d and c.length
        // give back whatever they hold.
        return this.c[offset];
    }

    @Override
    public long a(final int offset, final long val)
    {
        if (offset >= this.d)
            throw new ArrayIndexOutOfBoundsException(offset);
        // Replaces the element and returns the previous value.
        final long old = this.c[offset];
        this.c[offset] = val;
        return old;
    }

    @Override
    public long b(final int offset, final long value)
    {
        // Same check and replacement as a(int, long).
        if (offset >= this.d)
            throw new ArrayIndexOutOfBoundsException(offset);
        final long old = this.c[offset];
        this.c[offset] = value;
        return old;
    }

    @Override
    public void a(final int offset, final long[] values)
    {
        this.a(offset, values, 0, values.length);
    }

    @Override
    public void a(final int offset, final long[] values,
            final int valOffset, final int len)
    {
        // Overwrites existing elements only: offset..offset+len must lie inside the current size,
        // so the list never grows here.
        if (offset < 0 || offset + len > this.d)
            throw new ArrayIndexOutOfBoundsException(offset);
        System.arraycopy(values, valOffset, this.c, offset, len);
    }

    public void f(final int index, final long val)
    {
        // Writes straight into the backing array and leaves d alone, so a write at or past d is
        // not seen by the size-bound operations.
        this.c[index] = val;
    }

    @Override
    public void clear()
    {
        // Drops the array and starts again with a new 10-slot one.
        this.e(10);
    }

    public void e(final int cap)
    {
        // Replaces the storage instead of clearing it, so an array shared through the wrapping
        // constructor keeps its contents.
        this.c = new long[cap];
        this.d = 0;
    }

    public void j()
    {
        // Sets every slot to the no-entry value, spare capacity included, and the array keeps its
        // length.
        this.d = 0;
        Arrays.fill(this.c, this.f_3);
    }

    public void k()
    {
        // Only the size drops to zero; old values stay in the array until later appends overwrite
        // them.
        this.d = 0;
    }

    @Override
    public boolean c(final long value)
    {
        // Removes only the first occurrence, scanning from index 0.
        for (int index = 0; index < this.d; ++index)
            if (value == this.c[index])
            {
                this.a(index, 1);
                return true;
            }
        return false;
    }

    @Override
    public long b(final int offset)
    {
        // Reading through the checked getter first makes an out-of-range offset throw before
        // anything is moved.
        final long oldVal = this.a(offset);
        this.a(offset, 1);
        return oldVal;
    }

    @Override
    public void a(final int offset, final int length)
    {
        // A zero length returns at once, even for an invalid offset. For d=5, offset 1 and length
        // 2, elements 3..4 move to 1..2 and d becomes 3; when the range ends exactly at d, no copy
        // is needed.
        if (length == 0)
            return;
        if (offset < 0 || offset >= this.d)
            throw new ArrayIndexOutOfBoundsException(offset);
        if (offset == 0)
            System.arraycopy(this.c, length, this.c, 0, this.d - length);
        else if (this.d - length != offset)
            System.arraycopy(this.c, offset + length, this.c, offset, this.d
                    - (offset + length));
        this.d -= length;
    }

    @Override
    public aa b()
    {
        return new r(this, 0);
    }

    @Override
    public boolean a(final Collection<?> collection)
    {
        // Any element that is not a Long makes the result false, as does the first missing value;
        // an empty collection gives true.
        for (final Object element : collection)
            if (element instanceof Long)
            {
                final long ele = ((Long) element).longValue();
                if (!this.a(ele))
                    return false;
            }
            else
                return false;
        return true;
    }

    @Override
    public boolean a(final h_2 that)
    {
        if (this == that)
            return true;
        final aa iter = that.b();
        while (iter.hasNext())
        {
            final long ele = iter.a();
            if (!this.a(ele))
                return false;
        }
        return true;
    }

    @Override
    public boolean b(final long[] vals)
    {
        // Checks from the last array element backwards and stops at the first value not present;
        // each check is a linear scan of the list.
        for (int i = vals.length; i-- > 0;)
            if (!this.a(vals[i]))
                return false;
        return true;
    }

    @Override
    public boolean b(final Collection<? extends Long> collection)
    {
        // b(long) always returns true, so the result is true exactly when the collection is
        // non-empty; a null element throws when it is unboxed.
        boolean modified = false;
        for (final Long element : collection)
            if (this.b(element.longValue()))
                modified = true;
        return modified;
    }

    @Override
    public boolean b(final h_2 that)
    {
        boolean modified = false;
        final aa iter = that.b();
        while (iter.hasNext())
            if (this.b(iter.a()))
                modified = true;
        return modified;
    }

    @Override
    public boolean c(final long[] vals)
    {
        boolean changed = false;
        for (final long element : vals)
            if (this.b(element))
                changed = true;
        return changed;
    }

    @Override
    public boolean c(final Collection<?> collection)
    {
        boolean modified = false;
        final aa iter = this.b();
        while (iter.hasNext())
            if (!collection.contains(Long.valueOf(iter.a())))
            {
                iter.remove();
                modified = true;
            }
        return modified;
    }

    @Override
    public boolean c(final h_2 that)
    {
        // Retaining against itself changes nothing, so the scan is skipped and the result is
        // false.
        if (this == that)
            return false;
        boolean modified = false;
        final aa iter = this.b();
        while (iter.hasNext())
            if (!that.a(iter.a()))
            {
                iter.remove();
                modified = true;
            }
        return modified;
    }

    @Override
    public boolean d(final long[] array)
    {
        boolean changed = false;
        // Sorts the caller's array in place so that binary search can test membership.
        Arrays.sort(array);
        // The alias stays valid because removals shift values within the same array and never
        // reallocate. Walking backwards keeps the indices still to visit in place after each
        // removal.
        final long[] vals = this.c;
        for (int i = this.d; i-- > 0;)
            if (Arrays.binarySearch(array, vals[i]) < 0)
            {
                this.a(i, 1);
                changed = true;
            }
        return changed;
    }

    @Override
    public boolean d(final Collection<?> collection)
    {
        boolean modified = false;
        // Each Long removes one occurrence of its value, so repeated values remove repeated
        // occurrences; non-Long elements are skipped.
        for (final Object object : collection)
        {
            if (object instanceof Long && this.c(((Long) object).longValue()))
                modified = true;
        }
        return modified;
    }

    @Override
    public boolean d(final h_2 that)
    {
        // Removing a list from itself empties it, so clear() is used directly; this also resets
        // capacity to 10 and reports true even for an empty list.
        if (that == this)
        {
            this.clear();
            return true;
        }
        boolean modified = false;
        final aa iter = that.b();
        while (iter.hasNext())
            if (this.c(iter.a()))
                modified = true;
        return modified;
    }

    @Override
    public boolean e(final long[] array)
    {
        boolean changed = false;
        for (int i = array.length; i-- > 0;)
            if (this.c(array[i]))
                changed = true;
        return changed;
    }

    @Override
    public void a(final gnu.trove.b.f function)
    {
        // Overwrites each of the first d elements with function.a applied to it, from last to
        // first.
        for (int i = this.d; i-- > 0;)
            this.c[i] = function.a(this.c[i]);
    }

    @Override
    public void d()
    {
        this.d(0, this.d);
    }

    @Override
    public void d(final int from, final int to)
    {
        if (from == to)
            return;
        if (from > to)
            throw new IllegalArgumentException(t$e.g(""));
        // Swaps pairs moving inward over [from, to): for 0 and 5 it swaps 0 with 4 and 1 with 3,
        // and leaves 2 in place.
        for (int i = from, j = to - 1; i < j; ++i, --j)
            this.f(i, j);
    }

    @Override
    public void a(final Random rand)
    {
        // Walks i from d-1 down to 1 and swaps element i with an index drawn by nextInt(i), which
        // lies below i; lists of size 0 or 1 stay unchanged.
        for (int i = this.d; i-- > 1;)
            this.f(i, rand.nextInt(i));
    }

    private void f(final int i, final int j)
    {
        final long tmp = this.c[i];
        this.c[i] = this.c[j];
        this.c[j] = tmp;
    }

    @Override
    public gnu.trove.e.h b(final int from, final int to)
    {
        if (to < from)
            throw new IllegalArgumentException(
                    t$e.g("") + to + t$e.g("") + from);
        if (from < 0)
            throw new IndexOutOfBoundsException(
                    t$e.g(""));
        if (to > this.c.length)
            throw new IndexOutOfBoundsException(
                    t$e.g("")
                            + this.c.length);
        // The result has its own array, presized to to-from, so it shares no storage with this
        // list.
        final p answer = new p(to - from);
        for (int i = from; i < to; ++i)
            answer.b(this.c[i]);
        return answer;
    }

    @Override
    public long[] c()
    {
        return this.c(0, this.d);
    }

    @Override
    public long[] c(final int offset, final int len)
    {
        // A zero len gives an empty array without any offset check, because b returns early.
        final long[] rv = new long[len];
        this.b(rv, offset, len);
        return rv;
    }

    @Override
    public long[] a(final long[] dest)
    {
        // If dest is no longer than the size, it gets the first dest.length elements. For d=3 and
        // a 5-slot dest, slots 0..2 get the values, slot 3 gets f_3 and slot 4 is left as it was.
        int len = dest.length;
        if (dest.length > this.d)
        {
            len = this.d;
            // marks the slot after the copied values with the no-entry value
            dest[len] = this.f_3;
        }
        this.b(dest, 0, len);
        return dest;
    }

    @Override
    public long[] b(final long[] dest, final int offset, final int len)
    {
        // Only the source start is checked against d; System.arraycopy checks the rest of the
        // range and dest.
        if (len == 0)
            return dest;
        if (offset < 0 || offset >= this.d)
            throw new ArrayIndexOutOfBoundsException(offset);
        System.arraycopy(this.c, offset, dest, 0, len);
        return dest;
    }

    @Override
    public long[] a(final long[] dest, final int source_pos,
            final int dest_pos, final int len)
    {
        // Same as the method above, but the caller also chooses where in dest the copy begins.
        if (len == 0)
            return dest;
        if (source_pos < 0 || source_pos >= this.d)
            throw new ArrayIndexOutOfBoundsException(source_pos);
        System.arraycopy(this.c, source_pos, dest, dest_pos, len);
        return dest;
    }

    @Override
    public boolean equals(final Object other)
    {
        if (other == this)
            return true;
        // Equal only to another instance of this class with the same size and the same values in
        // order; spare capacity and the no-entry value play no part.
        if (other instanceof p)
        {
            final p that = (p) other;
            if (that.size() != this.size())
                return false;
            for (int i = this.d; i-- > 0;)
                if (this.c[i] != that.c[i])
                    return false;
            return true;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Summing ignores order: [1, 2] and [2, 1] hash the same while equals tells them apart.
        // The int sum wraps on overflow.
        int hashcode = 0;
        for (int i = this.d; i-- > 0;)
            hashcode += Long.hashCode(this.c[i]);
        return hashcode;
    }

    @Override
    public boolean a(final gnu.trove.g.aa procedure)
    {
        // Visits front to back and stops with false at the first element for which procedure.a
        // returns false.
        for (int i = 0; i < this.d; ++i)
            if (!procedure.a(this.c[i]))
                return false;
        return true;
    }

    @Override
    public boolean d(final gnu.trove.g.aa procedure)
    {
        // Same early stop, but the visit runs back to front.
        for (int i = this.d; i-- > 0;)
            if (!procedure.a(this.c[i]))
                return false;
        return true;
    }

    @Override
    public void e()
    {
        // Sorts only the live elements and leaves the spare slots as they are.
        Arrays.sort(this.c, 0, this.d);
    }

    @Override
    public void e(final int from, final int to)
    {
        // The range is passed to Arrays.sort as is, which throws if from > to or if either end
        // lies outside the backing array.
        Arrays.sort(this.c, from, to);
    }

    @Override
    public void f(final long val)
    {
        Arrays.fill(this.c, 0, this.d, val);
    }

    @Override
    public void a(final int fromIndex, final int toIndex, final long val)
    {
        // A range ending past the size grows the array and extends d to toIndex. For d=2, filling
        // 1..4 with 7 gives size 4 with slots 1..3 set to 7.
        if (toIndex > this.d)
        {
            this.c(toIndex);
            this.d = toIndex;
        }
        Arrays.fill(this.c, fromIndex, toIndex, val);
    }

    @Override
    public int g(final long value)
    {
        // Needs the live elements sorted in ascending order, as e() leaves them.
        return this.a(value, 0, this.d);
    }

    @Override
    public int a(final long value, final int low, final int high)
    {
        // Searches [low, high) and returns -(insertion point + 1) on a miss. For [2, 5, 9] and 6:
        // i=1 gives from=2, i=2 gives to=1, the loop ends and -3 is returned.
        if (low < 0)
            throw new ArrayIndexOutOfBoundsException(low);
        if (high > this.d)
            throw new ArrayIndexOutOfBoundsException(high);
        int from = low;
        int to = high - 1;
        while (from <= to)
        {
            // This parses as (from + to) >>> 1; the unsigned shift keeps the midpoint right even
            // if the int sum overflows.
            final int i = from + to >>> 1;
            final long v = this.c[i];
            if (v < value)
                from = i + 1;
            else if (v > value)
                to = i - 1;
            else
                return i;
        }
        return -(from + 1);
    }

    @Override
    public int d(final long match)
    {
        return this.d(0, match);
    }

    @Override
    public int d(final int offset, final long match)
    {
        // Returns -1 when there is no match or when offset is at or past the size.
        for (int i = offset; i < this.d; ++i)
            if (this.c[i] == match)
                return i;
        return -1;
    }

    @Override
    public int e(final long match)
    {
        return this.e(this.d, match);
    }

    @Override
    public int e(int offset, final long match)
    {
        // Scans indices offset-1 down to 0, so offset itself is left out; e(long) passes d to
        // cover the whole list.
        for (int i = offset; i-- > 0;)
            if (this.c[i] == match)
                return i;
        return -1;
    }

    @Override
    public boolean a(final long val)
    {
        // Membership uses the backward linear scan.
        return this.e(val) >= 0;
    }

    @Override
    public gnu.trove.e.h b(final gnu.trove.g.aa predicate)
    {
        // Matching values keep their order and go into a new list with the default capacity.
        final p matches = new p();
        for (int i = 0; i < this.d; ++i)
            if (predicate.a(this.c[i]))
                matches.b(this.c[i]);
        return matches;
    }

    @Override
    public gnu.trove.e.h c(final gnu.trove.g.aa predicate)
    {
        final p non_matches = new p();
        for (int i = 0; i < this.d; ++i)
            if (!predicate.a(this.c[i]))
                non_matches.b(this.c[i]);
        return non_matches;
    }

    @Override
    public long f()
    {
        // Starting from Long.MIN_VALUE works because every element is equal to it or larger.
        if (this.size() == 0)
            throw new IllegalStateException(t$e.g(""));
        long max = Long.MIN_VALUE;
        for (int i = 0; i < this.d; ++i)
            if (this.c[i] > max)
                max = this.c[i];
        return max;
    }

    @Override
    public long g()
    {
        if (this.size() == 0)
            throw new IllegalStateException(t$e.g(""));
        long min = Long.MAX_VALUE;
        for (int i = 0; i < this.d; ++i)
            if (this.c[i] < min)
                min = this.c[i];
        return min;
    }

    @Override
    public long h()
    {
        // The sum wraps silently on long overflow.
        long sum = 0L;
        for (int i = 0; i < this.d; ++i)
            sum += this.c[i];
        return sum;
    }

    @Override
    public String toString()
    {
        final StringBuilder buf = new StringBuilder(
                t$e.g(""));
        // Every element except the last gets the loop's string appended after it, and the last is
        // added bare, so that string appears only between elements.
        for (int i = 0, end = this.d - 1; i < end; ++i)
        {
            buf.append(this.c[i]);
            buf.append(t$e.g(""));
        }
        if (this.size() > 0)
            buf.append(this.c[this.d - 1]);
        buf.append(t$e.g(""));
        return buf.toString();
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException
    {
        // Writes a leading byte, then the size, the no-entry value, the capacity and every backing
        // slot, spare ones included; readExternal reads the fields back in this order.
        out.writeByte(0);
        out.writeInt(this.d);
        out.writeLong(this.f_3);
        final int len = this.c.length;
        out.writeInt(len);
        for (int i = 0; i < len; ++i)
            out.writeLong(this.c[i]);
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException
    {
        // The leading byte is read and ignored. The header is checked before any field is
        // assigned: size 5 with capacity 3 throws StreamCorruptedException and leaves the list as
        // it was.
        in.readByte();
        final int size = in.readInt();
        final long noEntryValue = in.readLong();
        final int len = in.readInt();
        if (len < 0 || size < 0 || size > len)
            throw new StreamCorruptedException("size " + size + " capacity " + len);
        this.d = size;
        this.f_3 = noEntryValue;
        this.c = new long[len];
        for (int i = 0; i < len; ++i)
            this.c[i] = in.readLong();
    }
}
