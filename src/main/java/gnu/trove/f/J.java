/*
 * Declares a contract with int keys and float values, as its java.util.Map parameter shows, and
 * gives no implementation. Int arrays and float arrays each come out through a member with no
 * argument and an overload taking a destination array. Values also come as a gnu.trove.f_2.
 */
package gnu.trove.f;

import java.util.Map;

/**
 * A map of int keys to float values.
 */
public interface J {
    int size();
    boolean isEmpty();
    boolean a(int o);
    boolean a(float o);
    float b(int o);
    float a(int key, float value);
    float k_(int key);
    void a(gnu.trove.f.J map);
    /**
     * Takes boxed Integer keys and Float values, so a java.util.Map of those wrapper types can be
     * passed.
     */
    void a(Map<? extends Integer, ? extends Float> map);
    void clear();
    gnu.trove.i.e c();
    int[] cF_();
    int[] a(int[] dest);
    gnu.trove.f_2 cG_();
    float[] cH_();
    float[] a(float[] dest);
    int a();
    float b();
    boolean d_(gnu.trove.g.R procedure);
    boolean a(gnu.trove.g.I procedure);
    boolean a(gnu.trove.g.N procedure);
    gnu.trove.d.O g();
    float b(int key, float amount);
    void a(gnu.trove.b.d_2 function);
    boolean b(gnu.trove.g.N procedure);
    boolean l_(int key);
    boolean c(int key, float value);
    float a(int key, float amount, float def);
}
