/*
 * Iterates an eF view over its table. elementAt yields the table entry at an index only when that
 * index's state byte is 1, and null otherwise. next calls the inherited b() and returns the entry
 * at position c.
 */
package gnu.trove.f.b;

import gnu.trove.c.a.J;

import java.util.Iterator;

class eH extends J implements Iterator
{

    protected final ey table;

    final eF set;

    public eH(final eF set, final ey table)
    {
        super( table );

        this.set = set;
        this.table = table;
    }

    protected Object elementAt(final int i)
    {
        final byte[] t = set.table.q_2;
        final Object k = table.u[i];
        if (t[i] != 1) {
            return null;
        }
        else {
            return k;
        }
    }

    @Override
    public Object next()
    {
        b();
        return table.u[c];
    }
}
