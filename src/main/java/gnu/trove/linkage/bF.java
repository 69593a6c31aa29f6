/*
 * Iterates the object array of a bE's table, returning each slot's value with no state check.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.bx;


class bF extends bG {
    final bE d;

    bF(bE owner, bx table) {
        super(owner, table);
        d = owner;
    }

    @Override
    protected Object a(int index) {
        return d.b.u[index];
    }
}
