/*
 * Declares operations over char keys paired with long values: single-char reads and writes, bulk
 * loading from another n or a java.util.Map of Character to Long, exports to char or long arrays,
 * and callback-driven walks.
 */
package gnu.trove.f;

import java.util.Map;

/**
 * A map of char keys to long values.
 */
public interface n {
    long a(char key, long value);
    long b(char key, long value);
    void a(Map<? extends Character, ? extends Long> map);
    void a(gnu.trove.f.n map);
    long b(char key);
    void clear();
    boolean isEmpty();
    long u_(char key);
    gnu.trove.i.b_2 c();
    char[] aS_();
    char[] a(char[] array);
    gnu.trove.h_2 aT_();
    long[] aU_();
    long[] a(long[] array);
    boolean a(long val);
    boolean v_(char key);
    gnu.trove.d.q g();
    boolean f_(gnu.trove.g.q visitor);
    /**
     * aa takes one long per call, and returning false from it ends the walk.
     */
    boolean a(gnu.trove.g.aa visitor);
    boolean a(gnu.trove.g.o visitor);
    void a(gnu.trove.b.f function);
    boolean b(gnu.trove.g.o visitor);
    boolean w_(char key);
    boolean c(char key, long amount);
    long a(char key, long adjust_amount, long put_amount);
    int size();
    char a();
    long b();
}
