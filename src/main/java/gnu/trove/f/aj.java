package gnu.trove.f;

/**
 * A map of short keys to long values.
 */
public interface aj {
    int size();
    boolean v_(short key);
    /**
     * Both a(5) and a((short) 5) widen to long and bind to a(long).
     */
    boolean a(long val);
    long b(short key);
    long a(short key, long value);
    long u_(short key);
    void clear();
    short a();
    long b();
    gnu.trove.d.as g();
}
