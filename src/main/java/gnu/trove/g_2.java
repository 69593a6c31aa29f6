/*
 * Declares the operations of a collection of int values, with no implementation: size, emptiness
 * and clear, plus single-letter overloads that take one int, an int array, a java.util.Collection
 * or another g_2, and one that takes a gnu.trove.g.R. What each overload does is left to the
 * classes that implement it.
 */
package gnu.trove;

import java.util.Collection;

/**
 * A collection of int values.
 */
public interface g_2 {
    gnu.trove.d.Q b();
    int a();
    int size();
    boolean isEmpty();
    boolean a(int paramInt);
    int[] c();
    int[] a(int[] paramArrayOfInt);
    boolean b(int paramInt);
    boolean c(int paramInt);
    boolean a(Collection<?> paramCollection);
    boolean a(gnu.trove.g_2 paramIntCollection);
    boolean b(int[] paramArrayOfInt);
    boolean b(Collection<? extends Integer> paramCollection);
    boolean b(gnu.trove.g_2 paramIntCollection);
    boolean c(int[] paramArrayOfInt);
    boolean c(Collection<?> paramCollection);
    boolean c(gnu.trove.g_2 paramIntCollection);
    boolean d(int[] paramArrayOfInt);
    boolean d(Collection<?> paramCollection);
    boolean d(gnu.trove.g_2 paramIntCollection);
    boolean e(int[] paramArrayOfInt);
    void clear();
    boolean a(gnu.trove.g.R paramR);
}
