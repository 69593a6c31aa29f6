/*
 * Iterates an iC map's keys and int values, reading key array d and value array b at the inherited
 * index c; c_ overwrites the value there and returns the previous one.
 */
package gnu.trove.f.b;

class iK<K> extends gnu.trove.d.a.a<K> implements gnu.trove.d.ai<K> {

  private final iC<K> f;

  final iC e;

  public iK(iC owner, iC map) {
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
    @SuppressWarnings("unchecked")
    K result = (K) f.d[c];
    return result;
  }

  @Override
  public int G_() {
    return f.b[c];
  }

  @Override
  public int c_(int val) {
    int old = G_();
    f.b[c] = val;
    return old;
  }
}
