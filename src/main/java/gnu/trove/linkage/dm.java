package gnu.trove.linkage;


import gnu.trove.f.b.dd;
import java.util.Iterator;

/** Iterator over the keys of a dd table. */
class dm extends gnu.trove.c.a.J implements Iterator {

    /** Object hash collection being iterated over */
    protected final dd e;
    
    final dk f;

    
    public dm(dk keySet, dd table) {
        super(table);
        this.f = keySet;
        this.e = table;
    }

    protected Object a(int index) {
        byte[] states = f.b.q_2;
        Object key = e.u[index];

        if ( states[index] != 0x1 ) {
            return null;
        } else {
            return key;
        }
    }

    @Override
    public Object next() { 
        b();
        return e.u[c]; 
    }
}
