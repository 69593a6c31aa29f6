/*
 * Builds a case-insensitive map from strings in rows obtained for a locale to TimeZone objects. It
 * joins those strings into zonePattern, which print appends, and parse resolves zone text into a
 * Calendar. The constructor fills zonesByName first and then derives zonePattern from its keys, so
 * both are fixed once an instance exists. parse chooses among three paths: an offset path for text
 * starting with '+' or '-', a prefix path through zoneById, and a map lookup for all other text.
 * Each library call goes through a private static helper that links a ConstantCallSite once
 * through bootstrap and caches it, or its linkage error, in one LinkageCell slot shared by all
 * instances.
 */
package org.ralrazo.format;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

class TimeZoneParser extends PrinterParser {
    /**
     * Built once in the constructor from the map keys, so it always matches zonesByName; print
     * writes it unchanged.
     */
    private final String zonePattern;
    /**
     * Ordered by String.CASE_INSENSITIVE_ORDER, so lookups in parse ignore case and two names
     * differing only in case share one entry.
     */
    private final SortedMap<String, TimeZone> zonesByName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Rows are read by position: column 0 yields the TimeZone, columns 1 and 2 are always mapped
     * to it, and columns 3 and 4 only when usesDst returns true for that zone. Rows whose column 0
     * matches the string from FormatStrings.decode are skipped before any zone is built from them.
     */
    TimeZoneParser(Locale locale) {
        for (String[] zoneStrings : zoneStrings(dateFormatSymbols(locale))) {
            if (equalsText(zoneStrings[0], FormatStrings.decode(""))) {
                continue;
            }
            TimeZone timeZone = zoneFromRow(zoneStrings[0]);
            // containsKey uses the comparator, so a name already added in any case keeps its first
            // zone; if rows A then B both list a name, that name resolves to A's zone.
            if (!zonesByName.containsKey(zoneStrings[1])) {
                zonesByName.put(zoneStrings[1], timeZone);
            }
            if (!zonesByName.containsKey(zoneStrings[2])) {
                zonesByName.put(zoneStrings[2], timeZone);
            }
            // Columns 3 and 4 are read only inside this branch, so rows for zones where usesDst is
            // false are never indexed past column 2.
            if (usesDst(timeZone)) {
                if (!zonesByName.containsKey(zoneStrings[3])) {
                    zonesByName.put(zoneStrings[3], timeZone);
                }
                if (!zonesByName.containsKey(zoneStrings[4])) {
                    zonesByName.put(zoneStrings[4], timeZone);
                }
            }
        }

        // The pattern is the prefix followed by each key, escaped and then followed by '|', in the
        // map's case-insensitive sorted order. With keys "b" and "A" that the escape step leaves
        // unchanged, this gives prefix + "A|b|" before the last character is rewritten.
        StringBuilder builder = new StringBuilder();
        appendPrefix(builder, FormatStrings.decode(""));
        // appendEscaped returns the builder, and appendChar appends the separator to that returned
        // builder; false is passed as the escape flag for every key.
        zonesByName.keySet().forEach(t -> appendChar(appendEscaped(builder, t, false), '|'));
        // Replace the final '|' character with ')'
        setCharAt(builder, length(builder) - 1, ')');
        // Converted once here; each later print call reuses this string rather than rebuilding it.
        zonePattern = toText(builder);
    }

    @Override
    boolean print(DateParser2 parser, StringBuilder buffer) {
        appendZonePattern(buffer, zonePattern);
        return true;
    }

