package gnu.trove.f.b;

/**
 * A map of double keys to byte values in an open addressed hash: the keys in {@link #b},
 * the values in {@link #v}. Its iterators and views read the two arrays.
 */
public abstract class cb extends gnu.trove.c.a.v {

    /** the values of the map */
    public transient byte[] v;

    @Override
    protected int b_(int initialCapacity) {
        // The value array gets the capacity the super call returns, matching key slot indexes.
        int capacity = super.b_(initialCapacity);
        v = new byte[capacity];
        return capacity;
    }
}
