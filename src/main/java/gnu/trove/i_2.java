/*
 * Declares the operations of a collection of short values, with no implementation: size, emptiness
 * and clear, plus single-letter overloads over one short, a short array, a java.util.Collection or
 * another i_2, and one over a gnu.trove.g.as. Implementers decide what each overload means.
 */
package gnu.trove;

import java.util.Collection;

/**
 * A collection of short values.
 */
public interface i_2 {
    gnu.trove.d.ar b();
    short a();
    int size();
    boolean isEmpty();
    boolean a(short entry);
    short[] c();
    short[] a(short[] dest);
    boolean b(short entry);
    boolean c(short entry);
    boolean a(Collection<?> collection);
    boolean a(gnu.trove.i_2 collection);
    boolean b(short[] array);
    boolean b(Collection<? extends Short> collection);
    boolean b(gnu.trove.i_2 collection);
    boolean c(short[] array);
    boolean c(Collection<?> collection);
    boolean c(gnu.trove.i_2 collection);
    boolean d(short[] array);
    boolean d(Collection<?> collection);
    boolean d(gnu.trove.i_2 collection);
    boolean e(short[] array);
    void clear();
    boolean a(gnu.trove.g.as procedure);
}
