/*
 * Declares operations over char keys paired with int values: single-char reads and writes, bulk
 * loading from another m or a java.util.Map, exports to char or int arrays, and walks driven by
 * callback objects.
 */
package gnu.trove.f;

import java.util.Map;

/**
 * A map of char keys to int values.
 */
public interface m {
    int size();
    boolean isEmpty();
    boolean r_(char key);
    boolean a(int value);
    int b(char key);
    int a(char key, int value);
    int q_(char key);
    void a(gnu.trove.f.m map);
    void a(Map<? extends Character, ? extends Integer> map);
    void clear();
    gnu.trove.i.b_2 c();
    char[] aO_();
    char[] a(char[] dest);
    gnu.trove.g_2 aP_();
    int[] aQ_();
    int[] a(int[] dest);
    char a();
    int b();
    boolean e_(gnu.trove.g.q procedure);
    /**
     * R takes one int per call and returns a boolean saying whether the walk goes on.
     */
    boolean a(gnu.trove.g.R procedure);
    boolean a(gnu.trove.g.n procedure);
    gnu.trove.d.o g();
    int b(char key, int value);
    void a(gnu.trove.b.e function);
    boolean b(gnu.trove.g.n procedure);
    boolean s_(char key);
    boolean c(char key, int delta);
    int a(char key, int value, int newValue);
}
