package gnu.trove.f.b;

import gnu.trove.linkage.bt;

/**
 * Appends the chars of a {@link bt} to a text, one after another.
 */
public class bu implements gnu.trove.g.q {

    private boolean c;

    final StringBuilder a;

    final bt b;

    public bu(bt owner, StringBuilder builder) {
        this.b = owner;
        this.a = builder;
        this.c = true;
    }

    @Override
    public boolean a(char value) {
        // The first char gets no separator; every later char is preceded by the separator text,
        // then appended.
        if (c) {
            c = false;
        } else {
            a.append(bX$dz.y(""));
        }
        a.append(value);
        return true;
    }
}
