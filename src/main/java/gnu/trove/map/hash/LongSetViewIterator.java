package gnu.trove.map.hash;

import gnu.trove.impl.hash.TObjectHash;
import gnu.trove.iterator.TLongIterator;

import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

/**
 * Iterator over the values of the {@link TObjectLongHashMap} behind a {@link LongSetView},
 * walking the slots from the last one down.
 */
class LongSetViewIterator implements TLongIterator {

    final LongSetView view;

    /** the number of entries the iterator expects in the map */
    protected int expectedSize;

    /** the index of the current slot */
    protected int index;

    LongSetViewIterator(LongSetView view) {
        this.view = view;
        this.expectedSize = view.source.size();
        // Counting down from capacity, the first slot looked at is capacity - 1.
        this.index = view.source.capacity();
    }

    @Override
    public boolean hasNext() {
        // Searches without moving index, so calling it twice in a row is harmless.
        return nextIndex() >= 0;
    }

    @Override
    public long next() {
        if ((index = nextIndex()) < 0) {
            throw new NoSuchElementException();
        }
        return view.source._values[index];
    }

    @Override
    public void remove() {
        if (expectedSize != view.source.size()) {
            throw new ConcurrentModificationException();
        }
        try {
            // Compaction stays off while removeAt runs and comes back in finally, even if the
            // removal throws.
            view.source.tempDisableAutoCompaction();
            view.source.removeAt(index);
        } finally {
            view.source.reenableAutoCompaction(false);
        }
        // Counts the removal just made, so the next size check still passes.
        expectedSize--;
    }

    private int nextIndex() {
        if (expectedSize != view.source.size()) {
            throw new ConcurrentModificationException();
        }
        Object[] set = view.source._set;
        int i = index;
        // Steps down past free and removed slots. i ends at -1 when none is left in use.
        while (i-- > 0 && (set[i] == TObjectHash.FREE || set[i] == TObjectHash.REMOVED)) {
        }
        return i;
    }
}
