/*
 * Decides for each code point whether it falls inside or outside an inclusive pair of bounds. If
 * the code point must be escaped, it builds text from a prefix plus hex(codePoint) and passes that
 * text, with the writer, to one of five write helpers chosen by the code point's size. Every
 * helper goes through a call site that is linked lazily. On first use it asks CallSiteLinkage for
 * its slot, links once by running the bootstrap method, and then invokes the site's target
 * exactly. The bootstrap decodes an owner class, member name and descriptor and resolves a static
 * or virtual method handle. Linked sites and linking errors are both cached per slot, so later
 * calls reuse the site or rethrow the same error.
 */
package org.a.a.c.h.escape;

import java.io.Writer;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Escapes code points chosen by a range test. Subclasses can set the range through the protected
 * constructor and change the form used above U+FFFF by overriding escapeSequence.
 */
public class RangeEscaper extends CharEscaper {
    /**
     * Inclusive lower end of the range tested in escape.
     */
    private final int lowerBound;
    /**
     * Inclusive upper end of the range tested in escape.
     */
    private final int upperBound;
    /**
     * True means code points inside [lowerBound, upperBound] are escaped; false means those
     * outside it are.
     */
    private final boolean withinRange;

    /**
     * The range 0 to Integer.MAX_VALUE with withinRange true covers every non-negative code point,
     * so each one reaches the escaping branches and negatives are passed over.
     */
    public RangeEscaper() {
        this(0, Integer.MAX_VALUE, true);
    }

    protected RangeEscaper(int lowerBound, int upperBound, boolean withinRange) {
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.withinRange = withinRange;
    }

    /**
     * Escapes only code points below codePoint: escapeBelow(32) gives escapeOutside(32,
     * Integer.MAX_VALUE), so 31 and negatives are escaped while 32 and 65 pass through.
     */
    public static RangeEscaper escapeBelow(int codePoint) {
        return escapeOutside(codePoint, 2147483647);
    }

    /**
     * Escapes only code points above codePoint: escapeAbove(127) gives escapeOutside(0, 127), so
     * 128 is escaped and 127 is not.
     */
    public static RangeEscaper escapeAbove(int codePoint) {
        return escapeOutside(0, codePoint);
    }

    /**
     * Both bounds are inclusive, so a code point equal to either bound is left alone.
     */
    public static RangeEscaper escapeOutside(int lowerBound, int upperBound) {
        return new RangeEscaper(lowerBound, upperBound, false);
    }

    /**
     * Both bounds are inclusive: escapeWithin(0, 31) escapes 0 and 31 but not 32.
     */
    public static RangeEscaper escapeWithin(int lowerBound, int upperBound) {
        return new RangeEscaper(lowerBound, upperBound, true);
    }

    /**
     * Returns false without calling any helper when the range test leaves the code point alone;
     * otherwise runs one escape chain and returns true. The chain is picked by magnitude, and each
     * chain uses its own cached helper slots.
     */
    @Override
    public boolean escape(int codePoint, Writer writer) {
        // The two tests mirror each other. With withinRange true, a code point outside the bounds
        // is passed over; with it false, one inside the bounds is, so escapeOutside(32, MAX)
        // returns false for 65.
        if (this.withinRange) {
            if (codePoint < this.lowerBound || codePoint > this.upperBound) {
                return false;
            }
        } else if (codePoint >= this.lowerBound && codePoint <= this.upperBound) {
            return false;
        }

        // Supplementary code points, above U+FFFF, are the only ones routed through
        // escapeSequence, so a subclass override changes this case alone.
        if (codePoint > '\uffff') {

            writeBig(writer, this.escapeSequence(codePoint));

        } else if (codePoint > 4095) {
            // Covers 4096 to 65535, e.g. 0x1234 = 4660. The nesting fixes the order: prefix step
            // on a new builder, then the hex step, then conversion to a String, then the write
            // helper with the writer.
            writeMedium(writer, toText(appendHex(appendPrefix(new StringBuilder(), StringDecoder.decrypt("")), hex(codePoint))));
        } else if (codePoint > 255) {
            // Covers 256 to 4095, e.g. 300, and runs the same prefix, hex, text and write order
            // through slots 6 to 9.
            writeSmall(writer, toTextSmall(appendHexSmall(appendPrefixSmall(new StringBuilder(), StringDecoder.decrypt("")), hex(codePoint))));
        } else if (codePoint > 15) {
            // Covers 16 to 255, e.g. 0x41 = 65, and uses slots 10 to 13.
            writeShort(writer, toTextShort(appendHexShort(appendPrefixShort(new StringBuilder(), StringDecoder.decrypt("")), hex(codePoint))));
        } else {
            // Covers 0 to 15, plus any negative code point the range test lets through, such as -1
            // under escapeBelow(32).
            writeTiny(writer, toTextTiny(appendHexTiny(appendPrefixTiny(new StringBuilder(), StringDecoder.decrypt("")), hex(codePoint))));
        }

        // Reached only after the chosen write helper returned without throwing.
        return true;
    }

