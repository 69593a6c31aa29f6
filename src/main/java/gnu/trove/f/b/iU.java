package gnu.trove.f.b;

import gnu.trove.c.a.aa;

/**
 * A map of object keys to short values in an open addressed hash: the keys are kept by the hash,
 * the values in {@link #b}, slot for slot.
 */
public class iU<K> extends aa<K> {

    /** the values of the map, slot for slot */
    public transient short[] b;

    /** the value that stands for no value */
    public short r;

    @Override
    public int b_(int initialCapacity) {
        int capacity = super.b_(initialCapacity);
        // The values array is sized from the capacity the super call returns, so each key slot has
        // a value slot at the same index.
        b = new short[capacity];
        return capacity;
    }

    @Override
    protected void m_(int newCapacity) {
        int oldCapacity = d.length;
        Object[] oldKeys = d;
        short[] oldValues = b;
        d = new Object[newCapacity];
        // d is replaced and filled with p_2 before any key is placed back.
        java.util.Arrays.fill(d, p_2);
        b = new short[newCapacity];
        // Only slots whose key is neither p_2 nor e are copied. Each value moves to the index d_
        // gives its key.
        for (int i = oldCapacity; i-- > 0; ) {
            Object key = oldKeys[i];
            if (key != p_2 && key != e) {
                int index = d_((K) key);
                b[index] = oldValues[i];
            }
        }
    }
}
