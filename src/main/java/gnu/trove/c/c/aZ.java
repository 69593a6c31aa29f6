/*
 * Walks the long-key, char-value entries behind an aY read-only; reads and advances pass to the
 * inner iterator from g().
 */
package gnu.trove.c.c;

class aZ implements gnu.trove.d.W {

	gnu.trove.d.W a;
	final aY b;

	aZ( aY owner ) {
		this.b = owner;
		a = aY.access$100( b ).g();
	}

	@Override
	public long a() {
		return a.a();
	}

	@Override
	public char dh_() {
		return a.dh_();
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
	 * Both setting a value and removing throw, so the view leaves the map unchanged.
	 */
	@Override
	public char a( char value ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
