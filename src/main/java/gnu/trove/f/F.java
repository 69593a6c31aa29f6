/*
 * Declares a contract with float keys and short values, as its java.util.Map parameter shows, and
 * gives no implementation. Float arrays and short arrays each come out through a member with no
 * argument and an overload taking a destination array. Values are also offered as a gnu.trove.i_2.
 */
package gnu.trove.f;

import java.util.Map;

/**
 * A map of float keys to short values.
 */
public interface F {
    int size();
    boolean isEmpty();
    boolean A_(float k);
    boolean a(short v);
    short b(float k);
    short a(float key, short value);
    short z_(float key);
    void a(gnu.trove.f.F map);
    /**
     * Takes boxed Float keys and Short values, so a java.util.Map of those wrapper types can be
     * passed.
     */
    void a(Map<? extends Float, ? extends Short> map);
    void clear();
    gnu.trove.i.d_2 c();
    float[] cp_();
    float[] a(float[] dest);
    gnu.trove.i_2 cq_();
    short[] cr_();
    short[] a(short[] dest);
    float a();
    short b();
    boolean h_(gnu.trove.g.I procedure);
    boolean a(gnu.trove.g.as procedure);
    boolean a(gnu.trove.g.J procedure);
    gnu.trove.d.K g();
    short b(float key, short value);
    void a(gnu.trove.b.h function);
    boolean b(gnu.trove.g.J procedure);
    boolean B_(float key);
    boolean c(float key, short value);
    short a(float key, short value, short amount);
}
