package gnu.trove.c.c;

/**
 * An unmodifiable view of a collection of double values; {@link T} walks it.
 */
public class S {

	final gnu.trove.e_2 b;

	public S( gnu.trove.e_2 collection ) {
		this.b = collection;
	}
}
