package gnu.trove.f.b;

class hH
        extends
        hI
{

    final hG d;

    hH(hG set, hz map) {
        super(set, map);
        this.d = set;
    }

    @Override
    protected Object a(int index) {
        return d.b.u[index];
    }
}
