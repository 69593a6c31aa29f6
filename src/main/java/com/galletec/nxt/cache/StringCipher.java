/*
 * Turns a string into another by XORing each char with a keystream from an AES-style block cipher,
 * so applying it again with the same seed restores the input. `initTables` builds the S-box, four
 * round tables and an expanded key once and stores them in `tables`. `decrypt` and
 * `decryptWithDepth` derive a seed from the calling frame's class, method name and constant-pool
 * size, mix it into the starting state, and encrypt that state again for every 8 chars. The same
 * text therefore gives different results from different callers.
 */
package com.galletec.nxt.cache;

public class StringCipher {


	/**
	 * Null until the first decrypt call. Layout: 0 S-box, 1 to 4 round tables, 5 expanded key
	 * words, 6 words XORed with the seed.
	 */
	private static Object[] tables;

	/**
	 * The loop body runs once. `val << -shift` uses only the low five bits of the shift, so
	 * `rotateRight(0x11223344, 8)` gives `0x44112233`.
	 */
	private static final int rotateRight(int val, int shift) {
		int rotation;	int alpha = val;
		for (int shifty = shift + val >> 24, k = 0; 0 == 0; k = 2) {
			rotation =((val >>> shift)|(val << (-shift)));
			break;
		}
		return rotation;
	}

	private static final int subWord(byte[] key, int word) {
		int gamma = key[14] << 16;
		// Replaces each byte of `word` with the table entry it indexes and reassembles them in the
		// same positions. With a 256-entry table every masked index is in range, so this first
		// block returns. The unmasked top byte is shifted left 24, which drops its sign bits.
		int block2;	for (int blockChecker2 = 0; blockChecker2 == 0; blockChecker2 = 1) 
			{try {blockChecker2 = 3; block2 = (key[(word)&0xff] & 0xff) | ((key[(word>>8)&0xff] & 0xff)<<8) | ((key[(word>>16)&0xff] & 0xff)<<16) | (key[(word>>24)&0xff]<<24);return block2;} catch (Exception e2) {continue;}}
		int block3;	for (int blockChecker3 = 0; blockChecker3 == 0; blockChecker3 = 1) 
			{try {blockChecker3 = 2; block3 = key[word & 0x7F] >> 8;return block3;} catch (Exception e3) {continue;}}
		return gamma;
	}

	private static final byte[] emptyBytes(long bytes) {
		// The argument is ignored; the result always has length zero.
		return new byte[]{};
	}

	// The result does not depend on the input.
	private static final long mixLong(long value) {
		long mixed = 5837792738021100122L;
		long shifted = mixed + value >> 24;
		long folded = mixed + value + shifted >> 24;
		return mixed;
	}

	private static final long constantLong() {
		return 7719984397114520971L;
	}

