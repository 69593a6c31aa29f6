/*
 * Turns text into Dates by matching it against a pattern. The pattern is split into tokens, and
 * each token is mapped to a PrinterParser strategy. The strategies are combined into one regular
 * expression, and each strategy then applies its capture group to a Calendar. Formatting goes to a
 * new SimpleDateFormat on each call. The constructor fixes a hundred-year window for two-digit
 * years, then compilePattern fills the transient strategies and parsePattern, which readObject
 * rebuilds after deserialisation. Almost every step runs through private helpers; each links one
 * call site on first use through bootstrap, caches it or its failure in a CallSiteCache cell, then
 * calls invokeExact.
 */
package org.ralrazo.format;

import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Apart from the transient compile state, instances do not change after construction. That state
 * is written only by compilePattern while the constructor or readObject runs. parse and format
 * read fields but never assign them.
 */
public class DateParser2 extends Format implements Serializable, DateParserConfig {
	private static final long serialVersionUID = 2L;
	/**
	 * Reference locale compared against locale in two places: a match makes the constructor start
	 * the century at year 0, and it selects which of the two ParseException messages parse(String)
	 * builds.
	 */
	static final Locale ROOT_LOCALE = new Locale(FormatStrings.text(""), FormatStrings.text(""), FormatStrings.text(""));
	/**
	 * pattern, timeZone and locale are the serialised identity of the parser: equals, hashCode and
	 * toString use exactly these three, and readObject recompiles from them.
	 */
	private final String pattern;
	private final TimeZone timeZone;
	private final Locale locale;
	/**
	 * centuryBase is the start year of the two-digit-year window rounded down to a multiple of
	 * 100, and yearInCentury is the remainder; both are serialised, so a deserialised parser keeps
	 * the window it was built with instead of recomputing it.
	 */
	private final int centuryBase;
	private final int yearInCentury;
	/**
	 * Compiled state kept out of the stream; parse reads capture group i + 1 for strategies[i], so
	 * the regex and this array must stay in step.
	 */
	private transient Pattern parsePattern;
	private transient PrinterParser[] strategies;
	/**
	 * currentToken and nextStrategy are scratch values that mean something only during
	 * compilePattern, where getCurrentTokenLength and isNextNumeric expose them; a normal return
	 * from compilePattern leaves both null.
	 */
	private transient String currentToken;
	private transient PrinterParser nextStrategy;
	/**
	 * Tokeniser for pattern strings, built during class initialisation through call-site cell 0.
	 * Static fields initialise in textual order, so this runs before strategyCaches and the
	 * strategy constants below are assigned and must not depend on them.
	 */
	private static final Pattern TOKEN_PATTERN = compileTokenPattern(FormatStrings.text(""));
	/**
	 * One lazily created map per field number, indexed directly by the field given to
	 * getCachedStrategy (the shown callers use 0, 2, 7, 9 and 15), so a field above 16 would
	 * overflow the array; the maps are shared by every instance.
	 */
	private static final ConcurrentMap<Locale, PrinterParser>[] strategyCaches = new ConcurrentMap[17];
	/**
	 * Shared strategy instances: getStrategy hands the same object to every parser for a given
	 * token letter, and the constructor argument is what tells, for example, FULL_YEAR apart from
	 * WEEK_OF_YEAR.
	 */
	private static final PrinterParser TWO_DIGIT_YEAR = new YearParser(1);
	private static final PrinterParser NUMERIC_MONTH = new MinusOneRule(2);
	private static final PrinterParser FULL_YEAR = new NumberStrategy(1);
	private static final PrinterParser WEEK_OF_YEAR = new NumberStrategy(3);
	private static final PrinterParser WEEK_OF_MONTH = new NumberStrategy(4);
	private static final PrinterParser DAY_OF_YEAR = new NumberStrategy(6);
	private static final PrinterParser DAY_OF_MONTH = new NumberStrategy(5);
	private static final PrinterParser DAY_OF_WEEK_IN_MONTH = new NumberStrategy(8);
	private static final PrinterParser HOUR_1_TO_24 = new NumberStrategy(11);
	private static final PrinterParser HOUR_0_TO_23 = new HourOfDayRule(11);
	private static final PrinterParser HOUR_1_TO_12 = new HourRule(10);
	private static final PrinterParser HOUR_0_TO_11 = new NumberStrategy(10);
	private static final PrinterParser MINUTE = new NumberStrategy(12);
	private static final PrinterParser SECOND = new NumberStrategy(13);
	private static final PrinterParser MILLISECOND = new NumberStrategy(14);
	
	/**
	 * Passes a null century, so the two-digit-year window comes from the locale or from the
	 * current year rather than from an explicit start date.
	 */
	protected DateParser2(String pattern, TimeZone timeZone, Locale locale) {
		this(pattern, timeZone, locale, (Date) null);
	}

	/**
	 * When century is non-null, its year becomes the start of the two-digit-year window.
	 */
	protected DateParser2(String pattern, TimeZone timeZone, Locale locale, final Date century) {
		this.pattern = pattern;
		this.timeZone = timeZone;
		this.locale = locale;
		// definingCalendar, obtained from the zone and locale, serves twice: once here to read the
		// century start year and again inside compilePattern, where cached text strategies are
		// created from it.
		Calendar definingCalendar = newCalendar(timeZone, locale);
		int centuryStartYear;
		// Three sources for the window start, checked in order: the explicit century, a locale
		// equal to ROOT_LOCALE with a fixed start of 0, otherwise the year read after setting the
		// calendar to now, minus 80.
		if (century != null) {
			setCalendarTime(definingCalendar, century);
			centuryStartYear = getCalendarYear(definingCalendar, 1);
		} else if (localeEquals(locale, ROOT_LOCALE)) {
			// With a start of 0, centuryBase and yearInCentury are both 0, so adjustYear returns
			// any non-negative two-digit value unchanged.
			centuryStartYear = 0;
		} else {
			setCalendarToNow(definingCalendar, new Date());
			// Going back 80 years makes the window cover the 100 years that begin 80 years before
			// the current one; a current year of 2037 gives a start of 1957.
			centuryStartYear = getCalendarYearNow(definingCalendar, 1) - 80;
		}
		// Worked example: a start year of 1957 gives centuryBase 1900, because integer division
		// truncates 19.57 to 19, and yearInCentury 57.
		this.centuryBase = centuryStartYear / 100 * 100;
		this.yearInCentury = centuryStartYear - centuryBase;
		// Runs last so that pattern, locale and both century fields are already assigned when this
		// instance is passed to the strategies during compilation.
		compilePattern(definingCalendar);
	}

