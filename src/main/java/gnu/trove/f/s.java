/*
 * Declares operations over double keys paired with double values: single-key reads and writes,
 * bulk loading from another s or a java.util.Map, exports to double arrays, and callback-driven
 * walks.
 */
package gnu.trove.f;

import java.util.Map;

/**
 * A map of double keys to double values.
 */
public interface s {
    int size();
    boolean isEmpty();
    boolean j_(double key);
    boolean b(double value);
    double c(double key);
    double a(double key, double value);
    double i_(double key);
    void a(gnu.trove.f.s map);
    void a(Map<? extends Double, ? extends Double> map);
    void clear();
    gnu.trove.i.c_2 c();
    double[] bn_();
    double[] a(double[] dest);
    gnu.trove.e_2 bo_();
    double[] bp_();
    /**
     * Keys and values share the type double, so this method and a(double[]) have identical
     * parameters and are told apart only by name.
     */
    double[] b(double[] dest);
    double a();
    double b();
    boolean c_(gnu.trove.g.z procedure);
    boolean b(gnu.trove.g.z procedure);
    boolean a(gnu.trove.g.u procedure);
    gnu.trove.d.v g();
    double b(double key, double value);
    void a(gnu.trove.b.c_2 function);
    boolean b(gnu.trove.g.u procedure);
    boolean e(double key);
    boolean c(double key, double value);
    double a(double key, double adjust, double put);
}
