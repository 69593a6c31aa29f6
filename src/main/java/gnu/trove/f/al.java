/*
 * Declares, without any code, the operations of a map from short keys to short values: keys and
 * values share the primitive type, so key and value array exports are told apart by name, and bulk
 * puts accept another such map or a java.util.Map of Short to Short.
 */
package gnu.trove.f;

import java.util.Map;

/**
 * A map of short keys to short values.
 */
public interface al {
    short a(short key, short value);
    short b(short key, short value);
    void a(Map<? extends Short, ? extends Short> map);
    void a(gnu.trove.f.al map);
    short c(short key);
    void clear();
    boolean isEmpty();
    short z_(short key);
    gnu.trove.i.g c();
    short[] ek_();
    short[] a(short[] dest);
    gnu.trove.i_2 el_();
    short[] em_();
    short[] b(short[] dest);
    boolean b(short val);
    boolean A_(short key);
    gnu.trove.d.au g();
    boolean h_(gnu.trove.g.as pro);
    boolean b(gnu.trove.g.as pro);
    boolean a(gnu.trove.g.at procedure);
    void a(gnu.trove.b.h function);
    boolean b(gnu.trove.g.at procedure);
    boolean e(short key);
    boolean c(short key, short amount);
    short a(short key, short amount, short default_value);
    int size();
    short a();
    short b();
}
