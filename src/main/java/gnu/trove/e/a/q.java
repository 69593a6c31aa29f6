package gnu.trove.e.a;

/**
 * A {@link p} over an array it was handed: it can not grow past that array.
 */
final class q extends p {

    q(long[] values, long noEntryValue, boolean wrap) {
        super(values, noEntryValue, wrap);
    }

    @Override
    public void c(int capacity) {
        if (capacity > c.length) {
            throw new IllegalStateException(t$e.g(""));
        }
    }
}
