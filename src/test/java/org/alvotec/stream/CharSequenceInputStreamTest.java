/*
 * Tests mark, reset and skip on a CharSequenceInputStream built over eight ASCII characters in
 * UTF-8, so each character is one byte, with 4 as the last constructor argument.
 */
package org.alvotec.stream;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

public class CharSequenceInputStreamTest {

    @Test
    public void resetRereadsFromTheMarkAcrossARefill() throws IOException {
        CharSequenceInputStream in = new CharSequenceInputStream("abcdefgh", "UTF-8", 4);
        byte[] rest = new byte[6];
        assertEquals(2, in.read(new byte[2]));
        // The mark is set at offset 2. The next read of 4 bytes reaches offset 6, so reset must
        // return to offset 2 and yield the six bytes "cdefgh", then end of stream.
        in.mark(8);
        assertEquals(4, in.read(new byte[4]));
        in.reset();
        assertEquals(6, in.read(rest));
        assertEquals("cdefgh", new String(rest, "UTF-8"));
        assertEquals(-1, in.read());
    }

    @Test
    public void skipPassesTheBufferedBytesFirst() throws IOException {
        CharSequenceInputStream in = new CharSequenceInputStream("abcdefgh", "UTF-8", 4);
        assertEquals(2, in.read(new byte[2]));
        // Starting from offset 2, skipping 3 bytes lands on offset 5, which holds 'f'.
        assertEquals(3, in.skip(3));
        assertEquals('f', in.read());
    }
}
