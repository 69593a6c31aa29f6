/*
 * Holds one char value with a next link (b) and a previous link (c), each with a getter and
 * setter.
 */
package gnu.trove.e.b;

/**
 * Node in a doubly-linked list
 */
class h {
  h b;
  h c;
  char a;

  h(char v) {
    this.a = v;
  }

  public char a() {
    return a;
  }

  public void a(char value) {
    this.a = value;
  }

  public h b() {
    return b;
  }

  public void a(h next) {
    this.b = next;
  }

  public h c() {
    return c;
  }

  public void b(h prev) {
    this.c = prev;
  }
}
