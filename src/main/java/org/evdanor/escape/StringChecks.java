package org.evdanor.escape;

import org.apache.commons.lang3.StringUtils;

/**
 * The string checks of this package, made by Commons Lang's {@link StringUtils}.
 */
class StringChecks {

    /**
     * True for null as well as for a zero-length sequence.
     */
    static boolean isEmpty(final CharSequence text) {
        return StringUtils.isEmpty(text);
    }
}
