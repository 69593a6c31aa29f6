/*
 * Wraps an int collection of type g_2 so that it can be read but not changed. Each method either
 * forwards its arguments to the held collection and returns that answer, or throws
 * UnsupportedOperationException without using its arguments. The iterator it hands out is wrapped
 * as well, so no route through this view reaches a changing call.
 */
package gnu.trove.unmodifiable;

import java.io.Serializable;
import java.util.Collection;

/**
 * A read-only view of a collection of int values: the reading calls go to the collection,
 * the changing ones throw {@link UnsupportedOperationException}.
 */
public class aG implements gnu.trove.g_2, Serializable {

    /**
     * Held by reference, so changes made through the collection itself are seen here; it must be
     * serializable for this view to serialize.
     */
    final gnu.trove.g_2 b;

    public aG(gnu.trove.g_2 collection) {
        // Rejecting null here means no forwarding call can meet a null field later.
        if (collection == null) {
            throw new NullPointerException();
        }
        this.b = collection;
    }

    @Override
    public gnu.trove.d.Q b() {
        // Each call wraps a fresh iterator from the held collection: hasNext and a() pass through,
        // and remove throws, so a walk never reaches the underlying iterator's remove.
        return new gnu.trove.d.Q() {
            private final gnu.trove.d.Q iterator = b.b();

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public int a() {
                return iterator.a();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public int a() {
        return b.a();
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
    public boolean a(int entry) {
        return b.a(entry);
    }

    @Override
    public int[] c() {
        return b.c();
    }

    @Override
    public int[] a(int[] dest) {
        return b.a(dest);
    }

    /**
     * Throws without inspecting entry, so the outcome does not depend on whether the value is
     * held.
     */
    @Override
    public boolean b(int entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(int entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean a(Collection<?> collection) {
        return b.a(collection);
    }

    @Override
    public boolean a(gnu.trove.g_2 collection) {
        return b.a(collection);
    }

    @Override
    public boolean b(int[] array) {
        return b.b(array);
    }

    /**
     * The bulk calls throw even for an empty argument that would change nothing.
     */
    @Override
    public boolean b(Collection<? extends Integer> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b(gnu.trove.g_2 collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(int[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(Collection<?> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(gnu.trove.g_2 collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean d(int[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean d(Collection<?> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean d(gnu.trove.g_2 collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean e(int[] array) {
        throw new UnsupportedOperationException();
    }

    /**
     * Refused even when the collection has no entries.
     */
    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean a(gnu.trove.g.R procedure) {
        return b.a(procedure);
    }

    @Override
    public String toString() {
        return b.toString();
    }
}