	/**
	 * Walks the pattern token by token with TOKEN_PATTERN and keeps a one-token lookahead: each
	 * iteration resolves the next token's strategy first and only then asks the current strategy
	 * to append itself to regex. Strategies whose append call returns true are collected, and each
	 * later consumes one capture group; the rest only add regex text. strategies and parsePattern
	 * are replaced only on success; an IllegalArgumentException leaves any earlier values of those
	 * two fields in place.
	 */
	private void compilePattern(Calendar definingCalendar) {
		StringBuilder regex = new StringBuilder();
		List<PrinterParser> collector = new ArrayList<>();
		Matcher patternMatcher = newMatcher(TOKEN_PATTERN, pattern);
		// If the first search finds nothing, the pattern is rejected with an
		// IllegalArgumentException built around the pattern character at matcherStart.
		if (!matcherFind(patternMatcher)) {
			throw new IllegalArgumentException(builderToString(appendString(appendChar(appendLeadingText(new StringBuilder(), FormatStrings.text("")),charAt(pattern, matcherStart(patternMatcher))), FormatStrings.text(""))));
		}
		currentToken = matcherGroup(patternMatcher);
		PrinterParser currentStrategy = getStrategy(currentToken, definingCalendar);
		for (;;) {
			// Moves the matcher's region to start at the end of the last match, so each search
			// continues after the token just taken.
			matcherRegion(patternMatcher, matcherEnd(patternMatcher), matcherRegionEnd(patternMatcher));
			if (!matcherFindNext(patternMatcher)) {
				// No further token: clearing nextStrategy makes isNextNumeric report false while
				// the last strategy appends itself.
				nextStrategy = null;
				// When these two positions differ the pattern is rejected, and matcherEndIndex
				// supplies the index put into the message.
				if (matcherStartPos(patternMatcher) != matcherEndPos(patternMatcher)) {
					throw new IllegalArgumentException(builderMessage(appendInt(appendText(appendSeparator(appendIntro(new StringBuilder(), FormatStrings.text("")),pattern), FormatStrings.text("")), matcherEndIndex(patternMatcher))));
				}
				// The final token goes through appendStrategy, a different call site from the
				// appendStrategyNext used inside the loop.
				if (appendStrategy(currentStrategy, this, regex)) {
					collector.add(currentStrategy);
				}
				currentToken = null;
				// Published only after the whole pattern compiled, with the array sized exactly to
				// the collected strategies.
				strategies = (PrinterParser[]) collector.toArray(new PrinterParser[collector.size()]);
				parsePattern = compileParsePattern(builderText(regex));
				return;
			}
			String nextToken = matcherGroupNext(patternMatcher);
			// Must be assigned before appendStrategyNext runs, because this instance is passed
			// into that call and isNextNumeric reads nextStrategy; the current token meanwhile
			// stays in currentToken for getCurrentTokenLength.
			nextStrategy = getStrategy(nextToken, definingCalendar);
			if (appendStrategyNext(currentStrategy, this, regex)) {
				collector.add(currentStrategy);
			}
			// Shifts the lookahead: the token just resolved becomes current for the next
			// iteration, reusing its strategy instead of resolving it twice.
			currentToken = nextToken;
			currentStrategy = nextStrategy;
		}
	}

	@Override
	public String getPattern() {
		return pattern;
	}

	@Override
	public TimeZone getTimeZone() {
		return timeZone;
	}

	@Override
	public Locale getLocale() {
		return locale;
	}

	Pattern getParsePattern() {
		return parsePattern;
	}

	/**
	 * Equality covers pattern, time zone and locale only, so two parsers built with different
	 * century arguments compare equal; any other type, null included, gives false.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DateParser2)) {
			return false;
		}
		DateParser2 other = (DateParser2) obj;
		return stringEquals(pattern, other.pattern) && timeZone.equals(other.timeZone) && localeEqualsOther(locale,other.locale);
	}

	@Override
	public int hashCode() {
		// Nested multiply-by-13 combination over the same three fields as equals: for component
		// hashes p, t and l the result is p + 13t + 169l, with int overflow wrapping.
		return stringHash(pattern) + 13 * (timeZone.hashCode() + 13 * localeHash(locale));
	}

	@Override
	public String toString() {
		// Builds the description from opening text, pattern, label, locale, label, zone id and
		// closing text; the innermost append runs first, so the text reads in that order.
		return builderDescription(appendClosing(appendTimeZone(appendLocaleLabel(appendLocale(appendPatternLabel(appendPattern(appendOpening(new StringBuilder(), FormatStrings.text("")), pattern),FormatStrings.text("")), locale), FormatStrings.text("")), timeZoneId(timeZone)), FormatStrings.text("")));
	}

	/**
	 * Deserialisation hook: the transient compile state is not in the stream, so after the default
	 * fields are restored compilePattern rebuilds it from the stored pattern, zone and locale.
	 * Checked exceptions from reading the stream escape through rethrow even though no throws
	 * clause is declared.
	 */
	private void readObject(ObjectInputStream in) {
		defaultReadObject(in);
		compilePattern(newCalendarAfterRead(timeZone, locale));
	}

	@Override
	public Object parseObject(String source) throws ParseException {
		// Delegates to parse(String), so failure surfaces as ParseException rather than as null.
		return parse(source);
	}

