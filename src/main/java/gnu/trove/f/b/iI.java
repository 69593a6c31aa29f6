package gnu.trove.f.b;

/**
 * Appends the values of an {@link iH} to a text, one after another.
 */
class iI implements gnu.trove.g.R {

    private boolean c;
    final StringBuilder a;
    final iH b;

    iI(iH source, StringBuilder builder) {
        b = source;
        a = builder;
        c = true;
    }

    @Override
    public boolean a(int value) {
        // No separator comes before the first value; every later value is preceded by one.
        if (c) {
            c = false;
        } else {
            a.append(bX$dz.y(""));
        }
        a.append(value);
        return true;
    }
}
