package gnu.trove.i.a;

import gnu.trove.c.a.J;
import gnu.trove.c.a.ag;

/**
 * Iterator over the shorts of an {@link x}.
 */
class y extends J implements gnu.trove.d.ar {

    private final ag e;

    final x d;

    y(x referer, ag hash) {
        super(hash);
        d = referer;
        e = hash;
    }

    @Override
    public short a() {
        b();
        return e.b[c];
    }
}
