/*
 * Tests the parent links that l and j keep when children are added, replaced or cloned. Also tests
 * a lookup that creates a missing element in an empty document.
 */
package org.xmlpull.v1.a.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.xmlpull.v1.a.i;
import org.xmlpull.v1.a.j;

public class ElementTreeTest {

    @Test
    public void childrenAddedReplacedOrClonedPointAtTheirParent() throws Exception {
        final l factory = new l();
        final j root = factory.a("root");
        final j kid = factory.a("kid");
        root.a(kid);
        assertSame(root, kid.c());

        final j other = factory.a("other");
        // Other is passed first and kid second, so other replaces kid and must report root as its
        // parent.
        root.a((Object) other, (Object) kid);
        assertSame(root, other.c());

        // The child reached through the clone must be a new object whose parent is the clone, not
        // the original root.
        final j copy = (j) root.clone();
        final j copied = (j) copy.m().next();
        assertNotSame(other, copied);
        assertSame(copy, copied.c());
    }

    @Test
    public void lookupWithCreateAddsTheElementToAnEmptyDocument() {
        final i document = new l().a("1.0", (Boolean) null, null);
        // The true flag makes the lookup create "root" when it is missing. The new element must
        // then be what document.b() returns.
        final j created = document.a((org.xmlpull.v1.a.l) null, "root", true);
        assertEquals("root", created.f());
        assertSame(created, document.b());
    }
}
