/*
 * Runs an external command given as an argument array and passes each line read from it to a
 * class-wide logger, turning a non-zero exit value, an IOException or an InterruptedException into
 * a checked Exception. Every library step in exec goes through a private static method that owns
 * one slot of CallSiteLinkage.cells. On first use that method builds a call site through
 * CallSiteLinkage.site, stores the site (or its LinkageError) in its slot, and then invokes the
 * site's target with invokeExact. bootstrap derives a key from a site name, XOR-decodes an owner
 * class, member name and descriptor, and binds a static or virtual handle adapted to the requested
 * type. Slot 1 caches the static OS handle with bootstrap's signature that every other slot passes
 * to site, so it is always linked before them.
 */
package com.galletec.nxt.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Logger;

public class OS {

    /**
     * Initializing the class runs getName first, which links slot 1 and then slot 2, and then
     * getLogger, which links slot 0. A linkage failure here therefore fails initialization of OS
     * itself.
     */
    private final static Logger LOGGER = getLogger(getName(OS.class));

    /**
     * Blocks until the command ends: lines are read until readLine yields null, and only then is
     * the exit value awaited; zero returns normally. On a non-zero exit, the thrown message is
     * built from Jar$HumanTime$State.decode's result and the command array rendered by
     * arrayToString.
     */
    public static void exec(String[] command) throws Exception {
        InputStream inputStream = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;
        try {
            ProcessBuilder builder = new ProcessBuilder(command);
            // The boolean true is passed along with the builder; the returned ProcessBuilder is
            // not used.
            redirectErrorStream(builder, true);
            Process process = start(builder);
            // The stream obtained from the started process is wrapped twice so that readLine can
            // be applied to a BufferedReader.
            inputStream = getInputStream(process);
            isr = new InputStreamReader(inputStream);
            reader = new BufferedReader(isr);

            String line = null;

            // Output is drained before waitFor is called. Each non-null line goes to log with
            // LOGGER as the first argument.
            while ((line = readLine(reader)) != null) {
                log(LOGGER, line);
            }

            int exitValue = waitFor(process);
            // Any non-zero value, negative or positive, counts as failure.
            if (exitValue != 0) {
                // The chain runs inside out: a new StringBuilder goes to appendPrefix, its result
                // goes to appendCommand with arrayToString(command), and builderToString produces
                // the message.
                throw new Exception(builderToString(appendCommand(appendPrefix(new StringBuilder(), Jar$HumanTime$State.decode("")), arrayToString(command))));
            }

            // Closed innermost first: the raw stream, then its InputStreamReader, then the
            // BufferedReader.
            closeStream(inputStream);
            closeReader(isr);
            closeBufferedReader(reader);
        } catch (IOException ex) {
            // Uses the OnError variants in slots 16 to 19 rather than slots 9 to 12, so this
            // message is built through separate call sites; the IOException is kept as the cause.
            throw new Exception(errorBuilderToString(appendCommandOnError(appendPrefixOnError(new StringBuilder(), Jar$HumanTime$State.decode("")), arrayToStringOnError(command))), ex);

        } catch (InterruptedException ex) {
            // Interruption takes the same message path as an I/O failure, with the
            // InterruptedException as the cause.
            throw new Exception(errorBuilderToString(appendCommandOnError(appendPrefixOnError(new StringBuilder(), Jar$HumanTime$State.decode("")), arrayToStringOnError(command))), ex);

        }
    }