    /**
     * Builds the text for a supplementary code point through slots 18 to 20. Unlike the other
     * branches it returns the String instead of writing it, leaving the write to escape.
     */
    protected String escapeSequence(int codePoint) {

        return toTextDefault(appendHexDefault(appendPrefixDefault(new StringBuilder(), StringDecoder.decrypt("")), hex(codePoint)));

    }

    // Bootstrap for the call sites below: the name supplies the key that decodes the
    // owner class, member name and descriptor packed into the last argument.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        // Set to 2 on entry, so a caught exception ends the loop after one attempt and falls
        // through to the BootstrapMethodError below.
        int state = 0;
        while (state == 0) {
            MethodHandle target;
            try {
                state = 2;
                int s0 = 0;
                int s1 = 0;
                int s2 = 0;
                int s3 = 0;
                // The key is packed from the first eight chars of name, two chars per int with the
                // odd-indexed char in the high half. A shorter name throws inside the try and so
                // ends in BootstrapMethodError.
                int[] key = new int[4];
                char[] keyChars = name.toCharArray();
                key[0] = keyChars[1] << 16 | keyChars[0];
                key[1] = keyChars[3] << 16 | keyChars[2];
                key[2] = keyChars[5] << 16 | keyChars[4];
                key[3] = keyChars[7] << 16 | keyChars[6];
                // Decodes in place: at every eighth position the four state words are mixed again,
                // and each char is XORed with one of them.
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                for (int i = 0; i < length; i++) {
                    // Refreshes the state at positions 0, 8, 16 and so on. The words carry their
                    // values from block to block, so each block depends on every earlier one.
                    if (i % 8 == 0) {
                        // Runs 48 rounds, cycling through the four key words with the round number
                        // added each time.
                        for (int round = 0; round <= 47; round++) {
                            s1 += s0 + (s0 << 6 ^ s0 >> 8) + (key[round % 4] + round);
                            s0 += s1 + (s1 << 6 ^ s1 >> 8) + (key[round % 4] + round);
                            s3 += s2 + (s2 << 6 ^ s2 >> 8) + (key[round % 4] + round);
                            s2 += s3 + (s3 << 6 ^ s3 >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Positions 0 and 4 use the high half of s0 and positions 2 and 6 the high
                    // half of s2. Positions 1, 3, 5 and 7 use s1 or s3, where the char cast keeps
                    // only the low 16 bits.
                    switch (i % 8) {
                        case 0:
                            chars[i] = (char) (s0 >> 16 ^ chars[i]);
                            break;
                        case 1:
                            chars[i] = (char) (s1 ^ chars[i]);
                            break;
                        case 2:
                            chars[i] = (char) (s2 >> 16 ^ chars[i]);
                            break;
                        case 3:
                            chars[i] = (char) (s3 ^ chars[i]);
                            break;
                        case 4:
                            chars[i] = (char) (s0 >> 16 ^ chars[i]);
                            break;
                        case 5:
                            chars[i] = (char) (s1 ^ chars[i]);
                            break;
                        case 6:
                            chars[i] = (char) (s2 >> 16 ^ chars[i]);
                            break;
                        case 7:
                            chars[i] = (char) (s3 ^ chars[i]);
                            break;
                    }
                }
                // Decoded layout: chars[0] is a kind tag and chars[1] the length of the owner
                // class name, which starts at index 2. Next come the member name length at
                // chars[1] + 2, the member name, and the descriptor filling the rest. With
                // chars[1] = 5 and a member name length of 3, the member name spans 8 to 10 and
                // the descriptor starts at 11.
                Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                // The tag selects a static lookup; any other tag resolves a virtual method, whose
                // handle takes the receiver as its first argument.
                switch (chars[0]) {
                    case '\u00b8': /* invokestatic opcode */
                        found = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), RangeEscaper.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), RangeEscaper.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the call site's type, for example (Object,
                // Object)void, by adding casts. A handle that cannot be adapted throws and is
                // caught below.
                target = found.asType(type);
            } catch (Exception e) {
                continue;
            }
            // A constant call site never changes its target, so the linking cost is paid once per
            // slot.
            return new ConstantCallSite(target);
        }
        // Every failure in decoding, class loading, lookup or adaptation ends here, and the cause
        // is not kept.
        throw new BootstrapMethodError();
    }

    /**
     * Slot 0 passes the writer and the supplementary escape text to its linked target, whose type
     * must be voidType.
     */
    private static void writeBig(Object writer, Object text) {

        // A null slot means no link attempt has finished yet. Two threads may both link, but keep
        // stores only the first result.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // Runs the bootstrap with a lookup of this class, the name, voidType and the
                // encoded argument. site rejects a target whose type is not exactly voidType.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(RangeEscaper.bootstrapHandle(), MethodHandles.lookup(), "", RangeEscaper.voidType(), ""), null);
            } catch (LinkageError error) {
                // A failed link is cached, so each later call rethrows this same error without
                // trying again.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        // get rethrows a cached error. Any throwable from the target is rethrown unchanged through
        // pass, so checked exceptions can leave escape undeclared.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(writer, text);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }

    }

    /**
     * Slot 1 holds the handle of the bootstrap method that every other slot's link step uses; it
     * is resolved once and reused.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                // Looks up a static method on this class whose signature matches bootstrapType.
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(RangeEscaper.class, "", RangeEscaper.bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError, so they
                // can be cached and rethrown like link errors.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        // Throws the cached error if resolution failed, so every helper that needs to link fails
        // the same way.
        return (MethodHandle) linked.get();
    }

    /**
     * Builds (Lookup, String, MethodType, String)Object, the shape of bootstrap above.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Builds (Object, Object)void, the call type shared by the five write helpers.
     */
    private static MethodType voidType() {
        Class<?>[] parameters = {Object.class, Object.class};

        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 2 passes the writer and the 4096 to 65535 escape text to its target, following the same
     * link, cache and rethrow pattern as writeBig.
     */
    private static void writeMedium(Object writer, Object text) {

        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(RangeEscaper.bootstrapHandle(), MethodHandles.lookup(), "", RangeEscaper.voidType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(writer, text);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 3 turns the medium builder into a String. Its type is stringType, and invokeExact needs
     * the String cast to match that return type.
     */
    private static String toText(Object builder) {

        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(RangeEscaper.bootstrapHandle(), MethodHandles.lookup(), "", RangeEscaper.stringType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(builder);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Builds (Object)String, the type of every toText helper.
     */
    private static MethodType stringType() {
        Class<?>[] parameters = {Object.class};

        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 4 passes the medium builder and hex(codePoint) to its target and returns the
     * StringBuilder it yields for the next step.
     */
    private static StringBuilder appendHex(Object builder, Object value) {

        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(RangeEscaper.bootstrapHandle(), MethodHandles.lookup(), "", RangeEscaper.builderType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }

    }

    /**
     * Builds (Object, Object)StringBuilder, the type shared by all the append helpers.
     */
    private static MethodType builderType() {
        Class<?>[] parameters = {Object.class, Object.class};

        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Slot 5 opens the medium chain; the builder it returns is the one appendHex receives.
     */
    private static StringBuilder appendPrefix(Object builder, Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(RangeEscaper.bootstrapHandle(), MethodHandles.lookup(), "", RangeEscaper.builderType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }

    }

    /**
     * Slot 6 is the write step for 256 to 4095.
     */
    private static void writeSmall(Object writer, Object text) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(RangeEscaper.bootstrapHandle(), MethodHandles.lookup(), "", RangeEscaper.voidType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(writer, text);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 7 produces the String for the 256 to 4095 chain.
     */
    private static String toTextSmall(Object builder) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(RangeEscaper.bootstrapHandle(), MethodHandles.lookup(), "", RangeEscaper.stringType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(builder);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 8 is the hex step for the 256 to 4095 chain.
     */
    private static StringBuilder appendHexSmall(Object builder, Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(RangeEscaper.bootstrapHandle(), MethodHandles.lookup(), "", RangeEscaper.builderType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 9 is the prefix step that opens the 256 to 4095 chain.
     */
    private static StringBuilder appendPrefixSmall(Object builder, Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(RangeEscaper.bootstrapHandle(), MethodHandles.lookup(), "", RangeEscaper.builderType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slots 10 to 13 serve the 16 to 255 branch; this one is its write step.
     */
    private static void writeShort(Object writer, Object text) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(RangeEscaper.bootstrapHandle(), MethodHandles.lookup(), "", RangeEscaper.voidType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(writer, text);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 11 produces the String for the 16 to 255 chain.
     */
    private static String toTextShort(Object builder) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(RangeEscaper.bootstrapHandle(), MethodHandles.lookup(), "", RangeEscaper.stringType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get())
                    .getTarget().invokeExact(builder);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 12 is the hex step for the 16 to 255 chain.
     */
    private static StringBuilder appendHexShort(Object builder, Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(RangeEscaper.bootstrapHandle(), MethodHandles.lookup(), "", RangeEscaper.builderType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 13 is the first step of the 16 to 255 chain.
     */
    private static StringBuilder appendPrefixShort(Object builder, Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(RangeEscaper.bootstrapHandle(), MethodHandles.lookup(), "", RangeEscaper.builderType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get())
                    .getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slots 14 to 17 serve code points up to 15 and any negatives let through; this one is their
     * write step.
     */
    private static void writeTiny(Object writer, Object text) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(RangeEscaper.bootstrapHandle(), MethodHandles.lookup(), "", RangeEscaper.voidType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            ((CallSite) linked.get())
                    .getTarget().invokeExact(writer, text);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 15 produces the String for the smallest code points.
     */
    private static String toTextTiny(Object builder) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(RangeEscaper.bootstrapHandle(), MethodHandles.lookup(), "", RangeEscaper.stringType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get())
                    .getTarget().invokeExact(builder);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 16 is the hex step for the smallest code points.
     */
    private static StringBuilder appendHexTiny(Object builder, Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(RangeEscaper.bootstrapHandle(), MethodHandles.lookup(), "", RangeEscaper.builderType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 17 opens the chain for the smallest code points.
     */
    private static StringBuilder appendPrefixTiny(Object builder, Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(RangeEscaper.bootstrapHandle(), MethodHandles.lookup(), "", RangeEscaper.builderType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get())
                    .getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slots 18 to 20 feed escapeSequence; this one returns the finished String to it.
     */
    private static String toTextDefault(Object builder) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(RangeEscaper.bootstrapHandle(), MethodHandles.lookup(), "", RangeEscaper.stringType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(builder);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 19 is the hex step of escapeSequence.
     */
    private static StringBuilder appendHexDefault(Object builder, Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(RangeEscaper.bootstrapHandle(), MethodHandles.lookup(), "", RangeEscaper.builderType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(19, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 20 is the first step of escapeSequence.
     */
    private static StringBuilder appendPrefixDefault(Object builder, Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(20, CallSiteLinkage.site(RangeEscaper.bootstrapHandle(), MethodHandles.lookup(), "", RangeEscaper.builderType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(20, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Holds one cached outcome per slot: either a linked value or the error from trying to link
     * it. The calls shown never store both.
     */
    private static final class CallSiteLinkage {
        /**
         * Has 21 slots, indices 0 to 20: slot 1 holds the bootstrap handle and each other slot
         * belongs to one helper. An index outside that range throws.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(21);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object v, LinkageError e) {
            this.value = v;
            this.error = e;
        }

        /**
         * compareAndSet fills only an empty slot, so the first finished attempt wins and every
         * caller gets that stored outcome, even if its own attempt differed.
         */
        static CallSiteLinkage keep(int i, Object v, LinkageError e) {
            cells.compareAndSet(i, null, new CallSiteLinkage(v, e));
            return (CallSiteLinkage) cells.get(i);
        }

        /**
         * A stored error is thrown again on every call, so a slot that failed once keeps failing.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Runs the bootstrap with args, where args[2] is the expected MethodType. The result is
         * accepted only if it is a CallSite whose target type equals that type exactly.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error error) {
                // Errors pass through unchanged, so a LinkageError reaches the keep calls. Other
                // throwables are wrapped in BootstrapMethodError, which is itself a LinkageError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts only a bootstrap with at least two parameters whose first parameter is Lookup.
         * It invokes that bootstrap and passes the result through an identity handle for the class
         * in args[2], which checks the result against that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns an existing LinkageError cause as is. Otherwise it picks the error type by
         * exception kind, falling back to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException oops) {
            if (oops.getCause() instanceof LinkageError) {
                return (LinkageError) oops.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(oops.getMessage());
                if (oops instanceof IllegalAccessException) {
                    error = new IllegalAccessError(oops.getMessage());
                }

                if (oops instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(oops.getMessage());
                }

                if (oops instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(oops.getMessage());
                }

                // Sets the cause to the original cause when there is one, else to the exception
                // itself, so the reflective detail stays on the chain.
                error.initCause(oops.getCause() == null ? oops : oops.getCause());
                return (LinkageError) error;
            }
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The unchecked cast to a type variable is erased, so the throwable is thrown as it
            // is. The method never returns, and its RuntimeException return type lets callers
            // write throw pass(t).
            throw (T) t;
        }
    }
}
