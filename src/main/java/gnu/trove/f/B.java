/*
 * Declares a contract whose keys and values are both float, as its java.util.Map parameter shows,
 * and gives no implementation. Because both sides share one type, float arrays come out through
 * four members, two of which take a destination array.
 */
package gnu.trove.f;

import java.util.Map;

/**
 * A map of float keys to float values.
 */
public interface B {
    float a(float key, float value);
    float b(float key, float value);
    void a(Map<? extends Float, ? extends Float> map);
    void a(gnu.trove.f.B map);
    float c(float key);
    void clear();
    boolean isEmpty();
    float m_(float key);
    gnu.trove.i.d_2 c();
    float[] bY_();
    /**
     * Has the same float[] parameter type as b(float[]), so the two members are told apart only by
     * their names.
     */
    float[] a(float[] array);
    gnu.trove.f_2 bZ_();
    float[] ca_();
    float[] b(float[] array);
    boolean b(float val);
    boolean n_(float key);
    gnu.trove.d.F g();
    boolean d_(gnu.trove.g.I procedure);
    boolean b(gnu.trove.g.I procedure);
    boolean a(gnu.trove.g.E procedure);
    void a(gnu.trove.b.d_2 function);
    boolean b(gnu.trove.g.E procedure);
    boolean e(float key);
    boolean c(float key, float amount);
    float a(float key, float adjust_amount, float put_amount);
    int size();
    float a();
    float b();
}
