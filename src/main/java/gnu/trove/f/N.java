/*
 * Declares a contract with int keys and short values, as its java.util.Map parameter shows, and
 * gives no implementation. Int arrays and short arrays each come out through a member with no
 * argument and an overload taking a destination array. Values also come as a
 * gnu.trove.TShortCollection.
 */
package gnu.trove.f;

import java.util.Map;

/**
 * A map of int keys to short values.
 */
public interface N {
    int size();
    boolean isEmpty();
    boolean a(int key);
    boolean a(short value);
    short b(int key);
    short a(int key, short value);
    short s_(int key);
    void a(gnu.trove.f.N map);
    /**
     * Takes boxed Integer keys and Short values, so a java.util.Map of those wrapper types can be
     * passed.
     */
    void a(Map<? extends Integer, ? extends Short> map);
    void clear();
    gnu.trove.i.e c();
    int[] cW_();
    int[] a(int[] array);
    gnu.trove.TShortCollection cX_();
    short[] cY_();
    short[] a(short[] array);
    int a();
    short b();
    boolean h_(gnu.trove.g.R action);
    boolean a(gnu.trove.g.as action);
    boolean a(gnu.trove.g.S action);
    gnu.trove.d.T g();
    short b(int key, short value);
    void a(gnu.trove.b.h operation);
    boolean b(gnu.trove.g.S action);
    boolean t_(int key);
    boolean c(int key, short value);
    short a(int key, short value, short other);
}
