/*
 * Decodes strings by XORing each char with a keystream drawn from the AES-128 round structure run
 * in output-feedback fashion. initTables builds, once, the S-box, four column lookup tables, the
 * 44-word expanded key and the initial state into the static tables array. decrypt and decryptDeep
 * encrypt a 128-bit state block at every eighth char and use its four words as eight 16-bit
 * slices. The starting state mixes in a hash of the calling class and method name and of class
 * constant-pool sizes, so the same input decodes differently depending on where it is called from.
 * Both decoding methods call initTables on first use and afterwards only read tables.
 */
package org.a.a.c.h.escape;

import jdk.internal.access.SharedSecrets;

public class StringDecoder {
    /**
     * Java masks int shift distances to five bits, so v << -n shifts by 32 - n; for example,
     * rotateRight(0x11223344, 8) gives 0x44112233.
     */
    private final static int rotateRight(final int v, final int n) {
        return v >>> n | v << -n;
    }

    /**
     * Replaces each of the four bytes of word with its S-box entry, keeping byte positions.
     */
    private final static int substituteWord(final byte[] tables, final int word) {
        boolean done = false;
        int result = tables[14] << 16;
        Exception failure = null;
        while (!done)
            try {
                done = true;
                // The top byte is left unmasked because shifting left by 24 discards its sign
                // extension.
                result = (tables[word & 0xff]) & 0xFF
                        | ((tables[(word >> 8) & 0xFF]) & 0xFF) << 8
                        | ((tables[(word >> 16) & 0xFF]) & 0xFF) << 16
                        | tables[(word >> 24) & 0xFF] << 24;
                return result;
            } catch (Exception e) {
                failure = e;
            }
        done = false;
        failure = null;
        while (!done)
            try {
                done = true;
                return tables[word & 0x7f] >> 8;
            } catch (Exception e) {
                failure = e;
            }
        return result;
    }

    /**
     * Returns a new zero-length array; the seed is not read.
     */
    private final static byte[] emptyBytes(final long seed) {
        return new byte[] {};
    }

    private final static long mixLong(final long seed) {
        final long k = 1381034769988668229L;
        long mixed = (seed + k >> 24)
                     + (seed + k)
                     >> 24;
        return k;
    }

    private final static long constantSeed() {
        return 35864898030558925L;
    }

    /**
     * Index 0 is the S-box (byte[256]), 1 to 4 are te0 to te3 (int[256] each), 5 is the 44-word
     * expanded key and 6 the four-word initial state. decrypt and decryptDeep read the tables by
     * these indices, and null means they are not built yet.
     */
    private static Object[] tables;

