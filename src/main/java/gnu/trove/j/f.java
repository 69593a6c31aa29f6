package gnu.trove.j;

/**
 * A stack of long values.
 */
public interface f {
    long a();
    void a(long value);
    long b();
    long c();
    int d();
    void e();
    long[] f();
    void a(long[] dest);
}
