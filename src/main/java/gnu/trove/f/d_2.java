package gnu.trove.f;

/**
 * A map of byte keys to float values.
 */
public interface d_2 {
    int size();
    /**
     * Keys are byte; an int key needs a cast, since calls never narrow.
     */
    float m_(byte key);
    byte a();
    float b();
    gnu.trove.d.e g();
}
