/*
 * Times named jobs: a job's start time is stored under its name, and when the job ends its elapsed
 * time is logged and the entry is dropped. Every map, clock, boxing, string and logging step goes
 * through a private static helper that invokes a method handle rather than calling the library
 * directly. Each helper links its call site on first use through bootstrapHandle and
 * bootstrapCallSite, which read the owner class, method name and descriptor from the call site's
 * payload. The helper then caches the result, or the linkage error, in its own slot of
 * CallSiteLink.cells. Later calls reuse whatever that slot holds.
 */
package com.galletec.nxt.utils;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Logger;

public class JobControl {
    /**
     * Maps job name to start time in milliseconds, boxed by boxLong; a name is present exactly
     * while its job counts as running, and only endJob removes entries.
     */
    private static HashMap<String, Long> startTimes = new HashMap<>();
    /**
     * Built while the class initializes, through the className and getLogger call sites; any error
     * from linking or invoking them escapes class initialization, so JobControl cannot then be
     * used.
     */
    private static final Logger log = getLogger(className(JobControl.class));

    /**
     * Starts the specified job if not already started.
     *
     * @param jobName name of the job to start
     * @return true if the job was started successfully, false if it was already running
     */
    public static boolean startJob(String jobName) {
        // When the name is already present the map is left untouched, so a second start keeps the
        // first recorded time and returns false.
        if (!containsKey(startTimes, jobName)) {
            // This is the value endJob later subtracts from its own clock reading.
            long startTime = nowMillis();
            put(startTimes, jobName, boxLong(startTime));
            return true;
        }
        return false;
    }

    public static boolean existsJob(String jobName) {
        // Goes through slot 7, which is linked apart from the slot 3 that startJob uses; both
        // helpers receive the map and the name.
        return hasKey(startTimes, jobName);
    }

    // Logs the time the job has been running and forgets it.
    public static void endJob(String jobName) {
        // For a name that was never started, or was already ended, nothing is logged and nothing
        // is thrown.
        if (existsJob(jobName)) {
            // The end time is read before the message is built, so building the message is not
            // counted in the duration.
            long endTime = currentMillis();
            StringBuilder builder = new StringBuilder();
            // The append order fixes the message order: job name, then the value from
            // Jar$HumanTime$State.decode, then the formatted duration; each helper's returned
            // builder is reassigned and used for the next step.
            builder = appendJobName(builder, jobName);
            builder = appendState(builder, Jar$HumanTime$State.decode(""));
            long startTime = longValue(get(startTimes, jobName));
            // For example, a start of 1000 and an end of 3500 give 2500, which is passed to
            // formatDuration.
            long durationMs = endTime - startTime;
            builder = appendElapsed(builder, formatDuration(durationMs));
            String logMessage = toText(builder);
            logMessage(log, logMessage);
            // Removal comes last; if any earlier step throws, the entry stays and existsJob keeps
            // returning true.
            remove(startTimes, jobName);
        }
    }

