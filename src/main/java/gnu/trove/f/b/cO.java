package gnu.trove.f.b;


/**
 * Iterator over the keys of a {@link cL}.
 */
public class cO extends gnu.trove.c.a.J implements gnu.trove.d.y {

    /**
     * The owner map, whose key array b is read at index c.
     */
    final cL d;

    public cO(cL owner, gnu.trove.c.a.ab hash) {
        super(hash);
        this.d = owner;
    }

    @Override
    public double a() {
        b();
        return d.b[c];
    }
}
