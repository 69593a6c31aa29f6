/*
 * Keeps set e and view d; a() first calls the inherited b(), then returns entry c of e's array b.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.gh;


public class gi
extends gnu.trove.c.a.J
implements gnu.trove.d.Q {
    private final gnu.trove.set.hash.O e;
    final gh d;

    public gi(gh view, gnu.trove.set.hash.O set) {
        super(set);
        this.d = view;
        this.e = set;
    }

    @Override
    public int a() {
        this.b();
        return this.e.b[this.c];
    }
}
