package gnu.trove.f;

/**
 * A map of double keys to char values.
 */
public interface r {
    int size();
    boolean f_(double key);
    boolean a(char value);
    char b(double key);
    char a(double key, char value);
    char e_(double key);
    void clear();
    double a();
    char b();
    gnu.trove.d.u g();
}
