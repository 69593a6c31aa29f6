package gnu.trove.f.b;

import gnu.trove.linkage.cH;

/**
 * Appends the doubles of a {@link cH} to a text, one after another.
 */
public class cI implements gnu.trove.g.z {

    /**
     * Set until the first double is written, so the text from bX$dz.y goes only between values.
     */
    private boolean c;

    final StringBuilder a;

    final cH b;

    public cI(cH owner, StringBuilder builder) {
        this.b = owner;
        this.a = builder;
        this.c = true;
    }

    @Override
    public boolean a(double value) {
        if (c) {
            c = false;
        } else {
            a.append(bX$dz.y(""));
        }
        a.append(value);
        return true;
    }
}
