package gnu.trove.d;

import gnu.trove.iterator.TIterator;

/**
 * Iterator over the entries of a map of short keys to long values.
 */
public interface as extends TIterator {

    /**
     * Moves the iterator on to the next entry.
     */
    void c();

    /**
     * @return the key of the current entry
     */
    short a();

    /**
     * @return the value of the current entry
     */
    long ee_();
}
