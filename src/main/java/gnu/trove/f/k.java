/*
 * Declares, only as signatures, the operations of a map from char keys to double values: methods
 * taking a char key, a double value or both, bulk copies from another k or a java.util.Map, key
 * and value arrays, procedures from gnu.trove.g and a function from gnu.trove.b.
 */
package gnu.trove.f;

import java.util.Map;

/**
 * A map of char keys to double values.
 */
public interface k {
    int size();
    boolean isEmpty();
    boolean j_(char key);
    boolean a(double val);
    double b(char key);
    double a(char key, double value);
    double i_(char key);
    void a(gnu.trove.f.k m);
    /**
     * Accepts a java.util.Map of boxed Character keys and Double values.
     */
    void a(Map<? extends Character, ? extends Double> map);
    void clear();
    gnu.trove.i.b_2 c();
    char[] aG_();
    char[] a(char[] dest);
    gnu.trove.e_2 aH_();
    double[] aI_();
    double[] a(double[] dest);
    char a();
    double b();
    boolean c_(gnu.trove.g.q procedure);
    boolean a(gnu.trove.g.z procedure);
    boolean a(gnu.trove.g.l procedure);
    gnu.trove.d.m g();
    double b(char key, double value);
    boolean b(gnu.trove.g.l procedure);
    boolean k_(char key);
    boolean c(char key, double amount);
    double a(char key, double adjust_amount, double put_amount);
    void a(gnu.trove.b.c_2 function);
}
