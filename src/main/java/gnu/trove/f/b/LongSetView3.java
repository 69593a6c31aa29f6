package gnu.trove.f.b;

import gnu.trove.linkage.LongObjectHashMap;
import gnu.trove.TLongCollection;
import gnu.trove.iterator.TLongIterator;
import gnu.trove.iterator.TLongObjectIterator;
import gnu.trove.procedure.TLongProcedure;
import gnu.trove.set.TLongSet;

import java.util.Arrays;
import java.util.Collection;

/**
 * The keys of a {@link LongObjectHashMap}; adding keys is not supported.
 */
public class LongSetView3 implements TLongSet {

    final LongObjectHashMap<?> map;

    public LongSetView3(final LongObjectHashMap<?> map) {
        this.map = map;
    }

    @Override
    public long getNoEntryValue() {
        return this.map.getNoEntryKey();
    }

    @Override
    public int size() {
        return this.map.size();
    }

    @Override
    public boolean isEmpty() {
        return this.map.isEmpty();
    }

    @Override
    public boolean contains(final long entry) {
        return this.map.containsKey(entry);
    }

    @Override
    public TLongIterator iterator() {
        final TLongObjectIterator<?> entries = this.map.iterator();
        return new TLongIterator() {
            @Override
            public boolean hasNext() {
                return entries.hasNext();
            }

            @Override
            public long next() {
                entries.advance();
                return entries.key();
            }

            @Override
            public void remove() {
                entries.remove();
            }
        };
    }

    @Override
    public long[] toArray() {
        return this.map.keys();
    }

    @Override
    public long[] toArray(final long[] dest) {
        return this.map.keys(dest);
    }

    @Override
    public boolean add(final long entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(final long entry) {
        if (!this.map.containsKey(entry)) {
            return false;
        }
        this.map.remove(entry);
        return true;
    }

    @Override
    public boolean containsAll(final Collection<?> collection) {
        for (final Object element : collection) {
            if (!(element instanceof Long) || !contains((Long) element)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean containsAll(final TLongCollection collection) {
        for (final TLongIterator it = collection.iterator(); it.hasNext();) {
            if (!contains(it.next())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean containsAll(final long[] array) {
        for (final long element : array) {
            if (!contains(element)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean addAll(final Collection<? extends Long> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(final TLongCollection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(final long[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(final Collection<?> collection) {
        boolean modified = false;
        for (final TLongIterator it = iterator(); it.hasNext();) {
            if (!collection.contains(it.next())) {
                it.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean retainAll(final TLongCollection collection) {
        if (this == collection) {
            return false;
        }
        boolean modified = false;
        for (final TLongIterator it = iterator(); it.hasNext();) {
            if (!collection.contains(it.next())) {
                it.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean retainAll(final long[] array) {
        final long[] sorted = array.clone();
        Arrays.sort(sorted);
        boolean modified = false;
        for (final TLongIterator it = iterator(); it.hasNext();) {
            if (Arrays.binarySearch(sorted, it.next()) < 0) {
                it.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean removeAll(final Collection<?> collection) {
        boolean modified = false;
        for (final Object element : collection) {
            if (element instanceof Long && remove((Long) element)) {
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean removeAll(final TLongCollection collection) {
        if (this == collection) {
            clear();
            return true;
        }
        boolean modified = false;
        for (final TLongIterator it = collection.iterator(); it.hasNext();) {
            if (remove(it.next())) {
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean removeAll(final long[] array) {
        boolean modified = false;
        for (final long element : array) {
            if (remove(element)) {
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public void clear() {
        this.map.clear();
    }

    @Override
    public boolean forEach(final TLongProcedure procedure) {
        return this.map.forEachKey(procedure);
    }
}
