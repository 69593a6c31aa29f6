package org.calnodor.matchers;

/**
 * Matches characters of a char array at a position.
 */
public abstract class Matcher2 {

    /**
     * Returns how many characters match at {@code pos}, 0 for none, looking no further than {@code end}.
     */
    public abstract int match(char[] text, int pos, int start, int end);
}
