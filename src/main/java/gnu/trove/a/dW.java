package gnu.trove.a;

import gnu.trove.charshort.dV;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Iterator over the entries of {@link dV}; the map's "no entry" key and value
 * are handed out as null.
 */
public class dW implements Iterator<Map.Entry<Short, Integer>> {

    private final gnu.trove.d.aq b;
    final dV a;

    public dW(dV set) {
        a = set;
        b = set.a.b.g();
    }

    @Override
    public Map.Entry<Short, Integer> next() {
        b.c();
        short k = b.a();
        // A real key equal to the no-entry marker also comes out as null.
        Short key = k == a.a.b.a() ? null : Short.valueOf(k);
        int v = b.ea_();
        Integer value = v == a.a.b.b() ? null : Integer.valueOf(v);
        // The entry is an immutable snapshot; its setValue throws, so changes must go through the
        // map.
        return new AbstractMap.SimpleImmutableEntry<>(key, value);
    }

    @Override
    public boolean hasNext() {
        return b.hasNext();
    }

    @Override
    public void remove() {
        b.remove();
    }
}
