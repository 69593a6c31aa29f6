package gnu.trove.f.b;

/**
 * A map of byte keys to object values in an open addressed hash: the keys in {@link #b},
 * the values in {@link #u}, the key that represents null in {@link #v}. Its iterators and
 * views read them.
 */
public abstract class ac extends gnu.trove.c.a.e {

    /** the key that represents null */
    protected byte v;

    /** the values of the map */
    protected transient Object[] u;

    /**
     * The object values get the capacity the superclass returns, so each key slot has a matching
     * value slot. The field v is a single key, not an array.
     */
    @Override
    protected int b_(int initialCapacity) {
        int capacity = super.b_(initialCapacity);
        u = new Object[capacity];
        return capacity;
    }
}
