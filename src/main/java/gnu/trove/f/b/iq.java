package gnu.trove.f.b;

/**
 * Appends the values of an {@link ip} to a text, one after another.
 */
class iq implements gnu.trove.g.z {

    private boolean c;
    final StringBuilder a;
    final ip b;

    iq(ip source, StringBuilder builder) {
        b = source;
        a = builder;
        c = true;
    }

    @Override
    public boolean a(double value) {
        // The separator goes before every value but the first, so 1.0 then 2.5 gives "1.0",
        // separator, "2.5".
        if (c) {
            c = false;
        } else {
            a.append(bX$dz.y(""));
        }
        a.append(value);
        return true;
    }
}
