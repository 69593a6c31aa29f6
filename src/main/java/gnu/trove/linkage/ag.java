package gnu.trove.linkage;

import gnu.trove.f.b.af;
import gnu.trove.c.a.J;
import gnu.trove.c.a.e;
import gnu.trove.d.g;

/**
 * Iterator returning the byte entries of the backing store.
 */
public class ag extends J implements g {
    private final e e;


    final af d;


    public ag( final af m, e source ) {
        super( source );
        this.d = m;
        this.e = source;
    }

    @Override
    public byte a() {
        b();
        return e.b[ c ];
    }
}
