/*
 * Iterator over a bx table's object array: next calls b() and then returns the entry at the
 * inherited index c, while a(index) returns an entry only when its state byte is 1 and null
 * otherwise.
 */
package gnu.trove.linkage;


import gnu.trove.f.b.bx;
import java.util.Iterator;

class bG extends gnu.trove.c.a.J implements Iterator {
    
    protected final bx e;
    final bE f;

    public bG(bE owner, bx table) {
        super(table);
        f = owner;
        e = table;
    }

    protected Object a(int index) {
        byte[] states = f.b.q_2;
        Object val = e.u[index];
        if (states[index] != 1) {
            return null;
        }
        else {
            return val;
        }
    }

    @Override
    public Object next() {
        b();
        return e.u[c];
    }
    
}
