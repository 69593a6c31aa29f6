package gnu.trove.d;

import gnu.trove.iterator.TIterator;

/**
 * Iterator over the entries of a map of object keys to short values.
 */
public interface ak<K> extends TIterator {

    /**
     * Moves the iterator on to the next entry.
     */
    void c();

    /**
     * @return the key of the current entry
     */
    K a();

    /**
     * @return the value of the current entry
     */
    short O_();
}
