/*
 * Declares operations over double keys paired with long values: single-key reads and writes, bulk
 * loading from another v or a java.util.Map, exports to double or long arrays, and callback-driven
 * walks.
 */
package gnu.trove.f;

import java.util.Map;

/**
 * A map of double keys to long values.
 */
public interface v {
    long b(double key, long value);
    long b(double key);
    void clear();
    boolean isEmpty();
    long u_(double key);
    gnu.trove.i.c_2 c();
    double[] bz_();
    gnu.trove.h_2 bA_();
    long[] bB_();
    boolean v_(double key);
    gnu.trove.d.z g();
    boolean f_(gnu.trove.g.z procedure);
    boolean b(gnu.trove.g.x procedure);
    boolean w_(double key);
    boolean c(double key, long amount);
    long a(double key, long adjust_amount, long put_amount);
    int size();
    boolean a(long value);
    /**
     * This has the same parameter types as b(double, long) above, so Java tells the two apart only
     * by their names.
     */
    long a(double key, long def);
    void a(gnu.trove.f.v map);
    void a(Map<? extends Double, ? extends Long> map);
    double[] a(double[] array);
    long[] a(long[] array);
    double a();
    long b();
    boolean a(gnu.trove.g.aa procedure);
    boolean a(gnu.trove.g.x procedure);
    void a(gnu.trove.b.f function);
}
