package org.a.a.c.registry;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A {@link Future} that is done from the start and always carries the same value.
 *
 * @param <T> the type of the value
 */
final class ImmediateFuture<T> implements Future<T> {
    private final T value;

    ImmediateFuture(T value) {
        this.value = value;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Cancelling always fails, because the value is already present, so isCancelled stays
        // false.
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public T get() {
        return value;
    }

    /**
     * The timeout is ignored: the value is returned at once and no TimeoutException is ever
     * thrown.
     */
    @Override
    public T get(long timeout, TimeUnit unit) {
        return value;
    }
}
