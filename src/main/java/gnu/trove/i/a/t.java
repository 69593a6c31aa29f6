package gnu.trove.i.a;

import gnu.trove.g.aj;

/**
 * Hands the element in each slot it is given to a procedure over the elements of a {@link q}.
 */
class t<E> implements gnu.trove.g.R {

    final q<E> c;

    final Object[] a;

    final aj<? super E> b;

    t(q<E> owner, Object[] set, aj<? super E> procedure) {
        this.c = owner;
        this.a = set;
        this.b = procedure;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean a(int value) {
        // value is a slot in a; its element is cast to E unchecked, and b's result decides whether
        // iteration goes on.
        return b.a((E) a[value]);
    }
}
