/*
 * Declares, only as signatures, the operations of a map from char keys to char values: methods
 * taking a char key, a char value or both, bulk copies from another j or a java.util.Map, char
 * arrays, procedures from gnu.trove.g and a function from gnu.trove.b.
 */
package gnu.trove.f;

import java.util.Map;

/**
 * A map of char keys to char values.
 */
public interface j {
    int size();
    boolean isEmpty();
    boolean f_(char key);
    boolean b(char value);
    char c(char key);
    char a(char key, char value);
    char e_(char key);
    void a(gnu.trove.f.j map);
    /**
     * Accepts a java.util.Map of boxed Character keys and values.
     */
    void a(Map<? extends Character, ? extends Character> map);
    void clear();
    gnu.trove.i.b_2 c();
    char[] aC_();
    char[] a(char[] array);
    gnu.trove.b_2 aD_();
    char[] aE_();
    char[] b(char[] array);
    char a();
    char b();
    boolean b_(gnu.trove.g.q procedure);
    boolean b(gnu.trove.g.q procedure);
    boolean a(gnu.trove.g.k procedure);
    gnu.trove.d.l g();
    char b(char value, char increment);
    void a(gnu.trove.b.b_2 action);
    boolean b(gnu.trove.g.k procedure);
    boolean e(char value);
    boolean c(char key, char amount);
    char a(char key, char incr, char adjust);
}
