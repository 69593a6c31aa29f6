package org.a.a.c.registry;

/**
 * Runtime exception that wraps the checked cause of a failed job or supplier.
 */
public class UncheckedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public UncheckedException(Throwable cause) {
        // The cause goes through the same FutureUtils.checkCheckedThrowable call as BatchException
        // uses.
        super(FutureUtils.checkCheckedThrowable(cause));
    }

    public UncheckedException(String message, Throwable cause) {
        super(message, FutureUtils.checkCheckedThrowable(cause));
    }
}
