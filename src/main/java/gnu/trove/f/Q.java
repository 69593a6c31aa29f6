/*
 * Declares a contract with long keys and double values, as its java.util.Map parameter shows, and
 * gives no implementation. Long arrays and double arrays each come out through a member with no
 * argument and an overload taking a destination array. Values are also offered as the collection
 * contract gnu.trove.e_2.
 */
package gnu.trove.f;

import java.util.Map;

/**
 * A map of long keys to double values.
 */
public interface Q {
    int size();
    boolean isEmpty();
    boolean j_(long key);
    boolean a(double val);
    double b(long key);
    double a(long key, double value);
    double i_(long key);
    void a(gnu.trove.f.Q m);
    /**
     * Takes boxed Long keys and Double values, so a java.util.Map of those wrapper types can be
     * passed.
     */
    void a(Map<? extends Long, ? extends Double> map);
    void clear();
    gnu.trove.i.f c();
    long[] di_();
    long[] a(long[] array);
    gnu.trove.e_2 dj_();
    double[] dk_();
    double[] a(double[] array);
    long a();
    double b();
    boolean c_(gnu.trove.g.aa procedure);
    boolean a(gnu.trove.g.z procedure);
    boolean a(gnu.trove.g.V procedure);
    gnu.trove.d.X g();
    double b(long key, double adjust_amount);
    void a(gnu.trove.b.c_2 function);
    boolean b(gnu.trove.g.V procedure);
    boolean k_(long key);
    boolean c(long key, double value);
    double a(long key, double amount, double zeroValue);
}
