package gnu.trove.f.b;

/**
 * A map of long keys to long values in an open addressed hash: the keys and slot states are kept by the hash,
 * the values in {@link #v}, slot for slot.
 */
public class hq extends gnu.trove.c.a.W {

    /** the values of the map, slot for slot */
    public transient long[] v;

    @Override
    protected int b_(int initialCapacity) {
        // v gets the capacity chosen by super so values stay slot for slot with keys.
        int capacity = super.b_(initialCapacity);
        v = new long[capacity];
        return capacity;
    }

    @Override
    protected void m_(int newCapacity) {
        int oldCapacity = b.length;
        long[] oldKeys = b;
        long[] oldValues = v;
        byte[] oldStates = q_2;
        b = new long[newCapacity];
        v = new long[newCapacity];
        q_2 = new byte[newCapacity];
        // Only slots with state 1 move. Each key's new slot from e gets its old value.
        for (int i = oldCapacity; i-- > 0; ) {
            if (oldStates[i] == 1) {
                int index = e(oldKeys[i]);
                v[index] = oldValues[i];
            }
        }
    }
}
