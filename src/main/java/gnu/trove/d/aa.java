package gnu.trove.d;

import gnu.trove.iterator.TIterator;

/**
 * Iterator over long values.
 */
public interface aa extends TIterator {

    /**
     * Moves the iterator on to the next value and returns it.
     *
     * @return the next value
     */
    long a();
}
