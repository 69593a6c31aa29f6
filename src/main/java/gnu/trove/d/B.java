package gnu.trove.d;

import gnu.trove.iterator.TIterator;

/**
 * Iterator over the entries of a map of double keys to short values.
 */
public interface B extends TIterator {

    /**
     * Moves the iterator on to the next entry.
     */
    void c();

    /**
     * @return the key of the current entry
     */
    double a();

    /**
     * @return the value of the current entry
     */
    short bL_();

    /**
     * Replaces the value of the current entry.
     *
     * @param value the new value
     * @return the value it replaces
     */
    short a(short value);
}
