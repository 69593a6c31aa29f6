package org.evdanor.escape;

import jdk.internal.access.SharedSecrets;

public class StringDecryptor {

    private static Object[] tables;

    private static final int rotateRight(int value, int distance) {
        int original;
        original = value;
        int result;
        result = distance;
        int shifted;
        shifted = (result + original) >> 24;
        if (0 == 0) {
            int flag = 3;
            result = value >>> distance | value << -distance;
        } else {
            int flag = 0;
            if (flag == 0) {
                flag++;
                result = original + shifted;
            }
        }
        return result;
    }

    private static final int readWord(byte[] sbox, int word) {
        int result;
        int state;
        state = 0;
        result = sbox[14] << 16;
        for (; ; ) {
            if (state != 0) {
                Exception caught = null;
                int attempt = 0;
                while (attempt == 0) {
                    try {
                        attempt = 2;
                        return sbox[word & 127] >> 8;
                    } catch (Exception e) {
                        caught = e;
                    }
                }
                return result;
            }
            try {
                state = 3;
                result = ((sbox[word & 255] & 255) | ((sbox[(word >> 8) & 255] & 255) << 8) | ((sbox[(word >> 16) & 255] & 255) << 16) | (sbox[(word >> 24) & 255] << 24));
                return result;
            } catch (Exception e) {
                continue;
            }
        }
    }

    private static final byte[] emptyBytes(long seed) {
        return new byte[]{};
    }

    private static final long mixLong(long input) {
        long flag;
        flag = 0;
        long result;
        result = -505239749484917046L;
        long value;
        value = input;
        long shifted;
        shifted = (result + value) >> 24;
        if (0 == 0) {
            flag = 1;
            long discarded = ((result + value) + shifted) >> 24;
        } else {
            flag = 0;
            if (flag == 0) {
                flag++;
                result = value + shifted;
            }
        }
        return result;
    }

    private static final long seedConstant() {
        return -8370688464828030007L;
    }

