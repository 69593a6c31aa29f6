/*
 * Walks the map's slots using the iteration logic of `gnu.trove.c.a.J`. `a(index)` gives the key
 * of an occupied slot (state 1) and null for any other slot.
 */
package gnu.trove.f.b;

import java.util.Iterator;

class al extends gnu.trove.c.a.J implements Iterator {
    protected final ac e;

    public al(aj hash, ac h) {
        super(h);
        f = hash;
        e = h;
    }

    final aj f;

    protected Object a(int index) {
        byte[] states = f.b.q_2;
        Object current;

        current = e.u[index];
        if (states[index] != 1) {
            current = null;
        }
        return current;

    }

    @Override
    public Object next() {
        // `b()` advances to the next slot and leaves its index in `c`, which is then used to read
        // the key.
        b();
        return e.u[c];
    }
}
