package gnu.trove.f.b;

import gnu.trove.impl.hash.THashPrimitiveIterator;
import gnu.trove.impl.hash.TPrimitiveHash;
import gnu.trove.iterator.TFloatIterator;

/**
 * Iterator over the values of a {@link TDoubleFloatHashMap}.
 */
class FloatMapIterator extends THashPrimitiveIterator implements TFloatIterator {

    final TDoubleFloatHashMap owner;

    FloatMapIterator(TDoubleFloatHashMap owner, TPrimitiveHash hash) {
        super(hash);
        this.owner = owner;
    }

    @Override
    public float next() {
        moveToNextIndex();
        return owner._values[_index];
    }
}
