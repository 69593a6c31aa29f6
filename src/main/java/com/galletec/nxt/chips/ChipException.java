package com.galletec.nxt.chips;

/**
 * Thrown when a chip cannot be loaded.
 */
public class ChipException extends Exception {

    public ChipException(String message) {
        super(message);
    }

    /**
     * The message of this exception is taken from the cause.
     */
    public ChipException(Throwable cause) {
        super(cause);
    }
}
