package gnu.trove.e.a;

/**
 * A list of char values kept in an array.
 */
public class d_2 {

    /** the values of the list */
    protected char[] c;

    /** the number of values in the list */
    protected int d;

    /** the value that stands for "no entry" */
    protected char f_3;

    /**
     * The no-entry value defaults to 0 when none is given.
     */
    public d_2(int capacity) {
        this(capacity, (char) 0);
    }

    public d_2(int capacity, char noEntryValue) {
        this.c = new char[capacity];
        this.d = 0;
        this.f_3 = noEntryValue;
    }

    /**
     * Creates a list holding the values of the given list.
     */
    public d_2(d_2 other) {
        // The new array has the other list's full length, not just its size, and only the first
        // other.d values are copied into it.
        this(other.c.length, other.f_3);
        System.arraycopy(other.c, 0, this.c, 0, other.d);
        this.d = other.d;
    }
}
