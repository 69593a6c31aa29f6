/*
 * a() calls the inherited b(), then returns the double at index c of the b array in the v given to
 * the constructor.
 */
package gnu.trove.i.a;

import gnu.trove.c.a.J;

class i extends J implements gnu.trove.d.y {

    private final gnu.trove.c.a.v e;
    final h                d;

    public i(h referer, gnu.trove.c.a.v h) {
        super(h);

        d = referer;
        e = h;
    }


    @Override
    public double a() {
        b();

        return e.b[c];
    }
}
