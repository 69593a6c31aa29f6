package gnu.trove.f.b;

import gnu.trove.impl.hash.THashPrimitiveIterator;
import gnu.trove.impl.hash.TPrimitiveHash;
import gnu.trove.iterator.TIntIterator;

/**
 * Iterator over the values of a {@link TDoubleIntHashMap}.
 */
class ValueIterator4 extends THashPrimitiveIterator implements TIntIterator {

    final TDoubleIntHashMap owner;

    ValueIterator4(TDoubleIntHashMap owner, TPrimitiveHash hash) {
        super(hash);
        this.owner = owner;
    }

    @Override
    public int next() {
        moveToNextIndex();
        return owner._values[_index];
    }
}
