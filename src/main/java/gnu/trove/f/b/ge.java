package gnu.trove.f.b;

/**
 * An open addressed map of int keys to Object values, the values kept beside the hashed keys.
 * Its views and iterators ({@link gh}, {@link gl}, {@link gm}, {@link gn}) read these tables.
 */
public class ge extends gnu.trove.set.hash.O {

    /** the values of the map */
    protected transient Object[] u;

    /** the key that stands for no entry */
    protected int v;

    /**
     * Allocates the value table along with the key table and slot states.
     *
     * @param initialCapacity an <code>int</code> value
     * @return the capacity chosen
     */
    @Override
    protected int b_(int initialCapacity) {
        // The value table takes the capacity the superclass returns, so keys, states and values
        // always have one length and share one index per entry.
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
        int[] oldKeys = b;
        Object[] oldValues = u;
        byte[] oldStates = q_2;
        b = new int[newCapacity];
        u = new Object[newCapacity];
        q_2 = new byte[newCapacity];
        for (int i = oldStates.length; i-- > 0;) {
            // Only slots in state 1 are carried over; slots in any other state are dropped.
            if (oldStates[i] == 1) {
                int hash = gnu.trove.c.b_2.a(oldKeys[i]) & 0x7fffffff;
                int index = hash % newCapacity;
                // The step is at least 1 because capacity minus 2 bounds the remainder; for
                // example hash 23 and capacity 11 give start 23 % 11 = 1 and step 1 + 23 % 9 = 6.
                int probe = 1 + hash % (newCapacity - 2);
                // The new state table starts all zero and each old entry arrives once, so the
                // first state 0 slot on the probe path takes the entry without comparing keys.
                while (q_2[index] != 0) {
                    index -= probe;
                    if (index < 0) {
                        index += newCapacity;
                    }
                }
                b[index] = oldKeys[i];
                u[index] = oldValues[i];
                q_2[index] = 1;
            }
        }
    }
}
