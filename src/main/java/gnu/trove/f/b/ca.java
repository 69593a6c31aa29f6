package gnu.trove.f.b;

/**
 * Iterator whose elements are read from {@code e.a.s} by index.
 */
class ca extends gnu.trove.d.a.a {

    final bZ e;

    ca( bZ countHash, gnu.trove.c.a.aa hash ) {
        super( hash );
        this.e = countHash;
    }

    @Override
    protected Object a( int index ) {
        return e.a.s[ index ];
    }
}
