package gnu.trove.f.b;

import gnu.trove.c.a.aa;

/**
 * A map of object keys to float values in an open addressed hash: the keys are kept by the hash,
 * the values in {@link #b}, slot for slot.
 */
public class it<K> extends aa<K> {

    /** the values of the map, slot for slot */
    public transient float[] b;

    /** the value that stands for no value */
    public float r;

    /**
     * The value array gets the same capacity as the key array, so each value sits at its key's
     * slot.
     */
    @Override
    public int b_(int initialCapacity) {
        int capacity = super.b_(initialCapacity);
        b = new float[capacity];
        return capacity;
    }

    @Override
    protected void m_(int newCapacity) {
        // The old arrays are held so that every live key can be placed again at its new slot, with
        // its value beside it.
        int oldCapacity = d.length;
        Object[] oldKeys = d;
        float[] oldValues = b;
        d = new Object[newCapacity];
        // Every new key slot starts as p_2 before any key is placed.
        java.util.Arrays.fill(d, p_2);
        b = new float[newCapacity];
        for (int i = oldCapacity; i-- > 0; ) {
            Object key = oldKeys[i];
            // Slots that hold p_2 or e carry no key, so their values are dropped.
            if (key != p_2 && key != e) {
                int index = d_((K) key);
                b[index] = oldValues[i];
            }
        }
    }
}
