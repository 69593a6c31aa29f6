package gnu.trove.a;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper class to make a float-byte map conform to the <tt>java.util.Map</tt> API.
 * Its entry set {@link bc} reads the wrapped map.
 */
public class bb extends AbstractMap implements Map {
	/**
	 * the wrapped primitive map
	 */
	protected gnu.trove.f.y b;

	public bb(gnu.trove.f.y map) {
		this.b = map;
	}

	@Override
	public Set entrySet() {
		return new bc(this);
	}
}
