package gnu.trove.f.b;

import gnu.trove.linkage.UnmodifiableLongSet;
import gnu.trove.procedure.TLongProcedure;

/**
 * Appends the values of an {@link UnmodifiableLongSet} to a text, one after another.
 */
public class LongListAppender implements TLongProcedure {

    private boolean first;

    final StringBuilder builder;

    final UnmodifiableLongSet parent;

    public LongListAppender(final UnmodifiableLongSet parent, final StringBuilder builder) {
        this.parent = parent;
        this.builder = builder;
        this.first = true;
    }

    @Override
    public boolean execute(final long value) {
        if (this.first) {
            this.first = false;
        } else {
            this.builder.append(bX$dz.y(""));
        }
        this.builder.append(value);
        return true;
    }
}
