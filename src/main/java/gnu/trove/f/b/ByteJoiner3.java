package gnu.trove.f.b;

import gnu.trove.procedure.TByteProcedure;

/**
 * Appends the keys of a {@link TextJoiner} to a text, one after another.
 */
class ByteJoiner3 implements TByteProcedure {

    private boolean first;

    final StringBuilder builder;

    final TextJoiner parent;

    ByteJoiner3(final TextJoiner parent, final StringBuilder builder) {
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
