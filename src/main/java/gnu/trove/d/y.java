package gnu.trove.d;

import gnu.trove.iterator.TIterator;

/**
 * Iterator over double values.
 */
public interface y extends TIterator {

    /**
     * Moves the iterator on to the next value and returns it.
     *
     * @return the next value
     */
    double a();
}
