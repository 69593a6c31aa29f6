/*
 * Declares, without any code, the operations of a map from short keys to byte values: lookups and
 * updates take primitive shorts, bulk puts accept another map of this type or a java.util.Map of
 * Short to Byte, and each array export has a plain form and a form given a destination array.
 */
package gnu.trove.f;

import java.util.Map;

/**
 * A map of short keys to byte values.
 */
public interface ae {
    int size();
    boolean isEmpty();
    boolean b_(short key);
    boolean a(byte value);
    byte b(short key);
    byte a(short key, byte value);
    byte a_(short key);
    void a(gnu.trove.f.ae map);
    void a(Map<? extends Short, ? extends Byte> map);
    void clear();
    gnu.trove.i.g c();
    short[] dH_();
    short[] a(short[] keys);
    gnu.trove.TByteCollection dI_();
    byte[] dJ_();
    byte[] a(byte[] values);
    short a();
    byte b();
    boolean a_(gnu.trove.g.as procedure);
    boolean a(gnu.trove.g.h procedure);
    boolean a(gnu.trove.g.al procedure);
    gnu.trove.d.am g();
    byte b(short key, byte value);
    void a(gnu.trove.b.a map);
    boolean b(gnu.trove.g.al procedure);
    boolean c_(short key);
    boolean c(short key, byte value);
    byte a(short key, byte value, byte amount);
}
