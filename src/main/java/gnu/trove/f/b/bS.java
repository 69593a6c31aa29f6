package gnu.trove.f.b;

import java.util.Map;

/**
 * An entry of a {@link bQ}: its key and value, and the slot they stand in;
 * setting the value writes it through to the map.
 */
final class bS implements Map.Entry<Object, Object> {

    final bQ d;
    private final Object a;
    private Object b;
    private final int c;

    bS(bQ map, Object key, Object value, int index) {
        this.d = map;
        this.a = key;
        this.b = value;
        this.c = index;
    }

    @Override
    public Object getKey() {
        return a;
    }

    @Override
    public Object getValue() {
        return b;
    }

    @Override
    public Object setValue(Object value) {
        Object previous = b;
        // The value goes to the map's slot c as well as to this entry, so the write reaches the
        // right key only while that slot still holds it.
        d.s[c] = value;
        b = value;
        return previous;
    }
}
