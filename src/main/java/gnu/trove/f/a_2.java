package gnu.trove.f;

/**
 * A map of byte keys to byte values.
 */
public interface a_2 {
    int size();
    /**
     * An int argument such as a_(5) does not compile here; it needs a (byte) cast.
     */
    byte a_(byte key);
    byte a();
    byte b();
    gnu.trove.d.b_2 g();
}
