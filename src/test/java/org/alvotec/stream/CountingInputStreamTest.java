/*
 * Checks that reads and skips add to one count, 1 + 4 + 2 = 7, and that the getAndReset methods
 * zero it.
 */
package org.alvotec.stream;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class CountingInputStreamTest {

    @Test
    public void countsBytesReadAndSkipped() throws IOException {
        CountingInputStream in = new CountingInputStream(new ByteArrayInputStream(new byte[10]));
        in.read();
        in.read(new byte[4]);
        in.skip(2);
        assertEquals(7, in.getCount());
        assertEquals(7L, in.getAndResetByteCount());
        // Only 3 of the 10 bytes remain, so this read counts 3, and the -1 that follows adds
        // nothing.
        in.read(new byte[8], 0, 8);
        assertEquals(-1, in.read());
        assertEquals(3, in.getAndResetCount());
        assertEquals(0L, in.getByteCount());
    }
}
