/*
 * Declares the operations of a long-valued list type, with no implementation, extending
 * gnu.trove.h_2. Members address values by int offset, move long arrays with optional offset and
 * length windows, and accept a java.util.Random, a gnu.trove.b.f function or gnu.trove.g.aa
 * procedures.
 */
package gnu.trove.e;

import java.util.Random;

/**
 * A list of long values.
 */
public interface h extends gnu.trove.h_2 {
    void f(long[] vals);
    void a(long[] vals, int offset, int length);
    void c(int offset, long value);
    void b(int offset, long[] values);
    void b(int offset, long[] values, int valOffset, int len);
    long a(int offset);
    long a(int offset, long value);
    long b(int offset, long value);
    void a(int offset, long[] values);
    void a(int offset, long[] values, int valOffset, int len);
    long b(int offset);
    void a(int offset, int length);
    void a(gnu.trove.b.f function);
    void d();
    void d(int from, int to);
    void a(Random rand);
    /**
     * Returns h itself, as do the two overloads taking a gnu.trove.g.aa condition, so their
     * results support each member declared here.
     */
    h b(int from, int to);
    long[] c(int offset, int len);
    long[] b(long[] dest, int offset, int len);
    long[] a(long[] dest, int sourcePos, int destPos, int len);
    boolean d(gnu.trove.g.aa procedure);
    void e();
    void e(int from, int to);
    void f(long value);
    void a(int fromIndex, int toIndex, long value);
    int g(long value);
    int a(long value, int fromIndex, int toIndex);
    int d(long value);
    int d(int offset, long value);
    int e(long value);
    int e(int offset, long value);
    h b(gnu.trove.g.aa condition);
    h c(gnu.trove.g.aa condition);
    long f();
    long g();
    long h();
}
