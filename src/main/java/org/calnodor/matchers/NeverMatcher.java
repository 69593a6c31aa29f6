/*
 * Reports a match length of zero for every position and every input.
 */
package org.calnodor.matchers;

final class NeverMatcher extends Matcher2 {
    
    @Override
    public int match(final char[] text, final int pos, final int start, final int end) {
        return 0;
    }
}
