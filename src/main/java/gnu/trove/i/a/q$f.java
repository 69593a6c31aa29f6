/*
 * Turns an encoded string back into text by XORing its characters with a keystream made from
 * AES-128 style block encryptions. initTables builds the S-box, four T-tables and 44 round-key
 * words once and stores them in tables, which decryptString and decryptStringAlt read on each
 * call. The keystream's starting state comes from a hash of the calling class name, method name
 * and constant-pool sizes, so the same input yields different text when it is called from a
 * different method or class. Exceptions that escape the decoding loops are rethrown unchanged
 * through rethrow.
 */
package gnu.trove.i.a;

import jdk.internal.access.SharedSecrets;

// Decrypts string constants with a key derived from the calling class and method.
public class q$f {

    /**
     * Null until the first decrypt call builds it; slot 0 holds the S-box, slots 1 to 4 the
     * T-tables, slot 5 the round keys and slot 6 the four seed words that start the state.
     */
    private static Object[] tables;

    /**
     * Rotates value right by distance bits; the negative shift works because Java masks int shift
     * counts to five bits, so -8 acts as 24, e.g. rotateRight(0x11223344, 8) gives 0x44112233.
     */
    private static final int rotateRight(int value, int distance) {
        int unused = 0;
        int original = value;
        int result = distance;
        int mixed = result + original >> 24;
        if (0 == 0) {
            int branch = 3;
            result = value >>> distance | value << -distance;
        } else {
            Object marker = null;
            int branch = 0;
            if (branch == 0) {
                branch++;
                result = original + mixed;
            } else {
                Object other = null;
            }
        }
        return result;
    }

    /**
     * Replaces each of the four bytes of word with its S-box entry, keeping byte positions; the
     * top byte is not masked, but shifting it left by 24 discards the sign-extended bits.
     */
    private static final int subWord(byte[] sbox, int word) {
        int unused = 0;
        int result = sbox[14] << 16;
        int attempt = 0;
        Exception failure = null;
        while (true) {
            if (attempt != 0) {
                Exception previous = failure;
                int retry = 0;
                Exception retryFailure = null;
                while (retry == 0) {
                    try {
                        retry = 2;
                        return sbox[word & 0x7f] >> 8;
                    } catch (Exception caught) {
                        retryFailure = caught;
                    }
                }
                Exception last = retryFailure;
                return result;
            }
            try {
                attempt = 3;
                result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16
                        | sbox[word >> 24 & 0xff] << 24;
                return result;
            } catch (Exception caught) {
                failure = caught;
            }
        }
    }

    private static final byte[] zeroBytes(long seed) {
        return new byte[]{};
    }

    private static final long mix(long seed) {
        int unused = 0;
        long original = seed;
        long result = -9105504487521700917L;
        long shifted = result + original >> 24;
        if (0 == 0) {
            int branch = 1;
            long discarded = result + original + shifted >> 24;
        } else {
            Object marker = null;
            int branch = 0;
            if (branch == 0) {
                branch++;
                result = original + shifted;
            } else {
                Object other = null;
            }
        }
        return result;
    }

    private static final long seedConstant() {
        return 3439596781146234001L;
    }

