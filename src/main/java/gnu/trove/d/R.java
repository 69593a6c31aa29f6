package gnu.trove.d;

import gnu.trove.iterator.TIterator;

/**
 * Iterator over the entries of a map of int keys to long values.
 */
public interface R extends TIterator {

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
    long cQ_();

    /**
     * Replaces the value of the current entry.
     *
     * @param value the new value
     * @return the value it replaces
     */
    long a(long value);
}
