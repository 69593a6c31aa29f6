package gnu.trove.j;

/**
 * A stack of char values.
 */
public interface b_2 {
    char a();
    void a(char value);
    char b();
    char c();
    int d();
    void e();
    char[] f();
    /**
     * Unlike f, which returns an array, this takes one and returns nothing.
     */
    void a(char[] dest);
}
