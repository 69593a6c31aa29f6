package gnu.trove.f.b;

import gnu.trove.procedure.TShortProcedure;

/**
 * Appends the values of an {@link UnmodifiableShortSet3} to a text, one after another.
 */
class ShortListWriter implements TShortProcedure {

    private boolean first;

    final StringBuilder builder;

    final UnmodifiableShortSet3 parent;

    ShortListWriter(final UnmodifiableShortSet3 parent, final StringBuilder builder) {
        this.parent = parent;
        this.builder = builder;
        this.first = true;
    }

    @Override
    public boolean execute(final short value) {
        if (this.first) {
            this.first = false;
        } else {
            this.builder.append(bX$dz.y(""));
        }
        this.builder.append(value);
        return true;
    }
}
