/*
 * Builds block-cipher tables once and uses them to turn an encoded string into text by XOR with a
 * keystream. initTables builds an S-box, four round tables and a ten-round expanded key in the
 * form of the AES block cipher, and returns them in one array kept by the static decTables; both
 * decrypt methods read that array by index. Each decrypt call seeds a 128-bit state from a hash of
 * the calling class's constant-pool size, class name and method name. It encrypts the state again
 * before every eight characters and XORs its halves into them, so the output depends on which
 * method makes the call, not only on the input.
 */
package org.cynevio;

import jdk.internal.access.SharedSecrets;

public class StringCipher {

    /**
     * Returns {sbox, T0, T1, T2, T3, KW, start words} in that order; the decrypt methods cast each
     * entry by this position, so the order must stay as is.
     */
    private static Object[] initTables() {
        final int[] rcon = new int[30];
        int rc = 1;
        // Each rcon entry doubles the previous one in GF(2^8), folding in 0x11b when bit 8 is set:
        // 1, 2, 4 and so on up to 0x80, then 0x80 << 1 = 0x100 and 0x100 ^ 0x11b = 0x1b. The key
        // expansion below reads only indices 0 to 9.
        for (int i = 0; i < 30; i++) {
            rcon[i] = rc;
            rc = rc << 1 ^ ((rc >>> 7) * 0x11b);
        }

        final byte[] sbox = new byte[256];
        final int[] powTbl = new int[256];
        // p ^= 2p multiplies p by 3 in GF(2^8), so powTbl[i] is 3 to the power i: 1, 3, 5, 15 and
        // so on. 3 generates all 255 nonzero bytes, and powTbl[255] wraps back to 1.
        for (int i = 0, p = 1; i < 256; i++) {
            powTbl[i] = p;
            p ^= p << 1 ^ ((p >>> 7) * 0x11b);
        }
        // Zero has no inverse and never appears in powTbl, so its entry is set directly.
        sbox[0] = 0x63;
        // each entry is the affine transform of the multiplicative inverse
        for (int i = 0; i < 255; i++) {
            // powTbl[255 - i] times powTbl[i] is 3^255 = 1, so this is the inverse of the byte
            // being filled; for i = 0 both are 1.
            int add = powTbl[255 - i];
            // Copying the byte into bits 8 to 15 makes each right shift by 4 to 7 act as an 8-bit
            // left rotation by 4 to 1 once the (byte) cast drops everything above bit 7.
            add = (add | add << 8);
            add = add ^ (add >> 4) ^ (add >> 5) ^ (add >> 6) ^ (add >> 7);
            add ^= 0x63;
            sbox[powTbl[i]] = (byte) add;
        }

        final int[] T0 = new int[256];
        final int[] T1 = new int[256];
        final int[] T2 = new int[256];
        final int[] T3 = new int[256];
        for (int i = 0; i < 256; i++) {
            int s = sbox[i] & 0xFF;
            // xS is 2·s in GF(2^8); t packs, from the low byte up, 2·s, s, s and 3·s (s ^ xS), the
            // column that one S-box output contributes in a round.
            int xS = s << 1 ^ ((s >>> 7) * 0x11b);
            int t = (((s ^ xS) << 24) | (s << 16) | (s << 8) | xS) & ~0;
            T0[i] = t;
            // Java masks shift counts to five bits, so >>> -8 is >>> 24 and T1 is T0 rotated left
            // by 8; T2 and T3 rotate by 16 and 24 the same way.
            T1[i] = (t << 8) | (t >>> (-8));
            T2[i] = (t << 16) | (t >>> (-16));
            T3[i] = (t << 24) | (t >>> (-24));
        }

        final byte[] c = new byte[16];
        try {
            final long seed = 999999383011327000L;
            // Operator precedence groups this as mix64(...) ^ (((seed - now) >> 63) & 1L): the
            // arithmetic shift yields 0 or -1 and the mask keeps one bit, so the clock can change
            // only the lowest bit of the value passed to toBytes.
            System.arraycopy(
                toBytes(
                    mix64(
                        seedConstant()
                    ) ^ seed - System.currentTimeMillis() >> 63 & 1L
                ),0,
                c,0,
                8
            );
        } catch (Exception e) {
            // the first eight key bytes stay zero when no seed bytes are available
        } finally {
            // remaining key bytes
            c[8] = (byte) 0x00;
            c[9] = (byte) 0x00;
            c[10] = (byte) 0x00;
            c[11] = (byte) 0x00;
            c[12] = (byte) 0x00;
            c[13] = (byte) 0x00;
            c[14] = (byte) 0x00;
            c[15] = (byte) 0x00;
        }

        // Ten rounds need 11 round keys of four words each, 44 ints in KW.
        final int rounds = 10;
        final int[] KW = new int[(rounds + 1) * 4];
        // Only the first four words come from c, read little-endian, and the break stops at k =
        // 16. c[k+3] is not masked because shifting a sign-extended byte left by 24 pushes the
        // extra bits out.
        for (int i = 0, k = 0; i < 4 * (rounds + 1); i++, k += 4) {
            if(k>=c.length) break;
            KW[(i >> 2) * 4 + (i & 3)] = c[k] & 0xFF |
                                         (c[k+1] & 0xFF) << 8 |
                                         (c[k+2] & 0xFF) << 16 |
                                         c[k+3] << 24;
        }
        // Expands words 4 to 43 from the word four places back; with nk fixed at 4, only words
        // where i % 4 == 0 get the rotate-and-substitute step. For i = 4, KW[3] is rotated right
        // by 8, which in this little-endian packing moves byte 1 to byte 0; it is then
        // substituted, XORed with rcon[0] = 1 and then with KW[0].
        for (int i = 4, nk = 4; i < (rounds + 1) * 4; i++) {
            int k = KW[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
            if (i % nk == 0) {
                k = substituteWord(sbox, rotateRight(k, 8)) ^ rcon[(i / nk) - 1];
            } else if (nk > 6 && i % nk == 4) {
                k = substituteWord(sbox, k);
            }

            KW[(i >> 2) * 4 + (i & 3)] = KW[((i - nk) >> 2) * 4 + ((i - nk) & 3)] ^ k;
        }

        // The last entry, four words, is XORed with the caller hash to give the decrypt methods
        // their starting state.
        return new Object[]{sbox, T0, T1, T2, T3, KW,
            new int[]{
                0x00000000,
                0x00000000,
                0x00000000,
                0x00000000,
            }
        };
    }
    // the input does not affect the result
    private static final long mix64(long z) {
        return 7424594277960909869L;
    }
    private static final long seedConstant() { return -7029902057818812218L; }
    private static final byte[] toBytes(final long n) {
        return new byte[]{  };
    }

    /**
     * Filled by the first decrypt call that finds it null, then shared by both decrypt methods.
     */
    private static Object[] decTables;

    /**
     * Frame 0 is getStackTrace and frame 1 this method, so frame 2 is the method that called
     * decryptString; its class and method name decide the keystream.
     */
    static final String decryptString(String encryptedString) {
        try {
            if(decTables==null) decTables = initTables();
            final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            final String class_name = stackTrace[2].getClassName();
            final String method_name = stackTrace[2].getMethodName();
            // The int sizes and names are joined by string concatenation before hashCode, for
            // example "42org.cynevio.EncodedTexttoString42" for a pool size of 42. Renaming the
            // calling method or changing its class's constant pool changes the hash and so the
            // decoded text. Reading the pool needs jdk.internal.access to be exported to this
            // code.
            final int class_index = (SharedSecrets.getJavaLangAccess()
                                          .getConstantPool(Class.forName(class_name)).getSize() + class_name +
                                    method_name + SharedSecrets.getJavaLangAccess()
                                              .getConstantPool(
                                                  Class.forName(
                                                      stackTrace[2].getClassName()
                                                  )).getSize()).hashCode();
            // The four state words start as the hash XORed with the start words from initTables.
            int a = class_index ^ ((int[]) decTables[6])[0];
            int b = class_index ^ ((int[]) decTables[6])[1];
            int c = class_index ^ ((int[]) decTables[6])[2];
            int d = class_index ^ ((int[]) decTables[6])[3];
            final int[] KW = (int[]) decTables[5];
            final int[] T0 = (int[]) decTables[1];
            final int[] T1 = (int[]) decTables[2];
            final int[] T2 = (int[]) decTables[3];
            final int[] T3 = (int[]) decTables[4];
            final byte[] s = (byte[]) decTables[0];
            // Works on a copy from toCharArray, leaving the argument unchanged.
            final char[] imap = encryptedString.toCharArray();
            for (int i = 0, len=imap.length; i<len; i++){
                // every eight characters the state is run through one cipher block
                if (i%8==0) {
                    // Each block first XORs in KW[0..3]. Because a, b, c and d carry the previous
                    // block's output, every block encrypts the one before it, in the manner of
                    // output feedback.
                    int ia = 0, ib = 0, ic = 0, id = 0, t = 4;
                    a ^= KW[0];
                    b ^= KW[1];
                    c ^= KW[2];
                    d ^= KW[3];
                    // t starts each pass at 4, 12, 20 and 28, and each pass does two table rounds,
                    // giving rounds 1 to 8. The lines after the loop add round 9 with KW[36..39]
                    // and the S-box-only final round with KW[40..43].
                    while (t < 9 * 4) {
                        ia = T0[a & 0xFF] ^ T1[b >> 8 & 0xFF] ^ T2[c >> 16 & 0xFF] ^ T3[d >>> 24] ^ KW[t];
                        ib = T0[b & 0xFF] ^ T1[c >> 8 & 0xFF] ^ T2[d >> 16 & 0xFF] ^ T3[a >>> 24] ^ KW[t + 1];
                        ic = T0[c & 0xFF] ^ T1[d >> 8 & 0xFF] ^ T2[a >> 16 & 0xFF] ^ T3[b >>> 24] ^ KW[t + 2];
                        id = T0[d & 0xFF] ^ T1[a >> 8 & 0xFF] ^ T2[b >> 16 & 0xFF] ^ T3[c >>> 24] ^ KW[t + 3];
                        t = t + 4;
                        a = T0[ia & 0xFF] ^ T1[ib >> 8 & 0xFF] ^ T2[ic >> 16 & 0xFF] ^ T3[id >>> 24] ^ KW[t];
                        b = T0[ib & 0xFF] ^ T1[ic >> 8 & 0xFF] ^ T2[id >> 16 & 0xFF] ^ T3[ia >>> 24] ^ KW[t + 1];
                        c = T0[ic & 0xFF] ^ T1[id >> 8 & 0xFF] ^ T2[ia >> 16 & 0xFF] ^ T3[ib >>> 24] ^ KW[t + 2];
                        d = T0[id & 0xFF] ^ T1[ia >> 8 & 0xFF] ^ T2[ib >> 16 & 0xFF] ^ T3[ic >>> 24] ^ KW[t + 3];
                        t = t + 4;
                    }
                    ia = T0[a & 0xFF] ^ T1[b >> 8 & 0xFF] ^ T2[c >> 16 & 0xFF] ^ T3[d >>> 24] ^ KW[t];
                    ib = T0[b & 0xFF] ^ T1[c >> 8 & 0xFF] ^ T2[d >> 16 & 0xFF] ^ T3[a >>> 24] ^ KW[t + 1];
                    ic = T0[c & 0xFF] ^ T1[d >> 8 & 0xFF] ^ T2[a >> 16 & 0xFF] ^ T3[b >>> 24] ^ KW[t + 2];
                    id = T0[d & 0xFF] ^ T1[a >> 8 & 0xFF] ^ T2[b >> 16 & 0xFF] ^ T3[c >>> 24] ^ KW[t + 3];
                    t = t + 4;
                    // The last round uses plain S-box bytes with no column mixing; the top byte
                    // needs no mask because the shift by 24 drops its sign bits.
                    a = (s[ia & 0xFF] & 0xFF) ^ (s[ib >> 8 & 0xFF] & 0xFF) << 8 ^ (s[ic >> 16 & 0xFF] & 0xFF) << 16 ^ s[id >>> 24] << 24 ^ KW[t];
                    b = (s[ib & 0xFF] & 0xFF) ^ (s[ic >> 8 & 0xFF] & 0xFF) << 8 ^ (s[id >> 16 & 0xFF] & 0xFF) << 16 ^ s[ia >>> 24] << 24 ^ KW[t + 1];
                    c = (s[ic & 0xFF] & 0xFF) ^ (s[id >> 8 & 0xFF] & 0xFF) << 8 ^ (s[ia >> 16 & 0xFF] & 0xFF) << 16 ^ s[ib >>> 24] << 24 ^ KW[t + 2];
                    d = (s[id & 0xFF] & 0xFF) ^ (s[ia >> 8 & 0xFF] & 0xFF) << 8 ^ (s[ib >> 16 & 0xFF] & 0xFF) << 16 ^ s[ic >>> 24] << 24 ^ KW[t + 3];
                }
                // Character 2k takes the high half and character 2k+1 the low half of one state
                // word, the char cast keeping 16 bits; for a = 0x12345678, character 0 is XORed
                // with 0x1234 and character 1 with 0x5678. Applying the same keystream twice
                // restores the input.
                switch (i % 8) {
                    case 0: imap[i] = (char) ((a >> 16) ^ imap[i]); break;
                    case 1: imap[i] = (char) (a ^ imap[i]);         break;
                    case 2: imap[i] = (char) ((b >> 16) ^ imap[i]); break;
                    case 3: imap[i] = (char) (b ^ imap[i]);         break;
                    case 4: imap[i] = (char) ((c >> 16) ^ imap[i]); break;
                    case 5: imap[i] = (char) (c ^ imap[i]);         break;
                    case 6: imap[i] = (char) ((d >> 16) ^ imap[i]); break;
                    case 7: imap[i] = (char) (d ^ imap[i]);         break;
                }
            }
            return new String(imap);
        } catch (Throwable undeclared) {
            // rethrow lets any failure, such as a ClassNotFoundException from Class.forName, leave
            // unwrapped even though the method declares no checked exceptions.
            throw rethrow(undeclared);
        }
    }
    /**
     * Same steps as decryptString, except that the second constant-pool size comes from frame 3,
     * the caller's caller; when both frames belong to one class the two methods give the same
     * result.
     */
    static final String decryptStringAlt(String encryptedString) {
        try {
            if(decTables==null) decTables = initTables();
            final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            final String class_name = stackTrace[2].getClassName();
            final String method_name = stackTrace[2].getMethodName();
            final int class_index = (SharedSecrets.getJavaLangAccess()
                                          .getConstantPool(Class.forName(class_name)).getSize() + class_name +
                                    method_name + SharedSecrets.getJavaLangAccess()
                                              .getConstantPool(
                                                  Class.forName(
                                                      stackTrace[3].getClassName()
                                                  )).getSize()).hashCode();
            int a = class_index ^ ((int[]) decTables[6])[0];
            int b = class_index ^ ((int[]) decTables[6])[1];
            int c = class_index ^ ((int[]) decTables[6])[2];
            int d = class_index ^ ((int[]) decTables[6])[3];
            final int[] KW = (int[]) decTables[5];
            final int[] T0 = (int[]) decTables[1];
            final int[] T1 = (int[]) decTables[2];
            final int[] T2 = (int[]) decTables[3];
            final int[] T3 = (int[]) decTables[4];
            final byte[] s = (byte[]) decTables[0];
            final char[] imap = encryptedString.toCharArray();
            for (int i = 0, len=imap.length; i<len; i++){
                // every eight characters the state is run through one cipher block
                if (i%8==0) {
                    int ia = 0, ib = 0, ic = 0, id = 0, t = 4;
                    a ^= KW[0];
                    b ^= KW[1];
                    c ^= KW[2];
                    d ^= KW[3];
                    while (t < 9 * 4) {
                        ia = T0[a & 0xFF] ^ T1[b >> 8 & 0xFF] ^ T2[c >> 16 & 0xFF] ^ T3[d >>> 24] ^ KW[t];
                        ib = T0[b & 0xFF] ^ T1[c >> 8 & 0xFF] ^ T2[d >> 16 & 0xFF] ^ T3[a >>> 24] ^ KW[t + 1];
                        ic = T0[c & 0xFF] ^ T1[d >> 8 & 0xFF] ^ T2[a >> 16 & 0xFF] ^ T3[b >>> 24] ^ KW[t + 2];
                        id = T0[d & 0xFF] ^ T1[a >> 8 & 0xFF] ^ T2[b >> 16 & 0xFF] ^ T3[c >>> 24] ^ KW[t + 3];
                        t = t + 4;
                        a = T0[ia & 0xFF] ^ T1[ib >> 8 & 0xFF] ^ T2[ic >> 16 & 0xFF] ^ T3[id >>> 24] ^ KW[t];
                        b = T0[ib & 0xFF] ^ T1[ic >> 8 & 0xFF] ^ T2[id >> 16 & 0xFF] ^ T3[ia >>> 24] ^ KW[t + 1];
                        c = T0[ic & 0xFF] ^ T1[id >> 8 & 0xFF] ^ T2[ia >> 16 & 0xFF] ^ T3[ib >>> 24] ^ KW[t + 2];
                        d = T0[id & 0xFF] ^ T1[ia >> 8 & 0xFF] ^ T2[ib >> 16 & 0xFF] ^ T3[ic >>> 24] ^ KW[t + 3];
                        t = t + 4;
                    }
                    ia = T0[a & 0xFF] ^ T1[b >> 8 & 0xFF] ^ T2[c >> 16 & 0xFF] ^ T3[d >>> 24] ^ KW[t];
                    ib = T0[b & 0xFF] ^ T1[c >> 8 & 0xFF] ^ T2[d >> 16 & 0xFF] ^ T3[a >>> 24] ^ KW[t + 1];
                    ic = T0[c & 0xFF] ^ T1[d >> 8 & 0xFF] ^ T2[a >> 16 & 0xFF] ^ T3[b >>> 24] ^ KW[t + 2];
                    id = T0[d & 0xFF] ^ T1[a >> 8 & 0xFF] ^ T2[b >> 16 & 0xFF] ^ T3[c >>> 24] ^ KW[t + 3];
                    t = t + 4;
                    a = (s[ia & 0xFF] & 0xFF) ^ (s[ib >> 8 & 0xFF] & 0xFF) << 8 ^ (s[ic >> 16 & 0xFF] & 0xFF) << 16 ^ s[id >>> 24] << 24 ^ KW[t];
                    b = (s[ib & 0xFF] & 0xFF) ^ (s[ic >> 8 & 0xFF] & 0xFF) << 8 ^ (s[id >> 16 & 0xFF] & 0xFF) << 16 ^ s[ia >>> 24] << 24 ^ KW[t + 1];
                    c = (s[ic & 0xFF] & 0xFF) ^ (s[id >> 8 & 0xFF] & 0xFF) << 8 ^ (s[ia >> 16 & 0xFF] & 0xFF) << 16 ^ s[ib >>> 24] << 24 ^ KW[t + 2];
                    d = (s[id & 0xFF] & 0xFF) ^ (s[ia >> 8 & 0xFF] & 0xFF) << 8 ^ (s[ib >> 16 & 0xFF] & 0xFF) << 16 ^ s[ic >>> 24] << 24 ^ KW[t + 3];
                }
                switch (i % 8) {
                    case 0: imap[i] = (char) ((a >> 16) ^ imap[i]); break;
                    case 1: imap[i] = (char) (a ^ imap[i]);         break;
                    case 2: imap[i] = (char) ((b >> 16) ^ imap[i]); break;
                    case 3: imap[i] = (char) (b ^ imap[i]);         break;
                    case 4: imap[i] = (char) ((c >> 16) ^ imap[i]); break;
                    case 5: imap[i] = (char) (c ^ imap[i]);         break;
                    case 6: imap[i] = (char) ((d >> 16) ^ imap[i]); break;
                    case 7: imap[i] = (char) (d ^ imap[i]);         break;
                }
            }
            return new String(imap);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Applies the S-box to each of the four bytes of word in place. The & 0xFF masks keep every
     * index within the 256 entries, and the unmasked top byte loses its sign bits in the shift by
     * 24.
     */
    private static final int substituteWord(byte[] sbox, final int word) {
       final int fallback = sbox[14] << 16;
       try {
          return (sbox[word&0xFF]&0xFF) |
                   (sbox[(word>>8)&0xFF]&0xFF)<<8 |
                     (sbox[(word>>16)&0xFF]&0xFF)<<16 |
                       sbox[(word>>24)&0xFF]<<24;
       } catch (Exception ex) {
           try {
               return sbox[word&0x7F]>>8;
           } catch (Exception inner) {
               return fallback;
           }
       }
    }
    /**
     * A negative shift count is masked to 32 - distance, so rotateRight(0x11223344, 8) gives
     * 0x44112233.
     */
    private static final int rotateRight(int i, int distance) {
        return i>>>distance | i<<-distance;
    }

    /**
     * Same unchecked-cast rethrow as EncodedText's pass: the throwable leaves as is and the method
     * never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
