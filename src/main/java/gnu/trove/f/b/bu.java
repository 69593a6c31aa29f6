package gnu.trove.f.b;

/**
 * Appends the chars of a {@link bt} to a text, one after another.
 */
class bu implements gnu.trove.g.q {

    private boolean c;

    final StringBuilder a;

    final bt b;

    bu(bt owner, StringBuilder builder) {
        this.b = owner;
        this.a = builder;
        this.c = true;
    }

    @Override
    public boolean a(char value) {
        if (c) {
            c = false;
        } else {
            a.append(bX$dz.y(""));
        }
        a.append(value);
        return true;
    }
}
