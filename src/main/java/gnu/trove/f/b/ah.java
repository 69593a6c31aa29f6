package gnu.trove.f.b;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Set view over the values of a {@link ac}: size is read from the map,
 * containment and removal are left to {@link #b(Object)} and {@link #a(Object)}.
 */
abstract class ah<E> extends AbstractSet<E> implements Iterable<E>, Set<E> {

    /**
     * The map this view reads.
     */
    private final ac c;

    ah(ac map) {
        this.c = map;
    }

    @Override
    public abstract Iterator<E> iterator();

    /**
     * @return {@code true} if the view holds <tt>obj</tt>
     */
    public abstract boolean b(E obj);

    /**
     * Removes <tt>obj</tt> from the map.
     *
     * @return {@code true} if it was there
     */
    public abstract boolean a(E obj);

    @Override
    @SuppressWarnings("unchecked")
    public boolean contains(Object obj) {
        // The cast is unchecked under erasure, so an object of any type reaches b as it is.
        return b((E) obj);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean remove(Object obj) {
        return a((E) obj);
    }

    @Override
    public int size() {
        // Size is read from the map on each call, so the view follows later changes to it.
        return c.size();
    }
}
