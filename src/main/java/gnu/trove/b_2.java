/*
 * Declares the operations of a collection of char values: size, isEmpty and clear, plus groups of
 * boolean methods that take a single char, a char array, a java.util.Collection or another b_2,
 * and methods that return a char or a char array.
 */
package gnu.trove;

import java.util.Collection;

/**
 * A collection of char values.
 */
public interface b_2 {
    gnu.trove.d.p b();
    char a();
    int size();
    boolean isEmpty();
    boolean a(char entry);
    char[] c();
    char[] a(char[] dest);
    boolean b(char entry);
    boolean c(char entry);
    boolean a(Collection<?> collection);
    boolean a(gnu.trove.b_2 collection);
    boolean b(char[] array);
    boolean b(Collection<? extends Character> collection);
    boolean b(gnu.trove.b_2 collection);
    boolean c(char[] array);
    boolean c(Collection<?> collection);
    boolean c(gnu.trove.b_2 collection);
    boolean d(char[] array);
    boolean d(Collection<?> collection);
    boolean d(gnu.trove.b_2 collection);
    boolean e(char[] array);
    void clear();
    boolean a(gnu.trove.g.q visitor);
}
