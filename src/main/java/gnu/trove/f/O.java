/*
 * Declares a contract with long keys and byte values, as its java.util.Map parameter shows, and
 * gives no implementation. Long arrays and byte arrays each come out through a member with no
 * argument and an overload taking a destination array. Values also come as a gnu.trove.a_2.
 */
package gnu.trove.f;

import java.util.Map;

/**
 * A map of long keys to byte values.
 */
public interface O {
    int size();
    boolean isEmpty();
    boolean b_(long key);
    boolean a(byte val);
    byte b(long key);
    byte a(long key, byte value);
    byte a_(long key);
    void a(gnu.trove.f.O m);
    /**
     * Takes boxed Long keys and Byte values, so a java.util.Map of those wrapper types can be
     * passed.
     */
    void a(Map<? extends Long, ? extends Byte> map);
    void clear();
    gnu.trove.i.f c();
    long[] da_();
    long[] a(long[] dest);
    gnu.trove.a_2 db_();
    byte[] dc_();
    byte[] a(byte[] dest);
    long a();
    byte b();
    boolean a_(gnu.trove.g.aa procedure);
    boolean a(gnu.trove.g.h action);
    boolean a(gnu.trove.g.T procedure);
    gnu.trove.d.V g();
    byte b(long key, byte amount);
    void a(gnu.trove.b.a function);
    boolean b(gnu.trove.g.T procedure);
    boolean c_(long key);
    boolean c(long key, byte value);
    byte a(long key, byte multiplier, byte defaultValue);
}
