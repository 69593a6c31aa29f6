package gnu.trove.a;

import gnu.trove.charshort.s;
import java.util.Map;

/**
 * An entry of a byte to int map, handed out by {@link s}; setting its value
 * puts it into the map.
 */
public class t implements Map.Entry {

    private Integer d;
    final Byte b;

    final s c;

    public t(s iterator, Integer v, Byte k) {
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
        d = (Integer) object;
        return c.a.map.putValue(b, d);
    }

    @Override public Object getValue() {
        return d;
    }

    @Override public Object getKey() {
        return b;
    }
}
