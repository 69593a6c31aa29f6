/*
 * Iterates the long values of a TIntLongHashMap. next reads map._values at each index
 * moveToNextIndex reaches.
 */
package gnu.trove.map.hash;

import gnu.trove.impl.hash.THashPrimitiveIterator;
import gnu.trove.iterator.TLongIterator;

/**
 * Iterator over the values of a {@link TIntLongHashMap}.
 */
class LongKeyIterator extends THashPrimitiveIterator implements TLongIterator {

    final TIntLongHashMap map;

    LongKeyIterator(TIntLongHashMap map, TIntLongHashMap hash) {
        super(hash);
        this.map = map;
    }

    @Override
    public long next() {
        moveToNextIndex();
        return map._values[_index];
    }
}
