/*
 * Extends the base parser with one feature flag of its own, DOCTYPE parsing and a lookup of names
 * among known entries. F checks the DOCTYPE keyword, reads its parts and, on '[', hands off to
 * rehash, which loops over the internal subset and sends each declaration through readMarkup to a
 * per-kind hook. Most helpers these methods call are static stubs that link a call site through
 * the bootstrap QZ on first use, cache it in a shared CallSiteLinkage cell and then invoke its
 * target with exact argument types. The feature can be set only while q is zero.
 */
package org.xmlpull.a;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import org.xmlpull.v1.XmlPullParserException;

public class d_2 extends org.xmlpull.doctype.BaseParser {

	/**
	 * Value of the one feature this class answers itself; a(String, boolean) writes it and
	 * a(String) returns it.
	 */
	private boolean featureValue;

	@Override
	public void a(final String name, final boolean value)
			throws XmlPullParserException {

		// isFeatureSetting compares the name with a key through a linked call site; any other name
		// goes to the base class unchanged.
		if (isFeatureSetting(c$b.w(""), name)) {

			// the feature may only be changed before parsing has started
			if (q != 0) {
				throw new XmlPullParserException(c$b.w(""), this, null);
			}
			featureValue = value;
		} else {
			super.a(name, value);
		}
	}

	@Override
	public boolean a(final String name) {

		// Same pattern as the setter: only the matching name is answered from featureValue, and
		// every other name from the base class.
		if (isFeatureQuery(c$b.f(""), name)) {
			return featureValue;
		}
		return super.a(name);
	}

	/**
	 * Passes straight to the base reader; every direct H() call in this class goes through here,
	 * so an override changes all of them.
	 */
	@Override
	protected char H() throws IOException, XmlPullParserException {
		return super.H();
	}

	/**
	 * Looks up the name held in V[ac..ad) among the K known entries, by hash
	 * and characters, or by reference equality with L when i is set.
	 */
	@Override
	protected char[] l(final int length) {
		// Two match modes: an int value plus the characters over the buffer, or String identity.
		if (!i) {

			// indexOfRange computes an int over V[ac..ad), and the loop compares it with P[j], so
			// an entry can match only if its P value was made the same way.
			final int range = indexOfRange(V, ac, ad - ac);

			// Searches from the last entry down, so when two entries match, the one with the
			// highest index wins.
			for (int j = K - 1; j >= 0; --j) {

				// Cheap checks come first: the int and the length must both agree before any
				// character is compared.
				if (range == P[j] && length == M[j].length) {
					final char[] key = M[j];
					int i = 0;
					// i stops at the first differing char, and reaching length means all of them
					// agreed. Example: name "ab" against key "ac" breaks at i = 1, so no match;
					// against "ab", i reaches 2 == length.
					for (; i < length; ++i) {
						if (V[ac + i] != key[i]) {
							break;
						}
					}
					if (i >= length) {
						// When ao is set, the matching N entry is also stored in ap as a side
						// result.
						if (ao) {
							ap = N[j];
						}
						return O[j];
					}
				}
			}
		} else {

			// Builds a String over the same range and keeps it in aq; the loop compares with ==,
			// so L[j] matches only if it is the identical object, not just equal text.
			aq = newStringAt(this, V, ac, ad - ac);
			for (int j = K - 1; j >= 0; --j) {
				if (aq == L[j]) {
					if (ao) {
						ap = N[j];
					}
					return O[j];
				}
			}
		}
		// No entry matched in either mode; ap is left as it was.
		return null;
	}

