/*
 * Declares a contract with long keys and int values, as its java.util.Map parameter shows, and
 * gives no implementation. Long arrays and int arrays each come out through a member with no
 * argument and an overload taking a destination array. Values also come as a gnu.trove.g_2.
 */
package gnu.trove.f;

import java.util.Map;

/**
 * A map of long keys to int values.
 */
public interface S {
    int a(long key, int value);
    int b(long key, int value);
    /**
     * Takes boxed Long keys and Integer values, so a java.util.Map of those wrapper types can be
     * passed.
     */
    void a(Map<? extends Long, ? extends Integer> map);
    void a(gnu.trove.f.S map);
    int b(long key);
    void clear();
    boolean isEmpty();
    int q_(long key);
    gnu.trove.i.f c();
    long[] dq_();
    long[] a(long[] dest);
    gnu.trove.g_2 dr_();
    int[] ds_();
    int[] a(int[] dest);
    boolean a(int val);
    boolean r_(long key);
    gnu.trove.d.Z g();
    boolean e_(gnu.trove.g.aa procedure);
    boolean a(gnu.trove.g.R procedure);
    boolean a(gnu.trove.g.X procedure);
    void a(gnu.trove.b.e function);
    boolean b(gnu.trove.g.X procedure);
    boolean s_(long key);
    boolean c(long key, int amount);
    int a(long key, int adjustAmount, int putAmount);
    int size();
    long a();
    int b();
}
