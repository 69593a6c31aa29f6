package gnu.trove.f;

/**
 * A map of double keys to float values.
 */
public interface t {
    int size();
    boolean n_(double key);
    boolean a(float val);
    float b(double key);
    /**
     * A call a(1.5, 2.5) needs a (float) cast on the value.
     */
    float a(double key, float value);
    float m_(double key);
    void clear();
    double a();
    float b();
    gnu.trove.d.w g();
}
