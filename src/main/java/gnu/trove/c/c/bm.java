/*
 * Walks the map behind a bl read-only, passing every read and advance to its inner iterator.
 */
package gnu.trove.c.c;

class bm<V> implements gnu.trove.d.ac<V> {

	gnu.trove.d.ac<V> a;
	final bl<V> b;

	bm( bl<V> owner ) {
		this.b = owner;
		a = bl.access$100( b ).dB_();
	}

	@Override
	public long a() {
		return a.a();
	}

	@Override
	public V dC_() {
		return a.dC_();
	}

	@Override
	public void c() {
		a.c();
	}

	@Override
	public boolean hasNext() {
		return a.hasNext();
	}

	/**
	 * Throws so that this view cannot change the map.
	 */
	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
