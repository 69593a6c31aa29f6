/*
 * Declares a double-valued collection contract with no implementation. size, isEmpty and clear
 * follow java.util naming, and the other members take single doubles, double arrays,
 * java.util.Collection objects or other e_2 instances.
 */
package gnu.trove;

import java.util.Collection;

/**
 * A collection of double values.
 */
public interface e_2 {
    gnu.trove.d.y b();
    double a();
    int size();
    boolean isEmpty();
    boolean a(double entry);
    double[] c();
    double[] a(double[] dest);
    boolean b(double entry);
    boolean c(double entry);
    boolean a(Collection<?> collection);
    boolean a(gnu.trove.e_2 collection);
    boolean b(double[] array);
    /**
     * The other Collection overloads here take Collection<?>, but this one accepts only
     * collections of Double.
     */
    boolean b(Collection<? extends Double> collection);
    boolean b(gnu.trove.e_2 collection);
    boolean c(double[] array);
    boolean c(Collection<?> collection);
    boolean c(gnu.trove.e_2 collection);
    boolean d(double[] array);
    boolean d(Collection<?> collection);
    boolean d(gnu.trove.e_2 collection);
    boolean e(double[] array);
    void clear();
    boolean a(gnu.trove.g.z procedure);
}
