package gnu.trove.e;

/**
 * A list of byte values.
 */
public interface a_2 extends gnu.trove.a_2 {
    /**
     * a(int, byte) returns a byte while c(int, byte) returns nothing; keep that difference when
     * editing callers.
     */
    byte a(int offset);
    byte a(int offset, byte value);
    void c(int offset, byte value);
    byte b(int offset);
}
