/*
 * Checks that a negated CharRange iterates the chars it matches, in ascending order.
 */
package org.evdanor.escape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Iterator;

import org.junit.Test;

public class CharRangeTest {

    @Test
    public void negatedRangeIteratesTheCharsItMatches() {
        final Iterator<Character> chars = CharRange.ofNegatedRange((char) 1, (char) 0xFFFD).iterator();
        // Excluding 1 through 0xFFFD leaves exactly 0, 0xFFFE and 0xFFFF, and nothing comes after
        // them.
        assertEquals(Character.valueOf((char) 0), chars.next());
        assertEquals(Character.valueOf((char) 0xFFFE), chars.next());
        assertEquals(Character.valueOf((char) 0xFFFF), chars.next());
        assertFalse(chars.hasNext());
    }
}
