/*
 * Iterator whose elementAt returns the table array entry at an index without checking that slot's
 * state.
 */
package gnu.trove.f.b;

class eG extends eH
{

    final eF set2;

    eG(final eF set, final ey table)
    {
        super( set, table );
        this.set2 = set;
    }

    @Override
    protected Object elementAt(final int i)
    {
        return set2.table.u[i];
    }
}
