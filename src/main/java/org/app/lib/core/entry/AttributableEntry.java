package org.app.lib.core.entry;

/**
 * An entry of a primary and a secondary value.
 */
public abstract class AttributableEntry<L, R> {

    public abstract L getPrimary();

    public abstract R getSecondary();

    /**
     * Replaces the secondary value; implementations decide whether a change is allowed.
     */
    public abstract R setValue(R value);
}
