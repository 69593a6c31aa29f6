package gnu.trove.c.a;

/**
 * An open addressed hash of char primitives: the chars in {@link #b}, their slot states in {@link #q_2}.
 */
public abstract class m extends ab {

    /** the set of chars */
    public transient char[] b;

    @Override
    protected int b_(int initialCapacity) {
        int capacity = super.b_(initialCapacity);
        b = new char[capacity];
        return capacity;
    }
}
