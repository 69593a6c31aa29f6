/*
 * Iterator over a kf's object array. a(i) returns the stored object only when q_2[i] is 1 and
 * returns null otherwise, while next() calls the superclass b() and returns u at index c.
 */
package gnu.trove.f.b;

import java.util.Iterator;

class ko extends gnu.trove.c.a.J implements Iterator {

	protected final kf e;
	final km f;

	public ko(km parent, kf e) {
		super(e);
		f = parent;
		this.e = e;
	}

	protected Object a(int i) {
		final byte[] states = f.b.q_2;
		final Object value = e.u[i];

		if (states[i] != 1) {
			return null;
		} else {
			return value;
		}
	}

	@Override
	public Object next() {
		b();
		return e.u[c];
	}

}
