package gnu.trove.f.b;

/**
 * Iterates over the int keys of an {@link fu} map.
 */
class fx extends gnu.trove.c.a.J implements gnu.trove.d.Q {
    /**
     * The map whose key table a() reads, looked up anew on each call so a rehash is seen.
     */
    final fu d;

    fx(fu map, gnu.trove.c.a.ab hash) {
        super(hash);
        this.d = map;
    }

    @Override
    public int a() {
        b();
        return d.b[c];
    }
}
