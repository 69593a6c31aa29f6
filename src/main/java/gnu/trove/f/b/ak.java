/*
 * Iterator over the key view that yields the raw stored key at each slot index.
 */
package gnu.trove.f.b;

class ak extends al {

    ak(aj set, ac h) {
        super(set, h);
        d = set;
    }
    final aj d;

    @Override
    protected Object a(int index) {
        return d.b.u[index];
    }
}
