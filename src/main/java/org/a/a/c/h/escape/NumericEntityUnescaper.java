/*
 * Recognises a numeric character reference starting at a given index ("&#", then an optional x or
 * X, a run of chars from 0-9, a-f and A-F, then an optional ';'), writes the decoded char or char
 * pair to a Writer, and returns how many input chars it consumed, or 0 when it consumes nothing.
 * Each library call it needs goes through a private static helper: option-set building, option
 * lookup, number parsing, splitting a value into chars, and writing. On first use, each helper
 * links a CallSite into its own slot of a shared 12-slot array through the bootstrap method, then
 * calls the site's target with invokeExact. A filled slot keeps either the linked site or the
 * LinkageError from linking, so later calls reuse the site or rethrow the error. The constructor
 * builds the options set that hasOption reads during each translateAt call.
 */
package org.a.a.c.h.escape;

import java.io.Writer;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Translates XML numeric entities of the form {@code &#[xX]?\d+;} into the corresponding unicode character. This
 * Translator can be configured to enforce the trailing semicolon requirement, or to make it an optional part of the
 * entity.
 */
public class NumericEntityUnescaper extends CharSequenceTranslator {
    @Override
    public int translateAt(final CharSequence input, final int index, final Writer out) {
        final int seqEnd = input.length();
        // Uses -2 to ensure there is something after the &#
        if (input.charAt(index) == '&' && index < seqEnd - 2 && input.charAt(index + 1) == '#') {
            // start first points just past "&#" and later marks the first digit, so the digit
            // count is always end - start.
            int start = index + 2;
            boolean isHex = false;

            // This read is in range because of the index < seqEnd - 2 check above.
            final char firstChar = input.charAt(start);
            // An x or X marks a hex reference and is stepped over; isHex adds that one char back
            // into the consumed length at the end.
            if (firstChar == 'x' || firstChar == 'X') {
                start++;
                isHex = true;

                // Check there's more than just an x after the &#
                if (start == seqEnd) {
                    return 0;
                }
            }

            // The scan accepts the same sixteen digit chars in both bases and stops at the first
            // other char or at the end of input; the whole run is handed to one of the parse call
            // sites below.
            int end = start;
            // Note that this supports character codes without a ; on the end
            while (end < seqEnd && (input.charAt(end) >= '0' && input.charAt(end) <= '9'
                    || input.charAt(end) >= 'a' && input.charAt(end) <= 'f'
                    || input.charAt(end) >= 'A' && input.charAt(end) <= 'F')) {
                end++;
            }

            // The end != seqEnd test keeps charAt(end) in range when the digit run reaches the end
            // of input.
            final boolean semiNext = end != seqEnd && input.charAt(end) == ';';

            if (!semiNext) {
                // The options are consulted only when the ';' is missing: one returns 0, the other
                // throws, and with neither set the run is parsed anyway.
                if (this.hasOption(Listener.SEMICOLON_OPTIONAL)) {
                    return 0;
                } else if (this.hasOption(Listener.SEMICOLON_REQUIRED)) {
                    throw new IllegalArgumentException(StringDecoder.decrypt(""));
                }
            }

            int entityValue;
            // The digit text goes with radix 16 to call site 6 or with radix 10 to call site 7; a
            // NumberFormatException thrown from either makes the method consume nothing.
            try {
                if (isHex) {
                    entityValue = parseHex(input.subSequence(start, end).toString(), 16);
                } else {
                    entityValue = parseDecimal(input.subSequence(start, end).toString(), 10);
                }
            } catch (final NumberFormatException nfe) {
                return 0;
            }

            // A value above 0xFFFF does not fit in one char, so call site 8 turns it into a char
            // array whose first two elements are written in order through sites 9 and 10; smaller
            // values go through site 11 as a single int.
            if (entityValue > 0xFFFF) {
                final char[] chars = toChars(entityValue);
                writeHighSurrogate(out, chars[0]);
                writeLowSurrogate(out, chars[1]);
            } else {
                writeChar(out, entityValue);
            }

            // The consumed length is 2 for "&#", plus the digit run, plus 1 for the x and 1 for
            // the ';'. For "&#x41;", start is index + 3 and end is index + 5, giving 2 + 2 + 1 + 1
            // = 6, the whole reference; "&#65" with no ';' gives 2 + 2 = 4.
            return 2 + end - start + (isHex ? 1 : 0) + (semiNext ? 1 : 0);
        }
        // A position that doesn't start with "&#" followed by at least one more char consumes
        // nothing.
        return 0;
    }

    /** The set of options */
    private final EnumSet<Listener> options;

    /**
     * Creates the translator with the given options, or with {@link Listener#SEMICOLON_OPTIONAL} when none are given.
     *
     * @param options
     *            the set of options to apply. See {@link Listener}.
     */
    public NumericEntityUnescaper(final Listener... options) {
        // A non-empty varargs array goes through site 2 and then site 0. An empty one is replaced
        // by a one-element array holding SEMICOLON_OPTIONAL, which goes through sites 4 and 3, so
        // this constructor never builds the set from zero options.
        if (options.length > 0) {
            this.options = toEnumSet(toList(options));
        } else {
            this.options = toEnumSetDefault(
                    toListDefault(new Listener[] { Listener.SEMICOLON_OPTIONAL }));
        }
    }

    /**
     * Whether the passed in option is currently set.
     *
     * @param option
     *            the {@link Listener} to check
     * @return {@code true} if set
     */
    public boolean hasOption(final Listener option) {
        // A null set yields false without linking site 5; otherwise site 5 receives the set and
        // the option as plain Objects and returns the boolean.
        return options == null ? false
                : containsOption(options, option);
    }

    /**
     * Resolves a method described by the raw string and returns it as a ConstantCallSite adapted
     * to type; its parameters match the signature that bootstrapType builds. Any exception inside
     * the loop ends it, because done is already true, and then surfaces as a BootstrapMethodError
     * that carries no cause.
     */
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type,
            final String raw) {
        boolean done = false;
        Exception failure = null;
        while (!done) {
            try {
                done = true;
                char[] nameChars = name.toCharArray();
                // Each key packs two chars of name, the higher index in the upper 16 bits, so
                // keys[0] is name[1] << 16 | name[0]. A name shorter than eight chars throws
                // ArrayIndexOutOfBoundsException, which ends in the BootstrapMethodError below.
                int[] keys = { nameChars[1] << 16 | (int) nameChars[0],
                        nameChars[3] << 16 | (int) nameChars[2], nameChars[5] << 16 | (int) nameChars[4],
                        nameChars[7] << 16 | (int) nameChars[6] };
                // raw is copied into data and decoded in place, one char at a time.
                char[] data = raw.toCharArray();
                int length = data.length;
                int a = 0, b = 0, c = 0, d = 0;
                // At every eighth char (i = 0, 8, 16, ...) the four accumulators run 48 more
                // mixing rounds, each adding keys[round % 4] + round. The accumulators carry over
                // between blocks, so the slices used for char 8 depend on all 96 earlier rounds.
                for (int i = 0; i < length; ++i) {
                    if (i % 8 == 0)
                        for (int round = 0; round <= 47; ++round) {
                            b += a + ((a << 6) ^ (a >> 8)) + (keys[round % 4] + round);
                            a += b + ((b << 6) ^ (b >> 8)) + (keys[round % 4] + round);
                            d += c + ((c << 6) ^ (c >> 8)) + (keys[round % 4] + round);
                            c += d + ((d << 6) ^ (d >> 8)) + (keys[round % 4] + round);
                        }
                    // Each char is XORed with a 16-bit slice, cycling through a high, b low, c
                    // high and d low twice per block. The (char) cast keeps 16 bits, so a >> 16
                    // contributes bits 16 to 31 of a.
                    switch (i % 8) {
                        case 0:
                            data[i] ^= (char) (a >> 16);
                            break;
                        case 1:
                            data[i] ^= (char) (b);
                            break;
                        case 2:
                            data[i] ^= (char) (c >> 16);
                            break;
                        case 3:
                            data[i] ^= (char) (d);
                            break;
                        case 4:
                            data[i] ^= (char) (a >> 16);
                            break;
                        case 5:
                            data[i] ^= (char) (b);
                            break;
                        case 6:
                            data[i] ^= (char) (c >> 16);
                            break;
                        case 7:
                            data[i] ^= (char) (d);
                            break;
                    }
                }
                // decoded layout: kind, owner length, owner, name length, name, descriptor
                Class<?> owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle handle;
                // Kind 184 selects a static lookup and any other kind a virtual one; a virtual
                // handle takes the receiver as its first parameter, and the descriptor is resolved
                // with this class's loader.
                switch (data[0]) {
                    case 184:
                        handle = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                        data.length - (data[1] + data[data[1] + 2] + 3)),
                                        NumericEntityUnescaper.class.getClassLoader()));
                        break;
                    default:
                        handle = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                        data.length - (data[1] + data[data[1] + 2] + 3)),
                                        NumericEntityUnescaper.class.getClassLoader()));
                        break;
                }
                // asType adapts the handle to the requested type, such as Object parameters in
                // place of the owner's types, so helpers can pass Object arguments to invokeExact;
                // CallSiteCell.site then checks that the target type equals this type exactly.
                return new ConstantCallSite(handle.asType(type));
            } catch (Exception e) {
                failure = e;
            }
        }
        throw new BootstrapMethodError();
    }

    /**
     * Uses slot 0 with type (Object)EnumSet. On first use it links a site through bootstrapHandle
     * and keeps it; if linking fails it keeps the LinkageError instead, so every later call
     * rethrows that same error from get(). The EnumSet cast and the Object argument must match
     * typeToEnumSet exactly, or invokeExact throws WrongMethodTypeException.
     */
    private static EnumSet toEnumSet(final Object option) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null)
            try {
                cell = CallSiteCell.keep(
                        0,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", typeToEnumSet(), ""),
                        null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(0, null, e);
            }
        // Any Throwable from the target, checked ones included, leaves unwrapped through pass.
        try {
            return (EnumSet) ((CallSite) cell.get()).getTarget().invokeExact(option);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Looks up a static method of this class with the bootstrapType signature and caches the
     * handle in slot 1. A failed lookup is stored as a LinkageError that get() throws; the calling
     * helper's catch then stores the same error in its own slot too.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null)
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(NumericEntityUnescaper.class,
                        "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(1, null, e);
            }
        return (MethodHandle) cell.get();
    }

    /**
     * Builds (Lookup, String, MethodType, String)Object, the same shape as bootstrap's parameters
     * and return type.
     */
    private static MethodType bootstrapType() {
        Class<?>[] a = { MethodHandles.Lookup.class, String.class, MethodType.class,
                String.class };
        return MethodType.methodType(Object.class, a);
    }

    /**
     * Type shared by slots 0 and 3: one Object in, EnumSet out.
     */
    private static MethodType typeToEnumSet() {
        Class<?>[] a = { Object.class };
        return MethodType.methodType(EnumSet.class, a);
    }

    /**
     * Slot 2, type (Object[])List, following the same link-once pattern as toEnumSet; it receives
     * the constructor's options array.
     */
    private static List toList(final Object[] option) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null)
            try {
                cell = CallSiteCell.keep(
                        2,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", typeToList(), ""),
                        null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(2, null, e);
            }
        try {
            return (List) ((CallSite) cell.get()).getTarget().invokeExact(option);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Type shared by slots 2 and 4.
     */
    private static MethodType typeToList() {
        Class<?>[] a = { Object[].class };
        return MethodType.methodType(List.class, a);
    }

    /**
     * Slot 3 works like slot 0, but the constructor sends it the list built from the default
     * one-element array.
     */
    private static EnumSet toEnumSetDefault(final Object option) {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null)
            try {
                cell = CallSiteCell.keep(
                        3,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", typeToEnumSet(), ""),
                        null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(3, null, e);
            }
        try {
            return (EnumSet) ((CallSite) cell.get()).getTarget().invokeExact(option);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Slot 4 works like slot 2 and receives the default array holding SEMICOLON_OPTIONAL.
     */
    private static List toListDefault(final Object[] option) {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null)
            try {
                cell = CallSiteCell.keep(
                        4,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", typeToList(), ""),
                        null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(4, null, e);
            }
        try {
            return (List) ((CallSite) cell.get()).getTarget().invokeExact(option);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Slot 5, type (Object, Object)boolean: the options set first, then the option being asked
     * about.
     */
    private static boolean containsOption(final Object option, final Object option1) {
        CallSiteCell cell = CallSiteCell.cells.get(5);
        if (cell == null)
            try {
                cell = CallSiteCell.keep(
                        5,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", typeContains(), ""),
                        null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(5, null, e);
            }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(option, option1);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Two Objects in and a primitive boolean out, so the (boolean) cast in containsOption matches
     * invokeExact.
     */
    private static MethodType typeContains() {
        Class<?>[] a = { Object.class, Object.class };
        return MethodType.methodType(boolean.class, a);
    }

    /**
     * Slot 6 receives the digit text and the radix 16 from translateAt.
     */
    private static int parseHex(final Object option, final int option1) {
        CallSiteCell cell = CallSiteCell.cells.get(6);
        if (cell == null)
            try {
                cell = CallSiteCell.keep(
                        6,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", typeParseInt(), ""),
                        null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(6, null, e);
            }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(option, option1);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Type shared by slots 6 and 7: text as Object and radix as int, returning int.
     */
    private static MethodType typeParseInt() {
        Class<?>[] a = { Object.class, int.class };
        return MethodType.methodType(int.class, a);
    }

    /**
     * Slot 7 receives the digit text and the radix 10.
     */
    private static int parseDecimal(final Object option, final int option1) {
        CallSiteCell cell = CallSiteCell.cells.get(7);
        if (cell == null)
            try {
                cell = CallSiteCell.keep(
                        7,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", typeParseInt(), ""),
                        null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(7, null, e);
            }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(option, option1);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Slot 8, type (int)char[]; translateAt calls it only for values above 0xFFFF and reads
     * elements 0 and 1.
     */
    private static char[] toChars(final int option) {
        CallSiteCell cell = CallSiteCell.cells.get(8);
        if (cell == null)
            try {
                cell = CallSiteCell.keep(
                        8,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", typeToChars(), ""),
                        null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(8, null, e);
            }
        try {
            return (char[]) ((CallSite) cell.get()).getTarget().invokeExact(option);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * One int in, char array out.
     */
    private static MethodType typeToChars() {
        Class<?>[] a = { int.class };
        return MethodType.methodType(char[].class, a);
    }

    /**
     * Slot 9 writes element 0 of the pair; the Writer travels as Object and the char is widened to
     * int.
     */
    private static void writeHighSurrogate(final Object option, final int option1) {
        CallSiteCell cell = CallSiteCell.cells.get(9);
        if (cell == null)
            try {
                cell = CallSiteCell.keep(
                        9,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", typeWrite(), ""),
                        null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(9, null, e);
            }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(option, option1);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Type shared by slots 9, 10 and 11: target as Object, value as int, no result.
     */
    private static MethodType typeWrite() {
        Class<?>[] a = { Object.class, int.class };
        return MethodType.methodType(void.class, a);
    }

    /**
     * Slot 10 writes element 1 of the pair, always after slot 9 has written element 0.
     */
    private static void writeLowSurrogate(final Object option, final int option1) {
        CallSiteCell cell = CallSiteCell.cells.get(10);
        if (cell == null)
            try {
                cell = CallSiteCell.keep(
                        10,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", typeWrite(), ""),
                        null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(10, null, e);
            }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(option, option1);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Slot 11 writes a value of at most 0xFFFF as one int.
     */
    private static void writeChar(final Object option, final int option1) {
        CallSiteCell cell = CallSiteCell.cells.get(11);
        if (cell == null)
            try {
                cell = CallSiteCell.keep(
                        11,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", typeWrite(), ""),
                        null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(11, null, e);
            }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(option, option1);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    // Thread-safe cell holder for linkage results.
    private static final class CallSiteCell {
        /**
         * One slot per helper, indices 0 to 11, each filled at most once through keep.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(
                12);

        /**
         * Holds the linked CallSite, or the bootstrap MethodHandle for slot 1, when linking
         * succeeded.
         */
        final Object value;

        /**
         * Non-null when linking failed; get() then throws it in place of returning value.
         */
        final LinkageError error;

        CallSiteCell(final Object v, final LinkageError e) {
            value = v;
            error = e;
        }

        /**
         * compareAndSet writes only into an empty slot, so when two threads link at once the first
         * cell stored wins, both callers return it, and the other result is dropped.
         */
        static CallSiteCell keep(final int index, final Object val, final LinkageError e) {
            cells.compareAndSet(index, null, new CallSiteCell(val, e));
            return cells.get(index);
        }

        /**
         * Throws the same stored LinkageError instance on every call.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * args arrive as (lookup, name, type, raw), so args[2] is the requested MethodType. The
         * result must be a CallSite whose target has exactly that type; a mismatch becomes a
         * BootstrapMethodError, which is a LinkageError and so is kept by the calling helper's
         * catch, while Errors pass through as thrown.
         */
        static Object site(final MethodHandle handle, final Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                // Without this equality check, a target of another type would only fail later,
                // inside invokeExact.
                if (!((CallSite) result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle handle, final Object... args) {
            try {
                if (handle.type().parameterCount() < 2
                        || handle.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Prefers a LinkageError cause when the exception has one. Otherwise it chooses
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by exception type, falling
         * back to IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError l = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                l = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                l = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                l = new NoSuchFieldError(e.getMessage());
            // The original cause is chained when present; otherwise the reflective exception
            // itself is chained.
            l.initCause(e.getCause() == null ? e : e.getCause());
            return l;
        }

        /**
         * The unchecked cast to T lets any Throwable, checked or not, be thrown without wrapping
         * or a throws clause. The method never returns, so the callers' throw keyword only
         * satisfies the compiler.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }
}
