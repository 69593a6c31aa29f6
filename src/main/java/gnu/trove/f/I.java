/*
 * Declares a contract with int keys and double values, as its java.util.Map parameter shows, and
 * gives no implementation. Int arrays and double arrays each come out through a member with no
 * argument and an overload taking a destination array. Values are also offered as the collection
 * contract gnu.trove.e_2.
 */
package gnu.trove.f;

import java.util.Map;

/**
 * A map of int keys to double values.
 */
public interface I {
    int size();
    boolean isEmpty();
    boolean a(int key);
    boolean a(double val);
    double b(int key);
    double a(int key, double value);
    double i_(int key);
    void a(gnu.trove.f.I map);
    /**
     * Takes boxed Integer keys and Double values, so a java.util.Map of those wrapper types can be
     * passed.
     */
    void a(Map<? extends Integer, ? extends Double> map);
    void clear();
    gnu.trove.i.e c();
    int[] cB_();
    int[] a(int[] array);
    gnu.trove.e_2 cC_();
    double[] cD_();
    double[] a(double[] array);
    int a();
    double b();
    boolean c_(gnu.trove.g.R procedure);
    boolean a(gnu.trove.g.z procedure);
    boolean a(gnu.trove.g.M procedure);
    gnu.trove.d.N g();
    double b(int key, double value);
    void a(gnu.trove.b.c_2 function);
    boolean b(gnu.trove.g.M procedure);
    boolean j_(int key);
    boolean c(int key, double value);
    double a(int key, double adjustAmount, double putAmount);
}
