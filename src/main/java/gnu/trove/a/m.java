package gnu.trove.a;

import gnu.trove.charshort.n;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper class to make a byte-float map conform to the <tt>java.util.Map</tt> API.
 * Its entry set {@link n} reads the wrapped map.
 */
public class m extends AbstractMap implements Map {
	/**
	 * the wrapped primitive map
	 */
	public gnu.trove.f.d_2 b;

	public m(gnu.trove.f.d_2 map) {
		this.b = map;
	}

	@Override
	public Set entrySet() {
		return new n(this);
	}
}
