package gnu.trove.f.b;

/**
 * Iterator over the keys of a {@link am}.
 */
class ap extends gnu.trove.c.a.J implements gnu.trove.d.g {

    final am d;

    /**
     * The map goes to the superclass as well as to d; ar passes one map as both.
     */
    ap(am map, am hash) {
        super(hash);
        this.d = map;
    }

    @Override
    public byte a() {
        b();
        return d.b[c];
    }
}
