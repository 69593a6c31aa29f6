package gnu.trove.c.c;

/**
 * An unmodifiable view of a map of double keys to float values; {@link X} walks it.
 */
public class W {

	final gnu.trove.f.t b;

	public W( gnu.trove.f.t map ) {
		this.b = map;
	}
}
