package org.brisarex.core.util.context;

import org.apache.commons.lang3.exception.CloneFailedException;

/**
 * Carries a reflective failure of a copy as an unchecked exception: Commons Lang's {@link CloneFailedException}.
 */
public class WrappedReflectionException extends CloneFailedException {

    /**
     * Unchecked, so copy code can rethrow reflective failures without declaring them; the cause is
     * kept.
     */
    public WrappedReflectionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
