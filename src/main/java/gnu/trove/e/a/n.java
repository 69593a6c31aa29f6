/*
 * Subclass of m whose j throws IllegalStateException when the requested capacity exceeds c.length,
 * and otherwise does nothing.
 */
package gnu.trove.e.a;

final class n extends m {
    n(int[] data, int size, boolean flag) {
        super(data, size, flag);
    }

    @Override
    public void j(int capacity) {
        if (capacity > c.length) {
            throw new IllegalStateException(t$e.g(""));
        }
    }
}