	@Override
	protected void F() throws IOException, XmlPullParserException {
		// ao is saved here and restored in the finally block, so the caller gets its old value
		// back whatever the steps below do, also when an exception ends the parse.
		final boolean namespaceAware = ao;
		try {
			// The six letters O, C, T, Y, P, E must follow one by one, and the first mismatch
			// throws.
			if (H() != 'O') {
				throw new XmlPullParserException(c$b.f(""), this, null);
			}
			if (H() != 'C') {
				throw new XmlPullParserException(c$b.f(""), this, null);
			}
			if (H() != 'T') {
				throw new XmlPullParserException(c$b.f(""), this, null);
			}
			if (H() != 'Y') {
				throw new XmlPullParserException(c$b.f(""), this, null);
			}
			if (H() != 'P') {
				throw new XmlPullParserException(c$b.f(""), this, null);
			}
			if (H() != 'E') {
				throw new XmlPullParserException(c$b.f(""), this, null);
			}
			// ac is taken from the current position ab before the rest of the declaration is read,
			// and ad is set at the end.
			this.ac = ab;
			char ch = nextChar(this);
			final int posBeforeSpaces = ab;
			// skipSpaces throws when the character fails its start check; otherwise it returns the
			// first character it does not skip.
			ch = skipSpaces(ch);
			final int posAfterSpaces = ab;
			ch = readCharAfter(this, ch);
			// A following S or P goes first through the normalizeChar hook and then through
			// normalizeSpecial, whose result is the character to carry on with.
			if (ch == 'S' || ch == 'P') {
				ch = normalizeSpecial(this, normalizeChar(ch));
			}
			// An opening bracket starts the internal subset; rehash reads up to and including the
			// closing ']'.
			if (ch == '[') {
				rehash();
			}
			// checkChar yields the character that must close the declaration.
			ch = checkChar(this, ch);

			// Anything but '>' is reported with a message built from a fixed prefix and a
			// description of the offending character.
			if (ch != '>') {
				throw new XmlPullParserException(toStringValue(append(appendAgain(
						new StringBuffer(),
						c$b.f("")),
						describeChar(this, ch))), this,
						null);
			}
			// Reached only after '>' has been read; ad is set one below the position ab has
			// reached.
			this.ad = ab - 1;
		} finally {
			ao = namespaceAware;
		}
	}

	/**
	 * Identity hook that F calls on S or P before normalizeSpecial; a subclass may map the
	 * character first.
	 */
	protected char normalizeChar(final char ch) {
		return ch;
	}

	/**
	 * Reads the internal subset and returns only when H yields ']'; every other character is
	 * dispatched and the loop reads on.
	 */
	protected void rehash() throws IOException, XmlPullParserException {
		for (;;) {
			final char ch = H();
			if (ch == ']') {
				return;
			} else if (ch == '%') {
				// Parameter-entity references go to onPercentReference, which reads nothing here,
				// so only the '%' itself is consumed.
				onPercentReference();
			} else if (isSpaceChar(this, ch)) {
				// The character skipSpaceChar returns is dropped; the next turn of the loop reads
				// afresh with H.
				skipSpaceChar(this, ch);
			} else {
				// Any other character must begin a declaration, and readMarkup checks that it is
				// '<'.
				readMarkup(ch);
			}
		}
	}

	/**
	 * Empty in this class; rehash calls it after reading '%'.
	 */
	protected void onPercentReference() {
	}

	/**
	 * Dispatches on the characters after '<': '?' to readProcessingInstruction, '!-' to
	 * skipComment, '!A' to readAttlistDecl, '!EL' to readElementDecl, '!EN' to readEntityDecl and
	 * '!N' to readNotationDecl. Each hook gets the last character read, so for '!EL' it gets 'L'.
	 */
	protected void readMarkup(char ch) throws IOException, XmlPullParserException {
		// The first character was already read by rehash; anything but '<' throws.
		if (ch != '<') {
			throw new XmlPullParserException(toStringValue2(
					append2(append3(new StringBuffer(), c$b.f("")),
							describeChar2(this, ch))), this, null);
		}
		ch = H();
		if (ch == '?') {
			readProcessingInstruction(this);
		} else if (ch == '!') {
			// Only the first character after '!' is checked here, plus one more after E, so for
			// '!-' the rest is left to skipComment.
			ch = H();
			if (ch == '-') {
				skipComment(this);
			} else {
				if (ch == 'A') {
					readAttlistDecl(ch);
				} else if (ch == 'E') {
					ch = H();
					if (ch == 'L') {
						readElementDecl(ch);
					} else if (ch == 'N') {
						readEntityDecl(ch);
					} else {
						throw new XmlPullParserException(
								toStringValue4(append6(
										append7(new StringBuffer(),
												c$b.f("")),
										describeChar4(this, ch))), this, null);
					}
				} else if (ch == 'N') {
					readNotationDecl(ch);
				} else {
					throw new XmlPullParserException(
							toStringValue5(append8(
									append9(new StringBuffer(),
											c$b.f("")),
									describeChar5(this, ch))), this, null);
				}
			}
		} else {
			// A character after '<' other than '?' or '!' is rejected with its own message site.
			throw new XmlPullParserException(toStringValue3(append4(
					append5(new StringBuffer(), c$b.f("")),
					describeChar3(this, ch))), this, null);
		}
	}

