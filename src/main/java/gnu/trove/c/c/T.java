/*
 * Forwards hasNext and a to the iterator taken from source.b.b() when the object is built, and
 * refuses remove by throwing.
 */
package gnu.trove.c.c;

class T implements gnu.trove.d.y {

	final S b;
	
	gnu.trove.d.y a;
	
	T(S source) {
		this.b = source;
		this.a = source.b.b();
	}
	
	@Override
	public boolean hasNext() {
		return this.a.hasNext();
	}

	@Override
	public double a() {
		return this.a.a();
	}
	
	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

}
