package gnu.trove.f.b;

import gnu.trove.procedure.TFloatProcedure;

/**
 * Appends the values of a {@link FloatSinkOwner} to a text, one after another.
 */
class FloatListWriter implements TFloatProcedure {

    private boolean first;

    final StringBuilder builder;

    final FloatSinkOwner parent;

    FloatListWriter(final FloatSinkOwner parent, final StringBuilder builder) {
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
