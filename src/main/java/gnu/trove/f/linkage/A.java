/*
 * Iterates the entries of a map that keeps keys in array d and double values in array s, both read
 * at the current index c held by the superclass; setting a value returns the old one.
 */
package gnu.trove.f.linkage;

import gnu.trove.f.a.s;
import gnu.trove.d.a.a;
import gnu.trove.d.ag;

class A<K> extends a<K> implements ag<K> {
    private final s<K> f;
    final s e;

    public A(s outer, s map) {
        super(map);
        this.e = outer;
        this.f = map;
    }

    @Override
    public void c() {
        q_();
    }

    @Override
    public K a() {
        return (K) this.f.d[c];
    }

    @Override
    public double y_() {
        return this.f.s[c];
    }

    @Override
    public double a(double d) {
        double y_ = y_();
        this.f.s[c] = d;
        return y_;
    }
}
