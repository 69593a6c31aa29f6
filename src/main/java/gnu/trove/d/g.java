package gnu.trove.d;

import gnu.trove.iterator.TIterator;

/**
 * Iterator over byte values.
 */
public interface g extends TIterator {

    /**
     * Moves the iterator on to the next value and returns it.
     *
     * @return the next value
     */
    byte a();
}
