package gnu.trove.f.b;

/**
 * An open addressed map of double keys to Object values, the values kept beside the hashed keys.
 * Its procedures, views and iterators ({@link de}, {@link df}, {@link dh}) read these tables.
 */
public class dd extends gnu.trove.set.hash.v {

    /** the values of the map */
    public transient Object[] u;

    /**
     * Allocates the value table along with the key table and slot states.
     *
     * @param initialCapacity an <code>int</code> value
     * @return the capacity chosen
     */
    @Override
    protected int b_(int initialCapacity) {
        // super.b_ sizes the key and state tables; u gets the same capacity, so each value shares
        // its key's slot index.
        int capacity = super.b_(initialCapacity);
        u = new Object[capacity];
        return capacity;
    }

    /**
     * Rehashes the entries into tables of the new capacity.
     *
     * @param newCapacity an <code>int</code> value
     */
    @Override
    protected void m_(int newCapacity) {
        // The old tables are held while new ones are built. Each slot in state 1 has its value
        // moved to the slot e returns for its key.
        double[] oldKeys = b;
        Object[] oldValues = u;
        byte[] oldStates = q_2;
        b = new double[newCapacity];
        u = new Object[newCapacity];
        q_2 = new byte[newCapacity];
        for (int i = oldStates.length; i-- > 0;) {
            if (oldStates[i] == 1) {
                u[e(oldKeys[i])] = oldValues[i];
            }
        }
    }
}
