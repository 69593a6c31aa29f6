package gnu.trove.a;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper class to make a short-char map conform to the <tt>java.util.Map</tt> API.
 * Its entry set {@link dJ} reads the wrapped map.
 */
public class dI extends AbstractMap implements Map {
	/**
	 * the wrapped primitive map
	 */
	protected gnu.trove.f.af b;

	public dI(gnu.trove.f.af map) {
		this.b = map;
	}

	@Override
	public Set entrySet() {
		return new dJ(this);
	}
}
