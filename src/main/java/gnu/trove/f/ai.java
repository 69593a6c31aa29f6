/*
 * Declares, without any code, the operations of a map from short keys to int values: lookups and
 * updates take primitive shorts, bulk puts accept another map of this type or a java.util.Map of
 * Short to Integer, and each array export has a plain form and one given a destination array.
 */
package gnu.trove.f;

import java.util.Map;

/**
 * A map of short keys to int values.
 */
public interface ai {
    int a(short key, int value);
    int b(short key, int value);
    void a(Map<? extends Short, ? extends Integer> map);
    void a(gnu.trove.f.ai otherMap);
    int b(short key);
    void clear();
    boolean isEmpty();
    int q_(short key);
    gnu.trove.i.g c();
    short[] dX_();
    short[] a(short[] dest);
    gnu.trove.g_2 dY_();
    int[] dZ_();
    int[] a(int[] dest);
    boolean a(int value);
    boolean r_(short key);
    gnu.trove.d.aq g();
    boolean e_(gnu.trove.g.as procedure);
    boolean a(gnu.trove.g.R procedure);
    boolean a(gnu.trove.g.ap procedure);
    void a(gnu.trove.b.e function);
    boolean b(gnu.trove.g.ap procedure);
    boolean s_(short key);
    boolean c(short key, int amount);
    int a(short key, int adjust_amount, int put_amount);
    int size();
    short a();
    int b();
}
