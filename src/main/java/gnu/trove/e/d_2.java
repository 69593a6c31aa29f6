package gnu.trove.e;

/**
 * A list of float values.
 */
public interface d_2 extends gnu.trove.f_2 {
    /**
     * Unlike i, this declares no method returning a sub-list.
     */
    float a(int offset);
    float a(int offset, float value);
    void c(int offset, float value);
    float b(int offset);
}
