package gnu.trove.f.b;

import gnu.trove.impl.hash.THashPrimitiveIterator;
import gnu.trove.impl.hash.TPrimitiveHash;
import gnu.trove.iterator.TByteIterator;

/**
 * Iterator over the values of a {@link TLongByteHashMap}.
 */
class ByteValueIterator3 extends THashPrimitiveIterator implements TByteIterator {

    final TLongByteHashMap owner;

    ByteValueIterator3(TLongByteHashMap owner, TPrimitiveHash hash) {
        super(hash);
        this.owner = owner;
    }

    @Override
    public byte next() {
        moveToNextIndex();
        return owner._values[_index];
    }
}
