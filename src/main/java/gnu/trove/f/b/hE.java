package gnu.trove.f.b;

import gnu.trove.linkage.LongObjectHashMap;
import java.util.AbstractSet;
import java.util.Set;

/**
 * A set backed by a {@link LongObjectHashMap}: removing an element removes it from the map; adding is not supported.
 */
abstract class hE<E> extends AbstractSet<E> implements Iterable<E>, Set<E> {

    /**
     * The backing map. Size and removals go straight to it, so the view holds no elements of its
     * own.
     */
    final LongObjectHashMap b;

    hE(LongObjectHashMap map) {
        this.b = map;
    }

    /**
     * Removes the element from the map.
     *
     * @return true if the map held it
     */
    public abstract boolean a(E element);

    /**
     * @return true if the map holds the element
     */
    public abstract boolean b(E element);

    /**
     * The cast to E is unchecked and does nothing at run time; an element of the wrong type fails
     * only where b uses it.
     */
    @Override
    public boolean contains(Object o) {
        return b((E) o);
    }

    @Override
    public boolean remove(Object o) {
        return a((E) o);
    }

    @Override
    public int size() {
        // Always equals the map's current size, including after removals made through the map.
        return b.size();
    }
}
