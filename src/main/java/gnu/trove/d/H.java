package gnu.trove.d;

import gnu.trove.iterator.TIterator;

/**
 * Iterator over float values.
 */
public interface H extends TIterator {

    /**
     * Moves the iterator on to the next value and returns it.
     *
     * @return the next value
     */
    float a();
}