    private static final void initTables() {
        int lastByte;
        int i;
        lastByte = 0;
        i = 0;
        int[] powers;
        powers = new int[256];
        byte[] sbox;
        sbox = new byte[256];
        int[] table0;
        int[] table1;
        int[] table2;
        int[] table3;
        table0 = new int[256];
        table1 = new int[256];
        table2 = new int[256];
        table3 = new int[256];
        int[] roundConstants;
        roundConstants = new int[30];
        long timeBase;
        timeBase = 999999383011327000L;
        int power, index;
        for (power = 1, index = 0; index < 256; index++) {
            powers[index] = power;
            power = (power ^ (power << 1)) ^ (((power >>> 7)) * 283);
        }
        lastByte = sbox[0] = 99;
        Exception caught = null;
        int state = 0;
        while (state == 0) {
            try {
                state = 1;
                for (i = 0; i < 255; i++) {
                    int inverse = powers[255 - i];
                    int doubled = inverse | (inverse << 8);
                    int affine = doubled ^ (doubled >> 4) ^ (doubled >> 5) ^ (doubled >> 6) ^ (doubled >> 7);
                    lastByte = sbox[powers[i]] = (byte) (affine ^ 99);
                }
                for (i = 0; i < 256; i++) {
                    int s = sbox[i] & 255;
                    int s2 = (s << 1) ^ (((s >>> 7)) * 283);
                    int s3 = (s ^ s2);
                    int word = (s3 << 24) | (s << 16) | (s << 8) | s2;
                    table0[i] = word;
                    table1[i] = (word << 8) | (word >>> -8);
                    table2[i] = (word << 16) | (word >>> -16);
                    table3[i] = (word << 24) | (word >>> -24);
                }
                int roundConstant = 1;
                for (i = 0; i < 30; i++) {
                    roundConstants[i] = roundConstant;
                    roundConstant = (roundConstant << 1) ^ (((roundConstant >>> 7)) * 283);
                }
            } catch (Exception e) {
                caught = e;
                continue;
            }
            break;
        }
        byte[] keyBytes = new byte[16];
        int copyState = 0;
        Exception copyFailure = null;
        try {
            while (copyState == 0) {
                try {
                    copyState = 1;
                    java.lang.System.arraycopy(emptyBytes(mixLong(seedConstant()) ^ timeBase - java.lang.System.currentTimeMillis() >> 63 & 1L), 0, keyBytes, 0, 8);
                    break;
                } catch (Exception e) {
                    copyFailure = e;
                }
            }
        } finally {
            keyBytes[8] = 0;
            keyBytes[9] = 0;
            keyBytes[10] = 0;
            keyBytes[11] = 0;
            keyBytes[12] = 0;
            keyBytes[13] = 0;
            keyBytes[14] = 0;
            keyBytes[15] = 0;
        }
        int keyLength = 4, rounds = keyLength + 6;
        int[] expandedKey = new int[(rounds + 1) << 2];
        int expandState = 0;
        Exception expandFailure = null;
        while (expandState == 0) {
            try {
                expandState++;
                Exception loadFailure = null;
                int byteIndex = 0, wordIndex = 0, loadState = 0;
                for (; ; ) {
                    if (loadState == 0) {
                        try {
                            loadState = 2;
                            if (byteIndex < 16) {
                                expandedKey[((wordIndex >> 2) << 2) + (wordIndex & 3)] = ((((keyBytes[byteIndex]) & 255) | (((keyBytes[byteIndex + 1]) & 255) << 8) | (((keyBytes[byteIndex + 2]) & 255) << 16) | (keyBytes[byteIndex + 3] << 24)));
                                byteIndex += 4;
                                wordIndex++;
                                loadState = 0;
                            } else {
                                break;
                            }
                        } catch (Exception e) {
                            loadFailure = e;
                        }
                    } else {
                        break;
                    }
                }
                for (int word = keyLength, total = (rounds + 1) << 2; word < total; word++) {
                    int temp = expandedKey[((((word - 1) >> 2) << 2) + ((word - 1) & 3))];
                    if ((word % keyLength) == 0) {
                        temp = readWord(sbox, rotateRight(temp, 8)) ^ roundConstants[(word / keyLength) - 1];
                    } else if ((keyLength > 6) && (word % keyLength == 4)) {
                        temp = readWord(sbox, temp);
                    }
                    expandedKey[((word >> 2) << 2) + (word & 3)] = expandedKey[((((word - keyLength) >> 2) << 2) + ((word - keyLength) & 3))] ^ temp;
                }
                break;
            } catch (Exception e) {
                expandFailure = e;
            }
        }
        int[] initialState = new int[4];
        initialState[0] = 0;
        initialState[1] = 0;
        initialState[2] = 0;
        initialState[3] = 0;
        Object[] result = new Object[7];
        result[0] = sbox;
        result[1] = table0;
        result[2] = table1;
        result[3] = table2;
        result[4] = table3;
        result[5] = expandedKey;
        result[6] = initialState;
        tables = result;
    }

