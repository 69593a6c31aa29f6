package gnu.trove.d.a;

import gnu.trove.c.a.I;
import gnu.trove.c.a.aa;

/**
 * Iterator over the objects held in an open addressing object hash.
 */
public class a<E> extends I<E> {

    /**
     * the object hash being iterated.
     */
    protected final aa d;

    /**
     * Creates an iterator over the specified object hash.
     *
     * @param hash the object hash to iterate
     */
    public a(aa<E> hash) {
        super(hash);
        this.d = hash;
    }

    /**
     * @return the object in the given slot, or null where the slot is free or removed
     */
    @Override
    @SuppressWarnings("unchecked")
    protected E a(int index) {
        Object obj = d.d[index];
        // Markers are matched by identity, so only those exact instances count as empty; an equal
        // but distinct object is returned.
        if (obj == aa.p_2 || obj == aa.e) {
            return null;
        }
        // This cast is unchecked, so a wrongly typed slot fails only where the caller uses the
        // result.
        return (E) obj;
    }
}
