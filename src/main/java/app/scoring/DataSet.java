package app.scoring;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

/**
 * A table layout built from its sizes: data[0] holds the column widths,
 * data[1] the row heights. A size of 1 or more is in pixels, one between 0
 * and 1 is that part of the space left after the fixed and preferred sizes,
 * -1 fills what is left after that (shared evenly) and -2 takes the largest
 * preferred size of the components lying in that column or row alone.
 *
 * Each component takes the cells of its {@link Scoreline}: leftStart..leftEnd
 * are its columns, rightStart..rightEnd its rows, leftKind and rightKind its
 * horizontal and vertical alignment (0 left/top, 1 center, 2 full, 3 right/bottom).
 * A component added with a text gets the Scoreline that the text describes,
 * one added without either the first cell.
 */
public class DataSet implements LayoutManager2 {

    /**
     * FILL and PREFERRED are compared with ==, so only exactly -1 and -2 take these meanings; 0
     * and any other negative size get 0 pixels.
     */
    static final double FILL = -1;
    static final double PREFERRED = -2;

    protected double[] columns;
    protected double[] rows;
    protected final Map<Component, Scoreline> entries = new HashMap<>();

    /**
     * The arrays are copied, so later changes to data do not reach the layout; data needs at least
     * two arrays.
     */
    public DataSet(double[][] data) {
        columns = data[0].clone();
        rows = data[1].clone();
    }

    /**
     * Hands back the stored Scoreline itself, so changing its fields moves the component at the
     * next layout.
     */
    public Scoreline getConstraints(Component component) {
        return entries.get(component);
    }

    public void setConstraints(Component component, Scoreline entry) {
        entries.put(component, entry);
    }

    /**
     * A copy: writing into it does not change the layout.
     */
    public double[] getColumn() {
        return columns.clone();
    }

    public int getNumColumn() {
        return columns.length;
    }

    public int getNumRow() {
        return rows.length;
    }

    /**
     * The new size takes effect at the next layout; nothing is laid out here.
     */
    public void setColumn(int i, double size) {
        columns[i] = size;
    }

    public void setRow(int i, double size) {
        rows[i] = size;
    }

    /** Puts a row of the given size before row i; the components from row i on move down one row. */
    public void insertRow(int i, double size) {
        // i may run from 0 to rows.length (append); outside that the copies throw. A component
        // spanning row i grows, e.g. rows 1..3 become 1..4 when inserting at 2.
        double[] grown = new double[rows.length + 1];
        System.arraycopy(rows, 0, grown, 0, i);
        grown[i] = size;
        System.arraycopy(rows, i, grown, i + 1, rows.length - i);
        rows = grown;
        for (Scoreline entry : entries.values()) {
            if (entry.rightStart >= i) {
                entry.rightStart++;
            }
            if (entry.rightEnd >= i) {
                entry.rightEnd++;
            }
        }
    }

    /** Takes row i away; the components below it move up one row. */
    public void deleteRow(int i) {
        // i must be a valid row. A component lying only in row i keeps index i and so lands in the
        // next row; a span over i shrinks, e.g. rows 1..3 become 1..2 when deleting 2.
        double[] shrunk = new double[rows.length - 1];
        System.arraycopy(rows, 0, shrunk, 0, i);
        System.arraycopy(rows, i + 1, shrunk, i, rows.length - i - 1);
        rows = shrunk;
        for (Scoreline entry : entries.values()) {
            if (entry.rightStart > i) {
                entry.rightStart--;
            }
            if (entry.rightEnd > i) {
                entry.rightEnd--;
            }
        }
    }

    @Override
    public void addLayoutComponent(Component component, Object constraints) {
        // A Scoreline is stored as given, not copied; a string is parsed into a new one; null or
        // anything else takes the first cell.
        if (constraints instanceof Scoreline) {
            entries.put(component, (Scoreline) constraints);
        } else if (constraints instanceof String) {
            entries.put(component, new Scoreline((String) constraints));
        } else {
            entries.put(component, new Scoreline());
        }
    }

    @Override
    public void addLayoutComponent(String name, Component component) {
        // The name is used as the constraint string.
        addLayoutComponent(component, name);
    }

    @Override
    public void removeLayoutComponent(Component component) {
        entries.remove(component);
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return layoutSize(parent, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return layoutSize(parent, false);
    }

    @Override
    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    /**
     * Nothing is cached: every layout and size query recomputes all sizes, so there is nothing to
     * clear.
     */
    @Override
    public void invalidateLayout(Container target) {
    }

    @Override
    public void layoutContainer(Container parent) {
        // Holding the tree lock keeps the component list steady while the bounds are set.
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            int[] x = offsets(sizes(columns, parent.getWidth() - insets.left - insets.right, true, parent));
            int[] y = offsets(sizes(rows, parent.getHeight() - insets.top - insets.bottom, false, parent));
            for (Component component : parent.getComponents()) {
                Scoreline entry = entries.get(component);
                // Components with no entry keep whatever bounds they already have.
                if (entry == null) {
                    continue;
                }
                // Indices are clamped into the table and an end before the start counts as the
                // start, so wrong spans do not throw; the table needs at least one column and one
                // row.
                int c1 = clamp(entry.leftStart, columns.length);
                int c2 = clamp(Math.max(entry.leftEnd, entry.leftStart), columns.length);
                int r1 = clamp(entry.rightStart, rows.length);
                int r2 = clamp(Math.max(entry.rightEnd, entry.rightStart), rows.length);
                Dimension preferred = component.getPreferredSize();
                int[] h = place(x[c1], x[c2 + 1] - x[c1], preferred.width, entry.leftKind);
                int[] v = place(y[r1], y[r2 + 1] - y[r1], preferred.height, entry.rightKind);
                component.setBounds(insets.left + h[0], insets.top + v[0], h[1], v[1]);
            }
        }
    }

