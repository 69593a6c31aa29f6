package gnu.trove.f.b;

import gnu.trove.impl.hash.THashPrimitiveIterator;
import gnu.trove.impl.hash.TPrimitiveHash;
import gnu.trove.iterator.TShortIterator;

/**
 * Iterator over the values of a {@link ShortShortHashMap}.
 */
public class TableIterator2 extends THashPrimitiveIterator implements TShortIterator {

    final ShortShortHashMap owner;

    public TableIterator2(ShortShortHashMap owner, TPrimitiveHash hash) {
        super(hash);
        this.owner = owner;
    }

    @Override
    public short next() {
        moveToNextIndex();
        return owner.values[_index];
    }
}