	private static final void initTables() {
		int[] powTable = new int[256];
		byte[] sbox = new byte[256];
		int[] te0    = new int[256];
		int[] te1    = new int[256];
		int[] te2    = new int[256];
		int[] te3    = new int[256];
		int[] rcon   = new int[30];
		long timeBase = 999999383011327000L;

		{for (int x = 0, xt = 1; x < 256; x++) {
			powTable[x] = xt;
			// Multiplies `xt` by 3 in GF(2^8): `xt ^ (xt << 1)`, with 0x11B clearing bit 8 when
			// bit 7 was set. Starting at 1 the table runs 1, 3, 5, 15, 17, and it cycles after 255
			// entries.
			xt = xt ^ (xt << 1)^((xt >>> 7) * 0x011B );
		}}
		// Zero has no inverse and never occurs in `powTable`, so its entry is set on its own.
		sbox[0] = 0x63;
		{for (int blockChecker4 = 0; blockChecker4==0; blockChecker4=1){try{blockChecker4=1; 
			{
				for (int i = 0; i < 255; i++) {
					// `powTable[255 - i]` is the inverse of `powTable[i]`. Doubling the byte into
					// `x2` makes the shifts act as rotations for the affine step. For i=0, x=1 and
					// x2=0x101, the XORs give 0x11F, and 0x11F ^ 0x63 stores 0x7C at index 1.
					int x = powTable[255 - i], x2 = x | (x << 8);x2^=	(x2 >> 4) ^(x2 >> 5) ^ (x2 >> 6) ^ (x2 >> 7);
					sbox[powTable[i]] = (byte)(x2^0x63);
				}
				for (int i = 0; i < 256; i++) {
					int s = sbox[i]&0xff,
						s2 = (s << 1) ^ (((s >>> 7) * 0x011B ));
					int m = (((s^s2) << 24) ^ (s << 16) ^ (s << 8) ^ s2)&0xFFFFFFFF;
					te0[i] = m;
					// Negative shift counts keep only the low five bits, so `>>> -8` is `>>> 24`
					// and each table is the previous one rotated left another 8 bits.
					te1[i] = (m << 8) | (m >>> (-8));
					te2[i] = (m << 16)| (m >>> (-16));
					te3[i] = (m << 24)| (m >>> (-24));
				}

				// The expansion below reads only `rcon[0..9]`, for word indexes 4 to 43.
				for (int x = 1, i = 0; i < 30; i++) {
					rcon[i] = x;
					x = (x << 1) ^ (((x >>> 7) * 0x011B ));
				}
			}	;} catch (Exception e2) {continue;}}	}

		byte[] k = new byte[16];
		
		{for (int boolBlockChecker4 = 0; boolBlockChecker4==0; boolBlockChecker4=1){try{boolBlockChecker4=1; try{System.arraycopy(emptyBytes(mixLong(constantLong()) ^ timeBase - System.currentTimeMillis() >> 63 & 1L), 0, k, 0, 8);}finally{		k[8] = (byte)0x00;
		k[9] = (byte)0x00;
		k[10] = (byte)0x00;
		k[11] = (byte)0x00;
		k[12] = (byte)0x00;
		k[13] = (byte)0x00;
		k[14] = (byte)0x00;
		k[15] = (byte)0x00;}	;} catch (Exception e2) {continue;}}	}
		int Nk = 4;
		// With Nk=4, Nr is 10 and `w` holds 44 words: 11 round keys of 4 words each.
		int Nr = Nk + 6;

		int[] w = new int[(Nr + 1) * 4];
		for (int i = 0, ndx = 0; i < Nk << 2; ndx++) {
			// `(ndx >> 2) * 4 + (ndx & 3)` is just `ndx`, so each group of four key bytes becomes
			// one little-endian word, in order.
			w[(ndx >> 2) * 4 + (ndx & 3)] = (k[i] & 0xFF) | ((k[i + 1] & 0xFF) << 8) | (
				(k[i + 2] & 0xFF) << 16) | (k[i + 3] << 24);
			i += 4;
		}
		for (int i = Nk, l = (Nr + 1) << 2; i < l; i++) {
			int t = w[((i-1) >> 2) * 4 + ((i -1) & 3)];
			// Every fourth word is rotated, substituted and XORed with the round constant. Nk is
			// fixed at 4, so the `Nk > 6` branch is never taken.
			if (i % Nk == 0) t = subWord(sbox, rotateRight(t, 8)) ^ rcon[i / Nk - 1];
			else if (Nk > 6 && i % Nk == 4) t = subWord(sbox, t);
			w[(i >> 2) * 4 + (i & 3)] = w[((i - Nk) >> 2) * 4 + ((i - Nk) & 3)] ^ t;
		}


		int[] keyWords = new int[4];
		keyWords[0] = 0x00000000;
		keyWords[1] = 0x00000000;
		keyWords[2] = 0x00000000;
		keyWords[3] = 0x00000000;

		tables = new Object[]{sbox, te0, te1, te2, te3, w, keyWords};
	}