    @Override
    void parse(DateParser2 parser, Calendar calendar, String text) {
        TimeZone timeZone;
        // Each helper reads index 0 through its own cached call site; the branch is taken only
        // when that character is neither '+' nor '-'.
        if (firstChar(text, 0) != '+' && firstSignChar(text, 0) != '-') {
            // This check runs before the map lookup, so text with this prefix is never looked up
            // in zonesByName, even if a stored name starts the same way.
            if (startsWith(text, FormatStrings.decode(""))) {
                timeZone = zoneById(text);
            } else {
                // TreeMap.get uses the case-insensitive comparator, so an all-lowercase spelling
                // of a stored name finds the same zone.
                timeZone = zonesByName.get(text);
                if (timeZone == null) {
                    // The message is built on a fresh builder by appendZoneId and then
                    // appendSuffix, so the rejected text comes before the suffix.
                    throw new IllegalArgumentException(errorMessage(appendSuffix(appendZoneId(new StringBuilder(), text), FormatStrings.decode(""))));
                }
            }
        } else {
            // Read from the inside out: a fresh builder gets the decoded prefix and then the full
            // text, sign included; the result becomes a string that zoneFromOffset resolves.
            timeZone = zoneFromOffset(offsetId(appendOffset(appendOffsetPrefix(new StringBuilder(), FormatStrings.decode("")), text)));
        }
        setTimeZone(calendar, timeZone);
    }

