/*
 * Holds int values in array c, where d counts how many leading slots are in use and the rest is
 * spare room. Every add goes through b(int), which calls j to make room before writing at offset
 * d; the bulk adds loop over it. Removing a value shifts the later values one slot left. The
 * retain methods walk from the end and drop misses through g. Lookups scan linearly, so contains
 * and remove by value take time in proportion to the size.
 */
package gnu.trove.e.a;

import gnu.trove.d.Q;
import gnu.trove.g.R;
import gnu.trove.g_2;

import java.util.Arrays;
import java.util.Collection;

/**
 * A list of int values kept in an array that grows as values are added.
 */
public class m implements gnu.trove.e.e {

    /** the values of the list */
    protected int[] c;

    /** the number of values in the list */
    protected int d;

    /** the value that stands for "no entry" */
    protected int f_3;

    public m(int capacity) {
        this(capacity, 0);
    }

    public m(int capacity, int noEntryValue) {
        this.c = new int[capacity];
        this.d = 0;
        this.f_3 = noEntryValue;
    }

    /**
     * Creates a list holding the values of the given collection.
     */
    public m(g_2 values) {
        // The array is sized to the incoming count, so the appends in b(values) do not need to
        // grow it.
        this(values.size());
        b(values);
    }

    protected m(int[] values, int noEntryValue, boolean wrap) {
        if (!wrap) {
            // Only wrapping is supported, so a false flag is refused before the array is even
            // checked.
            throw new IllegalStateException(t$e.g(""));
        }
        if (values == null) {
            throw new IllegalArgumentException(t$e.g(""));
        }
        // The caller's array becomes the store itself, and every one of its slots counts as a
        // value.
        this.c = values;
        this.d = values.length;
        this.f_3 = noEntryValue;
    }

    /** Grows the array to hold at least the given number of values. */
    public void j(int capacity) {
        if (capacity > c.length) {
            // Doubling keeps repeated appends cheap, and Math.max covers larger requests: from
            // length 10, a request for 11 gives 20, and a request for 25 gives 25.
            int[] tmp = new int[Math.max(c.length << 1, capacity)];
            System.arraycopy(c, 0, tmp, 0, c.length);
            c = tmp;
        }
    }

    @Override
    public Q b() {
        return new o(this, 0);
    }

    @Override
    public int a() {
        return f_3;
    }

    @Override
    public int size() {
        return d;
    }

    @Override
    public boolean isEmpty() {
        return d == 0;
    }

    @Override
    public boolean a(int value) {
        for (int i = 0; i < d; i++) {
            if (c[i] == value) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int[] c() {
        // Only the d live values are copied, never the spare slots.
        return Arrays.copyOf(c, d);
    }

    @Override
    public int[] a(int[] dest) {
        int len = Math.min(d, dest.length);
        System.arraycopy(c, 0, dest, 0, len);
        // When dest has room to spare, slot d gets the no-entry value as an end marker and the
        // later slots stay untouched. A shorter dest gets just its length in values.
        if (dest.length > d) {
            dest[d] = f_3;
        }
        return dest;
    }

    @Override
    public boolean b(int value) {
        j(d + 1);
        // j(d + 1) has already made sure slot d exists.
        c[d++] = value;
        return true;
    }

    @Override
    public boolean c(int value) {
        for (int i = 0; i < d; i++) {
            if (c[i] == value) {
                // Only the first match is removed. For [4,7,7], removing 7 leaves [4,7] with d =
                // 2; the old last slot keeps a stale copy but lies beyond d.
                System.arraycopy(c, i + 1, c, i, d - i - 1);
                d--;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean a(Collection<?> collection) {
        for (Object element : collection) {
            // An element that is not an Integer counts as absent, so the answer is false.
            if (!(element instanceof Integer) || !a(((Integer) element).intValue())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean a(g_2 collection) {
        Q iter = collection.b();
        while (iter.hasNext()) {
            if (!a(iter.a())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean b(int[] array) {
        for (int value : array) {
            if (!a(value)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean b(Collection<? extends Integer> collection) {
        boolean changed = false;
        for (Integer element : collection) {
            if (b(element.intValue())) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean b(g_2 collection) {
        boolean changed = false;
        Q iter = collection.b();
        while (iter.hasNext()) {
            if (b(iter.a())) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean c(int[] array) {
        boolean changed = false;
        for (int value : array) {
            if (b(value)) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean c(Collection<?> collection) {
        boolean changed = false;
        // Walking backward means g(i) only shifts values already checked. For [1,2,3] retaining
        // {2}: 3 is removed, 2 is kept, then 1 is removed, leaving [2].
        for (int i = d; i-- > 0;) {
            if (!collection.contains(Integer.valueOf(c[i]))) {
                g(i);
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean c(g_2 collection) {
        // Retaining against itself keeps every value.
        if (this == collection) {
            return false;
        }
        boolean changed = false;
        for (int i = d; i-- > 0;) {
            if (!collection.a(c[i])) {
                g(i);
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean d(int[] array) {
        // Sorting a clone leaves the caller's array unchanged and allows a binary search for each
        // value.
        int[] sorted = array.clone();
        Arrays.sort(sorted);
        boolean changed = false;
        for (int i = d; i-- > 0;) {
            if (Arrays.binarySearch(sorted, c[i]) < 0) {
                g(i);
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean d(Collection<?> collection) {
        boolean changed = false;
        for (Object element : collection) {
            // Each element removes at most one occurrence, so duplicates in the list can survive.
            if (element instanceof Integer && c(((Integer) element).intValue())) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean d(g_2 collection) {
        // Removing the list from itself empties it outright, rather than iterating over the list
        // while removing from it.
        if (this == collection) {
            clear();
            return true;
        }
        boolean changed = false;
        Q iter = collection.b();
        while (iter.hasNext()) {
            if (c(iter.a())) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean e(int[] array) {
        boolean changed = false;
        for (int value : array) {
            if (c(value)) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void clear() {
        // The old capacity is dropped for a fresh 10-slot array, and the no-entry value is kept.
        c = new int[10];
        d = 0;
    }

    @Override
    public boolean a(R procedure) {
        // Stops at the first false from the procedure; true means every value was visited.
        for (int i = 0; i < d; i++) {
            if (!procedure.a(c[i])) {
                return false;
            }
        }
        return true;
    }

    /** Drops the value at the given offset. */
    private void g(int offset) {
        // Callers pass 0 <= offset < d; the shift is the same as in removal by value.
        System.arraycopy(c, offset + 1, c, offset, d - offset - 1);
        d--;
    }
}
