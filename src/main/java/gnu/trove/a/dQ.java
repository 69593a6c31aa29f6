package gnu.trove.a;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper class to make a short-float map conform to the <tt>java.util.Map</tt> API.
 * Its entry set {@link dR} reads the wrapped map.
 */
public class dQ extends AbstractMap implements Map {
	/**
	 * the wrapped primitive map
	 */
	public gnu.trove.f.ah b;

	public dQ(gnu.trove.f.ah map) {
		this.b = map;
	}

	@Override
	public Set entrySet() {
		return new dR(this);
	}
}
