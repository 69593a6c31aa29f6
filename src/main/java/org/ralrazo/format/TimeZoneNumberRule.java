/*
 * Formats a calendar's time-zone offset as a sign, two hour digits, an optional colon and two
 * minute digits, for example -0530 or -05:30. appendTo sums two int reads from the calendar,
 * treats the sum as milliseconds, and writes each character through its own helper. Each read and
 * append helper reaches its target through a call site linked on first use: bootstrap turns an
 * encoded descriptor into a method handle, and Linkage stores that result or its error in one of
 * ten shared atomic slots for later calls to reuse. Slot 1 holds the bootstrap handle itself,
 * which every other helper needs before it can link.
 */
package org.ralrazo.format;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * <p>Rule defining a TimeZone zone offset. This
 * will either be generated as +HHMM or +HH:MM depending on whether
 * a colon is used.</p>
 *
 */
class TimeZoneNumberRule  implements FormatRule {
    /**
     * Shared instances whose only state is the final colon flag, so neither changes after
     * construction.
     */
    static final TimeZoneNumberRule WITH_COLON= new TimeZoneNumberRule(true);
    static final TimeZoneNumberRule WITHOUT_COLON= new TimeZoneNumberRule(false);

    /** whether to use a colon in the output separating the hours and minutes **/
    final boolean colon;

    /**
     * Constructs the rule
     * @param colon Whether to use a colon to separate parts of the number
     */
    TimeZoneNumberRule(final boolean colon) {
        this.colon= colon;
    }

