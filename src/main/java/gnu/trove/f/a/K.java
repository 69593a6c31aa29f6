package gnu.trove.f.a;

import java.util.Arrays;

/**
 * An open addressed map from objects to int values: each value sits in the slot of its key.
 */
public class K<E> extends gnu.trove.c.a.aa<E> {

    /** the values of the map */
    public transient int[] s;

    /** the value that stands for "no entry" */
    int t;

    @Override
    public int b_(int initialCapacity) {
        // Uses the capacity super returns, not the one requested, so s is sized to match.
        int capacity = super.b_(initialCapacity);
        s = new int[capacity];
        return capacity;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void m_(int newCapacity) {
        // The old arrays are held before d and s are replaced, since the loop reads from them;
        // slots holding p_2 or e are not carried over.
        int oldCapacity = d.length;
        Object[] oldKeys = d;
        int[] oldValues = s;
        d = new Object[newCapacity];
        Arrays.fill(d, p_2);
        s = new int[newCapacity];
        for (int i = oldCapacity; i-- > 0;) {
            Object key = oldKeys[i];
            if (key != p_2 && key != e) {
                int index = d_((E) key);
                if (index < 0) {
                    b(d[-index - 1], key);
                }
                s[index] = oldValues[i];
            }
        }
    }
}
