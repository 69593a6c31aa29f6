package gnu.trove.f.b;

/**
 * Appends each short value of an {@link eP} to a builder, putting the package's separator
 * string between consecutive values.
 */
class eQ implements gnu.trove.g.as {
    private boolean c;
    final StringBuilder a;
    final eP b;

    eQ(eP owner, StringBuilder builder) {
        this.b = owner;
        this.a = builder;
        // True only until the first value, so the separator appears between values but never
        // before the first.
        this.c = true;
    }

    @Override
    public boolean a(short value) {
        if (c) {
            c = false;
        } else {
            a.append(bX$dz.y(""));
        }
        a.append(value);
        // Returns true for every value.
        return true;
    }
}
