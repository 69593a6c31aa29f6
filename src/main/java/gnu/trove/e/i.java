package gnu.trove.e;

/**
 * A list of short values.
 */
public interface i extends gnu.trove.i_2 {
    short a(int offset);
    short a(int offset, short value);
    void c(int offset, short value);
    short b(int offset);
    i a(int from, int to);
}
