/*
 * Declares a contract with long keys and char values, as its java.util.Map parameter shows, and
 * gives no implementation. Long arrays and char arrays each come out through a member with no
 * argument and an overload taking an array. Values also come as a gnu.trove.b_2.
 */
package gnu.trove.f;

import java.util.Map;

/**
 * A map of long keys to char values.
 */
public interface P {
    int size();
    boolean isEmpty();
    boolean f_(long l);
    boolean a(char c);
    char b(long l);
    char a(long l, char c);
    char e_(long l);
    void a(gnu.trove.f.P map);
    /**
     * Takes boxed Long keys and Character values, so a java.util.Map of those wrapper types can be
     * passed.
     */
    void a(Map<? extends Long, ? extends Character> map);
    void clear();
    gnu.trove.i.f c();
    long[] de_();
    long[] a(long[] keys);
    gnu.trove.b_2 df_();
    char[] dg_();
    char[] a(char[] values);
    long a();
    char b();
    boolean b_(gnu.trove.g.aa procedure);
    boolean a(gnu.trove.g.q procedure);
    boolean a(gnu.trove.g.U procedure);
    gnu.trove.d.W g();
    char b(long l, char c);
    void a(gnu.trove.b.b_2 function);
    boolean b(gnu.trove.g.U procedure);
    boolean g_(long l);
    boolean c(long l, char c);
    char a(long l, char c, char c2);
}
