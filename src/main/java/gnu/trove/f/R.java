package gnu.trove.f;

import java.util.Map;

/**
 * A map of long keys to float values.
 */
public interface R {
    int size();
    boolean isEmpty();
    boolean n_(long key);
    boolean a(float val);
    float b(long key);
    float a(long key, float value);
    float m_(long key);
    void a(gnu.trove.f.R m);
    void a(Map<? extends Long, ? extends Float> map);
    void clear();
    gnu.trove.i.f c();
    long[] dm_();
    long[] a(long[] array);
    gnu.trove.f_2 dn_();
    float[] do_();
    float[] a(float[] array);
    long a();
    float b();
    boolean d_(gnu.trove.g.aa procedure);
    boolean a(gnu.trove.g.I procedure);
    boolean a(gnu.trove.g.W procedure);
    gnu.trove.d.Y g();
    float b(long key, float value);
    float a(long key, float adjust_amount, float put_amount);
    void a(gnu.trove.b.d_2 function);
    boolean b(gnu.trove.g.W procedure);
    boolean o_(long key);
    boolean c(long key, float amount);
}
