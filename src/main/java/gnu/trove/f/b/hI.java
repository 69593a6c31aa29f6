package gnu.trove.f.b;

import java.util.Iterator;
import gnu.trove.c.a.J;

class hI
        extends
        J
        implements
        Iterator<Object>
{

    protected final hz e;
    final hG f;

    public hI(hG view, hz storage) {
        super(storage);
        this.f = view;
        this.e = storage;
    }

    protected Object a(int index) {
        final byte[] states5 = f.b.q_2;
        Object val = e.u[index];
        return states5[index] != 1 ? null : val;
    }

    public Object next() {
        b();
        return e.u[c];
    }

}
