package gnu.trove.f.a;

import java.util.Arrays;

/**
 * An open addressed map from objects to char values: each value sits in the slot of its key.
 */
public class j<K> extends gnu.trove.c.a.aa<K> {

    /** the values of the map */
    transient char[] s;

    /** the value that stands for "no entry" */
    char t;

    @Override
    public int b_(int initialCapacity) {
        // The value array takes the capacity chosen by the superclass, so keys and values share
        // slot indexes.
        int capacity = super.b_(initialCapacity);
        s = new char[capacity];
        return capacity;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void m_(int newCapacity) {
        int oldCapacity = d.length;
        Object[] oldKeys = d;
        char[] oldValues = s;
        d = new Object[newCapacity];
        // The new key table starts with every slot holding the free marker before reinsertion.
        Arrays.fill(d, p_2);
        s = new char[newCapacity];
        for (int i = oldCapacity; i-- > 0;) {
            Object key = oldKeys[i];
            // Both marker keys are left behind, so only live entries are carried over.
            if (key != p_2 && key != e) {
                int index = d_((K) key);
                if (index < 0) {
                    b(d[-index - 1], key);
                }
                // Each value moves to the slot its key takes in the new table.
                s[index] = oldValues[i];
            }
        }
    }
}
