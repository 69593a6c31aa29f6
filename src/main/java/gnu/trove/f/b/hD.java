package gnu.trove.f.b;

import gnu.trove.c.a.J;
import gnu.trove.iterator.TLongIterator;

/**
 * Iterator over the keys of an {@link hz}.
 */
class hD extends J implements TLongIterator {

    final hC d;
    private final hz e;

    hD(hC view, hz map) {
        super(map);
        this.d = view;
        this.e = map;
    }

    @Override
    public long next() {
        b();
        return e.b[c];
    }
}
