package gnu.trove.a;

import gnu.trove.charshort.bQ;
import java.util.Map;

/**
 * An entry of an int to char map, handed out by {@link bQ}; setting its value
 * puts it into the map.
 */
public class bR implements Map.Entry {

    private Character d;
    final Integer b;

    final bQ c;

    public bR(bQ iterator, Character v, Integer k) {
        c = iterator;
        b = k;
        d = v;
    }

    public boolean equals(final Object o) {
        return o instanceof Map.Entry &&
            java.util.Objects.equals(((Map.Entry)o).getKey(), b) &&
            java.util.Objects.equals(((Map.Entry)o).getValue(), d);
    }

    public int hashCode() {
        return b.hashCode() + d.hashCode();
    }

    @Override public Object setValue(final Object object) {
        d = (Character) object;
        return c.owner.a.a(b, d);
    }

    @Override public Object getValue() {
        return d;
    }

    @Override public Object getKey() {
        return b;
    }
}
