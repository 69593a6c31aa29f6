package gnu.trove.f;

/**
 * A map of long keys to long values.
 */
public interface T {
    /**
     * Every parameter and result here is primitive; none takes a boxed Long.
     */
    int size();
    boolean v_(long key);
    boolean b(long value);
    long c(long key);
    long a(long key, long value);
    long u_(long key);
    void clear();
    long a();
    long b();
    gnu.trove.d.ab g();
}
