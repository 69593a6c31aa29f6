/*
 * Declares a contract with int keys and char values, as its java.util.Map parameter shows, and
 * gives no implementation. Int arrays and char arrays each come out through a member with no
 * argument and an overload taking a destination array. Values also come as a gnu.trove.b_2.
 */
package gnu.trove.f;

import java.util.Map;

/**
 * A map of int keys to char values.
 */
public interface H {
    int size();
    boolean isEmpty();
    boolean a(int key);
    boolean a(char val);
    char b(int key);
    char a(int key, char value);
    char g_(int key);
    void a(gnu.trove.f.H m);
    /**
     * Takes boxed Integer keys and Character values, so a java.util.Map of those wrapper types can
     * be passed.
     */
    void a(Map<? extends Integer, ? extends Character> map);
    void clear();
    gnu.trove.i.e c();
    int[] cx_();
    int[] a(int[] dest);
    gnu.trove.b_2 cy_();
    char[] cz_();
    char[] a(char[] dest);
    int a();
    char b();
    boolean b_(gnu.trove.g.R procedure);
    boolean a(gnu.trove.g.q procedure);
    boolean a(gnu.trove.g.L function);
    gnu.trove.d.M g();
    char b(int key, char putDefault);
    void a(gnu.trove.b.b_2 function);
    boolean b(gnu.trove.g.L function);
    boolean h_(int key);
    boolean c(int key, char value);
    char a(int key, char k, char v);
}
