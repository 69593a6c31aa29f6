package gnu.trove.a;

import java.util.Map;

/**
 * An entry of a {@link dw} object-long map wrapper; setting its value puts it
 * into the wrapper.
 */
class dz implements Map.Entry {
	final dy c;
	final Object b;
	private Long d;

	dz(dy owner, Long value, Object key) {
		this.c = owner;
		this.b = key;
		this.d = value;
	}

	@Override
	public boolean equals(Object entry) {
		return entry instanceof Map.Entry && java.util.Objects.equals(((Map.Entry) entry).getKey(), b)
			&& java.util.Objects.equals(((Map.Entry) entry).getValue(), d);
	}

	@Override
	public Object getKey() {
		return b;
	}

	@Override
	public Object getValue() {
		return d;
	}

	@Override
	public int hashCode() {
		return b.hashCode() + d.hashCode();
	}

	@Override
	public Object setValue(Object value) {
		d = (Long) value;
		return c.a.a.a(b, d);
	}
}
