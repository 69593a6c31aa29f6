package gnu.trove.f.b;

/**
 * A map of byte keys to int values in an open addressed hash: the keys in {@link #b},
 * the values in {@link #v}. Its iterators and views read the two arrays.
 */
public abstract class K extends gnu.trove.c.a.e {

    /** the values of the map */
    public transient int[] v;

    @Override
    protected int b_(int initialCapacity) {
        // Sized to the capacity the superclass returned, so a key's slot index is also its value's
        // index.
        int capacity = super.b_(initialCapacity);
        v = new int[capacity];
        return capacity;
    }
}
