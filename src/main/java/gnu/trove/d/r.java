package gnu.trove.d;

import gnu.trove.iterator.TIterator;

/**
 * Iterator over the entries of a map of char keys to object values.
 */
public interface r<V> extends TIterator {

    /**
     * Moves the iterator on to the next entry.
     */
    void c();

    /**
     * @return the key of the current entry
     */
    char a();

    /**
     * @return the value of the current entry
     */
    V ba_();
}
