package gnu.trove.f;

/**
 * A map of double keys to object values.
 */
public interface w<V> {
    int size();
    boolean y_(double key);
    boolean a(Object val);
    V b(double key);
    V a(double key, V value);
    V c(double key);
    void clear();
    double bD_();
    gnu.trove.d.A<V> bG_();
}
