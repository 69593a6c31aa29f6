package gnu.trove.f.b;

import gnu.trove.impl.hash.THashPrimitiveIterator;
import gnu.trove.impl.hash.TPrimitiveHash;
import gnu.trove.iterator.TFloatIterator;

/**
 * Iterator over the values of a {@link PairWriter}.
 */
public class FloatSetIterator extends THashPrimitiveIterator implements TFloatIterator {

    final PairWriter owner;

    public FloatSetIterator(PairWriter owner, TPrimitiveHash hash) {
        super(hash);
        this.owner = owner;
    }

    @Override
    public float next() {
        moveToNextIndex();
        return owner.values[_index];
    }
}
