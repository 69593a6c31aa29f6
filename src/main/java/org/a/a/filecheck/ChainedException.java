package org.a.a.filecheck;

import java.io.IOException;

/**
 * An IOException that carries a message together with its cause.
 */
public class ChainedException extends IOException {
    private static final long serialVersionUID = 1L;

    /**
     * The cause is kept, so callers can reach the failure behind the message.
     */
    public ChainedException(String message, Throwable cause) {
        super(message, cause);
    }
}
