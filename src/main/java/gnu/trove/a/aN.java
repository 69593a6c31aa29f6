package gnu.trove.a;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper class to make a double-long map conform to the <tt>java.util.Map</tt> API.
 * Its entry set {@link aO} reads the wrapped map.
 */
public class aN extends AbstractMap implements Map {
	/**
	 * the wrapped primitive map
	 */
	public gnu.trove.f.v b;

	public aN(gnu.trove.f.v map) {
		this.b = map;
	}

	@Override
	public Set entrySet() {
		return new aO(this);
	}
}
