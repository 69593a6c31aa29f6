package gnu.trove.c.a;

/**
 * An open addressed hash of double primitives: the doubles in {@link #b}, their slot states in {@link #q_2}.
 */
public abstract class v extends ab {

    /** the set of doubles */
    public transient double[] b;

    @Override
    protected int b_(int initialCapacity) {
        int capacity = super.b_(initialCapacity);
        b = new double[capacity];
        return capacity;
    }
}
