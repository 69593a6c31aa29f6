package gnu.trove.j;

/**
 * A stack of short values.
 */
public interface g {
    short a();
    void a(short value);
    short b();
    short c();
    int d();
    void e();
    short[] f();
    void a(short[] dest);
}