	/**
	 * Ignores ch. It reads a name character through readNameChar, passes it to skipSpaces, drops
	 * the character skipSpaces returns, then calls skipChar.
	 */
	protected void readElementDecl(char ch)
			throws IOException, XmlPullParserException {
		skipSpaces(readNameChar(this));
		skipChar(this);
	}

	/**
	 * Does nothing in this class; readMarkup calls it after '<!A' with 'A'.
	 */
	protected void readAttlistDecl(char ch) {

	}

	/**
	 * Does nothing in this class; readMarkup calls it after '<!EN' with 'N'.
	 */
	protected void readEntityDecl(char ch) {

	}

	/**
	 * Does nothing in this class; readMarkup calls it after '<!N' with 'N'.
	 */
	protected void readNotationDecl(char ch) {

	}

	/**
	 * Rejects a character that fails the start check, then reads on while the
	 * current character passes the space check.
	 */
	protected char skipSpaces(char ch)
			throws IOException, XmlPullParserException {
		// Checked once, on the incoming character only; characters read in the loop do not go
		// through this check.
		if (isInvalidStart(this, ch)) {
			throw new XmlPullParserException(toStringValue6(append10(
					append11(new StringBuffer(), c$b.f("")),
					describeChar6(this, ch))), this, null);
		}
		// Example: if ' ' comes in and H then yields ' ' and 'x', and spaces pass the check, two
		// reads happen and 'x' is returned; a character that fails the check is returned unchanged
		// with nothing read.
		while (isSpaceChar2(this, ch)) {
			ch = H();
		}

		return ch;
	}

	/**
	 * Bootstrap for the call sites below: decodes the owner class, method name
	 * and descriptor from the encoded argument, keyed by the site's name.
	 */
	private static Object QZ(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
		Exception e = null;
		int steps = 0;
		// steps is set to 2 before any work, so the body runs once: success returns a
		// ConstantCallSite, and any exception falls out to the BootstrapMethodError below.
		while (steps == 0) {
			MethodHandle m;
			try {
				steps = 2;
				int h0 = 0, h1 = 0, h2 = 0, h3 = 0;
				// The key is four ints, each packing two chars of the site name with the
				// odd-indexed char in the high 16 bits, as in k[0] = c[1] << 16 | c[0]; the name
				// needs at least eight chars.
				final int[] k = new int[4];
				char[] c = name.toCharArray();
				k[0] = c[1] << 16 | c[0];
				k[1] = c[3] << 16 | c[2];
				k[2] = c[5] << 16 | c[4];
				k[3] = c[7] << 16 | c[6];
				c = encoded.toCharArray();
				for (int i = 0, j = c.length; i < j; ++i) {
					// Every eight characters, the four running values h0..h3 are stirred through
					// 48 rounds, each mixing in k[r % 4] + r, so characters 0-7 share one state,
					// 8-15 the next, and so on.
					if (i % 8 == 0) {
						for (int r = 0; r <= 47; r++) {
							h1 += h0 + (h0 << 6 ^ h0 >> 8) + (k[r % 4] + r);
							h0 += h1 + (h1 << 6 ^ h1 >> 8) + (k[r % 4] + r);
							h3 += h2 + (h2 << 6 ^ h2 >> 8) + (k[r % 4] + r);
							h2 += h3 + (h3 << 6 ^ h3 >> 8) + (k[r % 4] + r);
						}
					}
					// Each position is XORed with a 16-bit slice of one running value: 0 and 4 use
					// the high half of h0, 1 and 5 the low half of h1, 2 and 6 the high half of
					// h2, 3 and 7 the low half of h3.
					switch (i % 8) {
					case 0:
					case 4:
						c[i] = (char) (h0 >> 16 ^ c[i]);
						break;
					case 1:
					case 5:
						c[i] = (char) (h1 ^ c[i]);
						break;
					case 2:
					case 6:
						c[i] = (char) (h2 >> 16 ^ c[i]);
						break;
					case 3:
					case 7:
						c[i] = (char) (h3 ^ c[i]);
						break;
					default:
						break;
					}
				}
				// Decoded layout: c[0] selects static or virtual lookup, c[1] is the owner name
				// length with the name from c[2], c[c[1]+2] is the method name length with the
				// name from c[1]+3, and the rest is the descriptor. Example: with c[1] = 5, the
				// owner is c[2..7), c[7] = n gives the name c[8..8+n), and the descriptor starts
				// at 8+n.
				final Class<?> owner = Class.forName(new String(c, 2, c[1]));
				// The descriptor's types are resolved with this class's loader.
				final MethodType t1 = MethodType.fromMethodDescriptorString(
						new String(c, c[1] + c[c[1] + 2] + 3, c.length
								- (c[1] + c[c[1] + 2] + 3)),
						d_2.class.getClassLoader());
				final String methodName = new String(c, c[1] + 3, c[c[1] + 2]);
				// 0xb8 is the invokestatic opcode
				final MethodHandle found = c[0] == '\u00b8'
						? lookup.findStatic(owner, methodName, t1)
						: lookup.findVirtual(owner, methodName, t1);
				// asType adapts the found handle to the site's type, such as a concrete receiver
				// to Object, so the stubs can pass Object; a type that cannot be adapted throws
				// and ends in BootstrapMethodError.
				m = found.asType(type);
			} catch (Exception _c) {
				e = _c;
				continue;
			}
			// A ConstantCallSite fixes its target, so each site is resolved only once.
			return new ConstantCallSite(m);
		}
		Exception thr = e;
		throw new BootstrapMethodError();
	}

