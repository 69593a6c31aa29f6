/*
 * Walks the short values of a bP by forwarding each step to an iterator taken once from the
 * owner's b field; removal is always refused.
 */
package gnu.trove.c.c;

class bQ implements gnu.trove.d.ar {

    bQ(final bP owner) {
        this.b = owner;
        a = owner.b.b();
    }
    
	final bP b;
	gnu.trove.d.ar a;

    @Override
    public boolean hasNext() {
        return a.hasNext();
    }

    @Override
    public short a() {
        return a.a();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

}
