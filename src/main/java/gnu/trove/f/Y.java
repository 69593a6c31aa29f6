/*
 * Declares a contract with keys of the type parameter K and char values, and gives no
 * implementation. Keys come out as a java.util.Set, an Object array or a caller-typed K array.
 * Values come out as a gnu.trove.b_2 or as char arrays.
 */
package gnu.trove.f;

import java.util.Map;
import java.util.Set;

/**
 * A map of object keys to char values.
 */
public interface Y<K> {
    int size();
    boolean isEmpty();
    boolean a(Object key);
    boolean a(char value);
    char b(Object key);
    char a(K key, char value);
    char e_(Object key);
    /**
     * Accepts a Y whose key type is K or a subtype of K, so a map with narrower keys can be
     * passed.
     */
    void a(gnu.trove.f.Y<? extends K> map);
    void a(Map<? extends K, ? extends Character> map);
    void clear();
    Set<K> a();
    Object[] b();
    K[] a(K[] array);
    gnu.trove.b_2 c();
    char[] s_();
    char[] a(char[] dest);
    char r_();
    boolean b_(gnu.trove.g.aj<? super K> p);
    boolean a(gnu.trove.g.q p);
    boolean a(gnu.trove.g.ad<? super K> p);
    gnu.trove.d.af<K> t_();
    char b(K key, char value);
    void a(gnu.trove.b.b_2 transformer);
    boolean b(gnu.trove.g.ad<? super K> p);
    boolean d(K key);
    boolean c(K key, char value);
    char a(K key, char amount, char defaultValue);
}
