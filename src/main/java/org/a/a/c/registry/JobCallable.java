package org.a.a.c.registry;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/**
 * The task an {@link AsyncJob} submits: computes the job's result, then shuts down
 * the executor the job created for itself, if any.
 *
 * @param <T> the result type of the job
 */
class JobCallable<T> implements Callable<T> {
    private final AsyncJob<T> job;
    private final ExecutorService toClose;

    JobCallable(AsyncJob<T> job, ExecutorService toClose) {
        this.job = job;
        this.toClose = toClose;
    }

    @Override
    public T call() throws Exception {
        try {
            return job.compute();
        } finally {
            if (toClose != null) {
                toClose.shutdown();
            }
        }
    }
}
