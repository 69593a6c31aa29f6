package gnu.trove.a;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper class to make a float-object map conform to the <tt>java.util.Map</tt> API.
 * Its entry set {@link bB} reads the wrapped map.
 */
public class bA<V> extends AbstractMap<Float, V> implements Map<Float, V> {
	/**
	 * the wrapped primitive map
	 */
	protected gnu.trove.f.E<V> b;

	public bA(gnu.trove.f.E<V> map) {
		this.b = map;
	}

	@Override
	public Set<Map.Entry<Float, V>> entrySet() {
		return new bB(this);
	}
}
