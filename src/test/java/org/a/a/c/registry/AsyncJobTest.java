/*
 * Runs an AsyncJob whose compute returns 6 * 7 on a single-thread executor. It expects start to
 * return true, get to yield 42 and isStarted to stay true.
 */
package org.a.a.c.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;

public class AsyncJobTest {

    @Test
    public void computesItsResultOnTheGivenExecutor() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            AsyncJob<Integer> job = new AsyncJob<Integer>(executor) {
                @Override
                protected Integer compute() {
                    return 6 * 7;
                }
            };
            assertTrue(job.start());
            assertEquals(Integer.valueOf(42), job.get());
            assertTrue(job.isStarted());
        } finally {
            // Shutting down in finally lets the worker thread end even when an assertion fails.
            executor.shutdown();
        }
    }
}
