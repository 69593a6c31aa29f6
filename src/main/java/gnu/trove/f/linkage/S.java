/*
 * Entry iterator over two parallel arrays of the object passed second, key array d and int value
 * array s, addressed by the inherited position c; c_ stores a new value and returns the old one.
 */
package gnu.trove.f.linkage;

class S<K> extends gnu.trove.d.a.a<K> implements gnu.trove.d.ai<K> {
	private final gnu.trove.f.a.K<K> f;
    final gnu.trove.f.a.K e;

    public S(final gnu.trove.f.a.K map, gnu.trove.f.a.K genericIterator) {
		super(genericIterator);
        this.e = map;
		this.f = genericIterator;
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
	public int G_() {
		return f.s[c];
	}

	@Override
	public int c_(final int value) {
		final int oldValue = G_();
		f.s[c] = value;
		return oldValue;
	}
}
