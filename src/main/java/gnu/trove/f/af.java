package gnu.trove.f;

/**
 * A map of short keys to char values.
 */
public interface af {
    int size();
    char e_(short key);
    gnu.trove.d.an g();
    short a();
    char b();
}