	@Override
	public Date parse(String source) throws ParseException {
		// Parses from index 0; a null result means the compiled regex did not match the input.
		Date result = parse(source, new ParsePosition(0));
		if (result == null) {
			// The message variant depends on whether locale equals ROOT_LOCALE; both variants
			// report error offset 0 rather than the position where matching failed.
			if (localeIsRoot(locale, ROOT_LOCALE)) {
				throw new ParseException(
						builderMessageRoot(appendPatternRoot(appendInputTail(appendInput(appendMiddle(appendMiddle2(appendRootLocale(appendPrefixRoot(new StringBuilder(), FormatStrings.text("")), locale),FormatStrings.text("")),FormatStrings.text("")),source),FormatStrings.text("")),patternString(parsePattern))),0);
			}
			throw new ParseException(
				builderMessagePlain(appendPatternPlain(appendSpacerPlain(appendInputPlain(appendStartPlain(new StringBuilder(), FormatStrings.text("")),source),FormatStrings.text("")),patternStringPlain(parsePattern))), 0);
		}
		return result;
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		// Unlike parse(String), this returns null on failure and leaves pos unchanged.
		return parse(source, pos);
	}

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		// A new SimpleDateFormat per call means no formatter state is shared between calls or
		// threads; setting its zone makes output use timeZone rather than the JVM default zone.
		SimpleDateFormat printer = new SimpleDateFormat(pattern, locale);
		printer.setTimeZone(timeZone);
		return printer.format(obj, toAppendTo, pos);
	}

	@Override
	public Date parse(String source, ParsePosition pos) {
		// Matching starts at pos's index: only the source from that offset onward is handed to
		// parsePattern.
		int offset = getIndex(pos);
		Matcher matcher = matcherOf(parsePattern, substring(source, offset));
		// On no match, null is returned before pos is touched, so its index stays where the caller
		// left it.
		if (!matches(matcher)) {
			return null;
		}
		// Each call gets its own calendar from timeZone and locale and clears it before any
		// strategy writes, so no state carries over from an earlier parse.
		Calendar calendar = newCalendarForParse(timeZone, locale);
		clearCalendar(calendar);
		// The increment inside the subscript shifts groups by one: strategies[0] receives group 1
		// and strategies[1] group 2, since i is already incremented when matcherGroupAt reads it
		// and group 0 is the whole match.
		for (int i = 0; i < strategies.length;) {
			PrinterParser strategy = strategies[i++];
			applyStrategy(strategy, this, calendar, matcherGroupAt(matcher, i));
		}
		// Advances pos past the consumed text, measured from the substring start: an offset of 3
		// and a match ending at 10 give a new index of 13.
		setIndex(pos, offset + matcherEndOffset(matcher));
		return calendarTime(calendar);
	}

	/**
	 * Appends value to regex between appendRegexOpen and appendRegexClose, copying characters one
	 * by one. A backslash followed by another character is written through appendEscapedChar and
	 * the next character copied; if that character is E, appendRegexEscape text is added and Q is
	 * written in its place. With unquote set, each single quote is dropped and the character after
	 * it copied as is.
	 */
	private static StringBuilder escapeRegex(StringBuilder regex, String value, boolean unquote) {
		appendRegexOpen(regex, FormatStrings.text(""));
		for (int i = 0; i < lengthOf(value); i++) {
			char c = charAtIndex(value, i);
			switch (c) {
			case '\\':
				// Backslash as the last character: i now equals the length, so the backslash is
				// written once by the shared append below and the loop ends.
				if (++i == lengthOfBackslash(value)) {
					break;
				}
				appendEscapedChar(regex, c);
				c = charAtAfterBackslash(value, i);
				// An E after a backslash gets extra text and is then written as Q.
				if (c == 'E') {
					appendRegexEscape(regex, FormatStrings.text(""));
					c = 'Q';
				}
				break;
			case '\'':
				if (unquote) {
					// A quote as the last character returns at once, so appendRegexClose is not
					// written for that input.
					if (++i == lengthOfEscape(value)) {
						return regex;
					}
					c = charAtEscape(value, i);
				}

				// Without unquote the quote is copied like any other character.
				break;
			}
			appendRegexChar(regex, c);
		}
		appendRegexClose(regex, FormatStrings.text(""));
		return regex;
	}

	/**
	 * Asks displayNames for the names of field in locale with the style argument fixed at 0.
	 */
	private static Map<String, Integer> getDisplayNames(int field, Calendar calendar, Locale locale) {
		return displayNames(calendar, field, 0, locale);
	}

	/**
	 * Places a two-digit year in the window: values at or above yearInCentury stay in
	 * centuryBase's century, smaller ones move to the next. With base 1900 and yearInCentury 57,
	 * 63 gives 1963, 57 gives 1957 and 12 gives 2012.
	 */
	private int adjustYear(int twoDigitYear) {
		int trial = centuryBase + twoDigitYear;
		return twoDigitYear >= yearInCentury ? trial : trial + 100;
	}

	/**
	 * True only while a following token exists and isNumericStrategy accepts its strategy; once
	 * compilePattern finishes, nextStrategy is null and this returns false.
	 */
	boolean isNextNumeric() {
		return nextStrategy != null && isNumericStrategy(nextStrategy);
	}

	/**
	 * Reads currentToken, which holds a value only while compilePattern runs; outside it
	 * lengthOfToken receives null.
	 */
	int getCurrentTokenLength() {
		return lengthOfToken(currentToken);
	}

	/**
	 * Chooses a strategy from the token's first character. Numeric letters return shared
	 * constants, while text-like letters go through the per-locale cache. Quoted text longer than
	 * two characters becomes a literal without its surrounding quotes. Any unlisted character, and
	 * a quoted token of two characters or fewer, falls through to a QuotedLiteralRule over the
	 * whole token.
	 */
	private PrinterParser getStrategy(String token, Calendar definingCalendar) {
		switch (firstCharOf(token, 0)) {
		case '\'':
			if (lengthOfLiteral(token) > 2) {
				// Taking 1 up to length minus 1 strips one character from each end: a quoted token
				// of length 4 yields its characters at indexes 1 and 2.
				return new QuotedLiteralRule(substringRange(token,1, lengthOfQuoted(token) - 1));
			}
			break;
		case 'y':
			// More than two letters select FULL_YEAR; one or two letters select TWO_DIGIT_YEAR.
			return lengthOfYearToken(token) > 2 ? FULL_YEAR : TWO_DIGIT_YEAR;

		case 'M':
			// Three or more letters give the locale's cached text strategy for field 2; shorter
			// tokens use NUMERIC_MONTH.
			return lengthOfMonthToken(token) >= 3 ? getCachedStrategy(2,definingCalendar) : NUMERIC_MONTH;

		case 'd':
			return DAY_OF_MONTH;

		case 'h':
			return HOUR_1_TO_12;

		case 'H':
			return HOUR_0_TO_23;

		case 'm':
			return MINUTE;

		case 's':
			return SECOND;

		case 'S':
			return MILLISECOND;

		case 'E':
			return getCachedStrategy(7, definingCalendar);

		case 'D':
			return DAY_OF_YEAR;

		case 'F':
			return DAY_OF_WEEK_IN_MONTH;

		case 'w':
			return WEEK_OF_YEAR;

		case 'W':
			return WEEK_OF_MONTH;

		case 'a':
			return getCachedStrategy(9, definingCalendar);

		case 'k':
			return HOUR_1_TO_24;

		case 'K':
			return HOUR_0_TO_11;

		// Both letters use field 15, so they map to the same cached TimeZoneParser for a locale.
		case 'z':
		case 'Z':
			return getCachedStrategy(15, definingCalendar);

		case 'G':
			return getCachedStrategy(0, definingCalendar);
		}
		// Fallback for every other character and for short quoted tokens: the token text is
		// matched literally.
		return new QuotedLiteralRule(token);
	}

	/**
	 * Creates each per-field map on first request. Locking the array makes the null check and the
	 * creation one step, so concurrent first callers all get the same map; field must lie between
	 * 0 and 16.
	 */
	private static ConcurrentMap<Locale, PrinterParser> getStrategyCache(int field) {
		synchronized (strategyCaches) {
			if (strategyCaches[field] == null) {
				strategyCaches[field] = new ConcurrentHashMap<>(3);
			}
			return strategyCaches[field];
		}
	}

	/**
	 * Returns the shared strategy for this field and locale, building it on a miss: field 15
	 * yields a TimeZoneParser, any other field a TextFieldPrinterParser built from
	 * definingCalendar. putIfAbsent settles races, so when two threads miss together the loser
	 * drops its instance and returns the winner's. The key is the locale alone, so parsers with
	 * different zones but the same locale share whichever instance was built first.
	 */
	private PrinterParser getCachedStrategy(int field, Calendar definingCalendar) {
		ConcurrentMap subCache = getStrategyCache(field);
		PrinterParser rule = (PrinterParser) subCache.get(locale);
		if (rule == null) {
			rule = field == 15 ? new TimeZoneParser(locale)
					: new TextFieldPrinterParser(field, definingCalendar,
							locale);
			PrinterParser parser = (PrinterParser) subCache.putIfAbsent(locale,
					rule);
			if (parser != null) {
				return parser;
			}
		}
		return rule;
	}

	// Decodes the call-site descriptor (owner class, method name, method type) keyed by the invoked name
	// and binds a constant call site to the resolved method.
	private static Object bootstrap(
		MethodHandles.Lookup caller,
		String callerClassName,
		MethodType type,
		String encoded
	)
	{
	    // Any failure while decoding, loading the class or looking up the method ends in a
	    // BootstrapMethodError without a cause. This includes a callerClassName shorter than eight
	    // characters.
	    try {
		    final int ROUND = 48;
		    int key0 = 0;
		    int key1 = 0;
		    int key2 = 0;
		    int key3 = 0;
		    // The four key words come from the first eight characters of callerClassName, two per
		    // word, with the higher-index character in the upper 16 bits.
		    final int keys[] = new int[4];
		    final char[] tea = callerClassName.toCharArray();
		    keys[0] = ((int) tea[1] << 16) | (int) tea[0];
		    keys[1] = ((int) tea[3] << 16) | (int) tea[2];
		    keys[2] = ((int) tea[5] << 16) | (int) tea[4];
		    keys[3] = ((int) tea[7] << 16) | (int) tea[6];
		    final char[] cipherText = encoded.toCharArray();
		    final int len = cipherText.length;
		    // The running state key0 to key3 is stirred by 48 rounds at the start of every
		    // 8-character block and is never reset, so each block's keystream depends on all
		    // earlier blocks.
		    for (int i = 0; i < len; i++) {
		        if ((i % 8) == 0) {
		            for (int j = 0; j <= ROUND-1; j++) {
		                key0 += (key1 + ((key1 << 6) ^ (key1 >> 8)) + (keys[j % 4] + j));
		                key1 += (key0 + ((key0 << 6) ^ (key0 >> 8)) + (keys[j % 4] + j));
		                key2 += (key3 + ((key3 << 6) ^ (key3 >> 8)) + (keys[j % 4] + j));
		                key3 += (key2 + ((key2 << 6) ^ (key2 >> 8)) + (keys[j % 4] + j));
		            }
		        }

		        // Each character is XORed with 16 bits of state: positions 0 and 4 use the upper
		        // half of key1, 1 and 5 the lower half of key0, 2 and 6 the upper half of key3, 3
		        // and 7 the lower half of key2.
		        switch (i % 8) {
		            case 0: cipherText[i] = (char) (key1 >> 16 ^ (int) cipherText[i]); break;
		            case 1: cipherText[i] = (char) (key0 ^ (int) cipherText[i]); break;
		            case 2: cipherText[i] = (char) (key3 >> 16 ^ (int) cipherText[i]); break;
		            case 3: cipherText[i] = (char) (key2 ^ (int) cipherText[i]); break;
		            case 4: cipherText[i] = (char) (key1 >> 16 ^ (int) cipherText[i]); break;
		            case 5: cipherText[i] = (char) (key0 ^ (int) cipherText[i]); break;
		            case 6: cipherText[i] = (char) (key3 >> 16 ^ (int) cipherText[i]); break;
		            case 7: cipherText[i] = (char) (key2 ^ (int) cipherText[i]); break;
		        }
		    }
		    // Decoded layout: char 0 selects the lookup kind, char 1 is the class-name length n,
		    // the class name fills chars 2 to n+1, char n+2 is the method-name length m, the name
		    // fills the next m chars and the descriptor takes the rest. With n = 5 and m = 3 the
		    // name sits at chars 8 to 10 and the descriptor starts at 11.
		    final Class<?> declaring = Class.forName(new String(cipherText, 2, (int) cipherText[1]));
		    MethodHandle getter;
		    // Kind 184 resolves a static method; every other value resolves a virtual one, whose
		    // receiver becomes the handle's first parameter.
		    switch ((int) cipherText[0]) {
		        case 184: // STATIC
		            // The descriptor is parsed with this class's loader, so every type it names
		            // must be visible from that loader.
		            getter = caller.findStatic(declaring, new String(cipherText,((int) cipherText[1] + 2) + 1,(int) cipherText[((int) cipherText[1] + 2)]),MethodType.fromMethodDescriptorString(new String(cipherText,((int) cipherText[1] + (int) cipherText[((int) cipherText[1] + 2)]) + 2 + 1,cipherText.length - ((int) cipherText[1] + (int) cipherText[((int) cipherText[1] + 2)]) - 2 - 1),DateParser2.class.getClassLoader()));
		            break;
		        default:
		            getter = caller.findVirtual(declaring, new String(cipherText,((int) cipherText[1] + 2) + 1,(int) cipherText[((int) cipherText[1] + 2)]),MethodType.fromMethodDescriptorString(new String(cipherText,((int) cipherText[1] + (int) cipherText[((int) cipherText[1] + 2)]) + 2 + 1,cipherText.length - ((int) cipherText[1] + (int) cipherText[((int) cipherText[1] + 2)]) - 2 - 1),DateParser2.class.getClassLoader()));
		            break;

		    }
		    // asType adapts the resolved handle to the call-site type, which the wrappers declare
		    // with Object parameters; the constant call site never relinks afterwards.
		    return new ConstantCallSite(getter.asType(type));
	    } catch (Exception e) {
	        throw new BootstrapMethodError();
	    }
	}
	
	/**
	 * Call site for cell 0, typed (Object)Pattern. Like every call-site wrapper here, it links on
	 * first use: createCallSite runs the bootstrap, and store keeps whichever result reached the
	 * cell first. A LinkageError is stored in place of a call site, so later calls rethrow it
	 * without relinking. The cast on invokeExact must name the exact return type of the MethodType
	 * given to createCallSite, or the call fails with WrongMethodTypeException.
	 */
	private static Pattern compileTokenPattern(Object in0){
		CallSiteCache linked = CallSiteCache.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(0, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToPatternType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(0, null, error);
			}
		}
		try {
			// Any Throwable from the target, checked ones included, escapes unchanged through
			// rethrow.
			return (Pattern) ((CallSite) linked.get()).getTarget().invokeExact(in0);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 1 holds the bootstrap handle itself rather than a call site, found as a static method
	 * of this class with bootstrapType; reflective failures become LinkageErrors so they can be
	 * cached like the rest.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteCache linked = CallSiteCache.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(1, MethodHandles.lookup().findStatic(DateParser2.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = CallSiteCache.store(1, null, CallSiteCache.toLinkageError(error));
			} catch (LinkageError error) {
				linked = CallSiteCache.store(1, null, error);
			}
		}
		// Throws the cached LinkageError when the lookup failed; the wrappers call this inside
		// their own LinkageError catch, so that failure is recorded in their cells too.
		return (MethodHandle) linked.get();
	}
	
	/**
	 * Must match bootstrap's signature exactly, Lookup, String, MethodType and String returning
	 * Object, or findStatic fails.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] params = new Class<?>[] {MethodHandles.Lookup.class,java.lang.String.class,java.lang.invoke.MethodType.class,java.lang.String.class};
		return MethodType.methodType(Object.class, params);
	}
	
	/**
	 * Shared by cells 0 and 30; the Pattern casts in both wrappers depend on this return type.
	 */
	private static MethodType objectToPatternType() {
		Class<?>[] params = new Class<?>[] {Object.class};
		return MethodType.methodType(Pattern.class, params);
	}
	
	/**
	 * Cell 2, (Object,Object)Calendar; the constructor passes the zone and locale and uses the
	 * result as definingCalendar.
	 */
	private static Calendar newCalendar(Object in0,Object in1){
		CallSiteCache linked = CallSiteCache.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(2, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToCalendarType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(2, null, error);
			}
		}
		try {
			return (Calendar) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Type shared by cells 2, 48 and 69, each called with a zone and a locale.
	 */
	private static MethodType twoObjectsToCalendarType() {
		Class<?>[] params = new Class<?>[] {Object.class,Object.class};
		return MethodType.methodType(Calendar.class, params);
	}
	
	/**
	 * Cell 3; called with definingCalendar and the century Date when an explicit century is
	 * supplied.
	 */
	private static void setCalendarTime(Object in0,Object in1){
		CallSiteCache linked = CallSiteCache.cells.get(3);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(3, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToVoidType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(3, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Void two-argument type shared by cells 3 and 6, whose wrappers therefore invoke without a
	 * cast.
	 */
	private static MethodType twoObjectsToVoidType() {
		Class<?>[] params = new Class<?>[] {Object.class,Object.class};
		return MethodType.methodType(void.class, params);
	}
	
	/**
	 * Cell 4, (Object,int)int; the constructor passes definingCalendar and 1 to read the century
	 * start year.
	 */
	private static int getCalendarYear(Object in0,int in1){
		CallSiteCache linked = CallSiteCache.cells.get(4);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(4, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToIntType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(4, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Shared by cells 4 and 7.
	 */
	private static MethodType objectIntToIntType() {
		Class<?>[] params = new Class<?>[] {Object.class,int.class};
		return MethodType.methodType(int.class, params);
	}
	
	/**
	 * Cell 5; its result decides whether the constructor takes the fixed start year 0 for
	 * ROOT_LOCALE.
	 */
	private static boolean localeEquals(Object in0,Object in1){
		CallSiteCache linked = CallSiteCache.cells.get(5);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(5, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBooleanType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(5, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Two-argument boolean type used by cells 5, 34, 35 and 49.
	 */
	private static MethodType twoObjectsToBooleanType() {
		Class<?>[] params = new Class<?>[] {Object.class,Object.class};
		return MethodType.methodType(boolean.class, params);
	}
	
	/**
	 * Cell 6; receives definingCalendar and a new Date before the year is read through cell 7.
	 */
	private static void setCalendarToNow(Object in0,Object in1){
		CallSiteCache linked = CallSiteCache.cells.get(6);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(6, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToVoidType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(6, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 7; its result minus 80 becomes the century start when neither a century nor ROOT_LOCALE
	 * applies.
	 */
	private static int getCalendarYearNow(Object in0,int in1){
		CallSiteCache linked = CallSiteCache.cells.get(7);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(7, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToIntType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(7, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 8; pairs TOKEN_PATTERN with the pattern string to produce the matcher that
	 * compilePattern walks.
	 */
	private static Matcher newMatcher(Object in0,Object in1){
		CallSiteCache linked = CallSiteCache.cells.get(8);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(8, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToMatcherType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(8, null, error);
			}
		}
		try {
			return (Matcher) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Two-argument Matcher type shared by cells 8 and 66.
	 */
	private static MethodType twoObjectsToMatcherType() {
		Class<?>[] params = new Class<?>[] {Object.class,Object.class};
		return MethodType.methodType(Matcher.class, params);
	}
	
	/**
	 * Cell 9; the first search over the pattern, where a false result rejects the pattern.
	 */
	private static boolean matcherFind(Object in0){
		CallSiteCache linked = CallSiteCache.cells.get(9);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(9, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToBooleanType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(9, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(in0);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Single-argument boolean type for cells 9, 20, 68 and 88.
	 */
	private static MethodType objectToBooleanType() {
		Class<?>[] params = new Class<?>[] {Object.class};
		return MethodType.methodType(boolean.class, params);
	}
	
	/**
	 * Cell 10; turns the builder for the first-token rejection into the exception message.
	 */
	private static String builderToString(Object in0){
		CallSiteCache linked = CallSiteCache.cells.get(10);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(10, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(10, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(in0);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Single-argument String type, used by cells 10, 16, 23, 31, 32, 38, 46, 50, 58, 59 and 64.
	 */
	private static MethodType objectToStringType() {
		Class<?>[] params = new Class<?>[] {Object.class};
		return MethodType.methodType(String.class, params);
	}
	
	/**
	 * Cell 11; the last text append in the first-token rejection message.
	 */
	private static StringBuilder appendString(Object in0,Object in1){
		CallSiteCache linked = CallSiteCache.cells.get(11);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(11, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBuilderType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(11, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Builder-returning two-argument type used by most append helpers, so changing it alters every
	 * one of those call sites at once.
	 */
	private static MethodType twoObjectsToBuilderType() {
		Class<?>[] params = new Class<?>[] {Object.class,Object.class};
		return MethodType.methodType(StringBuilder.class, params);
	}
	
	/**
	 * Cell 12; appends the offending pattern character to the first-token rejection message.
	 */
	private static StringBuilder appendChar(Object in0,char in1){
		CallSiteCache linked = CallSiteCache.cells.get(12);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(12, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectCharToBuilderType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(12, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * (Object,char)StringBuilder, shared by cells 12, 82 and 85.
	 */
	private static MethodType objectCharToBuilderType() {
		Class<?>[] params = new Class<?>[] {Object.class,char.class};
		return MethodType.methodType(StringBuilder.class, params);
	}
	
	/**
	 * Cell 13; the innermost call of that message, so its text comes first in the builder.
	 */
	private static StringBuilder appendLeadingText(Object in0,Object in1){
		CallSiteCache linked = CallSiteCache.cells.get(13);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(13, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBuilderType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(13, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 14; reads the pattern character at the position given by cell 15.
	 */
	private static char charAt(Object in0,int in1){
		CallSiteCache linked = CallSiteCache.cells.get(14);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(14, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToCharType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(14, null, error);
			}
		}
		try {
			return (char) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * (Object,int)char, shared by cells 14, 78, 80, 83 and 90.
	 */
	private static MethodType objectIntToCharType() {
		Class<?>[] params = new Class<?>[] {Object.class,int.class};
		return MethodType.methodType(char.class, params);
	}
	
	/**
	 * Cell 15; the index of the character shown in the first-token error.
	 */
	private static int matcherStart(Object in0){
		CallSiteCache linked = CallSiteCache.cells.get(15);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(15, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(15, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(in0);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * (Object)int, the most shared type: cells 15, 18, 19, 21, 22, 28, 36, 37, 65, 74, 77, 79, 81,
	 * 89, 91, 93, 94 and 95.
	 */
	private static MethodType objectToIntType() {
		Class<?>[] params = new Class<?>[] {Object.class};
		return MethodType.methodType(int.class, params);
	}
	
	/**
	 * Cell 16; yields the first token, which seeds currentToken.
	 */
	private static String matcherGroup(Object in0){
		CallSiteCache linked = CallSiteCache.cells.get(16);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(16, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(16, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(in0);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 17, (Object,int,int)Matcher; called once per loop iteration with the end of the
	 * previous match and the region end.
	 */
	private static Matcher matcherRegion(Object in0,int in1,int in2){
		CallSiteCache linked = CallSiteCache.cells.get(17);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(17, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectIntIntToMatcherType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(17, null, error);
			}
		}
		try {
			return (Matcher) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1, in2);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Only cell 17 uses this three-argument type.
	 */
	private static MethodType objectIntIntToMatcherType() {
		Class<?>[] params = new Class<?>[] {Object.class,int.class,int.class};
		return MethodType.methodType(Matcher.class, params);
	}
	
	/**
	 * Cell 18; the end of the previous match, which becomes the new region start.
	 */
	private static int matcherEnd(Object in0){
		CallSiteCache linked = CallSiteCache.cells.get(18);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(18, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(18, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(in0);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 19; the region end, passed back unchanged so the region only moves its start.
	 */
	private static int matcherRegionEnd(Object in0){
		CallSiteCache linked = CallSiteCache.cells.get(19);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(19, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(19, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(in0);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 20; a false result ends the token loop and triggers the final checks.
	 */
	private static boolean matcherFindNext(Object in0){
		CallSiteCache linked = CallSiteCache.cells.get(20);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(20, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToBooleanType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(20, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(in0);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 21; compared with cell 22 after the last token, and any difference rejects the pattern.
	 */
	private static int matcherStartPos(Object in0){
		CallSiteCache linked = CallSiteCache.cells.get(21);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(21, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(21, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(in0);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 22; the other side of that comparison.
	 */
	private static int matcherEndPos(Object in0){
		CallSiteCache linked = CallSiteCache.cells.get(22);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(22, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(22, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(in0);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 23; converts the message for a pattern rejected after the loop to a String.
	 */
	private static String builderMessage(Object in0){
		CallSiteCache linked = CallSiteCache.cells.get(23);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(23, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(23, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(in0);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 24, (Object,int)StringBuilder; appends the index from cell 28 as the last part of that
	 * message.
	 */
	private static StringBuilder appendInt(Object in0,int in1){
		CallSiteCache linked = CallSiteCache.cells.get(24);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(24, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToBuilderType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(24, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Used only by cell 24.
	 */
	private static MethodType objectIntToBuilderType() {
		Class<?>[] params = new Class<?>[] {Object.class,int.class};
		return MethodType.methodType(StringBuilder.class, params);
	}
	
	/**
	 * Cell 25; text placed between the pattern and the index in that message.
	 */
	private static StringBuilder appendText(Object in0,Object in1){
		CallSiteCache linked = CallSiteCache.cells.get(25);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(25, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBuilderType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(25, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 26; appends the pattern itself to that message.
	 */
	private static StringBuilder appendSeparator(Object in0,Object in1){
		CallSiteCache linked = CallSiteCache.cells.get(26);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(26, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBuilderType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(26, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 27; opening text of that message.
	 */
	private static StringBuilder appendIntro(Object in0,Object in1){
		CallSiteCache linked = CallSiteCache.cells.get(27);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(27, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBuilderType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(27, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 28; the index reported when the pattern is rejected after the loop.
	 */
	private static int matcherEndIndex(Object in0){
		CallSiteCache linked = CallSiteCache.cells.get(28);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(28, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(28, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(in0);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 29, (Object,Object,Object)boolean; the final-token append, given the strategy, this
	 * parser and the regex builder, where true adds the strategy to the collected list.
	 */
	private static boolean appendStrategy(Object in0,Object in1,Object in2){
		CallSiteCache linked = CallSiteCache.cells.get(29);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(29, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", threeObjectsToBooleanType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(29, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1, in2);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Shared by cells 29 and 33, the two strategy-append call sites.
	 */
	private static MethodType threeObjectsToBooleanType() {
		Class<?>[] params = new Class<?>[] {Object.class,Object.class,Object.class};
		return MethodType.methodType(boolean.class, params);
	}
	
	/**
	 * Cell 30; compiles the finished regex text into parsePattern.
	 */
	private static Pattern compileParsePattern(Object in0){
		CallSiteCache linked = CallSiteCache.cells.get(30);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(30, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToPatternType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(30, null, error);
			}
		}
		try {
			return (Pattern) ((CallSite) linked.get()).getTarget().invokeExact(in0);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 31; reads the accumulated regex builder as text for cell 30.
	 */
	private static String builderText(Object in0){
		CallSiteCache linked = CallSiteCache.cells.get(31);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(31, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(31, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(in0);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 32; fetches each later token inside the loop, apart from cell 16, which serves only the
	 * first.
	 */
	private static String matcherGroupNext(Object in0){
		CallSiteCache linked = CallSiteCache.cells.get(32);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(32, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(32, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(in0);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 33; the in-loop append, reached after nextStrategy is set so that isNextNumeric
	 * reflects the successor during the call.
	 */
	private static boolean appendStrategyNext(Object in0,Object in1,Object in2){
		CallSiteCache linked = CallSiteCache.cells.get(33);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(33, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", threeObjectsToBooleanType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(33, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1, in2);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 34; compares the two patterns inside equals.
	 */
	private static boolean stringEquals(Object in0,Object in1){
		CallSiteCache linked = CallSiteCache.cells.get(34);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(34, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBooleanType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(34, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 35; compares the two locales inside equals.
	 */
	private static boolean localeEqualsOther(Object in0,Object in1){
		CallSiteCache linked = CallSiteCache.cells.get(35);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(35, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBooleanType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(35, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 36; the pattern's share p of hashCode.
	 */
	private static int stringHash(Object in0){
		CallSiteCache linked = CallSiteCache.cells.get(36);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(36, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(36, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(in0);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 37; the locale's share, weighted by 169 in the final hash.
	 */
	private static int localeHash(Object in0){
		CallSiteCache linked = CallSiteCache.cells.get(37);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(37, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(37, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(in0);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 38; produces the final toString text.
	 */
	private static String builderDescription(Object in0){
		CallSiteCache linked = CallSiteCache.cells.get(38);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(38, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(38, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(in0);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 39; closing text, the last append before cell 38.
	 */
	private static StringBuilder appendClosing(Object in0,Object in1){
		CallSiteCache linked = CallSiteCache.cells.get(39);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(39, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBuilderType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(39, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 40; appends the zone id from cell 46.
	 */
	private static StringBuilder appendTimeZone(Object in0,Object in1){
		CallSiteCache linked = CallSiteCache.cells.get(40);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(40, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBuilderType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(40, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 41; label text appended after the locale.
	 */
	private static StringBuilder appendLocaleLabel(Object in0,Object in1){
		CallSiteCache linked = CallSiteCache.cells.get(41);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(41, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBuilderType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(41, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 42; appends the locale after the pattern label.
	 */
	private static StringBuilder appendLocale(Object in0,Object in1){
		CallSiteCache linked = CallSiteCache.cells.get(42);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(42, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBuilderType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(42, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 43; text placed between the pattern and the locale.
	 */
	private static StringBuilder appendPatternLabel(Object in0,Object in1){
		CallSiteCache linked = CallSiteCache.cells.get(43);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(43, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBuilderType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(43, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 44; appends pattern right after the opening text.
	 */
	private static StringBuilder appendPattern(Object in0,Object in1){
		CallSiteCache linked = CallSiteCache.cells.get(44);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(44, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBuilderType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(44, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 45; the innermost toString append, so its text begins the description.
	 */
	private static StringBuilder appendOpening(Object in0,Object in1){
		CallSiteCache linked = CallSiteCache.cells.get(45);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(45, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBuilderType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(45, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 46; yields the string used for the zone in toString.
	 */
	private static String timeZoneId(Object in0){
		CallSiteCache linked = CallSiteCache.cells.get(46);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(46, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(46, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(in0);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 47, (Object)void; called with the stream before readObject recompiles.
	 */
	private static void defaultReadObject(Object in0){
		CallSiteCache linked = CallSiteCache.cells.get(47);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(47, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoidType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(47, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(in0);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Shared by cells 47 and 70.
	 */
	private static MethodType objectToVoidType() {
		Class<?>[] params = new Class<?>[] {Object.class};
		return MethodType.methodType(void.class, params);
	}
	
	/**
	 * Cell 48; supplies the calendar compilePattern needs after deserialisation, apart from cell 2
	 * used by the constructor.
	 */
	private static Calendar newCalendarAfterRead(Object in0,Object in1){
		CallSiteCache linked = CallSiteCache.cells.get(48);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(48, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToCalendarType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(48, null, error);
			}
		}
		try {
			return (Calendar) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 49; decides which ParseException message parse(String) builds.
	 */
	private static boolean localeIsRoot(Object in0,Object in1){
		CallSiteCache linked = CallSiteCache.cells.get(49);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(49, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBooleanType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(49, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 50; finishes the message used when cell 49 reports true.
	 */
	private static String builderMessageRoot(Object in0){
		CallSiteCache linked = CallSiteCache.cells.get(50);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(50, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(50, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(in0);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 51; appends the regex text from cell 58 as the last part of that message.
	 */
	private static StringBuilder appendPatternRoot(Object in0,Object in1){
		CallSiteCache linked = CallSiteCache.cells.get(51);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(51, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBuilderType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(51, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 52; text following the source in the root-locale message.
	 */
	private static StringBuilder appendInputTail(Object in0,Object in1){
		CallSiteCache linked = CallSiteCache.cells.get(52);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(52, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBuilderType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(52, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 53; appends the unparsed source string.
	 */
	private static StringBuilder appendInput(Object in0,Object in1){
		CallSiteCache linked = CallSiteCache.cells.get(53);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(53, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBuilderType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(53, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 54; second fixed piece after the locale.
	 */
	private static StringBuilder appendMiddle(Object in0,Object in1){
		CallSiteCache linked = CallSiteCache.cells.get(54);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(54, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBuilderType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(54, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 55; first fixed piece after the locale.
	 */
	private static StringBuilder appendMiddle2(Object in0,Object in1){
		CallSiteCache linked = CallSiteCache.cells.get(55);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(55, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBuilderType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(55, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 56; appends the locale to the root-locale message.
	 */
	private static StringBuilder appendRootLocale(Object in0,Object in1){
		CallSiteCache linked = CallSiteCache.cells.get(56);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(56, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBuilderType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(56, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 57; opening text of the root-locale message.
	 */
	private static StringBuilder appendPrefixRoot(Object in0,Object in1){
		CallSiteCache linked = CallSiteCache.cells.get(57);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(57, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBuilderType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(57, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 58; reads parsePattern as text for that message.
	 */
	private static String patternString(Object in0){
		CallSiteCache linked = CallSiteCache.cells.get(58);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(58, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(58, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(in0);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 59; finishes the message used for every other locale.
	 */
	private static String builderMessagePlain(Object in0){
		CallSiteCache linked = CallSiteCache.cells.get(59);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(59, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(59, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(in0);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 60; appends the regex text last.
	 */
	private static StringBuilder appendPatternPlain(Object in0,Object in1){
		CallSiteCache linked = CallSiteCache.cells.get(60);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(60, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBuilderType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(60, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 61; text between the source and the regex.
	 */
	private static StringBuilder appendSpacerPlain(Object in0,Object in1){
		CallSiteCache linked = CallSiteCache.cells.get(61);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(61, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBuilderType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(61, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 62; appends the unparsed source.
	 */
	private static StringBuilder appendInputPlain(Object in0,Object in1){
		CallSiteCache linked = CallSiteCache.cells.get(62);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(62, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBuilderType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(62, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 63; opening text, and no locale appears in this variant.
	 */
	private static StringBuilder appendStartPlain(Object in0,Object in1){
		CallSiteCache linked = CallSiteCache.cells.get(63);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(63, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBuilderType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(63, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 64; parsePattern as text, linked apart from cell 58.
	 */
	private static String patternStringPlain(Object in0){
		CallSiteCache linked = CallSiteCache.cells.get(64);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(64, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(64, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(in0);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 65; reads the starting offset from the ParsePosition.
	 */
	private static int getIndex(Object in0){
		CallSiteCache linked = CallSiteCache.cells.get(65);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(65, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(65, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(in0);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 66; builds the matcher over the remaining source.
	 */
	private static Matcher matcherOf(Object in0,Object in1){
		CallSiteCache linked = CallSiteCache.cells.get(66);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(66, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToMatcherType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(66, null, error);
			}
		}
		try {
			return (Matcher) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 67, (Object,int)String; cuts the source at the offset, so match positions are relative
	 * to that offset.
	 */
	private static String substring(Object in0,int in1){
		CallSiteCache linked = CallSiteCache.cells.get(67);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(67, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToStringType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(67, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Shared by cells 67 and 72.
	 */
	private static MethodType objectIntToStringType() {
		Class<?>[] params = new Class<?>[] {Object.class,int.class};
		return MethodType.methodType(String.class, params);
	}
	
	/**
	 * Cell 68; the success test in parse(String, ParsePosition).
	 */
	private static boolean matches(Object in0){
		CallSiteCache linked = CallSiteCache.cells.get(68);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(68, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToBooleanType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(68, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(in0);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 69; a fresh calendar for each parse call.
	 */
	private static Calendar newCalendarForParse(Object in0,Object in1){
		CallSiteCache linked = CallSiteCache.cells.get(69);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(69, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToCalendarType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(69, null, error);
			}
		}
		try {
			return (Calendar) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 70; resets that calendar before any strategy writes to it.
	 */
	private static void clearCalendar(Object in0){
		CallSiteCache linked = CallSiteCache.cells.get(70);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(70, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoidType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(70, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(in0);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 71, four Object arguments and no result: strategy, this parser, the calendar and the
	 * captured text.
	 */
	private static void applyStrategy(Object in0,Object in1,Object in2,Object in3){
		CallSiteCache linked = CallSiteCache.cells.get(71);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(71, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", fourObjectsToVoidType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(71, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(in0, in1, in2, in3);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Only cell 71 uses this type.
	 */
	private static MethodType fourObjectsToVoidType() {
		Class<?>[] params = new Class<?>[] {Object.class,Object.class,Object.class,Object.class};
		return MethodType.methodType(void.class, params);
	}
	
	/**
	 * Cell 72; fetches the captured text for a group number.
	 */
	private static String matcherGroupAt(Object in0,int in1){
		CallSiteCache linked = CallSiteCache.cells.get(72);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(72, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToStringType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(72, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 73, (Object,int)void; writes the new index back to the ParsePosition.
	 */
	private static void setIndex(Object in0,int in1){
		CallSiteCache linked = CallSiteCache.cells.get(73);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(73, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToVoidType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(73, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Used only by cell 73.
	 */
	private static MethodType objectIntToVoidType() {
		Class<?>[] params = new Class<?>[] {Object.class,int.class};
		return MethodType.methodType(void.class, params);
	}
	
	/**
	 * Cell 74; the match end within the substring, added to the offset.
	 */
	private static int matcherEndOffset(Object in0){
		CallSiteCache linked = CallSiteCache.cells.get(74);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(74, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(74, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(in0);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 75; turns the filled calendar into the returned Date.
	 */
	private static Date calendarTime(Object in0){
		CallSiteCache linked = CallSiteCache.cells.get(75);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(75, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToDateType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(75, null, error);
			}
		}
		try {
			return (Date) ((CallSite) linked.get()).getTarget().invokeExact(in0);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Used only by cell 75.
	 */
	private static MethodType objectToDateType() {
		Class<?>[] params = new Class<?>[] {Object.class};
		return MethodType.methodType(Date.class, params);
	}
	
	/**
	 * Cell 76; text escapeRegex writes before the first character.
	 */
	private static StringBuilder appendRegexOpen(Object in0,Object in1){
		CallSiteCache linked = CallSiteCache.cells.get(76);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(76, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBuilderType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(76, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 77; the loop bound, evaluated again on every iteration of escapeRegex.
	 */
	private static int lengthOf(Object in0){
		CallSiteCache linked = CallSiteCache.cells.get(77);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(77, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(77, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(in0);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 78; reads the character at the loop index.
	 */
	private static char charAtIndex(Object in0,int in1){
		CallSiteCache linked = CallSiteCache.cells.get(78);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(78, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToCharType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(78, null, error);
			}
		}
		try {
			return (char) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 79; the bound checked after skipping a quote.
	 */
	private static int lengthOfEscape(Object in0){
		CallSiteCache linked = CallSiteCache.cells.get(79);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(79, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(79, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(in0);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 80; the character after a skipped quote.
	 */
	private static char charAtEscape(Object in0,int in1){
		CallSiteCache linked = CallSiteCache.cells.get(80);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(80, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToCharType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(80, null, error);
			}
		}
		try {
			return (char) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 81; the bound checked after a backslash.
	 */
	private static int lengthOfBackslash(Object in0){
		CallSiteCache linked = CallSiteCache.cells.get(81);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(81, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(81, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(in0);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 82; writes the backslash itself when another character follows it.
	 */
	private static StringBuilder appendEscapedChar(Object in0,char in1){
		CallSiteCache linked = CallSiteCache.cells.get(82);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(82, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectCharToBuilderType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(82, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 83; the character following a backslash.
	 */
	private static char charAtAfterBackslash(Object in0,int in1){
		CallSiteCache linked = CallSiteCache.cells.get(83);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(83, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToCharType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(83, null, error);
			}
		}
		try {
			return (char) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 84; extra text written before an E that follows a backslash.
	 */
	private static StringBuilder appendRegexEscape(Object in0,Object in1){
		CallSiteCache linked = CallSiteCache.cells.get(84);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(84, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBuilderType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(84, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 85; the append every loop iteration ends with, unless a trailing quote returned early.
	 */
	private static StringBuilder appendRegexChar(Object in0,char in1){
		CallSiteCache linked = CallSiteCache.cells.get(85);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(85, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectCharToBuilderType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(85, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 86; text written after the last character.
	 */
	private static StringBuilder appendRegexClose(Object in0,Object in1){
		CallSiteCache linked = CallSiteCache.cells.get(86);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(86, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToBuilderType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(86, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 87, (Object,int,int,Object)Map; receives calendar, field, style 0 and locale from
	 * getDisplayNames and returns a raw Map.
	 */
	private static Map displayNames(Object in0,int in1,int in2,Object in3){
		CallSiteCache linked = CallSiteCache.cells.get(87);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(87, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectIntIntObjectToMapType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(87, null, error);
			}
		}
		try {
			return (Map) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1, in2, in3);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Only cell 87 uses this type.
	 */
	private static MethodType objectIntIntObjectToMapType() {
		Class<?>[] params = new Class<?>[] {Object.class,int.class,int.class,Object.class};
		return MethodType.methodType(Map.class, params);
	}
	
	/**
	 * Cell 88; the test behind isNextNumeric.
	 */
	private static boolean isNumericStrategy(Object in0){
		CallSiteCache linked = CallSiteCache.cells.get(88);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(88, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToBooleanType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(88, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(in0);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 89; the length of currentToken for getCurrentTokenLength.
	 */
	private static int lengthOfToken(Object in0){
		CallSiteCache linked = CallSiteCache.cells.get(89);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(89, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(89, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(in0);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 90; its only caller, getStrategy, passes index 0.
	 */
	private static char firstCharOf(Object in0,int in1){
		CallSiteCache linked = CallSiteCache.cells.get(90);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(90, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToCharType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(90, null, error);
			}
		}
		try {
			return (char) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 91; the length compared with 2 for quoted tokens.
	 */
	private static int lengthOfLiteral(Object in0){
		CallSiteCache linked = CallSiteCache.cells.get(91);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(91, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(91, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(in0);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 92, (Object,int,int)String; extracts the inside of a quoted token.
	 */
	private static String substringRange(Object in0,int in1,int in2){
		CallSiteCache linked = CallSiteCache.cells.get(92);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(92, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectIntIntToStringType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(92, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(in0, in1, in2);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Only cell 92 uses this type.
	 */
	private static MethodType objectIntIntToStringType() {
		Class<?>[] params = new Class<?>[] {Object.class,int.class,int.class};
		return MethodType.methodType(String.class, params);
	}
	
	/**
	 * Cell 93; the length used to find where the quoted text ends.
	 */
	private static int lengthOfQuoted(Object in0){
		CallSiteCache linked = CallSiteCache.cells.get(93);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(93, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(93, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(in0);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 94; the month token length, compared with 3.
	 */
	private static int lengthOfMonthToken(Object in0){
		CallSiteCache linked = CallSiteCache.cells.get(94);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(94, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(94, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(in0);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Cell 95, the last cell; the year token length, compared with 2.
	 */
	private static int lengthOfYearToken(Object in0){
		CallSiteCache linked = CallSiteCache.cells.get(95);
		if (linked == null) {
			try {
				linked = CallSiteCache.store(95, CallSiteCache.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.store(95, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(in0);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}
	
	/**
	 * Process-wide record of link results. Each of the 96 cells belongs to exactly one helper in
	 * this class: cell 1 to the bootstrap handle, every other cell to one call-site wrapper. Every
	 * store call passes either a value with a null error or a null value with an error.
	 */
	private static final class CallSiteCache {
		/**
		 * Sized 96 to cover cells 0 to 95, so a new wrapper needs a fresh index and a larger
		 * array.
		 */
		static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(96);
		final Object value;
		final LinkageError error;

		CallSiteCache(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet fills only an empty cell, so the first stored result wins and later stores
		 * are ignored; reading the cell back hands that winner to every racing caller.
		 */
		static CallSiteCache store(final int cell, final Object value, final LinkageError error) {
			cells.compareAndSet(cell, null, new CallSiteCache(value, error));
			return cells.get(cell);
		}

		/**
		 * A cached failure is thrown again on every call, so a call site that failed to link is
		 * never retried.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Runs the bootstrap with lookup, name, type and descriptor, and accepts only a CallSite
		 * whose target type equals the requested type in args[2]. Errors pass through, including
		 * the BootstrapMethodError raised by bootstrap; any other throwable is wrapped in a
		 * BootstrapMethodError, which the wrappers catch as a LinkageError.
		 */
		static Object createCallSite(final MethodHandle bootstrap, Object... args) {
			try {
				Object ret = bootstrap.invokeWithArguments(args);
			    if (!(ret instanceof CallSite)) throw new ClassCastException();
			    final CallSite callSite = (CallSite)ret;
			    if (!callSite.getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
			    return ret;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}
		
		/**
		 * Handles a bootstrap that yields a constant. It requires at least two parameters, with a
		 * Lookup first. It then passes the result through an identity handle for the class in
		 * args[2].
		 */
		static Object createConstant(final MethodHandle bootstrap, Object... args) {
			try {
				 MethodHandle mh = bootstrap;
				    if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
				        throw new BootstrapMethodError();
				    }
				 return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}
		
		/**
		 * Maps a reflective failure to the nearest LinkageError: a LinkageError cause is returned
		 * as is; otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException
		 * get their matching errors and anything else becomes an IncompatibleClassChangeError,
		 * with the original cause, or the exception itself, attached.
		 */
		static LinkageError toLinkageError(final ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError)e.getCause();
			}
			LinkageError e2 = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) e2 = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException) e2 = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException) e2 = new NoSuchFieldError(e.getMessage());
			e2.initCause(e.getCause() == null ? e : e.getCause());
			return e2;
		}
		
		/**
		 * Throws t unchanged, checked or not, by casting it to an inferred unchecked type; the
		 * RuntimeException return type only lets callers write throw rethrow(t), and the method
		 * never returns normally.
		 */
		static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
			throw (T)t;
		}
	}
}
