package gnu.trove.a;

import gnu.trove.charshort.w;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper class to make a byte-long map conform to the <tt>java.util.Map</tt> API.
 * Its entry set {@link w} reads the wrapped map.
 */
public class v extends AbstractMap implements Map {
	/**
	 * the wrapped primitive map
	 */
	public gnu.trove.f.f b;

	public v(gnu.trove.f.f map) {
		this.b = map;
	}

	@Override
	public Set entrySet() {
		return new w(this);
	}
}
