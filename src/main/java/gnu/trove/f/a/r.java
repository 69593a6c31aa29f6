package gnu.trove.f.a;

class r<K> extends gnu.trove.d.a.a<K> implements gnu.trove.d.af<K> {

    private final j<K> f;

    final j e;

    public r(final j owner, final j map) {
        super(map);
        this.e = owner;
        f = map;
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
    public char u_() {
        return f.s[c];
    }

    @Override
    public char a(final char val) {
        final char old = u_();
        f.s[c] = val;
        return old;
    }
}
