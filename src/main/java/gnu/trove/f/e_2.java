package gnu.trove.f;

/**
 * A map of byte keys to int values.
 */
public interface e_2 {
    int size();
    boolean r_(byte key);
    boolean a(int value);
    int b(byte key);
    /**
     * A call a(5, 7) does not compile; the key needs a (byte) cast.
     */
    int a(byte key, int value);
    int q_(byte key);
    void clear();
    byte a();
    int b();
    gnu.trove.d.f g();
}
