package gnu.trove.f.b;

import java.util.AbstractSet;

/**
 * A set view backed by an {@link ey} map; its subclasses iterate, find and remove the elements.
 */
abstract class eD extends AbstractSet {

    final ey map;

    eD(ey map) {
        this.map = map;
    }

    /** @return whether the map holds <tt>element</tt> */
    public abstract boolean b(Object element);

    /** Removes <tt>element</tt> from the map; @return whether it was there */
    public abstract boolean a(Object element);

    /**
     * Membership and removal go to the subclass's b and a; size is read live from the map.
     */
    @Override
    public boolean contains(Object element) {
        return b(element);
    }

    @Override
    public boolean remove(Object element) {
        return a(element);
    }

    @Override
    public int size() {
        return map.size();
    }
}
