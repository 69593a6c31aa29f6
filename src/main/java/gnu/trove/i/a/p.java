package gnu.trove.i.a;

import gnu.trove.visit.o;
import gnu.trove.c.a.J;
import gnu.trove.set.hash.O;

/**
 * Iterator over the ints of an {@link o}.
 */
public class p extends J implements gnu.trove.d.Q {

    private final O e;

    final o d;

    public p(o referer, O hash) {
        super(hash);
        d = referer;
        e = hash;
    }

    @Override
    public int a() {
        b();
        return e.b[c];
    }
}
