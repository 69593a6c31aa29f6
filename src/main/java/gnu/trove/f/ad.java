package gnu.trove.f;

/**
 * A map of object keys to short values.
 */
public interface ad<K> {
    int size();
    /**
     * a(5) cannot narrow to short, so it boxes to Integer and binds to a(Object); use a((short) 5)
     * for the value overload.
     */
    boolean a(Object key);
    boolean a(short val);
    short b(Object key);
    short a(K key, short value);
    short j_(Object key);
    void clear();
    short L_();
    gnu.trove.d.ak<K> N_();
}
