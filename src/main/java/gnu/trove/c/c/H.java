package gnu.trove.c.c;

/**
 * An unmodifiable view of a map of char keys to long values; {@link I} walks it.
 */
public class H {

	final gnu.trove.f.n b;

	public H( gnu.trove.f.n map ) {
		this.b = map;
	}
}
