/*
 * Supplies ASCII-range character tests, digit conversion, null-aware helpers for boxed characters,
 * cached one-character strings and a four-range escape form of a char. The comparison-only methods
 * compute their answers directly. Most other work goes through private wrappers. Each wrapper
 * lazily links a call site by invoking the bootstrap method, stores the result in its own fixed
 * slot of CallSiteCell.cells, and calls the site's target with invokeExact. The static initializer
 * fills the 128-entry cache through slot 0, so the linking path must already work while the class
 * initializes. A link failure is stored in its slot and rethrown on every later call through that
 * wrapper.
 */
package org.evdanor.escape;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class CharUtils {

    /**
     * Indexed directly by char value; entries 0 to 127 are filled once in the static block and
     * never replaced, so cachedCharString can hand out the same instance for each ASCII char.
     */
    private static final String[] cache = new String[128];
    public static final char LINE_FEED = '\n';
    public static final char CARRIAGE_RETURN = '\r';

    static {
        // The loop counter is a char, and the bound of 128 keeps it far from wrapping; each entry
        // is produced by charToString, which goes through call-site slot 0.
        for (char i = 0; i < cache.length; i++) {
            cache[i] = charToString(i);
        }
    }

    @Deprecated
    public static Character boxChar(char c) {
        // Links and uses call-site slot 2; the char is passed straight to that site's target and
        // its Character result is returned as is.
        return boxCharSite(c);
    }

    public static Character firstCharOrNull(String s) {
        // Whatever StringChecks.isEmpty reports as empty yields null, so callers must treat null
        // as the no-character case rather than expect an exception.
        if (StringChecks.isEmpty(s)) return null;
        // Reads index 0 through slot 4 and boxes it through slot 3, so two separate call sites are
        // linked the first time this runs.
        return boxCharAt(stringCharAt(s, 0));
    }

    public static char requireChar(Character value) {
        // A non-null value is unboxed through slot 5; null falls through to an
        // IllegalArgumentException whose message comes from StringDecryptor.decryptString.
        if (value != null) return unboxChar(value);
        throw new IllegalArgumentException(StringDecryptor.decryptString(""));
    }

    public static char charOrDefault(Character value, char def) {
        // Unboxing goes through slot 6, separate from requireChar's slot 5, so each method links
        // its own site on first use.
        if (value != null) return unboxCharOrDefault(value);
        return def;
    }

    public static char requireFirstChar(String s) {
        // Unlike firstCharOrDefault, an empty input is an error here and not a reason to return a
        // fallback.
        if (StringChecks.isEmpty(s)) throw new IllegalArgumentException(StringDecryptor.decryptString(""));
        // The guard above has already rejected empty input, so reading index 0 through slot 7 is
        // only reached for a string that StringChecks.isEmpty did not flag.
        return stringCharRequired(s, 0);
    }

    public static char firstCharOrDefault(String s, char def) {
        // The default is returned without touching any call site, so this path works even if slot
        // 8 has failed to link.
        if (StringChecks.isEmpty(s)) return def;
        return stringCharOrDefault(s, 0);
    }

    public static int digitValue(char c) {
        // The exception message is built inside out: slot 12 appends decoded text to a new
        // StringBuilder, slot 11 appends the offending char, slot 10 appends more decoded text,
        // and slot 9 turns the builder into the message.
        if (!isDigit(c)) {
            throw new IllegalArgumentException(
                    stringOf(appendTextLast(appendChar(appendTextFirst(new StringBuilder(),
                            StringDecryptor.decryptString("")), c),
                            StringDecryptor.decryptString(""))));
        }
        // Digits '0' to '9' are consecutive code points, so subtracting '0' maps them to 0 to 9;
        // for example '7' is 55, and 55 minus 48 gives 7.
        return c - '0';
    }

    public static int digitValueOrDefault(char c, int def) {
        // Any char outside '0' to '9' returns the caller's default, and no call site is involved
        // on either path.
        if (!isDigit(c)) return def;
        return c - '0';
    }

    public static int requireDigitValue(Character value) {
        // Null throws right here, while a non-digit value is passed on to digitValue and throws
        // there with that method's message.
        if (value != null) return digitValue(unboxCharForDigit(value));
        throw new IllegalArgumentException(StringDecryptor.decryptString(""));
    }

    public static int digitValueOfBoxedOrDefault(Character value, int def) {
        // Both a null value and a non-digit value end in def; only a digit produces its 0 to 9
        // value.
        if (value != null) return digitValueOrDefault(unboxCharForDigitDefault(value), def);
        return def;
    }

    public static String cachedCharString(char c) {
        // For chars below 128 the cached instance is returned, so 'A' (65) yields the same String
        // object on every call.
        if (c < 128) {
            return cache[c];
        }
        // Chars from 128 up get a new one-character String on each call; for example 'é' (233) is
        // never cached.
        return new String(new char[] { c });
    }

    public static String charStringOrNull(Character value) {
        // Null maps to null, and a non-null value is unboxed through slot 15 and then takes the
        // cached or fresh path above.
        if (value != null) return cachedCharString(unboxCharForString(value));
        return null;
    }

    public static String escapeChar(char c) {
        // Values below 16 take the first branch, for example '\t' (9). Each branch starts a new
        // StringBuilder, appends a decoded label, appends the text its own int-to-String site
        // returns for c, and converts the builder through its own site. The four branches use four
        // separate groups of slots.
        if (c < 16) return toStringLow(appendHexLow(appendLabelLow(new StringBuilder(), StringDecryptor.decryptString("")), hexLow(c)));
        // Values from 16 to 255, for example 'A' (65), are built through slots 22, 23, 21 and 20.
        if (c < 256) return toStringMid(appendHexMid(appendLabelMid(new StringBuilder(), StringDecryptor.decryptString("")), hexMid(c)));
        // Values from 256 to 4095 are built through slots 26, 27, 25 and 24.
        if (c < 4096) return toStringHigh(appendHexHigh(appendLabelHigh(new StringBuilder(), StringDecryptor.decryptString("")), hexHigh(c)));
        // Any value from 4096 up, for example 4660, falls through to slots 30, 31, 29 and 28.
        return toStringTop(appendHexTop(appendLabelTop(new StringBuilder(), StringDecryptor.decryptString("")), hexTop(c)));
    }

    public static String escapeCharOrNull(Character value) {
        // Null returns null, and any other value is unboxed through slot 32 before escaping.
        if (value != null) return escapeChar(unboxCharForEscape(value));
        return null;
    }

    public static boolean isAscii(char c) {
        return c < 128;
    }

    public static boolean isPrintableAscii(char c) {
        // The range is 32 to 126 inclusive, so space counts as printable and DEL (127) does not.
        return c >= 32 && c < 127;
    }

    public static boolean isControl(char c) {
        // DEL (127) is included along with 0 to 31, so isControl and isPrintableAscii split the
        // range 0 to 127 with no overlap.
        return c < 32 || c == 127;
    }

    public static boolean isLetter(char c) {
        // Only ASCII letters are accepted, so 'é' gives false even though Character.isLetter would
        // give true.
        return isUpperCase(c) || isLowerCase(c);
    }

    public static boolean isUpperCase(char c) {
        return c >= 'A' && c <= 'Z';
    }

    public static boolean isLowerCase(char c) {
        return c >= 'a' && c <= 'z';
    }

    public static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    public static boolean isLetterOrDigit(char c) {
        return isLetter(c) || isDigit(c);
    }

    /*
     * Links an invokedynamic call site: the owner class, member name and descriptor are
     * decoded from the last argument with a key built from the call site name, and the
     * resolved static or virtual method is bound into a constant call site.
     */
    private static Object bootstrap(MethodHandles.Lookup l, String n, MethodType t, String s) {
        // b is never read, r stays null and the method either returns a call site or throws, so
        // only k and ex affect control flow.
        int b = 0;
        Object r = null;
        int k = 0;
        Exception ex = null;
        // k is set to 2 on entry to the try, so the loop body runs once: success returns a call
        // site, and an exception is stored in ex and the continue then finds k non-zero and leaves
        // the loop.
        while (k == 0) {
            MethodHandle handle;
            try {
                k = 2;
                int a0 = 0, b0 = 0, c0 = 0, d0 = 0;
                int[] k1 = new int[4];
                char[] names = n.toCharArray();
                // The mask expression evaluates to all 32 bits set, so each word is just two name
                // chars packed high and low. The index expression maps 0, 4, 8 and 12 to slots 0
                // to 3, and the name must have at least eight chars or the array read throws.
                k1[(0 & 0x1c) >> 2] = (((0xff << 24 | 0xff << 16 | 255 << 8 | 255 << 0) & 0xffffffff)) & (names[1] << 16 | names[0] << 0);
                k1[(4 & 0x1c) >> 2] = (((0xff << 24 | 0xff << 16 | 0xff << 8 | 255 << 0) & 0xffffffff)) & (names[3] << 16 | names[2] << 0);
                k1[(8 & 0x1c) >> 2] = (((0xff << 24 | 0xff << 16 | 0xff << 8 | 255 << 0) & 0xffffffff)) & (names[5] << 16 | names[4] << 0);
                k1[(12 & 0x1c) >> 2] = (((0xff << 24 | 0xff << 16 | 0xff << 8 | 255 << 0) & 0xffffffff)) & (names[7] << 16 | names[6] << 0);
                char[] descr = s.toCharArray();
                int l0 = descr.length;
                // The four state words are not reset between blocks, so the value XORed into each
                // char depends on every earlier block of eight.
                for (int i = 0; i < l0; i++) {
                    if (i % 8 == 0) {
                        // At the start of every eighth char, 48 rounds (j from 0 to 0x2f) mix the
                        // four words with the key words and the round number.
                        for (int j = 0; j <= 0x2f; j++) {
                            b0 += a0 + ((a0 << 6) ^ (a0 >> 8)) + (k1[j % 4] + j);
                            a0 += b0 + ((b0 << 6) ^ (b0 >> 8)) + (k1[j % 4] + j);
                            d0 += c0 + ((c0 << 6) ^ (c0 >> 8)) + (k1[j % 4] + j);
                            c0 += d0 + ((d0 << 6) ^ (d0 >> 8)) + (k1[j % 4] + j);
                        }
                    }
                    // Each position mod 8 XORs its char with either the upper 16 bits of a0 or c0
                    // or the low bits of b0 or d0; the compound assignment narrows the int to a
                    // char, so only the low 16 bits of the shifted value count.
                    switch (i % 8) {
                        case 0: descr[i] ^= a0 >> 16;
                            break;
                        case 1: descr[i] ^= b0;
                            break;
                        case 2: descr[i] ^= c0 >> 16;
                            break;
                        case 3: descr[i] ^= d0;
                            break;
                        case 4: descr[i] ^= a0 >> 16;
                            break;
                        case 5: descr[i] ^= b0;
                            break;
                        case 6: descr[i] ^= c0 >> 16;
                            break;
                        case 7: descr[i] ^= d0;
                            break;
                    }
                }
                MethodHandle mh;
                // The decoded array is length-prefixed: descr[1] is the class-name length and the
                // name starts at index 2. For example, with descr[1] equal to 5 the class name is
                // chars 2 to 6, descr[7] holds the member-name length m, the name occupies 8 to
                // 7+m and the method descriptor runs from 8+m to the end.
                Class<?> clazz = Class.forName(new String(descr, 2, descr[1]));
                // One specific tag value in descr[0] selects a static lookup; every other value
                // resolves a virtual method, whose handle takes the receiver as its first
                // parameter.
                switch (descr[0]) {
                case '\u00b8': mh = l.findStatic(clazz, new String(descr, descr[1] + 3, descr[descr[1] + 2]), MethodType.fromMethodDescriptorString(new String(descr, descr[1] + descr[descr[1] + 2] + 3, descr.length - (descr[1] + descr[descr[1] + 2] + 3)), CharUtils.class.getClassLoader())); break;
                default: mh = l.findVirtual(clazz, new String(descr, descr[1] + 3, descr[descr[1] + 2]), MethodType.fromMethodDescriptorString(new String(descr, descr[1] + descr[descr[1] + 2] + 3, descr.length - (descr[1] + descr[descr[1] + 2] + 3)), CharUtils.class.getClassLoader())); break;
                }
                // asType adapts the resolved handle to the type the wrapper requested, so its
                // later invokeExact with the wrapper's declared parameter types matches exactly.
                handle = mh.asType(t);
            } catch (Exception e) {
                ex = e;
                continue;
            }
            // A ConstantCallSite fixes its target, so a site linked once keeps calling the same
            // method for as long as the cell holds it.
            return new ConstantCallSite(handle);
        }
        Exception failure = ex;
        throw new BootstrapMethodError();
    }

    private static String charToString(char p) {
        // Every wrapper below follows this pattern with its own slot: read the cell, link and
        // store it on the first call, or store the LinkageError if linking fails, then invoke the
        // target.
        CallSiteCell k = CallSiteCell.cells.get(0);
        // Only LinkageError is caught while linking, because CallSiteCell.site rethrows other
        // Errors and wraps checked exceptions in BootstrapMethodError, which is itself a
        // LinkageError.
        if (k == null) try { k = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", charToStringType(), ""), null); } catch (LinkageError error) { k = CallSiteCell.keep(0, null, error); }
        // invokeExact needs the static types at the call to match the target type exactly, which
        // is why the argument is a char and the result is cast to String here.
        try { return (String) ((CallSite) k.get()).getTarget().invokeExact(p); }
        catch (Throwable excp) { throw CallSiteCell.pass(excp); }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCell k = CallSiteCell.cells.get(1);
        // The bootstrap handle is found by name on this class with bootstrapType; a reflective
        // failure is turned into a matching LinkageError and stored in slot 1 like any other link
        // failure.
        if (k == null) try { k = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(CharUtils.class, "", bootstrapType()), null); } catch (ReflectiveOperationException error) { k = CallSiteCell.keep(1, null, CallSiteCell.failure(error)); } catch (LinkageError error) { k = CallSiteCell.keep(1, null, error); }
        return (MethodHandle) k.get();
    }

    private static MethodType bootstrapType() {
        // The order Lookup, String, MethodType, String must match bootstrap's parameters and the
        // order of the arguments CallSiteCell.site passes.
        Class<?>[] ptypes = new Class<?>[] { MethodHandles.Lookup.class,
            String.class, MethodType.class, String.class };
        return MethodType.methodType(Object.class, ptypes);
    }

    private static MethodType charToStringType() {
        Class<?>[] ptypes = new Class<?>[] { char.class };
        return MethodType.methodType(String.class, ptypes);
    }

    private static Character boxCharSite(char p) {
        CallSiteCell k = CallSiteCell.cells.get(2);
        if (k == null) try { k = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", charToCharacterType(), ""), null); } catch (LinkageError error) { k = CallSiteCell.keep(2, null, error); }
        // The (Character) cast and the char argument must match charToCharacterType, or
        // invokeExact throws WrongMethodTypeException.
        try { return (Character) ((CallSite) k.get()).getTarget().invokeExact(p); }
        catch (Throwable excp) { throw CallSiteCell.pass(excp); }
    }

    private static MethodType charToCharacterType() {
        Class<?>[] ptypes = new Class<?>[] { char.class };
        return MethodType.methodType(Character.class, ptypes);
    }

    private static Character boxCharAt(char p) {
        CallSiteCell k = CallSiteCell.cells.get(3);
        if (k == null) try { k = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", charToCharacterType(), ""), null); } catch (LinkageError error) { k = CallSiteCell.keep(3, null, error); }
        try { return (Character) ((CallSite) k.get()).getTarget().invokeExact(p); }
        catch (Throwable excp) { throw CallSiteCell.pass(excp); }
    }

    /**
     * The parameter is typed Object so the call's static type matches stringCharType exactly; the
     * bootstrap's asType handles the conversion to whatever the resolved method takes.
     */
    private static char stringCharAt(Object s, int i) {
        CallSiteCell k = CallSiteCell.cells.get(4);
        if (k == null) try { k = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCharType(), ""), null); } catch (LinkageError error) { k = CallSiteCell.keep(4, null, error); }
        // The (char) cast on the result is part of the exact call type and is required.
        try { return (char) ((CallSite) k.get()).getTarget().invokeExact(s, i); }
        catch (Throwable excp) { throw CallSiteCell.pass(excp); }
    }

    private static MethodType stringCharType() {
        Class<?>[] ptypes = new Class<?>[] { Object.class, int.class };
        return MethodType.methodType(char.class, ptypes);
    }

    private static char unboxChar(Object o) {
        CallSiteCell k = CallSiteCell.cells.get(5);
        if (k == null) try { k = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", unboxCharType(), ""), null); } catch (LinkageError error) { k = CallSiteCell.keep(5, null, error); }
        // Slots 5, 6, 13, 14, 15 and 32 all request unboxCharType, but each keeps a separate cell
        // and links its own site.
        try { return (char) ((CallSite) k.get()).getTarget().invokeExact(o); }
        catch (Throwable excp) { throw CallSiteCell.pass(excp); }
    }
    private static MethodType unboxCharType() { Class<?>[] t = new Class<?>[] { Object.class }; return MethodType.methodType(char.class, t); }

    private static char unboxCharOrDefault(Object o) {
        CallSiteCell k = CallSiteCell.cells.get(6);
        if (k == null) try { k = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", unboxCharType(), ""), null); } catch (LinkageError error) { k = CallSiteCell.keep(6, null, error); }
        try { return (char) ((CallSite) k.get()).getTarget().invokeExact(o); }
        catch (Throwable excp) { throw CallSiteCell.pass(excp); }
    }

    private static char stringCharRequired(Object s, int i) {
        CallSiteCell k = CallSiteCell.cells.get(7);
        if (k == null) try { k = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCharType(), ""), null); } catch (LinkageError error) { k = CallSiteCell.keep(7, null, error); }
        try { return (char) ((CallSite) k.get()).getTarget().invokeExact(s, i); }
        catch (Throwable excp) { throw CallSiteCell.pass(excp); }
    }

    private static char stringCharOrDefault(Object s, int i) {
        CallSiteCell k = CallSiteCell.cells.get(8);
        if (k == null) try { k = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCharType(), ""), null); } catch (LinkageError error) { k = CallSiteCell.keep(8, null, error); }
        try { return (char) ((CallSite) k.get()).getTarget().invokeExact(s, i); }
        catch (Throwable excp) { throw CallSiteCell.pass(excp); }
    }

    /**
     * Slots 9, 16, 20, 24 and 28 share objectToStringType and turn a builder into its String.
     */
    private static String stringOf(Object b) {
        CallSiteCell k = CallSiteCell.cells.get(9);
        if (k == null) try { k = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null); } catch (LinkageError error) { k = CallSiteCell.keep(9, null, error); }
        try { return (String) ((CallSite) k.get()).getTarget().invokeExact(b); }
        catch (Throwable excp) { throw CallSiteCell.pass(excp); }
    }

    private static MethodType objectToStringType() {
        Class<?>[] ptypes = new Class<?>[] { Object.class };
        return MethodType.methodType(String.class, ptypes);
    }

    private static StringBuilder appendTextLast(Object b, Object o) {
        CallSiteCell k = CallSiteCell.cells.get(10);
        if (k == null) try { k = CallSiteCell.keep(10, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null); } catch (LinkageError error) { k = CallSiteCell.keep(10, null, error); }
        // The builder is passed as Object and returned as StringBuilder, matching appendType; the
        // result is what the next step in a chain appends to.
        try { return (StringBuilder) ((CallSite) k.get()).getTarget().invokeExact(b, o); }
        catch (Throwable excp) { throw CallSiteCell.pass(excp); }
    }

    private static MethodType appendType() {
        Class<?>[] ptypes = new Class<?>[] { Object.class, Object.class };
        return MethodType.methodType(StringBuilder.class, ptypes);
    }

    private static StringBuilder appendChar(Object b, char n) {
        CallSiteCell k = CallSiteCell.cells.get(11);
        if (k == null) try { k = CallSiteCell.keep(11, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendCharType(), ""), null); } catch (LinkageError error) { k = CallSiteCell.keep(11, null, error); }
        // The char is passed as a primitive, which matches appendCharType's char parameter
        // exactly.
        try { return (StringBuilder) ((CallSite) k.get()).getTarget().invokeExact(b, n); }
        catch (Throwable excp) { throw CallSiteCell.pass(excp); }
    }
    private static MethodType appendCharType() { Class<?>[] t = new Class<?>[] { Object.class, char.class }; return MethodType.methodType(StringBuilder.class, t); }

    private static StringBuilder appendTextFirst(Object b, Object o) {
        CallSiteCell k = CallSiteCell.cells.get(12);
        if (k == null) try { k = CallSiteCell.keep(12, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null); } catch (LinkageError error) { k = CallSiteCell.keep(12, null, error); }
        try { return (StringBuilder) ((CallSite) k.get()).getTarget().invokeExact(b, o); }
        catch (Throwable excp) { throw CallSiteCell.pass(excp); }
    }

    private static char unboxCharForDigit(Object o) {
        CallSiteCell k = CallSiteCell.cells.get(13);
        if (k == null) try { k = CallSiteCell.keep(13, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", unboxCharType(), ""), null); } catch (LinkageError error) { k = CallSiteCell.keep(13, null, error); }
        try { return (char) ((CallSite) k.get()).getTarget().invokeExact(o); }
        catch (Throwable excp) { throw CallSiteCell.pass(excp); }
    }

    private static char unboxCharForDigitDefault(Object o) {
        CallSiteCell k = CallSiteCell.cells.get(14);
        if (k == null) try { k = CallSiteCell.keep(14, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", unboxCharType(), ""), null); } catch (LinkageError error) { k = CallSiteCell.keep(14, null, error); }
        try { return (char) ((CallSite) k.get()).getTarget().invokeExact(o); }
        catch (Throwable excp) { throw CallSiteCell.pass(excp); }
    }

    private static char unboxCharForString(Object o) {
        CallSiteCell k = CallSiteCell.cells.get(15);
        if (k == null) try { k = CallSiteCell.keep(15, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", unboxCharType(), ""), null); } catch (LinkageError error) { k = CallSiteCell.keep(15, null, error); }
        try { return (char) ((CallSite) k.get()).getTarget().invokeExact(o); }
        catch (Throwable excp) { throw CallSiteCell.pass(excp); }
    }

    private static String toStringLow(Object s) {
        CallSiteCell k = CallSiteCell.cells.get(16);
        if (k == null) try { k = CallSiteCell.keep(16, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null); } catch (LinkageError error) { k = CallSiteCell.keep(16, null, error); }
        try { return (String) ((CallSite) k.get()).getTarget().invokeExact(s); }
        catch (Throwable excp) { throw CallSiteCell.pass(excp); }
    }

    private static StringBuilder appendHexLow(Object b, Object o) {
        CallSiteCell k = CallSiteCell.cells.get(17);
        if (k == null) try { k = CallSiteCell.keep(17, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null); } catch (LinkageError error) { k = CallSiteCell.keep(17, null, error); }
        try { return (StringBuilder) ((CallSite) k.get()).getTarget().invokeExact(b, o); }
        catch (Throwable excp) { throw CallSiteCell.pass(excp); }
    }

    private static StringBuilder appendLabelLow(Object b, Object o) {
        CallSiteCell k = CallSiteCell.cells.get(18);
        if (k == null) try { k = CallSiteCell.keep(18, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null); } catch (LinkageError error) { k = CallSiteCell.keep(18, null, error); }
        try { return (StringBuilder) ((CallSite) k.get()).getTarget().invokeExact(b, o); }
        catch (Throwable excp) { throw CallSiteCell.pass(excp); }
    }

    private static String hexLow(int i) {
        CallSiteCell k = CallSiteCell.cells.get(19);
        if (k == null) try { k = CallSiteCell.keep(19, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", intToStringType(), ""), null); } catch (LinkageError error) { k = CallSiteCell.keep(19, null, error); }
        // The int argument matches intToStringType; escapeChar passes its char here, widened to
        // int.
        try { return (String) ((CallSite) k.get()).getTarget().invokeExact(i); }
        catch (Throwable excp) { throw CallSiteCell.pass(excp); }
    }

    private static MethodType intToStringType() {
        Class<?>[] ptypes = new Class<?>[] { int.class };
        return MethodType.methodType(String.class, ptypes);
    }

    private static String toStringMid(Object s) {
        CallSiteCell k = CallSiteCell.cells.get(20);
        if (k == null) try { k = CallSiteCell.keep(20, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null); } catch (LinkageError error) { k = CallSiteCell.keep(20, null, error); }
        try { return (String) ((CallSite) k.get()).getTarget().invokeExact(s); }
        catch (Throwable excp) { throw CallSiteCell.pass(excp); }
    }

    private static StringBuilder appendHexMid(Object b, Object o) {
        CallSiteCell k = CallSiteCell.cells.get(21);
        if (k == null) try { k = CallSiteCell.keep(21, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null); } catch (LinkageError error) { k = CallSiteCell.keep(21, null, error); }
        try { return (StringBuilder) ((CallSite) k.get()).getTarget().invokeExact(b, o); }
        catch (Throwable excp) { throw CallSiteCell.pass(excp); }
    }

    private static StringBuilder appendLabelMid(Object b, Object o) {
        CallSiteCell k = CallSiteCell.cells.get(22);
        if (k == null) try { k = CallSiteCell.keep(22, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null); } catch (LinkageError error) { k = CallSiteCell.keep(22, null, error); }
        try { return (StringBuilder) ((CallSite) k.get()).getTarget().invokeExact(b, o); }
        catch (Throwable excp) { throw CallSiteCell.pass(excp); }
    }

    private static String hexMid(int i) {
        CallSiteCell k = CallSiteCell.cells.get(23);
        if (k == null) try { k = CallSiteCell.keep(23, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", intToStringType(), ""), null); } catch (LinkageError error) { k = CallSiteCell.keep(23, null, error); }
        try { return (String) ((CallSite) k.get()).getTarget().invokeExact(i); }
        catch (Throwable excp) { throw CallSiteCell.pass(excp); }
    }

    private static String toStringHigh(Object s) {
        CallSiteCell k = CallSiteCell.cells.get(24);
        if (k == null) try { k = CallSiteCell.keep(24, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null); } catch (LinkageError error) { k = CallSiteCell.keep(24, null, error); }
        try { return (String) ((CallSite) k.get()).getTarget().invokeExact(s); }
        catch (Throwable excp) { throw CallSiteCell.pass(excp); }
    }

    private static StringBuilder appendHexHigh(Object b, Object o) {
        CallSiteCell k = CallSiteCell.cells.get(25);
        if (k == null) try { k = CallSiteCell.keep(25, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null); } catch (LinkageError error) { k = CallSiteCell.keep(25, null, error); }
        try { return (StringBuilder) ((CallSite) k.get()).getTarget().invokeExact(b, o); }
        catch (Throwable excp) { throw CallSiteCell.pass(excp); }
    }

    private static StringBuilder appendLabelHigh(Object b, Object o) {
        CallSiteCell k = CallSiteCell.cells.get(26);
        if (k == null) try { k = CallSiteCell.keep(26, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null); } catch (LinkageError error) { k = CallSiteCell.keep(26, null, error); }
        try { return (StringBuilder) ((CallSite) k.get()).getTarget().invokeExact(b, o); }
        catch (Throwable excp) { throw CallSiteCell.pass(excp); }
    }

    private static String hexHigh(int i) {
        CallSiteCell k = CallSiteCell.cells.get(27);
        if (k == null) try { k = CallSiteCell.keep(27, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", intToStringType(), ""), null); } catch (LinkageError error) { k = CallSiteCell.keep(27, null, error); }
        try { return (String) ((CallSite) k.get()).getTarget().invokeExact(i); }
        catch (Throwable excp) { throw CallSiteCell.pass(excp); }
    }

    private static String toStringTop(Object s) {
        CallSiteCell k = CallSiteCell.cells.get(28);
        if (k == null) try { k = CallSiteCell.keep(28, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null); } catch (LinkageError error) { k = CallSiteCell.keep(28, null, error); }
        try { return (String) ((CallSite) k.get()).getTarget().invokeExact(s); }
        catch (Throwable excp) { throw CallSiteCell.pass(excp); }
    }

    private static StringBuilder appendHexTop(Object b, Object o) {
        CallSiteCell k = CallSiteCell.cells.get(29);
        if (k == null) try { k = CallSiteCell.keep(29, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null); } catch (LinkageError error) { k = CallSiteCell.keep(29, null, error); }
        try { return (StringBuilder) ((CallSite) k.get()).getTarget().invokeExact(b, o); }
        catch (Throwable excp) { throw CallSiteCell.pass(excp); }
    }

    private static StringBuilder appendLabelTop(Object b, Object o) {
        CallSiteCell k = CallSiteCell.cells.get(30);
        if (k == null) try { k = CallSiteCell.keep(30, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null); } catch (LinkageError error) { k = CallSiteCell.keep(30, null, error); }
        try { return (StringBuilder) ((CallSite) k.get()).getTarget().invokeExact(b, o); }
        catch (Throwable excp) { throw CallSiteCell.pass(excp); }
    }

    private static String hexTop(int i) {
        CallSiteCell k = CallSiteCell.cells.get(31);
        if (k == null) try { k = CallSiteCell.keep(31, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", intToStringType(), ""), null); } catch (LinkageError error) { k = CallSiteCell.keep(31, null, error); }
        // Slot 31 serves only values from 4096 up, the last branch of escapeChar.
        try { return (String) ((CallSite) k.get()).getTarget().invokeExact(i); }
        catch (Throwable excp) { throw CallSiteCell.pass(excp); }
    }

    private static char unboxCharForEscape(Object o) {
        CallSiteCell k = CallSiteCell.cells.get(32);
        if (k == null) try { k = CallSiteCell.keep(32, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", unboxCharType(), ""), null); } catch (LinkageError error) { k = CallSiteCell.keep(32, null, error); }
        try { return (char) ((CallSite) k.get()).getTarget().invokeExact(o); }
        catch (Throwable excp) { throw CallSiteCell.pass(excp); }
    }

    /* Lazily linked call sites, one cell per site; a linkage failure is kept and rethrown on every use. */
    private static final class CallSiteCell {

        /**
         * There are 33 slots and wrappers use indices 0 to 32, each owned by one method, so a new
         * wrapper needs a new index and a larger array.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(33);

        /**
         * Exactly one of value and error is meaningful: a linked call site or method handle, or
         * the error that get rethrows in its place.
         */
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int n, Object c, LinkageError f) {
            // compareAndSet keeps only the first cell stored in a slot, so threads that link at
            // the same time all end up using the winner's cell and the others' results are
            // dropped.
            cells.compareAndSet(n, null, new CallSiteCell(c, f));
            return cells.get(n);
        }

        Object get() {
           // The same stored error object is thrown each time, so a failed slot never tries to
           // link again.
           if (error != null) throw error;
           return value;
        }

        static Object site(MethodHandle mh, Object... args) {
            try {
                // The arguments are the lookup, name, requested type and data string, in
                // bootstrap's parameter order.
                Object result = mh.invokeWithArguments(args);
                if (!(result instanceof CallSite callSite)) throw new ClassCastException();
                // args[2] is the requested MethodType, so a site whose target type differs is
                // rejected here rather than failing later inside invokeExact.
                if (!callSite.getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                // Errors, including BootstrapMethodError from bootstrap, pass through unchanged,
                // while checked and runtime exceptions are wrapped.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle mh, Object... args) {
            try {
                // The handle must take at least two parameters, and the first must be a Lookup.
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The bootstrap result goes through an identity handle typed by args[2], which
                // checks that the value can be converted to that class.
                return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException t) {
            // A LinkageError cause is returned as is, so the most specific original error wins
            // over a built one.
            if (t.getCause() instanceof LinkageError) return (LinkageError) t.getCause();
            // The fallback is IncompatibleClassChangeError. Three exception types override it with
            // a closer match: IllegalAccessException becomes IllegalAccessError,
            // NoSuchMethodException becomes NoSuchMethodError and NoSuchFieldException becomes
            // NoSuchFieldError.
            LinkageError error = new IncompatibleClassChangeError(t.getMessage());
            if (t instanceof IllegalAccessException) error = new IllegalAccessError(t.getMessage());
            if (t instanceof NoSuchMethodException) error = new NoSuchMethodError(t.getMessage());
            if (t instanceof NoSuchFieldException) error = new NoSuchFieldError(t.getMessage());
            // The cause is the exception's own cause when present, and otherwise the reflective
            // exception itself.
            error.initCause(t.getCause() == null ? t : t.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The cast to T is erased, so any Throwable, checked or not, is rethrown unchanged.
            // The RuntimeException return type only lets callers write throw pass(t) so the
            // compiler sees the path end.
            throw (T) t;
        }
    }
}
