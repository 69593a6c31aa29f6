/*
 * Declares, only as signatures, the operations of a map from byte keys to char values: methods
 * taking a byte key, a char value or both, bulk copies from another b_2 or a java.util.Map, key
 * and value arrays, procedures from gnu.trove.g and a function from gnu.trove.b.
 */
package gnu.trove.f;

import java.util.Map;

/**
 * A map of byte keys to char values.
 */
public interface b_2 {
    int size();
    boolean isEmpty();
    boolean f_(byte key);
    boolean a(char value);
    char b(byte key);
    char a(byte key, char value);
    char e_(byte key);
    void a(gnu.trove.f.b_2 map);
    /**
     * Accepts a java.util.Map of boxed Byte keys and Character values.
     */
    void a(Map<? extends Byte, ? extends Character> map);
    void clear();
    gnu.trove.i.a_2 c();
    byte[] V_();
    byte[] a(byte[] keys);
    gnu.trove.b_2 W_();
    char[] X_();
    char[] a(char[] values);
    byte a();
    char b();
    boolean b_(gnu.trove.g.h procedure);
    boolean a(gnu.trove.g.q procedure);
    boolean a(gnu.trove.g.b_2 procedure);
    gnu.trove.d.c_2 g();
    char b(byte key, char value);
    void a(gnu.trove.b.b_2 function);
    boolean b(gnu.trove.g.b_2 procedure);
    boolean g_(byte key);
    boolean c(byte key, char amount);
    char a(byte key, char adjustAmount, char putAmount);
}
