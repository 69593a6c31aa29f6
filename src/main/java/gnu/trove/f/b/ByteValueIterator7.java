package gnu.trove.f.b;

import gnu.trove.iterator.TByteIterator;

/**
 * Iterator over the keys of an {@link a}.
 */
public class ByteValueIterator7 extends gnu.trove.c.a.J implements TByteIterator {

    final a owner;

    public ByteValueIterator7(a owner, gnu.trove.c.a.ab hash) {
        super(hash);
        this.owner = owner;
    }

    @Override
    public byte next() {
        b();
        return owner.b[c];
    }
}
