/*
 * Iterates a float hash set: a() calls the inherited b() and then returns the float at the current
 * index c of the set's b array.
 */
package gnu.trove.f.b;

class eC extends gnu.trove.c.a.J implements gnu.trove.d.H {
    private final gnu.trove.set.hash.D e;
    final eB d;

    public eC(final eB owner, final gnu.trove.set.hash.D array) {
        super(array);
        this.d = owner;
        this.e = array;
    }

    /** {@inheritDoc} */
    @Override
    public float a() {
        b();

        return e.b[c];
    }
}
