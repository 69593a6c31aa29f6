/*
 * Declares operations over double keys paired with short values: single-key reads and writes, bulk
 * loading from another x or a java.util.Map, exports to double or short arrays, and
 * callback-driven walks.
 */
package gnu.trove.f;

import java.util.Map;

/**
 * A map of double keys to short values.
 */
public interface x {
    short a(double key, short value);
    short b(double key, short value);
    void a(Map<? extends Double, ? extends Short> map);
    void a(gnu.trove.f.x map);
    short b(double key);
    void clear();
    boolean isEmpty();
    short z_(double key);
    gnu.trove.i.c_2 c();
    double[] bI_();
    double[] a(double[] array);
    /**
     * Declared to return plain Object, so a caller must cast the result before using it as any
     * more specific type.
     */
    Object bJ_();
    short[] bK_();
    short[] a(short[] array);
    boolean a(short val);
    boolean A_(double key);
    gnu.trove.d.B g();
    boolean h_(gnu.trove.g.z procedure);
    boolean a(gnu.trove.g.as procedure);
    boolean a(gnu.trove.g.A procedure);
    boolean b(gnu.trove.g.A procedure);
    void a(gnu.trove.b.h function);
    boolean B_(double key);
    boolean c(double key, short amount);
    short a(double key, short adjust_amount, short put_amount);
    int size();
    double a();
    short b();
}
