package gnu.trove.i.a;

import gnu.trove.d.Q;

/**
 * Iterator over the elements of a {@link q} in the order they were added.
 */
class s<E> extends gnu.trove.d.a.a<E> {

    final q<E> e;

    /** the iterator over the order of the slots */
    final Q f;

    /** the slot of the element last returned */
    int g;

    s(q<E> owner, q<E> hash) {
        super(hash);
        this.e = owner;
        this.f = owner.orderTracker.b();
    }

    @Override
    public E next() {
        // g keeps this slot so that remove can act on it after f has moved on.
        g = f.a();
        return a(g);
    }

    @Override
    public boolean hasNext() {
        return f.hasNext();
    }

    @Override
    public void remove() {
        f.remove();
        // e.a(false) sits in finally, so it runs even when e.h or e.e_ throws.
        try {
            e.h();
            e.e_(g);
        } finally {
            e.a(false);
        }
    }
}
