/*
 * Entry iterator over ik's keys and double values, reading key f.d[c] and value f.b[c] at the
 * inherited cursor c.
 */
package gnu.trove.f.b;

import gnu.trove.d.ag;
import gnu.trove.d.a.a;

class is<K> extends a<K> implements ag<K> {
    final ik e;
    private final ik<K> f;

    public is(final ik source, final ik keys) {
        super(keys);
        this.e = source;
        this.f = keys;
    }

    @Override
    public void c() {
        q_();
    }

    @Override
    public K a() {
        return (K) f.d[c];
    }

    @Override
    public double y_() {
        return f.b[c];
    }

    /**
     * Overwrites in place and returns the previous value.
     */
    @Override
    public double a(double value) {
        final double old = y_();
        f.b[c] = value;
        return old;
    }
}
