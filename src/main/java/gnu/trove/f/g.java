/*
 * Declares, only as signatures, a map from byte keys to values of type V: methods taking a byte
 * key, a value or both, bulk copies, key arrays, value arrays and a Collection of V, procedures
 * from gnu.trove.g and a function from gnu.trove.b.
 */
package gnu.trove.f;

import java.util.Collection;
import java.util.Map;

/**
 * A map of byte keys to object values.
 */
public interface g<V> {
    int size();
    boolean isEmpty();
    boolean y_(byte key);
    boolean a(Object value);
    V b(byte key);
    V a(byte key, V value);
    V c(byte key);
    void a(gnu.trove.f.g<? extends V> m);
    /**
     * The wildcard lets a map whose values are any subtype of V be copied in.
     */
    void a(Map<? extends Byte, ? extends V> m);
    void clear();
    gnu.trove.i.a_2 aq_();
    byte[] b();
    byte[] a(byte[] dest);
    Collection<V> c();
    Object[] ar_();
    V[] a(V[] a);
    byte ap_();
    boolean g_(gnu.trove.g.h callable);
    boolean a(gnu.trove.g.aj<? super V> callable);
    boolean a(gnu.trove.g.g<? super V> callable);
    gnu.trove.d.i<V> as_();
    V b(byte key, V value);
    void a(gnu.trove.b.g<V, V> function);
    boolean b(gnu.trove.g.g<? super V> predicate);
}
