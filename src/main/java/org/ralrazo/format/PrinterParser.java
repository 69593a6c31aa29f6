package org.ralrazo.format;

import java.util.Calendar;

/**
 * <p>A strategy of {@link DateParser2} for one token of the pattern: it prints its part of
 * the parse regex and parses the text that part matched into the calendar.</p>
 */
abstract class PrinterParser {

    /**
     * @return whether this strategy matches digits, so that a numeric strategy before it
     * must match a fixed width
     */
    boolean isLiteralStart() {
        // Default: this strategy does not begin with digits, so a number strategy right before it
        // may match any width, e.g. a year before a literal dash.
        return false;
    }

    /**
     * <p>Appends the regex of this strategy.</p>
     *
     * @param parser the parser being built
     * @param regex the regex built so far
     * @return true if the regex holds a group whose text goes to {@link #parse}
     */
    abstract boolean print(DateParser2 parser, StringBuilder regex);

    /**
     * <p>Sets the calendar from the text matched by this strategy's group.</p>
     *
     * @param parser the parser
     * @param calendar the calendar to set
     * @param value the matched text
     */
    void parse(DateParser2 parser, Calendar calendar, String value) {
    }
}
