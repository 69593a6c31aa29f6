/*
 * Walks the bytes of the set: next lets the inherited moveToNextIndex advance _index, then reads
 * the byte at that slot of the set's _set array.
 */
package gnu.trove.set.hash;

import gnu.trove.impl.hash.TByteHash;
import gnu.trove.impl.hash.THashPrimitiveIterator;
import gnu.trove.iterator.TByteIterator;

/**
 * Iterator over the bytes of a {@link ByteHashSet}.
 */
class SetIterator extends THashPrimitiveIterator implements TByteIterator {

    final ByteHashSet owner;

    private final TByteHash set;

    SetIterator(ByteHashSet owner, TByteHash set) {
        super(set);
        this.owner = owner;
        this.set = set;
    }

    @Override
    public byte next() {
        // _index must move before the read below, or the previous slot would be returned again.
        moveToNextIndex();
        return set._set[_index];
    }
}
