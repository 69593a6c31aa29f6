package gnu.trove.f.b;

import gnu.trove.procedure.TFloatProcedure;

/**
 * Appends the values of a {@link FloatSeqOwner} to a text, one after another.
 */
class ValueAppender implements TFloatProcedure {

    private boolean first;

    final StringBuilder builder;

    final FloatSeqOwner parent;

    ValueAppender(final FloatSeqOwner parent, final StringBuilder builder) {
        this.parent = parent;
        this.builder = builder;
        this.first = true;
    }

    @Override
    public boolean execute(final float value) {
        if (this.first) {
            this.first = false;
        } else {
            this.builder.append(bX$dz.y(""));
        }
        this.builder.append(value);
        return true;
    }
}
