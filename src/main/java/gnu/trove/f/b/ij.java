/*
 * Cursor over an ib table's slot c: a() reads the Object at d[c] and u_() the char at b[c], while
 * a(char) overwrites that char and returns the previous one.
 */
package gnu.trove.f.b;

class ij<Backing> extends gnu.trove.d.a.a<Backing>
implements gnu.trove.d.af<Backing> {
  final ib e;

  private final ib<Backing> f;

  public ij(ib owner, ib table) {
    super(table);
    e = owner;
    this.f = table;
  }

  @Override
  public void c() {
    q_();
  }

  @Override
  public Backing a() {
    return (Backing) f.d[c];
  }

  @Override
  public char u_() {
    return f.b[c];
  }

  @Override
  public char a(char val) {
    char old = u_();
    f.b[c] = val;
    return old;
  }
}
