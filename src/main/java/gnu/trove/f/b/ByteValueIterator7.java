package gnu.trove.f.b;

import gnu.trove.impl.hash.THashPrimitiveIterator;
import gnu.trove.impl.hash.TPrimitiveHash;
import gnu.trove.iterator.TByteIterator;

/**
 * Iterator over the keys of a {@link ByteHash}.
 */
class ByteValueIterator7 extends THashPrimitiveIterator implements TByteIterator {

    final ByteHash owner;

    ByteValueIterator7(ByteHash owner, TPrimitiveHash hash) {
        super(hash);
        this.owner = owner;
    }

    @Override
    public byte next() {
        moveToNextIndex();
        return owner.keys[_index];
    }
}
