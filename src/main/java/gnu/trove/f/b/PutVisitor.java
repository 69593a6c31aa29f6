package gnu.trove.f.b;

import gnu.trove.linkage.LongObjectHashMap;
import gnu.trove.procedure.TLongObjectProcedure;

/**
 * Puts every entry it is handed into a {@link LongObjectHashMap}.
 */
public class PutVisitor<V> implements TLongObjectProcedure<V> {

    final LongObjectHashMap<V> map;

    public PutVisitor(final LongObjectHashMap<V> map) {
        this.map = map;
    }

    @Override
    public boolean execute(final long key, final V value) {
        // Returning true keeps the walk going, so every entry is put; false would stop it.
        this.map.put(key, value);
        return true;
    }
}
