/*
 * Declares a contract with keys of the type parameter K and byte values, and gives no
 * implementation. Keys come out as a java.util.Set, an Object array or a caller-typed K array.
 * Values come out as a gnu.trove.a_2 or as byte arrays.
 */
package gnu.trove.f;

import java.util.Map;
import java.util.Set;

/**
 * A map of object keys to byte values.
 */
public interface X<K> {
    int size();
    boolean isEmpty();
    boolean a(Object key);
    boolean a(byte val);
    byte b(Object key);
    byte a(K key, byte value);
    byte a_(Object key);
    /**
     * Accepts an X whose key type is K or a subtype of K, so a map with narrower keys can be
     * passed.
     */
    void a(gnu.trove.f.X<? extends K> m);
    void a(Map<? extends K, ? extends Byte> m);
    void clear();
    Set<K> a();
    Object[] b();
    K[] a(K[] array);
    gnu.trove.a_2 c();
    byte[] n_();
    byte[] a(byte[] dest);
    byte m_();
    boolean a_(gnu.trove.g.aj<? super K> procedure);
    boolean a(gnu.trove.g.h procedure);
    boolean a(gnu.trove.g.ac<? super K> p);
    gnu.trove.d.ae<K> o_();
    byte b(K key, byte val);
    void a(gnu.trove.b.a function);
    boolean b(gnu.trove.g.ac<? super K> procedure);
    boolean d(K key);
    boolean c(K key, byte val);
    byte a(K key, byte amount, byte put);
}
