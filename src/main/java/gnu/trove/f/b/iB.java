/*
 * Entry cursor whose key comes from d and float value from b, both read at the inherited index c;
 * a(float) swaps in a new value and returns the old one.
 */
package gnu.trove.f.b;

class iB<K>
        extends gnu.trove.d.a.a<K>
        implements gnu.trove.d.ah<K> {
    private final it<K> f;

    final it e;

    public iB(it outer, it f) {
        super(f);
        e = outer;
        this.f = f;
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
    public float C_() {
        return f.b[c];
    }

    @Override
    public float a(float f) {
        float f1 = C_();
        this.f.b[c] = f;
        return f1;
    }
}
