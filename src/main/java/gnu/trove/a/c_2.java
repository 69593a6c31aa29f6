package gnu.trove.a;

import gnu.trove.charshort.ByteByteEntrySet;
import java.util.Iterator;
import java.util.Map;

/**
 * Iterates over the entries of the wrapped byte-byte map, boxing keys and
 * values; the map's no-entry key and value come out as null.
 */
public class c_2 implements Iterator {
	final ByteByteEntrySet a;
	private final gnu.trove.d.b_2 b;

	public c_2(ByteByteEntrySet set) {
		this.a = set;
		this.b = set.map.hash.g();
	}

	@Override
	public Map.Entry<Byte, Byte> next() {
		// Advances first; the key and value read after this belong to the new current entry.
		b.c();
		byte key = b.a();
		byte value = b.T_();
		// d_2 receives the value before the key. Either one that equals the map's no-entry marker
		// becomes null.
		return new d_2(this, value == a.map.hash.b() ? null : Byte.valueOf(value),
			key == a.map.hash.a() ? null : Byte.valueOf(key));
	}

	@Override
	public boolean hasNext() {
		return b.hasNext();
	}

	@Override
	public void remove() {
		b.remove();
	}
}
