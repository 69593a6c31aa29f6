package gnu.trove.f;

/**
 * A map of int keys to object values.
 */
public interface M<V> {
    int size();
    boolean r_(int key);
    boolean a(Object val);
    V b(int key);
    V a(int key, V value);
    V c(int key);
    void clear();
    int cR_();
    gnu.trove.d.S<V> cU_();
}
