/*
 * Checks HourRule for Calendar.HOUR. adjust maps 12 to 0 and leaves 1 to 11 unchanged, and parse
 * stores the adjusted hour in the calendar.
 */
package org.ralrazo.format;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;

public class HourRuleTest {

    @Test
    public void adjustMapsTwelveHourClockToZeroToEleven() {
        HourRule rule = new HourRule(Calendar.HOUR);
        assertEquals(0, rule.adjust(12));
        assertEquals(1, rule.adjust(1));
        assertEquals(11, rule.adjust(11));
    }

    @Test
    public void parseSetsAdjustedHour() {
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(Calendar.AM_PM, Calendar.PM);
        new HourRule(Calendar.HOUR).parse(null, calendar, "12");
        // With PM set, the parsed 12 becomes HOUR 0, which the calendar reads as HOUR_OF_DAY 12,
        // that is, noon.
        assertEquals(12, calendar.get(Calendar.HOUR_OF_DAY));
    }
}
