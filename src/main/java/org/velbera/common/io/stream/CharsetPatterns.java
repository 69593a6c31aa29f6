package org.velbera.common.io.stream;

import java.util.regex.Pattern;

import org.apache.commons.io.input.XmlStreamReader;

/**
 * Patterns of character set declarations.
 */
public final class CharsetPatterns {

    /** Finds the encoding named in an XML declaration (commons-io's {@link XmlStreamReader#ENCODING_PATTERN}). */
    public static final Pattern CHARSET_PATTERN = XmlStreamReader.ENCODING_PATTERN;

    /**
     * Constants only; a Pattern is immutable, so one instance serves all callers.
     */
    private CharsetPatterns() {
    }
}