	// The keystream is seeded from the calling class and method, so the result depends on the caller.
	static final String decrypt(String s) {
		try {
		if (tables == null) 
			initTables();

		// `elements[0]` is `getStackTrace`, `[1]` this method and `[2]` its direct caller.
		StackTraceElement[] elements = Thread.currentThread().getStackTrace();
		// An int plus a String concatenates, so the seed is the hash of something like
		// "40com.x.Afoo40" for a class with pool size 40 and method `foo`. Reading the pool needs
		// access to `jdk.internal.access`; without it the call throws and `rethrow` passes the
		// error on.
		int seed = (
			(jdk.internal.access.SharedSecrets.getJavaLangAccess().getConstantPool(Class.forName(elements[2].getClassName()))).getSize() + elements[2].getClassName() + elements[2].getMethodName() + 
			(jdk.internal.access.SharedSecrets.getJavaLangAccess().getConstantPool(Class.forName(elements[2].getClassName()))).getSize()
		).hashCode();

		int[] lest = (int[])tables[6];

		int k0 = seed ^ lest[0], k1 = seed ^ lest[1], k2 = seed ^ lest[2], k3 = seed ^ lest[3];		

		int[] k = (int[])tables[5];
		int[] t0 = (int[])tables[1],
			  t1 = (int[])tables[2],
			  t2 = (int[])tables[3],
			  t3 = (int[])tables[4];	

		byte[] sbox = (byte[])tables[0];

		char[] ca = s.toCharArray();
		{int passes = 0;
		for (int pos = 0, l = ca.length; passes < 1;) {

			for (; pos < l;) {

				// At the start of each 8-char block the state is encrypted once and the output
				// replaces it, so each block's keystream is the encryption of the previous
				// block's.
				if (pos % 8 == 0) {
					int s0, s1, s2, s3;
			// Initial round key `k[0..3]`, then nine table rounds using `k[4..39]`, then a final
			// S-box-only round with `k[40..43]`.
			s0 = k0 ^ k[0];
			s1 = k1 ^ k[1];
			s2 = k2 ^ k[2];
			s3 = k3 ^ k[3];

			int t00 = t0[s0 & 0xff] ^ t1[(s1>>8) & 0xff] ^ t2[(s2>>16) & 0xff] ^ t3[s3>>>24] ^ k[4];
			int t01 = t0[s1 & 0xff] ^ t1[(s2>>8) & 0xff] ^ t2[(s3>>16) & 0xff] ^ t3[s0>>>24] ^ k[5];
			int t02 = t0[s2 & 0xff] ^ t1[(s3>>8) & 0xff] ^ t2[(s0>>16) & 0xff] ^ t3[s1>>>24] ^ k[6];
			int t03 = t0[s3 & 0xff] ^ t1[(s0>>8) & 0xff] ^ t2[(s1>>16) & 0xff] ^ t3[s2>>>24] ^ k[7];

			int t10 = t0[t00 & 0xff] ^ t1[(t01>>8) & 0xff] ^ t2[(t02>>16) & 0xff] ^ t3[t03>>>24] ^ k[8];
			int t11 = t0[t01 & 0xff] ^ t1[(t02>>8) & 0xff] ^ t2[(t03>>16) & 0xff] ^ t3[t00>>>24] ^ k[9];
			int t12 = t0[t02 & 0xff] ^ t1[(t03>>8) & 0xff] ^ t2[(t00>>16) & 0xff] ^ t3[t01>>>24] ^ k[10];
			int t13 = t0[t03 & 0xff] ^ t1[(t00>>8) & 0xff] ^ t2[(t01>>16) & 0xff] ^ t3[t02>>>24] ^ k[11];

			int t20 = t0[t10 & 0xff] ^ t1[(t11>>8) & 0xff] ^ t2[(t12>>16) & 0xff] ^ t3[t13>>>24] ^ k[12];
			int t21 = t0[t11 & 0xff] ^ t1[(t12>>8) & 0xff] ^ t2[(t13>>16) & 0xff] ^ t3[t10>>>24] ^ k[13];
			int t22 = t0[t12 & 0xff] ^ t1[(t13>>8) & 0xff] ^ t2[(t10>>16) & 0xff] ^ t3[t11>>>24] ^ k[14];
			int t23 = t0[t13 & 0xff] ^ t1[(t10>>8) & 0xff] ^ t2[(t11>>16) & 0xff] ^ t3[t12>>>24] ^ k[15];

			int t30 = t0[t20 & 0xff] ^ t1[(t21>>8) & 0xff] ^ t2[(t22>>16) & 0xff] ^ t3[t23>>>24] ^ k[16];
			int t31 = t0[t21 & 0xff] ^ t1[(t22>>8) & 0xff] ^ t2[(t23>>16) & 0xff] ^ t3[t20>>>24] ^ k[17];
			int t32 = t0[t22 & 0xff] ^ t1[(t23>>8) & 0xff] ^ t2[(t20>>16) & 0xff] ^ t3[t21>>>24] ^ k[18];
			int t33 = t0[t23 & 0xff] ^ t1[(t20>>8) & 0xff] ^ t2[(t21>>16) & 0xff] ^ t3[t22>>>24] ^ k[19];

			int t40 = t0[t30 & 0xff] ^ t1[(t31>>8) & 0xff] ^ t2[(t32>>16) & 0xff] ^ t3[t33>>>24] ^ k[20];
			int t41 = t0[t31 & 0xff] ^ t1[(t32>>8) & 0xff] ^ t2[(t33>>16) & 0xff] ^ t3[t30>>>24] ^ k[21];
			int t42 = t0[t32 & 0xff] ^ t1[(t33>>8) & 0xff] ^ t2[(t30>>16) & 0xff] ^ t3[t31>>>24] ^ k[22];
			int t43 = t0[t33 & 0xff] ^ t1[(t30>>8) & 0xff] ^ t2[(t31>>16) & 0xff] ^ t3[t32>>>24] ^ k[23];

			int t50 = t0[t40 & 0xff] ^ t1[(t41>>8) & 0xff] ^ t2[(t42>>16) & 0xff] ^ t3[t43>>>24] ^ k[24];
			int t51 = t0[t41 & 0xff] ^ t1[(t42>>8) & 0xff] ^ t2[(t43>>16) & 0xff] ^ t3[t40>>>24] ^ k[25];
			int t52 = t0[t42 & 0xff] ^ t1[(t43>>8) & 0xff] ^ t2[(t40>>16) & 0xff] ^ t3[t41>>>24] ^ k[26];
			int t53 = t0[t43 & 0xff] ^ t1[(t40>>8) & 0xff] ^ t2[(t41>>16) & 0xff] ^ t3[t42>>>24] ^ k[27];

			int t60 = t0[t50 & 0xff] ^ t1[(t51>>8) & 0xff] ^ t2[(t52>>16) & 0xff] ^ t3[t53>>>24] ^ k[28];
			int t61 = t0[t51 & 0xff] ^ t1[(t52>>8) & 0xff] ^ t2[(t53>>16) & 0xff] ^ t3[t50>>>24] ^ k[29];
			int t62 = t0[t52 & 0xff] ^ t1[(t53>>8) & 0xff] ^ t2[(t50>>16) & 0xff] ^ t3[t51>>>24] ^ k[30];
			int t63 = t0[t53 & 0xff] ^ t1[(t50>>8) & 0xff] ^ t2[(t51>>16) & 0xff] ^ t3[t52>>>24] ^ k[31];

			int t70 = t0[t60 & 0xff] ^ t1[(t61>>8) & 0xff] ^ t2[(t62>>16) & 0xff] ^ t3[t63>>>24] ^ k[32];
			int t71 = t0[t61 & 0xff] ^ t1[(t62>>8) & 0xff] ^ t2[(t63>>16) & 0xff] ^ t3[t60>>>24] ^ k[33];
			int t72 = t0[t62 & 0xff] ^ t1[(t63>>8) & 0xff] ^ t2[(t60>>16) & 0xff] ^ t3[t61>>>24] ^ k[34];
			int t73 = t0[t63 & 0xff] ^ t1[(t60>>8) & 0xff] ^ t2[(t61>>16) & 0xff] ^ t3[t62>>>24] ^ k[35];

			int t80 = t0[t70 & 0xff] ^ t1[(t71>>8) & 0xff] ^ t2[(t72>>16) & 0xff] ^ t3[t73>>>24] ^ k[36];
			int t81 = t0[t71 & 0xff] ^ t1[(t72>>8) & 0xff] ^ t2[(t73>>16) & 0xff] ^ t3[t70>>>24] ^ k[37];
			int t82 = t0[t72 & 0xff] ^ t1[(t73>>8) & 0xff] ^ t2[(t70>>16) & 0xff] ^ t3[t71>>>24] ^ k[38];
			int t83 = t0[t73 & 0xff] ^ t1[(t70>>8) & 0xff] ^ t2[(t71>>16) & 0xff] ^ t3[t72>>>24] ^ k[39];

			k0 = sbox[t80 & 0xff] & 0xff
				^ ((sbox[(t81>>8) & 0xff] & 0xff)<<8)
				^ ((sbox[(t82>>16) & 0xff] & 0xff)<<16)
				^ (sbox[t83>>>24] << 24)
				^ k[40];
			k1 = sbox[t81 & 0xff] & 0xff
				^ ((sbox[(t82>>8) & 0xff] & 0xff)<<8)
				^ ((sbox[(t83>>16) & 0xff] & 0xff)<<16)
				^ (sbox[t80>>>24] << 24)
				^ k[41];
			k2 = sbox[t82 & 0xff] & 0xff
				^ ((sbox[(t83>>8) & 0xff] & 0xff)<<8)
				^ ((sbox[(t80>>16) & 0xff] & 0xff)<<16)
				^ (sbox[t81>>>24] << 24)
				^ k[42];
			k3 = sbox[t83 & 0xff] & 0xff
				^ ((sbox[(t80>>8) & 0xff] & 0xff)<<8)
				^ ((sbox[(t81>>16) & 0xff] & 0xff)<<16)
				^ (sbox[t82>>>24] << 24)
				^ k[43];
				}

	// The loop runs once: a caught exception's `continue` sets i to 1 and ends it.
	for (int i = 0; i == 0; i = 1) {
		try {
				switch (pos % 8) {

// Each state int gives two chars, high half first. Position 9 is slot 1 of the second block, so it
// uses the low 16 bits of the new `k0`.
case 0:	ca[pos] ^= (char)(k0 >> 0x10);	break;
case 1:	ca[pos] ^= (char)(k0 );	break;
case 2:	ca[pos] ^= (char)(k1 >> 0x10);	break;
case 3:	ca[pos] ^= (char)(k1 );	break;
case 4:	ca[pos] ^= (char)(k2 >> 0x10);	break;
case 5:	ca[pos] ^= (char)(k2 );	break;
case 6:	ca[pos] ^= (char)(k3 >> 0x10);	break;
case 7:	ca[pos] ^= (char)(k3 );	break;}
		
 break;} catch (Exception ignored) {continue;}}

			pos++;
		}

				// Adding 2 ends the outer loop after one pass. An empty input skips every block
				// and returns an empty string.
				passes+=2;}}	return new String(ca);
		} catch (Throwable undeclared) {
			// Any throwable, checked or not, leaves unwrapped despite the missing `throws` clause.
			throw rethrow(undeclared);
		}
	}

	
	/**
	 * Works like `decrypt`, except that the second constant-pool size comes from `elements[3]`,
	 * the caller's caller. The stack must therefore be at least four frames deep, and the result
	 * also depends on that outer class.
	 */
	static final String decryptWithDepth(String s) {
		try {
		if (tables == null) 
			initTables();

		StackTraceElement[] elements = Thread.currentThread().getStackTrace();
		int seed = (
			(jdk.internal.access.SharedSecrets.getJavaLangAccess().getConstantPool(Class.forName(elements[2].getClassName()))).getSize() + elements[2].getClassName() + elements[2].getMethodName() + 
			(jdk.internal.access.SharedSecrets.getJavaLangAccess().getConstantPool(Class.forName(elements[3].getClassName()))).getSize()
		).hashCode();

		int[] lest = (int[])tables[6];

		int k0 = seed ^ lest[0], k1 = seed ^ lest[1], k2 = seed ^ lest[2], k3 = seed ^ lest[3];		

		int[] k = (int[])tables[5];
		int[] t0 = (int[])tables[1],
			  t1 = (int[])tables[2],
			  t2 = (int[])tables[3],
			  t3 = (int[])tables[4];	

		byte[] sbox = (byte[])tables[0];

		char[] ca = s.toCharArray();
		{int passes = 0;
		for (int pos = 0, l = ca.length; passes < 1;) {

			for (; pos < l;) {

				if (pos % 8 == 0) {
					int s0, s1, s2, s3;
			s0 = k0 ^ k[0];
			s1 = k1 ^ k[1];
			s2 = k2 ^ k[2];
			s3 = k3 ^ k[3];

			int t00 = t0[s0 & 0xff] ^ t1[(s1>>8) & 0xff] ^ t2[(s2>>16) & 0xff] ^ t3[s3>>>24] ^ k[4];
			int t01 = t0[s1 & 0xff] ^ t1[(s2>>8) & 0xff] ^ t2[(s3>>16) & 0xff] ^ t3[s0>>>24] ^ k[5];
			int t02 = t0[s2 & 0xff] ^ t1[(s3>>8) & 0xff] ^ t2[(s0>>16) & 0xff] ^ t3[s1>>>24] ^ k[6];
			int t03 = t0[s3 & 0xff] ^ t1[(s0>>8) & 0xff] ^ t2[(s1>>16) & 0xff] ^ t3[s2>>>24] ^ k[7];

			int t10 = t0[t00 & 0xff] ^ t1[(t01>>8) & 0xff] ^ t2[(t02>>16) & 0xff] ^ t3[t03>>>24] ^ k[8];
			int t11 = t0[t01 & 0xff] ^ t1[(t02>>8) & 0xff] ^ t2[(t03>>16) & 0xff] ^ t3[t00>>>24] ^ k[9];
			int t12 = t0[t02 & 0xff] ^ t1[(t03>>8) & 0xff] ^ t2[(t00>>16) & 0xff] ^ t3[t01>>>24] ^ k[10];
			int t13 = t0[t03 & 0xff] ^ t1[(t00>>8) & 0xff] ^ t2[(t01>>16) & 0xff] ^ t3[t02>>>24] ^ k[11];

			int t20 = t0[t10 & 0xff] ^ t1[(t11>>8) & 0xff] ^ t2[(t12>>16) & 0xff] ^ t3[t13>>>24] ^ k[12];
			int t21 = t0[t11 & 0xff] ^ t1[(t12>>8) & 0xff] ^ t2[(t13>>16) & 0xff] ^ t3[t10>>>24] ^ k[13];
			int t22 = t0[t12 & 0xff] ^ t1[(t13>>8) & 0xff] ^ t2[(t10>>16) & 0xff] ^ t3[t11>>>24] ^ k[14];
			int t23 = t0[t13 & 0xff] ^ t1[(t10>>8) & 0xff] ^ t2[(t11>>16) & 0xff] ^ t3[t12>>>24] ^ k[15];

			int t30 = t0[t20 & 0xff] ^ t1[(t21>>8) & 0xff] ^ t2[(t22>>16) & 0xff] ^ t3[t23>>>24] ^ k[16];
			int t31 = t0[t21 & 0xff] ^ t1[(t22>>8) & 0xff] ^ t2[(t23>>16) & 0xff] ^ t3[t20>>>24] ^ k[17];
			int t32 = t0[t22 & 0xff] ^ t1[(t23>>8) & 0xff] ^ t2[(t20>>16) & 0xff] ^ t3[t21>>>24] ^ k[18];
			int t33 = t0[t23 & 0xff] ^ t1[(t20>>8) & 0xff] ^ t2[(t21>>16) & 0xff] ^ t3[t22>>>24] ^ k[19];

			int t40 = t0[t30 & 0xff] ^ t1[(t31>>8) & 0xff] ^ t2[(t32>>16) & 0xff] ^ t3[t33>>>24] ^ k[20];
			int t41 = t0[t31 & 0xff] ^ t1[(t32>>8) & 0xff] ^ t2[(t33>>16) & 0xff] ^ t3[t30>>>24] ^ k[21];
			int t42 = t0[t32 & 0xff] ^ t1[(t33>>8) & 0xff] ^ t2[(t30>>16) & 0xff] ^ t3[t31>>>24] ^ k[22];
			int t43 = t0[t33 & 0xff] ^ t1[(t30>>8) & 0xff] ^ t2[(t31>>16) & 0xff] ^ t3[t32>>>24] ^ k[23];

			int t50 = t0[t40 & 0xff] ^ t1[(t41>>8) & 0xff] ^ t2[(t42>>16) & 0xff] ^ t3[t43>>>24] ^ k[24];
			int t51 = t0[t41 & 0xff] ^ t1[(t42>>8) & 0xff] ^ t2[(t43>>16) & 0xff] ^ t3[t40>>>24] ^ k[25];
			int t52 = t0[t42 & 0xff] ^ t1[(t43>>8) & 0xff] ^ t2[(t40>>16) & 0xff] ^ t3[t41>>>24] ^ k[26];
			int t53 = t0[t43 & 0xff] ^ t1[(t40>>8) & 0xff] ^ t2[(t41>>16) & 0xff] ^ t3[t42>>>24] ^ k[27];

			int t60 = t0[t50 & 0xff] ^ t1[(t51>>8) & 0xff] ^ t2[(t52>>16) & 0xff] ^ t3[t53>>>24] ^ k[28];
			int t61 = t0[t51 & 0xff] ^ t1[(t52>>8) & 0xff] ^ t2[(t53>>16) & 0xff] ^ t3[t50>>>24] ^ k[29];
			int t62 = t0[t52 & 0xff] ^ t1[(t53>>8) & 0xff] ^ t2[(t50>>16) & 0xff] ^ t3[t51>>>24] ^ k[30];
			int t63 = t0[t53 & 0xff] ^ t1[(t50>>8) & 0xff] ^ t2[(t51>>16) & 0xff] ^ t3[t52>>>24] ^ k[31];

			int t70 = t0[t60 & 0xff] ^ t1[(t61>>8) & 0xff] ^ t2[(t62>>16) & 0xff] ^ t3[t63>>>24] ^ k[32];
			int t71 = t0[t61 & 0xff] ^ t1[(t62>>8) & 0xff] ^ t2[(t63>>16) & 0xff] ^ t3[t60>>>24] ^ k[33];
			int t72 = t0[t62 & 0xff] ^ t1[(t63>>8) & 0xff] ^ t2[(t60>>16) & 0xff] ^ t3[t61>>>24] ^ k[34];
			int t73 = t0[t63 & 0xff] ^ t1[(t60>>8) & 0xff] ^ t2[(t61>>16) & 0xff] ^ t3[t62>>>24] ^ k[35];

			int t80 = t0[t70 & 0xff] ^ t1[(t71>>8) & 0xff] ^ t2[(t72>>16) & 0xff] ^ t3[t73>>>24] ^ k[36];
			int t81 = t0[t71 & 0xff] ^ t1[(t72>>8) & 0xff] ^ t2[(t73>>16) & 0xff] ^ t3[t70>>>24] ^ k[37];
			int t82 = t0[t72 & 0xff] ^ t1[(t73>>8) & 0xff] ^ t2[(t70>>16) & 0xff] ^ t3[t71>>>24] ^ k[38];
			int t83 = t0[t73 & 0xff] ^ t1[(t70>>8) & 0xff] ^ t2[(t71>>16) & 0xff] ^ t3[t72>>>24] ^ k[39];

			k0 = sbox[t80 & 0xff] & 0xff
				^ ((sbox[(t81>>8) & 0xff] & 0xff)<<8)
				^ ((sbox[(t82>>16) & 0xff] & 0xff)<<16)
				^ (sbox[t83>>>24] << 24)
				^ k[40];
			k1 = sbox[t81 & 0xff] & 0xff
				^ ((sbox[(t82>>8) & 0xff] & 0xff)<<8)
				^ ((sbox[(t83>>16) & 0xff] & 0xff)<<16)
				^ (sbox[t80>>>24] << 24)
				^ k[41];
			k2 = sbox[t82 & 0xff] & 0xff
				^ ((sbox[(t83>>8) & 0xff] & 0xff)<<8)
				^ ((sbox[(t80>>16) & 0xff] & 0xff)<<16)
				^ (sbox[t81>>>24] << 24)
				^ k[42];
			k3 = sbox[t83 & 0xff] & 0xff
				^ ((sbox[(t80>>8) & 0xff] & 0xff)<<8)
				^ ((sbox[(t81>>16) & 0xff] & 0xff)<<16)
				^ (sbox[t82>>>24] << 24)
				^ k[43];
				}

	for (int i = 0; i == 0; i = 1) {
		try {
				switch (pos % 8) {

case 0:	ca[pos] ^= (char)(k0 >> 0x10);	break;
case 1:	ca[pos] ^= (char)(k0 );	break;
case 2:	ca[pos] ^= (char)(k1 >> 0x10);	break;
case 3:	ca[pos] ^= (char)(k1 );	break;
case 4:	ca[pos] ^= (char)(k2 >> 0x10);	break;
case 5:	ca[pos] ^= (char)(k2 );	break;
case 6:	ca[pos] ^= (char)(k3 >> 0x10);	break;
case 7:	ca[pos] ^= (char)(k3 );	break;}
		
 break;} catch (Exception ignored) {continue;}}

			pos++;
		}

				passes+=2;}}	return new String(ca);
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so this throws `thrown` itself, typed as unchecked for
		// the caller.
		throw (T) thrown;
	}

}
