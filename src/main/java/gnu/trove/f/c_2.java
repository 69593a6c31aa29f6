/*
 * Declares, only as signatures, the operations of a map from byte keys to double values: methods
 * taking a byte key, a double value or both, bulk copies from another c_2 or a java.util.Map, key
 * and value arrays, procedures from gnu.trove.g and a function from gnu.trove.b.
 */
package gnu.trove.f;

import java.util.Map;

/**
 * A map of byte keys to double values.
 */
public interface c_2 {
    int size();
    boolean isEmpty();
    boolean j_(byte key);
    boolean a(double val);
    double b(byte key);
    double a(byte key, double value);
    double i_(byte key);
    void a(gnu.trove.f.c_2 m);
    /**
     * Accepts a java.util.Map of boxed Byte keys and Double values.
     */
    void a(Map<? extends Byte, ? extends Double> m);
    void clear();
    gnu.trove.i.a_2 c();
    byte[] Z_();
    byte[] a(byte[] dest);
    gnu.trove.e_2 aa_();
    double[] ab_();
    double[] a(double[] dest);
    byte a();
    double b();
    boolean c_(gnu.trove.g.h procedure);
    boolean a(gnu.trove.g.z procedure);
    boolean a(gnu.trove.g.c_2 procedure);
    gnu.trove.d.d_2 g();
    double b(byte key, double value);
    void a(gnu.trove.b.c_2 function);
    boolean b(gnu.trove.g.c_2 procedure);
    boolean k_(byte key);
    boolean c(byte key, double value);
    double a(byte key, double adjustAmount, double putAmount);
}