    // Decodes the target class, member name and descriptor from data, keyed by the call-site name
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String data) {
        try {
            // The first eight characters of name become four 32-bit key words, two characters
            // each, with the odd-indexed one in the high half. For example, 0x0041 at index 0 and
            // 0x0042 at index 1 give key[0] = 0x00420041. A shorter name throws here and ends as
            // BootstrapMethodError.
            int[] key = new int[4];
            char[] nameChars = name.toCharArray();
            key[0] = nameChars[1] << 16 | nameChars[0];
            key[1] = nameChars[3] << 16 | nameChars[2];
            key[2] = nameChars[5] << 16 | nameChars[4];
            key[3] = nameChars[7] << 16 | nameChars[6];
            // All four state words start at zero on every call, so the same name and data always
            // decode to the same characters.
            int stateA = 0;
            int stateB = 0;
            int stateC = 0;
            int stateD = 0;
            char[] chars = data.toCharArray();
            int length = chars.length;
            for (int index = 0; index < length; index++) {
                // State is mixed only at the start of each block of eight characters and carries
                // over between blocks, so the second block uses states advanced by 96 rounds in
                // total rather than a fresh 48.
                if (index % 8 == 0) {
                    for (int round = 0; round <= 47; round++) {
                        // Each round adds a shifted mix of one word, plus key[round % 4] + round,
                        // to its partner, cycling through all four key words twelve times; int
                        // addition wraps on overflow.
                        stateB += stateA + ((stateA << 6) ^ (stateA >> 8)) + (key[round % 4] + round);
                        stateA += stateB + ((stateB << 6) ^ (stateB >> 8)) + (key[round % 4] + round);
                        stateD += stateC + ((stateC << 6) ^ (stateC >> 8)) + (key[round % 4] + round);
                        stateC += stateD + ((stateD << 6) ^ (stateD >> 8)) + (key[round % 4] + round);
                    }
                }
                // Compound ^= on a char keeps only the low 16 bits of the int. Positions 0, 2, 4
                // and 6 therefore use the high halves of stateA and stateC, and positions 1, 3, 5
                // and 7 use the low halves of stateB and stateD.
                switch (index % 8) {
                    case 0:
                        chars[index] ^= (stateA >> 16);
                        break;
                    case 1:
                        chars[index] ^= (stateB);
                        break;
                    case 2:
                        chars[index] ^= (stateC >> 16);
                        break;
                    case 3:
                        chars[index] ^= (stateD);
                        break;
                    case 4:
                        chars[index] ^= (stateA >> 16);
                        break;
                    case 5:
                        chars[index] ^= (stateB);
                        break;
                    case 6:
                        chars[index] ^= (stateC >> 16);
                        break;
                    case 7:
                        chars[index] ^= (stateD);
                        break;
                }
            }
            // In the decoded layout, chars[0] selects the lookup kind, chars[1] is the length of
            // the owner class name, and that name starts at index 2.
            Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
            MethodHandle handle;
            // For an owner name of length 5, chars[7] holds the member name length m, the name
            // spans indices 8 to 7+m, and the descriptor runs from 8+m to the end. A value of 184
            // selects findStatic; any other value selects findVirtual, whose handle takes the
            // receiver first.
            switch (chars[0]) {
                case 184:
                    // Class names in the descriptor are resolved with this class's loader, the
                    // same loader that defines TimeZoneParser.
                    handle = lookup.findStatic(owner, new String(chars,chars[1]+3,chars[chars[1]+2]),MethodType.fromMethodDescriptorString(new String(chars,chars[1]+chars[chars[1]+2]+3,chars.length-(chars[1]+chars[chars[1]+2]+3)),TimeZoneParser.class.getClassLoader()));
                    break;
                default:
                    handle = lookup.findVirtual(owner, new String(chars,chars[1]+3,chars[chars[1]+2]),MethodType.fromMethodDescriptorString(new String(chars,chars[1]+chars[chars[1]+2]+3,chars.length-(chars[1]+chars[chars[1]+2]+3)),TimeZoneParser.class.getClassLoader()));
            }
            // asType converts the exact handle to the call site's declared type, for example
            // casting Object parameters to the real receiver and argument types. A conversion that
            // cannot be made throws WrongMethodTypeException, which is caught below.
            MethodHandle adapted = handle.asType(type);
            // A ConstantCallSite never changes its target, so LinkageCell can keep it for the life
            // of the class.
            return new ConstantCallSite(adapted);
        } catch (Exception ex) {
            // Any failure in decoding, class loading, lookup or adaptation surfaces as the same
            // BootstrapMethodError, with no cause attached.
            throw new BootstrapMethodError();
        }
    }

    private static String[][] zoneStrings(Object symbols) {
        // The first caller to find slot 0 empty links it, and store keeps whichever cell was
        // published first, so racing threads all invoke the same site. A LinkageError raised
        // during linking is cached too, so every later call rethrows it instead of retrying.
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                // The values after the handle reach bootstrap as lookup, name, type and data, in
                // that order; link checks the site against the third one.
                linked = LinkageCell.store(0, LinkageCell.link(bootstrapHandle(),MethodHandles.lookup(),"",zoneStringsType(),""),null);
            } catch (LinkageError le) {
                linked = LinkageCell.store(0, null, le);
            }
        }
        try {
            // invokeExact needs the String[][] cast so the call matches zoneStringsType exactly,
            // which link has already checked against the target.
            return (String[][]) ((CallSite)linked.get()).getTarget().invokeExact(symbols);
        } catch (Throwable ex) {
            // Whatever the target throws, checked or not, propagates unwrapped.
            throw LinkageCell.rethrow(ex);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches a handle to a static method of this class with bootstrapType, found
        // through this class's own lookup so a private method is reachable. Reflective failures
        // become the matching LinkageError through failure and are cached like any other linking
        // error.
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.store(1, MethodHandles.lookup().findStatic(TimeZoneParser.class, "", bootstrapType()),null);
            } catch (ReflectiveOperationException roe) {
                linked = LinkageCell.store(1, null, LinkageCell.failure(roe));
            } catch (LinkageError le) {
                linked = LinkageCell.store(1, null, le);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        // Mirrors bootstrap's parameter list exactly: lookup, name, type and data, returning
        // Object; findStatic fails on any mismatch.
        Class<?>[] paramTypes = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
        return MethodType.methodType(Object.class, paramTypes);
    }

    private static MethodType zoneStringsType() {
        // Parameters are declared as Object, so the site's type does not depend on the target's
        // real receiver class; bootstrap bridges the gap with asType.
        Class<?>[] paramTypes = { Object.class };
        return MethodType.methodType(String[][].class, paramTypes);
    }

    private static DateFormatSymbols dateFormatSymbols(Object locale) {
        // Uses the same lazy link-and-cache scheme as zoneStrings, in slot 2, with the result cast
        // to DateFormatSymbols.
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.store(2, LinkageCell.link(bootstrapHandle(),MethodHandles.lookup(),"",dateFormatSymbolsType(),""),null);
            } catch (LinkageError le) {
                linked = LinkageCell.store(2, null, le);
            }
        }
        try {
            return (DateFormatSymbols) ((CallSite)linked.get()).getTarget().invokeExact(locale);
        } catch (Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    private static MethodType dateFormatSymbolsType() {
        Class<?>[] paramTypes = { Object.class };
        return MethodType.methodType(DateFormatSymbols.class, paramTypes);
    }

    private static boolean equalsText(Object text, Object other) {
        // Slot 3 shares pairBooleanType with startsWith, but each helper has its own slot and
        // therefore its own decoded target.
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.store(3, LinkageCell.link(bootstrapHandle(),MethodHandles.lookup(),"",pairBooleanType(),""),null);
            } catch (LinkageError le) {
                linked = LinkageCell.store(3, null, le);
            }
        }
        try {
            return (boolean) ((CallSite)linked.get()).getTarget().invokeExact(text, other);
        } catch (Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    private static MethodType pairBooleanType() {
        Class<?>[] paramTypes = { Object.class, Object.class };
        return MethodType.methodType(boolean.class, paramTypes);
    }

    private static TimeZone zoneFromRow(Object id) {
        // Slot 4; zoneById and zoneFromOffset use the same zoneType but their own slots, 16 and
        // 20.
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.store(4, LinkageCell.link(bootstrapHandle(),MethodHandles.lookup(),"",zoneType(),""),null);
            } catch (LinkageError le) {
                linked = LinkageCell.store(4, null, le);
            }
        }
        try {
            return (TimeZone) ((CallSite)linked.get()).getTarget().invokeExact(id);
        } catch (Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    private static MethodType zoneType() {
        Class<?>[] paramTypes = { Object.class };
        return MethodType.methodType(TimeZone.class, paramTypes);
    }

    private static boolean usesDst(Object zone) {
        // Slot 5; its result decides whether the constructor maps columns 3 and 4.
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.store(5, LinkageCell.link(bootstrapHandle(),MethodHandles.lookup(),"",usesDstType(),""),null);
            } catch (LinkageError le) {
                linked = LinkageCell.store(5, null, le);
            }
        }
        try {
            return (boolean) ((CallSite)linked.get()).getTarget().invokeExact(zone);
        } catch (Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    private static MethodType usesDstType() {
        Class<?>[] paramTypes = { Object.class };
        return MethodType.methodType(boolean.class, paramTypes);
    }

    private static StringBuilder appendPrefix(Object builder, Object text) {
        // Slot 6; appendType is shared with five other append helpers, each linked in its own
        // slot.
        LinkageCell linked = LinkageCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCell.store(6, LinkageCell.link(bootstrapHandle(),MethodHandles.lookup(),"",appendType(),""),null);
            } catch (LinkageError le) {
                linked = LinkageCell.store(6, null, le);
            }
        }
        try {
            return (StringBuilder) ((CallSite)linked.get()).getTarget().invokeExact(builder, text);
        } catch (Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    private static MethodType appendType() {
        Class<?>[] paramTypes = { Object.class, Object.class };
        return MethodType.methodType(StringBuilder.class, paramTypes);
    }

    private static StringBuilder appendChar(Object builder, char ch) {
        // Slot 7; the char parameter stays primitive in appendCharType, so invokeExact needs no
        // boxing.
        LinkageCell linked = LinkageCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkageCell.store(7, LinkageCell.link(bootstrapHandle(),MethodHandles.lookup(),"",appendCharType(),""),null);
            } catch (LinkageError le) {
                linked = LinkageCell.store(7, null, le);
            }
        }
        try {
            return (StringBuilder) ((CallSite)linked.get()).getTarget().invokeExact(builder, ch);
        } catch (Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    private static MethodType appendCharType() {
        Class<?>[] paramTypes = { Object.class, char.class };
        return MethodType.methodType(StringBuilder.class, paramTypes);
    }

    private static StringBuilder appendEscaped(Object builder, Object text, boolean flag) {
        // Slot 8; the boolean travels as a primitive, matching appendEscapedType exactly.
        LinkageCell linked = LinkageCell.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkageCell.store(8, LinkageCell.link(bootstrapHandle(),MethodHandles.lookup(),"",appendEscapedType(),""),null);
            } catch (LinkageError le) {
                linked = LinkageCell.store(8, null, le);
            }
        }
        try {
            return (StringBuilder) ((CallSite)linked.get()).getTarget().invokeExact(builder, text, flag);
        } catch (Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    private static MethodType appendEscapedType() {
        Class<?>[] paramTypes = { Object.class, Object.class, boolean.class };
        return MethodType.methodType(StringBuilder.class, paramTypes);
    }

    private static void setCharAt(Object builder, int index, char ch) {
        // Slot 9; the site type returns void, so invokeExact is called as a statement with no
        // cast.
        LinkageCell linked = LinkageCell.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkageCell.store(9, LinkageCell.link(bootstrapHandle(),MethodHandles.lookup(),"",setCharAtType(),""),null);
            } catch (LinkageError le) {
                linked = LinkageCell.store(9, null, le);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(builder, index, ch);
        } catch (Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    private static MethodType setCharAtType() {
        Class<?>[] paramTypes = { Object.class, int.class, char.class };
        return MethodType.methodType(void.class, paramTypes);
    }

    private static int length(Object builder) {
        // Slot 10; invokeExact yields the primitive int directly, cast to int to match lengthType.
        LinkageCell linked = LinkageCell.cells.get(10);
        if (linked == null) {
            try {
                linked = LinkageCell.store(10, LinkageCell.link(bootstrapHandle(),MethodHandles.lookup(),"",lengthType(),""),null);
            } catch (LinkageError le) {
                linked = LinkageCell.store(10, null, le);
            }
        }
        try {
            return (int) ((CallSite)linked.get()).getTarget().invokeExact(builder);
        } catch (Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    private static MethodType lengthType() {
        Class<?>[] paramTypes = { Object.class };
        return MethodType.methodType(int.class, paramTypes);
    }

    private static String toText(Object builder) {
        // Slot 11; used once, in the constructor, to freeze zonePattern.
        LinkageCell linked = LinkageCell.cells.get(11);
        if (linked == null) {
            try {
                linked = LinkageCell.store(11, LinkageCell.link(bootstrapHandle(),MethodHandles.lookup(),"",toStringType(),""),null);
            } catch (LinkageError le) {
                linked = LinkageCell.store(11, null, le);
            }
        }
        try {
            return (String) ((CallSite)linked.get()).getTarget().invokeExact(builder);
        } catch (Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    private static MethodType toStringType() {
        Class<?>[] paramTypes = { Object.class };
        return MethodType.methodType(String.class, paramTypes);
    }

    private static StringBuilder appendZonePattern(Object builder, Object pattern) {
        // Slot 12; print's only work, linked separately from appendPrefix even though both use
        // appendType.
        LinkageCell linked = LinkageCell.cells.get(12);
        if (linked == null) {
            try {
                linked = LinkageCell.store(12, LinkageCell.link(bootstrapHandle(),MethodHandles.lookup(),"",appendType(),""),null);
            } catch (LinkageError le) {
                linked = LinkageCell.store(12, null, le);
            }
        }
        try {
            return (StringBuilder) ((CallSite)linked.get()).getTarget().invokeExact(builder, pattern);
        } catch (Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    private static char firstChar(Object text, int index) {
        // Slot 13; the caller always passes index 0.
        LinkageCell linked = LinkageCell.cells.get(13);
        if (linked == null) {
            try {
                linked = LinkageCell.store(13, LinkageCell.link(bootstrapHandle(),MethodHandles.lookup(),"",charAtType(),""),null);
            } catch (LinkageError le) {
                linked = LinkageCell.store(13, null, le);
            }
        }
        try {
            return (char) ((CallSite)linked.get()).getTarget().invokeExact(text, index);
        } catch (Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    private static MethodType charAtType() {
        Class<?>[] paramTypes = { Object.class, int.class };
        return MethodType.methodType(char.class, paramTypes);
    }

    private static char firstSignChar(Object text, int index) {
        // Slot 14; a separate site from firstChar, so the '+' and '-' checks each resolve their
        // own target.
        LinkageCell linked = LinkageCell.cells.get(14);
        if (linked == null) {
            try {
                linked = LinkageCell.store(14, LinkageCell.link(bootstrapHandle(),MethodHandles.lookup(),"",charAtType(),""),null);
            } catch (LinkageError le) {
                linked = LinkageCell.store(14, null, le);
            }
        }
        try {
            return (char) ((CallSite)linked.get()).getTarget().invokeExact(text, index);
        } catch (Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    private static boolean startsWith(Object text, Object prefix) {
        // Slot 15; its result sends unsigned text to zoneById instead of the map.
        LinkageCell linked = LinkageCell.cells.get(15);
        if (linked == null) {
            try {
                linked = LinkageCell.store(15, LinkageCell.link(bootstrapHandle(),MethodHandles.lookup(),"",pairBooleanType(),""),null);
            } catch (LinkageError le) {
                linked = LinkageCell.store(15, null, le);
            }
        }
        try {
            return (boolean) ((CallSite)linked.get()).getTarget().invokeExact(text, prefix);
        } catch (Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    private static TimeZone zoneById(Object id) {
        // Slot 16; receives the unmodified input text.
        LinkageCell linked = LinkageCell.cells.get(16);
        if (linked == null) {
            try {
                linked = LinkageCell.store(16, LinkageCell.link(bootstrapHandle(),MethodHandles.lookup(),"",zoneType(),""),null);
            } catch (LinkageError le) {
                linked = LinkageCell.store(16, null, le);
            }
        }
        try {
            return (TimeZone) ((CallSite)linked.get()).getTarget().invokeExact(id);
        } catch (Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    private static String errorMessage(Object builder) {
        // Slot 17; produces the message string for the IllegalArgumentException in parse.
        LinkageCell linked = LinkageCell.cells.get(17);
        if (linked == null) {
            try {
                linked = LinkageCell.store(17, LinkageCell.link(bootstrapHandle(),MethodHandles.lookup(),"",toStringType(),""),null);
            } catch (LinkageError le) {
                linked = LinkageCell.store(17, null, le);
            }
        }
        try {
            return (String) ((CallSite)linked.get()).getTarget().invokeExact(builder);
        } catch (Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    private static StringBuilder appendSuffix(Object builder, Object text) {
        // Slot 18; appends after the rejected text in the error message.
        LinkageCell linked = LinkageCell.cells.get(18);
        if (linked == null) {
            try {
                linked = LinkageCell.store(18, LinkageCell.link(bootstrapHandle(),MethodHandles.lookup(),"",appendType(),""),null);
            } catch (LinkageError le) {
                linked = LinkageCell.store(18, null, le);
            }
        }
        try {
            return (StringBuilder) ((CallSite)linked.get()).getTarget().invokeExact(builder, text);
        } catch (Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    private static StringBuilder appendZoneId(Object builder, Object text) {
        // Slot 19; receives the fresh builder first, then the rejected text.
        LinkageCell linked = LinkageCell.cells.get(19);
        if (linked == null) {
            try {
                linked = LinkageCell.store(19, LinkageCell.link(bootstrapHandle(),MethodHandles.lookup(),"",appendType(),""),null);
            } catch (LinkageError le) {
                linked = LinkageCell.store(19, null, le);
            }
        }
        try {
            return (StringBuilder) ((CallSite)linked.get()).getTarget().invokeExact(builder, text);
        } catch (Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    private static TimeZone zoneFromOffset(Object id) {
        // Slot 20; receives the string built from the decoded prefix and the signed text.
        LinkageCell linked = LinkageCell.cells.get(20);
        if (linked == null) {
            try {
                linked = LinkageCell.store(20, LinkageCell.link(bootstrapHandle(),MethodHandles.lookup(),"",zoneType(),""),null);
            } catch (LinkageError le) {
                linked = LinkageCell.store(20, null, le);
            }
        }
        try {
            return (TimeZone) ((CallSite)linked.get()).getTarget().invokeExact(id);
        } catch (Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    private static String offsetId(Object builder) {
        // Slot 21; turns the offset builder into the string that zoneFromOffset takes.
        LinkageCell linked = LinkageCell.cells.get(21);
        if (linked == null) {
            try {
                linked = LinkageCell.store(21, LinkageCell.link(bootstrapHandle(),MethodHandles.lookup(),"",toStringType(),""),null);
            } catch (LinkageError le) {
                linked = LinkageCell.store(21, null, le);
            }
        }
        try {
            return (String) ((CallSite)linked.get()).getTarget().invokeExact(builder);
        } catch (Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    private static StringBuilder appendOffset(Object builder, Object text) {
        // Slot 22; appends the whole input text, sign included, after the prefix.
        LinkageCell linked = LinkageCell.cells.get(22);
        if (linked == null) {
            try {
                linked = LinkageCell.store(22, LinkageCell.link(bootstrapHandle(),MethodHandles.lookup(),"",appendType(),""),null);
            } catch (LinkageError le) {
                linked = LinkageCell.store(22, null, le);
            }
        }
        try {
            return (StringBuilder) ((CallSite)linked.get()).getTarget().invokeExact(builder, text);
        } catch (Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    private static StringBuilder appendOffsetPrefix(Object builder, Object text) {
        // Slot 23; writes the decoded prefix into the fresh builder before the offset text.
        LinkageCell linked = LinkageCell.cells.get(23);
        if (linked == null) {
            try {
                linked = LinkageCell.store(23, LinkageCell.link(bootstrapHandle(),MethodHandles.lookup(),"",appendType(),""),null);
            } catch (LinkageError le) {
                linked = LinkageCell.store(23, null, le);
            }
        }
        try {
            return (StringBuilder) ((CallSite)linked.get()).getTarget().invokeExact(builder, text);
        } catch (Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    private static void setTimeZone(Object calendar, Object zone) {
        // Slot 24; the last step of parse and the only one that changes the calendar.
        LinkageCell linked = LinkageCell.cells.get(24);
        if (linked == null) {
            try {
                linked = LinkageCell.store(24, LinkageCell.link(bootstrapHandle(),MethodHandles.lookup(),"",setTimeZoneType(),""),null);
            } catch (LinkageError le) {
                linked = LinkageCell.store(24, null, le);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(calendar, zone);
        } catch (Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    private static MethodType setTimeZoneType() {
        Class<?>[] paramTypes = { Object.class, Object.class };
        return MethodType.methodType(void.class, paramTypes);
    }

    // Caches each linked call site, or the error raised while linking it
    private static final class LinkageCell {
        /**
         * There are 25 slots, indices 0 to 24, one per helper above; a null slot means that helper
         * has not linked yet.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(25);
        /**
         * Cells created in this class hold either a value or an error, never both.
         */
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell store(int index, Object value, LinkageError error) {
            // compareAndSet succeeds only on an empty slot, so the first cell stored wins. A later
            // store returns that earlier cell, even when it holds an error and the caller had a
            // value.
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        Object get() {
            // Rethrows the cached error on every call, so a link that failed once fails the same
            // way for the rest of the class's life.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object link(MethodHandle fac, Object... args) {
            try {
                // args holds lookup, name, type and data, so args[2] is the requested MethodType.
                // Checking the target against it ensures each helper's invokeExact matches. Errors
                // pass through unchanged; anything else is wrapped with its cause.
                Object result = fac.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle fac, Object... args) {
            try {
                if (fac.type().parameterCount() < 2 || fac.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(fac.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError nested as the cause is returned as is. Otherwise the exception kind
            // picks the subclass: IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
            // IncompatibleClassChangeError for any other kind.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError n = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                n = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                n = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                n = new NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the nested cause when present, else the reflective
            // exception itself.
            n.initCause(cause.getCause() == null ? cause : cause.getCause());
            return n;
        }

        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            // T is inferred as RuntimeException at each call, so checked throwables escape without
            // being declared; the RuntimeException return type lets callers write throw.
            throw (T) t;
        }
    }

    private static final int ZERO = 0;
    private static final int ONE = 1;
    private static final int TWO = 2;
    private static final int THREE = 3;
    private static final int FOUR = 4;
}
