package gnu.trove.f.b;

/**
 * A map of byte keys to byte values in an open addressed hash: the keys in {@link #b},
 * the values in {@link #v}. Its iterators and views read the two arrays.
 */
public abstract class a extends gnu.trove.c.a.e {

    /** the values of the map */
    public transient byte[] v;

    /**
     * The value array gets the capacity the superclass returns, not the requested one, so each
     * slot index used for a key also indexes v.
     */
    @Override
    protected int b_(int initialCapacity) {
        int capacity = super.b_(initialCapacity);
        v = new byte[capacity];
        return capacity;
    }
}
