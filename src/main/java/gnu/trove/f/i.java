package gnu.trove.f;

/**
 * A map of char keys to byte values.
 */
public interface i {
    int size();
    boolean b_(char key);
    boolean a(byte val);
    byte b(char key);
    byte a(char key, byte value);
    byte a_(char key);
    void clear();
    char a();
    byte b();
    gnu.trove.d.k g();
}
