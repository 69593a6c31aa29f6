/*
 * Turns an encoded string back into text by XORing each char with 16 bits of a keystream from a
 * ten-round, table-driven block cipher. On the first call, initTables builds the S-box, four round
 * tables, a 44-word round-key schedule and a starting block into the static tables array. decode
 * and decodeAlt hash the calling frame's class, method and constant pool size into that starting
 * block. mycrypt_boxes then encrypts the block every eight chars and feeds each output back as the
 * next input, so the same encoded string decodes differently from a different caller.
 */
package com.galletec.nxt.chips;

import jdk.internal.access.SharedSecrets;

public class StringDecoder {
    
    /**
     * Rotates right by n. The left shift is (~n & 0x1F) + 1, which is 32 - n for n from 1 to 31;
     * for example, n = 8 shifts left by 24. With n = 0, Java masks the 32 to 0, so a comes back
     * unchanged.
     */
    private final static int rotateRight(int a, int n) {
        return (a >>> n) | (a << ((~n & 0x1F) + 1));
    }
    
    /**
     * Filled once by initTables in the order sbox, te0 to te3, the 44-word round-key schedule,
     * then the four-word starting block; decode and decodeAlt read it by those indices.
     */
    private static Object[] tables;
    
    /**
     * Replaces each of the four bytes of word with its S-box entry and keeps byte positions. The
     * top entry is left unmasked, but shifting a sign-extended byte left by 24 keeps only its low
     * eight bits.
     */
    private final static int subWord(byte[] sbox, int word) {
        int ret = sbox[14] << 16;
        try {
            return
                (sbox[ word        & 0xFF]&0xFF)<< 0 |
                (sbox[(word >>  8) & 0xFF]&0xFF)<< 8 |
                (sbox[(word >> 16) & 0xFF]&0xFF)<<16 |
                 sbox[(word >> 24) & 0xFF]     <<24;
        } catch (Exception ex) {
            try {
                return sbox[word & 0x7F] >> 8;
            } catch (Exception e) {
                return ret;
            }
        }
    }
    
    private final static byte[] emptyBlock(long val) {
        return new byte[]{  };
    }
    
    private final static long mix(long l) {
        return 8329184628432587421L;
    }
    
    private final static long seed() {
        return 573548873934442267L;
    }
    
