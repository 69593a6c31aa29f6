package gnu.trove.c.c;

/**
 * An unmodifiable view of a map of long keys to long values; {@link bk} walks it.
 */
public class bj {

	final gnu.trove.f.T b;

	public bj( gnu.trove.f.T map ) {
		this.b = map;
	}
}
