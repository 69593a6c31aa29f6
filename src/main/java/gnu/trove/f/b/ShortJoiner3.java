package gnu.trove.f.b;

import gnu.trove.linkage.UnmodifiableShortSet4;
import gnu.trove.procedure.TShortProcedure;

/**
 * Appends the values of an {@link UnmodifiableShortSet4} to a text, one after another.
 */
public class ShortJoiner3 implements TShortProcedure {

    private boolean first;

    final StringBuilder builder;

    final UnmodifiableShortSet4 parent;

    public ShortJoiner3(final UnmodifiableShortSet4 parent, final StringBuilder builder) {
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
