package gnu.trove.d;

import gnu.trove.iterator.TIterator;

/**
 * Iterator over int values.
 */
public interface Q extends TIterator {

    /**
     * Moves the iterator on to the next value and returns it.
     *
     * @return the next value
     */
    int a();
}
