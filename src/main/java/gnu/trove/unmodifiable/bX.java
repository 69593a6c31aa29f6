/*
 * Wraps a short list of type e.i so that it can be read by position but not changed. Each method
 * either forwards its arguments to the held list and returns its answer, or throws
 * UnsupportedOperationException without using them. The sub-list call rewraps what it gets, so
 * slices stay read-only too. Equality and hash code come from the held list.
 */
package gnu.trove.unmodifiable;

import java.io.Serializable;
import java.util.Collection;

/**
 * A read-only view of a list of short values: the reading calls go to the list,
 * the changing ones throw {@link UnsupportedOperationException}.
 */
public class bX implements gnu.trove.e.i, Serializable {

    /**
     * Kept by reference rather than copied; writes made directly on the list remain visible
     * through this view.
     */
    final gnu.trove.e.i d;

    public bX(gnu.trove.e.i list) {
        // A null list fails here instead of at the first forwarded call.
        if (list == null) {
            throw new NullPointerException();
        }
        this.d = list;
    }

    @Override
    public gnu.trove.d.ar b() {
        // The iterator handed out wraps one fresh iterator of the list, and its remove is blocked.
        return new gnu.trove.d.ar() {
            private final gnu.trove.d.ar iterator = d.b();

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public short a() {
                return iterator.a();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public short a() {
        return d.a();
    }

    @Override
    public int size() {
        return d.size();
    }

    @Override
    public boolean isEmpty() {
        return d.isEmpty();
    }

    @Override
    public boolean a(short entry) {
        return d.a(entry);
    }

    @Override
    public short[] c() {
        return d.c();
    }

    @Override
    public short[] a(short[] dest) {
        return d.a(dest);
    }

    @Override
    public boolean b(short entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(short entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean a(Collection<?> collection) {
        return d.a(collection);
    }

    @Override
    public boolean a(gnu.trove.i_2 collection) {
        return d.a(collection);
    }

    @Override
    public boolean b(short[] array) {
        return d.b(array);
    }

    @Override
    public boolean b(Collection<? extends Short> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b(gnu.trove.i_2 collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(short[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(Collection<?> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(gnu.trove.i_2 collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean d(short[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean d(Collection<?> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean d(gnu.trove.i_2 collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean e(short[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean a(gnu.trove.g.as procedure) {
        return d.a(procedure);
    }

    @Override
    public String toString() {
        return d.toString();
    }

    /**
     * Any offset check happens in the held list; none is made here.
     */
    @Override
    public short a(int offset) {
        return d.a(offset);
    }

    /**
     * Throws before the offset is used, so even an out-of-range offset yields
     * UnsupportedOperationException rather than an index error.
     */
    @Override
    public short a(int offset, short value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void c(int offset, short value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public short b(int offset) {
        throw new UnsupportedOperationException();
    }

    @Override
    public gnu.trove.e.i a(int fromIndex, int toIndex) {
        // Wrapping the list's sub-list in a new bX keeps slices read-only as well; the range is
        // checked only by the held list.
        return new bX(d.a(fromIndex, toIndex));
    }

    @Override
    public boolean equals(Object other) {
        // The identity test runs first; otherwise the held list judges, so comparing the view with
        // its own list asks that list whether it equals itself.
        return other == this || d.equals(other);
    }

    @Override
    public int hashCode() {
        // Kept in step with equals: a view and the list it wraps report the same hash.
        return d.hashCode();
    }
}
