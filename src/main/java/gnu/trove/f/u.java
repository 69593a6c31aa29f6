/*
 * Declares operations over double keys paired with int values: single-key reads and writes, bulk
 * loading from another u or a java.util.Map of Double to Integer, exports to double or int arrays,
 * and callback-driven walks.
 */
package gnu.trove.f;

import java.util.Map;

/**
 * A map of double keys to int values.
 */
public interface u {
    int size();
    boolean isEmpty();
    boolean r_(double key);
    boolean a(int value);
    int b(double key);
    int a(double d, int value);
    int q_(double d);
    void a(gnu.trove.f.u map);
    void a(Map<? extends Double, ? extends Integer> map);
    void clear();
    gnu.trove.i.c_2 c();
    double[] bv_();
    double[] a(double[] array);
    gnu.trove.g_2 bw_();
    int[] bx_();
    int[] a(int[] array);
    double a();
    int b();
    boolean e_(gnu.trove.g.z procedure);
    /**
     * R receives one int per call and returns whether the walk should go on.
     */
    boolean a(gnu.trove.g.R procedure);
    boolean a(gnu.trove.g.w procedure);
    gnu.trove.d.x g();
    int b(double d, int value);
    void a(gnu.trove.b.e function);
    boolean b(gnu.trove.g.w procedure);
    boolean s_(double key);
    boolean c(double d, int value);
    int a(double d, int value, int otherValue);
}
