package gnu.trove.f;

/**
 * A map of long keys to long values.
 */
public interface T {
    gnu.trove.d.ab g();
}
