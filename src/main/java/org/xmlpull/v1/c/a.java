/*
 * Static helpers work on a parser of type a_2 and a serializer of type d_2. They check the current
 * or next event type against the values 2, 3 and 8, read attribute values, skip nested content by
 * counting depth, and write a single element. Message building and several string operations go
 * through private site$ methods. Each site$ method links a method handle once through the we
 * bootstrap, keeps the call site or the linkage error in a shared Linkage$ cell array, and then
 * invokes it exactly. Cell 1 holds the bootstrap handle from handle$0, and each other cell belongs
 * to one site$ method.
 */
package org.xmlpull.v1.c;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.xmlpull.v1.a_2;
import org.xmlpull.v1.b_2;
import org.xmlpull.v1.d_2;

public class a {
    /**
     * Public constant set once, when the class initialises, from the result of a$1.G.
     */
    public static final String a_3 = a$1.G("");

    /**
     * The private constructor keeps the class from being instantiated outside itself, so only its
     * static methods are used.
     */
    private a() {}

    public static String a(a_2 parser, String name) {
        // Passes an empty-string namespace rather than null, then returns getAttributeValue's
        // result unchanged.
        return parser.getAttributeValue("", name);
    }

    /**
     * Requires the current event to be 8 and returns parser.k()'s text up to, but not including,
     * its first space, tab, newline or carriage return. With none of these, the whole text comes
     * back. Example: if the first whitespace is at position 3, the result is site$10(text, 0, 3).
     */
    public static String a(a_2 parser) {
        int eventType;
        try {
            // This throw never runs. It exists so the catch of the checked type b_2 below
            // compiles, because Java rejects a catch for a checked exception that the try body
            // cannot throw.
            if (false) {
                throw (b_2) null;
            }
            eventType = parser.q();
        } catch (b_2 ex) {
            // A b_2 from reading the event type becomes an unchecked IllegalStateException.
            // site$3, site$2 and site$1 pass one StringBuffer along the pieces (an a$1.F value,
            // the exception, parser.g()), and site$0 turns it into the String message.
            throw new IllegalStateException(site$0(site$1(site$2(site$3(new StringBuffer(),
                    a$1.F("")),
                    ex), parser.g())));
        }
        // Any event other than 8 is rejected. The message indexes a_2.TYPES with the event value,
        // so that value must be a valid index of the array.
        if (eventType != 8) {
            throw new IllegalStateException(site$4(site$5(site$6(site$7(new StringBuffer(),
                    a$1.F("")),
                    a_2.TYPES[eventType]), parser.g())));
        }
        String text = parser.k();
        // site$8 bounds the scan and is called again on every pass; site$9 supplies the character
        // at pos, which a(char) classifies.
        for (int pos = 0; pos < site$8(text); pos++) {
            if (a(site$9(text, pos))) {
                return site$10(text, 0, pos);
            }
        }
        // Reached when no whitespace was found, including when the loop never ran, and the text is
        // returned as it is.
        return text;
    }

    /**
     * Makes the same event-8 check as a(parser), then returns the text from the first
     * non-whitespace character that follows an armed whitespace, or the empty string. Example: for
     * " a b", pos 0 sets startPos to 0, which is not above 0, so "a" at pos 1 is passed over. Pos
     * 2 then sets startPos to 2, and "b" at pos 3 returns site$21(text, 3).
     */
    public static String b(a_2 parser) {
        int eventType;
        try {
            if (false) {
                // Same never-taken throw as in a(parser), needed so the b_2 catch compiles.
                throw (b_2) null;
            }
            eventType = parser.q();
        } catch (b_2 ex) {
            throw new IllegalStateException(site$11(site$12(site$13(site$14(new StringBuffer(),
                    a$1.F("")),
                    ex), parser.g())));
        }
        if (eventType != 8) {
            throw new IllegalStateException(site$15(site$16(site$17(site$18(new StringBuffer(),
                    a$1.F("")),
                    a_2.TYPES[eventType]), parser.g())));
        }
        String text = parser.k();
        // -1 means no whitespace has been seen yet. Each whitespace position overwrites it, so it
        // always holds the latest one.
        int startPos = -1;
        for (int pos = 0; pos < site$19(text); pos++) {
            if (a(site$20(text, pos))) {
                startPos = pos;
            } else if (startPos > 0) {
                return site$21(text, pos);
            }
        }
        // Covers text with no armed whitespace followed by another character, such as text without
        // whitespace or text ending in whitespace.
        return "";
    }

