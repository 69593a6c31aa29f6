/*
 * Declares, without any code, the operations of a map from short keys to double values: lookups
 * and updates take primitive shorts, bulk puts accept another map of this type or a java.util.Map
 * of Short to Double, and each array export has a plain form and one given a destination array.
 */
package gnu.trove.f;

import java.util.Map;

/**
 * A map of short keys to double values.
 */
public interface ag {
    int size();
    boolean isEmpty();
    boolean j_(short key);
    boolean a(double value);
    double b(short key);
    double a(short key, double value);
    double i_(short key);
    void a(gnu.trove.f.ag map);
    void a(Map<? extends Short, ? extends Double> map);
    void clear();
    gnu.trove.i.g c();
    short[] dP_();
    short[] a(short[] dest);
    gnu.trove.e_2 dQ_();
    double[] dR_();
    double[] a(double[] dest);
    short a();
    double b();
    boolean c_(gnu.trove.g.as procedure);
    boolean a(gnu.trove.g.z procedure);
    boolean a(gnu.trove.g.an procedure);
    gnu.trove.d.ao g();
    double b(short key, double value);
    void a(gnu.trove.b.c_2 function);
    boolean b(gnu.trove.g.an procedure);
    boolean k_(short key);
    boolean c(short key, double amount);
    double a(short key, double adjust_amount, double put_amount);
}
