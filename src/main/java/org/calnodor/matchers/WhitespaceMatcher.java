/*
 * Matches one character whose code is 32 (space) or lower; at end it returns 0.
 */
package org.calnodor.matchers;

final class WhitespaceMatcher extends Matcher2 {

    @Override
    public int match(final char[] text, final int pos, final int start, final int end) {
        return pos < end && text[pos] <= 32 ? 1 : 0;
    }
}
