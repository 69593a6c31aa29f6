/*
 * Renders each key and value it is handed into the shared builder, with a separator before every
 * entry except the first, and returns true each time so the traversal keeps going to the end.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.LongObjectHashMap;
import gnu.trove.procedure.TLongObjectProcedure;

/**
 * Appends the entries of a {@link LongObjectHashMap} to a text, one after another.
 */
public class StringVisitor<V> implements TLongObjectProcedure<V> {

    /**
     * True until the first entry is written; it keeps a separator from leading the text, so one
     * instance renders one sequence of entries.
     */
    private boolean first;

    final StringBuilder builder;

    final LongObjectHashMap<V> map;

    public StringVisitor(final LongObjectHashMap<V> map, final StringBuilder builder) {
        this.map = map;
        this.builder = builder;
        this.first = true;
    }

    @Override
    public boolean execute(final long key, final V value) {
        if (this.first) {
            this.first = false;
        } else {
            this.builder.append(bX$dz.y(""));
        }
        this.builder.append(key);
        this.builder.append(bX$dz.y(""));
        this.builder.append(value);
        return true;
    }
}
