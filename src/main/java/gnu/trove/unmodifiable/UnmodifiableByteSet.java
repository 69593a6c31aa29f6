/*
 * Read-only byte set whose equals and hashCode come straight from the wrapped collection, so it is
 * equal to whatever that collection is equal to.
 */
package gnu.trove.unmodifiable;

import gnu.trove.set.TByteSet;

import java.io.Serializable;

public class UnmodifiableByteSet extends UnmodifiableByteCollection implements TByteSet, Serializable {
	private static final long SERIAL_VERSION = -9215047833775013803L;

	public UnmodifiableByteSet(TByteSet set) {
		super(set);
	}

	@Override
	public boolean equals(Object o) {
		return o == this || collection.equals(o);
	}

	@Override
	public int hashCode() {
		return this.collection.hashCode();
	}
}
