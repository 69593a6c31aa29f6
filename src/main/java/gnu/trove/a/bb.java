package gnu.trove.a;

import gnu.trove.charshort.bc;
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
	public gnu.trove.f.y b;

	/**
	 * Keeps a reference to the given map, not a copy, so changes made through either one show in
	 * the other.
	 */
	public bb(gnu.trove.f.y map) {
		this.b = map;
	}

	@Override
	public Set entrySet() {
		return new bc(this);
	}
}
