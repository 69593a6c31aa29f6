/*
 * Formats a time zone name, but each outside call it makes goes through a method handle linked on
 * first use instead of a direct call. Each private static helper owns one slot of
 * CallSiteLinkage.cells. On its first run it links a call site through bootstrapHandle and
 * resolveCallSite and caches either the result or the LinkageError; later runs invoke the cached
 * target with invokeExact. The constructor fetches two names once and keeps them, getMaxLength
 * merges their lengths, and appendTo picks and fetches a name for each calendar and appends it.
 * The slots are static, so all instances share one linkage per slot.
 */
package org.ralrazo.format;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Keeps the locale and style for later lookups, plus two names computed once from the zone given
 * at construction.
 */
class ZoneNameFormat implements FormatRule {

    private final Locale locale;
    private final int style;
    /**
     * Fetched once with the flag false; getMaxLength reads it, while appendTo fetches a fresh name
     * from the calendar's zone instead.
     */
    private final String standardName;
    private final String daylightName;

    /**
     * Both names are fetched here through slots 0 and 2, so the first construction is where those
     * two call sites get linked; a link failure surfaces from this constructor, rethrown unchecked
     * by CallSiteLinkage.pass.
     */
    ZoneNameFormat(TimeZone zone, Locale locale, int style) {
        this.locale = locale;
        this.style = style;
        standardName = standardZoneName(zone, false, style, locale);
        daylightName = daylightZoneName(zone, true, style, locale);
    }

    @Override
    public int getMaxLength() {
        // The width comes only from the two stored names, each measured through its own slot (4
        // and 5) and merged through slot 3; the zone of a later calendar plays no part.
        return combine(standardLengthOf(standardName), daylightLengthOf(daylightName));
    }

    @Override
    public void appendTo(StringBuffer buf, Calendar calendar) {
        // The zone is read from the calendar on every call rather than from the constructor, so a
        // calendar in another zone yields that zone's name.
        TimeZone zone = zoneOf(calendar);
        // The daylight branch needs both a true result from observesDaylight and a nonzero
        // DST_OFFSET field; a zone that observes daylight time but has an offset of 0 at this
        // instant takes the standard branch.
        if (observesDaylight(zone) && fieldOf(calendar, Calendar.DST_OFFSET) != 0) {
            // Passes true as the flag where the standard branch passes false, and fetches the name
            // per call through slot 10 rather than reading daylightName.
            appendDaylight(buf, daylightNameAt(zone, true, style, locale));
        } else {
            appendStandard(buf, standardNameAt(zone, false, style, locale));
        }
    }

