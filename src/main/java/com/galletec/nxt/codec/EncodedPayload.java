package com.galletec.nxt.codec;

/**
 * A hidden text of this package, as the 64-bit words that the decoders ({@link ByteDecodeTask})
 * read through their call site. It keeps the words as given and decodes nothing itself.
 */
final class EncodedPayload {
    final long[] words;

    EncodedPayload(long[] words) {
        // The array is kept, not copied; changes by the caller show through.
        this.words = words;
    }
}
