/*
 * Declares a contract with int keys and byte values, as its java.util.Map parameter shows, and
 * gives no implementation. Int arrays and byte arrays each come out through a member with no
 * argument and an overload taking a destination array. Values also come as a gnu.trove.a_2.
 */
package gnu.trove.f;

import java.util.Map;

/**
 * A map of int keys to byte values.
 */
public interface G {
    int size();
    boolean isEmpty();
    boolean a(int key);
    boolean a(byte value);
    byte b(int key);
    byte a(int k, byte v);
    byte d_(int key);
    void a(gnu.trove.f.G m);
    /**
     * Takes boxed Integer keys and Byte values, so a java.util.Map of those wrapper types can be
     * passed.
     */
    void a(Map<? extends Integer, ? extends Byte> map);
    void clear();
    gnu.trove.i.e c();
    int[] ct_();
    int[] a(int[] dest);
    gnu.trove.a_2 cu_();
    byte[] cv_();
    byte[] a(byte[] dest);
    int a();
    byte b();
    boolean a_(gnu.trove.g.R procedure);
    boolean a(gnu.trove.g.h procedure);
    boolean a(gnu.trove.g.K procedure);
    gnu.trove.d.L g();
    byte b(int key, byte value);
    void a(gnu.trove.b.a function);
    boolean b(gnu.trove.g.K procedure);
    boolean f_(int key);
    boolean c(int key, byte value);
    byte a(int key, byte amount, byte initialValue);
}
