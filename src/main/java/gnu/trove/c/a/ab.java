package gnu.trove.c.a;

/**
 * The base of the open addressed hashes of primitives: it keeps the state of each slot.
 */
public abstract class ab extends H {

    /** the state of each slot: 0 (free), 1 (full) or 2 (removed) */
    public transient byte[] q_2;

    public ab() {
    }

    public ab(int initialCapacity) {
        super(initialCapacity);
    }

    public ab(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    /**
     * @return the number of slots
     */
    @Override
    public int d() {
        return q_2.length;
    }

    /**
     * Marks the slot at <tt>index</tt> removed.
     *
     * @param index an <code>int</code> value
     */
    @Override
    protected void e_(int index) {
        q_2[index] = 2;
        super.e_(index);
    }

    /**
     * Sets up the slot states for the capacity chosen.
     *
     * @param initialCapacity an <code>int</code> value
     * @return the capacity chosen
     */
    @Override
    protected int b_(int initialCapacity) {
        int capacity = super.b_(initialCapacity);
        q_2 = new byte[capacity];
        return capacity;
    }
}
