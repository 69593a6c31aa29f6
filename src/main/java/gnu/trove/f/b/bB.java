/*
 * Returns chars from the wrapped collection's b array at the inherited index c, after calling b().
 */
package gnu.trove.f.b;

class bB extends gnu.trove.c.a.J implements gnu.trove.d.p {

  private final gnu.trove.c.a.m e;

  final bA d;

  public bB( bA store, gnu.trove.c.a.m collection ) {
    super( collection );
    this.d = store;
    this.e = collection;
  }

  @Override
  public char a() {
    b();
    // c is read only after b() returns, so anything b() does to c applies here.
    return e.b[c];
  }
}
