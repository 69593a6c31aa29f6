package gnu.trove.f.a;

import java.util.Arrays;

/**
 * An open addressed map from objects to long values: each value sits in the slot of its key.
 */
public class T<K> extends gnu.trove.c.a.aa<K> {

    /** the values of the map */
    public transient long[] s_2;

    /** the value that stands for "no entry" */
    long t;

    @Override
    public int b_(int initialCapacity) {
        // Uses the capacity super returns, not the one requested, so s_2 is sized to match.
        int capacity = super.b_(initialCapacity);
        s_2 = new long[capacity];
        return capacity;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void m_(int newCapacity) {
        // The old arrays are held before d and s_2 are replaced, since the loop reads from them;
        // slots holding p_2 or e are not carried over.
        int oldCapacity = d.length;
        Object[] oldKeys = d;
        long[] oldValues = s_2;
        d = new Object[newCapacity];
        Arrays.fill(d, p_2);
        s_2 = new long[newCapacity];
        for (int i = oldCapacity; i-- > 0;) {
            Object key = oldKeys[i];
            if (key != p_2 && key != e) {
                int index = d_((K) key);
                if (index < 0) {
                    b(d[-index - 1], key);
                }
                s_2[index] = oldValues[i];
            }
        }
    }
}