    @Override
    public int getMaxLength() {
        // Five covers the sign, two hour digits and two minute digits.
        return 5;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void appendTo(final StringBuffer buffer, final Calendar calendar) {
        // The two linked reads, given 15 and 16, are summed and handled as one offset in
        // milliseconds; what they return depends on the methods their call sites resolve to.
        int offset = readZoneOffset(calendar, 15) + readDstOffset(calendar, 16);

        // The sign is written first and the offset made non-negative so the digit arithmetic below
        // works on a magnitude; a zero offset takes the plus branch and prints +0000.
        if (offset < 0) {
            appendMinus(buffer, '-');
            offset = -offset;
        } else {
            appendPlus(buffer, '+');
        }

        // Worked example: an offset of -19800000 ms becomes 19800000, and 19800000 / 3600000 = 5
        // hours, giving digits '0' and '5'.
        int hours= offset / (60 * 60 * 1000);
        appendHoursTens(buffer, (char) (hours / 10 + '0'));
        appendHoursUnits(buffer, (char) (hours % 10 + '0'));

        if(colon) {
            appendColon(buffer, ':');
        }

        // Whole minutes minus those already counted as hours: 19800000 / 60000 = 330, minus 300,
        // leaves 30, so the example prints -0530 or -05:30; leftover seconds and milliseconds are
        // dropped by integer division.
        int minutes= offset / (60 * 1000) - 60 * hours;
        appendMinutesTens(buffer, (char) (minutes / 10 + '0'));
        appendMinutesUnits(buffer, (char) (minutes % 10 + '0'));
    }

    // Decodes the encoded call-site descriptor and resolves its target method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        int index = 0;
        Object value = null;
        int state = 0;
        Exception failure = null;
        while (state == 0) {
            MethodHandle handle;
            try {
                // State becomes 2 before any work, so when an exception is caught the continue
                // re-tests the loop, the loop ends, and the method throws BootstrapMethodError
                // after a single attempt.
                state = 2;
                int h0 = 0;
                int h1 = 0;
                int h2 = 0;
                int h3 = 0;
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                // The key is four ints built from pairs of the first eight name characters, the
                // odd-index character in the high half; a name shorter than eight characters
                // throws inside the try and ends in BootstrapMethodError.
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                char[] data = encoded.toCharArray();
                int length = data.length;
                // Each character is XORed with 16 bits of a running state; h0 to h3 are never
                // reset between blocks, so each block's mask depends on every earlier round, and
                // the same name and input give the same output.
                for (int position = 0; position < length; position++) {
                    // At every eighth position the four state words advance by 48 mixing rounds,
                    // each round folding in one key word plus the round number.
                    if (position % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            h1 += h0 + (h0 << 6 ^ h0 >> 8) + (key[round % 4] + round);
                            h0 += h1 + (h1 << 6 ^ h1 >> 8) + (key[round % 4] + round);
                            h3 += h2 + (h2 << 6 ^ h2 >> 8) + (key[round % 4] + round);
                            h2 += h3 + (h3 << 6 ^ h3 >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Positions 0 and 4 take the high half of h0, 2 and 6 the high half of h2,
                    // while 1, 5, 3 and 7 take the low 16 bits of h1 or h3 through the char cast.
                    switch (position % 8) {
                        case 0:
                            data[position] = (char) (h0 >> 16 ^ data[position]);
                            break;
                        case 1:
                            data[position] = (char) (h1 ^ data[position]);
                            break;
                        case 2:
                            data[position] = (char) (h2 >> 16 ^ data[position]);
                            break;
                        case 3:
                            data[position] = (char) (h3 ^ data[position]);
                            break;
                        case 4:
                            data[position] = (char) (h0 >> 16 ^ data[position]);
                            break;
                        case 5:
                            data[position] = (char) (h1 ^ data[position]);
                            break;
                        case 6:
                            data[position] = (char) (h2 >> 16 ^ data[position]);
                            break;
                        case 7:
                            data[position] = (char) (h3 ^ data[position]);
                            break;
                        default:
                            break;
                    }
                }
                // Decoded layout: data[1] is the length of the owner class name stored from index
                // 2; the char after that name holds the method-name length, the name follows, and
                // all remaining characters form the method descriptor.
                Class owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle found;
                // A first character equal to the marker selects a static lookup; any other value
                // selects a virtual one, whose handle takes the receiver as its first parameter.
                switch (data[0]) {
                    case '\u00b8':
                        found = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), TimeZoneNumberRule.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), TimeZoneNumberRule.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the site type, for example (Object,int)int for
                // the reads, and throws when the types cannot be converted.
                handle = found.asType(type);
            } catch (Exception thrown) {
                failure = thrown;
                continue;
            }
            // ConstantCallSite fixes the target, so each site is resolved once and its handle
            // never changes.
            return new ConstantCallSite(handle);
        }
        Exception lastFailure = failure;
        throw new BootstrapMethodError();
    }

    private static int readZoneOffset(Object receiver, int argument) {
        // Slot 0 caches this site; the first call links it and later calls reuse the same CallSite
        // or rethrow the cached LinkageError.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intSiteType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly the (Object,int)int shape, which intSiteType supplies and
            // site checks when linking.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            // pass rethrows the Throwable unchanged, checked or not, without wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves the static bootstrap method into slot 1; failure turns reflective exceptions into
     * matching LinkageErrors so they are cached and rethrown like any other link error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(TimeZoneNumberRule.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the parameters of bootstrap: lookup, name, site type and encoded descriptor.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType intSiteType() {
        Class<?>[] parameters = {Object.class, int.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Same pattern as readZoneOffset, but cached in slot 2 so the two reads link independently.
     */
    private static int readDstOffset(Object receiver, int argument) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intSiteType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The seven append helpers share appendSiteType and differ only in their slot, 3 to 9, so each
     * links and caches its own target.
     */
    private static StringBuffer appendMinus(Object receiver, char argument) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendSiteType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Receiver as Object plus one char, returning StringBuffer, the exact shape invokeExact in
     * each append helper requires.
     */
    private static MethodType appendSiteType() {
        Class<?>[] parameters = {Object.class, char.class};
        return MethodType.methodType(StringBuffer.class, parameters);
    }

    private static StringBuffer appendPlus(Object receiver, char argument) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendSiteType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static StringBuffer appendHoursTens(Object receiver, char argument) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendSiteType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static StringBuffer appendHoursUnits(Object receiver, char argument) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendSiteType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static StringBuffer appendColon(Object receiver, char argument) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendSiteType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static StringBuffer appendMinutesTens(Object receiver, char argument) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendSiteType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static StringBuffer appendMinutesUnits(Object receiver, char argument) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendSiteType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(receiver, argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches linked call sites and handles, or the error raised while linking them.
    private static final class Linkage {
        /**
         * Ten slots, one per helper: 0 and 2 for the reads, 1 for the bootstrap handle, 3 to 9 for
         * the appends.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first entry stored; a thread that loses the race returns
         * the winner's entry, so all callers see one value or one error per slot.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is rethrown on every call, so a slot that failed to link never tries
         * again.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are lookup, name, site type and descriptor, so arguments[2] is the
         * expected type; a result that is not a CallSite or whose target type differs is rejected,
         * Errors pass through and other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup, then passes its
         * result through an identity handle for the class in arguments[2], which converts it to
         * that type.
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
         * A LinkageError cause is returned as is; otherwise the exception maps by kind to
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError for any other, keeping the original cause.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast to T lets a checked Throwable escape without a throws clause; the
         * RuntimeException return type only lets callers write throw pass(...), since the method
         * never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
