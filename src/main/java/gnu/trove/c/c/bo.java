package gnu.trove.c.c;

/**
 * An unmodifiable view of a map of long keys to short values; {@link bp} walks it.
 */
public class bo {

	final gnu.trove.f.V b;

	public bo( gnu.trove.f.V map ) {
		this.b = map;
	}
}