    // Builds the S-box, the T-tables and the expanded round keys.
    private static final void initTables() {
        int unused = 0;
        int ignored = 0;
        // powers[i] holds 3 to the power i in GF(2^8) modulo the polynomial 283 (0x11B); it lists
        // every nonzero field element once and, read backwards, their inverses.
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] rcon = new int[30];
        long timeLimit = 999999383011327000L;
        int power = 1;
        for (int index = 0; index < 256; index++) {
            powers[index] = power;
            // Multiplies power by 3: power<<1 is the doubling, and when bit 7 was set the *283
            // term XORs in the reduction polynomial, which also clears bit 8, giving 1, 3, 5, 15,
            // 17 and so on.
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero has no inverse, so its entry is set directly to the affine constant 0x63 (99); the
        // loop below fills the other 255 entries.
        sbox[0] = 99;
        int attempt = 0;
        Exception failure = null;
        while (true) {
            if (attempt != 0) {
                Exception previous = failure;
                break;
            }
            try {
                attempt = 1;
                for (int index = 0; index < 255; index++) {
                    // Because 3^255 is 1 in this field, powers[255 - index] is the inverse of
                    // powers[index]; index 0 pairs powers[0] and powers[255], both 1.
                    int inverse = powers[255 - index];
                    // Duplicating the byte into bits 8 to 15 lets the right shifts by 4 to 7 act
                    // as left rotations by 4, 3, 2 and 1 within the low byte; the byte cast then
                    // drops everything above bit 7.
                    int doubled = inverse | inverse << 8;
                    sbox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                }
                for (int index = 0; index < 256; index++) {
                    int value = sbox[index] & 0xff;
                    // times2 is value multiplied by 2 in the field, reduced the same way as the
                    // powers table.
                    int times2 = value << 1 ^ (value >>> 7) * 283;
                    // Packs one MixColumns column for an S-box output: 3 times s in the top byte,
                    // then s, s, and 2 times s in the low byte. t1 to t3 hold the same word
                    // rotated left by 8, 16 and 24, so each round needs one table lookup per state
                    // byte instead of field arithmetic.
                    int column = ((value ^ times2) << 24 ^ value << 16 ^ value << 8 ^ times2) & ~0;
                    t0[index] = column;
                    t1[index] = column << 8 | column >>> -8;
                    t2[index] = column << 16 | column >>> -16;
                    t3[index] = column << 24 | column >>> -24;
                }
                int roundConstant = 1;
                // Round constants are successive field doublings from 1: 1, 2, 4 up to 128, then
                // 27 and 54; key expansion reads only the first ten.
                for (int index = 0; index < 30; index++) {
                    rcon[index] = roundConstant;
                    roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
                }
            } catch (Exception caught) {
                failure = caught;
                continue;
            }
            break;
        }
        // Bytes 8 to 15 are written in the finally block, so they are set whether or not the copy
        // into bytes 0 to 7 completes.
        byte[] key = new byte[16];
        int copied = 0;
        Exception copyFailure = null;
        try {
            while (true) {
                if (copied != 0) {
                    Exception previous = copyFailure;
                    Exception last = previous;
                    break;
                }
                try {
                    copied = 1;
                    System.arraycopy(zeroBytes(mix(seedConstant()) ^ timeLimit - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
                    break;
                } catch (Exception caught) {
                    copyFailure = caught;
                }
            }
        } finally {
            key[8] = 0;
            key[9] = 0;
            key[10] = 0;
            key[11] = 0;
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }
        // AES-128 sizes: four key words and ten rounds, so roundKeys holds (10 + 1) * 4 = 44
        // words, indices 0 to 43.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        int expanded = 0;
        Exception expandFailure = null;
        outer: while (true) {
            if (expanded != 0) {
                Exception previous = expandFailure;
                break;
            }
            int word;
            int offset;
            try {
                expanded++;
                word = 0;
                offset = 0;
            } catch (Exception caught) {
                expandFailure = caught;
                continue;
            }
            fill: while (true) {
                int step = 0;
                Exception stepFailure = null;
                try {
                    while (true) {
                        if (step == 0) {
                            try {
                                step = 2;
                                if (offset < 16) {
                                    roundKeys[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                                            | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
                                    offset += 4;
                                    word++;
                                    break;
                                }
                            } catch (Exception caught) {
                                stepFailure = caught;
                                continue;
                            }
                        } else {
                            Exception previous = stepFailure;
                        }
                        int total = rounds + 1 << 2;
                        // Expands words 4 to 43: each is the word four places back XORed with
                        // temp, the previous word, which at every fourth index first passes
                        // through rotateRight by 8, subWord and a round constant; index 8, for
                        // example, uses rcon[1]. The index form (i >> 2) * 4 + (i & 3) equals i,
                        // so the array is flat.
                        for (int index = keyWords; index < total; index++) {
                            int temp = roundKeys[(index - 1 >> 2) * 4 + (index - 1 & 3)];
                            if (index % keyWords == 0) {
                                temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[index / keyWords - 1];
                            } else if (keyWords > 6 && index % keyWords == 4) {
                                temp = subWord(sbox, temp);
                            }
                            roundKeys[(index >> 2) * 4 + (index & 3)] = roundKeys[(index - keyWords >> 2) * 4 + (index - keyWords & 3)] ^ temp;
                        }
                        break fill;
                    }
                } catch (Exception caught) {
                    expandFailure = caught;
                    continue outer;
                }
            }
            break;
        }
        int[] seedWords = new int[4];
        seedWords[0] = 0;
        seedWords[1] = 0;
        seedWords[2] = 0;
        seedWords[3] = 0;
        // The decrypt methods read these slots by position and cast them, so this order and these
        // types must stay in step with their casts.
        Object[] built = new Object[7];
        built[0] = sbox;
        built[1] = t0;
        built[2] = t1;
        built[3] = t2;
        built[4] = t3;
        built[5] = roundKeys;
        built[6] = seedWords;
        tables = built;
    }

    /**
     * Decodes encrypted for the method that called this one, so moving a call into another method
     * or class, or adding a wrapper between them, changes the output. The transformation is a
     * character-wise XOR, so applying it twice from the same caller gives back the input.
     */
    public static final String decryptString(String encrypted) {
        try {
            int unused = 0;
            int ignored = 0;
            // The first call builds the tables; later calls reuse the cached array.
            if (tables == null) {
                initTables();
            }
            // Element 2 is taken as the calling frame, after getStackTrace itself and this method.
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // Hashes one string: the caller's constant-pool size, class name, method name and the
            // pool size again. Class.forName loads the caller's class by name, and the pool is
            // reached through the internal jdk.internal.access package, which the runtime must let
            // this class use.
            int callerHash = (SharedSecrets.getJavaLangAccess()
                    .getConstantPool(Class.forName(stackTrace[2].getClassName())).getSize()
                    + stackTrace[2].getClassName() + stackTrace[2].getMethodName() + SharedSecrets.getJavaLangAccess()
                    .getConstantPool(Class.forName(stackTrace[2].getClassName())).getSize()).hashCode();
            int[] seedWords = (int[]) tables[6];
            // The four 32-bit state words start as the caller hash XORed with the stored seed
            // words; each block encryption then replaces them.
            int s0 = callerHash ^ seedWords[0];
            int s1 = callerHash ^ seedWords[1];
            int s2 = callerHash ^ seedWords[2];
            int s3 = callerHash ^ seedWords[3];
            int[] roundKeys = (int[]) tables[5];
            int[] t0 = (int[]) tables[1];
            int[] t1 = (int[]) tables[2];
            int[] t2 = (int[]) tables[3];
            int[] t3 = (int[]) tables[4];
            byte[] sbox = (byte[]) tables[0];
            // Works on the character array, so the argument string is not changed; a null argument
            // throws NullPointerException here, which the outer catch passes on through rethrow.
            char[] chars = encrypted.toCharArray();
            int attempt = 0;
            Exception failure = null;
            while (true) {
                if (attempt == 0) {
                    try {
                        attempt++;
                        int length = chars.length;
                        int index = 0;
                        while (index < length) {
                            // Every eight characters the state is run through one more block encryption.
                            if (index % 8 == 0) {
                                int spare0 = 0;
                                int spare1 = 0;
                                int spare2 = 0;
                                int spare3 = 0;
                                // Initial key addition with round-key words 0 to 3.
                                int a0 = s0 ^ roundKeys[0];
                                int a1 = s1 ^ roundKeys[1];
                                int a2 = s2 ^ roundKeys[2];
                                int a3 = s3 ^ roundKeys[3];
                                int round;
                                int nextRound;
                                // Each pass does two full rounds, into b and back into a, with
                                // keys at round and round + 4; passes start at 4, 12, 20 and 28,
                                // giving eight rounds and leaving round at 36.
                                for (round = 4; round < 36; round = nextRound + 4) {
                                    // Each output word takes byte 0 of its own column, byte 1 of
                                    // the next, byte 2 of the one after and byte 3 of the one
                                    // before, which folds ShiftRows into the T-table lookups.
                                    int b0 = t0[a0 & 0xff] ^ t1[a1 >> 8 & 0xff] ^ t2[a2 >> 16 & 0xff]
                                            ^ t3[a3 >>> 24] ^ roundKeys[round];
                                    int b1 = t0[a1 & 0xff] ^ t1[a2 >> 8 & 0xff] ^ t2[a3 >> 16 & 0xff]
                                            ^ t3[a0 >>> 24] ^ roundKeys[round + 1];
                                    int b2 = t0[a2 & 0xff] ^ t1[a3 >> 8 & 0xff] ^ t2[a0 >> 16 & 0xff]
                                            ^ t3[a1 >>> 24] ^ roundKeys[round + 2];
                                    int b3 = t0[a3 & 0xff] ^ t1[a0 >> 8 & 0xff] ^ t2[a1 >> 16 & 0xff]
                                            ^ t3[a2 >>> 24] ^ roundKeys[round + 3];
                                    nextRound = round + 4;
                                    a0 = t0[b0 & 0xff] ^ t1[b1 >> 8 & 0xff] ^ t2[b2 >> 16 & 0xff]
                                            ^ t3[b3 >>> 24] ^ roundKeys[nextRound];
                                    a1 = t0[b1 & 0xff] ^ t1[b2 >> 8 & 0xff] ^ t2[b3 >> 16 & 0xff]
                                            ^ t3[b0 >>> 24] ^ roundKeys[nextRound + 1];
                                    a2 = t0[b2 & 0xff] ^ t1[b3 >> 8 & 0xff] ^ t2[b0 >> 16 & 0xff]
                                            ^ t3[b1 >>> 24] ^ roundKeys[nextRound + 2];
                                    a3 = t0[b3 & 0xff] ^ t1[b0 >> 8 & 0xff] ^ t2[b1 >> 16 & 0xff]
                                            ^ t3[b2 >>> 24] ^ roundKeys[nextRound + 3];
                                }
                                // Ninth full round, using keys 36 to 39.
                                int b0 = t0[a0 & 0xff] ^ t1[a1 >> 8 & 0xff] ^ t2[a2 >> 16 & 0xff]
                                        ^ t3[a3 >>> 24] ^ roundKeys[round];
                                int b1 = t0[a1 & 0xff] ^ t1[a2 >> 8 & 0xff] ^ t2[a3 >> 16 & 0xff]
                                        ^ t3[a0 >>> 24] ^ roundKeys[round + 1];
                                int b2 = t0[a2 & 0xff] ^ t1[a3 >> 8 & 0xff] ^ t2[a0 >> 16 & 0xff]
                                        ^ t3[a1 >>> 24] ^ roundKeys[round + 2];
                                int b3 = t0[a3 & 0xff] ^ t1[a0 >> 8 & 0xff] ^ t2[a1 >> 16 & 0xff]
                                        ^ t3[a2 >>> 24] ^ roundKeys[round + 3];
                                int last = round + 4;
                                // Final round without MixColumns: plain S-box lookups in the same
                                // byte pattern with keys 40 to 43. The result is both the
                                // keystream for the next eight characters and the input to the
                                // next block.
                                s0 = sbox[b0 & 0xff] & 0xff ^ (sbox[b1 >> 8 & 0xff] & 0xff) << 8
                                        ^ (sbox[b2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b3 >>> 24] << 24 ^ roundKeys[last + 0];
                                s1 = sbox[b1 & 0xff] & 0xff ^ (sbox[b2 >> 8 & 0xff] & 0xff) << 8
                                        ^ (sbox[b3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b0 >>> 24] << 24 ^ roundKeys[last + 1];
                                s2 = sbox[b2 & 0xff] & 0xff ^ (sbox[b3 >> 8 & 0xff] & 0xff) << 8
                                        ^ (sbox[b0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b1 >>> 24] << 24 ^ roundKeys[last + 2];
                                s3 = sbox[b3 & 0xff] & 0xff ^ (sbox[b0 >> 8 & 0xff] & 0xff) << 8
                                        ^ (sbox[b1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b2 >>> 24] << 24 ^ roundKeys[last + 3];
                            }
                            int step = 0;
                            Exception stepFailure = null;
                            while (true) {
                                if (step == 0) {
                                    try {
                                        step++;
                                        // Each state word covers two characters: the high 16 bits
                                        // first, since the char cast keeps only the low 16 bits of
                                        // s >> 16, then the low 16 bits. Char 5, for example,
                                        // takes the low half of s2, and char 9 the high... no,
                                        // char 9 takes the low half of the second block's s0.
                                        switch (index % 8) {
                                            case 0:
                                                chars[index] = (char) (s0 >> 16 ^ chars[index]);
                                                break;
                                            case 1:
                                                chars[index] = (char) (s0 ^ chars[index]);
                                                break;
                                            case 2:
                                                chars[index] = (char) (s1 >> 16 ^ chars[index]);
                                                break;
                                            case 3:
                                                chars[index] = (char) (s1 ^ chars[index]);
                                                break;
                                            case 4:
                                                chars[index] = (char) (s2 >> 16 ^ chars[index]);
                                                break;
                                            case 5:
                                                chars[index] = (char) (s2 ^ chars[index]);
                                                break;
                                            case 6:
                                                chars[index] = (char) (s3 >> 16 ^ chars[index]);
                                                break;
                                            case 7:
                                                chars[index] = (char) (s3 ^ chars[index]);
                                                break;
                                            default:
                                                break;
                                        }
                                    } catch (Exception caught) {
                                        stepFailure = caught;
                                        continue;
                                    }
                                } else {
                                    Exception previous = stepFailure;
                                }
                                index++;
                                break;
                            }
                        }
                    } catch (Exception caught) {
                        failure = caught;
                        continue;
                    }
                } else {
                    Exception previous = failure;
                }
                return new String(chars);
            }
        } catch (Throwable thrown) {
            // Rethrows whatever was thrown, checked or not, without wrapping it.
            throw rethrow(thrown);
        }
    }

    /**
     * Same decoding as decryptString, except that the second constant-pool size in the hash comes
     * from stack element 3, the frame above the caller. The key therefore depends on the caller
     * and on that caller's own caller, and the same text generally decodes differently through the
     * two entry points.
     */
    static final String decryptStringAlt(String encrypted) {
        try {
            int unused = 0;
            int ignored = 0;
            if (tables == null) {
                initTables();
            }
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int callerHash = (SharedSecrets.getJavaLangAccess()
                    .getConstantPool(Class.forName(stackTrace[2].getClassName())).getSize()
                    + stackTrace[2].getClassName() + stackTrace[2].getMethodName() + SharedSecrets.getJavaLangAccess()
                    .getConstantPool(Class.forName(stackTrace[3].getClassName())).getSize()).hashCode();
            int[] seedWords = (int[]) tables[6];
            int s0 = callerHash ^ seedWords[0];
            int s1 = callerHash ^ seedWords[1];
            int s2 = callerHash ^ seedWords[2];
            int s3 = callerHash ^ seedWords[3];
            int[] roundKeys = (int[]) tables[5];
            int[] t0 = (int[]) tables[1];
            int[] t1 = (int[]) tables[2];
            int[] t2 = (int[]) tables[3];
            int[] t3 = (int[]) tables[4];
            byte[] sbox = (byte[]) tables[0];
            char[] chars = encrypted.toCharArray();
            int attempt = 0;
            Exception failure = null;
            while (true) {
                if (attempt == 0) {
                    try {
                        attempt++;
                        int length = chars.length;
                        int index = 0;
                        while (index < length) {
                            // Every eight characters the state is run through one more block encryption.
                            if (index % 8 == 0) {
                                int spare0 = 0;
                                int spare1 = 0;
                                int spare2 = 0;
                                int spare3 = 0;
                                int a0 = s0 ^ roundKeys[0];
                                int a1 = s1 ^ roundKeys[1];
                                int a2 = s2 ^ roundKeys[2];
                                int a3 = s3 ^ roundKeys[3];
                                int round;
                                int nextRound;
                                for (round = 4; round < 36; round = nextRound + 4) {
                                    int b0 = t0[a0 & 0xff] ^ t1[a1 >> 8 & 0xff] ^ t2[a2 >> 16 & 0xff]
                                            ^ t3[a3 >>> 24] ^ roundKeys[round];
                                    int b1 = t0[a1 & 0xff] ^ t1[a2 >> 8 & 0xff] ^ t2[a3 >> 16 & 0xff]
                                            ^ t3[a0 >>> 24] ^ roundKeys[round + 1];
                                    int b2 = t0[a2 & 0xff] ^ t1[a3 >> 8 & 0xff] ^ t2[a0 >> 16 & 0xff]
                                            ^ t3[a1 >>> 24] ^ roundKeys[round + 2];
                                    int b3 = t0[a3 & 0xff] ^ t1[a0 >> 8 & 0xff] ^ t2[a1 >> 16 & 0xff]
                                            ^ t3[a2 >>> 24] ^ roundKeys[round + 3];
                                    nextRound = round + 4;
                                    a0 = t0[b0 & 0xff] ^ t1[b1 >> 8 & 0xff] ^ t2[b2 >> 16 & 0xff]
                                            ^ t3[b3 >>> 24] ^ roundKeys[nextRound];
                                    a1 = t0[b1 & 0xff] ^ t1[b2 >> 8 & 0xff] ^ t2[b3 >> 16 & 0xff]
                                            ^ t3[b0 >>> 24] ^ roundKeys[nextRound + 1];
                                    a2 = t0[b2 & 0xff] ^ t1[b3 >> 8 & 0xff] ^ t2[b0 >> 16 & 0xff]
                                            ^ t3[b1 >>> 24] ^ roundKeys[nextRound + 2];
                                    a3 = t0[b3 & 0xff] ^ t1[b0 >> 8 & 0xff] ^ t2[b1 >> 16 & 0xff]
                                            ^ t3[b2 >>> 24] ^ roundKeys[nextRound + 3];
                                }
                                int b0 = t0[a0 & 0xff] ^ t1[a1 >> 8 & 0xff] ^ t2[a2 >> 16 & 0xff]
                                        ^ t3[a3 >>> 24] ^ roundKeys[round];
                                int b1 = t0[a1 & 0xff] ^ t1[a2 >> 8 & 0xff] ^ t2[a3 >> 16 & 0xff]
                                        ^ t3[a0 >>> 24] ^ roundKeys[round + 1];
                                int b2 = t0[a2 & 0xff] ^ t1[a3 >> 8 & 0xff] ^ t2[a0 >> 16 & 0xff]
                                        ^ t3[a1 >>> 24] ^ roundKeys[round + 2];
                                int b3 = t0[a3 & 0xff] ^ t1[a0 >> 8 & 0xff] ^ t2[a1 >> 16 & 0xff]
                                        ^ t3[a2 >>> 24] ^ roundKeys[round + 3];
                                int last = round + 4;
                                s0 = sbox[b0 & 0xff] & 0xff ^ (sbox[b1 >> 8 & 0xff] & 0xff) << 8
                                        ^ (sbox[b2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b3 >>> 24] << 24 ^ roundKeys[last + 0];
                                s1 = sbox[b1 & 0xff] & 0xff ^ (sbox[b2 >> 8 & 0xff] & 0xff) << 8
                                        ^ (sbox[b3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b0 >>> 24] << 24 ^ roundKeys[last + 1];
                                s2 = sbox[b2 & 0xff] & 0xff ^ (sbox[b3 >> 8 & 0xff] & 0xff) << 8
                                        ^ (sbox[b0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b1 >>> 24] << 24 ^ roundKeys[last + 2];
                                s3 = sbox[b3 & 0xff] & 0xff ^ (sbox[b0 >> 8 & 0xff] & 0xff) << 8
                                        ^ (sbox[b1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b2 >>> 24] << 24 ^ roundKeys[last + 3];
                            }
                            int step = 0;
                            Exception stepFailure = null;
                            while (true) {
                                if (step == 0) {
                                    try {
                                        step++;
                                        switch (index % 8) {
                                            case 0:
                                                chars[index] = (char) (s0 >> 16 ^ chars[index]);
                                                break;
                                            case 1:
                                                chars[index] = (char) (s0 ^ chars[index]);
                                                break;
                                            case 2:
                                                chars[index] = (char) (s1 >> 16 ^ chars[index]);
                                                break;
                                            case 3:
                                                chars[index] = (char) (s1 ^ chars[index]);
                                                break;
                                            case 4:
                                                chars[index] = (char) (s2 >> 16 ^ chars[index]);
                                                break;
                                            case 5:
                                                chars[index] = (char) (s2 ^ chars[index]);
                                                break;
                                            case 6:
                                                chars[index] = (char) (s3 >> 16 ^ chars[index]);
                                                break;
                                            case 7:
                                                chars[index] = (char) (s3 ^ chars[index]);
                                                break;
                                            default:
                                                break;
                                        }
                                    } catch (Exception caught) {
                                        stepFailure = caught;
                                        continue;
                                    }
                                } else {
                                    Exception previous = stepFailure;
                                }
                                index++;
                                break;
                            }
                        }
                    } catch (Exception caught) {
                        failure = caught;
                        continue;
                    }
                } else {
                    Exception previous = failure;
                }
                return new String(chars);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The cast to the type variable is erased, so any Throwable, checked ones included, leaves as
     * it is; the RuntimeException return type lets callers write throw rethrow(...) so the
     * compiler sees that path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
