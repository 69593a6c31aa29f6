/*
 * Iterates the char keys of a TCharFloatHashMap. next reads map._set at whatever index
 * moveToNextIndex has reached.
 */
package gnu.trove.map.hash;

import gnu.trove.impl.hash.THashPrimitiveIterator;
import gnu.trove.iterator.TCharIterator;

/**
 * Iterator over the keys of a {@link TCharFloatHashMap}.
 */
class CharFloatKeyIterator extends THashPrimitiveIterator implements TCharIterator {

    final TCharFloatHashMap map;

    CharFloatKeyIterator(TCharFloatHashMap map, TCharFloatHashMap hash) {
        super(hash);
        this.map = map;
    }

    @Override
    public char next() {
        moveToNextIndex();
        return map._set[_index];
    }
}