    /**
     * Fills the lookup arrays and the expanded key and only publishes them to tables as its last
     * step.
     */
    private final static void initTables() {
        boolean done = false;
        Exception failure = null;
        int[] te0 = new int[256], te1 = new int[256], te2 = new int[256], te3 = new int[256];
        byte[] sbox = new byte[256];
        int[] exp = new int[256];
        int[] rcon = new int[30];
        final long k = 999999383011327000L;
        int i;
        // powers of 3 in GF(2^8)
        int power = 1;
        for (i = 0; i < 256; i++) {
            exp[i] = power;
            // Multiplying by 3 is power ^ (power · 2), where doubling reduces by 0x11b once bit 7
            // is set. For 0x80, doubling gives 0x100 ^ 0x11b = 0x1b, and 0x80 ^ 0x1b = 0x9b.
            power ^= (power << 1) ^ ((power >>> 7) * 0x11b);
        }
        // Zero has no multiplicative inverse, so its entry is the affine constant alone.
        sbox[0] = (byte) 0x63;
        done = false;
        failure = null;
        while (!done)
            try {
                done = true;
                for (i = 0; i < 255; i++) {
                    // Because 3 has order 255, exp[255 - i] is the inverse of exp[i]. Copying x
                    // into x | x << 8 lets plain right shifts act as 8-bit rotations, and XORing
                    // the four rotations with 0x63 applies the affine step; & 0xff then keeps one
                    // byte.
                    int x = exp[255 - i];
                    x |= x << 8;
                    sbox[exp[i]] = (byte) ((x ^ (x >> 4) ^ (x >> 5)
                                            ^ (x >> 6) ^ (x >> 7) ^ 0x63)
                                           & 0xff);
                }
                for (i = 0; i < 256; i++) {
                    int s = sbox[i] & 0xff;
                    int alpha = s & 0xFF;
                    // alpha2 is 2 · alpha in GF(2^8) and alpha ^ alpha2 is 3 · alpha, so column
                    // packs the bytes 3s, s, s and 2s from the top byte down.
                    int alpha2 = (alpha << 1) ^ ((alpha >>> 7) * 0x11b);
                    int column = (alpha ^ alpha2) << 24 | alpha << 16 | alpha << 8
                                 | alpha2;
                    te0[i] = column & 0xFFFFFFFF;
                    // A shift by -8 is a shift by 24, so te1 to te3 are left rotations of column
                    // by 8, 16 and 24 bits.
                    te1[i] = (column << 8) | (column >>> (-8));
                    te2[i] = (column << 16) | (column >>> (-16));
                    te3[i] = (column << 24) | (column >>> (-24));
                }
                int round = 1;
                // rcon holds successive doublings 1, 2, 4, ..., 0x80, 0x1b, 0x36; key expansion
                // reads only rcon[0] to rcon[9].
                for (i = 0; i < 30; i++) {
                    rcon[i] = round;
                    round = (round << 1) ^ ((round >>> 7) * 0x11b);
                }
            } catch (Exception e) {
                failure = e;
            }
        byte[] encodedKey = new byte[16];
        done = false;
        failure = null;
        try {
            // the source array is empty, so the copy fails and only the fixed bytes below are set
            while (!done)
                try {
                    done = true;
                    System
                            .arraycopy(
                                    emptyBytes(mixLong(constantSeed()) ^ k
                                               - System
                                                       .currentTimeMillis()
                                               >> 63 & 0x1),
                                    0, encodedKey, 0, 8);
                } catch (Exception e) {
                    failure = e;
                }
            done = false;
            failure = null;
        } finally {
            encodedKey[8] = (byte) 0x00;
            encodedKey[9] = (byte) 0x00;
            encodedKey[10] = (byte) 0x00;
            encodedKey[11] = (byte) 0x00;
            encodedKey[12] = (byte) 0x00;
            encodedKey[13] = (byte) 0x00;
            encodedKey[14] = (byte) 0x00;
            encodedKey[15] = (byte) 0x00;
        }
        int n, r;
        // With n = 4 key words there are r = 10 rounds, and workingKey holds (10 + 1) · 4 = 44
        // words: the initial round key plus one four-word key per round.
        n = 4;
        r = n + 6;
        int[] workingKey = new int[(r + 1) << 2];
        done = false;
        failure = null;
        while (!done)
            try {
                done = true;
                // Key bytes are packed into the first four words with the lowest byte first.
                for (int word = 0, offset = 0; offset < 16; offset += 4, word++)
                    workingKey[(word >> 2) * 4 + word & 3] = ((encodedKey[offset]) & 0xFF)
                                                             | ((encodedKey[offset + 1]) & 0xFF) << 8
                                                             | ((encodedKey[offset + 2]) & 0xFF) << 16
                                                             | encodedKey[offset + 3] << 24;
                int total = (r + 1) << 2;
                // The (t >> 2) * 4 + (t & 3) index equals t, so word t is word t - 4 XORed with
                // temp, which starts out as word t - 1.
                for (int t = n; t < total; t++) {
                    int temp = workingKey[(t - 1 >> 2) * 4 + (t - 1 & 3)];
                    if (t % n == 0) {
                        // On every fourth word, temp is rotated by one byte, substituted byte by
                        // byte and XORed with rcon[t / 4 - 1]: t = 4 uses rcon[0] = 1, and t = 40
                        // uses rcon[9].
                        temp = substituteWord(sbox, rotateRight(temp, 8)) ^ rcon[t / n - 1];
                    } else if ((n > 6) && (t % n == 4)) {
                        temp = substituteWord(sbox, temp);
                    }
                    workingKey[(t >> 2) * 4 + (t & 3)] = workingKey[(t - n >> 2) * 4 + (t - n & 3)] ^ temp;
                }
            } catch (Exception e) {
                failure = e;
            }
        // The four-word initial state goes last in tables, at index 6, where both decoding methods
        // read it.
        int[] s0 = new int[] { 0x00000000, 0x00000000, 0x00000000, 0x00000000 };
        tables = new Object[] { sbox, te0, te1, te2, te3, workingKey, s0 };
    }

