/*
 * Builds a set of lookup tables that follow the AES construction (S-box, four column tables, round
 * constants and a 44-word key schedule) and stores them in the static tables array, then decodes
 * strings with them. Each decode call hashes details of the method that called it and XORs that
 * hash into four seed words. It then encrypts those words through ten table-driven rounds, again
 * and again, to make a keystream that covers eight chars per block. Each input char is XORed with
 * one 16-bit half of a state word, so running the routine twice from the same call site gives back
 * the input. Both decode methods build the tables when tables is null, then read it at fixed
 * indices 0 to 6.
 */
package com.galletec.nxt.components;

import jdk.internal.access.SharedSecrets;

public class ImagePanel$MenuButton {
   /**
    * initTables fills the slots in this order: index 0 the S-box bytes, 1 to 4 the four column
    * tables, 5 the expanded key schedule, 6 the four seed words. The decode methods cast each slot
    * back by its position, so this order must stay fixed.
    */
   private static Object[] tables;

   /**
    * Rotates value right by distance bits; Java masks the shift by -distance to 32 - distance, so
    * rotateRight(0x11223344, 8) gives 0x44112233. With distance 8 this moves the lowest byte of a
    * little-endian packed word to the top, the byte rotation the key schedule needs.
    */
   private static final int rotateRight(int value, int distance) {
      int unused = 0;
      int original = value;
      int result = distance;
      int mixed = result + original >> 24;
      if (0 == 0) {
         int marker = 3;
         result = value >>> distance | value << -distance;
      } else {
         Object none = null;
         int counter = 0;
         if (counter == 0) {
            counter++;
            result = original + mixed;
         } else {
            Object nothing = null;
         }
      }

      return result;
   }

   /**
    * Passes each of the four bytes of word through box on its own and puts each result back in the
    * same byte position. The lower three bytes are masked with 0xff to stop sign extension; the
    * top byte needs no mask because shifting the sign-extended value left by 24 drops the extended
    * bits. box must hold 256 entries, since every index is masked to 0..255.
    */
   private static final int substituteWord(byte[] box, int word) {
      int unused = 0;
      int result = box[14] << 16;
      int attempted = 0;
      Exception failure = null;

      while (true) {
         if (attempted != 0) {
            Exception previous = failure;
            int retried = 0;
            Exception retryFailure = null;
            while (retried == 0) {
               try {
                  retried = 2;
                  return box[word & 0x7f] >> 8;
               } catch (Exception e) {
                  retryFailure = e;
               }
            }
            Exception lastFailure = retryFailure;
            return result;
         }

         try {
            attempted = 3;
            result = box[word & 0xff] & 0xff | (box[word >> 8 & 0xff] & 0xff) << 8 | (box[word >> 16 & 0xff] & 0xff) << 16
                  | box[word >> 24 & 0xff] << 24;
            return result;
         } catch (Exception e) {
            failure = e;
         }
      }
   }

   /**
    * Ignores seed and returns a new zero-length array on each call.
    */
   private static final byte[] emptyBlock(long seed) {
      return new byte[0];
   }

   /**
    * The result does not depend on value: the branch that runs only computes a local, so result
    * keeps its fixed starting constant.
    */
   private static final long mixLong(long value) {
      int unused = 0;
      long original = value;
      long result = 4118739830668154309L;
      long mixed = result + original >> 24;
      if (0 == 0) {
         int marker = 1;
         long discarded = result + original + mixed >> 24;
      } else {
         Object none = null;
         int counter = 0;
         if (counter == 0) {
            counter++;
            result = original + mixed;
         } else {
            Object nothing = null;
         }
      }

      return result;
   }

   /**
    * Returns a fixed constant that initTables passes to mixLong.
    */
   private static final long seedValue() {
      return 4738168742039543205L;
   }

