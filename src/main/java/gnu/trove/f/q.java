/*
 * Declares operations over double keys paired with byte values: single-key reads and writes, bulk
 * loading from another q or a java.util.Map of Double to Byte, exports to double or byte arrays,
 * and callback-driven walks.
 */
package gnu.trove.f;

import java.util.Map;

/**
 * A map of double keys to byte values.
 */
public interface q {
    int size();
    boolean isEmpty();
    boolean b_(double key);
    boolean a(byte value);
    byte b(double key);
    byte a(double key, byte value);
    byte a_(double key);
    void a(gnu.trove.f.q map);
    void a(Map<? extends Double, ? extends Byte> map);
    void clear();
    gnu.trove.i.c_2 c();
    double[] bf_();
    double[] a(double[] array);
    gnu.trove.a_2 bg_();
    byte[] bh_();
    byte[] a(byte[] array);
    double a();
    byte b();
    boolean a_(gnu.trove.g.z procedure);
    /**
     * h receives one byte per call and returns whether the walk should continue.
     */
    boolean a(gnu.trove.g.h procedure);
    boolean a(gnu.trove.g.s procedure);
    gnu.trove.d.t g();
    byte b(double key, byte value);
    void a(gnu.trove.b.a function);
    boolean b(gnu.trove.g.s procedure);
    boolean c_(double key);
    boolean c(double key, byte value);
    byte a(double key, byte adjustAmount, byte putAmount);
}
