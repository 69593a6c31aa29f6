/*
 * Walks the map behind a J read-only, passing every read and advance to its inner iterator.
 */
package gnu.trove.c.c;

class K<V> implements gnu.trove.d.r<V> {

	gnu.trove.d.r<V> a;
	final J<V> b;

	K( J<V> owner ) {
		this.b = owner;
		a = J.access$100( b ).aZ_();
	}

	@Override
	public char a() {
		return a.a();
	}

	@Override
	public V ba_() {
		return a.ba_();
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
