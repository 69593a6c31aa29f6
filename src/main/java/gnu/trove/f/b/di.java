package gnu.trove.f.b;


import java.util.AbstractSet;

/**
 * Set view over a {@link dd}; adding elements is not supported.
 */
public abstract class di<E> extends AbstractSet<E> {

    final dd b;

    public di(dd table) {
        this.b = table;
    }

    /** @return whether the table holds <tt>element</tt> */
    public abstract boolean b(E element);

    /** Removes <tt>element</tt> from the table; @return whether it was there */
    public abstract boolean a(E element);

    /**
     * The cast to E is unchecked, so an element of another type reaches b or a unchecked here.
     */
    @Override
    public boolean contains(Object element) {
        return b((E) element);
    }

    @Override
    public boolean remove(Object element) {
        return a((E) element);
    }

    /**
     * Size and clear go to the map itself; clearing this view empties the map.
     */
    @Override
    public int size() {
        return b.size();
    }

    @Override
    public void clear() {
        b.clear();
    }
}
