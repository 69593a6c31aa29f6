/*
 * Declares a contract with long keys and values of the type parameter V, and gives no
 * implementation. Keys come out as long arrays. Values come out as a java.util.Collection, an
 * Object array or a caller-typed V array.
 */
package gnu.trove.f;

import java.util.Collection;
import java.util.Map;

/**
 * A map of long keys to object values.
 */
public interface U<V> {
    int size();
    boolean isEmpty();
    boolean y_(long key);
    boolean a(Object val);
    V b(long key);
    V a(long key, V v);
    V c(long key);
    /**
     * Accepts a U whose value type is V or a subtype of V, so a map with narrower values can be
     * passed.
     */
    void a(gnu.trove.f.U<? extends V> map);
    void a(Map<? extends Long, ? extends V> map);
    void clear();
    gnu.trove.i.f dz_();
    long[] b();
    long[] a(long[] a);
    Collection<V> c();
    Object[] dA_();
    V[] a(V[] array);
    long dy_();
    boolean g_(gnu.trove.g.aa kp);
    boolean a(gnu.trove.g.aj<? super V> p);
    /**
     * The ? super V bound lets a procedure written for a supertype of V be passed here.
     */
    boolean a(gnu.trove.g.Z<? super V> p);
    gnu.trove.d.ac<V> dB_();
    V b(long key, V v);
    void a(gnu.trove.b.g<V, V> function);
    boolean b(gnu.trove.g.Z<? super V> p);
}
