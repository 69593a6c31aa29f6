package org.a.a.c.registry;

/**
 * Checked exception that carries the checked cause of a failed job or supplier.
 */
public class BatchException extends Exception {
    private static final long serialVersionUID = 1L;

    public BatchException(Throwable cause) {
        // The cause goes through FutureUtils.checkCheckedThrowable first, and what that returns is
        // stored.
        super(FutureUtils.checkCheckedThrowable(cause));
    }

    public BatchException(String message, Throwable cause) {
        super(message, FutureUtils.checkCheckedThrowable(cause));
    }
}
