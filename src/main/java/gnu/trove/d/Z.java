package gnu.trove.d;

import gnu.trove.iterator.TIterator;

/**
 * Iterator over the entries of a map of long keys to int values.
 */
public interface Z extends TIterator {

    /**
     * Moves the iterator on to the next entry.
     */
    void c();

    /**
     * @return the key of the current entry
     */
    long a();

    /**
     * @return the value of the current entry
     */
    int dt_();

    /**
     * Replaces the value of the current entry.
     *
     * @param value the new value
     * @return the value it replaces
     */
    int a(int value);
}
