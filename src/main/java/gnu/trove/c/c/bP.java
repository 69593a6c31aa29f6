package gnu.trove.c.c;

/**
 * An unmodifiable view of a collection of short values; {@link bQ} walks it.
 */
public class bP {

	final gnu.trove.i_2 b;

	public bP( gnu.trove.i_2 collection ) {
		this.b = collection;
	}
}
