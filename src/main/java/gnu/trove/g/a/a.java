package gnu.trove.g.a;

import gnu.trove.g.aj;

/**
 * Procedure that copies the objects it is given into an array, in the order given.
 */
public final class a<T> implements aj<T> {

    private final Object[] a;

    private int b = 0;

    /**
     * Creates a procedure that fills the given array from its first slot on.
     *
     * @param target the array to fill
     */
    public a(final T[] target) {
        // Writes go into the caller's array, not a copy.
        this.a = target;
    }

    @Override
    public final boolean a(T value) {
        // More values than slots ends in ArrayIndexOutOfBoundsException.
        a[b++] = value;
        return true;
    }
}
