/*
 * Walks the map's slots through THashPrimitiveIterator, whose moveToNextIndex advances _index.
 * next() then returns the value at that slot.
 */
package gnu.trove.f.b;

import java.util.Iterator;
import gnu.trove.impl.hash.THashPrimitiveIterator;
import gnu.trove.linkage.LongObjectHashMap;

class hI
        extends
        THashPrimitiveIterator
        implements
        Iterator<Object>
{

    protected final LongObjectHashMap e;
    final hG f;

    public hI(hG view, LongObjectHashMap storage) {
        super(storage);
        this.f = view;
        this.e = storage;
    }

    protected Object a(int index) {
        final byte[] states5 = f.b._states;
        Object val = e.values[index];
        // Any slot whose state is not 1 yields null, so such a slot reads the same as a live slot
        // holding null.
        return states5[index] != 1 ? null : val;
    }

    public Object next() {
        moveToNextIndex();
        return e.values[_index];
    }

}
