package gnu.trove.d;

import gnu.trove.iterator.TIterator;

/**
 * Iterator over short values.
 */
public interface ar extends TIterator {

    /**
     * Moves the iterator on to the next value and returns it.
     *
     * @return the next value
     */
    short a();
}
