package gnu.trove.i.a;

import gnu.trove.c.a.J;
import gnu.trove.c.a.W;

/**
 * Iterator over the longs of a {@link v}.
 */
class w extends J implements gnu.trove.d.aa {

    private final W e;

    final v d;

    w(v referer, W hash) {
        super(hash);
        d = referer;
        e = hash;
    }

    @Override
    public long a() {
        b();
        return e.b[c];
    }
}
