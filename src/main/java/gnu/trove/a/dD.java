package gnu.trove.a;

import gnu.trove.charshort.EntryIterator19;
import java.util.Map;

/**
 * An entry of an object to short map, handed out by {@link EntryIterator19};
 * setting its value puts it into the map.
 */
public class dD implements Map.Entry {

    private Short d;
    final Object b;

    final EntryIterator19 c;

    public dD(EntryIterator19 iterator, Short v, Object k) {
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
        d = (Short) object;
        return c.view.map.a(b, d);
    }

    @Override public Object getValue() {
        return d;
    }

    @Override public Object getKey() {
        return b;
    }
}
