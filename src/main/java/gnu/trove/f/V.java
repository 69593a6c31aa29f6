package gnu.trove.f;

/**
 * A map of long keys to short values.
 */
public interface V {
    int size();
    boolean A_(long key);
    boolean a(short val);
    short b(long key);
    short a(long key, short value);
    short z_(long key);
    void clear();
    long a();
    short b();
    gnu.trove.d.ad g();
}
