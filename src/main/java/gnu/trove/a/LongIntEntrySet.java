package gnu.trove.a;

import gnu.trove.charshort.LongIntIterator;
import gnu.trove.charshort.cJ;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Set view of the entries of a long to int map ({@link cJ}).
 */
public class LongIntEntrySet extends AbstractSet {

    public final cJ decorator;

    public LongIntEntrySet(cJ decorator) {
        this.decorator = decorator;
    }

    @Override
    public int size() {
        // Asks decorator.b at every call, so nothing is cached here.
        return decorator.b.size();
    }

    @Override
    public Iterator<Map.Entry<Long, Integer>> iterator() {
        // Every call starts a new iterator over this set.
        return new LongIntIterator(this);
    }
}