    private static int clamp(int index, int count) {
        return Math.max(0, Math.min(index, count - 1));
    }

    /** Position and extent of a component in a cell span of the given start and extent. */
    private static int[] place(int start, int cell, int preferred, int kind) {
        // A component never exceeds its cell span. Kind 2 and any unknown kind fill the span;
        // centering rounds down, e.g. span 11, extent 4 gives offset 3.
        int extent = Math.min(preferred, cell);
        switch (kind) {
            case 0:
                return new int[] {start, extent};
            case 1:
                return new int[] {start + ((cell - extent) >> 1), extent};
            case 3:
                return new int[] {start + cell - extent, extent};
            default:
                return new int[] {start, cell};
        }
    }

    /**
     * Returns one more entry than sizes: offsets {0,10,30} for sizes {10,20}, so the extent of
     * cells a..b is offsets[b+1] - offsets[a].
     */
    private static int[] offsets(int[] sizes) {
        int[] offsets = new int[sizes.length + 1];
        for (int i = 0; i < sizes.length; i++) {
            offsets[i + 1] = offsets[i] + sizes[i];
        }
        return offsets;
    }

    /** The largest preferred (or minimum) size of the components lying in column or row i alone. */
    private int componentSize(int i, boolean horizontal, boolean preferred, Container parent) {
        // Components spanning several columns or rows count for none; indices are not clamped
        // here, so an out-of-range one counts nowhere.
        int size = 0;
        for (Component component : parent.getComponents()) {
            Scoreline entry = entries.get(component);
            if (entry == null) {
                continue;
            }
            int start = horizontal ? entry.leftStart : entry.rightStart;
            int end = Math.max(start, horizontal ? entry.leftEnd : entry.rightEnd);
            if (start == i && end == i) {
                Dimension d = preferred ? component.getPreferredSize() : component.getMinimumSize();
                size = Math.max(size, horizontal ? d.width : d.height);
            }
        }
        return size;
    }

    /**
     * The order matters: fixed and preferred sizes first, then fractions of what is left, then
     * FILL shares the rest. With 300 available and {100, 0.5, -1, -1}: 200 left, 100 for 0.5, then
     * 50 per fill.
     */
    private int[] sizes(double[] spec, int available, boolean horizontal, Container parent) {
        int[] sizes = new int[spec.length];
        int left = available;
        for (int i = 0; i < spec.length; i++) {
            if (spec[i] >= 1.0) {
                sizes[i] = (int) (spec[i] + 0.5);
            } else if (spec[i] == PREFERRED) {
                sizes[i] = componentSize(i, horizontal, true, parent);
            }
            left -= sizes[i];
        }
        // Fixed sizes may exceed the space; they keep their size and the others then get 0.
        left = Math.max(left, 0);
        int relative = 0;
        int fills = 0;
        for (int i = 0; i < spec.length; i++) {
            if (spec[i] > 0.0 && spec[i] < 1.0) {
                sizes[i] = (int) (spec[i] * left + 0.5);
                relative += sizes[i];
            } else if (spec[i] == FILL) {
                fills++;
            }
        }
        left = Math.max(left - relative, 0);
        for (int i = 0; i < spec.length && fills > 0; i++) {
            if (spec[i] == FILL) {
                // The last fill takes the remainder: 101 for two fills gives 50, then 51.
                sizes[i] = left / fills;
                left -= sizes[i];
                fills--;
            }
        }
        return sizes;
    }

    /** The size the columns or rows need to show their components at the preferred (or minimum) size. */
    private int total(double[] spec, boolean horizontal, boolean preferred, Container parent) {
        // PREFERRED columns always use the preferred size, even for the minimum layout size.
        int fixed = 0;
        double part = 0.0;
        double needed = 0.0;
        int fill = 0;
        for (int i = 0; i < spec.length; i++) {
            if (spec[i] >= 1.0) {
                fixed += (int) (spec[i] + 0.5);
            } else if (spec[i] == PREFERRED) {
                fixed += componentSize(i, horizontal, true, parent);
            } else if (spec[i] > 0.0 && spec[i] < 1.0) {
                part += spec[i];
                // A fraction column must hold its component: 50 pixels at 0.25 needs 200 to share.
                needed = Math.max(needed, componentSize(i, horizontal, preferred, parent) / spec[i]);
            } else if (spec[i] == FILL) {
                fill += componentSize(i, horizontal, preferred, parent);
            }
        }
        if (fill > 0) {
            // Fills take what the fractions leave: parts of 0.5 and fills of 40 need 80; with
            // parts of 1 or more the fills are just added.
            needed = part < 1.0 ? Math.max(needed, fill / (1.0 - part)) : needed + fill;
        }
        return fixed + (int) Math.ceil(needed);
    }

    private Dimension layoutSize(Container parent, boolean preferred) {
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            return new Dimension(
                    total(columns, true, preferred, parent) + insets.left + insets.right,
                    total(rows, false, preferred, parent) + insets.top + insets.bottom);
        }
    }
}
