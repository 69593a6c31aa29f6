/*
 * Walks the int-key, char-value entries behind an aE read-only; reads and advances pass to the
 * inner iterator from g().
 */
package gnu.trove.c.c;

class aF implements gnu.trove.d.M {

	gnu.trove.d.M a;
	final aE b;

	aF( aE owner ) {
		this.b = owner;
		a = aE.access$100( b ).g();
	}

	@Override
	public int a() {
		return a.a();
	}

	@Override
	public char cA_() {
		return a.cA_();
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