    // Decodes the owner class, member name and descriptor from the encoded argument and binds a constant call site to it.
    private static Object resolveCallSite(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        // state becomes 2 before any work, so when the body throws, continue re-tests the loop
        // with state 2 and leaves it; every failure therefore ends in a BootstrapMethodError with
        // no retry.
        int state = 0;
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int first = 0;
                int second = 0;
                int third = 0;
                int fourth = 0;
                int[] seed = new int[4];
                char[] nameChars = name.toCharArray();
                // The first eight chars of the call site name, paired low char then high char,
                // form four 32-bit seed words; the name must hold at least eight chars, or the
                // index throws and ends in the BootstrapMethodError.
                seed[0] = nameChars[1] << 16 | nameChars[0];
                seed[1] = nameChars[3] << 16 | nameChars[2];
                seed[2] = nameChars[5] << 16 | nameChars[4];
                seed[3] = nameChars[7] << 16 | nameChars[6];
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                // Each char of the encoded argument is XORed in place with a 16-bit key taken from
                // four running sums; the result depends only on name and encoded, so the same pair
                // always decodes to the same text.
                for (int index = 0; index < length; index++) {
                    // The sums are stirred through 48 rounds before chars 0, 8, 16 and so on, so
                    // each block of eight chars gets fresh key values; the sums carry over between
                    // blocks rather than restarting.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            // Each round adds a shifted mix of one sum into its partner, plus the
                            // seed word picked by round mod 4 and the round number itself; int
                            // overflow simply wraps.
                            second += first + (first << 6 ^ first >> 8) + (seed[round % 4] + round);
                            first += second + (second << 6 ^ second >> 8) + (seed[round % 4] + round);
                            fourth += third + (third << 6 ^ third >> 8) + (seed[round % 4] + round);
                            third += fourth + (fourth << 6 ^ fourth >> 8) + (seed[round % 4] + round);
                        }
                    }
                    // Positions 0 and 4 use the high half of first, 1 and 5 the low half of
                    // second, 2 and 6 the high half of third, 3 and 7 the low half of fourth; the
                    // char cast keeps only 16 bits.
                    switch (index % 8) {
                        case 0:
                            chars[index] = (char) (first >> 16 ^ chars[index]);
                            break;
                        case 1:
                            chars[index] = (char) (second ^ chars[index]);
                            break;
                        case 2:
                            chars[index] = (char) (third >> 16 ^ chars[index]);
                            break;
                        case 3:
                            chars[index] = (char) (fourth ^ chars[index]);
                            break;
                        case 4:
                            chars[index] = (char) (first >> 16 ^ chars[index]);
                            break;
                        case 5:
                            chars[index] = (char) (second ^ chars[index]);
                            break;
                        case 6:
                            chars[index] = (char) (third >> 16 ^ chars[index]);
                            break;
                        case 7:
                            chars[index] = (char) (fourth ^ chars[index]);
                            break;
                        default:
                            break;
                    }
                }
                // The decoded text starts with a kind char and a length char n, then n chars of
                // class name from index 2; with n = 10 the class name spans indexes 2 to 11.
                Class owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                switch (chars[0]) {
                    case '\u00b8':
                        // The member name length m sits at n + 2 and the name starts at n + 3, and
                        // the descriptor is the rest from n + m + 3; with n = 10 and m = 4 the
                        // name spans 13 to 16 and the descriptor starts at 17. The descriptor is
                        // resolved with this class's loader.
                        found = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), ZoneNameFormat.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), ZoneNameFormat.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the call site type, such as casting Object
                // parameters; a shape it cannot adapt throws and ends in the BootstrapMethodError.
                handle = found.asType(type);
            } catch (Exception ignored) {
                continue;
            }
            // A ConstantCallSite fixes its target permanently, so the slot that caches it never
            // needs relinking.
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Slot 0 holds this call site. On the first call the slot is empty, so the site is linked and
     * stored, and the loop then re-reads the slot and invokes the stored target. invokeExact needs
     * exactly String(Object, boolean, int, Object), which is why parameters are declared Object
     * and the result is cast straight to String.
     */
    private static String standardZoneName(Object zone, boolean actual, int style, Object locale) {
        try {
            for (;;) {
                // AtomicReferenceArray.get is a volatile read, so an entry stored by another
                // thread is seen fully built.
                final CallSiteLinkage existingLinkage = CallSiteLinkage.cells.get(0);

                if (existingLinkage != null) {
                    // get rethrows a stored LinkageError, so a failed link fails again on every
                    // later call instead of retrying.
                    return (String) ((CallSite) existingLinkage.get()).getTarget().invokeExact(zone, actual, style, locale);
                }

                CallSiteLinkage newLinkage;

                try {
                    // link checks that the target type equals nameType(); two threads may both
                    // link here, but keep stores only the first result.
                    newLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", nameType(), ""), null);
                } catch (final LinkageError linkageError) {
                    // The failure is stored in the slot in place of a call site, caching it for
                    // later calls.
                    newLinkage = CallSiteLinkage.keep(0, null, linkageError);
                }

                // keep returns the slot after a compare-and-set on an empty slot, so it is never
                // null here and the loop goes round once more to read and invoke the stored entry.
                if (newLinkage != null) continue;
            }
        } catch (final Throwable throwable) {
            // pass rethrows the caught Throwable as is and unchecked, so a checked exception from
            // the target reaches the caller unwrapped despite this signature.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 1 caches the handle of the bootstrap method itself, a static method of this class of
     * type bootstrapType(); every linking helper calls this first, so it is resolved once and
     * shared. With no try around this loop, a stored failure escapes directly from get as the
     * LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        for (;;) {
            final CallSiteLinkage existingLinkage = CallSiteLinkage.cells.get(1);
            if (existingLinkage != null) {
                return (MethodHandle) existingLinkage.get();
            }

            CallSiteLinkage newLinkage;

            try {
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final Class<?> clazz = ZoneNameFormat.class;
                final MethodHandle handle = lookup.findStatic(clazz, "", bootstrapType());
                newLinkage = CallSiteLinkage.keep(1, handle, null);
            } catch (final ReflectiveOperationException reflectiveFailure) {
                // failure maps the reflective exception to the matching LinkageError so it is
                // stored and rethrown like any other link failure.
                newLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveFailure));
            } catch (final LinkageError linkageError) {
                newLinkage = CallSiteLinkage.keep(1, null, linkageError);
            }

            if (newLinkage != null) continue;
        }
    }

    /**
     * Matches resolveCallSite's parameters: lookup, call site name, call site type and encoded
     * string, returning Object.
     */
    private static MethodType bootstrapType() {
        return
          MethodType.methodType(
            (Class<?>) Object.class,
            new Class<?>[] {
              MethodHandles.Lookup.class,
              String.class,
              MethodType.class,
              String.class
            }
          );
    }

    /**
     * Shared by the four name helpers in slots 0, 2, 10 and 12; zone and locale are typed Object,
     * so the linked handle is adapted to take Object there.
     */
    private static MethodType nameType() {
        return
          MethodType.methodType(
            (Class<?>) String.class,
            new Class<?>[] {
              Object.class,
              boolean.class,
              int.class,
              Object.class
            }
          );
    }

    /**
     * Same linking pattern as standardZoneName but on slot 2, so the two names are linked
     * independently even though they share a type.
     */
    private static String daylightZoneName(Object zone, boolean actual, int style, Object locale) {
        try {
            for (;;) {
                final CallSiteLinkage existingLinkage = CallSiteLinkage.cells.get(2);

                if (existingLinkage != null) {
                    return (String) ((CallSite) existingLinkage.get()).getTarget().invokeExact(zone, actual, style, locale);
                }

                CallSiteLinkage newLinkage;

                try {
                    newLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", nameType(), ""), null);
                } catch (final LinkageError linkageError) {
                    newLinkage = CallSiteLinkage.keep(2, null, linkageError);
                }

                if (newLinkage != null) continue;
            }
        } catch (final Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 3, of type int(int, int); its result is exactly what getMaxLength returns.
     */
    private static int combine(int left, int right) {
        try {
            for (;;) {
                final CallSiteLinkage existingLinkage = CallSiteLinkage.cells.get(3);

                if (existingLinkage != null) {
                    return (int) ((CallSite) existingLinkage.get()).getTarget().invokeExact(left, right);
                }

                CallSiteLinkage newLinkage;

                try {
                    newLinkage = CallSiteLinkage.keep(3, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", intPairType(), ""), null);
                } catch (final LinkageError linkageError) {
                    newLinkage = CallSiteLinkage.keep(3, null, linkageError);
                }

                if (newLinkage != null) continue;
            }
        } catch (final Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodType intPairType() {
        return
          MethodType.methodType(
            (Class<?>) int.class,
            new Class<?>[] {
              int.class,
              int.class
            }
          );
    }

    /**
     * Slot 4; measures the stored standard name for getMaxLength.
     */
    private static int standardLengthOf(Object name) {
        try {
            for (;;) {
                final CallSiteLinkage existingLinkage = CallSiteLinkage.cells.get(4);

                if (existingLinkage != null) {
                    return (int) ((CallSite) existingLinkage.get()).getTarget().invokeExact(name);
                }

                CallSiteLinkage newLinkage;

                try {
                    newLinkage = CallSiteLinkage.keep(4, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", lengthType(), ""), null);
                } catch (final LinkageError linkageError) {
                    newLinkage = CallSiteLinkage.keep(4, null, linkageError);
                }

                if (newLinkage != null) continue;
            }
        } catch (final Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodType lengthType() {
        return
          MethodType.methodType(
            (Class<?>) int.class,
            new Class<?>[] {
              Object.class
            }
          );
    }

    /**
     * Slot 5; shares lengthType() with slot 4 but is linked on its own.
     */
    private static int daylightLengthOf(Object name) {
        try {
            for (;;) {
                final CallSiteLinkage existingLinkage = CallSiteLinkage.cells.get(5);

                if (existingLinkage != null) {
                    return (int) ((CallSite) existingLinkage.get()).getTarget().invokeExact(name);
                }

                CallSiteLinkage newLinkage;

                try {
                    newLinkage = CallSiteLinkage.keep(5, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", lengthType(), ""), null);
                } catch (final LinkageError linkageError) {
                    newLinkage = CallSiteLinkage.keep(5, null, linkageError);
                }

                if (newLinkage != null) continue;
            }
        } catch (final Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 6; the result is cast to TimeZone and used by appendTo for both the daylight test and
     * the name lookup.
     */
    private static TimeZone zoneOf(Object calendar) {
        try {
            for (;;) {
                final CallSiteLinkage existingLinkage = CallSiteLinkage.cells.get(6);

                if (existingLinkage != null) {
                    return (TimeZone) ((CallSite) existingLinkage.get()).getTarget().invokeExact(calendar);
                }

                CallSiteLinkage newLinkage;

                try {
                    newLinkage = CallSiteLinkage.keep(6, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", zoneType(), ""), null);
                } catch (final LinkageError linkageError) {
                    newLinkage = CallSiteLinkage.keep(6, null, linkageError);
                }

                if (newLinkage != null) continue;
            }
        } catch (final Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodType zoneType() {
        return
          MethodType.methodType(
            (Class<?>) TimeZone.class,
            new Class<?>[] {
              Object.class
            }
          );
    }

    /**
     * Slot 7; its result is the first test in appendTo, and because of the short-circuit && a
     * false result means the calendar field is never read.
     */
    private static boolean observesDaylight(Object zone) {
        try {
            for (;;) {
                final CallSiteLinkage existingLinkage = CallSiteLinkage.cells.get(7);

                if (existingLinkage != null) {
                    return (boolean) ((CallSite) existingLinkage.get()).getTarget().invokeExact(zone);
                }

                CallSiteLinkage newLinkage;

                try {
                    newLinkage = CallSiteLinkage.keep(7, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""), null);
                } catch (final LinkageError linkageError) {
                    newLinkage = CallSiteLinkage.keep(7, null, linkageError);
                }

                if (newLinkage != null) continue;
            }
        } catch (final Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodType booleanType() {
        return
          MethodType.methodType(
            (Class<?>) boolean.class,
            new Class<?>[] {
              Object.class
            }
          );
    }

    /**
     * Slot 8; appendTo passes Calendar.DST_OFFSET as field, and only a result of zero counts as
     * standard time.
     */
    private static int fieldOf(Object calendar, int field) {
        try {
            for (;;) {
                final CallSiteLinkage existingLinkage = CallSiteLinkage.cells.get(8);

                if (existingLinkage != null) {
                    return (int) ((CallSite) existingLinkage.get()).getTarget().invokeExact(calendar, field);
                }

                CallSiteLinkage newLinkage;

                try {
                    newLinkage = CallSiteLinkage.keep(8, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", fieldType(), ""), null);
                } catch (final LinkageError linkageError) {
                    newLinkage = CallSiteLinkage.keep(8, null, linkageError);
                }

                if (newLinkage != null) continue;
            }
        } catch (final Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodType fieldType() {
        return
          MethodType.methodType(
            (Class<?>) int.class,
            new Class<?>[] {
              Object.class,
              int.class
            }
          );
    }

    /**
     * Slot 9; appendTo ignores the returned buffer.
     */
    private static StringBuffer appendDaylight(Object buf, Object name) {
        try {
            for (;;) {
                final CallSiteLinkage existingLinkage = CallSiteLinkage.cells.get(9);

                if (existingLinkage != null) {
                    return (StringBuffer) ((CallSite) existingLinkage.get()).getTarget().invokeExact(buf, name);
                }

                CallSiteLinkage newLinkage;

                try {
                    newLinkage = CallSiteLinkage.keep(9, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
                } catch (final LinkageError linkageError) {
                    newLinkage = CallSiteLinkage.keep(9, null, linkageError);
                }

                if (newLinkage != null) continue;
            }
        } catch (final Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Shared by slots 9 and 11: the buffer and the name are both passed as Object.
     */
    private static MethodType appendType() {
        return
          MethodType.methodType(
            (Class<?>) StringBuffer.class,
            new Class<?>[] {
              Object.class,
              Object.class
            }
          );
    }

    /**
     * Slot 10; fetches the daylight name for the calendar's zone on each call, unlike
     * daylightZoneName, which runs once in the constructor.
     */
    private static String daylightNameAt(Object zone, boolean actual, int style, Object locale) {
        try {
            for (;;) {
                final CallSiteLinkage existingLinkage = CallSiteLinkage.cells.get(10);

                if (existingLinkage != null) {
                    return (String) ((CallSite) existingLinkage.get()).getTarget().invokeExact(zone, actual, style, locale);
                }

                CallSiteLinkage newLinkage;

                try {
                    newLinkage = CallSiteLinkage.keep(10, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", nameType(), ""), null);
                } catch (final LinkageError linkageError) {
                    newLinkage = CallSiteLinkage.keep(10, null, linkageError);
                }

                if (newLinkage != null) continue;
            }
        } catch (final Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 11; used by the standard branch of appendTo, including a daylight-observing zone whose
     * offset is zero.
     */
    private static StringBuffer appendStandard(Object buf, Object name) {
        try {
            for (;;) {
                final CallSiteLinkage existingLinkage = CallSiteLinkage.cells.get(11);

                if (existingLinkage != null) {
                    return (StringBuffer) ((CallSite) existingLinkage.get()).getTarget().invokeExact(buf, name);
                }

                CallSiteLinkage newLinkage;

                try {
                    newLinkage = CallSiteLinkage.keep(11, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
                } catch (final LinkageError linkageError) {
                    newLinkage = CallSiteLinkage.keep(11, null, linkageError);
                }

                if (newLinkage != null) continue;
            }
        } catch (final Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 12; appendTo passes the flag false here.
     */
    private static String standardNameAt(Object zone, boolean actual, int style, Object locale) {
        try {
            for (;;) {
                final CallSiteLinkage existingLinkage = CallSiteLinkage.cells.get(12);

                if (existingLinkage != null) {
                    return (String) ((CallSite) existingLinkage.get()).getTarget().invokeExact(zone, actual, style, locale);
                }

                CallSiteLinkage newLinkage;

                try {
                    newLinkage = CallSiteLinkage.keep(12, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", nameType(), ""), null);
                } catch (final LinkageError linkageError) {
                    newLinkage = CallSiteLinkage.keep(12, null, linkageError);
                }

                if (newLinkage != null) continue;
            }
        } catch (final Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
    /**
     * One immutable slot entry: either a linked value or the LinkageError from linking it, never
     * replaced once stored, because keep only writes into an empty slot.
     */
    private static final class CallSiteLinkage {
        /**
         * Thirteen slots, indexes 0 to 12, one per helper; an index past 12 throws
         * IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(13);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only while the slot is still null, so if another thread got there
         * first its entry is returned instead of this one; callers must use the returned entry,
         * not their own arguments.
         */
        static CallSiteLinkage keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new CallSiteLinkage(value, error));

            return cells.get(id);
        }

        /**
         * The error is checked first, so an entry holding a LinkageError throws it on every get
         * and link failures stay fixed.
         */
        Object get() {
            if (this.error != null) throw this.error;

            return this.value;
        }

        /**
         * arguments[2] must be the call site type; the bootstrap result must be a CallSite whose
         * target type equals it exactly, else a ClassCastException or WrongMethodTypeException is
         * raised and then wrapped.
         */
        static Object link(MethodHandle bootstrapHandle, Object... arguments) {
            try {
                final Object result = bootstrapHandle.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();

                final CallSite callSite = (CallSite) result;
                final Object fullType = arguments[2];

                if (!callSite.getTarget().type().equals(fullType)) throw new WrongMethodTypeException();

                return result;
            } catch (Error bootstrapFailure) {
                // Errors pass through unwrapped; only other throwables are wrapped below.
                throw bootstrapFailure;
            } catch (Throwable other) {
                // BootstrapMethodError is a LinkageError, so the helpers' catch blocks store it in
                // their slot.
                throw new BootstrapMethodError(other);
            }
        }

        /**
         * Needs a bootstrap whose first of at least two parameters is a Lookup, runs it, and
         * passes its result through an identity handle for the class in arguments[2], which casts
         * it to that class or throws.
         */
        static Object constant(MethodHandle bootstrapHandle, Object... arguments) {
            try {
                if (bootstrapHandle.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                }

                if (bootstrapHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrapHandle.invokeWithArguments(arguments));
            } catch (Error bootstrapFailure) {
                throw bootstrapFailure;
            } catch (Throwable other) {
                throw new BootstrapMethodError(other);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is; otherwise the type is mapped
         * with IncompatibleClassChangeError as the fallback, so a NoSuchMethodException becomes a
         * NoSuchMethodError with the same message.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            } else {
                LinkageError ex = new IncompatibleClassChangeError(error.getMessage());

                if (error instanceof IllegalAccessException) {
                    ex = new IllegalAccessError(error.getMessage());
                }

                if (error instanceof NoSuchMethodException) {
                    ex = new NoSuchMethodError(error.getMessage());
                }

                if (error instanceof NoSuchFieldException) {
                    ex = new NoSuchFieldError(error.getMessage());
                }

                // The new error's cause is the original cause when there is one, else the
                // reflective exception itself, so the failed lookup's stack is kept.
                ex.initCause(error.getCause() != null ? error.getCause() : error);

                return ex;
            }
        }

        /**
         * The unchecked cast erases to Throwable, so any throwable escapes without a throws
         * clause; the RuntimeException return type lets callers write throw pass(t), though the
         * method never returns.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
