package org.ralrazo.format;

import java.util.Calendar;

/**
 * <p>A rule that prints a numeric calendar field.</p>
 */
interface FieldFormatter {

    /**
     * @return the largest number of characters this rule prints
     */
    int maxLength();

    /**
     * <p>Appends the field of the calendar.</p>
     *
     * @param buf the buffer to append to
     * @param c the calendar to print
     */
    void format(StringBuffer buf, Calendar c);

    /**
     * <p>Appends a value of the field.</p>
     *
     * @param buf the buffer to append to
     * @param value the value to print
     */
    void appendValue(StringBuffer buf, int value);
}
