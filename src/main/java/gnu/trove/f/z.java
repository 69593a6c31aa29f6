package gnu.trove.f;

/**
 * A map of float keys to char values.
 */
public interface z {
    int size();
    char e_(float key);
    gnu.trove.d.D g();
    float a();
    char b();
}
