package gnu.trove.c.c;

/**
 * An unmodifiable view of a collection of float values; {@link an} walks it.
 */
public class am {

	final gnu.trove.f_2 b;

	public am( gnu.trove.f_2 collection ) {
		this.b = collection;
	}
}
