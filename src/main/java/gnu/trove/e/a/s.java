package gnu.trove.e.a;

/**
 * A list of short values kept in an array.
 */
public class s {

    /** the values of the list */
    protected short[] c;

    /** the number of values in the list */
    protected int d;

    /** the value that stands for "no entry" */
    protected short f_3;

    /**
     * The no-entry value defaults to 0 when none is given.
     */
    public s(int capacity) {
        this(capacity, (short) 0);
    }

    public s(int capacity, short noEntryValue) {
        this.c = new short[capacity];
        this.d = 0;
        this.f_3 = noEntryValue;
    }

    /**
     * Creates a list holding the values of the given list.
     */
    public s(s other) {
        // The new array has the other list's full length, not just its size, and only the first
        // other.d values are copied into it.
        this(other.c.length, other.f_3);
        System.arraycopy(other.c, 0, this.c, 0, other.d);
        this.d = other.d;
    }
}
