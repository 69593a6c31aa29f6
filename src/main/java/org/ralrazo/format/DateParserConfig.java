package org.ralrazo.format;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * <p>A parser of date strings for one pattern, time zone and locale.</p>
 */
public interface DateParserConfig {

    String getPattern();

    TimeZone getTimeZone();

    Locale getLocale();

    /**
     * The ParsePosition overloads start at a given position instead of reading the whole string.
     */
    Date parse(String source) throws ParseException;

    Date parse(String source, ParsePosition pos);

    Object parseObject(String source) throws ParseException;

    Object parseObject(String source, ParsePosition pos);
}
