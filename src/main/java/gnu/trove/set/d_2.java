/*
 * Doubly linked node holding one mutable byte, with getter and setter pairs for the value, the
 * following link and the preceding link.
 */
package gnu.trove.set;

class d_2 {
    // stored value
    byte a;

    // following link
    d_2 b;
    // preceding link
    d_2 c;

    d_2(byte value) {
        this.a = value;
    }

    public byte a() {
        return a;
    }

    public void a(byte value) {
        this.a = value;
    }

    public d_2 b() {
        return b;
    }

    public void a(d_2 next) {
        this.b = next;
    }

    public d_2 c() {
        return c;
    }

    public void b(d_2 prev) {
        this.c = prev;
    }
}
