package gnu.trove.f.b;

import gnu.trove.impl.hash.THashPrimitiveIterator;
import gnu.trove.impl.hash.TPrimitiveHash;
import gnu.trove.iterator.TShortIterator;

/**
 * Iterator over the keys of a {@link ShortHash}.
 */
class ShortHashIterator2 extends THashPrimitiveIterator implements TShortIterator {

    final ShortHash owner;

    ShortHashIterator2(ShortHash owner, TPrimitiveHash hash) {
        super(hash);
        this.owner = owner;
    }

    @Override
    public short next() {
        moveToNextIndex();
        return owner.keys[_index];
    }
}
