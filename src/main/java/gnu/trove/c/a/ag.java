package gnu.trove.c.a;

import gnu.trove.impl.HashFunctions;

/**
 * An open addressed hash of short primitives: the shorts in {@link #b}, their slot states in {@link #q_2}.
 */
public abstract class ag extends ab {

    /** the set of shorts */
    public transient short[] b;

    /** the value that represents null */
    protected short c;

    /** true if the last call to e(short) filled a free slot */
    protected boolean d;

    public ag() {
        this.c = gnu.trove.c.a_2.d;
    }

    public ag(int initialCapacity) {
        super(initialCapacity);
        this.c = gnu.trove.c.a_2.d;
    }

    public ag(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
        this.c = gnu.trove.c.a_2.d;
    }

    public ag(int initialCapacity, float loadFactor, short noEntryValue) {
        super(initialCapacity, loadFactor);
        this.c = noEntryValue;
    }

    /**
     * @return the value that represents null in this collection.
     */
    public short a() {
        return c;
    }

    /**
     * Searches the hash for <tt>val</tt>.
     */
    public boolean a(short val) {
        return d(val) >= 0;
    }

    /**
     * Executes <tt>procedure</tt> for each short in the hash.
     *
     * @return false if the loop stopped because the procedure returned false for some value.
     */
    public boolean a(gnu.trove.g.as procedure) {
        byte[] states = q_2;
        short[] set = this.b;
        for (int i = set.length; i-- > 0;) {
            if (states[i] == 1 && !procedure.a(set[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Releases the short stored at <tt>index</tt>.
     */
    @Override
    protected void e_(int index) {
        // The slot holds the no-entry value and its state becomes 2, not 0, so probe chains
        // through it stay unbroken.
        this.b[index] = c;
        super.e_(index);
    }

    /**
     * Locates the slot of <tt>val</tt>.
     *
     * @return the slot of <tt>val</tt> or -1 if it isn't in the hash.
     */
    protected int d(short val) {
        byte[] states = q_2;
        short[] set = this.b;
        int length = states.length;
        // Clearing the sign bit keeps hash % length from being negative.
        int hash = HashFunctions.hash(val) & 0x7fffffff;
        int index = hash % length;
        byte state = states[index];
        if (state == 0) {
            return -1;
        }
        if (state == 1 && set[index] == val) {
            return index;
        }
        // The step lies in 1..length-2, so probing always moves. For example, hash 17 with length
        // 11 starts at index 6 with step 1 + 17 % 9 = 9. A length of 2 would divide by zero.
        int probe = 1 + (hash % (length - 2));
        int start = index;
        // Steps downward with wraparound. A free slot ends the search, while removed slots are
        // passed over.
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
        // true only when a free slot is consumed. Reusing a removed slot, or finding val already
        // present, leaves it false.
        d = false;
        if (state == 0) {
            d = true;
            set[index] = val;
            states[index] = 1;
            return index;
        }
        if (state == 1 && set[index] == val) {
            // -index - 1 keeps slot 0 distinct from a new put: a hit at slot 0 returns -1.
            return -index - 1;
        }
        int probe = 1 + (hash % (length - 2));
        int start = index;
        // The first removed slot is remembered but filled only after probing confirms val is not
        // further along, which prevents duplicates.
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
        // The cycle ended without a free slot. A removed slot is reused if one was seen; otherwise
        // the table is full.
        if (firstRemoved != -1) {
            set[firstRemoved] = val;
            states[firstRemoved] = 1;
            return firstRemoved;
        }
        throw new IllegalStateException();
    }
}
