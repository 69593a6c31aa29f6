package org.ralrazo.format;

import java.util.Calendar;

/**
 * <p>Strategy that parses a number into a calendar field; subclasses adjust the parsed value.</p>
 */
class NumberStrategy extends PrinterParser {

    private final int field;

    /**
     * @param field the calendar field to set
     */
    NumberStrategy(final int field) {
        this.field = field;
    }

    @Override
    boolean isLiteralStart() {
        return true;
    }

    @Override
    boolean print(final DateParser2 parser, final StringBuilder regex) {
        // Another number follows: match exactly the token's width, or the two would run together,
        // e.g. yyyyMMdd.
        if (parser.isNextNumeric()) {
            regex.append("(\\p{Nd}{").append(parser.getCurrentTokenLength()).append("}+)");
        } else {
            // No number follows: take every digit, possessively.
            regex.append("(\\p{Nd}++)");
        }
        return true;
    }

    @Override
    void parse(final DateParser2 parser, final Calendar calendar, final String value) {
        // The group holds only digits, so parseInt fails only when the number exceeds int range.
        calendar.set(field, adjust(Integer.parseInt(value)));
    }

    /**
     * @param value the parsed number
     * @return the value to set in the calendar field
     */
    int adjust(final int value) {
        return value;
    }
}
