package org.ralrazo.format;

import java.util.Calendar;

/**
 * <p>A rule that prints one element of a date pattern.</p>
 */
interface FormatRule {

    /**
     * @return the largest number of characters this rule prints
     */
    int getMaxLength();

    /**
     * <p>Appends the value of this rule for the calendar.</p>
     *
     * @param buf the buffer to append to
     * @param time the calendar to print
     */
    void appendTo(StringBuffer buf, Calendar time);
}