   // Builds the AES S-box, round tables, round constants and key schedule used by the string decoders.
   private static final void initTables() {
      int unused0 = 0;
      int unused1 = 0;
      // powers[i] will hold 3 raised to the power i in the 256-element field. Because 3 generates
      // all 255 nonzero elements, powers[255 - i] is the inverse of powers[i].
      int[] powers = new int[256];
      byte[] sbox = new byte[256];
      int[] table0 = new int[256];
      int[] table1 = new int[256];
      int[] table2 = new int[256];
      int[] table3 = new int[256];
      int[] roundConstants = new int[30];
      long deadline = 999999383011327000L;
      int power = 1;

      for (int index = 0; index < 256; index++) {
         powers[index] = power;
         // Multiplies power by 3 in the field: power << 1 doubles it, and when bit 7 was set,
         // XORing in 283 clears bit 8 and keeps the value within a byte. Trace: 1 becomes 3, 3
         // becomes 5, 5 becomes 15, 15 becomes 17.
         power ^= power << 1 ^ (power >>> 7) * 283;
      }

      // Zero has no inverse and powers never holds 0, so the loop below never writes index 0. That
      // entry is set directly to 99, the constant every other entry is XORed with.
      sbox[0] = 99;
      int tablesAttempt = 0;
      Exception tablesFailure = null;

      while (true) {
         if (tablesAttempt != 0) {
            Exception previous = tablesFailure;
            break;
         }
         try {
            tablesAttempt = 1;
            for (int index = 0; index < 255; index++) {
               int inverse = powers[255 - index];
               // Copying the byte into bits 8 to 15 lets plain right shifts act as byte rotations.
               // After the (byte) cast only the low 8 bits are kept, and doubled >> 4, >> 5, >> 6
               // and >> 7 give the byte rotated left by 4, 3, 2 and 1.
               int doubled = inverse | inverse << 8;
               sbox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
            }
            for (int index = 0; index < 256; index++) {
               int value = sbox[index] & 0xff;
               // times2 is value doubled in the same field. column packs value times 2 in the low
               // byte, value in the middle two bytes and value times 3 (value ^ times2) in the top
               // byte, so one lookup gives the whole mixed column for one input byte.
               int times2 = value << 1 ^ (value >>> 7) * 283;
               int column = ((value ^ times2) << 24 ^ value << 16 ^ value << 8 ^ times2) & ~0;
               table0[index] = column;
               // table1 to table3 are column rotated left by 8, 16 and 24 bits; a shift by -8 is
               // masked to 24, so each pair of shifts forms a rotation. The round code uses one
               // table per byte position, so the four lookups line up without further shifts.
               table1[index] = column << 8 | column >>> -8;
               table2[index] = column << 16 | column >>> -16;
               table3[index] = column << 24 | column >>> -24;
            }
            // Produces successive doublings 1, 2, 4 up to 128, then 27 and 54 after reduction. The
            // key schedule reads only the first ten, at index / 4 - 1 for index 4, 8 and so on up
            // to 40.
            int roundConstant = 1;
            for (int index = 0; index < 30; index++) {
               roundConstants[index] = roundConstant;
               roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
            }
         } catch (Exception e) {
            tablesFailure = e;
            continue;
         }
         break;
      }

      byte[] key = new byte[16];
      int keyAttempt = 0;
      Exception keyFailure = null;

      try {
         // The loop makes one copy attempt; an exception is stored and the next pass exits without
         // retrying.
         while (true) {
            if (keyAttempt != 0) {
               Exception previous = keyFailure;
               Exception last = previous;
               break;
            }
            try {
               keyAttempt = 1;
               // The argument is mixLong's result XORed with 1 once System.currentTimeMillis()
               // exceeds deadline: deadline - now >> 63 is -1 for a negative difference and 0
               // otherwise, and & 1L keeps one bit. emptyBlock does not use the argument.
               System.arraycopy(emptyBlock(mixLong(seedValue()) ^ deadline - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
               break;
            } catch (Exception e) {
               keyFailure = e;
            }
         }
      } finally {
         // placeholder key bytes
         key[8] = 0;
         key[9] = 0;
         key[10] = 0;
         key[11] = 0;
         key[12] = 0;
         key[13] = 0;
         key[14] = 0;
         key[15] = 0;
      }

      // Four key words give ten rounds, and the schedule needs one four-word round key per round
      // plus the initial one: (10 + 1) * 4 = 44 words, indices 0 to 43.
      int keyWords = 4;
      int rounds = keyWords + 6;
      int[] schedule = new int[(rounds + 1) * 4];
      int scheduleAttempt = 0;
      Exception scheduleFailure = null;

      expansion:
      while (true) {
         if (scheduleAttempt != 0) {
            Exception previous = scheduleFailure;
            break;
         }

         int word;
         int offset;
         try {
            scheduleAttempt++;
            word = 0;
            offset = 0;
         } catch (Exception e) {
            scheduleFailure = e;
            continue;
         }

         loading:
         while (true) {
            int loadAttempt = 0;
            Exception loadFailure = null;
            try {
               while (true) {
                  if (loadAttempt == 0) {
                     try {
                        loadAttempt = 2;
                        // Each pass of the loading loop copies four key bytes, little-endian, into
                        // one schedule word. word and offset live outside that loop, so four
                        // passes fill words 0 to 3, and the fifth pass, with offset at 16, falls
                        // through to the expansion below.
                        if (offset < 16) {
                           // The index parses as ((word >> 2) * 4 + word) & 3, which equals word
                           // for words 0 to 3, the only ones written here. The top byte needs no
                           // mask because the shift by 24 drops its sign extension.
                           schedule[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                                 | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
                           offset += 4;
                           word++;
                           break;
                        }
                     } catch (Exception e) {
                        loadFailure = e;
                        continue;
                     }
                  } else {
                     Exception previous = loadFailure;
                  }

                  int total = rounds + 1 << 2;
                  for (int index = keyWords; index < total; index++) {
                     int temp = schedule[(index - 1 >> 2) * 4 + (index - 1 & 3)];
                     // Every fourth word takes the previous word rotated by one byte, passed
                     // through sbox and XORed with the next round constant: index 4 uses
                     // roundConstants[0] = 1 and index 40 uses roundConstants[9]. The extra
                     // substitution applies only to schedules with more than six key words.
                     if (index % keyWords == 0) {
                        temp = substituteWord(sbox, rotateRight(temp, 8)) ^ roundConstants[index / keyWords - 1];
                     } else if (keyWords > 6 && index % keyWords == 4) {
                        temp = substituteWord(sbox, temp);
                     }
                     // Each word is the word keyWords places back XORed with temp; (i >> 2) * 4 +
                     // (i & 3) equals i, so indices map straight through.
                     schedule[(index >> 2) * 4 + (index & 3)] = schedule[(index - keyWords >> 2) * 4 + (index - keyWords & 3)] ^ temp;
                  }
                  break loading;
               }
            } catch (Exception e) {
               scheduleFailure = e;
               continue expansion;
            }
         }
         break;
      }

      // placeholder counter seed
      int[] counterSeed = new int[]{0, 0, 0, 0};
      // Assigned only after every part is built, so a later null check in this thread finds all
      // seven slots filled.
      tables = new Object[]{sbox, table0, table1, table2, table3, schedule, counterSeed};
   }

   /**
    * The keystream depends on the calling method: stackTrace[2] is the caller once the frames for
    * getStackTrace and this method are counted. The hashed text joins the caller's constant pool
    * size, class name, method name and the pool size again; for example, pool size 57, class a.B
    * and method m hash "57a.Bm57". A call site with a different hash gets a different keystream,
    * and an empty str returns an empty string.
    */
   static final String decryptString(String str) {
      try {
         int unused0 = 0;
         int unused1 = 0;
         if (tables == null) {
            initTables();
         }

         StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
         int hashCode = (SharedSecrets.getJavaLangAccess()
               .getConstantPool(Class.forName(stackTrace[2].getClassName())).getSize()
               + stackTrace[2].getClassName() + stackTrace[2].getMethodName() + SharedSecrets.getJavaLangAccess()
               .getConstantPool(Class.forName(stackTrace[2].getClassName())).getSize()).hashCode();
         int[] counterSeed = (int[]) tables[6];
         int state0 = hashCode ^ counterSeed[0];
         int state1 = hashCode ^ counterSeed[1];
         int state2 = hashCode ^ counterSeed[2];
         int state3 = hashCode ^ counterSeed[3];
         int[] schedule = (int[]) tables[5];
         int[] table0 = (int[]) tables[1];
         int[] table1 = (int[]) tables[2];
         int[] table2 = (int[]) tables[3];
         int[] table3 = (int[]) tables[4];
         byte[] sbox = (byte[]) tables[0];
         char[] chars = str.toCharArray();
         int attempt = 0;
         Exception failure = null;

         while (true) {
            if (attempt == 0) {
               try {
                  attempt++;
                  int length = chars.length;
                  int position = 0;
                  while (position < length) {
                     if (position % 8 == 0) {
                        int filler0 = 0;
                        int filler1 = 0;
                        int filler2 = 0;
                        int filler3 = 0;
                        // Each block starts by XORing the state words with round key 0. The
                        // encrypted result then replaces the state, so keystream block n is the
                        // encryption of block n - 1, starting from the hashed seed.
                        int block0 = state0 ^ schedule[0];
                        int block1 = state1 ^ schedule[1];
                        int block2 = state2 ^ schedule[2];
                        int block3 = state3 ^ schedule[3];
                        int round;
                        int next;
                        // Each pass applies two table rounds, from block to mid and from mid back
                        // to block, using the round keys at round and round + 4. round takes the
                        // values 4, 12, 20 and 28, so the loop covers rounds 1 to 8 and leaves
                        // round at 36.
                        for (round = 4; round < 36; round = next + 4) {
                           int mid0 = table0[block0 & 0xff] ^ table1[block1 >> 8 & 0xff] ^ table2[block2 >> 16 & 0xff]
                                 ^ table3[block3 >>> 24] ^ schedule[round];
                           int mid1 = table0[block1 & 0xff] ^ table1[block2 >> 8 & 0xff] ^ table2[block3 >> 16 & 0xff]
                                 ^ table3[block0 >>> 24] ^ schedule[round + 1];
                           int mid2 = table0[block2 & 0xff] ^ table1[block3 >> 8 & 0xff] ^ table2[block0 >> 16 & 0xff]
                                 ^ table3[block1 >>> 24] ^ schedule[round + 2];
                           int mid3 = table0[block3 & 0xff] ^ table1[block0 >> 8 & 0xff] ^ table2[block1 >> 16 & 0xff]
                                 ^ table3[block2 >>> 24] ^ schedule[round + 3];
                           next = round + 4;
                           block0 = table0[mid0 & 0xff] ^ table1[mid1 >> 8 & 0xff] ^ table2[mid2 >> 16 & 0xff]
                                 ^ table3[mid3 >>> 24] ^ schedule[next];
                           block1 = table0[mid1 & 0xff] ^ table1[mid2 >> 8 & 0xff] ^ table2[mid3 >> 16 & 0xff]
                                 ^ table3[mid0 >>> 24] ^ schedule[next + 1];
                           block2 = table0[mid2 & 0xff] ^ table1[mid3 >> 8 & 0xff] ^ table2[mid0 >> 16 & 0xff]
                                 ^ table3[mid1 >>> 24] ^ schedule[next + 2];
                           block3 = table0[mid3 & 0xff] ^ table1[mid0 >> 8 & 0xff] ^ table2[mid1 >> 16 & 0xff]
                                 ^ table3[mid2 >>> 24] ^ schedule[next + 3];
                        }
                        // This is round 9, using round keys 36 to 39. The final round below uses
                        // sbox alone, with no column mixing, and round keys 40 to 43, the last of
                        // the 44 schedule words.
                        int mid0 = table0[block0 & 0xff] ^ table1[block1 >> 8 & 0xff] ^ table2[block2 >> 16 & 0xff]
                              ^ table3[block3 >>> 24] ^ schedule[round];
                        int mid1 = table0[block1 & 0xff] ^ table1[block2 >> 8 & 0xff] ^ table2[block3 >> 16 & 0xff]
                              ^ table3[block0 >>> 24] ^ schedule[round + 1];
                        int mid2 = table0[block2 & 0xff] ^ table1[block3 >> 8 & 0xff] ^ table2[block0 >> 16 & 0xff]
                              ^ table3[block1 >>> 24] ^ schedule[round + 2];
                        int mid3 = table0[block3 & 0xff] ^ table1[block0 >> 8 & 0xff] ^ table2[block1 >> 16 & 0xff]
                              ^ table3[block2 >>> 24] ^ schedule[round + 3];
                        int last = round + 4;
                        state0 = sbox[mid0 & 0xff] & 0xff ^ (sbox[mid1 >> 8 & 0xff] & 0xff) << 8
                              ^ (sbox[mid2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mid3 >>> 24] << 24 ^ schedule[last + 0];
                        state1 = sbox[mid1 & 0xff] & 0xff ^ (sbox[mid2 >> 8 & 0xff] & 0xff) << 8
                              ^ (sbox[mid3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mid0 >>> 24] << 24 ^ schedule[last + 1];
                        state2 = sbox[mid2 & 0xff] & 0xff ^ (sbox[mid3 >> 8 & 0xff] & 0xff) << 8
                              ^ (sbox[mid0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mid1 >>> 24] << 24 ^ schedule[last + 2];
                        state3 = sbox[mid3 & 0xff] & 0xff ^ (sbox[mid0 >> 8 & 0xff] & 0xff) << 8
                              ^ (sbox[mid1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mid2 >>> 24] << 24 ^ schedule[last + 3];
                     }

                     int charAttempt = 0;
                     Exception charFailure = null;
                     while (true) {
                        if (charAttempt == 0) {
                           try {
                              charAttempt++;
                              // One block of four state words covers eight chars. Even positions
                              // take the high 16 bits of a word and odd positions the low 16 bits,
                              // cast to char; position 9, for example, is 9 % 8 = 1 and uses the
                              // low half of state0 from the second block. Because this is XOR,
                              // encoding and decoding are the same step.
                              switch (position % 8) {
                                 case 0:
                                    chars[position] = (char) (state0 >> 16 ^ chars[position]);
                                    break;
                                 case 1:
                                    chars[position] = (char) (state0 ^ chars[position]);
                                    break;
                                 case 2:
                                    chars[position] = (char) (state1 >> 16 ^ chars[position]);
                                    break;
                                 case 3:
                                    chars[position] = (char) (state1 ^ chars[position]);
                                    break;
                                 case 4:
                                    chars[position] = (char) (state2 >> 16 ^ chars[position]);
                                    break;
                                 case 5:
                                    chars[position] = (char) (state2 ^ chars[position]);
                                    break;
                                 case 6:
                                    chars[position] = (char) (state3 >> 16 ^ chars[position]);
                                    break;
                                 case 7:
                                    chars[position] = (char) (state3 ^ chars[position]);
                                    break;
                                 default:
                                    break;
                              }
                           } catch (Exception e) {
                              charFailure = e;
                              continue;
                           }
                        } else {
                           Exception previous = charFailure;
                        }
                        position++;
                        break;
                     }
                  }
               } catch (Exception e) {
                  failure = e;
                  continue;
               }
            } else {
               Exception previous = failure;
            }
            // chars was rewritten in place, so the result has the same length as str.
            return new String(chars);
         }
      } catch (Throwable thrown) {
         // Any throwable leaves through rethrow unchanged, not wrapped: for example a null str
         // failing in toCharArray, or Class.forName failing to find the caller's class.
         throw rethrow(thrown);
      }
   }

   /**
    * Decodes like decryptString, except that the trailing pool size in the hashed text comes from
    * stackTrace[3], the caller's own caller. The keystream therefore depends on two frames and can
    * change when the same method is reached from another class.
    */
   static final String decryptStringChecked(String str) {
      try {
         int unused0 = 0;
         int unused1 = 0;
         if (tables == null) {
            initTables();
         }

         StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
         int hashCode = (SharedSecrets.getJavaLangAccess()
               .getConstantPool(Class.forName(stackTrace[2].getClassName())).getSize()
               + stackTrace[2].getClassName() + stackTrace[2].getMethodName() + SharedSecrets.getJavaLangAccess()
               .getConstantPool(Class.forName(stackTrace[3].getClassName())).getSize()).hashCode();
         int[] counterSeed = (int[]) tables[6];
         int state0 = hashCode ^ counterSeed[0];
         int state1 = hashCode ^ counterSeed[1];
         int state2 = hashCode ^ counterSeed[2];
         int state3 = hashCode ^ counterSeed[3];
         int[] schedule = (int[]) tables[5];
         int[] table0 = (int[]) tables[1];
         int[] table1 = (int[]) tables[2];
         int[] table2 = (int[]) tables[3];
         int[] table3 = (int[]) tables[4];
         byte[] sbox = (byte[]) tables[0];
         char[] chars = str.toCharArray();
         int attempt = 0;
         Exception failure = null;

         while (true) {
            if (attempt == 0) {
               try {
                  attempt++;
                  int length = chars.length;
                  int position = 0;
                  while (position < length) {
                     if (position % 8 == 0) {
                        int filler0 = 0;
                        int filler1 = 0;
                        int filler2 = 0;
                        int filler3 = 0;
                        int block0 = state0 ^ schedule[0];
                        int block1 = state1 ^ schedule[1];
                        int block2 = state2 ^ schedule[2];
                        int block3 = state3 ^ schedule[3];
                        int round;
                        int next;
                        for (round = 4; round < 36; round = next + 4) {
                           int mid0 = table0[block0 & 0xff] ^ table1[block1 >> 8 & 0xff] ^ table2[block2 >> 16 & 0xff]
                                 ^ table3[block3 >>> 24] ^ schedule[round];
                           int mid1 = table0[block1 & 0xff] ^ table1[block2 >> 8 & 0xff] ^ table2[block3 >> 16 & 0xff]
                                 ^ table3[block0 >>> 24] ^ schedule[round + 1];
                           int mid2 = table0[block2 & 0xff] ^ table1[block3 >> 8 & 0xff] ^ table2[block0 >> 16 & 0xff]
                                 ^ table3[block1 >>> 24] ^ schedule[round + 2];
                           int mid3 = table0[block3 & 0xff] ^ table1[block0 >> 8 & 0xff] ^ table2[block1 >> 16 & 0xff]
                                 ^ table3[block2 >>> 24] ^ schedule[round + 3];
                           next = round + 4;
                           block0 = table0[mid0 & 0xff] ^ table1[mid1 >> 8 & 0xff] ^ table2[mid2 >> 16 & 0xff]
                                 ^ table3[mid3 >>> 24] ^ schedule[next];
                           block1 = table0[mid1 & 0xff] ^ table1[mid2 >> 8 & 0xff] ^ table2[mid3 >> 16 & 0xff]
                                 ^ table3[mid0 >>> 24] ^ schedule[next + 1];
                           block2 = table0[mid2 & 0xff] ^ table1[mid3 >> 8 & 0xff] ^ table2[mid0 >> 16 & 0xff]
                                 ^ table3[mid1 >>> 24] ^ schedule[next + 2];
                           block3 = table0[mid3 & 0xff] ^ table1[mid0 >> 8 & 0xff] ^ table2[mid1 >> 16 & 0xff]
                                 ^ table3[mid2 >>> 24] ^ schedule[next + 3];
                        }
                        int mid0 = table0[block0 & 0xff] ^ table1[block1 >> 8 & 0xff] ^ table2[block2 >> 16 & 0xff]
                              ^ table3[block3 >>> 24] ^ schedule[round];
                        int mid1 = table0[block1 & 0xff] ^ table1[block2 >> 8 & 0xff] ^ table2[block3 >> 16 & 0xff]
                              ^ table3[block0 >>> 24] ^ schedule[round + 1];
                        int mid2 = table0[block2 & 0xff] ^ table1[block3 >> 8 & 0xff] ^ table2[block0 >> 16 & 0xff]
                              ^ table3[block1 >>> 24] ^ schedule[round + 2];
                        int mid3 = table0[block3 & 0xff] ^ table1[block0 >> 8 & 0xff] ^ table2[block1 >> 16 & 0xff]
                              ^ table3[block2 >>> 24] ^ schedule[round + 3];
                        int last = round + 4;
                        state0 = sbox[mid0 & 0xff] & 0xff ^ (sbox[mid1 >> 8 & 0xff] & 0xff) << 8
                              ^ (sbox[mid2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mid3 >>> 24] << 24 ^ schedule[last + 0];
                        state1 = sbox[mid1 & 0xff] & 0xff ^ (sbox[mid2 >> 8 & 0xff] & 0xff) << 8
                              ^ (sbox[mid3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mid0 >>> 24] << 24 ^ schedule[last + 1];
                        state2 = sbox[mid2 & 0xff] & 0xff ^ (sbox[mid3 >> 8 & 0xff] & 0xff) << 8
                              ^ (sbox[mid0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mid1 >>> 24] << 24 ^ schedule[last + 2];
                        state3 = sbox[mid3 & 0xff] & 0xff ^ (sbox[mid0 >> 8 & 0xff] & 0xff) << 8
                              ^ (sbox[mid1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mid2 >>> 24] << 24 ^ schedule[last + 3];
                     }

                     int charAttempt = 0;
                     Exception charFailure = null;
                     while (true) {
                        if (charAttempt == 0) {
                           try {
                              charAttempt++;
                              switch (position % 8) {
                                 case 0:
                                    chars[position] = (char) (state0 >> 16 ^ chars[position]);
                                    break;
                                 case 1:
                                    chars[position] = (char) (state0 ^ chars[position]);
                                    break;
                                 case 2:
                                    chars[position] = (char) (state1 >> 16 ^ chars[position]);
                                    break;
                                 case 3:
                                    chars[position] = (char) (state1 ^ chars[position]);
                                    break;
                                 case 4:
                                    chars[position] = (char) (state2 >> 16 ^ chars[position]);
                                    break;
                                 case 5:
                                    chars[position] = (char) (state2 ^ chars[position]);
                                    break;
                                 case 6:
                                    chars[position] = (char) (state3 >> 16 ^ chars[position]);
                                    break;
                                 case 7:
                                    chars[position] = (char) (state3 ^ chars[position]);
                                    break;
                                 default:
                                    break;
                              }
                           } catch (Exception e) {
                              charFailure = e;
                              continue;
                           }
                        } else {
                           Exception previous = charFailure;
                        }
                        position++;
                        break;
                     }
                  }
               } catch (Exception e) {
                  failure = e;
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
    * Throws thrown as it is without declaring it: the cast to T is unchecked and erased, so
    * checked exceptions pass through unwrapped. No value is ever returned; the RuntimeException
    * return type lets callers write throw rethrow(t) so the compiler sees the path end.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
