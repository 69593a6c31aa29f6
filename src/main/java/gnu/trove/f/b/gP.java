package gnu.trove.f.b;

/**
 * An open addressed map of long keys to double values, kept in parallel tables.
 * Its views, procedures and iterators ({@link gR}, {@link gU}, {@link gV}, {@link gW}) read these tables.
 */
public class gP extends gnu.trove.c.a.ab {

    /** the keys of the map */
    public transient long[] b;

    /** the values of the map */
    public transient double[] v;

    /**
     * Allocates the key and value tables along with the slot states.
     *
     * @param initialCapacity an <code>int</code> value
     * @return the capacity chosen
     */
    @Override
    protected int b_(int initialCapacity) {
        // Key and value tables take the capacity super.b_ returns, so one index serves both and
        // the states.
        int capacity = super.b_(initialCapacity);
        b = new long[capacity];
        v = new double[capacity];
        return capacity;
    }

    /**
     * Rehashes the entries into tables of the new capacity.
     *
     * @param newCapacity an <code>int</code> value
     */
    @Override
    protected void m_(int newCapacity) {
        long[] oldKeys = b;
        double[] oldValues = v;
        byte[] oldStates = q_2;
        b = new long[newCapacity];
        v = new double[newCapacity];
        q_2 = new byte[newCapacity];
        for (int i = oldStates.length; i-- > 0;) {
            if (oldStates[i] == 1) {
                // Masking the sign bit keeps hash, index and probe non-negative.
                int hash = gnu.trove.c.b_2.a(oldKeys[i]) & 0x7fffffff;
                int index = hash % newCapacity;
                // For newCapacity 7 and hash 20: index 6, probe 1 + 20 % 5 = 1, then 5 on a
                // collision.
                int probe = 1 + hash % (newCapacity - 2);
                // Ends only at a zero slot; when probe and newCapacity share a factor, only part
                // of the table is visited.
                while (q_2[index] != 0) {
                    index -= probe;
                    if (index < 0) {
                        index += newCapacity;
                    }
                }
                b[index] = oldKeys[i];
                v[index] = oldValues[i];
                q_2[index] = 1;
            }
        }
    }
}
