package gnu.trove.f.b;

import gnu.trove.c.a.J;
import gnu.trove.set.hash.v;
import gnu.trove.d.y;

/**
 * a() calls the inherited b() first, then returns the double in e.b at the inherited index c.
 */
class dh
extends J
implements y {
    private final v e;
    final dg d;

    public dh(dg outer, v array) {
        super(array);
        this.d = outer;
        this.e = array;
    }

    @Override
    public double a() {
        this.b();
        return this.e.b[this.c];
    }

}
