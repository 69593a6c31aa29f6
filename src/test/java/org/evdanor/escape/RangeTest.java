/*
 * Checks that Range.between puts the bounds in order, so between(5, 1) has lower 1 and upper 5.
 * The range uses natural order, contains 3 and does not contain 7.
 */
package org.evdanor.escape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RangeTest {

    @Test
    public void betweenOrdersItsBoundsByNaturalOrder() {
        final Range<Integer> range = Range.between(5, 1);
        assertEquals(Integer.valueOf(1), range.getLower());
        assertEquals(Integer.valueOf(5), range.getUpper());
        assertTrue(range.usesNaturalOrder());
        assertTrue(range.contains(3));
        assertFalse(range.contains(7));
    }
}
