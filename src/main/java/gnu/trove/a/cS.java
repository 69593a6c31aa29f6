package gnu.trove.a;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper class to make a long-object map conform to the <tt>java.util.Map</tt> API.
 * Its entry set {@link cT} reads the wrapped map.
 */
public class cS<V> extends AbstractMap<Long, V> implements Map<Long, V> {
	/**
	 * the wrapped primitive map
	 */
	protected gnu.trove.f.U<V> b;

	/**
	 * Stores the given map itself, so every change made through this wrapper lands in that map.
	 */
	public cS(gnu.trove.f.U<V> map) {
		this.b = map;
	}

	@Override
	public Set<Map.Entry<Long, V>> entrySet() {
		// Each call builds a fresh entry set view over this wrapper.
		return new cT(this);
	}
}
