/*
 * Runs an external command on a worker thread, splits its standard output into lines and feeds
 * each line, with a pattern, into a LineDiff together with the shared output and error buffers. It
 * then stores either the finished diff or a wrapped IOException in the caller's result array.
 * Almost every library call goes through a private static method that links a call site on first
 * use via the bootstrap method and caches it, or its linkage failure, in a fixed slot of
 * LinkageCell.cells (slots 0 to 24). After that, each call invokes the cached target with
 * invokeExact. The started process is published through the caller's processes array under that
 * array's lock.
 */
package com.app.model.process;

import com.app.model.LineDiff;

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
import java.util.regex.Pattern;

/**
 * Runnable whose whole output goes through the shared references passed to the constructor, so the
 * caller reads results from them after the thread finishes rather than from a return value.
 */
class ProcessRunner implements Runnable {
    final DiffRunner owner;
    final String command;
    /**
     * Shared with the caller; index 0 receives the started Process and is written only while
     * holding this array's lock.
     */
    final Process[] processes;
    /**
     * Passed unchanged to line processing and final reporting, so the caller's buffer collects
     * whatever those calls append.
     */
    final StringBuffer output;
    final StringBuffer errors;
    /**
     * Shared with the caller; index 0 ends up holding either a LineDiff on success or the
     * Throwable built in the catch block, so readers must check its type.
     */
    final Object[] result;

