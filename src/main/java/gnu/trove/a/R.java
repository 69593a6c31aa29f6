package gnu.trove.a;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper class to make a char-double map conform to the <tt>java.util.Map</tt> API.
 * Its entry set {@link S} reads the wrapped map.
 */
public class R extends AbstractMap implements Map {
	/**
	 * the wrapped primitive map
	 */
	protected gnu.trove.f.k b;

	public R(gnu.trove.f.k map) {
		this.b = map;
	}

	@Override
	public Set entrySet() {
		return new S(this);
	}
}
