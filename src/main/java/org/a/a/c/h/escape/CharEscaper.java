package org.a.a.c.h.escape;

import java.io.Writer;

/**
 * Translates a CharSequence one code point at a time.
 */
public abstract class CharEscaper extends CharSequenceTranslator {

    /**
     * Hands the code point at {@code index} to {@link #escape(int, Writer)}.
     *
     * @return 1 if the code point was handled, else 0
     */
    @Override
    public final int translateAt(final CharSequence input, final int index, final Writer out) {
        // A surrogate pair starting at index is read as one code point, so escape sees the whole
        // character.
        final int codePoint = Character.codePointAt(input, index);
        return escape(codePoint, out) ? 1 : 0;
    }

    /**
     * Translates the given code point onto the Writer.
     *
     * @return true if the code point was handled
     */
    public abstract boolean escape(int codePoint, Writer out);
}
