package gnu.trove.a;

import gnu.trove.charshort.ByteByteEntrySet;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper class to make a byte-byte map conform to the <tt>java.util.Map</tt> API.
 * Its entry set {@link ByteByteEntrySet} reads the wrapped map.
 */
public class ByteByteHashMap extends AbstractMap implements Map {
	/**
	 * the wrapped primitive map
	 */
	public gnu.trove.f.a_2 hash;

	/**
	 * The primitive map is kept as given, not copied.
	 */
	public ByteByteHashMap(gnu.trove.f.a_2 map) {
		this.hash = map;
	}

	@Override
	public Set entrySet() {
		// Every call makes a new entry set that reads the wrapped map.
		return new ByteByteEntrySet(this);
	}
}
