/*
 * Checks that two m objects with different first arguments but the same URI count as one HashSet
 * entry, both for contains and for add.
 */
package org.xmlpull.v1.linkage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class mTest {

    @Test
    public void namespacesWithTheSameUriAreOneEntryInAHashSet() {
        final m first = new m("a", "urn:x");
        final m second = new m("b", "urn:x");
        final Set<m> set = new HashSet<>();
        set.add(first);
        assertTrue(set.contains(second));
        set.add(second);
        assertEquals(1, set.size());
    }
}
