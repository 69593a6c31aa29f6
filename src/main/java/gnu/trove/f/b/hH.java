/*
 * Iterates the view's map values, reading each slot straight from the values array.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.LongObjectHashMap;

class hH
        extends
        hI
{

    final hG d;

    hH(hG set, LongObjectHashMap map) {
        super(set, map);
        this.d = set;
    }

    @Override
    protected Object a(int index) {
        return d.b.values[index];
    }
}
