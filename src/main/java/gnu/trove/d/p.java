package gnu.trove.d;

import gnu.trove.iterator.TIterator;

/**
 * Iterator over char values.
 */
public interface p extends TIterator {

    /**
     * Moves the iterator on to the next value and returns it.
     *
     * @return the next value
     */
    char a();
}
