package gnu.trove.c.c;

/**
 * An unmodifiable view of a map of char keys to byte values; {@link v} walks it.
 */
public class u {

	final gnu.trove.f.i b;

	public u( gnu.trove.f.i map ) {
		this.b = map;
	}
}
