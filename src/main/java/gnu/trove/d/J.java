package gnu.trove.d;

import gnu.trove.iterator.TIterator;

/**
 * Iterator over the entries of a map of float keys to object values.
 */
public interface J<V> extends TIterator {

    /**
     * Moves the iterator on to the next entry.
     */
    void c();

    /**
     * @return the key of the current entry
     */
    float a();

    /**
     * @return the value of the current entry
     */
    V co_();
}
