/*
 * Uses the inherited iterator to step _index through the slots of the hash passed in, then returns
 * the float at that index in the owner's value array, so that hash and the owner's v must share
 * one slot layout.
 */
package gnu.trove.f.b;

import gnu.trove.impl.hash.THashPrimitiveIterator;
import gnu.trove.impl.hash.TPrimitiveHash;
import gnu.trove.iterator.TFloatIterator;

/**
 * Iterator over the values of a {@link cC}.
 */
public class FloatMapIterator extends THashPrimitiveIterator implements TFloatIterator {

    final cC owner;

    public FloatMapIterator(cC owner, TPrimitiveHash hash) {
        super(hash);
        this.owner = owner;
    }

    @Override
    public float next() {
        moveToNextIndex();
        return owner.v[_index];
    }
}
