package gnu.trove.f;

/**
 * A map of short keys to float values.
 */
public interface ah {
    int size();
    /**
     * m_(5) does not compile, because an int argument does not narrow to short.
     */
    float m_(short key);
    gnu.trove.d.ap g();
    short a();
    float b();
}
