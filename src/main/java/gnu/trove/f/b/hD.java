/*
 * Yields the keys of a long-keyed map one at a time: the inherited iterator moves the slot index
 * forward, and next reads the key stored in that slot.
 */
package gnu.trove.f.b;

import gnu.trove.impl.hash.THashPrimitiveIterator;
import gnu.trove.linkage.LongObjectHashMap;
import gnu.trove.iterator.TLongIterator;

/**
 * Iterator over the keys of a {@link LongObjectHashMap}.
 */
class hD extends THashPrimitiveIterator implements TLongIterator {

    final hC d;
    private final LongObjectHashMap e;

    hD(hC view, LongObjectHashMap map) {
        super(map);
        this.d = view;
        this.e = map;
    }

    @Override
    public long next() {
        moveToNextIndex();
        return e._set[_index];
    }
}
