package gnu.trove.f.b;

/**
 * Iterator over the keys of a {@link cb}.
 */
class ce extends gnu.trove.c.a.J implements gnu.trove.d.y {

    final cb d;

    ce(cb map, cb hash) {
        super(hash);
        this.d = map;
    }

    @Override
    public double a() {
        b();
        return d.b[c];
    }
}
