/*
 * Read-only, random-access view over a gnu.trove.e.i list; a() wraps the wrapped list's sublist in
 * this same type, so sublists keep both properties.
 */
package gnu.trove.unmodifiable;

import java.util.RandomAccess;

public class bK extends bX implements RandomAccess {
	
    private static final long e = -2542308836966382001L;

	public bK(gnu.trove.e.i list) { super(list); }

	@Override
	public gnu.trove.e.i a(int fromIndex, int toIndex) {
		return new bK(d.a(fromIndex, toIndex));
	}

    private Object i() {
       return new bX(d);
    }
}
