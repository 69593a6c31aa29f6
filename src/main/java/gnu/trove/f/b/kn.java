/*
 * Iterator for km whose a(i) returns u[i] without checking the slot state.
 */
package gnu.trove.f.b;

class kn extends ko {
    final km d;

    kn(km parent, kf hash){
        super(parent, hash);
        d = parent;
    }

    @Override
    protected Object a(int i) {
        return d.b.u[i];
    }
}
