/*
 * Lays out two children with a DataSet of two columns and two rows, first at preferred size and
 * then at 200x100. The preferred size is 50 + 40 = 90 wide and 20 + 10 = 30 high.
 */
package app.scoring;

import static org.junit.Assert.assertEquals;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;

import org.junit.Test;

public class DataSetTest {

    private static Container child(int width, int height) {
        Container c = new Container();
        c.setPreferredSize(new Dimension(width, height));
        return c;
    }

    @Test
    public void laysOutFixedPreferredAndFillCells() {
        Container parent = new Container();
        parent.setLayout(new DataSet(new double[][] {{50, -1}, {-2, -1}}));
        Container full = child(30, 20);
        Container centered = child(40, 10);
        parent.add(full, new Scoreline(0, 0, 0, 0, 2, 2));
        parent.add(centered, new Scoreline(1, 1, 1, 1, 1, 0));
        assertEquals(new Dimension(90, 30), parent.getPreferredSize());
        parent.setSize(200, 100);
        parent.doLayout();
        assertEquals(new Rectangle(0, 0, 50, 20), full.getBounds());
        // Column 1 has 200 - 50 = 150 across, so the child sits at 50 + (150 - 40) / 2 = 105, at
        // the top of row 1.
        assertEquals(new Rectangle(105, 20, 40, 10), centered.getBounds());
    }
}
