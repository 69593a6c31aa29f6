/*
 * Declares, only as signatures, the operations of a map from char keys to float values: methods
 * taking a char key, a float value or both, bulk copies from another l or a java.util.Map, key and
 * value arrays, procedures from gnu.trove.g and a function from gnu.trove.b.
 */
package gnu.trove.f;

import java.util.Map;

/**
 * A map of char keys to float values.
 */
public interface l {
    int size();
    boolean isEmpty();
    boolean n_(char key);
    boolean a(float val);
    float b(char key);
    float a(char key, float value);
    float m_(char key);
    void a(gnu.trove.f.l map);
    /**
     * Accepts a java.util.Map of boxed Character keys and Float values.
     */
    void a(Map<? extends Character, ? extends Float> map);
    void clear();
    gnu.trove.i.b_2 c();
    char[] aK_();
    char[] a(char[] dest);
    gnu.trove.f_2 aL_();
    float[] aM_();
    float[] a(float[] dest);
    char a();
    float b();
    boolean d_(gnu.trove.g.q procedure);
    boolean a(gnu.trove.g.I procedure);
    boolean a(gnu.trove.g.m procedure);
    gnu.trove.d.n g();
    float b(char key, float value);
    void a(gnu.trove.b.d_2 function);
    boolean b(gnu.trove.g.m procedure);
    boolean o_(char key);
    boolean c(char key, float value);
    float a(char key, float amount, float putAmount);
}
