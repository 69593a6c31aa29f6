package gnu.trove.f.b;

import gnu.trove.linkage.UnmodifiableDoubleSet;
import gnu.trove.procedure.TDoubleProcedure;

/**
 * Appends the keys of an {@link UnmodifiableDoubleSet} to a text, one after another.
 */
public class DoubleSetFormatter implements TDoubleProcedure {

    private boolean first;

    final StringBuilder builder;

    final UnmodifiableDoubleSet parent;

    public DoubleSetFormatter(final UnmodifiableDoubleSet parent, final StringBuilder builder) {
        this.parent = parent;
        this.builder = builder;
        this.first = true;
    }

    @Override
    public boolean execute(final double value) {
        if (this.first) {
            this.first = false;
        } else {
            this.builder.append(bX$dz.y(""));
        }
        this.builder.append(value);
        return true;
    }
}
