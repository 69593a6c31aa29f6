/*
 * Turns a java.util.logging record into one line of text and also forwards that text to two other
 * targets. format collects three things in a single StringBuilder: a tag chosen by comparing a
 * Level taken from the record with INFO, SEVERE and WARNING, then decoded separators, then two
 * Strings taken from the record. It passes the text on to a two-argument void target, and to
 * ImageFrame.dashboard when a boolean check on ChipCache.title succeeds, then returns it followed
 * by a decoded suffix. Every helper call goes through a call site that is linked on first use by
 * bootstrap and cached in a numbered slot of CallSiteLinker.cells.
 */
package com.galletec.imageviewer;

import com.galletec.nxt.cache.ChipCache;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

class LogFormatter extends Formatter {
    final Main app;

    LogFormatter(Main app) {
        this.app = app;
    }

    @Override
    public String format(LogRecord record) {
        // builder is read three times after this (toText, toText2, toText3), and nothing appends
        // to it after the chained call, so all three readings see the same contents.
        final StringBuilder builder = new StringBuilder();
        // At most one branch runs, so a Level other than the three checked adds no tag. Each
        // comparison uses its own helper and slot (0, 3 and 5), so the Level source can be invoked
        // up to three times for one record.
        if(getLevel(record) == Level.INFO) {
            append(builder, StringCrypt.decode(""));
        } else if(getRecordLevel(record) == Level.SEVERE) {
            append2(builder, StringCrypt.decode(""));
        } else if(getLevelOfRecord(record) == Level.WARNING) {
            append3(builder, StringCrypt.decode(""));
        }

        // Nested calls run innermost first: append7 adds a decoded string, append6 adds
        // getLoggerName's result, append5 adds another decoded string, and append4 adds
        // getMessage's result. Each appendN returns the StringBuilder its target gives back, which
        // becomes the receiver of the next call.
        append4(append5(append6(append7(builder, StringCrypt.decode("")), getLoggerName(record)), StringCrypt.decode("")),
                getMessage(record));

        // Java evaluates arguments left to right, so the record-derived String is obtained before
        // builder's text is read.
        addMessage(getSourceName(record), toText(builder));
        // The dashboard only receives the line when the boolean target, given ChipCache.title and
        // a decoded string, returns true.
        if(equalsText(ChipCache.title, StringCrypt.decode(""))) {
            addLine(ImageFrame.dashboard, toText2(builder));
        }

        // The return value is built in a fresh StringBuilder, so builder itself is not changed. It
        // holds builder's text plus a decoded suffix, and finish turns it into the String that is
        // returned.
        return finish(append8(append9(new StringBuilder(), toText3(builder)), StringCrypt.decode("")));
    }

