package gnu.trove.f;

/**
 * A map of float keys to object values.
 */
public interface E<V> {
    /**
     * Declares no isEmpty(); callers test size() == 0 instead.
     */
    int size();
    V c(float key);
    gnu.trove.d.J<V> cn_();
    float ck_();
}
