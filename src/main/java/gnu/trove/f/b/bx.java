package gnu.trove.f.b;

/**
 * A map of char keys to object values in an open addressed hash: the keys in {@link #b},
 * the values in {@link #u}, the key that represents null in {@link #v}. Its views read them.
 */
public abstract class bx extends gnu.trove.c.a.m {

    /** the key that represents null */
    protected char v;

    /** the values of the map */
    public transient Object[] u;

    @Override
    protected int b_(int initialCapacity) {
        // The value array takes the capacity the super call settles on, so every key slot has a
        // value slot at the same index.
        int capacity = super.b_(initialCapacity);
        u = new Object[capacity];
        return capacity;
    }
}
