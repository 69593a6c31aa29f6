package gnu.trove.f.b;

/**
 * A map of object keys to object values in an open addressed hash whose keys are hashed and
 * compared by a strategy: the keys in {@link #d}, the values in {@link #s}. Its entry and
 * key sets read the two arrays.
 */
abstract class bQ extends gnu.trove.c.a.aa {

    /** the values of the map */
    protected transient Object[] s;

    @Override
    public int b_(int initialCapacity) {
        // The values array takes the capacity the key table settles on, so one slot index fits
        // both arrays.
        int capacity = super.b_(initialCapacity);
        s = new Object[capacity];
        return capacity;
    }
}
