package gnu.trove.f.b;

import gnu.trove.procedure.TByteProcedure;

/**
 * Appends the values of a {@link ByteSequence} to a text, one after another.
 */
class ByteAppender implements TByteProcedure {

    private boolean first;

    final StringBuilder builder;

    final ByteSequence parent;

    ByteAppender(final ByteSequence parent, final StringBuilder builder) {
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
