package org.brisarex.core.util.tuple;

/**
 * A pair whose two elements are fixed at construction.
 */
public final class ImmutablePair<L, R> extends Pair<L, R> {

    private final L left;

    private final R right;

    /**
     * Either element may be null; neither reference can change afterwards, though the objects they
     * point to may.
     */
    public ImmutablePair(final L left, final R right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public L getLeft() {
        return left;
    }

    @Override
    public R getRight() {
        return right;
    }

    /**
     * Always throws {@link UnsupportedOperationException}: the pair is immutable.
     */
    @Override
    public R setValue(final R value) {
        throw new UnsupportedOperationException();
    }
}
