package gnu.trove.f.b;

import gnu.trove.linkage.LongObjectHashMap;
import gnu.trove.iterator.TLongObjectIterator;

import java.util.AbstractCollection;
import java.util.Iterator;

/**
 * The values of a {@link LongObjectHashMap}; adding values is not supported.
 */
public class HashSetView<V> extends AbstractCollection<V> {

    final LongObjectHashMap<V> map;

    public HashSetView(final LongObjectHashMap<V> map) {
        this.map = map;
    }

    @Override
    public Iterator<V> iterator() {
        final TLongObjectIterator<V> entries = this.map.iterator();
        return new Iterator<V>() {
            @Override
            public boolean hasNext() {
                return entries.hasNext();
            }

            @Override
            public V next() {
                entries.advance();
                return entries.value();
            }

            @Override
            public void remove() {
                entries.remove();
            }
        };
    }

    @Override
    public int size() {
        return this.map.size();
    }

    @Override
    public boolean contains(final Object value) {
        return this.map.containsValue(value);
    }

    @Override
    public void clear() {
        this.map.clear();
    }
}
