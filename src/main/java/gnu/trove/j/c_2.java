package gnu.trove.j;

/**
 * A stack of double values.
 */
public interface c_2 {
    double a();
    void a(double value);
    double b();
    double c();
    int d();
    void e();
    double[] f();
    /**
     * Unlike f, which returns an array, this takes one and returns nothing.
     */
    void a(double[] dest);
}
