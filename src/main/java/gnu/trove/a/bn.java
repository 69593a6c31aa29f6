package gnu.trove.a;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper class to make a float-float map conform to the <tt>java.util.Map</tt> API.
 * Its entry set {@link bo} reads the wrapped map.
 */
public class bn extends AbstractMap implements Map {
	/**
	 * the wrapped primitive map
	 */
	protected gnu.trove.f.B b;

	public bn(gnu.trove.f.B map) {
		this.b = map;
	}

	@Override
	public Set entrySet() {
		return new bo(this);
	}
}