    static final String decryptString(String input) {
        try {
            java.lang.String r;
            if (tables == null) {
                initTables();
            }
            final java.lang.StackTraceElement[] st = java.lang.Thread.currentThread().getStackTrace();
            final int callerHash = (SharedSecrets.getJavaLangAccess().getConstantPool(Class
                    .forName(st[2].getClassName())).getSize()
                    + (st[2].getClassName() + st[2].getMethodName() + SharedSecrets
                    .getJavaLangAccess().getConstantPool(
                            java.lang.Class.forName(st[2].getClassName()))
                    .getSize())).hashCode();
            int state0;
            state0 = callerHash ^ ((int[]) tables[6])[0];
            int state1;
            state1 = callerHash ^ ((int[]) tables[6])[1];
            int state2;
            state2 = callerHash ^ ((int[]) tables[6])[2];
            int state3;
            state3 = callerHash ^ ((int[]) tables[6])[3];
            int[] roundKeys;
            roundKeys = (int[]) tables[5];
            int[] table0, table1;
            table0 = (int[]) tables[1];
            table1 = (int[]) tables[2];
            int[] table2, table3;
            table2 = (int[]) tables[3];
            table3 = (int[]) tables[4];
            byte[] sbox;
            char[] chars;
            sbox = (byte[]) tables[0];
            chars = input.toCharArray();
            Exception failure = null;
            int attempt = 0, length = chars.length;
            while (attempt == 0) {
                try {
                    int block0, block1, block2, block3, index, round, col0;
                    block0 = state0;
                    block1 = state1;
                    block2 = state2;
                    block3 = state3;
                    attempt++;
                    for (index = 0; index < length; index++) {
                        // Each eight characters use the next encryption of the running state
                        if ((index % 8) == 0) {
                            block0 = (block0 ^ roundKeys[0]);
                            block1 = (block1 ^ roundKeys[1]);
                            block2 = (block2 ^ roundKeys[2]);
                            block3 = (block3 ^ roundKeys[3]);
                            for (round = 4; round < 36; round += 4) {
                                col0 = (table0[block0 & 255] ^ (table1[(block1 >> 8) & 255]) ^ (table2[(block2 >> 16) & 255]) ^ (table3[(block3 >>> 24)]) ^ roundKeys[round + 0]);
                                int col1;
                                col1 = (table0[block1 & 255] ^ (table1[(block2 >> 8) & 255]) ^ (table2[(block3 >> 16) & 255]) ^ (table3[(block0 >>> 24)]) ^ roundKeys[round + 1]);
                                int col2, col3;
                                col2 = (table0[block2 & 255] ^ (table1[(block3 >> 8) & 255]) ^ (table2[(block0 >> 16) & 255]) ^ (table3[(block1 >>> 24)]) ^ roundKeys[round + 2]);
                                col3 = (table0[block3 & 255] ^ (table1[(block0 >> 8) & 255]) ^ (table2[(block1 >> 16) & 255]) ^ (table3[(block2 >>> 24)]) ^ roundKeys[round + 3]);
                                round += 4;
                                block0 = (table0[col0 & 255] ^ (table1[(col1 >> 8) & 255]) ^ (table2[(col2 >> 16) & 255]) ^ (table3[(col3 >>> 24)]) ^ roundKeys[round + 0]);
                                block1 = (table0[col1 & 255] ^ (table1[(col2 >> 8) & 255]) ^ (table2[(col3 >> 16) & 255]) ^ (table3[(col0 >>> 24)]) ^ roundKeys[round + 1]);
                                block2 = (table0[col2 & 255] ^ (table1[(col3 >> 8) & 255]) ^ (table2[(col0 >> 16) & 255]) ^ (table3[(col1 >>> 24)]) ^ roundKeys[round + 2]);
                                block3 = (table0[col3 & 255] ^ (table1[(col0 >> 8) & 255]) ^ (table2[(col1 >> 16) & 255]) ^ (table3[(col2 >>> 24)]) ^ roundKeys[round + 3]);
                            }
                            col0 = (table0[block0 & 255] ^ (table1[(block1 >> 8) & 255]) ^ (table2[(block2 >> 16) & 255]) ^ (table3[(block3 >>> 24)]) ^ roundKeys[round + 0]);
                            int col1, col2, col3;
                            col1 = (table0[block1 & 255] ^ (table1[(block2 >> 8) & 255]) ^ (table2[(block3 >> 16) & 255]) ^ (table3[(block0 >>> 24)]) ^ roundKeys[round + 1]);
                            col2 = (table0[block2 & 255] ^ (table1[(block3 >> 8) & 255]) ^ (table2[(block0 >> 16) & 255]) ^ (table3[(block1 >>> 24)]) ^ roundKeys[round + 2]);
                            col3 = (table0[block3 & 255] ^ (table1[(block0 >> 8) & 255]) ^ (table2[(block1 >> 16) & 255]) ^ (table3[(block2 >>> 24)]) ^ roundKeys[round + 3]);
                            block0 = (sbox[col0 & 255] & 255) ^ ((sbox[(col1 >> 8) & 255] & 255) << 8) ^ ((sbox[(col2 >> 16) & 255] & 255) << 16) ^ (sbox[(col3 >>> 24)] << 24) ^ roundKeys[round + 4 + 0];
                            block1 = (sbox[col1 & 255] & 255) ^ ((sbox[(col2 >> 8) & 255] & 255) << 8) ^ ((sbox[(col3 >> 16) & 255] & 255) << 16) ^ (sbox[(col0 >>> 24)] << 24) ^ roundKeys[round + 4 + 1];
                            block2 = (sbox[col2 & 255] & 255) ^ ((sbox[(col3 >> 8) & 255] & 255) << 8) ^ ((sbox[(col0 >> 16) & 255] & 255) << 16) ^ (sbox[(col1 >>> 24)] << 24) ^ roundKeys[round + 4 + 2];
                            block3 = (sbox[col3 & 255] & 255) ^ ((sbox[(col0 >> 8) & 255] & 255) << 8) ^ ((sbox[(col1 >> 16) & 255] & 255) << 16) ^ (sbox[(col2 >>> 24)] << 24) ^ roundKeys[round + 4 + 3];
                        }
                        int step = 0;
                        for (; ; ) {
                            if (step == 0) {
                                try {
                                    step = 2;
                                    switch (index % 8) {
                                        case 0:
                                            chars[index] ^= (char) (block0 >> 16);
                                            break;
                                        case 1:
                                            chars[index] ^= (char) (block0);
                                            break;
                                        case 2:
                                            chars[index] ^= (char) (block1 >> 16);
                                            break;
                                        case 3:
                                            chars[index] ^= (char) (block1);
                                            break;
                                        case 4:
                                            chars[index] ^= (char) (block2 >> 16);
                                            break;
                                        case 5:
                                            chars[index] ^= (char) (block2);
                                            break;
                                        case 6:
                                            chars[index] ^= (char) (block3 >> 16);
                                            break;
                                        case 7:
                                            chars[index] ^= (char) (block3);
                                            break;
                                    }
                                } catch (Exception ignored) {
                                    continue;
                                }
                            }
                            break;
                        }
                    }
                } catch (java.lang.Exception e) {
                    failure = e;
                    continue;
                }
                break;
            }
            r = new java.lang.String(chars);
            return r;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    static final String decryptStringDeep(String input) {
        try {
            java.lang.String r;
            if (tables == null) {
                initTables();
            }
            final java.lang.StackTraceElement[] st = java.lang.Thread.currentThread().getStackTrace();
            final int callerHash = (SharedSecrets.getJavaLangAccess().getConstantPool(Class
                    .forName(st[2].getClassName())).getSize()
                    + (st[2].getClassName() + st[2].getMethodName() + SharedSecrets
                    .getJavaLangAccess().getConstantPool(
                            java.lang.Class.forName(st[3].getClassName()))
                    .getSize())).hashCode();
            int state0;
            state0 = callerHash ^ ((int[]) tables[6])[0];
            int state1;
            state1 = callerHash ^ ((int[]) tables[6])[1];
            int state2;
            state2 = callerHash ^ ((int[]) tables[6])[2];
            int state3;
            state3 = callerHash ^ ((int[]) tables[6])[3];
            int[] roundKeys;
            roundKeys = (int[]) tables[5];
            int[] table0, table1;
            table0 = (int[]) tables[1];
            table1 = (int[]) tables[2];
            int[] table2, table3;
            table2 = (int[]) tables[3];
            table3 = (int[]) tables[4];
            byte[] sbox;
            char[] chars;
            sbox = (byte[]) tables[0];
            chars = input.toCharArray();
            Exception failure = null;
            int attempt = 0, length = chars.length;
            while (attempt == 0) {
                try {
                    int block0, block1, block2, block3, index, round, col0;
                    block0 = state0;
                    block1 = state1;
                    block2 = state2;
                    block3 = state3;
                    attempt++;
                    for (index = 0; index < length; index++) {
                        // Each eight characters use the next encryption of the running state
                        if ((index % 8) == 0) {
                            block0 = (block0 ^ roundKeys[0]);
                            block1 = (block1 ^ roundKeys[1]);
                            block2 = (block2 ^ roundKeys[2]);
                            block3 = (block3 ^ roundKeys[3]);
                            for (round = 4; round < 36; round += 4) {
                                col0 = (table0[block0 & 255] ^ (table1[(block1 >> 8) & 255]) ^ (table2[(block2 >> 16) & 255]) ^ (table3[(block3 >>> 24)]) ^ roundKeys[round + 0]);
                                int col1;
                                col1 = (table0[block1 & 255] ^ (table1[(block2 >> 8) & 255]) ^ (table2[(block3 >> 16) & 255]) ^ (table3[(block0 >>> 24)]) ^ roundKeys[round + 1]);
                                int col2, col3;
                                col2 = (table0[block2 & 255] ^ (table1[(block3 >> 8) & 255]) ^ (table2[(block0 >> 16) & 255]) ^ (table3[(block1 >>> 24)]) ^ roundKeys[round + 2]);
                                col3 = (table0[block3 & 255] ^ (table1[(block0 >> 8) & 255]) ^ (table2[(block1 >> 16) & 255]) ^ (table3[(block2 >>> 24)]) ^ roundKeys[round + 3]);
                                round += 4;
                                block0 = (table0[col0 & 255] ^ (table1[(col1 >> 8) & 255]) ^ (table2[(col2 >> 16) & 255]) ^ (table3[(col3 >>> 24)]) ^ roundKeys[round + 0]);
                                block1 = (table0[col1 & 255] ^ (table1[(col2 >> 8) & 255]) ^ (table2[(col3 >> 16) & 255]) ^ (table3[(col0 >>> 24)]) ^ roundKeys[round + 1]);
                                block2 = (table0[col2 & 255] ^ (table1[(col3 >> 8) & 255]) ^ (table2[(col0 >> 16) & 255]) ^ (table3[(col1 >>> 24)]) ^ roundKeys[round + 2]);
                                block3 = (table0[col3 & 255] ^ (table1[(col0 >> 8) & 255]) ^ (table2[(col1 >> 16) & 255]) ^ (table3[(col2 >>> 24)]) ^ roundKeys[round + 3]);
                            }
                            col0 = (table0[block0 & 255] ^ (table1[(block1 >> 8) & 255]) ^ (table2[(block2 >> 16) & 255]) ^ (table3[(block3 >>> 24)]) ^ roundKeys[round + 0]);
                            int col1, col2, col3;
                            col1 = (table0[block1 & 255] ^ (table1[(block2 >> 8) & 255]) ^ (table2[(block3 >> 16) & 255]) ^ (table3[(block0 >>> 24)]) ^ roundKeys[round + 1]);
                            col2 = (table0[block2 & 255] ^ (table1[(block3 >> 8) & 255]) ^ (table2[(block0 >> 16) & 255]) ^ (table3[(block1 >>> 24)]) ^ roundKeys[round + 2]);
                            col3 = (table0[block3 & 255] ^ (table1[(block0 >> 8) & 255]) ^ (table2[(block1 >> 16) & 255]) ^ (table3[(block2 >>> 24)]) ^ roundKeys[round + 3]);
                            block0 = (sbox[col0 & 255] & 255) ^ ((sbox[(col1 >> 8) & 255] & 255) << 8) ^ ((sbox[(col2 >> 16) & 255] & 255) << 16) ^ (sbox[(col3 >>> 24)] << 24) ^ roundKeys[round + 4 + 0];
                            block1 = (sbox[col1 & 255] & 255) ^ ((sbox[(col2 >> 8) & 255] & 255) << 8) ^ ((sbox[(col3 >> 16) & 255] & 255) << 16) ^ (sbox[(col0 >>> 24)] << 24) ^ roundKeys[round + 4 + 1];
                            block2 = (sbox[col2 & 255] & 255) ^ ((sbox[(col3 >> 8) & 255] & 255) << 8) ^ ((sbox[(col0 >> 16) & 255] & 255) << 16) ^ (sbox[(col1 >>> 24)] << 24) ^ roundKeys[round + 4 + 2];
                            block3 = (sbox[col3 & 255] & 255) ^ ((sbox[(col0 >> 8) & 255] & 255) << 8) ^ ((sbox[(col1 >> 16) & 255] & 255) << 16) ^ (sbox[(col2 >>> 24)] << 24) ^ roundKeys[round + 4 + 3];
                        }
                        int step = 0;
                        for (; ; ) {
                            if (step == 0) {
                                try {
                                    step = 2;
                                    switch (index % 8) {
                                        case 0:
                                            chars[index] ^= (char) (block0 >> 16);
                                            break;
                                        case 1:
                                            chars[index] ^= (char) (block0);
                                            break;
                                        case 2:
                                            chars[index] ^= (char) (block1 >> 16);
                                            break;
                                        case 3:
                                            chars[index] ^= (char) (block1);
                                            break;
                                        case 4:
                                            chars[index] ^= (char) (block2 >> 16);
                                            break;
                                        case 5:
                                            chars[index] ^= (char) (block2);
                                            break;
                                        case 6:
                                            chars[index] ^= (char) (block3 >> 16);
                                            break;
                                        case 7:
                                            chars[index] ^= (char) (block3);
                                            break;
                                    }
                                } catch (Exception ignored) {
                                    continue;
                                }
                            }
                            break;
                        }
                    }
                } catch (java.lang.Exception e) {
                    failure = e;
                    continue;
                }
                break;
            }
            r = new java.lang.String(chars);
            return r;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
