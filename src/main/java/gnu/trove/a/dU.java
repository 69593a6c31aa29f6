package gnu.trove.a;

import gnu.trove.charshort.dV;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper class to make a short-int map conform to the <tt>java.util.Map</tt> API.
 * Its entry set {@link dV} reads the wrapped map.
 */
public class dU extends AbstractMap implements Map {
	/**
	 * the wrapped primitive map
	 */
	public gnu.trove.f.ai b;

	public dU(gnu.trove.f.ai map) {
		this.b = map;
	}

	@Override
	public Set entrySet() {
		return new dV(this);
	}
}
