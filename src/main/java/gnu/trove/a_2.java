/*
 * Declares the operations of a collection of byte values: size, isEmpty and clear, plus groups of
 * boolean methods that take a single byte, a byte array, a java.util.Collection or another a_2,
 * and methods that return a byte or a byte array.
 */
package gnu.trove;

import java.util.Collection;

/**
 * A collection of byte values.
 */
public interface a_2 {
    gnu.trove.d.g b();
    byte a();
    int size();
    boolean isEmpty();
    boolean a(byte entry);
    byte[] c();
    byte[] a(byte[] dest);
    boolean b(byte entry);
    boolean c(byte entry);
    boolean a(Collection<?> collection);
    boolean a(gnu.trove.a_2 collection);
    boolean b(byte[] array);
    boolean b(Collection<? extends Byte> collection);
    boolean b(gnu.trove.a_2 collection);
    boolean c(byte[] values);
    boolean c(Collection<?> collection);
    boolean c(gnu.trove.a_2 collection);
    boolean d(byte[] array);
    boolean d(Collection<?> collection);
    boolean d(gnu.trove.a_2 collection);
    boolean e(byte[] values);
    void clear();
    boolean a(gnu.trove.g.h v);
}
