package gnu.trove.f.b;

/**
 * Appends each entry of an {@link ep} to a builder: the key, the package's key/value
 * string and the value, with the package's separator string between consecutive entries.
 */
class eq implements gnu.trove.g.G {
    /**
     * Set until the first entry is written, so the separator goes only between entries: three
     * entries get two separators.
     */
    private boolean c;
    final StringBuilder a;
    final ep b;

    eq(ep owner, StringBuilder builder) {
        this.b = owner;
        this.a = builder;
        this.c = true;
    }

    @Override
    public boolean a(float key, long value) {
        if (c) {
            c = false;
        } else {
            a.append(bX$dz.y(""));
        }
        a.append(key);
        a.append(bX$dz.y(""));
        a.append(value);
        // Always returns true, so the walk over the entries never stops early.
        return true;
    }
}
