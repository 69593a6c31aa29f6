/*
 * Declares, only as signatures, the operations of a map from byte keys to long values: methods
 * taking a byte key, a long value or both, bulk copies from another f or a java.util.Map, key and
 * value arrays, procedures from gnu.trove.g and a function from gnu.trove.b.
 */
package gnu.trove.f;

import java.util.Map;

/**
 * A map of byte keys to long values.
 */
public interface f {
    long a(byte key, long value);
    long b(byte key, long value);
    /**
     * Accepts a java.util.Map of boxed Byte keys and Long values.
     */
    void a(Map<? extends Byte, ? extends Long> map);
    void a(gnu.trove.f.f map);
    long b(byte key);
    void clear();
    boolean isEmpty();
    long u_(byte key);
    gnu.trove.i.a_2 c();
    byte[] al_();
    byte[] a(byte[] array);
    gnu.trove.h_2 am_();
    long[] an_();
    long[] a(long[] array);
    boolean a(long value);
    boolean v_(byte key);
    gnu.trove.d.h g();
    boolean f_(gnu.trove.g.h procedure);
    boolean a(gnu.trove.g.aa procedure);
    boolean a(gnu.trove.g.f procedure);
    void a(gnu.trove.b.f function);
    boolean b(gnu.trove.g.f procedure);
    boolean w_(byte key);
    boolean c(byte key, long amount);
    long a(byte key, long adjustAmount, long putAmount);
    int size();
    byte a();
    long b();
}
