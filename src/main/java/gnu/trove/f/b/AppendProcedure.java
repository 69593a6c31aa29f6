package gnu.trove.f.b;

import gnu.trove.procedure.TByteProcedure;

/**
 * Appends the keys of a {@link ByteKeyView} to a text, one after another.
 */
class AppendProcedure implements TByteProcedure {

    private boolean first;

    final StringBuilder builder;

    final ByteKeyView parent;

    AppendProcedure(final ByteKeyView parent, final StringBuilder builder) {
        this.parent = parent;
        this.builder = builder;
        this.first = true;
    }

    @Override
    public boolean execute(final byte value) {
        if (this.first) {
            this.first = false;
        } else {
            this.builder.append(bX$dz.y(""));
        }
        this.builder.append(value);
        return true;
    }
}
