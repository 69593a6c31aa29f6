package gnu.trove.f.b;

/**
 * A map of short keys to object values in an open addressed hash: the keys and slot states are kept by the hash,
 * the values in {@link #u}, slot for slot.
 */
public class kf extends gnu.trove.c.a.ag {

    /** the values of the map, slot for slot */
    protected transient Object[] u;

    /** the key that stands for no key */
    protected short v;

    @Override
    protected int b_(int initialCapacity) {
        int capacity = super.b_(initialCapacity);
        // New slots start null and match the length of the key array the hash made.
        u = new Object[capacity];
        return capacity;
    }

    @Override
    protected void m_(int newCapacity) {
        // The old arrays are kept in locals because the fields are replaced before any entry moves
        // back.
        int oldCapacity = b.length;
        short[] oldKeys = b;
        Object[] oldValues = u;
        byte[] oldStates = q_2;
        b = new short[newCapacity];
        u = new Object[newCapacity];
        q_2 = new byte[newCapacity];
        for (int i = oldCapacity; i-- > 0; ) {
            // Only state 1 slots move, and each value reference goes to the index e returns for
            // its key.
            if (oldStates[i] == 1) {
                int index = e(oldKeys[i]);
                u[index] = oldValues[i];
            }
        }
    }
}
