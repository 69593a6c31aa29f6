/*
 * Forwards each read call to one iterator taken from the source's b field. It throws
 * UnsupportedOperationException from a(char) and remove(), so the source cannot be changed through
 * this iterator.
 */
package gnu.trove.unmodifiable;

/**
 * Read-only iterator over the entries of a {@link c_2}; the mutating calls throw
 * {@link UnsupportedOperationException}.
 */
class d_2 implements gnu.trove.d.c_2 {

    final c_2 source;

    final gnu.trove.d.c_2 delegate;

    d_2(c_2 source) {
        this.source = source;
        // Taken once at construction, so this wrapper and the delegate share a single position.
        this.delegate = source.b.g();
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
    public char Y_() {
        return delegate.Y_();
    }

    @Override
    public char a(char value) {
        throw new UnsupportedOperationException();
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
