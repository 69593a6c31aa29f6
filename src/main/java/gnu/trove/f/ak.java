package gnu.trove.f;

/**
 * A map of short keys to object values.
 */
public interface ak<V> {
    int size();
    boolean y_(short key);
    /**
     * a(5) and a((short) 5) both box and bind here, since no primitive overload of a exists.
     */
    boolean a(Object val);
    V b(short key);
    V a(short key, V value);
    V c(short key);
    void clear();
    short ef_();
    gnu.trove.d.at<V> ei_();
}
