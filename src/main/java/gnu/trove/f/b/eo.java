package gnu.trove.f.b;

/**
 * Appends each int value of an {@link en} to a builder, putting the package's separator
 * string between consecutive values.
 */
class eo implements gnu.trove.g.R {
    private boolean c;
    final StringBuilder a;
    final en b;

    eo(en owner, StringBuilder builder) {
        this.b = owner;
        this.a = builder;
        this.c = true;
    }

    @Override
    public boolean a(int value) {
        // The first value gets no separator before it; every later value is preceded by one.
        if (c) {
            c = false;
        } else {
            a.append(bX$dz.y(""));
        }
        a.append(value);
        return true;
    }
}
