/*
 * Wraps a byte collection so callers can read it but not change it. Every reading call forwards
 * its arguments to the wrapped collection and returns its answer unchanged. Each call that could
 * add, remove, retain or clear throws UnsupportedOperationException before touching anything. The
 * wrapped collection is held by reference, not copied, so changes made to it directly show up
 * through this view.
 */
package gnu.trove.unmodifiable;

import gnu.trove.TByteCollection;
import gnu.trove.iterator.TByteIterator;
import gnu.trove.procedure.TByteProcedure;

import java.io.Serializable;
import java.util.Collection;

/**
 * A read-only view of a collection of byte values: the reading calls go to the collection,
 * the changing ones throw {@link UnsupportedOperationException}.
 */
public class UnmodifiableByteCollection implements TByteCollection, Serializable {

    /**
     * Shared with whoever built the view; as a non-transient field of a Serializable class, it
     * must itself be serializable for the view to serialize.
     */
    final TByteCollection collection;

    public UnmodifiableByteCollection(TByteCollection collection) {
        // A null collection is refused at once, so no later forwarding call can fail on a null
        // field.
        if (collection == null) {
            throw new NullPointerException();
        }
        this.collection = collection;
    }

    @Override
    public byte getNoEntryValue() {
        return collection.getNoEntryValue();
    }

    @Override
    public int size() {
        return collection.size();
    }

    @Override
    public boolean isEmpty() {
        return collection.isEmpty();
    }

    @Override
    public boolean contains(byte entry) {
        return collection.contains(entry);
    }

    @Override
    public TByteIterator iterator() {
        // Each call makes a new wrapper around a fresh iterator of the collection; reads pass
        // through, but remove is blocked so iteration cannot change the collection.
        return new TByteIterator() {
            private final TByteIterator iterator = collection.iterator();

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public byte next() {
                return iterator.next();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public byte[] toArray() {
        return collection.toArray();
    }

    @Override
    public byte[] toArray(byte[] dest) {
        // dest goes straight to the wrapped collection; no copy of it is made here first.
        return collection.toArray(dest);
    }

    /**
     * Throws without looking at entry, so even adding a value already held is refused.
     */
    @Override
    public boolean add(byte entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(byte entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean containsAll(Collection<?> other) {
        return collection.containsAll(other);
    }

    @Override
    public boolean containsAll(TByteCollection other) {
        return collection.containsAll(other);
    }

    @Override
    public boolean containsAll(byte[] array) {
        return collection.containsAll(array);
    }

    /**
     * The bulk changes throw even for an empty argument, where nothing would change.
     */
    @Override
    public boolean addAll(Collection<? extends Byte> other) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(TByteCollection other) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(byte[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(Collection<?> other) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(TByteCollection other) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(byte[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(Collection<?> other) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(TByteCollection other) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(byte[] array) {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws even when the collection is already empty.
     */
    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean forEach(TByteProcedure procedure) {
        return collection.forEach(procedure);
    }

    @Override
    public String toString() {
        return collection.toString();
    }
}
