/*
 * Checks that two distinct StringBuilders holding "mm", each paired with 2, give CountedValues
 * with equal hash codes.
 */
package org.ralrazo.format;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CountedValueTest {

    @Test
    public void buildersWithEqualTextHashAlike() {
        assertEquals(new CountedValue(new StringBuilder("mm"), 2).hashCode(),
                new CountedValue(new StringBuilder("mm"), 2).hashCode());
    }
}