    // Resolves a call site target: the payload is unscrambled with a key taken from the
    // call site name and then holds the invocation kind, owner class, method name and descriptor.
    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type, String payload) {
        Object result = null;
        boolean done = false;
        Exception error = null;
        // The loop body runs only once because done is set true first; after an exception,
        // continue re-tests the condition, leaves the loop and reaches the BootstrapMethodError
        // below, which carries no cause.
        while (!done) {
            MethodHandle methodHandle;
            try {
                done = true;
                int k0 = 0;
                int k1 = 0;
                int k2 = 0;
                int k3 = 0;
                int[] keys = new int[4];
                char[] rawKey = name.toCharArray();
                // The first eight characters of the name form four 32-bit keys, two characters
                // each, with the higher index in the upper 16 bits; a shorter name throws an index
                // exception and so ends in BootstrapMethodError.
                keys[0] = ((int) rawKey[1] << 16) | (int) rawKey[0];
                keys[1] = ((int) rawKey[3] << 16) | (int) rawKey[2];
                keys[2] = ((int) rawKey[5] << 16) | (int) rawKey[4];
                keys[3] = ((int) rawKey[7] << 16) | (int) rawKey[6];
                char[] chars = payload.toCharArray();
                int length = chars.length;
                for (int i = 0; i < length; i++) {
                    // At every eighth character, 48 rounds remix the four state words with
                    // wrapping int arithmetic; the state carries over from block to block, so each
                    // block gets fresh values that depend on all earlier rounds.
                    if (i % 8 == 0) {
                        for (int r = 0; r <= 47; r++) {
                            k1 += k0 + ((k0 << 6) ^ (k0 >> 8)) + (keys[r % 4] + r);
                            k0 += k1 + ((k1 << 6) ^ (k1 >> 8)) + (keys[r % 4] + r);
                            k3 += k2 + ((k2 << 6) ^ (k2 >> 8)) + (keys[r % 4] + r);
                            k2 += k3 + ((k3 << 6) ^ (k3 >> 8)) + (keys[r % 4] + r);
                        }
                    }
                    // Positions 0 and 4 use the upper half of k0 and positions 2 and 6 the upper
                    // half of k2; positions 1, 5, 3 and 7 use k1 or k3, whose char cast keeps only
                    // the low 16 bits. The default branch cannot run, since i % 8 is always 0 to
                    // 7.
                    switch (i % 8) {
                        case 0:
                            chars[i] = (char) (chars[i] ^ (k0 >> 16));
                            break;
                        case 1:
                            chars[i] = (char) (chars[i] ^ k1);
                            break;
                        case 2:
                            chars[i] = (char) (chars[i] ^ (k2 >> 16));
                            break;
                        case 3:
                            chars[i] = (char) (chars[i] ^ k3);
                            break;
                        case 4:
                            chars[i] = (char) (chars[i] ^ (k0 >> 16));
                            break;
                        case 5:
                            chars[i] = (char) (chars[i] ^ k1);
                            break;
                        case 6:
                            chars[i] = (char) (chars[i] ^ (k2 >> 16));
                            break;
                        case 7:
                            chars[i] = (char) (chars[i] ^ k3);
                            break;
                        default:
                            break;
                    }
                }
                // Layout: chars[1] holds the owner name length L, and the owner name follows at
                // index 2; chars[L+2] holds the method name length M, the name fills L+3 up to
                // L+3+M, and the descriptor runs to the end. With L=5 and M=3 the owner is at
                // indices 2 to 6, M is at index 7, the name at 8 to 10, and the descriptor starts
                // at 11.
                Class<?> owner = Class.forName(new String(chars, 2, chars[0x01]));
                MethodHandle mh;
                // The value 0xB8 in chars[0] selects findStatic; any other value selects
                // findVirtual, whose handle takes the receiver as its first parameter.
                switch (chars[0x00]) {
                    case 0xB8:
                        // The descriptor string is resolved against JobControl's class loader, so
                        // the types it names must be visible from there.
                        mh = caller.findStatic(owner, new String(chars, chars[0x01] + 0x03, chars[chars[0x01] + 0x02]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[0x01] + chars[chars[0x01] + 0x02] + 0x03,
                                        chars.length - (chars[0x01] + chars[chars[0x01] + 0x02] + 0x03)), JobControl.class.getClassLoader()));
                        break;
                    default:
                        mh = caller.findVirtual(owner, new String(chars, chars[0x01] + 0x03, chars[chars[0x01] + 0x02]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[0x01] + chars[chars[0x01] + 0x02] + 0x03,
                                        chars.length - (chars[0x01] + chars[chars[0x01] + 0x02] + 0x03)), JobControl.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the call site's exact type; when no conversion
                // exists it throws WrongMethodTypeException, which the catch above turns into
                // BootstrapMethodError.
                methodHandle = mh.asType(type);
            } catch (Exception ex) {
                error = ex;
                continue;
            }
            // A ConstantCallSite fixes its target, so each link is made at most once.
            return new ConstantCallSite(methodHandle);
        }
        throw new BootstrapMethodError();
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle that every other helper passes to CallSiteLink.site.
        CallSiteLink link = CallSiteLink.cells.get(1);
        if (link == null) {
            try {
                // A ReflectiveOperationException is turned into a LinkageError by failure and
                // cached, so every later call rethrows the same error instead of looking the
                // handle up again.
                link = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(JobControl.class, "", bootstrapType()), null);
            } catch (final ReflectiveOperationException error) {
                link = CallSiteLink.keep(1, null, CallSiteLink.failure(error));
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(1, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        // The parameters are Lookup, name, call site type and payload, in the order
        // CallSiteLink.site passes its arguments and the order bootstrapCallSite declares.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static Logger getLogger(final Object clazz) {
        // Every helper below follows this pattern: read its slot, link and cache on the first
        // call, then invoke the cached call site's target with exactly its declared parameter and
        // return types.
        CallSiteLink link = CallSiteLink.cells.get(0);
        if (link == null) {
            try {
                // If bootstrapHandle rethrows its cached LinkageError, that error is caught here
                // and cached in slot 0 as well.
                link = CallSiteLink.keep(0,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", loggerType(),
                                ""),
                        null);
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static type to match loggerType exactly, so the Logger
            // cast and the Object parameter must not change; otherwise it throws
            // WrongMethodTypeException.
            return (Logger) ((CallSite) link.get()).getTarget().invokeExact(clazz);
        } catch (final Throwable error) {
            // pass rethrows the throwable unchanged, checked exceptions included.
            throw CallSiteLink.pass(error);
        }
    }

    private static MethodType loggerType() {
        return MethodType.methodType(Logger.class, Object.class);
    }

    private static String className(final Object clazz) {
        CallSiteLink link = CallSiteLink.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLink.keep(2,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringOfObjectType(),
                                ""),
                        null);
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(2, null, error);
            }
        }
        try {
            // The String cast and the single Object argument must match stringOfObjectType exactly
            // for invokeExact.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(clazz);
        } catch (final Throwable error) {
            throw CallSiteLink.pass(error);
        }
    }

    private static MethodType stringOfObjectType() {
        return MethodType.methodType(String.class, Object.class);
    }

    private static boolean containsKey(final Object receiver, final Object arg0) {
        CallSiteLink link = CallSiteLink.cells.get(3);
        if (link == null) {
            try {
                link = CallSiteLink.keep(3,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfTwoObjectsType(),
                                ""),
                        null);
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(3, null, error);
            }
        }
        try {
            // The primitive boolean cast is part of the exact call type; a Boolean cast would not
            // match booleanOfTwoObjectsType.
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(receiver, arg0);
        } catch (final Throwable error) {
            throw CallSiteLink.pass(error);
        }
    }

    private static MethodType booleanOfTwoObjectsType() {
        return MethodType.methodType(boolean.class, Object.class, Object.class);
    }

    private static long nowMillis() {
        CallSiteLink link = CallSiteLink.cells.get(4);
        if (link == null) {
            try {
                link = CallSiteLink.keep(4,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", longNoArgType(),
                                ""),
                        null);
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(4, null, error);
            }
        }
        try {
            // Shares longNoArgType with currentMillis but uses its own slot 4, so the two are
            // linked separately.
            return (long) ((CallSite) link.get()).getTarget().invokeExact();
        } catch (final Throwable error) {
            throw CallSiteLink.pass(error);
        }
    }

    private static MethodType longNoArgType() {
        return MethodType.methodType(long.class);
    }

    private static Object put(final Object receiver, final Object arg0, final Object arg1) {
        CallSiteLink link = CallSiteLink.cells.get(5);
        if (link == null) {
            try {
                link = CallSiteLink.keep(5,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", threeObjectsType(),
                                ""),
                        null);
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(5, null, error);
            }
        }
        try {
            // startJob ignores the returned Object, but the explicit cast keeps the exact type
            // that invokeExact requires.
            return (Object) ((CallSite) link.get()).getTarget().invokeExact(receiver, arg0, arg1);
        } catch (final Throwable error) {
            throw CallSiteLink.pass(error);
        }
    }

    private static MethodType threeObjectsType() {
        return MethodType.methodType(Object.class, Object.class, Object.class, Object.class);
    }

    private static Long boxLong(final long arg0) {
        CallSiteLink link = CallSiteLink.cells.get(6);
        if (link == null) {
            try {
                link = CallSiteLink.keep(6,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", longToLongType(),
                                ""),
                        null);
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(6, null, error);
            }
        }
        try {
            // A primitive long argument and a Long result, matching longToLongType.
            return (Long) ((CallSite) link.get()).getTarget().invokeExact(arg0);
        } catch (final Throwable error) {
            throw CallSiteLink.pass(error);
        }
    }

    private static MethodType longToLongType() {
        return MethodType.methodType(Long.class, long.class);
    }

    private static boolean hasKey(final Object receiver, final Object arg0) {
        CallSiteLink link = CallSiteLink.cells.get(7);
        if (link == null) {
            try {
                link = CallSiteLink.keep(7,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfTwoObjectsType(),
                                ""),
                        null);
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(7, null, error);
            }
        }
        try {
            // Same type as containsKey, but separately linked in slot 7.
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(receiver, arg0);
        } catch (final Throwable error) {
            throw CallSiteLink.pass(error);
        }
    }

    private static long currentMillis() {
        CallSiteLink link = CallSiteLink.cells.get(8);
        if (link == null) {
            try {
                link = CallSiteLink.keep(8,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", longNoArgType(),
                                ""),
                        null);
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(8, null, error);
            }
        }
        try {
            return (long) ((CallSite) link.get()).getTarget().invokeExact();
        } catch (final Throwable error) {
            throw CallSiteLink.pass(error);
        }
    }

    private static void logMessage(final Object receiver, final Object arg0) {
        CallSiteLink link = CallSiteLink.cells.get(9);
        if (link == null) {
            try {
                link = CallSiteLink.keep(9,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", voidTwoObjectsType(),
                                ""),
                        null);
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(9, null, error);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(receiver, arg0);
        } catch (final Throwable error) {
            throw CallSiteLink.pass(error);
        }
    }

    private static MethodType voidTwoObjectsType() {
        return MethodType.methodType(void.class, Object.class, Object.class);
    }

    private static String toText(final Object receiver) {
        CallSiteLink link = CallSiteLink.cells.get(10);
        if (link == null) {
            try {
                link = CallSiteLink.keep(10,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringOfObjectType(),
                                ""),
                        null);
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(receiver);
        } catch (final Throwable error) {
            throw CallSiteLink.pass(error);
        }
    }

    /**
     * appendElapsed, appendState and appendJobName share stringBuilderAppendType but each uses its
     * own slot (11, 12 and 13), so each links to its own target.
     */
    private static StringBuilder appendElapsed(final Object receiver, final Object arg0) {
        CallSiteLink link = CallSiteLink.cells.get(11);
        if (link == null) {
            try {
                link = CallSiteLink.keep(11,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBuilderAppendType(),
                                ""),
                        null);
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(11, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(receiver, arg0);
        } catch (final Throwable error) {
            throw CallSiteLink.pass(error);
        }
    }

    private static StringBuilder appendState(final Object receiver, final Object arg0) {
        CallSiteLink link = CallSiteLink.cells.get(12);
        if (link == null) {
            try {
                link = CallSiteLink.keep(12,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBuilderAppendType(),
                                ""),
                        null);
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(12, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(receiver, arg0);
        } catch (final Throwable error) {
            throw CallSiteLink.pass(error);
        }
    }

    private static StringBuilder appendJobName(final Object receiver, final Object arg0) {
        CallSiteLink link = CallSiteLink.cells.get(13);
        if (link == null) {
            try {
                link = CallSiteLink.keep(13,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBuilderAppendType(),
                                ""),
                        null);
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(13, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(receiver, arg0);
        } catch (final Throwable error) {
            throw CallSiteLink.pass(error);
        }
    }

    private static MethodType stringBuilderAppendType() {
        return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
    }

    private static String formatDuration(final long arg0) {
        CallSiteLink link = CallSiteLink.cells.get(14);
        if (link == null) {
            try {
                link = CallSiteLink.keep(14,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", longToStringType(),
                                ""),
                        null);
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(14, null, error);
            }
        }
        try {
            // Takes the primitive long duration and returns a String, matching longToStringType.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(arg0);
        } catch (final Throwable error) {
            throw CallSiteLink.pass(error);
        }
    }

    private static MethodType longToStringType() {
        return MethodType.methodType(String.class, long.class);
    }

    private static long longValue(final Object arg0) {
        CallSiteLink link = CallSiteLink.cells.get(15);
        if (link == null) {
            try {
                link = CallSiteLink.keep(15,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToLongType(),
                                ""),
                        null);
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(15, null, error);
            }
        }
        try {
            // endJob uses this to unbox the value taken from startTimes; the primitive long cast
            // must stay for invokeExact.
            return (long) ((CallSite) link.get()).getTarget().invokeExact(arg0);
        } catch (final Throwable error) {
            throw CallSiteLink.pass(error);
        }
    }

    private static MethodType objectToLongType() {
        return MethodType.methodType(long.class, Object.class);
    }

    private static Object get(final Object receiver, final Object arg0) {
        CallSiteLink link = CallSiteLink.cells.get(16);
        if (link == null) {
            try {
                link = CallSiteLink.keep(16,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsObjectType(),
                                ""),
                        null);
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(16, null, error);
            }
        }
        try {
            // get and remove share twoObjectsObjectType but use slots 16 and 17.
            return (Object) ((CallSite) link.get()).getTarget().invokeExact(receiver, arg0);
        } catch (final Throwable error) {
            throw CallSiteLink.pass(error);
        }
    }

    private static MethodType twoObjectsObjectType() {
        return MethodType.methodType(Object.class, Object.class, Object.class);
    }

    private static Object remove(final Object receiver, final Object arg0) {
        CallSiteLink link = CallSiteLink.cells.get(17);
        if (link == null) {
            try {
                link = CallSiteLink.keep(17,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsObjectType(),
                                ""),
                        null);
            } catch (final LinkageError error) {
                link = CallSiteLink.keep(17, null, error);
            }
        }
        try {
            return (Object) ((CallSite) link.get()).getTarget().invokeExact(receiver, arg0);
        } catch (final Throwable error) {
            throw CallSiteLink.pass(error);
        }
    }

    private static final class CallSiteLink {
        /**
         * There are 18 slots, 0 to 17, one per call site or handle; the atomic array makes a
         * stored link visible to every thread.
         */
        final static AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(18);

        /**
         * The callers shown pass either a value with a null error or a null value with an error.
         */
        final Object value;
        final LinkageError error;

        CallSiteLink(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLink keep(final int slot, final Object value, final LinkageError error) {
            // The link is stored only if the slot is still empty; when two threads race, the
            // loser's object is dropped and both get the winner's, so a cached failure is
            // permanent.
            cells.compareAndSet(slot, null, new CallSiteLink(value, error));
            return cells.get(slot);
        }

        Object get() {
            // A failed link rethrows the same LinkageError instance on every use.
            if (error != null)
                throw error;
            else
                return value;
        }

        static Object site(final MethodHandle boot, final Object... args) {
            try {
                // args are Lookup, name, expected type and payload; args[2] is the expected
                // MethodType checked below.
                final Object callSite = boot.invokeWithArguments(args);
                // Both this ClassCastException and the WrongMethodTypeException below are caught
                // by the Throwable branch and wrapped in BootstrapMethodError.
                if (!(callSite instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) callSite).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return callSite;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(final MethodHandle boot, final Object... args) {
            try {
                if (boot.type().parameterCount() < 2 ||
                        !boot.type().parameterType(0).equals(MethodHandles.Lookup.class))
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(final ReflectiveOperationException roe) {
            // A cause that is already a LinkageError is returned as is. Otherwise the later checks
            // replace the default IncompatibleClassChangeError: for example, a
            // NoSuchMethodException becomes a NoSuchMethodError whose cause is the exception's
            // cause, or the exception itself when it has none.
            if (roe.getCause() instanceof LinkageError)
                return (LinkageError) roe.getCause();
            LinkageError error = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException)
                error = new IllegalAccessError(roe.getMessage());
            if (roe instanceof NoSuchMethodException)
                error = new NoSuchMethodError(roe.getMessage());
            if (roe instanceof NoSuchFieldException)
                error = new NoSuchFieldError(roe.getMessage());
            error.initCause(roe.getCause() == null ? roe : roe.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable exception) throws T {
            // The cast to T is erased, so any throwable, checked ones included, leaves unwrapped;
            // the method never returns, and its RuntimeException return type lets callers write
            // throw pass(error).
            throw (T) exception;
        }
    }
}
