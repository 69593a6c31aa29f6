package gnu.trove.a;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper class to make a short-double map conform to the <tt>java.util.Map</tt> API.
 * Its entry set {@link dN} reads the wrapped map.
 */
public class dM extends AbstractMap implements Map {
	/**
	 * the wrapped primitive map
	 */
	public gnu.trove.f.ag b;

	public dM(gnu.trove.f.ag map) {
		this.b = map;
	}

	@Override
	public Set entrySet() {
		return new dN(this);
	}
}
