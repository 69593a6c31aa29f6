/*
 * Iterates a float hash: next() moves _index on through the inherited moveToNextIndex and returns
 * the value stored at that slot of _set.
 */
package gnu.trove.i.a;

import gnu.trove.visit.FloatHashSet;
import gnu.trove.impl.hash.TFloatHash;
import gnu.trove.impl.hash.THashPrimitiveIterator;
import gnu.trove.iterator.TFloatIterator;

public class k extends THashPrimitiveIterator implements TFloatIterator {

    private final TFloatHash e;
    final FloatHashSet        d;

    public k(FloatHashSet referer, TFloatHash c) {
        super(c);

        d = referer;
        e = c;
    }


    @Override
    public float next() {
        moveToNextIndex();

        return e._set[_index];
    }
}