    // Decrypts the call-site descriptor in info with a key stream seeded from name, then resolves the target method.
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type, String info) {
        // attempted becomes true at the start of the try, so the body runs only once. After an
        // exception, continue re-tests the condition and leaves the loop, and a
        // BootstrapMethodError with no cause is thrown.
        boolean attempted = false;
        while (!attempted) {
            MethodHandle target;
            try {
                attempted = true;
                int state0 = 0;
                int state1 = 0;
                int state2 = 0;
                int state3 = 0;
                int[] key = new int[4];
                char[] xorChars = name.toCharArray();
                // Each key word packs two chars, the odd index in the high 16 bits. For chars 'a'
                // (97) and 'b' (98) at indices 0 and 1: 98 << 16 | 97 = 6422528 + 97 = 6422625.
                // This needs name to be at least eight chars long.
                key[0] = xorChars[1] << 16 | xorChars[0];
                key[1] = xorChars[3] << 16 | xorChars[2];
                key[2] = xorChars[5] << 16 | xorChars[4];
                key[3] = xorChars[7] << 16 | xorChars[6];
                char[] charArray = info.toCharArray();
                // info is decrypted in place in blocks of eight chars. The four state words carry
                // over from block to block, so the keystream depends on every earlier block.
                for (int i = 0, length = charArray.length; i < length; ++i) {
                    if (i % 8 == 0) {
                        // Before each block, 48 mixing rounds run with v from 0 to 47, cycling
                        // through the key words as key[v % 4] + v. Pairs (state0, state1) and
                        // (state2, state3) update each other, and int overflow wraps silently.
                        for (int v = 0; v <= 47; ++v) {
                            state1 += (state0 + (state0 << 6 ^ state0 >> 8) + (key[v % 4] + v));
                            state0 += (state1 + (state1 << 6 ^ state1 >> 8) + (key[v % 4] + v));
                            state3 += (state2 + (state2 << 6 ^ state2 >> 8) + (key[v % 4] + v));
                            state2 += (state3 + (state3 << 6 ^ state3 >> 8) + (key[v % 4] + v));
                        }
                    }
                    // The compound ^= on a char keeps only the low 16 bits. Positions 0, 4, 2 and
                    // 6 therefore use the upper half of state0 or state2, while positions 1, 5, 3
                    // and 7 use the lower half of state1 or state3.
                    switch (i % 8) {
                        case 0: {
                            charArray[i] ^= state0 >> 16;
                            break;
                        }
                        case 1: {
                            charArray[i] ^= state1;
                            break;
                        }
                        case 2: {
                            charArray[i] ^= state2 >> 16;
                            break;
                        }
                        case 3: {
                            charArray[i] ^= state3;
                            break;
                        }
                        case 4: {
                            charArray[i] ^= state0 >> 16;
                            break;
                        }
                        case 5: {
                            charArray[i] ^= state1;
                            break;
                        }
                        case 6: {
                            charArray[i] ^= state2 >> 16;
                            break;
                        }
                        case 7: {
                            charArray[i] ^= state3;
                        }
                    }
                }
                // Layout of the decrypted text: charArray[1] holds the class-name length n, and
                // the class name starts at index 2. charArray[n + 2] holds the method-name length
                // m, and the method name starts at index n + 3. The method descriptor runs from n
                // + m + 3 to the end. For example, with n = 5 and m = 3, the class name is 2..6,
                // the method name is 8..10, and the descriptor starts at 11.
                Class<?> className = Class.forName(new String(charArray, 2, charArray[1]));
                MethodHandle handle;
                // A value of 184 in charArray[0] selects a static lookup; any other value selects
                // a virtual lookup, whose handle takes the receiver as its first argument.
                switch (charArray[0]) {
                    case 184: {
                        handle = caller.findStatic(className, new String(charArray, charArray[1] + 3, charArray[charArray[1] + 2]), MethodType.fromMethodDescriptorString(new String(charArray, charArray[1] + charArray[charArray[1] + 2] + 3, charArray.length - (charArray[1] + charArray[charArray[1] + 2] + 3)), LogFormatter.class.getClassLoader()));
                        break;
                    }
                    default: {
                        handle = caller.findVirtual(className, new String(charArray, charArray[1] + 3, charArray[charArray[1] + 2]), MethodType.fromMethodDescriptorString(new String(charArray, charArray[1] + charArray[charArray[1] + 2] + 3, charArray.length - (charArray[1] + charArray[charArray[1] + 2] + 3)), LogFormatter.class.getClassLoader()));
                        break;
                    }
                }
                // asType adapts the found handle to the requested call-site type, for example
                // Object parameters cast to the real receiver type. A mismatch throws here and
                // ends up in the catch.
                target = handle.asType(type);
            }
            catch (Exception e) {
                continue;
            }
            return new ConstantCallSite(target);
        }
        throw new BootstrapMethodError();
    }

    /**
     * This is the pattern every helper below follows. On the first call it links a call site
     * through bootstrap and stores it in its own slot (0 here). Later calls reuse the stored site,
     * or rethrow the stored error.
     */
    private static Level getLevel(Object value) {
        CallSiteLinker call_site_linker;
        // cells.get returns null until keep has stored an entry for this slot.
        if ((call_site_linker = CallSiteLinker.cells.get(0)) == null) {
            try {
                // site wraps non-Error failures in BootstrapMethodError, which is a LinkageError,
                // so this catch caches them. Other Error types escape uncached and are retried on
                // the next call.
                call_site_linker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", levelType(), ""), null);
            } catch (LinkageError linkage_error) {
                call_site_linker = CallSiteLinker.keep(0, null, linkage_error);
            }
        }
        try {
            // invokeExact needs the call's static types to match levelType exactly: the argument
            // is declared as Object and the result is cast to Level. Changing either declared type
            // would throw WrongMethodTypeException.
            return (Level) ((CallSite) call_site_linker.get()).getTarget().invokeExact(value);
        } catch (Throwable any) { throw CallSiteLinker.pass(any); }
    }

    /**
     * Resolves a static method of LogFormatter whose signature is bootstrapType, the same as
     * bootstrap's. Slot 1 caches the handle, so the lookup runs once however many helpers call it.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker call_site_linker;
        if ((call_site_linker = CallSiteLinker.cells.get(1)) == null) {
            try {
                call_site_linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(LogFormatter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflective_operation_exception) {
                // Reflection failures are turned into LinkageError by failure, so they can be
                // cached and rethrown by get like any other link error.
                call_site_linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(reflective_operation_exception));
            } catch (LinkageError linkage_error) {
                call_site_linker = CallSiteLinker.keep(1, null, linkage_error);
            }
        }
        return (MethodHandle) call_site_linker.get();
    }

    /**
     * This matches the four arguments that site passes to the bootstrap handle: Lookup, name,
     * MethodType and info String, returning Object.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
    }

    private static MethodType levelType() {
        return MethodType.methodType(Level.class, new Class<?>[] { Object.class });
    }

    /**
     * Slot 2. Used for the INFO tag. Its target must return a StringBuilder, since appendType
     * declares that return type.
     */
    private static StringBuilder append(Object receiver, Object argument) {
        CallSiteLinker call_site_linker;
        if ((call_site_linker = CallSiteLinker.cells.get(2)) == null) {
            try {
                call_site_linker = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            } catch (LinkageError linkage_error) {
                call_site_linker = CallSiteLinker.keep(2, null, linkage_error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) call_site_linker.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable any) { throw CallSiteLinker.pass(any); }
    }

    /**
     * Shared by all nine appendN helpers. Each helper still links its own call site in its own
     * slot.
     */
    private static MethodType appendType() {
        return MethodType.methodType(StringBuilder.class, new Class<?>[] { Object.class, Object.class });
    }

    /**
     * Same signature as getLevel but slot 3, so its target is linked and cached separately.
     */
    private static Level getRecordLevel(Object value) {
        CallSiteLinker call_site_linker;
        if ((call_site_linker = CallSiteLinker.cells.get(3)) == null) {
            try {
                call_site_linker = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", levelType(), ""), null);
            } catch (LinkageError linkage_error) {
                call_site_linker = CallSiteLinker.keep(3, null, linkage_error);
            }
        }
        try {
            return (Level) ((CallSite) call_site_linker.get()).getTarget().invokeExact(value);
        } catch (Throwable any) { throw CallSiteLinker.pass(any); }
    }

    private static StringBuilder append2(Object receiver, Object argument) {
        CallSiteLinker call_site_linker;
        if ((call_site_linker = CallSiteLinker.cells.get(4)) == null) {
            try {
                call_site_linker = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            } catch (LinkageError linkage_error) {
                call_site_linker = CallSiteLinker.keep(4, null, linkage_error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) call_site_linker.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable any) { throw CallSiteLinker.pass(any); }
    }

    /**
     * Slot 5, used for the WARNING comparison.
     */
    private static Level getLevelOfRecord(Object value) {
        CallSiteLinker call_site_linker;
        if ((call_site_linker = CallSiteLinker.cells.get(5)) == null) {
            try {
                call_site_linker = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", levelType(), ""), null);
            } catch (LinkageError linkage_error) {
                call_site_linker = CallSiteLinker.keep(5, null, linkage_error);
            }
        }
        try {
            return (Level) ((CallSite) call_site_linker.get()).getTarget().invokeExact(value);
        } catch (Throwable any) { throw CallSiteLinker.pass(any); }
    }

    private static StringBuilder append3(Object receiver, Object argument) {
        CallSiteLinker call_site_linker;
        if ((call_site_linker = CallSiteLinker.cells.get(6)) == null) {
            try {
                call_site_linker = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            } catch (LinkageError linkage_error) {
                call_site_linker = CallSiteLinker.keep(6, null, linkage_error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) call_site_linker.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable any) { throw CallSiteLinker.pass(any); }
    }

    /**
     * Slots 7 to 10 belong to append4 through append7, which format combines into one nested
     * expression.
     */
    private static StringBuilder append4(Object receiver, Object argument) {
        CallSiteLinker call_site_linker;
        if ((call_site_linker = CallSiteLinker.cells.get(7)) == null) {
            try {
                call_site_linker = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            } catch (LinkageError linkage_error) {
                call_site_linker = CallSiteLinker.keep(7, null, linkage_error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) call_site_linker.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable any) { throw CallSiteLinker.pass(any); }
    }

    private static StringBuilder append5(Object receiver, Object argument) {
        CallSiteLinker call_site_linker;
        if ((call_site_linker = CallSiteLinker.cells.get(8)) == null) {
            try {
                call_site_linker = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            } catch (LinkageError linkage_error) {
                call_site_linker = CallSiteLinker.keep(8, null, linkage_error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) call_site_linker.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable any) { throw CallSiteLinker.pass(any); }
    }

    private static StringBuilder append6(Object receiver, Object argument) {
        CallSiteLinker call_site_linker;
        if ((call_site_linker = CallSiteLinker.cells.get(9)) == null) {
            try {
                call_site_linker = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            } catch (LinkageError linkage_error) {
                call_site_linker = CallSiteLinker.keep(9, null, linkage_error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) call_site_linker.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable any) { throw CallSiteLinker.pass(any); }
    }

    private static StringBuilder append7(Object receiver, Object argument) {
        CallSiteLinker call_site_linker;
        if ((call_site_linker = CallSiteLinker.cells.get(10)) == null) {
            try {
                call_site_linker = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            } catch (LinkageError linkage_error) {
                call_site_linker = CallSiteLinker.keep(10, null, linkage_error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) call_site_linker.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable any) { throw CallSiteLinker.pass(any); }
    }

    /**
     * Slot 11. Its result is appended between two decoded strings.
     */
    private static String getLoggerName(Object value) {
        CallSiteLinker call_site_linker;
        if ((call_site_linker = CallSiteLinker.cells.get(11)) == null) {
            try {
                call_site_linker = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            } catch (LinkageError linkage_error) {
                call_site_linker = CallSiteLinker.keep(11, null, linkage_error);
            }
        }
        try {
            return (String) ((CallSite) call_site_linker.get()).getTarget().invokeExact(value);
        } catch (Throwable any) { throw CallSiteLinker.pass(any); }
    }

    /**
     * Used by every single-argument helper that returns a String: slots 11, 12, 14, 15, 18, 19 and
     * 22.
     */
    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class<?>[] { Object.class });
    }

    private static String getMessage(Object value) {
        CallSiteLinker call_site_linker;
        if ((call_site_linker = CallSiteLinker.cells.get(12)) == null) {
            try {
                call_site_linker = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            } catch (LinkageError linkage_error) {
                call_site_linker = CallSiteLinker.keep(12, null, linkage_error);
            }
        }
        try {
            return (String) ((CallSite) call_site_linker.get()).getTarget().invokeExact(value);
        } catch (Throwable any) { throw CallSiteLinker.pass(any); }
    }

    /**
     * Slot 13. A void target: the exact invocation has no result to cast, matching voidPairType.
     */
    private static void addMessage(Object receiver, Object argument) {
        CallSiteLinker call_site_linker;
        if ((call_site_linker = CallSiteLinker.cells.get(13)) == null) {
            try {
                call_site_linker = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
            } catch (LinkageError linkage_error) {
                call_site_linker = CallSiteLinker.keep(13, null, linkage_error);
            }
        }
        try {
            ((CallSite) call_site_linker.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable any) { throw CallSiteLinker.pass(any); }
    }

    private static MethodType voidPairType() {
        return MethodType.methodType(void.class, new Class<?>[] { Object.class, Object.class });
    }

    private static String getSourceName(Object value) {
        CallSiteLinker call_site_linker;
        if ((call_site_linker = CallSiteLinker.cells.get(14)) == null) {
            try {
                call_site_linker = CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            } catch (LinkageError linkage_error) {
                call_site_linker = CallSiteLinker.keep(14, null, linkage_error);
            }
        }
        try {
            return (String) ((CallSite) call_site_linker.get()).getTarget().invokeExact(value);
        } catch (Throwable any) { throw CallSiteLinker.pass(any); }
    }

    private static String toText(Object value) {
        CallSiteLinker call_site_linker;
        if ((call_site_linker = CallSiteLinker.cells.get(15)) == null) {
            try {
                call_site_linker = CallSiteLinker.keep(15, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            } catch (LinkageError linkage_error) {
                call_site_linker = CallSiteLinker.keep(15, null, linkage_error);
            }
        }
        try {
            return (String) ((CallSite) call_site_linker.get()).getTarget().invokeExact(value);
        } catch (Throwable any) { throw CallSiteLinker.pass(any); }
    }

    /**
     * Slot 14 belongs to getSourceName, slot 16 to this helper. The (boolean) cast keeps the
     * invokeExact type as (Object, Object) boolean, matching booleanPairType.
     */
    private static boolean equalsText(Object receiver, Object argument) {
        CallSiteLinker call_site_linker;
        if ((call_site_linker = CallSiteLinker.cells.get(16)) == null) {
            try {
                call_site_linker = CallSiteLinker.keep(16, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType(), ""), null);
            } catch (LinkageError linkage_error) {
                call_site_linker = CallSiteLinker.keep(16, null, linkage_error);
            }
        }
        try {
            return (boolean) ((CallSite) call_site_linker.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable any) { throw CallSiteLinker.pass(any); }
    }

    private static MethodType booleanPairType() {
        return MethodType.methodType(boolean.class, new Class<?>[] { Object.class, Object.class });
    }

    /**
     * Slot 17. It is only reached when equalsText returned true.
     */
    private static void addLine(Object receiver, Object argument) {
        CallSiteLinker call_site_linker;
        if ((call_site_linker = CallSiteLinker.cells.get(17)) == null) {
            try {
                call_site_linker = CallSiteLinker.keep(17, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
            } catch (LinkageError linkage_error) {
                call_site_linker = CallSiteLinker.keep(17, null, linkage_error);
            }
        }
        try {
            ((CallSite) call_site_linker.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable any) { throw CallSiteLinker.pass(any); }
    }

    private static String toText2(Object value) {
        CallSiteLinker call_site_linker;
        if ((call_site_linker = CallSiteLinker.cells.get(18)) == null) {
            try {
                call_site_linker = CallSiteLinker.keep(18, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            } catch (LinkageError linkage_error) {
                call_site_linker = CallSiteLinker.keep(18, null, linkage_error);
            }
        }
        try {
            return (String) ((CallSite) call_site_linker.get()).getTarget().invokeExact(value);
        } catch (Throwable any) { throw CallSiteLinker.pass(any); }
    }

    /**
     * Slot 19. It turns the second StringBuilder into the String that format returns.
     */
    private static String finish(Object value) {
        CallSiteLinker call_site_linker;
        if ((call_site_linker = CallSiteLinker.cells.get(19)) == null) {
            try {
                call_site_linker = CallSiteLinker.keep(19, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            } catch (LinkageError linkage_error) {
                call_site_linker = CallSiteLinker.keep(19, null, linkage_error);
            }
        }
        try {
            return (String) ((CallSite) call_site_linker.get()).getTarget().invokeExact(value);
        } catch (Throwable any) { throw CallSiteLinker.pass(any); }
    }

    private static StringBuilder append8(Object receiver, Object argument) {
        CallSiteLinker call_site_linker;
        if ((call_site_linker = CallSiteLinker.cells.get(20)) == null) {
            try {
                call_site_linker = CallSiteLinker.keep(20, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            } catch (LinkageError linkage_error) {
                call_site_linker = CallSiteLinker.keep(20, null, linkage_error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) call_site_linker.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable any) { throw CallSiteLinker.pass(any); }
    }

    private static StringBuilder append9(Object receiver, Object argument) {
        CallSiteLinker call_site_linker;
        if ((call_site_linker = CallSiteLinker.cells.get(21)) == null) {
            try {
                call_site_linker = CallSiteLinker.keep(21, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            } catch (LinkageError linkage_error) {
                call_site_linker = CallSiteLinker.keep(21, null, linkage_error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) call_site_linker.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable any) { throw CallSiteLinker.pass(any); }
    }

    /**
     * Slot 22 is the highest index used, which fits the array size of 23 set in the static
     * initializer.
     */
    private static String toText3(Object value) {
        CallSiteLinker call_site_linker;
        if ((call_site_linker = CallSiteLinker.cells.get(22)) == null) {
            try {
                call_site_linker = CallSiteLinker.keep(22, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            } catch (LinkageError linkage_error) {
                call_site_linker = CallSiteLinker.keep(22, null, linkage_error);
            }
        }
        try {
            return (String) ((CallSite) call_site_linker.get()).getTarget().invokeExact(value);
        } catch (Throwable any) { throw CallSiteLinker.pass(any); }
    }

    // Lazily links each call site once and caches either its target or the linkage error.
    private static final class CallSiteLinker
    {
        /**
         * Exactly one of value or error is meant to matter: get checks error first, and if it is
         * set, value is never returned.
         */
        CallSiteLinker(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        /**
         * A cached link failure is rethrown on every call, so a failed slot is never retried.
         */
        Object get() {
            if ( error != null)
                throw error;
            return value;
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            Object result;
            try {
                if (( bootstrap.type().parameterCount()) < 2 || ( bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
                    throw new BootstrapMethodError();
                result = MethodHandles.identity((Class<?>) ( arguments[2])).invoke( bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) { throw error;
            } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
            return result;
        }

        /**
         * One entry per call site, indexed by the fixed slot numbers written into the helpers.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells;

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // compareAndSet against null means the first entry stored wins. If two threads link
            // the same slot at once, both continue with whatever cells.get then returns, not
            // necessarily the entry they built.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        /**
         * If the cause is already a LinkageError it is returned directly. Otherwise
         * IncompatibleClassChangeError is the default, and the later checks replace it with the
         * matching error type. The cause is set to the exception's own cause, or to the exception
         * itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if ((thrown.getCause() instanceof LinkageError))
                return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if ((thrown instanceof IllegalAccessException))
                error = new IllegalAccessError(thrown.getMessage());
            if ((thrown instanceof NoSuchMethodException))
                error = new NoSuchMethodError(thrown.getMessage());
            if ((thrown instanceof NoSuchFieldException))
                error = new NoSuchFieldError(thrown.getMessage());
            error.initCause((thrown.getCause() == null) ? thrown : ( thrown.getCause()));
            return error;
        }

        /**
         * arguments[2] is the MethodType requested by the helper. The returned CallSite's target
         * must equal it exactly, or WrongMethodTypeException is raised and then wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            Object result;
            try {
                Object object = bootstrap.invokeWithArguments(arguments);
                if (!( object instanceof CallSite))
                    throw new ClassCastException();
                if (!( ((CallSite) object).getTarget().type().equals(arguments[2])))
                    throw new WrongMethodTypeException();
                result = object;
            }
            catch (Error error) { throw error;
            } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
            return result;
        }

        /**
         * The unchecked cast to T lets any Throwable, checked or not, leave without a declaration.
         * It never returns normally; the RuntimeException return type only lets callers write
         * throw pass(any).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

        static
        {
            // 23 slots, indices 0 to 22, one for each helper and the bootstrap handle.
            cells = new AtomicReferenceArray<CallSiteLinker>(23);
        }

        final LinkageError error;
        final Object value;
    }
}
