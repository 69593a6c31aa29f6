package gnu.trove.d;

import gnu.trove.iterator.TIterator;

/**
 * Iterator over the entries of a map of int keys to byte values.
 */
public interface L extends TIterator {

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
    byte cw_();

    /**
     * Replaces the value of the current entry.
     *
     * @param value the new value
     * @return the value it replaces
     */
    byte a(byte value);
}
