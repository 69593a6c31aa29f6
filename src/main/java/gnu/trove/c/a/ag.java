package gnu.trove.c.a;

import gnu.trove.impl.HashFunctions;

/**
 * An open addressed hash of short primitives: the shorts in {@link #b}, their slot states in {@link #q_2}.
 */
public abstract class ag extends ab {

    /** the set of shorts */
    public transient short[] b;

    @Override
    protected int b_(int initialCapacity) {
        int capacity = super.b_(initialCapacity);
        b = new short[capacity];
        return capacity;
    }

    /**
     * Puts a short in the hash unless it is there already.
     *
     * @param val the short
     * @return the slot it was put in, or -slot-1 if it was there already
     */
    protected int e(short val) {
        byte[] states = this.q_2;
        short[] set = this.b;
        int length = states.length;
        int hash = HashFunctions.hash(val) & 0x7fffffff;
        int index = hash % length;
        byte state = states[index];
        if (state == 0) {
            set[index] = val;
            states[index] = 1;
            return index;
        }
        if (state == 1 && set[index] == val) {
            return -index - 1;
        }
        int probe = 1 + (hash % (length - 2));
        int start = index;
        int firstRemoved = -1;
        do {
            if (state == 2 && firstRemoved == -1) {
                firstRemoved = index;
            }
            index -= probe;
            if (index < 0) {
                index += length;
            }
            state = states[index];
            if (state == 0) {
                if (firstRemoved != -1) {
                    index = firstRemoved;
                }
                set[index] = val;
                states[index] = 1;
                return index;
            }
            if (state == 1 && set[index] == val) {
                return -index - 1;
            }
        } while (index != start);
        if (firstRemoved != -1) {
            set[firstRemoved] = val;
            states[firstRemoved] = 1;
            return firstRemoved;
        }
        throw new IllegalStateException();
    }
}
