/*
 * Declares, without any code, the operations of a map from object keys to float values: queries
 * take any Object while puts take K, bulk puts accept another map of this type or a java.util.Map
 * with Float values, and each array export comes in a plain form and one given a destination
 * array.
 */
package gnu.trove.f;

import java.util.Map;
import java.util.Set;

/**
 * A map of object keys to float values.
 */
public interface aa<K> {
    int size();
    boolean isEmpty();
    boolean a(Object key);
    boolean a(float value);
    float b(Object key);
    float a(K key, float value);
    float g_(Object key);
    void a(gnu.trove.f.aa<? extends K> m);
    void a(Map<? extends K, ? extends Float> m);
    void clear();
    Set<K> a();
    Object[] b();
    K[] a(K[] array);
    gnu.trove.f_2 c();
    float[] A_();
    float[] a(float[] array);
    float z_();
    boolean d_(gnu.trove.g.aj<? super K> gaj);
    boolean a(gnu.trove.g.I i);
    boolean a(gnu.trove.g.af<? super K> gaj);
    gnu.trove.d.ah<K> B_();
    float b(K key, float value);
    void a(gnu.trove.b.d_2 d_);
    boolean b(gnu.trove.g.af<? super K> af);
    boolean d(K key);
    boolean c(K key, float f);
    float a(K key, float f1, float f2);
}
