/*
 * Yields map values by scanning slots downward from the starting index, skipping slots whose key
 * is either marker object. The size captured at construction must match the map's size at every
 * step, so a change made outside remove raises ConcurrentModificationException.
 */
package gnu.trove.f.b;

import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

/**
 * Iterator over the values of an {@link iQ}.
 */
class iS implements gnu.trove.d.aa {

    protected gnu.trove.c.a.H a;

    protected int b;

    protected int c;

    final iQ d;

    iS(iQ owner) {
        this.d = owner;
        this.a = owner.b;
        this.b = a.size();
        this.c = a.d();
    }

    @Override
    public boolean hasNext() {
        return c() >= 0;
    }

    @Override
    public long a() {
        b();
        return d.b.b[c];
    }

    @Override
    public void remove() {
        if (b != a.size()) {
            throw new ConcurrentModificationException();
        }
        try {
            a.h();
            d.b.e_(c);
        } finally {
            a.a(false);
        }
        // Lowering the expected size by the one removed entry keeps the next check passing.
        b--;
    }

    protected final void b() {
        c = c();
        if (c < 0) {
            throw new NoSuchElementException();
        }
    }

    protected final int c() {
        if (b != a.size()) {
            throw new ConcurrentModificationException();
        }
        Object[] keys = d.b.d;
        int i = c;
        while (i-- > 0 && (keys[i] == gnu.trove.c.a.aa.p_2 || keys[i] == gnu.trove.c.a.aa.e)) {
        }
        return i;
    }
}
