/*
 * Read-only, random-access view over a gnu.trove.e.h list; b() wraps the wrapped list's sublist in
 * this same type, so sublists stay read-only and random-access.
 */
package gnu.trove.unmodifiable;

import java.util.RandomAccess;

public class bJ extends bi implements RandomAccess {

    private static final long e = -2542308836966382001L;

	public bJ(gnu.trove.e.h list) { super(list); }

	@Override
	public gnu.trove.e.h b(int fromIndex, int toIndex) {
		return new bJ(d.b(fromIndex, toIndex));
	}

    private Object i() {
       return new bi(d);
    }
}
