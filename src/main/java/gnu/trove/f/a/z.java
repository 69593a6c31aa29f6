package gnu.trove.f.a;

import gnu.trove.c.a.aa;
import gnu.trove.iterator.TDoubleIterator;

import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

/**
 * Iterator for the values of a {@link x}, walking the slots from the last one down.
 */
class z implements TDoubleIterator {

    final x d;

    /** the number of entries the iterator expects in the map */
    protected int b;

    /** the index of the current slot */
    protected int c;

    z(x owner) {
        d = owner;
        b = d.map.size();
        c = d.map.d();
    }

    @Override
    public boolean hasNext() {
        return a() >= 0;
    }

    @Override
    public double next() {
        if ((c = a()) < 0) {
            throw new NoSuchElementException();
        }
        return d.map.s[c];
    }

    @Override
    public void remove() {
        if (b != d.map.size()) {
            throw new ConcurrentModificationException();
        }
        try {
            d.map.h();
            d.map.e_(c);
        } finally {
            d.map.a(false);
        }
        b--;
    }

    /**
     * @return the index of the next occupied slot below the current one, or -1 if none is left.
     */
    private int a() {
        if (b != d.map.size()) {
            throw new ConcurrentModificationException();
        }
        final Object[] keys = d.map.d;
        int i = c;
        while (i-- > 0 && (keys[i] == aa.p_2 || keys[i] == aa.e)) {
        }
        return i;
    }
}
