/*
 * Declares the operations of a double-valued list type, with no implementation, on top of the
 * collection contract gnu.trove.e_2, which it extends. Members address values by int offset, read
 * and write double arrays with optional offset and length windows, and accept a java.util.Random,
 * a gnu.trove.b.c_2 function or gnu.trove.g.z procedures.
 */
package gnu.trove.e;

import java.util.Random;

/**
 * A list of double values.
 */
public interface c_2 extends gnu.trove.e_2 {
    void f(double[] vals);
    void a(double[] vals, int offset, int length);
    void c(int offset, double value);
    void b(int offset, double[] values);
    void b(int offset, double[] values, int valOffset, int len);
    double a(int offset);
    double a(int offset, double value);
    double b(int offset, double value);
    void a(int offset, double[] values);
    void a(int offset, double[] values, int valOffset, int len);
    double b(int offset);
    void a(int offset, int length);
    void a(gnu.trove.b.c_2 function);
    void d();
    void d(int from, int to);
    void a(Random rand);
    /**
     * Returns c_2 itself, as do the two overloads taking a gnu.trove.g.z condition, so their
     * results can be used with each member declared here.
     */
    c_2 b(int from, int to);
    double[] c(int offset, int len);
    double[] b(double[] dest, int offset, int len);
    double[] a(double[] dest, int sourcePos, int destPos, int len);
    boolean d(gnu.trove.g.z procedure);
    void e();
    void e(int from, int to);
    void f(double value);
    void a(int fromIndex, int toIndex, double value);
    int g(double value);
    int a(double value, int fromIndex, int toIndex);
    int d(double value);
    int d(int offset, double value);
    int e(double value);
    int e(int offset, double value);
    c_2 b(gnu.trove.g.z condition);
    c_2 c(gnu.trove.g.z condition);
    double f();
    double g();
    double h();
}
