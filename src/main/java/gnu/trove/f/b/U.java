package gnu.trove.f.b;

/**
 * Writes the entries of a {@link T} into a string builder, one after another.
 */
class U implements gnu.trove.g.f {

    final T b;
    final StringBuilder a;
    private boolean c;

    U(T owner, StringBuilder builder) {
        this.b = owner;
        this.a = builder;
        this.c = true;
    }

    @Override
    public boolean a(byte key, long value) {
        // bX$dz.y text goes before every entry but the first and between key and value. c never
        // resets, so reuse begins with a separator.
        if (c) {
            c = false;
        } else {
            a.append(bX$dz.y(""));
        }
        a.append(key);
        a.append(bX$dz.y(""));
        a.append(value);
        return true;
    }
}
