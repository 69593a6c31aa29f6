package org.cynevio;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Charset of the names and texts that GzipObjectWriter writes and CompressedTagReader reads. */
final class Codec {
    /**
     * Writer and reader must agree on this charset, or names and texts will not round-trip.
     */
    static final Charset CHARSET = StandardCharsets.UTF_8;

    private Codec() {
    }
}
