package gnu.trove.d;

import gnu.trove.iterator.TIterator;

/**
 * Iterator over the entries of a map of float keys to char values.
 */
public interface D extends TIterator {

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
    char bT_();

    /**
     * Replaces the value of the current entry.
     *
     * @param value the new value
     * @return the value it replaces
     */
    char a(char value);
}
