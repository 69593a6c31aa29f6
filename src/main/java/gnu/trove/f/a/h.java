package gnu.trove.f.a;

import gnu.trove.c.a.aa;
import gnu.trove.iterator.TByteIterator;

import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

/**
 * Iterator for the values of a {@link f}, walking the slots from the last one down.
 */
class h implements TByteIterator {

    final f d;

    /** the number of entries the iterator expects in the map */
    protected int b;

    /** the index of the current slot */
    protected int c;

    h(f owner) {
        d = owner;
        b = d.b.size();
        c = d.b.d();
    }

    @Override
    public boolean hasNext() {
        return a() >= 0;
    }

    @Override
    public byte next() {
        if ((c = a()) < 0) {
            throw new NoSuchElementException();
        }
        return d.b.s[c];
    }

    @Override
    public void remove() {
        if (b != d.b.size()) {
            throw new ConcurrentModificationException();
        }
        try {
            d.b.h();
            d.b.e_(c);
        } finally {
            d.b.a(false);
        }
        b--;
    }

    /**
     * @return the index of the next occupied slot below the current one, or -1 if none is left.
     */
    private int a() {
        if (b != d.b.size()) {
            throw new ConcurrentModificationException();
        }
        final Object[] keys = d.b.d;
        int i = c;
        while (i-- > 0 && (keys[i] == aa.p_2 || keys[i] == aa.e)) {
        }
        return i;
    }
}
