package gnu.trove.f.b;

import gnu.trove.c.a.aa;

/**
 * A map of object keys to long values in an open addressed hash: the keys are kept by the hash,
 * the values in {@link #b}, slot for slot.
 */
public class iL<K> extends aa<K> {

    /** the values of the map, slot for slot */
    protected transient long[] b;

    /** the value that stands for no value */
    public long r;

    @Override
    public int b_(int initialCapacity) {
        int capacity = super.b_(initialCapacity);
        // The values array is sized from the capacity the super call returns, so each key slot has
        // a value slot at the same index.
        b = new long[capacity];
        return capacity;
    }

    @Override
    protected void e_(int index) {
        // The value is reset to r before the slot is passed to the super call.
        b[index] = r;
        super.e_(index);
    }

    @Override
    protected void m_(int newCapacity) {
        int oldCapacity = d.length;
        Object[] oldKeys = d;
        long[] oldValues = b;
        d = new Object[newCapacity];
        // d is replaced and filled with p_2 before any key is placed back.
        java.util.Arrays.fill(d, p_2);
        b = new long[newCapacity];
        // Only slots whose key is neither p_2 nor e are carried over. d_ picks each key's new
        // index, which can differ from its old one, and the value follows it.
        for (int i = oldCapacity; i-- > 0; ) {
            Object key = oldKeys[i];
            if (key != p_2 && key != e) {
                int index = d_((K) key);
                b[index] = oldValues[i];
            }
        }
    }
}
