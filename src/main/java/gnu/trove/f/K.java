/*
 * Declares a contract whose keys and values are both int, as its java.util.Map parameter shows,
 * and gives no implementation. Because both sides share one type, int arrays come out through four
 * members. Values are also offered as a gnu.trove.g_2.
 */
package gnu.trove.f;

import java.util.Map;

/**
 * A map of int keys to int values.
 */
public interface K {
    int size();
    boolean isEmpty();
    boolean a(int entry);
    boolean b(int entry);
    int n_(int offset);
    int a_(int fill, int value);
    int o_(int entry);
    void a(gnu.trove.f.K c);
    void a(Map<? extends Integer, ? extends Integer> m);
    void clear();
    gnu.trove.i.e c();
    int[] cJ_();
    /**
     * Has the same int[] parameter type as b(int[]), so the two members are told apart only by
     * their names.
     */
    int[] a(int[] arr);
    gnu.trove.g_2 cK_();
    int[] cL_();
    int[] b(int[] dest);
    int a();
    int b();
    boolean e_(gnu.trove.g.R procedure);
    boolean b(gnu.trove.g.R procedure);
    boolean a(gnu.trove.g.O procedure);
    gnu.trove.d.P g();
    int b(int key, int amount);
    void a(gnu.trove.b.e operator);
    boolean b(gnu.trove.g.O predicate);
    boolean e(int entry);
    boolean c(int entry, int amount);
    int a(int entry, int incr, int dflt);
}
