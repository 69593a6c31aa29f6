package gnu.trove.linkage;

import gnu.trove.f.b.dd;


/** Iterator for keys of a Collection. */
class dl extends dm {
    
    final dk d;
    
    dl(dk keySet, dd table) {
        super(keySet, table);
        this.d = keySet;
    }

    /**
     * Returns the key at the specified offset in the buffer.
     *
     * @param offset an <code>int</code> value
     * @return an <code>Object</code> value
     */
    @Override
    protected Object a(int offset) {
        return d.b.u[offset];
    }
}
