package gnu.trove.f;

/**
 * A map of byte keys to short values.
 */
public interface h {
    int size();
    boolean A_(byte key);
    boolean a(short val);
    short b(byte key);
    short a(byte key, short value);
    short z_(byte key);
    void clear();
    byte a();
    short b();
    gnu.trove.d.j g();
}
