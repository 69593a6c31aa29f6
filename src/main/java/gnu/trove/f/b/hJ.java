package gnu.trove.f.b;

/**
 * A map of long keys to short values in an open addressed hash: the keys and slot states are kept by the hash,
 * the values in {@link #v}, slot for slot.
 */
public class hJ extends gnu.trove.c.a.Z {

    /** the values of the map, slot for slot */
    protected transient short[] v;

    /**
     * The value array gets the same capacity the hash chose, so each value stays in the slot of
     * its key.
     */
    @Override
    protected int b_(int initialCapacity) {
        int capacity = super.b_(initialCapacity);
        v = new short[capacity];
        return capacity;
    }

    /**
     * Rehash into arrays of newCapacity. Each slot in state 1 is inserted again through c, and its
     * value moves to the slot c returns, because positions depend on capacity.
     */
    @Override
    protected void m_(int newCapacity) {
        int oldCapacity = b.length;
        long[] oldKeys = b;
        short[] oldValues = v;
        byte[] oldStates = q_2;
        b = new long[newCapacity];
        v = new short[newCapacity];
        q_2 = new byte[newCapacity];
        for (int i = oldCapacity; i-- > 0; ) {
            if (oldStates[i] == 1) {
                int index = c(oldKeys[i]);
                v[index] = oldValues[i];
            }
        }
    }
}
