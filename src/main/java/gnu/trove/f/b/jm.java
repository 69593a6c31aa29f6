package gnu.trove.f.b;

/**
 * A map of short keys to char values in an open addressed hash: the keys and slot states are kept by the hash,
 * the values in {@link #v}, slot for slot.
 */
public class jm extends gnu.trove.c.a.ag {

    /** the values of the map, slot for slot */
    public transient char[] v;

    @Override
    protected int b_(int initialCapacity) {
        int capacity = super.b_(initialCapacity);
        // Sized from the capacity the hash chose, so values stay slot for slot with its keys.
        v = new char[capacity];
        return capacity;
    }

    @Override
    protected void m_(int newCapacity) {
        // The old arrays are kept in locals because the fields are replaced before any entry moves
        // back.
        int oldCapacity = b.length;
        short[] oldKeys = b;
        char[] oldValues = v;
        byte[] oldStates = q_2;
        b = new short[newCapacity];
        v = new char[newCapacity];
        q_2 = new byte[newCapacity];
        for (int i = oldCapacity; i-- > 0; ) {
            // Only state 1 slots move, and each value lands at the index e returns for its key.
            if (oldStates[i] == 1) {
                int index = e(oldKeys[i]);
                v[index] = oldValues[i];
            }
        }
    }
}
