package gnu.trove.set.hash;

/**
 * The open addressed hash of int values: keeps the values beside the slot states.
 */
public abstract class O extends gnu.trove.c.a.ab {

    /** the hashed int values */
    public transient int[] b;

    /** the value that represents null */
    protected int c_3;

    /** true if the last call to i(int) filled a free slot */
    protected boolean d;

    public O() {
        // The constructors without a no-entry argument take it from gnu.trove.c.a_2.f.
        this.c_3 = gnu.trove.c.a_2.f;
    }

    public O(int initialCapacity) {
        super(initialCapacity);
        this.c_3 = gnu.trove.c.a_2.f;
    }

    public O(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
        this.c_3 = gnu.trove.c.a_2.f;
    }

    public O(int initialCapacity, float loadFactor, int noEntryValue) {
        super(initialCapacity, loadFactor);
        this.c_3 = noEntryValue;
    }

    /**
     * @return the value that represents null in this collection.
     */
    public int a() {
        return c_3;
    }

    /**
     * Searches the hash for <tt>val</tt>.
     */
    public boolean a(int val) {
        return h(val) >= 0;
    }

    /**
     * Executes <tt>procedure</tt> for each int in the hash.
     *
     * @return false if the loop stopped because the procedure returned false for some value.
     */
    public boolean a(gnu.trove.g.R procedure) {
        byte[] states = q_2;
        int[] set = this.b;
        for (int i = set.length; i-- > 0;) {
            if (states[i] == 1 && !procedure.a(set[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Releases the int stored at <tt>index</tt>.
     */
    @Override
    protected void e_(int index) {
        // The slot's value is reset to the no-entry value before the superclass releases the slot.
        this.b[index] = c_3;
        super.e_(index);
    }

    /**
     * Locates the slot of <tt>val</tt>.
     *
     * @return the slot of <tt>val</tt> or -1 if it isn't in the hash.
     */
    protected int h(int val) {
        byte[] states = q_2;
        int[] set = this.b;
        int length = states.length;
        // Clearing the sign bit keeps the remainder, and so the index, non-negative.
        int hash = gnu.trove.impl.HashFunctions.hash(val) & 0x7fffffff;
        int index = hash % length;
        // The home slot is tested before any step is worked out.
        byte state = states[index];
        if (state == 0) {
            return -1;
        }
        if (state == 1 && set[index] == val) {
            return index;
        }
        // The step lies in 1..length - 2, so the table needs more than two slots. E.g. length 11,
        // hash 25: home 3, step 8, then slots 6, 9, 1.
        int probe = 1 + (hash % (length - 2));
        int start = index;
        do {
            index -= probe;
            if (index < 0) {
                index += length;
            }
            state = states[index];
            if (state == 0) {
                return -1;
            }
            if (state == 1 && set[index] == val) {
                return index;
            }
        } while (index != start);
        return -1;
    }

    /**
     * Puts an int in the hash unless it is there already.
     *
     * @return the slot it was put in, or -slot-1 if it was there already
     */
    protected int i(int val) {
        byte[] states = q_2;
        int[] set = this.b;
        int length = states.length;
        int hash = gnu.trove.impl.HashFunctions.hash(val) & 0x7fffffff;
        int index = hash % length;
        byte state = states[index];
        // Reset on every call, so it reports only on this insertion.
        d = false;
        if (state == 0) {
            d = true;
            set[index] = val;
            states[index] = 1;
            return index;
        }
        if (state == 1 && set[index] == val) {
            // Minus slot minus one keeps slot 0 negative as well: it comes back as -1.
            return -index - 1;
        }
        int probe = 1 + (hash % (length - 2));
        int start = index;
        int firstRemoved = -1;
        do {
            // On the first pass state still belongs to the home slot, so a removed home slot is
            // noted too.
            if (state == 2 && firstRemoved == -1) {
                firstRemoved = index;
            }
            index -= probe;
            if (index < 0) {
                index += length;
            }
            state = states[index];
            if (state == 0) {
                // The first removed slot met is reused. d becomes true only when a free slot is
                // taken.
                if (firstRemoved != -1) {
                    index = firstRemoved;
                } else {
                    d = true;
                }
                set[index] = val;
                states[index] = 1;
                return index;
            }
            if (state == 1 && set[index] == val) {
                return -index - 1;
            }
        } while (index != start);
        // The whole cycle held other values, so a removed slot is the only place left.
        if (firstRemoved != -1) {
            set[firstRemoved] = val;
            states[firstRemoved] = 1;
            return firstRemoved;
        }
        // No free or removed slot exists anywhere on the cycle.
        throw new IllegalStateException();
    }

    /**
     * Allocates the value table along with the slot states.
     *
     * @param initialCapacity an <code>int</code> value
     * @return the capacity chosen
     */
    @Override
    protected int b_(int initialCapacity) {
        int capacity = super.b_(initialCapacity);
        b = new int[capacity];
        return capacity;
    }
}