    /**
     * Exactly four characters count as whitespace here: space, line feed, carriage return and tab.
     * Other Unicode spaces do not.
     */
    private static boolean a(char c) {
        return c == ' ' || c == '\n' || c == '\r' || c == '\t';
    }

    /**
     * Moves from event 2 to its matching event 3 by counting depth while reading events with
     * parser.u(). Event types other than 2 and 3 leave the depth unchanged.
     */
    public static void c(a_2 parser) throws IOException, b_2 {
        // Checked before counting, because the depth starts at 1 on the basis that the current
        // event is 2.
        parser.require(2, null, null);
        int level = 1;
        // Example: after the start, events 2, 3, 3 give depths 2, 1 and 0, and the loop stops
        // right after the third event with the parser left on it.
        while (level > 0) {
            int eventType = parser.u();
            if (eventType == 3) {
                --level;
            } else if (eventType == 2) {
                ++level;
            }
        }
    }

    /**
     * Advances with parser.t() and throws b_2, with parser.g() in the message, if the new event is
     * not 2. The advance happens even when the check then fails.
     */
    public static void d(a_2 parser) throws IOException,
            b_2 {
        if (parser.t() != 2) {
            throw new b_2(site$22(site$23(site$24(new StringBuffer(),
                    a$1.F("")),
                    parser.g())));
        }
    }

    /**
     * Advances one event first, then hands event 2, a null namespace and the given name to
     * parser.require.
     */
    public static void b(a_2 parser, String name)
            throws IOException, b_2 {
        parser.t();
        parser.require(2, null, name);
    }

    /**
     * Same as b(parser, name), but the namespace is passed on as well.
     */
    public static void a(a_2 parser, String namespace, String name) throws IOException,
            b_2 {
        parser.t();
        parser.require(2, namespace, name);
    }

    /**
     * Advances one event, then hands event 3 with the given namespace and name to parser.require.
     */
    public static void b(a_2 parser, String namespace, String name) throws IOException,
            b_2 {
        parser.t();
        parser.require(3, namespace, name);
    }

    /**
     * Rejects a null name before touching the parser, then checks event 2 with namespace and name
     * and returns parser.s(). Unlike the methods above, it does not advance first.
     */
    public static String c(a_2 parser, String namespace,
                                               String name) throws IOException, b_2 {
        if (name == null) {
            throw new b_2(a$1.F(""));
        }
        parser.require(2, namespace, name);
        return parser.s();
    }

    /**
     * Returns the attribute value for the namespace and name. When getAttributeValue gives null it
     * throws b_2 with the name in the message, so callers never receive null.
     */
    public static String d(a_2 parser, String namespace,
            String name) throws b_2 {
        String attr = parser.getAttributeValue(namespace, name);
        if (attr == null) {
            throw new b_2(site$25(site$26(site$27(site$28(new StringBuffer(),
                    a$1.F("")),
                    name),
                    a$1.F(""))));
        }
        return attr;
    }

    /**
     * Advances with parser.t() and fails with b_2, carrying parser.g(), unless the new event is 3.
     */
    public static void e(a_2 parser) throws IOException, b_2 {
        if (parser.t() != 3) {
            throw new b_2(site$29(site$30(site$31(new StringBuffer(),
                    a$1.F("")),
                    parser.g())));
        }
    }

    /**
     * Tests the parser without moving it. The event must equal parser.q(), and a null namespace or
     * name matches anything. Otherwise site$32 compares the namespace with parser.l() and site$33
     * compares the name with parser.m(). Because && short-circuits, an event mismatch skips both.
     * Example: a(p, 2, null, null) is true whenever the current event is 2.
     */
    public static boolean a(a_2 parser, int eventType,
            String namespace, String name) {
        return eventType == parser.q()
                && (namespace == null || site$32(namespace, parser.l()))
                && (name == null || site$33(name, parser.m()));
    }

    /**
     * Writes one element. serializer.b opens it with the namespace and name. Then either
     * serializer.attribute gets three a$1.G values when text is null, or serializer.d writes the
     * text. Finally serializer.c closes it with the same namespace and name.
     */
    public static void a(d_2 serializer,
            String namespace, String name, String text) throws b_2 {
        // Checked first so that nothing at all is written for a null name.
        if (name == null) {
            throw new b_2(a$1.G(""));
        }
        serializer.b(namespace, name);
        if (text == null) {
            serializer.attribute(
                    a$1.G(""),
                    a$1.G(""),
                    a$1.G("")
            );
        } else {
            serializer.d(text);
        }
        serializer.c(namespace, name);
    }

