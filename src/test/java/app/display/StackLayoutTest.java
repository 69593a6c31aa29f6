/*
 * Checks that a horizontal StackLayout built with BOTTOM stores the same alignment value as one
 * built with RIGHT.
 */
package app.display;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StackLayoutTest {

    @Test
    public void horizontalBottomAlignsLikeRightNotTop() {
        StackLayout bottom = new StackLayout(StackLayout.HORIZONTAL, StackLayout.BOTTOM, 5);
        StackLayout right = new StackLayout(StackLayout.HORIZONTAL, StackLayout.RIGHT, 5);

        // Only the alignment fields are compared; both layouts share the gap of 5.
        assertEquals(right.alignment, bottom.alignment);
    }
}
