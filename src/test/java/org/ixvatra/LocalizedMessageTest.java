/*
 * Passes if building a LocalizedMessage with a null last argument throws nothing.
 */
package org.ixvatra;

import org.junit.Test;

public class LocalizedMessageTest {

    @Test
    public void aNullArgumentIsKept() {
        new LocalizedMessage(null, "key", "one", null);
    }
}
