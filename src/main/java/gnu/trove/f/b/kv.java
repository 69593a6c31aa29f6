/*
 * Each next() or a() call first runs the inherited b(), then returns d.v at cursor c; the hash
 * given to J may differ from d.
 */
package gnu.trove.f.b;

import gnu.trove.c.a.J;
import gnu.trove.c.a.ab;
import gnu.trove.d.ar;

/**
 * Iterator over the values of a {@link kp}.
 */
public class kv extends J implements ar, gnu.trove.iterator.TShortIterator {

    final kp d;

    public kv(kp map, ab hash) {
        super(hash);
        this.d = map;
    }

    @Override
    public short next() {
        return a();
    }

    @Override
    public short a() {
        b();
        return d.v[c];
    }
}
