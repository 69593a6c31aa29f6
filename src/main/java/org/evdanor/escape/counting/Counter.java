package org.evdanor.escape.counting;

import org.apache.commons.lang3.mutable.MutableInt;

/**
 * A count that is raised in place: Commons Lang's {@link MutableInt}.
 */
public class Counter extends MutableInt {

    /**
     * Starts at the given value; the count then changes in place.
     */
    public Counter(final int value) {
        super(value);
    }
}