    // Resolves a call site: owner class, member name and descriptor are decoded
    // from the encoded string with a key built from the first eight chars of the site name.
    private static Object bootstrap(MethodHandles.Lookup lookup, String siteName, MethodType type, String encoded) {
        // state is set to 2 at the top of the try, so the while body runs at most once. Success
        // returns from inside the loop, while any exception is stored, and the continue re-tests
        // state, which ends the loop and reaches the BootstrapMethodError below.
        int state = 0;
        java.lang.Exception failure = null;

        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                MethodHandle resolved;
                Class owner;
                int second;
                int length;
                int first;
                int fourth;
                int third;
                int round;
                int[] key;
                char[] keyChars;
                char[] chars;
                int index;
                char decoded;
                int position;
                // Each key word packs two site-name chars, with the odd-indexed one in the high 16
                // bits; chars 0x41 and 0x42 give 0x00420041. A name shorter than eight chars
                // throws ArrayIndexOutOfBoundsException here, which ends in BootstrapMethodError.
                key = new int[4];
                keyChars = siteName.toCharArray();
                key[0] = (keyChars[1] << 16) | (int) keyChars[0];
                key[1] = (keyChars[3] << 16) | (int) keyChars[2];
                key[2] = (keyChars[5] << 16) | (int) keyChars[4];
                key[3] = (keyChars[7] << 16) | (int) keyChars[6];
                chars = encoded.toCharArray();
                length = chars.length;
                // The four accumulators start at zero on every call, so the output depends only on
                // the key and the encoded chars.
                second = 0;
                third = 0;
                first = 0;
                fourth = 0;
                for (index = 0; index < length; ++index) {
                    position = index;
                    // The accumulators are remixed before chars 0, 8, 16 and so on. Each remix
                    // runs 48 rounds cycling through key words 0 to 3 and adds round, so repeated
                    // key words still give different steps; int overflow wraps silently.
                    if (index % 8 == 0) {
                        for (round = 0; round <= 47; ++round) {
                            second += first + ((first << 6) ^ (first >> 8)) + (key[round % 4] + round);
                            first += second + ((second << 6) ^ (second >> 8)) + (key[round % 4] + round);
                            fourth += third + ((third << 6) ^ (third >> 8)) + (key[round % 4] + round);
                            third += fourth + ((fourth << 6) ^ (fourth >> 8)) + (key[round % 4] + round);
                        }
                    }
                    // Within each block of eight, positions 0 and 4 use bits 16 to 31 of first, 1
                    // and 5 the low 16 bits of second, 2 and 6 bits 16 to 31 of third, and 3 and 7
                    // the low 16 bits of fourth. The (char) cast keeps only the low 16 bits of
                    // each XOR, and since XOR is its own inverse, the same stream maps decoded
                    // chars back.
                    switch(index % 8) {
                        case 0:
                            decoded = (char) (chars[position] ^ (first >> 16));
                            chars[position] = decoded;
                            break;
                        case 1:
                            chars[position] = (char) (chars[position] ^ second);
                            break;
                        case 2:
                            decoded = (char) (chars[position] ^ (third >> 16));
                            chars[position] = decoded;
                            break;
                        case 3:
                            chars[position] = (char) (chars[position] ^ fourth);
                            break;
                        case 4:
                            decoded = (char) (chars[position] ^ (first >> 16));
                            chars[position] = decoded;
                            break;
                        case 5:
                            chars[position] = (char) (chars[position] ^ second);
                            break;
                        case 6:
                            decoded = (char) (chars[position] ^ (third >> 16));
                            chars[position] = decoded;
                            break;
                        case 7:
                            chars[position] = (char) (chars[position] ^ fourth);
                            break;
                    }
                }
                // The decoded layout is: a tag in chars[0], the owner name length in chars[1], the
                // owner name from index 2, the member name length right after it, then the member
                // name, with the descriptor filling the rest. For example, with chars[1] = 5 and
                // chars[7] = 3, the owner is chars 2 to 6, the name is chars 8 to 10, and the
                // descriptor starts at 11 (5 + 3 + 3).
                owner = Class.forName(new String(chars, 2, chars[1]));
                // Tag 184, the JVM invokestatic opcode, selects findStatic; any other tag selects
                // findVirtual, whose handle takes the receiver as its first parameter. The
                // descriptor is parsed with OS's class loader.
                switch (chars[0]) {
                    case 184:
                        resolved = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), OS.class.getClassLoader()));
                        break;
                    default:
                        resolved = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), OS.class.getClassLoader()));
                        break;
                }
                // asType adapts the member's exact type to the call site's type, for example
                // casting an Object receiver to the owner class. Each caller's invokeExact must
                // therefore match type, not the member's own descriptor.
                handle = resolved.asType(type);
            } catch (java.lang.Exception ex) {
                failure = ex;
                continue;
            }

            // A ConstantCallSite's target never changes, and CallSiteLinkage then keeps this
            // object in its slot.
            return new ConstantCallSite(handle);
        }

        java.lang.Exception cause = failure;
        throw new BootstrapMethodError();
    }

    /**
     * Slot 0 is linked once and then invoked as an (Object)Logger site. A cached LinkageError is
     * rethrown by get() on every call, and anything thrown by the target passes out unchanged
     * through pass.
     */
    private static Logger getLogger(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // site() checks the bootstrap result against getLoggerType(), so that type and the
                // invokeExact call below must be changed together.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(),  MethodHandles.lookup(),  "", getLoggerType(),  ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact requires the call's static types to equal the site type: the Object
            // argument plus the Logger cast make the call (Object)Logger.
            return (Logger) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 1 resolves, once, a static method on OS with bootstrapType's signature. Each site()
     * call in this class receives it as the bootstrap handle.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(OS.class,  "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // The reflective failure is converted to a matching LinkageError so it can be
                // cached and rethrown like any other linkage failure.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        // No target is invoked here: the cached handle itself is returned, or the cached error is
        // thrown.
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType, String)Object, the same parameter list as bootstrap; the two
     * must stay in step.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class,  String.class,  MethodType.class,  String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Used by slot 0 only.
     */
    private static MethodType getLoggerType() {
        Class[] parameters = new Class[]{Object.class};
        return MethodType.methodType(Logger.class, parameters);
    }

    /**
     * Slot 2: an (Object)String site, called once during class initialization.
     */
    private static String getName(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(),  MethodHandles.lookup(),  "", stringType(),  ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Shared by slots 2, 6, 9 and 16, each of which calls its target with one Object and casts the
     * result to String.
     */
    private static MethodType stringType() {
        Class[] parameters = new Class[]{Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 3: (Object, boolean)ProcessBuilder. The boolean stays primitive because redirectType
     * uses Boolean.TYPE, which invokeExact needs to match.
     */
    private static ProcessBuilder redirectErrorStream(Object target, boolean value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(),  MethodHandles.lookup(),  "", redirectType(),  ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            return (ProcessBuilder) ((CallSite) linked.get()).getTarget().invokeExact(target, value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType redirectType() {
        Class[] parameters = new Class[]{Object.class,  Boolean.TYPE};
        return MethodType.methodType(ProcessBuilder.class, parameters);
    }

    /**
     * Slot 4: (Object)Process; exec passes its ProcessBuilder here.
     */
    private static Process start(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(),  MethodHandles.lookup(),  "", startType(),  ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }

        try {
            return (Process) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType startType() {
        Class[] parameters = new Class[]{Object.class};
        return MethodType.methodType(Process.class, parameters);
    }

    /**
     * Slot 5: (Object)InputStream; exec wraps the result in two readers.
     */
    private static InputStream getInputStream(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(),  MethodHandles.lookup(),  "", inputStreamType(),  ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }

        try {
            return (InputStream) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType inputStreamType() {
        Class[] parameters = new Class[]{Object.class};
        return MethodType.methodType(InputStream.class, parameters);
    }

    /**
     * Slot 6 has the same (Object)String type as slot 2 but its own cell, so it is linked and
     * cached separately; exec keeps calling it until it returns null.
     */
    private static String readLine(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(),  MethodHandles.lookup(),  "", stringType(),  ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 7: (Object, Object)void. With no result, invokeExact is written as a statement, which
     * matches the void return.
     */
    private static void log(Object target, Object message) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(),  MethodHandles.lookup(),  "", logType(),  ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, message);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType logType() {
        Class[] parameters = new Class[]{Object.class,  Object.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slot 8: (Object)int. The (int) cast keeps the return primitive to match Integer.TYPE, and
     * any Throwable from the target, checked ones included, leaves through pass even though no
     * throws clause is declared.
     */
    private static int waitFor(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(),  MethodHandles.lookup(),  "", waitForType(),  ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType waitForType() {
        Class[] parameters = new Class[]{Object.class};
        return MethodType.methodType(Integer.TYPE, parameters);
    }

    /**
     * Slot 9: (Object)String, applied to the builder on the non-zero-exit path.
     */
    private static String builderToString(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(),  MethodHandles.lookup(),  "", stringType(),  ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 10: (Object, Object)StringBuilder. It returns a StringBuilder that exec feeds straight
     * into builderToString.
     */
    private static StringBuilder appendCommand(Object target, Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(),  MethodHandles.lookup(),  "", stringBuilderType(),  ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(target, value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 11 has the same type as slot 10; in exec it runs first on the fresh StringBuilder, and
     * its result feeds appendCommand.
     */
    private static StringBuilder appendPrefix(Object target, Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(),  MethodHandles.lookup(),  "", stringBuilderType(),  ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(target, value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 12: (Object[])String. A String[] argument widens to Object[] at the Java call, so the
     * site type stays Object[].
     */
    private static String arrayToString(Object[] array) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(),  MethodHandles.lookup(),  "", arrayToStringType(),  ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(array);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Shared by slots 12 and 19.
     */
    private static MethodType arrayToStringType() {
        Class[] parameters = new Class[]{Object[].class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 13: (Object)void, the first of the three closing calls in exec.
     */
    private static void closeStream(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(),  MethodHandles.lookup(),  "", voidObjectType(),  ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(13, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Shared by slots 13, 14 and 15.
     */
    private static MethodType voidObjectType() {
        Class[] parameters = new Class[]{Object.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slot 14: (Object)void, applied to the InputStreamReader.
     */
    private static void closeReader(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(),  MethodHandles.lookup(),  "", voidObjectType(),  ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(14, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 15: (Object)void, applied to the BufferedReader.
     */
    private static void closeBufferedReader(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(),  MethodHandles.lookup(),  "", voidObjectType(),  ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(15, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 16: (Object)String, the last step of the error-path message.
     */
    private static String errorBuilderToString(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(),  MethodHandles.lookup(),  "", stringType(),  ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(16, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 17: (Object, Object)StringBuilder, receiving arrayToStringOnError's result on the error
     * path.
     */
    private static StringBuilder appendCommandOnError(Object target, Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(),  MethodHandles.lookup(),  "", stringBuilderType(),  ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(17, null, error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(target, value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 18: (Object, Object)StringBuilder, run first on the error path's fresh StringBuilder.
     */
    private static StringBuilder appendPrefixOnError(Object target, Object value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(),  MethodHandles.lookup(),  "", stringBuilderType(),  ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(18, null, error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(target, value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 19: (Object[])String, the error-path counterpart of slot 12 with its own cache cell.
     */
    private static String arrayToStringOnError(Object[] array) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(),  MethodHandles.lookup(),  "", arrayToStringType(),  ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(19, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(array);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Shared by slots 10, 11, 17 and 18.
     */
    private static MethodType stringBuilderType() {
        Class[] parameters = new Class[]{Object.class,  Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    // Caches each linked call site (or its linkage error) in a fixed cell.
    private static final class CallSiteLinkage {
        /**
         * Twenty slots, 0 to 19, each owned by exactly one method of OS. A new call site needs a
         * larger array and an unused index.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(20);
        final Object value;
        final LinkageError error;

        /**
         * Callers pass either a value with a null error, or null with an error.
         */
        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first entry stored. If two threads link the same slot, the later
         * entry is dropped and both return the winner's, so every caller sees one call site per
         * slot; a cached error is never replaced, so a slot that failed once keeps failing.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached LinkageError on every call instead of retrying linkage.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments follow bootstrap's order (lookup, name, type, extra string), so arguments[2]
         * is the requested MethodType, and the site's target must equal it exactly. Errors pass
         * through unchanged; any other throwable, including the ClassCastException and
         * WrongMethodTypeException raised here, becomes the cause of a BootstrapMethodError.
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
         * Prefers an existing LinkageError cause. Otherwise it maps the exception kind, defaulting
         * to IncompatibleClassChangeError, and chains the original cause or, when there is none,
         * the exception itself.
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
         * Throws any Throwable without declaring it: the cast to T is unchecked and erased, so
         * checked exceptions escape too. The RuntimeException return type only lets callers write
         * throw pass(x) so the compiler sees that path end; the method never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
