/*
 * Declares a contract with keys of the type parameter K and double values, and gives no
 * implementation. Keys come out as a java.util.Set, an Object array or a caller-typed K array.
 * Values come out as the collection contract gnu.trove.e_2 or as double arrays.
 */
package gnu.trove.f;

import java.util.Map;
import java.util.Set;

/**
 * A map of object keys to double values.
 */
public interface Z<K> {
    int size();
    boolean isEmpty();
    boolean a(Object key);
    boolean a(double val);
    double b(Object key);
    double a(K key, double value);
    double f_(Object key);
    /**
     * Accepts a Z whose key type is K or a subtype of K, so a map with narrower keys can be passed
     * alongside java.util.Map input.
     */
    void a(gnu.trove.f.Z<? extends K> m);
    void a(Map<? extends K, ? extends Double> m);
    void clear();
    Set<K> a();
    Object[] b();
    K[] a(K[] array);
    gnu.trove.e_2 c();
    double[] w_();
    double[] a(double[] array);
    double v_();
    boolean c_(gnu.trove.g.aj<? super K> procedure);
    boolean a(gnu.trove.g.z procedure);
    boolean a(gnu.trove.g.ae<? super K> procedure);
    gnu.trove.d.ag<K> x_();
    double b(K key, double value);
    void a(gnu.trove.b.c_2 procedure);
    boolean b(gnu.trove.g.ae<? super K> procedure);
    boolean d(K key);
    boolean c(K key, double amount);
    double a(K key, double initialValue, double increment);
}
