/*
 * Walks the char slots of the TCharHash it is given and returns the char in each one. The
 * CharHashSet is only kept as a field.
 */
package gnu.trove.i.a;

import gnu.trove.visit.CharHashSet;
import gnu.trove.impl.hash.THashPrimitiveIterator;
import gnu.trove.impl.hash.TCharHash;
import gnu.trove.iterator.TCharIterator;

/**
 * Iterator over the chars of a {@link CharHashSet}.
 */
public class Linker extends THashPrimitiveIterator implements TCharIterator {

    final CharHashSet owner;

    private final TCharHash set;

    public Linker(CharHashSet owner, TCharHash set) {
        super(set);
        this.owner = owner;
        this.set = set;
    }

    @Override
    public char next() {
        // This call must come first, so that _index points at the next slot before set._set is
        // read.
        moveToNextIndex();
        return set._set[_index];
    }
}
