/*
 * Forwards each call to an iterator produced by the wrapped map's own as_ at construction, and
 * throws UnsupportedOperationException from remove. Entries can therefore be read but not removed
 * through p's iterator.
 */
package gnu.trove.unmodifiable;

/**
 * Read-only iterator over the entries of a {@link p}; removing throws
 * {@link UnsupportedOperationException}.
 */
class q<V> implements gnu.trove.d.i<V> {

    final p<V> source;

    final gnu.trove.d.i<V> delegate;

    q(p<V> source) {
        this.source = source;
        this.delegate = source.delegate.as_();
    }

    @Override
    public void c() {
        delegate.c();
    }

    @Override
    public byte a() {
        return delegate.a();
    }

    @Override
    public V at_() {
        return delegate.at_();
    }

    @Override
    public boolean hasNext() {
        return delegate.hasNext();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
