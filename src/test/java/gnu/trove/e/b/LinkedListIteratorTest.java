/*
 * Checks set on the list iterator of u when it is given a node that is already in the list. Node
 * implements f by keeping its own links: a() and b() return next and previous, and a(Node) and
 * b(Node) assign them.
 */
package gnu.trove.e.b;

import static org.junit.Assert.assertSame;

import java.util.ListIterator;

import org.junit.Test;

public class LinkedListIteratorTest {

    static final class Node implements gnu.trove.e.f<Node> {
        Node next, previous;
        public Node a() { return next; }
        public Node b() { return previous; }
        public void a(Node next) { this.next = next; }
        public void b(Node previous) { this.previous = previous; }
    }

    @Test
    public void settingTheNodeBeforeTheLastReturnedSwapsTheTwo() {
        final u<Node> list = new u<>();
        final Node a = new Node(), b = new Node(), c = new Node(), d = new Node();
        list.a(a);
        list.a(b);
        list.a(c);
        list.a(d);
        final ListIterator<Node> it = list.listIterator(0);
        it.next();
        it.next();
        it.next();
        // After three next() calls the last returned node is c, and b sits just before it. Setting
        // b must reorder the list a, b, c, d into a, c, b, d, with the links in both directions
        // updated.
        it.set(b);
        assertSame(c, a.a());
        assertSame(b, c.a());
        assertSame(d, b.a());
        assertSame(c, b.b());
    }
}