	/**
	 * Pattern shared by every static stub below: look in its own slot of CallSiteLinkage.cells,
	 * link on first use through the bootstrap with a site name, a type and an encoded argument,
	 * and cache either the site or the LinkageError. Later calls take the cached entry, and a
	 * cached error is rethrown each time by get().
	 */
	private static boolean isFeatureSetting(final Object p1, final Object p2) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
		if (linkage == null) {
			try {
				// site() runs the bootstrap and checks that the site's type equals signature1, so
				// the invokeExact below sees boolean(Object, Object).
				linkage = CallSiteLinkage.keep(
						0,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature1(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the static argument and return types to match the target exactly,
			// which is why the parameters are declared Object and the result is cast straight to
			// boolean.
			return (boolean) ((CallSite) linkage.get()).getTarget()
					.invokeExact(p1, p2);
		} catch (Throwable throwable) {
			// Exceptions from the target, checked ones included, are rethrown unchanged through
			// pass.
			throw CallSiteLinkage.pass(throwable);
		}
	}

	/**
	 * Resolves this class's bootstrap as a static handle of type Object(Lookup, String,
	 * MethodType, String) and caches it in cell 1, shared by all stubs.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						1,
						MethodHandles.lookup().findStatic(
								d_2.class, "", bootstrapSignature()),
						null);
			} catch (ReflectiveOperationException reflectiveOperationException) {
				// A reflective failure is turned into the matching LinkageError before caching, so
				// get() rethrows it like any link failure.
				linkage = CallSiteLinkage.keep(
						1,
						null,
						CallSiteLinkage.failure(reflectiveOperationException));
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}

	/**
	 * The parameters a bootstrap receives: lookup, site name, site type and one extra String.
	 */
	private static MethodType bootstrapSignature() {
		return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
	}

	/**
	 * boolean(Object, Object), used by the two feature-name checks.
	 */
	private static MethodType signature1() {
		return MethodType.methodType(Boolean.TYPE, Object.class, Object.class);
	}

	/**
	 * Cell 2; used by a(String).
	 */
	private static boolean isFeatureQuery(final Object p1, final Object p2) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						2,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature1(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(2, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linkage.get()).getTarget()
					.invokeExact(p1, p2);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	/**
	 * Cell 3, int(char[], int, int); l compares its result with P[j].
	 */
	private static int indexOfRange(final char[] p1, final int p2, final int p3) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						3,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature2(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(3, null, error);
			}
		}
		try {
			return (int) ((CallSite) linkage.get()).getTarget().invokeExact(p1,
					p2, p3);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	private static MethodType signature2() {
		return MethodType.methodType(Integer.TYPE, char[].class, Integer.TYPE,
				Integer.TYPE);
	}

	/**
	 * Cell 4; returns the String that l stores in aq and compares by identity.
	 */
	private static String newStringAt(final Object p1, final char[] p2,
			final int p3, final int p4) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						4,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature3(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(
					p1, p2, p3, p4);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	private static MethodType signature3() {
		return MethodType.methodType(String.class, Object.class, char[].class,
				Integer.TYPE, Integer.TYPE);
	}

	/**
	 * Cell 5; F calls it right after setting ac.
	 */
	private static char nextChar(final Object p1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						5,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature4(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(5, null, error);
			}
		}
		try {
			return (char) ((CallSite) linkage.get()).getTarget().invokeExact(p1);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	private static MethodType signature4() {
		return MethodType.methodType(Character.TYPE, Object.class);
	}

	/**
	 * Cell 6, char(Object, char); signature5 is shared with cells 7, 8 and 14.
	 */
	private static char readCharAfter(final Object p1, final char p2) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						6,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature5(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(6, null, error);
			}
		}
		try {
			return (char) ((CallSite) linkage.get()).getTarget()
					.invokeExact(p1, p2);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	private static MethodType signature5() {
		return MethodType.methodType(Character.TYPE, Object.class,
				Character.TYPE);
	}

	/**
	 * Cell 7; F calls it on S or P after normalizeChar.
	 */
	private static char normalizeSpecial(final Object p1, final char p2) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						7,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature5(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(7, null, error);
			}
		}
		try {
			return (char) ((CallSite) linkage.get()).getTarget()
					.invokeExact(p1, p2);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	/**
	 * Cell 8; F requires its result to be '>'.
	 */
	private static char checkChar(final Object p1, final char p2) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						8,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature5(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(8, null, error);
			}
		}
		try {
			return (char) ((CallSite) linkage.get()).getTarget()
					.invokeExact(p1, p2);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	/**
	 * Cell 9; turns the buffer F builds into the exception text. The other toStringValue stubs
	 * (cells 15, 20, 25, 29 and 36) do the same for their own error paths, each through its own
	 * site.
	 */
	private static String toStringValue(final Object p1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						9,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature6(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(9, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(
					p1);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	/**
	 * String(Object), shared by every toStringValue stub.
	 */
	private static MethodType signature6() {
		return MethodType.methodType(String.class, Object.class);
	}

	/**
	 * Cell 10; in F's message, appendAgain runs first on the new buffer, and this stub then adds
	 * the character description.
	 */
	private static StringBuffer append(final Object p1, final Object p2) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						10,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature7(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(10, null, error);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linkage.get()).getTarget()
					.invokeExact(p1, p2);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	/**
	 * StringBuffer(Object, Object), shared by every append stub.
	 */
	private static MethodType signature7() {
		return MethodType.methodType(StringBuffer.class, Object.class,
				Object.class);
	}

	/**
	 * Cell 11; the first of the two appends in F's message, fed the new StringBuffer.
	 */
	private static StringBuffer appendAgain(final Object p1, final Object p2) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						11,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature7(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(11, null, error);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linkage.get()).getTarget()
					.invokeExact(p1, p2);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	/**
	 * Cell 12; describes the offending character for F's message.
	 */
	private static String describeChar(final Object p1, final char p2) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(12);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						12,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature8(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(12, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(
					p1, p2);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	/**
	 * String(Object, char), shared by the describeChar stubs.
	 */
	private static MethodType signature8() {
		return MethodType.methodType(String.class, Object.class,
				Character.TYPE);
	}

	/**
	 * Cell 13; rehash's test for a space character.
	 */
	private static boolean isSpaceChar(final Object p1, final char p2) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(13);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						13,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature9(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(13, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(
					p1, p2);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	/**
	 * boolean(Object, char), shared by isSpaceChar, isInvalidStart and isSpaceChar2.
	 */
	private static MethodType signature9() {
		return MethodType.methodType(Boolean.TYPE, Object.class,
				Character.TYPE);
	}

	/**
	 * Cell 14; rehash drops its char result.
	 */
	private static char skipSpaceChar(final Object p1, final char p2) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(14);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						14,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature5(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(14, null, error);
			}
		}
		try {
			return (char) ((CallSite) linkage.get()).getTarget()
					.invokeExact(p1, p2);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	/**
	 * Cell 15; message text for readMarkup's '<' check.
	 */
	private static String toStringValue2(final Object p1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(15);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						15,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature6(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(15, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(
					p1);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	/**
	 * Cell 16; the outer append of readMarkup's '<' message, after append3 has added the prefix.
	 */
	private static StringBuffer append2(final Object p1, final Object p2) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(16);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						16,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature7(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(16, null, error);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linkage.get()).getTarget()
					.invokeExact(p1, p2);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	private static StringBuffer append3(final Object p1, final Object p2) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(17);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						17,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature7(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(17, null, error);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linkage.get()).getTarget()
					.invokeExact(p1, p2);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	/**
	 * Cell 18; character description for readMarkup's '<' message.
	 */
	private static String describeChar2(final Object p1, final char p2) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(18);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						18,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature8(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(18, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(
					p1, p2);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	/**
	 * Cell 19, boolean(Object); readMarkup ignores its result.
	 */
	private static boolean readProcessingInstruction(final Object p1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(19);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						19,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature10(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(19, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linkage.get()).getTarget()
					.invokeExact(p1);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	private static MethodType signature10() {
		return MethodType.methodType(Boolean.TYPE, Object.class);
	}

	/**
	 * Cell 20; message for a character after '<' other than '?' or '!'.
	 */
	private static String toStringValue3(final Object p1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(20);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						20,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature6(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(20, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(
					p1);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	private static StringBuffer append4(final Object p1, final Object p2) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(21);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						21,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature7(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(21, null, error);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linkage.get()).getTarget()
					.invokeExact(p1, p2);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	private static StringBuffer append5(final Object p1, final Object p2) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(22);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						22,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature7(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(22, null, error);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linkage.get()).getTarget()
					.invokeExact(p1, p2);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	private static String describeChar3(final Object p1, final char p2) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(23);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						23,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature8(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(23, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(
					p1, p2);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	/**
	 * Cell 24; the only stub with a void target, matched by signature11, so invokeExact runs as a
	 * statement with no cast.
	 */
	private static void skipComment(final Object p1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(24);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						24,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature11(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(24, null, error);
			}
		}
		try {
			((CallSite) linkage.get()).getTarget().invokeExact(p1);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	private static MethodType signature11() {
		return MethodType.methodType(Void.TYPE, Object.class);
	}

	/**
	 * Cell 25; message for '<!E' not followed by L or N.
	 */
	private static String toStringValue4(final Object p1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(25);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						25,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature6(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(25, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(
					p1);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	private static StringBuffer append6(final Object p1, final Object p2) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(26);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						26,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature7(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(26, null, error);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linkage.get()).getTarget()
					.invokeExact(p1, p2);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	private static StringBuffer append7(final Object p1, final Object p2) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(27);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						27,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature7(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(27, null, error);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linkage.get()).getTarget()
					.invokeExact(p1, p2);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	private static String describeChar4(final Object p1, final char p2) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(28);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						28,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature8(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(28, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(
					p1, p2);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	/**
	 * Cell 29; message for an unknown character after '<!'.
	 */
	private static String toStringValue5(final Object p1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(29);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						29,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature6(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(29, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(
					p1);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	private static StringBuffer append8(final Object p1, final Object p2) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(30);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						30,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature7(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(30, null, error);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linkage.get()).getTarget()
					.invokeExact(p1, p2);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	private static StringBuffer append9(final Object p1, final Object p2) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(31);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						31,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature7(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(31, null, error);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linkage.get()).getTarget()
					.invokeExact(p1, p2);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	private static String describeChar5(final Object p1, final char p2) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(32);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						32,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature8(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(32, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(
					p1, p2);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	/**
	 * Cell 33; the first read in readElementDecl.
	 */
	private static char readNameChar(final Object p1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(33);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						33,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature4(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(33, null, error);
			}
		}
		try {
			return (char) ((CallSite) linkage.get()).getTarget().invokeExact(p1);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	/**
	 * Cell 34; readElementDecl drops its char result.
	 */
	private static char skipChar(final Object p1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(34);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						34,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature4(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(34, null, error);
			}
		}
		try {
			return (char) ((CallSite) linkage.get()).getTarget().invokeExact(p1);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	/**
	 * Cell 35; the start check in skipSpaces, where true means reject.
	 */
	private static boolean isInvalidStart(final Object p1, final char p2) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(35);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						35,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature9(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(35, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(
					p1, p2);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	/**
	 * Cell 36; message text for a rejection in skipSpaces.
	 */
	private static String toStringValue6(final Object p1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(36);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						36,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature6(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(36, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(
					p1);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	/**
	 * Cell 37; the outer append of the skipSpaces message, after append11 has added the prefix.
	 */
	private static StringBuffer append10(final Object p1, final Object p2) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(37);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						37,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature7(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(37, null, error);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linkage.get()).getTarget()
					.invokeExact(p1, p2);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	private static StringBuffer append11(final Object p1, final Object p2) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(38);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						38,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature7(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(38, null, error);
			}
		}
		try {
			return (StringBuffer) ((CallSite) linkage.get()).getTarget()
					.invokeExact(p1, p2);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	private static String describeChar6(final Object p1, final char p2) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(39);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						39,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature8(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(39, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(
					p1, p2);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	/**
	 * Cell 40; the loop test in skipSpaces.
	 */
	private static boolean isSpaceChar2(final Object p1, final char p2) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(40);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(
						40,
						CallSiteLinkage.site(bootstrapHandle(),
								MethodHandles.lookup(), "", signature9(), ""),
						null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(40, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(
					p1, p2);
		} catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	/**
	 * Links each call site once and caches the result; a linkage failure is
	 * cached as well and rethrown on every later use.
	 */
	private static final class CallSiteLinkage {
		/**
		 * One slot per linked item, for indices 0 to 40: cell 1 holds the bootstrap handle and
		 * each other index one stub's call site. Slots are written once and never cleared.
		 */
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(
				41);
		final Object value;
		final LinkageError error;

		/**
		 * Exactly one of value and error is meant to be in use: get() returns value only when
		 * error is null.
		 */
		CallSiteLinkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet keeps the first entry stored; a thread that loses the race gets the
		 * winner's entry back, so all threads share one entry per index.
		 */
		static CallSiteLinkage keep(final int index, final Object value,
				final LinkageError error) {
			cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
			return cells.get(index);
		}

		/**
		 * Throws the cached error on every call, so a failed link is never retried.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * arguments are lookup, name, type and encoded, so arguments[2] is the expected site type;
		 * a site of another type throws WrongMethodTypeException, which is wrapped as
		 * BootstrapMethodError, while Errors pass through unchanged.
		 */
		static Object site(final MethodHandle bootstrap,
				final Object... arguments) {
			try {
				final Object result = bootstrap.invokeWithArguments(arguments);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) result).getTarget().type()
						.equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * Checks that the bootstrap takes at least two parameters with Lookup first, invokes it
		 * and converts the result through an identity handle of the class in arguments[2];
		 * failures that are not Errors become BootstrapMethodError.
		 */
		static Object constant(final MethodHandle bootstrap,
				final Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(
						bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * Picks the LinkageError that matches the reflective exception: its own LinkageError cause
		 * if it has one, otherwise IllegalAccessError, NoSuchMethodError or NoSuchFieldError by
		 * type, and IncompatibleClassChangeError for anything else. Example: a
		 * NoSuchMethodException with no cause becomes a NoSuchMethodError with that exception as
		 * its cause.
		 */
		static LinkageError failure(
				final ReflectiveOperationException exception) {
			if (exception.getCause() instanceof LinkageError) {
				return (LinkageError) exception.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
			if (exception instanceof IllegalAccessException) {
				error = new IllegalAccessError(exception.getMessage());
			}
			if (exception instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(exception.getMessage());
			}
			if (exception instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(exception.getMessage());
			}
			error.initCause(exception.getCause() == null ? exception : exception.getCause());
			return error;
		}

		/**
		 * The unchecked cast to T lets any Throwable, checked or not, be thrown without a throws
		 * clause; the RuntimeException return type only lets callers write throw pass(t), and the
		 * method never returns normally.
		 */
		static <T extends Throwable> RuntimeException pass(
				final Throwable throwable) throws T {
			throw (T) throwable;
		}
	}
}
