package gnu.trove.j;

/**
 * A stack of int values.
 */
public interface e {
    int a();
    void a(int value);
    int b();
    int c();
    int d();
    void e();
    int[] f();
    /**
     * Unlike f, which returns an array, this takes one and returns nothing.
     */
    void a(int[] dest);
}
