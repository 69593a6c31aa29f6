/*
 * Supplies the formatter base class with DateParser2 instances, so each format created for a
 * pattern, time zone and locale is a parser.
 */
package org.ralrazo.format;

import java.text.Format;
import java.util.Locale;
import java.util.TimeZone;

final class ParserFormatFactory extends AbstractDateFormatter {

    ParserFormatFactory() {
    }

    protected DateParser2 createParser(final String pattern, final TimeZone timeZone, final Locale locale) {
        return new DateParser2(pattern, timeZone, locale);
    }

    @Override
    protected Format createFormat(final String pattern, final TimeZone timeZone, final Locale locale) {
        return createParser(pattern, timeZone, locale);
    }

}
