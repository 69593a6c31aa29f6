/*
 * Declares operations over a group of float values, with several bulk methods offered in three
 * forms taking a float array, a java.util.Collection or another f_2, plus array exports and a
 * callback-driven walk.
 */
package gnu.trove;

import java.util.Collection;

/**
 * A collection of float values.
 */
public interface f_2 {
    gnu.trove.d.H b();
    float a();
    int size();
    boolean isEmpty();
    boolean a(float entry);
    float[] c();
    float[] a(float[] dest);
    boolean b(float entry);
    boolean c(float entry);
    boolean a(Collection<?> collection);
    boolean a(gnu.trove.f_2 collection);
    boolean b(float[] array);
    /**
     * Unlike the Collection<?> overloads, this one accepts only collections typed as holding
     * Float.
     */
    boolean b(Collection<? extends Float> collection);
    boolean b(gnu.trove.f_2 collection);
    boolean c(float[] array);
    boolean c(Collection<?> collection);
    boolean c(gnu.trove.f_2 collection);
    boolean d(float[] array);
    boolean d(Collection<?> collection);
    boolean d(gnu.trove.f_2 collection);
    boolean e(float[] array);
    void clear();
    boolean a(gnu.trove.g.I procedure);
}
