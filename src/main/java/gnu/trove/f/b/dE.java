package gnu.trove.f.b;

/**
 * Appends each byte value of a {@link dD} to a builder, putting the package's separator
 * string between consecutive values.
 */
class dE implements gnu.trove.g.h {
    private boolean c;
    final StringBuilder a;
    final dD b;

    dE(dD owner, StringBuilder builder) {
        this.b = owner;
        this.a = builder;
        // Starts true so the first value is written with no separator before it; every later value
        // gets one.
        this.c = true;
    }

    @Override
    public boolean a(byte value) {
        if (c) {
            c = false;
        } else {
            a.append(bX$dz.y(""));
        }
        a.append(value);
        return true;
    }
}
