package gnu.trove.f.b;

import gnu.trove.c.a.J;
import gnu.trove.d.ar;

/**
 * Iterator over the keys of a {@link kf}.
 */
class kj extends J implements ar {

    final ki d;
    private final kf e;

    kj(ki view, kf map) {
        super(map);
        this.d = view;
        this.e = map;
    }

    @Override
    public short a() {
        // Key slot c of the map is read only after b has run.
        b();
        return e.b[c];
    }
}
