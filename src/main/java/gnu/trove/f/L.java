/*
 * Declares a contract with int keys and long values, as its java.util.Map parameter shows, and
 * gives no implementation. Int arrays and long arrays each come out through a member with no
 * argument and an overload taking a destination array. Values also come as a gnu.trove.h_2.
 */
package gnu.trove.f;

import java.util.Map;

/**
 * A map of int keys to long values.
 */
public interface L {
    long a(int key, long value);
    long b(int key, long adjust_amount);
    /**
     * Takes boxed Integer keys and Long values, so a java.util.Map of those wrapper types can be
     * passed.
     */
    void a(Map<? extends Integer, ? extends Long> map);
    void a(gnu.trove.f.L map);
    long b(int key);
    void clear();
    boolean isEmpty();
    long p_(int key);
    gnu.trove.i.e c();
    int[] cN_();
    int[] a(int[] array);
    gnu.trove.h_2 cO_();
    long[] cP_();
    long[] a(long[] array);
    boolean a(long value);
    boolean a(int key);
    gnu.trove.d.R g();
    boolean f_(gnu.trove.g.R procedure);
    boolean a(gnu.trove.g.aa procedure);
    boolean a(gnu.trove.g.P procedure);
    void a(gnu.trove.b.f function);
    boolean b(gnu.trove.g.P procedure);
    boolean q_(int key);
    boolean c(int key, long amount);
    long a(int key, long amount, long initial_value);
    int size();
    int a();
    long b();
}
