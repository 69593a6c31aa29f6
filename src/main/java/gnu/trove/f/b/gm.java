/*
 * An iterator over a ge hash that returns the raw element u[index] for a slot index.
 */
package gnu.trove.f.b;

class gm extends gn {

	final gl d;

	gm(gl map, ge hash) {
		super(map, hash);

		d = map;
	}

	@Override
	protected Object a(int index) {
		return d.b.u[index];
	}

}
