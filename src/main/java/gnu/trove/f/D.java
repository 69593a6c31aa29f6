/*
 * Declares a contract with float keys and long values, as its java.util.Map parameter shows, and
 * gives no implementation. Float arrays and long arrays each come out through a member with no
 * argument and an overload taking a destination array.
 */
package gnu.trove.f;

import java.util.Map;

/**
 * A map of float keys to long values.
 */
public interface D {
    long a(float key, long value);
    long b(float key, long value);
    /**
     * Takes boxed Float keys and Long values, so a java.util.Map of those wrapper types can be
     * loaded through this contract.
     */
    void a(Map<? extends Float, ? extends Long> map);
    void a(gnu.trove.f.D map);
    long b(float key);
    void clear();
    boolean isEmpty();
    long u_(float key);
    gnu.trove.i.d_2 c();
    float[] cg_();
    float[] a(float[] array);
    Object ch_();
    long[] ci_();
    long[] a(long[] array);
    boolean a(long value);
    boolean v_(float key);
    gnu.trove.d.I g();
    boolean f_(gnu.trove.g.I collection);
    boolean a(gnu.trove.g.aa procedure);
    boolean a(gnu.trove.g.G procedure);
    void a(gnu.trove.b.f function);
    boolean b(gnu.trove.g.G procedure);
    boolean w_(float key);
    boolean c(float key, long amount);
    long a(float key, long amount, long initialValue);
    int size();
    float a();
    long b();
}
