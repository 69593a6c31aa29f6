package gnu.trove.a;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

/**
 * The entry set of a {@link cx} long-char map wrapper: it reads, iterates and
 * removes through the wrapper and its wrapped map.
 */
public class cy extends AbstractSet {
	public final cx a;

	cy(cx map) {
		this.a = map;
	}

	@Override
	public int size() {
		return a.b.size();
	}

	@Override
	public boolean isEmpty() {
		return a.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		if (o instanceof Map.Entry) {
			Object key = ((Map.Entry) o).getKey();
			Object value = ((Map.Entry) o).getValue();
			return a.containsKey(key) && java.util.Objects.equals(a.get(key), value);
		}
		return false;
	}

	@Override
	public Iterator<Map.Entry<Long, Character>> iterator() {
		return new cz(this);
	}

	@Override
	public boolean remove(Object o) {
		if (contains(o)) {
			a.b.e_(a.c(((Map.Entry) o).getKey()));
			return true;
		}
		return false;
	}

	@Override
	public void clear() {
		a.clear();
	}
}
