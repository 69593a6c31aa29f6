/*
 * Checks that comparing a bJ with standard map entries that hold nulls returns a result instead of
 * throwing.
 */
package gnu.trove.a;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.AbstractMap;

import org.junit.Test;

public class MapEntryTest {

    @Test
    public void anEntryWhoseKeyOrValueIsTheNoEntryMarkerComparesWithoutFailing() {
        final bJ entry = new bJ(null, (short) 1, 2.0F);
        // Each comparison mixes a null with a non-null part, so each must give false.
        assertFalse(entry.equals(new AbstractMap.SimpleEntry<Float, Short>(null, (short) 1)));
        assertFalse(entry.equals(new AbstractMap.SimpleEntry<Float, Short>(2.0F, null)));
        // When every part on both sides is null, the two entries must be equal.
        assertTrue(new bJ(null, null, null).equals(new AbstractMap.SimpleEntry<Float, Short>(null, null)));
    }
}
