package gnu.trove.f.b;

import gnu.trove.impl.hash.THashPrimitiveIterator;
import gnu.trove.impl.hash.TPrimitiveHash;
import gnu.trove.iterator.TByteIterator;

/**
 * Iterator over the keys of a {@link Backing}.
 */
class ByteValueIterator extends THashPrimitiveIterator implements TByteIterator {

    final Backing owner;

    ByteValueIterator(Backing owner, TPrimitiveHash hash) {
        super(hash);
        this.owner = owner;
    }

    @Override
    public byte next() {
        moveToNextIndex();
        return owner.keys[_index];
    }
}
