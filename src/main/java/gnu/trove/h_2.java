/*
 * Declares the operations of a collection of long values, with no implementation: size, emptiness
 * and clear, plus single-letter overloads over one long, a long array, a java.util.Collection or
 * another h_2, and one over a gnu.trove.g.aa. Implementers decide what each overload means.
 */
package gnu.trove;

import java.util.Collection;

/**
 * A collection of long values.
 */
public interface h_2 {
    gnu.trove.d.aa b();
    long a();
    int size();
    boolean isEmpty();
    boolean a(long entry);
    long[] c();
    long[] a(long[] dest);
    boolean b(long entry);
    boolean c(long entry);
    boolean a(Collection<?> collection);
    boolean a(gnu.trove.h_2 objectCollection);
    boolean b(long[] array);
    boolean b(Collection<? extends Long> collection);
    boolean b(gnu.trove.h_2 objectCollection);
    boolean c(long[] array);
    boolean c(Collection<?> collection);
    boolean c(gnu.trove.h_2 objectCollection);
    boolean d(long[] array);
    boolean d(Collection<?> collection);
    boolean d(gnu.trove.h_2 objectCollection);
    boolean e(long[] array);
    void clear();
    boolean a(gnu.trove.g.aa procedure);
}
