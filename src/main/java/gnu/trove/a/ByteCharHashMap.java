package gnu.trove.a;

import gnu.trove.charshort.ByteCharMapHolder;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper class to make a byte-char map conform to the <tt>java.util.Map</tt> API.
 * Its entry set {@link ByteCharMapHolder} reads the wrapped map.
 */
public class ByteCharHashMap extends AbstractMap implements Map {
	/**
	 * the wrapped primitive map
	 */
	public gnu.trove.f.b_2 hash;

	/**
	 * The primitive map is kept as given, not copied.
	 */
	public ByteCharHashMap(gnu.trove.f.b_2 map) {
		this.hash = map;
	}

	@Override
	public Set entrySet() {
		// Every call makes a new entry set that reads the wrapped map.
		return new ByteCharMapHolder(this);
	}
}
