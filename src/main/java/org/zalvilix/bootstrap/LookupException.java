package org.zalvilix.bootstrap;

/**
 * Thrown when an argument names a rule that the pattern does not know.
 */
public class LookupException extends BaseLinker {
    private static final long serialVersionUID = 1L;

    /**
     * Only message becomes the detail text that getMessage returns.
     */
    public LookupException(String message, String option) {
        super(message);
    }
}
