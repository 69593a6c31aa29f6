package gnu.trove.a;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper class to make a float-char map conform to the <tt>java.util.Map</tt> API.
 * Its entry set {@link bg} reads the wrapped map.
 */
public class bf extends AbstractMap implements Map {
	/**
	 * the wrapped primitive map
	 */
	public gnu.trove.f.z b;

	/**
	 * Keeps a reference to the given map, not a copy; every entry set view reads that same map.
	 */
	public bf(gnu.trove.f.z map) {
		this.b = map;
	}

	@Override
	public Set entrySet() {
		return new bg(this);
	}
}
