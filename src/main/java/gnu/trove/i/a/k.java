package gnu.trove.i.a;

import gnu.trove.c.a.D;
import gnu.trove.c.a.J;
import gnu.trove.d.H;

class k extends J implements H {

    private final D e;
    final j        d;

    public k(j referer, D c) {
        super(c);

        d = referer;
        e = c;
    }


    @Override
    public float a() {
        b();

        return e.b[c];
    }
}
