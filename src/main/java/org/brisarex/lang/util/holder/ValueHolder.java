package org.brisarex.lang.util.holder;

import org.apache.commons.lang3.mutable.MutableObject;

/**
 * Holds a value that can be replaced: Commons Lang's {@link MutableObject}.
 */
public class ValueHolder<T> extends MutableObject<T> {

    /**
     * The initial value may be null; it can be replaced later.
     */
    public ValueHolder(final T value) {
        super(value);
    }
}
