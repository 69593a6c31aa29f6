/*
 * Declares, without any code, the operations of a map from object keys to long values: queries
 * take any Object while puts take K, bulk puts accept another map of this type or a java.util.Map
 * with Long values, and the values view is typed as a TLongCollection.
 */
package gnu.trove.f;

import java.util.Map;
import java.util.Set;

/**
 * A map of object keys to long values.
 */
public interface ac<K> {
    int size();
    boolean isEmpty();
    boolean a(Object key);
    boolean a(long value);
    long b(Object key);
    long a(K key, long value);
    long i_(Object key);
    void a(gnu.trove.f.ac<? extends K> other);
    void a(Map<? extends K, ? extends Long> other);
    void clear();
    Set<K> a();
    Object[] b();
    K[] a(K[] array);
    gnu.trove.TLongCollection c();
    long[] I_();
    long[] a(long[] array);
    long H_();
    boolean f_(gnu.trove.g.aj<? super K> procedure);
    boolean a(gnu.trove.g.aa procedure);
    boolean a(gnu.trove.g.ah<? super K> procedure);
    gnu.trove.d.aj<K> J_();
    long b(K key, long value);
    void a(gnu.trove.b.f function);
    boolean b(gnu.trove.g.ah<? super K> procedure);
    boolean d(K key);
    boolean c(K key, long value);
    long a(K key, long value, long otherValue);
}
