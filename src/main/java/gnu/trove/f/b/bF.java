package gnu.trove.f.b;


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
