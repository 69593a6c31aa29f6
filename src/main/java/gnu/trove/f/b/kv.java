package gnu.trove.f.b;

import gnu.trove.c.a.J;
import gnu.trove.c.a.ab;
import gnu.trove.d.ar;

/**
 * Iterator over the values of a {@link kp}.
 */
class kv extends J implements ar {

    final kp d;

    kv(kp map, ab hash) {
        super(hash);
        this.d = map;
    }

    @Override
    public short a() {
        b();
        return d.v[c];
    }
}
