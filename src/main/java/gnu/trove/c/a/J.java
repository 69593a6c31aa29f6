package gnu.trove.c.a;

import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

/**
 * A skeleton iterator class for the open addressed hashes of primitives.
 */
public abstract class J implements gnu.trove.iterator.TIterator {

    /**
     * the hash being iterated.
     */
    protected final ab a;

    /**
     * the size of the hash when the iterator was created.  If it no longer
     * matches, the hash was modified outside of this iterator.
     */
    protected int b;

    /**
     * the index used for iterating through the hash table.
     */
    protected int c;

    /**
     * creates an iterator over the specified hash
     */
    public J(ab hash) {
        // Snapshots the size for change checks. c starts at the slot count because the walk runs
        // from the last slot down to 0.
        this.a = hash;
        this.b = a.size();
        this.c = a.d();
    }

    /**
     * Returns the index of the next full slot below the current index,
     * or a negative value if none is left.
     *
     * @throws ConcurrentModificationException
     *          if the underlying hash has been modified since the
     *          iterator was created.
     */
    protected final int d() {
        // Fails fast on size changes made outside this iterator. A change that leaves the size
        // equal is not detected.
        if (b != a.size()) {
            throw new ConcurrentModificationException();
        }
        byte[] states = a.q_2;
        int i = c;
        while (i-- > 0 && states[i] != 1) ;
        return i;
    }

    /**
     * @return true if the iterator has more elements
     */
    public boolean hasNext() {
        return d() >= 0;
    }

    /**
     * Removes the value at the current position of the iterator.
     *
     * @throws ConcurrentModificationException
     *          if the underlying hash has been modified since the
     *          iterator was created.
     */
    public void remove() {
        if (b != a.size()) {
            throw new ConcurrentModificationException();
        }
        try {
            a.h();
            a.e_(c);
        } finally {
            // Sits in finally so it always follows the call made before removal, even when removal
            // throws.
            a.a(false);
        }
        // This iterator's own removal lowers the expected size, so the next check still passes.
        b--;
    }

    /**
     * Sets the iterator to the next full slot
     *
     * @throws NoSuchElementException if none are left
     */
    protected final void b() {
        c = d();
        if (c < 0) {
            throw new NoSuchElementException();
        }
    }
}
