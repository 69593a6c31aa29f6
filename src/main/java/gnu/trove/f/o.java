/*
 * Declares operations over char keys paired with values of type V: single-char lookups and
 * updates, bulk loading, exports to char or V arrays, a Collection of V, and callback-driven
 * walks.
 */
package gnu.trove.f;

import java.util.Collection;
import java.util.Map;

/**
 * A map of char keys to object values.
 */
public interface o<V> {
    int size();
    boolean isEmpty();
    boolean y_(char a_char);
    boolean a(Object a_object);
    V b(char a_char);
    V a(char a_char, V a_object);
    V c(char a_char);
    void a(gnu.trove.f.o<? extends V> a_map);
    void a(Map<? extends Character, ? extends V> a_map);
    void clear();
    gnu.trove.i.b_2 aX_();
    char[] b();
    char[] a(char[] a_array);
    Collection<V> c();
    Object[] aY_();
    V[] a(V[] a_array);
    char aW_();
    boolean g_(gnu.trove.g.q charVisitor);
    /**
     * The ? super V bound lets a procedure written for any supertype of V be passed here.
     */
    boolean a(gnu.trove.g.aj<? super V> objectProcedure);
    boolean a(gnu.trove.g.p<? super V> pPredicate);
    gnu.trove.d.r<V> aZ_();
    V b(char a_char, V value);
    void a(gnu.trove.b.g<V, V> vvFunction);
    boolean b(gnu.trove.g.p<? super V> pPredicate);
}
