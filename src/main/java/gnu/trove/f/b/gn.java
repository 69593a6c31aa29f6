/*
 * An iterator base over a ge hash: a(index) gives the element of a slot in state 1 and null
 * otherwise, and next() calls the inherited b() before returning the element at inherited index c.
 */
package gnu.trove.f.b;

import java.util.Iterator;

class gn extends gnu.trove.c.a.J implements Iterator {

	protected final ge e;
	
	final gl f;

	public gn(gl map, ge hash) {
		super(hash);

		f = map;
		
		e = hash;
	}
	
	protected Object a(int index) {
		final byte[] states = f.b.q_2;

		Object value;

		value = e.u[index];

		if (states[index] != 1) {
			value = null;
		}

		return value;
	}

	@Override
	public Object next() {
		
		b();
		return e.u[c];
	}
	
}
