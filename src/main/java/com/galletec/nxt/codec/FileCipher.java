package com.galletec.nxt.codec;

/**
 * The cipher set-up that {@link EncryptedClassLoader} hands, with its encrypted input, to the
 * hidden call site that opens the decrypting stream. Its key and algorithm are hidden with that
 * call site; this class holds none.
 */
class FileCipher {
}
