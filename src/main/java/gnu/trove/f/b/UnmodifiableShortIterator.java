package gnu.trove.f.b;

import gnu.trove.impl.hash.TObjectHash;
import gnu.trove.iterator.TShortIterator;

import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

/**
 * Iterator over the values of an {@link UnmodifiableShortSet3}.
 */
class UnmodifiableShortIterator implements TShortIterator {

    final UnmodifiableShortSet3 view;

    private final ObjectHash hash;

    private int expectedSize;

    private int index;

    UnmodifiableShortIterator(UnmodifiableShortSet3 view) {
        this.view = view;
        this.hash = view.delegate;
        this.expectedSize = hash.size();
        this.index = hash.capacity();
    }

    @Override
    public boolean hasNext() {
        return nextIndex() >= 0;
    }

    @Override
    public short next() {
        index = nextIndex();
        if (index < 0) {
            throw new NoSuchElementException();
        }
        return hash.keys[index];
    }

    @Override
    public void remove() {
        if (expectedSize != hash.size()) {
            throw new ConcurrentModificationException();
        }
        try {
            hash.tempDisableAutoCompaction();
            hash.removeAt(index);
        } finally {
            hash.reenableAutoCompaction(false);
        }
        expectedSize--;
    }

    private int nextIndex() {
        if (expectedSize != hash.size()) {
            throw new ConcurrentModificationException();
        }
        Object[] set = hash._set;
        int i = index;
        while (i-- > 0 && (set[i] == TObjectHash.FREE || set[i] == TObjectHash.REMOVED)) {
        }
        return i;
    }
}
