/*
 * Iterator over the table's slots that yields a bS built from slot index, d, s.
 */
package gnu.trove.f.b;

final class bU extends gnu.trove.d.a.a {
  final bT e;

  bU(bT owner, bQ table) {
    super(table);
    this.e = owner;
  }

  public bS b(int index)
  {
    return new bS(e.a, e.a.d[index], e.a.s[index], index);
  }

  @Override
  public Object a(int index)
  {
    return b(index);
  }
}
