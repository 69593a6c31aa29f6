package gnu.trove.a;

import java.util.Iterator;

/**
 * Iterator over the values of a {@link cW} long set wrapper, boxing each one.
 */
class cX implements Iterator<Long> {
	final cW a;
	private final gnu.trove.d.aa b;

	/**
	 * The primitive iterator is taken once, here, so one cX walks the set a single time.
	 */
	cX(cW owner) {
		this.a = owner;
		this.b = owner.b.b();
	}

	@Override
	public Long next() {
		return Long.valueOf(b.a());
	}

	@Override
	public boolean hasNext() {
		return b.hasNext();
	}

	@Override
	public void remove() {
		// Removes through the same primitive iterator, so it applies to the element last returned
		// by next().
		b.remove();
	}
}
