/*
 * Passes each reading step of a walk over char-to-byte entries to the underlying map's iterator,
 * and throws UnsupportedOperationException from setValue and remove.
 */
package gnu.trove.unmodifiable;

import gnu.trove.iterator.TCharByteIterator;

/**
 * Read-only iterator over the entries of an {@link UnmodifiableCharByteMap}; the mutating calls throw
 * {@link UnsupportedOperationException}.
 */
class UnmodifiableCharIterator2 implements TCharByteIterator {

    final UnmodifiableCharByteMap source;

    final TCharByteIterator iterator;

    UnmodifiableCharIterator2(UnmodifiableCharByteMap source) {
        this.source = source;
        // The map's iterator is fetched only once, here, so starting a walk again takes a new
        // instance.
        this.iterator = source.map.iterator();
    }

    @Override
    public char key() {
        return iterator.key();
    }

    @Override
    public byte value() {
        return iterator.value();
    }

    @Override
    public void advance() {
        iterator.advance();
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    /**
     * Refused before any change is made, so the entry's byte stays as it was.
     */
    @Override
    public byte setValue(byte value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
