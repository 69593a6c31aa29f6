package gnu.trove.a;

import java.util.Map;

/**
 * An entry of an int to byte map, handed out by {@link bM}; setting its value
 * puts it into the map.
 */
class bN implements Map.Entry {

    private Byte d;
    final Integer b;

    final bM c;

    bN(bM iterator, Byte v, Integer k) {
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
        d = (Byte) object;
        return c.a.map.a(b, d);
    }

    @Override public Object getValue() {
        return d;
    }

    @Override public Object getKey() {
        return b;
    }
}
