package org.ralrazo.format;

import java.text.Format;
import java.util.Locale;
import java.util.TimeZone;

/**
 * <p>Base of the factories that create a date {@link Format} for a pattern, time zone and locale.</p>
 */
abstract class AbstractDateFormatter {

    /**
     * <p>Creates a format instance.</p>
     *
     * @param pattern  a pattern compatible with {@link java.text.SimpleDateFormat}
     * @param timeZone the time zone
     * @param locale   the locale
     * @return a date format for the pattern
     */
    protected abstract Format createFormat(String pattern, TimeZone timeZone, Locale locale);
}
