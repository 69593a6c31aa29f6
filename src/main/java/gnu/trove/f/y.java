/*
 * Declares operations over float keys paired with byte values: single-key reads and writes, bulk
 * loading from another y or a java.util.Map, exports to float or byte arrays, and callback-driven
 * walks.
 */
package gnu.trove.f;

import java.util.Map;

/**
 * A map of float keys to byte values.
 */
public interface y {
    int size();
    boolean isEmpty();
    boolean b_(float k);
    boolean a(byte v);
    byte b(float k);
    byte a(float k, byte v);
    byte a_(float k);
    void a(gnu.trove.f.y map);
    void a(Map<? extends Float, ? extends Byte> map);
    void clear();
    gnu.trove.i.d_2 c();
    float[] bM_();
    float[] a(float[] array);
    gnu.trove.a_2 bN_();
    byte[] bO_();
    byte[] a(byte[] array);
    float a();
    byte b();
    boolean a_(gnu.trove.g.I procedure);
    boolean a(gnu.trove.g.h procedure);
    boolean a(gnu.trove.g.B procedure);
    gnu.trove.d.C g();
    byte b(float key, byte value);
    void a(gnu.trove.b.a function);
    boolean b(gnu.trove.g.B procedure);
    boolean c_(float key);
    boolean c(float key, byte value);
    byte a(float key, byte value, byte other);
}
