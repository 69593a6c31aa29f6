package gnu.trove.f.b;

import gnu.trove.linkage.FloatSinkOwner22;
import gnu.trove.procedure.TFloatProcedure;

/**
 * Appends the values of a {@link FloatSinkOwner22} to a text, one after another.
 */
public class FloatListSink2 implements TFloatProcedure {

    private boolean first;

    final StringBuilder builder;

    final FloatSinkOwner22 parent;

    public FloatListSink2(final FloatSinkOwner22 parent, final StringBuilder builder) {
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