    // Bootstrap for the call sites below: the last argument holds the encoded owner class,
    // method name and descriptor, keyed by the characters of the name argument.
    private static Object we(MethodHandles.Lookup lookup, String name, MethodType type, String msg) {
        int index = 0;
        Object result = null;
        // done is set to 2 before any step that can throw, so the body runs once. A caught
        // exception's continue ends the loop and falls through to the BootstrapMethodError at the
        // end.
        int done = 0;
        Exception failure = null;
        while (done == 0) {
            MethodHandle handle;
            try {
                done = 2;
                int v0 = 0;
                int v1 = 0;
                int v2 = 0;
                int v3 = 0;
                // The key comes from the first eight characters of name, two per int, with the
                // odd-index character in the high 16 bits. A name shorter than eight characters
                // throws ArrayIndexOutOfBoundsException, which the catch sends down the error
                // path.
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                // Example: characters 0 and 1 of name form key[0] as nameChars[1] << 16 |
                // nameChars[0].
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                // msg is transformed in a fresh char array, in place. v0 to v3 are never reset
                // between blocks, so each block's values depend on every block before it.
                char[] chars = msg.toCharArray();
                int length = chars.length;
                for (int pos = 0; pos < length; pos++) {
                    // At the start of each block of eight characters, the accumulators are mixed
                    // for 48 rounds, 0 to 47. Each round adds shifted and xored copies of one
                    // accumulator into another, together with key[round % 4] + round. Int overflow
                    // wraps, as Java defines.
                    if (pos % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            v1 += v0 + (v0 << 6 ^ v0 >> 8) + (key[round % 4] + round);
                            v0 += v1 + (v1 << 6 ^ v1 >> 8) + (key[round % 4] + round);
                            v3 += v2 + (v2 << 6 ^ v2 >> 8) + (key[round % 4] + round);
                            v2 += v3 + (v3 << 6 ^ v3 >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Positions 0 and 4 of a block use the high 16 bits of v0, 1 and 5 the low
                    // bits of v1, 2 and 6 the high bits of v2, and 3 and 7 the low bits of v3,
                    // each xored into the character. The cast keeps 16 bits, and the default
                    // branch is unreachable because pos % 8 is never negative here.
                    switch (pos % 8) {
                        case 0:
                            chars[pos] = (char) (v0 >> 16 ^ chars[pos]);
                            break;
                        case 1:
                            chars[pos] = (char) (v1 ^ chars[pos]);
                            break;
                        case 2:
                            chars[pos] = (char) (v2 >> 16 ^ chars[pos]);
                            break;
                        case 3:
                            chars[pos] = (char) (v3 ^ chars[pos]);
                            break;
                        case 4:
                            chars[pos] = (char) (v0 >> 16 ^ chars[pos]);
                            break;
                        case 5:
                            chars[pos] = (char) (v1 ^ chars[pos]);
                            break;
                        case 6:
                            chars[pos] = (char) (v2 >> 16 ^ chars[pos]);
                            break;
                        case 7:
                            chars[pos] = (char) (v3 ^ chars[pos]);
                            break;
                        default:
                            break;
                    }
                }
                // In the transformed layout, chars[1] is the length of the owner class name that
                // starts at index 2. Example: with chars[1] = 5 the name fills indices 2 to 6, and
                // the method name's length sits at index 7.
                Class owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                // The value in chars[0] picks the lookup kind: the one case label resolves a
                // static method, and any other value a virtual one.
                switch (chars[0]) {
                    case '\u00b8':
                        // The method name starts at chars[1] + 3 with length chars[chars[1] + 2].
                        // The descriptor is all remaining characters and is parsed with the class
                        // loader of a, so its types must be visible there.
                        found = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), a.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), a.class.getClassLoader()));
                        break;
                }
                // asType adapts the handle to the call-site type, for example a String receiver
                // seen as Object. If no such conversion exists it throws, and the catch routes
                // that to the error path too.
                handle = found.asType(type);
            } catch (Exception thrown) {
                failure = thrown;
                continue;
            }
            // A ConstantCallSite's target never changes once it is linked.
            return new ConstantCallSite(handle);
        }
        Exception last = failure;
        throw new BootstrapMethodError();
    }

    // Each site$ method links its call site through we() on first use and caches it in Linkage$.
    private static String site$0(Object p0) {
        // Cell 0 is read first. A null value means no link attempt for this site has finished yet.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // Links with the bootstrap handle from handle$0 and the call-site type
                // (Object)String from type$1. Linkage$.site checks that the returned target has
                // exactly that type.
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                // The LinkageError is stored in the cell, so every later call rethrows the same
                // error instead of linking again.
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types here, Object in and String out, to equal the
            // target type exactly, and the cast supplies the String result type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            // Linkage$.pass rethrows whatever the target threw, checked exceptions included,
            // unwrapped. The throw keyword only satisfies the compiler.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Resolves a static method of class a with type$0's type, the same shape as we, and keeps it
     * in cell 1 so that all site$ methods share one handle.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(a.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is converted to the matching LinkageError by
                // Linkage$.failure before it is stored.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        // Throws the stored error if resolution failed; otherwise returns the handle.
        return (MethodHandle) linked.get();
    }

    /**
     * Parameters Lookup, String, MethodType and String with an Object result, matching we's
     * parameter list and return type.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (Object)String, used by site$0, site$4, site$11, site$15, site$22, site$25 and site$29, each
     * of which ends a message chain.
     */
    private static MethodType type$1() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2. In a(parser)'s catch it receives the buffer from site$2 together with parser.g().
     */
    private static StringBuffer site$1(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * (Object, Object)StringBuffer, shared by every site$ method that takes a buffer plus one
     * value and hands a buffer on.
     */
    private static MethodType type$2() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(StringBuffer.class, parameters);
    }

    /**
     * Cell 3. In a(parser)'s catch it receives the buffer from site$3 and the caught b_2.
     */
    private static StringBuffer site$2(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 4, the first step of a(parser)'s catch chain: it receives the new StringBuffer and an
     * a$1.F value.
     */
    private static StringBuffer site$3(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 5. It turns the buffer built by site$7, site$6 and site$5 into the message for
     * a(parser)'s wrong-event exception.
     */
    private static String site$4(Object p0) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 6. It adds parser.g() in a(parser)'s wrong-event chain.
     */
    private static StringBuffer site$5(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 7. It adds the a_2.TYPES entry for the event in a(parser)'s wrong-event chain.
     */
    private static StringBuffer site$6(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 8. It starts a(parser)'s wrong-event chain with the new buffer and an a$1.F value.
     */
    private static StringBuffer site$7(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 9, typed (Object)int by type$3. a(parser) uses its result as the exclusive upper bound
     * of the scan.
     */
    private static int site$8(Object p0) {
        Linkage$ linked = Linkage$.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage$.keep(9,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(9, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * (Object)int, used by site$8 and site$19.
     */
    private static MethodType type$3() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Cell 10. a(parser) calls it with the text and pos and classifies the returned char.
     */
    private static char site$9(Object p0, int p1) {
        Linkage$ linked = Linkage$.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage$.keep(10,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(10, null, error);
            }
        }
        try {
            return (char) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Object and int in, char out, used by site$9 and site$20.
     */
    private static MethodType type$4() {
        Class<?>[] parameters = {Object.class, int.class};
        return MethodType.methodType(char.class, parameters);
    }

    /**
     * Cell 11. a(parser) calls it with the text, 0 and the whitespace position, and its String
     * becomes that method's result.
     */
    private static String site$10(Object p0, int p1, int p2) {
        Linkage$ linked = Linkage$.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage$.keep(11,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1, p2);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * (Object, int, int)String, used only by site$10.
     */
    private static MethodType type$5() {
        Class<?>[] parameters = {Object.class, int.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 12. It ends b(parser)'s catch chain, which site$14, site$13 and site$12 build.
     */
    private static String site$11(Object p0) {
        Linkage$ linked = Linkage$.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage$.keep(12,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 13. It adds parser.g() in b(parser)'s catch chain.
     */
    private static StringBuffer site$12(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage$.keep(13,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(13, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 14. It adds the caught b_2 in b(parser)'s catch chain.
     */
    private static StringBuffer site$13(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage$.keep(14,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(14, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 15. It starts b(parser)'s catch chain with the new buffer and an a$1.F value.
     */
    private static StringBuffer site$14(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage$.keep(15,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(15, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 16. It produces the message for b(parser)'s wrong-event exception.
     */
    private static String site$15(Object p0) {
        Linkage$ linked = Linkage$.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage$.keep(16,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 17. It adds parser.g() in b(parser)'s wrong-event chain.
     */
    private static StringBuffer site$16(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage$.keep(17,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(17, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 18. It adds the a_2.TYPES entry in b(parser)'s wrong-event chain.
     */
    private static StringBuffer site$17(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage$.keep(18,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(18, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 19. It starts b(parser)'s wrong-event chain.
     */
    private static StringBuffer site$18(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage$.keep(19,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(19, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 20. Its result bounds b(parser)'s scan and is fetched again on every pass.
     */
    private static int site$19(Object p0) {
        Linkage$ linked = Linkage$.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage$.keep(20,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(20, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 21. b(parser) classifies the char it returns for each pos.
     */
    private static char site$20(Object p0, int p1) {
        Linkage$ linked = Linkage$.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage$.keep(21,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(21, null, error);
            }
        }
        try {
            return (char) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 22, typed (Object, int)String by type$6. b(parser) passes the text and the first
     * non-whitespace position after an armed whitespace.
     */
    private static String site$21(Object p0, int p1) {
        Linkage$ linked = Linkage$.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage$.keep(22,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Same parameters as type$4 but a String result, so the two types are not interchangeable
     * under invokeExact.
     */
    private static MethodType type$6() {
        Class<?>[] parameters = {Object.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 23. It produces the b_2 message of d(parser), built by site$24 and site$23.
     */
    private static String site$22(Object p0) {
        Linkage$ linked = Linkage$.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage$.keep(23,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 24. It adds parser.g() in d(parser)'s message chain.
     */
    private static StringBuffer site$23(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage$.keep(24,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(24, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 25. It starts d(parser)'s chain with the new buffer and an a$1.F value.
     */
    private static StringBuffer site$24(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage$.keep(25,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(25, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 26. It ends the missing-attribute message chain of d(parser, namespace, name).
     */
    private static String site$25(Object p0) {
        Linkage$ linked = Linkage$.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage$.keep(26,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 27. It adds the second a$1.F value in the missing-attribute chain.
     */
    private static StringBuffer site$26(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage$.keep(27,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(27, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 28. It adds the attribute name in the missing-attribute chain.
     */
    private static StringBuffer site$27(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage$.keep(28,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(28, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 29. It starts the missing-attribute chain with the new buffer and an a$1.F value.
     */
    private static StringBuffer site$28(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage$.keep(29,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(29, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 30. It produces the b_2 message of e(parser), built by site$31 and site$30.
     */
    private static String site$29(Object p0) {
        Linkage$ linked = Linkage$.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage$.keep(30,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 31. It adds parser.g() in e(parser)'s message chain.
     */
    private static StringBuffer site$30(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage$.keep(31,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(31, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 32. It starts e(parser)'s chain.
     */
    private static StringBuffer site$31(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage$.keep(32,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(32, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 33. It compares the given namespace with parser.l() in the match test, and its boolean
     * decides that clause.
     */
    private static boolean site$32(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage$.keep(33,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$7(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(33, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * (Object, Object)boolean, used by site$32 and site$33.
     */
    private static MethodType type$7() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Cell 34. It compares the given name with parser.m() in the match test.
     */
    private static boolean site$33(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage$.keep(34,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$7(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(34, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    // Holds the linked call site (or the linkage error) of each cell.
    private static final class Linkage$ {
        /**
         * There are 35 slots: 0 and 2 to 34 for the site$ methods, and 1 for the bootstrap handle.
         * A slot stays null until its first link attempt ends.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(35);
        /**
         * Each keep call passes either a value with a null error or a null value with an error, so
         * exactly one of the two is meaningful per entry.
         */
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores the entry only while the slot is still empty. When threads race,
         * the losing entry is dropped and every caller returns the stored one, so a cell never
         * changes after it is set.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call, so a failed link fails the same way each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments arrive in the order lookup, name, call-site type, encoded string, so
         * arguments[2] is the expected MethodType.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target type must equal the call-site type exactly, because every caller uses
                // invokeExact.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors, including LinkageError and BootstrapMethodError from we, pass through
                // unchanged. Any other Throwable is wrapped in BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup. It invokes the
         * bootstrap and passes the result through an identity handle on the class in arguments[2],
         * which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to a linkage error. A LinkageError cause is returned as it
         * is. Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException get
         * their matching errors, every other kind becomes IncompatibleClassChangeError, and the
         * message is kept.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the original cause if there is one; otherwise it is the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws any Throwable unwrapped by erasing its checked status through the unchecked cast
         * to T. The RuntimeException return type only lets callers write throw in front of the
         * call.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
