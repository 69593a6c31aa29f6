package gnu.trove.f.b;

/**
 * A map of char keys to double values in an open addressed hash: the keys in {@link #b},
 * the values in {@link #v}. Its iterators and views read the two arrays.
 */
public abstract class aN extends gnu.trove.c.a.m {

    /** the values of the map */
    public transient double[] v;

    @Override
    protected int b_(int initialCapacity) {
        int capacity = super.b_(initialCapacity);
        v = new double[capacity];
        return capacity;
    }
}