    /**
     * Keeps the given references as they are; nothing is copied, so writes made by run() land in
     * the caller's own arrays and buffers.
     */
    ProcessRunner(DiffRunner owner, String command, Process[] processes,
            StringBuffer output, StringBuffer errors, Object[] result) {
        this.owner = owner;
        this.command = command;
        this.processes = processes;
        this.output = output;
        this.errors = errors;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            // The dynamically linked calls can throw IOException without declaring it.
            if (false) {
                throw (IOException) null;
            }
            // Logs a line made of text from TextUtil.decode followed by the command, before the
            // process is started.
            logMessage(logger(), toText(appendText(appendSeparator(new StringBuilder(),
                    TextUtil.decode("")), command)));
            // Assigning under the array's lock lets other code that locks the same array see a
            // complete Process reference.
            synchronized (processes) {
                processes[0] = execute(currentRuntime(), command);
            }
            // Only the process's standard output is read here, decoded with the reader's default
            // charset.
            InputStreamReader outputReader = new InputStreamReader(streamOf(processes[0]));
            // Each read fills at most these 1024 chars, so a long line is built up across several
            // reads in lineBuffer.
            char[] buffer = new char[1024];
            StringBuilder lineBuffer = new StringBuilder();
            LineDiff diff = new LineDiff();
            int count;
            // The loop ends on a zero or negative count, which for a Reader means end of stream.
            while ((count = readChars(outputReader, buffer)) > 0) {
                for (int i = 0; i < count; i++) {
                    // A newline ends the pending line and any carriage return is dropped. For
                    // example, "ab\r\ncd" passes "ab" on at the newline and leaves "cd" waiting
                    // for the next read or for the final-line step.
                    if (buffer[i] == '\n') {
                        String line = trimLine(lineBuffer);
                        processLine(line, linePattern(), diff, output, errors);
                        // Emptying the builder after each line keeps the next line from being
                        // appended to the previous one's text.
                        deleteRange(lineBuffer, 0, length(lineBuffer));
                    } else if (buffer[i] != '\r') {
                        appendChar(lineBuffer, buffer[i]);
                    }
                }
            }
            // Text left after the last newline is an unterminated final line; it goes to a
            // separate call with its own pattern, and is skipped when the output ended exactly on
            // a newline.
            if (lengthOf(lineBuffer) > 0) {
                processFinalLine(builderText(lineBuffer), endPattern(), diff, output, errors);
            }
            // Reporting runs only after every line has been processed, and result[0] is set only
            // once reporting returns.
            reportResult(diff, output, errors);
            result[0] = diff;
        } catch (IOException e) {
            // Reached for IOExceptions from any step, including those rethrown unchecked through
            // the linked calls; the message is built from a decoded prefix plus the command, and
            // the original exception is passed along as the cause.
            result[0] = wrapError(new IOException(errorText(appendErrorCommand(appendErrorPrefix(new StringBuilder(),
                    TextUtil.decode("")), command))), e);
        }
    }

    // Decodes the target class, method name and descriptor of a dynamic call site and binds it.
    private static Object bootstrap(MethodHandles.Lookup lookup, String operation, MethodType methodType, String encodedData) {
        MethodHandle handle;
        try {
            int state0 = 0;
            int state1 = 0;
            int state2 = 0;
            int state3 = 0;
            // The key is packed from the first eight chars of the operation name, two 16-bit chars
            // per int. A shorter name makes the index access fail, which the catch below turns
            // into BootstrapMethodError.
            char[] operationChars = operation.toCharArray();
            int[] key = new int[4];
            key[0] = operationChars[0] | (operationChars[1] << 16);
            key[1] = operationChars[2] | (operationChars[3] << 16);
            key[2] = operationChars[4] | (operationChars[5] << 16);
            key[3] = operationChars[6] | (operationChars[7] << 16);
            char[] data = encodedData.toCharArray();
            // The four state words are stirred for 48 rounds at the start of every 8-char block.
            // Because the states carry over between blocks, each block gets a different keystream.
            for (int i = 0; i < data.length; i++) {
                if (i % 8 == 0) {
                    for (int j = 0; j <= 47; j++) {
                        int keyIndex = j % 4;
                        int term = key[keyIndex] + j;
                        state1 += state0 + ((state0 << 6) ^ (state0 >> 8)) + term;
                        state0 += state1 + ((state1 << 6) ^ (state1 >> 8)) + term;
                        state3 += state2 + ((state2 << 6) ^ (state2 >> 8)) + term;
                        state2 += state3 + ((state3 << 6) ^ (state3 >> 8)) + term;
                    }
                }
                // Within a block, positions 0 and 4 take the high half of state0, positions 1 and
                // 5 the low half of state1, positions 2 and 6 the high half of state2, and the
                // rest the low half of state3.
                char keystream = switch (i % 8) {
                    case 0, 4 -> (char) (state0 >>> 16);
                    case 1, 5 -> (char) state1;
                    case 2, 6 -> (char) (state2 >>> 16);
                    default -> (char) state3;
                };
                // XOR with the same keystream is its own inverse, so the stored chars are restored
                // in place.
                data[i] = (char) (data[i] ^ keystream);
            }
            // Decoded layout: data[0] chooses the lookup kind, data[1] is the class-name length
            // with the name from index 2, then a method-name length, that name, and a descriptor
            // running to the end. With data[1] = 5 and a method-name length of 3 at index 7, the
            // name starts at 8 and the descriptor at 11.
            Class<?> owner = Class.forName(new String(data, 2, data[1]));
            // The value 0xb8 selects a static lookup; every other value looks up a virtual method
            // on the decoded class.
            handle = (switch (data[0]) {
                case 0xb8 -> lookup.findStatic(owner, new String(data, 3 + data[1], data[2 + data[1]]),
                        MethodType.fromMethodDescriptorString(new String(data, 3 + data[1] + data[2 + data[1]],
                                data.length - (3 + data[1] + data[2 + data[1]])), ProcessRunner.class.getClassLoader()));
                default -> lookup.findVirtual(owner, new String(data, 3 + data[1], data[2 + data[1]]),
                        MethodType.fromMethodDescriptorString(new String(data, 3 + data[1] + data[2 + data[1]],
                                data.length - (3 + data[1] + data[2 + data[1]])), ProcessRunner.class.getClassLoader()));
            }).asType(methodType);
        } catch (Exception e) {
            // Any failure here, whether from decoding, class loading, lookup, descriptor parsing
            // or type adaptation, becomes a BootstrapMethodError with no cause attached.
            throw new BootstrapMethodError();
        }
        // A ConstantCallSite's target cannot be changed, so one successful link serves every later
        // call through that slot.
        return new ConstantCallSite(handle);
    }

    /**
     * Holds the outcome of one linkage attempt, either a value or the LinkageError it failed with,
     * so each slot is resolved only once.
     */
    private static final class LinkageCell {
        /**
         * Slot 0 is used by logMessage, slot 1 by the bootstrap handle, and slots 2 to 24 by the
         * other linked calls; the atomic array lets racing first uses settle on a single stored
         * cell.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(25);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first cell stored in an empty slot is kept. A thread that loses the race gets
         * the winner's cell back, so two threads may both run the bootstrap but all callers use
         * the same result.
         */
        static LinkageCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        /**
         * A cached failure is rethrown on every use, so a slot that failed to link never retries.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Requires the bootstrap to return a CallSite whose target type equals args[2], the
         * MethodType it was asked for. Errors pass through unchanged, and any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite site))
                    throw new ClassCastException();
                if (!(site.getTarget().type().equals(args[2])))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Checks that the bootstrap takes at least two parameters with a Lookup first, then passes
         * its value through an identity handle for the class in args[2], which converts or casts
         * it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise
         * IncompatibleClassChangeError is the default, replaced by the matching error for access,
         * method and field failures, with the cause set to the original cause or, failing that, to
         * the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError linkageError)
                return linkageError;
            LinkageError mapped = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException)
                mapped = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException)
                mapped = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException)
                mapped = new NoSuchFieldError(error.getMessage());
            mapped.initCause(error.getCause() != null ? error.getCause() : error);
            return mapped;
        }

        /**
         * The cast to T is erased, so the original throwable is rethrown unwrapped and checked
         * exceptions such as IOException escape methods that do not declare them. The return type
         * lets callers write "throw pass(...)" so the compiler treats the call as ending the
         * method.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Slot 1 caches a handle to a static method of this class with the bootstrap signature, or the
     * error from looking it up; every linked call needs this handle first.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup()
                    .findStatic(ProcessRunner.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Matches the bootstrap method's parameters (Lookup, String, MethodType, String) and its
     * Object return type.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class,
                new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
    }

    /**
     * invokeExact needs the call's static types to match the site type exactly. That is why
     * parameters are declared Object here and in the other linked calls, matching logType.
     */
    private static void logMessage(Object logger, Object message) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    logType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(0, null, error);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(logger, message);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodType logType() {
        return MethodType.methodType(void.class,
                new Class<?>[] { Object.class, Object.class });
    }

    /**
     * Slot 2; the (Logger) cast on invokeExact makes the call's return type match loggerType
     * exactly, which invokeExact requires.
     */
    private static Logger logger() {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    loggerType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return  (Logger) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodType loggerType() {
        return MethodType.methodType(Logger.class,
                new Class<?>[] { });
    }

    /**
     * Slot 3, shared type with slots 11, 18 and 22. Each has its own slot, so each links its own
     * target even though the types match.
     */
    private static String toText(Object value) {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    stringType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return  (String) ((CallSite) cell.get()).getTarget().invokeExact(value);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class,
                new Class<?>[] { Object.class });
    }

    /**
     * Slot 4; used in run() on the builder returned by appendSeparator, so the chained calls build
     * one message.
     */
    private static StringBuilder appendText(Object builder, Object value) {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    builderType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return  (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodType builderType() {
        return MethodType.methodType(StringBuilder.class,
                new Class<?>[] { Object.class, Object.class });
    }

    /**
     * Slot 5; receives the fresh StringBuilder first, before appendText adds the command.
     */
    private static StringBuilder appendSeparator(Object builder, Object value) {
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    builderType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(5, null, error);
            }
        }
        try {
            return  (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 6; called with the Runtime from currentRuntime and the command, and its Process is
     * stored in processes[0].
     */
    private static Process execute(Object runtime, Object value) {
        LinkageCell cell = LinkageCell.cells.get(6);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    executeType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(6, null, error);
            }
        }
        try {
            return  (Process) ((CallSite) cell.get()).getTarget().invokeExact(runtime, value);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodType executeType() {
        return MethodType.methodType(Process.class,
                new Class<?>[] { Object.class, Object.class });
    }

    /**
     * Slot 7; takes no arguments and returns the Runtime passed to execute.
     */
    private static Runtime currentRuntime() {
        LinkageCell cell = LinkageCell.cells.get(7);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(7, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    runtimeType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(7, null, error);
            }
        }
        try {
            return  (Runtime) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodType runtimeType() {
        return MethodType.methodType(Runtime.class,
                new Class<?>[] { });
    }

    /**
     * Slot 8; gets the stream that run() wraps in an InputStreamReader.
     */
    private static InputStream streamOf(Object process) {
        LinkageCell cell = LinkageCell.cells.get(8);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(8, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    streamType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(8, null, error);
            }
        }
        try {
            return  (InputStream) ((CallSite) cell.get()).getTarget().invokeExact(process);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodType streamType() {
        return MethodType.methodType(InputStream.class,
                new Class<?>[] { Object.class });
    }

    /**
     * Slot 9; the char[] parameter keeps its exact type in readType, so the buffer reaches the
     * target without adaptation and the int count comes back unboxed.
     */
    private static int readChars(Object reader, char[] buffer) {
        LinkageCell cell = LinkageCell.cells.get(9);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(9, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    readType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(9, null, error);
            }
        }
        try {
            return  (int) ((CallSite) cell.get()).getTarget().invokeExact(reader, buffer);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodType readType() {
        return MethodType.methodType(int.class,
                new Class<?>[] { Object.class, char[].class });
    }

    /**
     * Slot 10; receives the line, the pattern from linePattern, the diff and both buffers, and
     * returns nothing.
     */
    private static void processLine(Object value, Object name, Object diff, Object first, Object second) {
        LinkageCell cell = LinkageCell.cells.get(10);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(10, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    processLineType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(10, null, error);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(value, name, diff, first, second);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodType processLineType() {
        return MethodType.methodType(void.class,
                new Class<?>[] { Object.class, Object.class, Object.class, Object.class, Object.class });
    }

    /**
     * Slot 11; turns the pending builder content into the String that processLine receives.
     */
    private static String trimLine(Object builder) {
        LinkageCell cell = LinkageCell.cells.get(11);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(11, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    stringType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(11, null, error);
            }
        }
        try {
            return  (String) ((CallSite) cell.get()).getTarget().invokeExact(builder);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 12; fetched again for every line, though after the first call the link itself is
     * cached.
     */
    private static Pattern linePattern() {
        LinkageCell cell = LinkageCell.cells.get(12);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(12, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    patternType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(12, null, error);
            }
        }
        try {
            return  (Pattern) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodType patternType() {
        return MethodType.methodType(Pattern.class,
                new Class<?>[] { });
    }

    /**
     * Slot 13; run() passes 0 and the current length, so the whole builder is emptied.
     */
    private static StringBuilder deleteRange(Object builder, int start, int end) {
        LinkageCell cell = LinkageCell.cells.get(13);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(13, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    deleteRangeType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(13, null, error);
            }
        }
        try {
            return  (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(builder, start, end);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodType deleteRangeType() {
        return MethodType.methodType(StringBuilder.class,
                new Class<?>[] { Object.class, int.class, int.class });
    }

    /**
     * Slot 14; gives the end index for deleteRange.
     */
    private static int length(Object builder) {
        LinkageCell cell = LinkageCell.cells.get(14);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(14, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    intType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(14, null, error);
            }
        }
        try {
            return  (int) ((CallSite) cell.get()).getTarget().invokeExact(builder);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodType intType() {
        return MethodType.methodType(int.class,
                new Class<?>[] { Object.class });
    }

    /**
     * Slot 15; the char parameter stays primitive in appendCharType, so no boxing happens per
     * character.
     */
    private static StringBuilder appendChar(Object builder, char value) {
        LinkageCell cell = LinkageCell.cells.get(15);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(15, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    appendCharType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(15, null, error);
            }
        }
        try {
            return  (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodType appendCharType() {
        return MethodType.methodType(StringBuilder.class,
                new Class<?>[] { Object.class, char.class });
    }

    /**
     * Slot 16 has the same type as slot 14 but is linked separately; run() uses it only to check
     * for leftover text after the loop.
     */
    private static int lengthOf(Object builder) {
        LinkageCell cell = LinkageCell.cells.get(16);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(16, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    intType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(16, null, error);
            }
        }
        try {
            return  (int) ((CallSite) cell.get()).getTarget().invokeExact(builder);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 17; same shape as processLine but linked on its own, and used only for the unterminated
     * last line.
     */
    private static void processFinalLine(Object value, Object name, Object diff, Object first, Object second) {
        LinkageCell cell = LinkageCell.cells.get(17);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(17, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    processLineType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(17, null, error);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(value, name, diff, first, second);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 18; converts the leftover builder to the String handed to processFinalLine.
     */
    private static String builderText(Object value) {
        LinkageCell cell = LinkageCell.cells.get(18);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(18, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    stringType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(18, null, error);
            }
        }
        try {
            return  (String) ((CallSite) cell.get()).getTarget().invokeExact(value);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 19; supplies the pattern used for the final line instead of linePattern's.
     */
    private static Pattern endPattern() {
        LinkageCell cell = LinkageCell.cells.get(19);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(19, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    patternType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(19, null, error);
            }
        }
        try {
            return  (Pattern) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 20; called once with the diff and both buffers after all input has been consumed.
     */
    private static void reportResult(Object diff, Object output, Object errors) {
        LinkageCell cell = LinkageCell.cells.get(20);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(20, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    reportType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(20, null, error);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(diff, output, errors);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodType reportType() {
        return MethodType.methodType(void.class,
                new Class<?>[] { Object.class, Object.class, Object.class });
    }

    /**
     * Slot 21; combines the new IOException and the caught one into the Throwable stored in
     * result[0].
     */
    private static Throwable wrapError(Object message, Object cause) {
        LinkageCell cell = LinkageCell.cells.get(21);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(21, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    wrapErrorType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(21, null, error);
            }
        }
        try {
            return  (Throwable) ((CallSite) cell.get()).getTarget().invokeExact(message, cause);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodType wrapErrorType() {
        return MethodType.methodType(Throwable.class,
                new Class<?>[] { Object.class, Object.class });
    }

    /**
     * Slot 22; turns the error message builder into text for the IOException constructor.
     */
    private static String errorText(Object builder) {
        LinkageCell cell = LinkageCell.cells.get(22);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(22, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    stringType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(22, null, error);
            }
        }
        try {
            return  (String) ((CallSite) cell.get()).getTarget().invokeExact(builder);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 23; appends the command after the prefix on the error path.
     */
    private static StringBuilder appendErrorCommand(Object builder, Object value) {
        LinkageCell cell = LinkageCell.cells.get(23);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(23, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    builderType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(23, null, error);
            }
        }
        try {
            return  (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 24; receives the fresh StringBuilder and the decoded prefix first on the error path,
     * mirroring appendSeparator on the normal path.
     */
    private static StringBuilder appendErrorPrefix(Object builder, Object value) {
        LinkageCell cell = LinkageCell.cells.get(24);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(24, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    builderType(), ""), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(24, null, error);
            }
        }
        try {
            return  (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }
}
