package gnu.trove.f;

/**
 * A map of char keys to short values.
 */
public interface p {
    int size();
    boolean A_(char key);
    boolean a(short val);
    short b(char key);
    short a(char key, short value);
    short z_(char key);
    void clear();
    char a();
    short b();
    gnu.trove.d.s g();
}
