package gnu.trove.d;

import gnu.trove.iterator.TIterator;

/**
 * Iterator over the entries of a map of int keys to object values.
 */
public interface S<V> extends TIterator {

    /**
     * Moves the iterator on to the next entry.
     */
    void c();

    /**
     * @return the key of the current entry
     */
    int a();

    /**
     * @return the value of the current entry
     */
    V cV_();
}
