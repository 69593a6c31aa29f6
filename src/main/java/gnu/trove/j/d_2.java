package gnu.trove.j;

/**
 * A stack of float values.
 */
public interface d_2 {
    float a();
    void a(float value);
    float b();
    float c();
    int d();
    void e();
    float[] f();
    /**
     * Unlike f, which returns an array, this takes one and returns nothing.
     */
    void a(float[] dest);
}
