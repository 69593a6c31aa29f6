package gnu.trove.d;

import gnu.trove.iterator.TIterator;

/**
 * Iterator over the entries of a map of byte keys to short values.
 */
public interface j extends TIterator {

    /**
     * Moves the iterator on to the next entry.
     */
    void c();

    /**
     * @return the key of the current entry
     */
    byte a();

    /**
     * @return the value of the current entry
     */
    short ax_();
}
