/*
 * Presents the long values of an fV map as a collection view that reads the map's v and q_2 arrays
 * directly, where a state of 1 marks an occupied slot. Removal of a single value goes through the
 * map's e_ with the slot index. Retention walks the map with the nested Values iterator and
 * removes through it. Size, the membership test, array copies, clear and the procedure walk are
 * passed to the map, and every add form throws UnsupportedOperationException.
 */
package gnu.trove.f.b;

import gnu.trove.h_2;
import gnu.trove.d.aa;

import java.util.Arrays;
import java.util.Collection;

/**
 * The values of a {@link fV} map, read and changed through the map; adding is not supported.
 */
public class gc implements h_2 {

    /**
     * The backing map, so removals made here show in the map and the other way round.
     */
    final fV b;

    protected gc(fV map) {
        this.b = map;
    }

    /**
     * A new iterator over the map's value slots is built on each call.
     */
    @Override
    public aa b() {
        return new Values(b);
    }

    @Override
    public long a() {
        return b.b();
    }

    @Override
    public int size() {
        return b.size();
    }

    @Override
    public boolean isEmpty() {
        return b.isEmpty();
    }

    @Override
    public boolean a(long entry) {
        return b.a(entry);
    }

    @Override
    public long[] c() {
        return b.cP_();
    }

    @Override
    public long[] a(long[] dest) {
        return b.a(dest);
    }

    @Override
    public boolean b(long entry) {
        // Adding through this view is not supported, and neither are the collection and array
        // forms below.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(long entry) {
        // Scans from the highest slot down and removes only the first match, so a value stored
        // under two keys needs two calls: with 7 at slots 2 and 5, the first call removes slot 5
        // and the second removes slot 2.
        long[] values = b.v;
        byte[] states = b.q_2;
        for (int i = values.length; i-- > 0;) {
            if (states[i] == 1 && entry == values[i]) {
                b.e_(i);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean a(Collection<?> collection) {
        for (Object element : collection) {
            // Any element that is not a Long makes the result false at once, and an empty
            // collection gives true.
            if (!(element instanceof Long) || !a(((Long) element).longValue())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean a(h_2 collection) {
        aa iterator = collection.b();
        while (iterator.hasNext()) {
            if (!a(iterator.a())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean b(long[] array) {
        for (long element : array) {
            if (!a(element)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean b(Collection<? extends Long> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b(h_2 collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(long[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(Collection<?> collection) {
        // Each value is boxed with Long.valueOf before contains, so a collection holding only
        // Integer 7 does not keep value 7.
        boolean modified = false;
        aa iterator = b();
        while (iterator.hasNext()) {
            if (!collection.contains(Long.valueOf(iterator.a()))) {
                // Removal goes through the iterator that is walking the map, not through e_.
                iterator.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean c(h_2 collection) {
        // Retaining against itself can change nothing, so false is returned without iterating.
        if (this == collection) {
            return false;
        }
        boolean modified = false;
        aa iterator = b();
        while (iterator.hasNext()) {
            if (!collection.a(iterator.a())) {
                iterator.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean d(long[] array) {
        boolean changed = false;
        // The caller's array is sorted in place, which binarySearch needs, and the caller sees it
        // reordered.
        Arrays.sort(array);
        long[] elements = b.v;
        byte[] states = b.q_2;
        for (int i = elements.length; i-- > 0;) {
            if (states[i] == 1 && Arrays.binarySearch(array, elements[i]) < 0) {
                b.e_(i);
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean d(Collection<?> collection) {
        boolean changed = false;
        for (Object element : collection) {
            // Non-Long elements are skipped, and each Long removes at most one slot.
            if (element instanceof Long && c(((Long) element).longValue())) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean d(h_2 collection) {
        // Removing itself clears the map and reports true even when the map was already empty.
        if (this == collection) {
            clear();
            return true;
        }
        boolean changed = false;
        aa iterator = collection.b();
        while (iterator.hasNext()) {
            if (c(iterator.a())) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean e(long[] array) {
        boolean changed = false;
        // Removes one slot per array element, so an array listing 4 twice removes two slots
        // holding 4.
        for (int i = array.length; i-- > 0;) {
            if (c(array[i])) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void clear() {
        b.clear();
    }

    @Override
    public boolean a(gnu.trove.g.aa procedure) {
        return b.a(procedure);
    }

    @Override
    public String toString() {
        // The text is framed by two strings from bX$dz.y, and a gd built over this view and buf is
        // passed to the map's a between them.
        StringBuilder buf = new StringBuilder(bX$dz.y(""));
        b.a(new gd(this, buf));
        buf.append(bX$dz.y(""));
        return buf.toString();
    }

    /**
     * Iterates over the values of an {@link fV} map.
     */
    private static final class Values extends gnu.trove.c.a.J implements aa {
        /**
         * The map whose v array supplies the values as the base iterator moves over slots.
         */
        private final fV map;

        Values(fV map) {
            super(map);
            this.map = map;
        }

        @Override
        public long a() {
            // b() from the base iterator runs before map.v is read at slot c.
            b();
            return map.v[c];
        }
    }
}
