package gnu.trove.f;

/**
 * A map of float keys to int values.
 */
public interface C {
    /**
     * Declares no isEmpty(); callers test size() == 0 instead.
     */
    int size();
    boolean r_(float key);
    boolean a(int val);
    int b(float key);
    int a(float key, int value);
    int q_(float key);
    void clear();
    float a();
    int b();
    gnu.trove.d.G g();
}