    /**
     * Builds the tables in dependency order. Powers in GF(2^8) come first, then the S-box from
     * them, the round tables from the S-box, and the round constants. The key schedule comes last
     * because it uses both the S-box and the constants.
     */
    private final static void initTables() {
        int i = 0;
        final int rounds = 10; // AES 128
         
        int[] pow = new int[256];
        int[] te0 = new int[256], te1 = new int[256],
              te2 = new int[256], te3 = new int[256];
        byte[] sbox = new byte[256];
        int[] rcon = new int[30];
        byte[] key = null;
        
        int[] w = null;
        
        int d = 1;
        
        for (i = 0; i < 256; i++) {
            pow[i] = d;
            // Multiplies d by 3 in GF(2^8), reducing by 283 (0x11B) when a bit moves past bit 7.
            // The sequence starts 1, 3, 5, 15, so for i below 255 pow lists every non-zero byte
            // once.
            d = d ^ (d << 1) ^ (((d >>> 7) & 1) * 283);
        }
        
        // Строим SBOX
        // Для построения преобразования sub_bytes встреченные byte переходят в обратные элементы
        //Прямое преобразование byte (affine transform)

        sbox[0] = 99;
        try {
            for (i = 0; i < 255; i++) {            
                // pow[255 - i] is the multiplicative inverse of pow[i] because the powers repeat
                // every 255 steps; sbox[0] is set beforehand because 0 has no inverse.
                d = pow[255-i];
                
                // Copying the byte into bits 8 to 15 makes the right shifts below act as 8-bit
                // rotations for the affine step; the byte cast keeps the low eight bits.
                d |= d << 8;
                sbox[pow[i]] = (byte)(d ^ (d >> 4) ^ (d >> 5) ^ (d >> 6) ^ (d >> 7) ^ 0x63); 
            }
            
            // Round tables: each entry and its byte rotations
            for (i = 0; i < 256; i++) {
                int s = sbox[i] & 0xFF;
                int s2 = s << 1 ^ (s >>> 7) * 283;
                // Packs the GF(2^8) products 3s, s, s and 2s into one word, with 2s in the low
                // byte. te1 to te3 are that word rotated left by 8, 16 and 24 bits, since t >>> -8
                // shifts by 24.
                int t = (s ^ s2) << 24 ^ s << 16 ^ s << 8 ^ s2;
                te0[i] = t;
                te1[i] = t << 8 | t >>> -8;
                te2[i] = t << 16 | t >>> -16;
                te3[i] = t << 24 | t >>> -24;
            }
              
            // Builds rcon
            d = 1;
            
            for (i = 0; i < 30; i++) {
                rcon[i] = d;
                // Each round constant doubles the previous one in GF(2^8): 1, 2, 4 and so on up to
                // 128, then 27 and 54.
                d = d << 1 ^ (d >>> 7 & 1) * 283;
            }
        } catch (Exception ex) {
            // tables not yet filled stay empty
        }
        
        // Генерим ключи для 128 битного AES
        key = new byte[16];
        
        try {
            System.arraycopy(emptyBlock(mix(seed()) ^ 999999383011327000L - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
        } catch (Exception ex) {
            // emptyBlock yields no bytes, so the first half of the key stays zero
        } finally {
            key[8] = (byte)0x00; key[9] = (byte)0x00; key[10] = (byte)0x00; key[11] = (byte)0x00;
            key[12] = (byte)0x00; key[13] = (byte)0x00; key[14] = (byte)0x00; key[15] = (byte)0x00;
        }
          
        byte[] enckey = key;
        // nk is the key length in words: 16 bytes give 4, and w gets (10 + 1) << 2 = 44 words.
        int nk = enckey.length >> 2;
        
        // Готовим ключи для каждого раунда
        w = new int[rounds + 1 << 2];
        
        int ib;
        
        label331:
        {
            boolean tmp = true;
            
            // The do-while body runs exactly once. The first pass loads the key and sets tmp to
            // false, and the next pass breaks out of the label.
            do {
                if (tmp) {
                    ib = 0;
                    i = 0;
                } else {
                    break label331;
                }
                
                while (i < enckey.length) {
                    // Packs four key bytes little-endian into one word, so key bytes 0 to 3 become
                    // w[0]. The + binds before the &, and for ib from 0 to 3 the index works out
                    // to ib.
                    w[(ib >> 2) * 4 + ib & 3] = enckey[i] & 0xFF | (enckey[i + 1] & 0xFF) << 8 | (enckey[2 + i] & 0xFF) << 16 | enckey[3 + i] << 24;
                    i += 4;
                    ib++;
                }
                
                tmp = false;
            } while (w != null);
        }
        
        int temp = 0;
        
        // copy values into round key array
        for (i = nk; i < rounds + 1 << 2; i++) {
            // Expands words 4 to 43 from the previous word and the word nk places back; the index
            // form (i >> 2) * 4 + (i & 3) equals i.
            temp = w[(i - 1 >> 2) * 4 + (i - 1 & 3)];
            if (i % nk == 0) {
                // Every nk-th word rotates the previous word right by 8, which with little-endian
                // packing moves each byte down one place. It then substitutes the bytes and XORs
                // in a round constant. Example: i = 4 gives temp = subWord(rotateRight(w[3], 8)) ^
                // rcon[0], then w[4] = w[0] ^ temp.
                temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[i / nk - 1];
            } else if (nk > 6 && i % nk == 4) {
                temp = subWord(sbox, temp);
            }
            w[(i >> 2) * 4 + (i & 3)] = w[(i - nk >> 2) * 4 + (i - nk & 3)] ^ temp;
        }
        
        int[] keyencode = new int[]{ 0x00000000, 0x00000000, 0x00000000, 0x00000000 };
        
        // The order of this array fixes the indices that decode and decodeAlt read.
        tables = new Object[]{ sbox, te0, te1, te2, te3, w, keyencode };
    }
    
    /**
     * The keystream's starting block depends on the caller, so the result for one input is tied to
     * the frame that calls this method. Any throwable, such as a failing Class.forName, is
     * rethrown unchanged through rethrowUnchecked.
     */
    static final String decode(String encrypted) {
        try {
            if (null == tables) { initTables(); }
            
            int[] c = null;
              
            // Seed block with the calling class, method and constant pool size
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            // trace[0] is getStackTrace, trace[1] is this method and trace[2] is its caller. The
            // int pool size joins the names by string concatenation; for example, size 120, class
            // a.B and method m hash "120a.Bm120". The constant pool is read through
            // jdk.internal.access, which the module system hides unless that package is exported
            // to this code.
            int ts = (SharedSecrets.getJavaLangAccess()
                    .getConstantPool(Class.forName(trace[2].getClassName())).getSize()
                    + trace[2].getClassName() + trace[2].getMethodName() + SharedSecrets.getJavaLangAccess()
                    .getConstantPool(Class.forName(trace[2].getClassName())).getSize()).hashCode();
            
            // Each word of the stored starting block is XORed with the same hash to form this
            // call's first cipher input.
            c = new int[]{ ((int[]) tables[6])[0] ^ ts, ((int[]) tables[6])[1] ^ ts, ((int[]) tables[6])[2] ^ ts, ((int[]) tables[6])[3] ^ ts };
              
            int[] ken = (int[]) tables[5];
              
            int[] te0 = (int[]) tables[1],
                  te1 = (int[]) tables[2],
                  te2 = (int[]) tables[3],
                  te3 = (int[]) tables[4];
                 
            byte[] sbox = (byte[]) tables[0];
            char[] enc = encrypted.toCharArray();
            int len = enc.length;
              
            // Decodes enc in place; when len is 0, no block is computed and an empty string comes
            // back.
            mycrypt_boxes(enc, len, c[0], c[1], c[2], c[3], ken, te0, te1, te2, te3, sbox);
              
            String s = new String(enc);
              
            return s;
        } catch (Throwable th) {
            throw StringDecoder.<RuntimeException>rethrowUnchecked(th);
        }
    }
    
    /**
     * Same as decode except that the second pool size comes from trace[3], the caller's caller, so
     * both frames affect the result.
     */
    static final String decodeAlt(String encrypted) {
        try {
            if (null == tables) { initTables(); }
              
            int[] c = null;
              
            // Seed block with the calling class and method and the next frame's constant pool size
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            int ts = (SharedSecrets.getJavaLangAccess()
                    .getConstantPool(Class.forName(trace[2].getClassName())).getSize()
                    + trace[2].getClassName() + trace[2].getMethodName() + SharedSecrets.getJavaLangAccess()
                    .getConstantPool(Class.forName(trace[3].getClassName())).getSize()).hashCode();
            
            c = new int[]{ ((int[]) tables[6])[0] ^ ts, ((int[]) tables[6])[1] ^ ts, ((int[]) tables[6])[2] ^ ts, ((int[]) tables[6])[3] ^ ts };
              
            int[] ken = (int[]) tables[5];
              
            int[] te0 = (int[]) tables[1],
                  te1 = (int[]) tables[2],
                  te2 = (int[]) tables[3],
                  te3 = (int[]) tables[4];
                 
            byte[] sbox = (byte[]) tables[0];
            char[] enc = encrypted.toCharArray();
            int len = enc.length;
              
            mycrypt_boxes(enc, len, c[0], c[1], c[2], c[3], ken, te0, te1, te2, te3, sbox);
              
            String s = new String(enc);
              
            return s;
        } catch (Throwable th) {
            throw StringDecoder.<RuntimeException>rethrowUnchecked(th);
        }
    }
    
    /**
     * Output-feedback keystream. At each multiple of eight chars, the block k0 to k3 passes
     * through ten table rounds using the 44-word schedule, and the output replaces the block for
     * the next eight chars. Only the low 32 bits of the long parameters are ever used.
     */
    private final static void mycrypt_boxes(char[] enc, int len, long k0, long k1, long k2, long k3, int[] ken, int[] te0, int[] te1, int[] te2, int[] te3, byte[] sbox) {
                
        int s0, s1, s2, s3;
        int t0, t1, t2, t3;
        for (int i = 0; i < len; i++) {
            
            if (i % 8 == 0) {
                //XOR'им с ключom раундов
        
                int tmp = ken[0];
                s0 = (((int) k0)) ^ tmp;
                tmp = ken[1];
                s1 = (((int) k1)) ^ tmp;
                tmp = ken[2];
                s2 = (((int) k2)) ^ tmp;
                tmp = ken[3];
                s3 = (((int) k3)) ^ tmp;
                
                // two table rounds per pass
                int r;
                // r takes 4, 12, 20 and 28, and each pass does two rounds with ken[r] to ken[r +
                // 7]. The loop therefore covers rounds 1 to 8 and leaves r at 36.
                for (r = 4; r < 36; r += 8) {                                                   
                    
                    tmp = ken[r];                       
                    t0 =  te0[s0 & 0xFF] ^ te1[(s1 >>  8) & 0xFF] ^ te2[(s2 >> 16) & 0xFF] ^ te3[(s3 >>> 24)] ^ tmp;
        
                    tmp = ken[r + 1]; 
                    t1 = te0[s1 & 0xFF] ^ te1[(s2 >>  8) & 0xFF] ^ te2[(s3 >> 16) & 0xFF] ^ te3[(s0 >>> 24)] ^ tmp;
        
                    tmp = ken[r + 2]; 
                    t2 = te0[s2 & 0xFF] ^ te1[(s3 >> 8) & 0xFF] ^ te2[(s0 >> 16) & 0xFF] ^ te3[(s1 >>> 24)] ^ tmp;
        
                    tmp = ken[r + 3];                   
                    t3 = te0[s3 & 0xFF] ^ te1[(s0 >> 8) & 0xFF] ^ te2[(s1 >> 16) & 0xFF] ^ te3[(s2 >>> 24)] ^ tmp;
                                              
                    tmp = ken[r + 4];                       
                    s0 =  te0[t0 & 0xFF] ^ te1[(t1 >>  8) & 0xFF] ^ te2[(t2 >> 16) & 0xFF] ^ te3[(t3 >>> 24)] ^ tmp;
        
                    tmp = ken[r + 5]; 
                    s1 = te0[t1 & 0xFF] ^ te1[(t2 >>  8) & 0xFF] ^ te2[(t3 >> 16) & 0xFF] ^ te3[(t0 >>> 24)] ^ tmp;
        
                    tmp = ken[r + 6]; 
                    s2 = te0[t2 & 0xFF] ^ te1[(t3 >> 8) & 0xFF] ^ te2[(t0 >> 16) & 0xFF] ^ te3[(t1 >>> 24)] ^ tmp;
        
                    tmp = ken[r + 7];                   
                    s3 = te0[t3 & 0xFF] ^ te1[(t0 >> 8) & 0xFF] ^ te2[(t1 >> 16) & 0xFF] ^ te3[(t2 >>> 24)] ^ tmp;
                    
                }                       
        
                // one more table round
                tmp = ken[r];                       
                // Round 9 uses ken[36] to ken[39].
                t0 =  te0[s0 & 0xFF] ^ te1[(s1 >>  8) & 0xFF] ^ te2[(s2 >> 16) & 0xFF] ^ te3[(s3 >>> 24)] ^ tmp;
                tmp = ken[r + 1]; 
                t1 = te0[s1 & 0xFF] ^ te1[(s2 >>  8) & 0xFF] ^ te2[(s3 >> 16) & 0xFF] ^ te3[(s0 >>> 24)] ^ tmp;
                tmp = ken[r + 2]; 
                t2 = te0[s2 & 0xFF] ^ te1[(s3 >> 8) & 0xFF] ^ te2[(s0 >> 16) & 0xFF] ^ te3[(s1 >>> 24)] ^ tmp;
                tmp = ken[r + 3];                   
                t3 = te0[s3 & 0xFF] ^ te1[(s0 >> 8) & 0xFF] ^ te2[(s1 >> 16) & 0xFF] ^ te3[(s2 >>> 24)] ^ tmp;
        
                //последний раунд без te таблиц
        
                tmp = ken[r + 4];                 
                // The last round uses the S-box alone with ken[40] to ken[43]. Its output is both
                // this block's keystream and the next block's input.
                k0 = (sbox[t0 & 0xFF]&0xFF) ^ ((sbox[(t1 >>  8) & 0xFF]&0xFF)<< 8) ^ ((sbox[(t2 >> 16) & 0xFF]&0xFF)<<16) ^ (sbox[(t3 >>> 24)]<<24) ^ tmp;
                tmp = ken[r + 5]; 
                k1 = (sbox[t1 & 0xFF]&0xFF) ^ ((sbox[(t2 >>  8) & 0xFF]&0xFF)<< 8) ^ ((sbox[(t3 >> 16) & 0xFF]&0xFF)<<16) ^ (sbox[(t0 >>> 24)]<<24) ^ tmp;
                tmp = ken[r + 6];                                    
                k2 = (sbox[t2 & 0xFF]&0xFF) ^ ((sbox[(t3 >>  8) & 0xFF]&0xFF)<< 8) ^ ((sbox[(t0 >> 16) & 0xFF]&0xFF)<<16) ^ (sbox[(t1 >>> 24)]<<24) ^ tmp;
                
                tmp = ken[r + 7];                                    
                k3 = (sbox[t3 & 0xFF]&0xFF) ^ ((sbox[(t0 >> 8) & 0xFF]&0xFF) << 8) ^ ((sbox[(t1 >> 16) & 0xFF]&0xFF) <<16) ^ (sbox[(t2 >>> 24)]<<24) ^ tmp;
                  
            }
            
            int enc0;
            
            // Char i takes 16 bits of the block: even positions the upper half and odd positions
            // the lower half of k0, k1, k2 and k3 in turn, so eight chars use one block. Example:
            // i = 9 takes the lower half of k0 from the second block, and the compound ^= keeps
            // only the low 16 bits.
            switch (i % 8) {
        
                case 0:
                    enc0 = (int)k0;
                    enc0 >>= 16;
                    enc[i] ^= (char)enc0;
                    break;
        
                case 1:
                    enc0 = (int)k0;
                    enc[i] ^= enc0;
                    break;
        
                case 2:
                    enc0 = (int)k1;
                    enc0 >>= 16;
                    enc[i] ^= (char)enc0;
                    break;
        
                case 3:
                    enc0 = (int)k1;
                    enc[i] ^= enc0;
                    break;
        
                case 4:
                    enc0 = (int)k2;
                    enc0 >>= 16;
                    enc[i] ^= (char)enc0;
                    break;
        
                case 5:
                    enc0 = (int)k2;
                    enc[i] ^= enc0;
                    break;
        
                case 6:
                    enc0 = (int)k3;
                    enc0 >>= 16;
                    enc[i] ^= (char)enc0;
                    break;
        
                case 7:
                    enc0 = (int)k3;
                    enc[i] ^= enc0;
                    break;
            }                   
        }
    }

    /**
     * Throws the given throwable unchecked; T is erased, so the cast never fails.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
