package gnu.trove.a;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Set view of the entries of a long to int map ({@link cJ}).
 */
class LongIntEntrySet extends AbstractSet {

    final cJ decorator;

    LongIntEntrySet(cJ decorator) {
        this.decorator = decorator;
    }

    @Override
    public int size() {
        return decorator.b.size();
    }

    @Override
    public Iterator<Map.Entry<Long, Integer>> iterator() {
        return new LongIntIterator(this);
    }
}