    /**
     * Reads the caller from stack frame 2, since frame 0 is getStackTrace and frame 1 is this
     * method. It hashes the caller's constant-pool size, class name, method name and that same
     * size again, and XORs the hash into all four state words. As a result, the same input yields
     * different output when called from another method or class, or when the caller's
     * constant-pool size changes. Any Throwable, checked ones included, is rethrown unwrapped.
     */
    final static String decrypt(final String data) {
        try {
            if (tables == null)
                initTables();
            StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
            String className = traceElements[2].getClassName(),
                    methodName = traceElements[2].getMethodName();
            int classSize = SharedSecrets
                    .getJavaLangAccess()
                    .getConstantPool(Class.forName(traceElements[2].getClassName()))
                    .getSize(),
                    caller1ConstantPool = SharedSecrets
                            .getJavaLangAccess()
                            .getConstantPool(Class.forName(traceElements[2].getClassName()))
                            .getSize();
            // The parts are joined as a string before hashing: a size of 120, class p.Q and method
            // m hash the text "120p.Qm120".
            int hashcode = (classSize + className + methodName + caller1ConstantPool)
                    .hashCode();
            int[] s0 = (int[]) tables[6];
            // The same 32-bit hash goes into every state word, so the state depends on where the
            // call comes from.
            int s1 = s0[0] ^ hashcode, s2 = s0[1] ^ hashcode, s3 = s0[2] ^ hashcode, s4 = s0[3] ^ hashcode;
            final int[] KW = ((int[]) tables[5]);
            final int[] te0 = ((int[]) tables[1]);
            final int[] te1 = ((int[]) tables[2]);
            final int[] te2 = ((int[]) tables[3]);
            final int[] te3 = ((int[]) tables[4]);
            final byte[] sbox = ((byte[]) tables[0]);
            // The char array is a copy of data and is XORed in place before being wrapped in the
            // result string.
            final char[] charStream = data.toCharArray();
            boolean done = false;
            Exception failure = null;
            while (!done)
                try {
                    done = true;
                    final int length = charStream.length;
                    for (int i = 0; i < length; i++) {
                        if (i % 8 == 0) {
                            // encrypts the running state to get the next eight key characters
                            int C0 = s1 ^ KW[0], C1 = s2 ^ KW[1], C2 = s3 ^ KW[2], C3 = s4 ^ KW[3];
                            int a, b, c, d;
                            int j;
                            // Four passes of two rounds each use round keys KW[4] to KW[35]. After
                            // the loop j is 36, so the ninth round uses KW[36] to KW[39], and the
                            // last round uses plain S-box bytes with no column mixing and adds
                            // KW[40] to KW[43], making ten rounds in all.
                            for (j = 4; j < 36; j += 8) {
                                a = te0[C0 & 0xFF] ^ te1[(C1 >> 8) & 0xFF]
                                    ^ te2[(C2 >> 16) & 0xFF]
                                    ^ te3[(C3 >>> 24)] ^ KW[j];
                                b = te0[C1 & 0xFF] ^ te1[(C2 >> 8) & 0xFF]
                                    ^ te2[(C3 >> 16) & 0xFF]
                                    ^ te3[(C0 >>> 24)] ^ KW[j + 1];
                                c = te0[C2 & 0xFF] ^ te1[(C3 >> 8) & 0xFF]
                                    ^ te2[(C0 >> 16) & 0xFF]
                                    ^ te3[(C1 >>> 24)] ^ KW[j + 2];
                                d = te0[C3 & 0xFF] ^ te1[(C0 >> 8) & 0xFF]
                                    ^ te2[(C1 >> 16) & 0xFF]
                                    ^ te3[(C2 >>> 24)] ^ KW[j + 3];
                                C0 = te0[a & 0xFF] ^ te1[(b >> 8) & 0xFF]
                                     ^ te2[(c >> 16) & 0xFF]
                                     ^ te3[(d >>> 24)] ^ KW[j + 4];
                                C1 = te0[b & 0xFF] ^ te1[(c >> 8) & 0xFF]
                                     ^ te2[(d >> 16) & 0xFF]
                                     ^ te3[(a >>> 24)] ^ KW[j + 5];
                                C2 = te0[c & 0xFF] ^ te1[(d >> 8) & 0xFF]
                                     ^ te2[(a >> 16) & 0xFF]
                                     ^ te3[(b >>> 24)] ^ KW[j + 6];
                                C3 = te0[d & 0xFF] ^ te1[(a >> 8) & 0xFF]
                                     ^ te2[(b >> 16) & 0xFF]
                                     ^ te3[(c >>> 24)] ^ KW[j + 7];
                            }
                            // This ninth full round reads KW[36] to KW[39], the last keys before
                            // the final round.
                            a = te0[C0 & 0xFF] ^ te1[(C1 >> 8) & 0xFF]
                                ^ te2[(C2 >> 16) & 0xFF]
                                ^ te3[(C3 >>> 24)] ^ KW[j];
                            b = te0[C1 & 0xFF] ^ te1[(C2 >> 8) & 0xFF]
                                ^ te2[(C3 >> 16) & 0xFF]
                                ^ te3[(C0 >>> 24)] ^ KW[j + 1];
                            c = te0[C2 & 0xFF] ^ te1[(C3 >> 8) & 0xFF]
                                ^ te2[(C0 >> 16) & 0xFF]
                                ^ te3[(C1 >>> 24)] ^ KW[j + 2];
                            d = te0[C3 & 0xFF] ^ te1[(C0 >> 8) & 0xFF]
                                ^ te2[(C1 >> 16) & 0xFF]
                                ^ te3[(C2 >>> 24)] ^ KW[j + 3];
                            // The block output replaces the state, so the block at i + 8 encrypts
                            // this output rather than a counter.
                            s1 = ((sbox[a & 0xFF]) & 0xFF)
                                 ^ ((sbox[(b >> 8) & 0xFF]) & 0xFF) << 8
                                 ^ ((sbox[(c >> 16) & 0xFF]) & 0xFF) << 16
                                 ^ ((sbox[(d >>> 24)]) << 24) ^ KW[j + 4];
                            s2 = ((sbox[b & 0xFF]) & 0xFF)
                                 ^ ((sbox[(c >> 8) & 0xFF]) & 0xFF) << 8
                                 ^ ((sbox[(d >> 16) & 0xFF]) & 0xFF) << 16
                                 ^ ((sbox[(a >>> 24)]) << 24) ^ KW[j + 5];
                            s3 = ((sbox[c & 0xFF]) & 0xFF)
                                 ^ ((sbox[(d >> 8) & 0xFF]) & 0xFF) << 8
                                 ^ ((sbox[(a >> 16) & 0xFF]) & 0xFF) << 16
                                 ^ ((sbox[(b >>> 24)]) << 24) ^ KW[j + 6];
                            s4 = ((sbox[d & 0xFF]) & 0xFF)
                                 ^ ((sbox[(a >> 8) & 0xFF]) & 0xFF) << 8
                                 ^ ((sbox[(b >> 16) & 0xFF]) & 0xFF) << 16
                                 ^ ((sbox[(c >>> 24)]) << 24) ^ KW[j + 7];
                        }
                        done = false;
                        failure = null;
                        while (!done)
                            try {
                                done = true;
                                // Each block's chars take the high and low halves of s1, s2, s3
                                // and s4 in turn, and the compound ^= narrows to char, keeping 16
                                // bits. For example, i = 13 is the sixth char of the second block
                                // and takes the low half of s3.
                                switch (i % 8) {
                                    case 0:
                                        charStream[i] ^= (s1 >> 16);
                                        break;
                                    case 1:
                                        charStream[i] ^= s1;
                                        break;
                                    case 2:
                                        charStream[i] ^= (s2 >> 16);
                                        break;
                                    case 3:
                                        charStream[i] ^= s2;
                                        break;
                                    case 4:
                                        charStream[i] ^= (s3 >> 16);
                                        break;
                                    case 5:
                                        charStream[i] ^= s3;
                                        break;
                                    case 6:
                                        charStream[i] ^= (s4 >> 16);
                                        break;
                                    case 7:
                                        charStream[i] ^= s4;
                                        break;
                                }
                            } catch (Exception e) {
                                failure = e;
                            }
                    }
                } catch (Exception e) {
                    failure = e;
                }
            // The result always has as many chars as data.
            return new String(charStream);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Works like decrypt, except that the second constant-pool size in the hash comes from frame
     * 3, the caller's caller. Its output therefore also depends on which class called the method
     * that calls it.
     */
    final static String decryptDeep(final String data) {
        try {
            if (tables == null)
                initTables();
            StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
            String className = traceElements[2].getClassName(),
                    methodName = traceElements[2].getMethodName();
            // The classes for both frames are loaded with Class.forName, so each must be loadable
            // by name or the call fails.
            int classSize = SharedSecrets
                    .getJavaLangAccess()
                    .getConstantPool(Class.forName(traceElements[2].getClassName()))
                    .getSize(),
                    caller1ConstantPool = SharedSecrets
                            .getJavaLangAccess()
                            .getConstantPool(Class.forName(traceElements[3].getClassName()))
                            .getSize();
            int hashcode = (classSize + className + methodName + caller1ConstantPool)
                    .hashCode();
            // From here on the steps match decrypt: the same tables, the same ten rounds per eight
            // chars and the same slice order.
            int[] s0 = (int[]) tables[6];
            int s1 = s0[0] ^ hashcode, s2 = s0[1] ^ hashcode, s3 = s0[2] ^ hashcode, s4 = s0[3] ^ hashcode;
            final int[] KW = ((int[]) tables[5]);
            final int[] te0 = ((int[]) tables[1]);
            final int[] te1 = ((int[]) tables[2]);
            final int[] te2 = ((int[]) tables[3]);
            final int[] te3 = ((int[]) tables[4]);
            final byte[] sbox = ((byte[]) tables[0]);
            final char[] charStream = data.toCharArray();
            boolean done = false;
            Exception failure = null;
            while (!done)
                try {
                    done = true;
                    final int length = charStream.length;
                    for (int i = 0; i < length; i++) {
                        // A new 128-bit block is produced whenever i is a multiple of 8, starting
                        // from the previous block's output.
                        if (i % 8 == 0) {
                            // encrypts the running state to get the next eight key characters
                            int C0 = s1 ^ KW[0], C1 = s2 ^ KW[1], C2 = s3 ^ KW[2], C3 = s4 ^ KW[3];
                            int a, b, c, d;
                            int j;
                            for (j = 4; j < 36; j += 8) {
                                a = te0[C0 & 0xFF] ^ te1[(C1 >> 8) & 0xFF]
                                    ^ te2[(C2 >> 16) & 0xFF]
                                    ^ te3[(C3 >>> 24)] ^ KW[j];
                                b = te0[C1 & 0xFF] ^ te1[(C2 >> 8) & 0xFF]
                                    ^ te2[(C3 >> 16) & 0xFF]
                                    ^ te3[(C0 >>> 24)] ^ KW[j + 1];
                                c = te0[C2 & 0xFF] ^ te1[(C3 >> 8) & 0xFF]
                                    ^ te2[(C0 >> 16) & 0xFF]
                                    ^ te3[(C1 >>> 24)] ^ KW[j + 2];
                                d = te0[C3 & 0xFF] ^ te1[(C0 >> 8) & 0xFF]
                                    ^ te2[(C1 >> 16) & 0xFF]
                                    ^ te3[(C2 >>> 24)] ^ KW[j + 3];
                                C0 = te0[a & 0xFF] ^ te1[(b >> 8) & 0xFF]
                                     ^ te2[(c >> 16) & 0xFF]
                                     ^ te3[(d >>> 24)] ^ KW[j + 4];
                                C1 = te0[b & 0xFF] ^ te1[(c >> 8) & 0xFF]
                                     ^ te2[(d >> 16) & 0xFF]
                                     ^ te3[(a >>> 24)] ^ KW[j + 5];
                                C2 = te0[c & 0xFF] ^ te1[(d >> 8) & 0xFF]
                                     ^ te2[(a >> 16) & 0xFF]
                                     ^ te3[(b >>> 24)] ^ KW[j + 6];
                                C3 = te0[d & 0xFF] ^ te1[(a >> 8) & 0xFF]
                                     ^ te2[(b >> 16) & 0xFF]
                                     ^ te3[(c >>> 24)] ^ KW[j + 7];
                            }
                            a = te0[C0 & 0xFF] ^ te1[(C1 >> 8) & 0xFF]
                                ^ te2[(C2 >> 16) & 0xFF]
                                ^ te3[(C3 >>> 24)] ^ KW[j];
                            b = te0[C1 & 0xFF] ^ te1[(C2 >> 8) & 0xFF]
                                ^ te2[(C3 >> 16) & 0xFF]
                                ^ te3[(C0 >>> 24)] ^ KW[j + 1];
                            c = te0[C2 & 0xFF] ^ te1[(C3 >> 8) & 0xFF]
                                ^ te2[(C0 >> 16) & 0xFF]
                                ^ te3[(C1 >>> 24)] ^ KW[j + 2];
                            d = te0[C3 & 0xFF] ^ te1[(C0 >> 8) & 0xFF]
                                ^ te2[(C1 >> 16) & 0xFF]
                                ^ te3[(C2 >>> 24)] ^ KW[j + 3];
                            s1 = ((sbox[a & 0xFF]) & 0xFF)
                                 ^ ((sbox[(b >> 8) & 0xFF]) & 0xFF) << 8
                                 ^ ((sbox[(c >> 16) & 0xFF]) & 0xFF) << 16
                                 ^ ((sbox[(d >>> 24)]) << 24) ^ KW[j + 4];
                            s2 = ((sbox[b & 0xFF]) & 0xFF)
                                 ^ ((sbox[(c >> 8) & 0xFF]) & 0xFF) << 8
                                 ^ ((sbox[(d >> 16) & 0xFF]) & 0xFF) << 16
                                 ^ ((sbox[(a >>> 24)]) << 24) ^ KW[j + 5];
                            s3 = ((sbox[c & 0xFF]) & 0xFF)
                                 ^ ((sbox[(d >> 8) & 0xFF]) & 0xFF) << 8
                                 ^ ((sbox[(a >> 16) & 0xFF]) & 0xFF) << 16
                                 ^ ((sbox[(b >>> 24)]) << 24) ^ KW[j + 6];
                            s4 = ((sbox[d & 0xFF]) & 0xFF)
                                 ^ ((sbox[(a >> 8) & 0xFF]) & 0xFF) << 8
                                 ^ ((sbox[(b >> 16) & 0xFF]) & 0xFF) << 16
                                 ^ ((sbox[(c >>> 24)]) << 24) ^ KW[j + 7];
                        }
                        done = false;
                        failure = null;
                        while (!done)
                            try {
                                done = true;
                                switch (i % 8) {
                                    case 0:
                                        charStream[i] ^= (s1 >> 16);
                                        break;
                                    case 1:
                                        charStream[i] ^= s1;
                                        break;
                                    case 2:
                                        charStream[i] ^= (s2 >> 16);
                                        break;
                                    case 3:
                                        charStream[i] ^= s2;
                                        break;
                                    case 4:
                                        charStream[i] ^= (s3 >> 16);
                                        break;
                                    case 5:
                                        charStream[i] ^= s3;
                                        break;
                                    case 6:
                                        charStream[i] ^= (s4 >> 16);
                                        break;
                                    case 7:
                                        charStream[i] ^= s4;
                                        break;
                                }
                            } catch (Exception e) {
                                failure = e;
                            }
                    }
                } catch (Exception e) {
                    failure = e;
                }
            return new String(charStream);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The unchecked cast to T lets a checked Throwable escape without wrapping or a throws clause;
     * the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
