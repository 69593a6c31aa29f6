package gnu.trove.a;

import gnu.trove.charshort.IntByteEntrySet;
import java.util.Iterator;
import java.util.Map;

/**
 * Iterator over the entries of {@link IntByteEntrySet}; the map's "no entry"
 * key and value are handed out as null.
 */
public class bM implements Iterator {

    private final gnu.trove.d.L b;
    final IntByteEntrySet a;

    public bM(IntByteEntrySet set) {
        a = set;
        b = set.map.b.g();
    }

    @Override
    public Map.Entry<Integer, Byte> next() {
        b.c();
        int k = b.a();
        Integer key = k == a.map.b.a() ? null : a.map.a(k);
        byte v = b.cw_();
        Byte value = v == a.map.b.b() ? null : a.map.a(v);
        return new bN(this, value, key);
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
