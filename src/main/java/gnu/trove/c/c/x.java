/*
 * Walks the char-key, char-value entries behind a w read-only; reads and advances pass to the
 * inner iterator from g().
 */
package gnu.trove.c.c;

class x implements gnu.trove.d.l {

	gnu.trove.d.l a;
	final w b;

	x( w owner ) {
		this.b = owner;
		a = w.access$100( b ).g();
	}

	@Override
	public char a() {
		return a.a();
	}

	@Override
	public char aF_() {
		return a.aF_();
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
