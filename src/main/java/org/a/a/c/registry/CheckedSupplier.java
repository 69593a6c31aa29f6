package org.a.a.c.registry;

/**
 * Supplies a value whose computation may fail with a {@link BatchException}.
 *
 * @param <T> the type of the value
 */
public interface CheckedSupplier<T> {
    /**
     * A failure can leave get only as a BatchException or an unchecked throwable.
     */
    T get() throws BatchException;
}
