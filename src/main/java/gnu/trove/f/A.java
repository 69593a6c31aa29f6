/*
 * Declares a contract whose keys are float and whose values are double, as its java.util.Map
 * parameter shows, and gives no implementation. Float arrays and double arrays each come out
 * through two members: one takes no argument and the other takes a destination array.
 */
package gnu.trove.f;

import java.util.Map;

/**
 * A map of float keys to double values.
 */
public interface A {
    int size();
    boolean isEmpty();
    boolean j_(float key);
    boolean a(double value);
    double b(float key);
    double a(float key, double value);
    double i_(float key);
    void a(gnu.trove.f.A map);
    /**
     * Takes boxed Float keys and Double values, so a java.util.Map of those wrapper types can be
     * passed to this contract.
     */
    void a(Map<? extends Float, ? extends Double> map);
    void clear();
    gnu.trove.i.d_2 c();
    float[] bU_();
    float[] a(float[] array);
    gnu.trove.e_2 bV_();
    double[] bW_();
    double[] a(double[] array);
    float a();
    double b();
    boolean c_(gnu.trove.g.I procedure);
    boolean a(gnu.trove.g.z procedure);
    boolean a(gnu.trove.g.D procedure);
    gnu.trove.d.E g();
    double b(float key, double value);
    void a(gnu.trove.b.c_2 procedure);
    boolean b(gnu.trove.g.D procedure);
    boolean k_(float key);
    boolean c(float key, double amount);
    double a(float key, double put_amount, double adjust_amount);
}
