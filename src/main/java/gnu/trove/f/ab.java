/*
 * Declares, without any code, the operations of a map from object keys to int values: queries take
 * any Object while puts take K, bulk puts accept another map of this type or a java.util.Map with
 * Integer values, and each array export comes in a plain form and one given a destination array.
 */
package gnu.trove.f;

import java.util.Map;
import java.util.Set;

/**
 * A map of object keys to int values.
 */
public interface ab<K> {
    int size();
    boolean isEmpty();
    boolean a(Object key);
    boolean a(int val);
    int b(Object key);
    int a(K key, int value);
    int h_(Object key);
    void a(gnu.trove.f.ab<? extends K> aIntMap);
    void a(Map<? extends K, ? extends Integer> map);
    void clear();
    Set<K> a();
    Object[] b();
    K[] a(K[] array);
    gnu.trove.g_2 c();
    int[] E_();
    int[] a(int[] array);
    int D_();
    boolean e_(gnu.trove.g.aj<? super K> procedure);
    boolean a(gnu.trove.g.R procedure);
    boolean a(gnu.trove.g.ag<? super K> procedure);
    gnu.trove.d.ai<K> F_();
    int b(K key, int adjust_amount);
    void a(gnu.trove.b.e function);
    boolean b(gnu.trove.g.ag<? super K> function);
    boolean d(K key);
    boolean c(K key, int value);
    int a(K key, int initial_value, int increment);
}
