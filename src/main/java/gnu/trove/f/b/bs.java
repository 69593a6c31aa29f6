package gnu.trove.f.b;

/**
 * Iterator over the values of a {@link bo}.
 */
class bs extends gnu.trove.c.a.J implements gnu.trove.d.aa {

    final bo d;

    bs(bo map, bo hash) {
        super(hash);
        this.d = map;
    }

    @Override
    public long a() {
        b();
        return d.v[c];
    }
}
