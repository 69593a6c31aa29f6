/*
 * Opens files for reading behind three checks and offers line-reading, separator and extension
 * helpers, but nearly every underlying operation goes through a private wrapper that links a
 * method handle on first use. Each wrapper owns one cell of the shared CallSiteLinkage.linkCells
 * array; on first call it gets the findBootstrap handle cached in cell 1, runs it to decode a
 * target from bootstrap data, and caches the resulting ConstantCallSite or the linkage error. The
 * first result stored in a cell is kept and reused by every later call. The public methods only
 * compose these wrappers, so what they do depends on what each cell links to at run time.
 */
package com.galletec.nxt.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Logger;

public class FileUtils {
    /**
     * Set during class initialization: getName in cell 2 turns the class object into a String,
     * then getLogger in cell 0 maps it to a Logger. Linking cell 2 first forces cell 1, the
     * bootstrap handle, to be resolved before anything else. If either link fails, the failure is
     * raised while FileUtils is being initialized, and the class is then unusable.
     */
    private static final Logger logger = getLogger(getName(FileUtils.class));

    /**
     * Runs three tests before opening: the cell-3 test must pass, the cell-4 test must fail, and
     * the cell-9 test must pass. Only then is a FileInputStream created, and the caller owns it
     * and must close it. Each failed test builds its own message: FileNotFoundException for cell
     * 3, plain IOException for cells 4 and 9.
     */
    public static FileInputStream openInputStream(File file) throws IOException {
        // A false result skips both later tests and goes straight to the FileNotFoundException
        // branch, so this case is reported before any directory or readability test.
        if (exists(file)) {
            // The cell-4 test comes before the cell-9 test, so a path that fails both gets the
            // directory message.
            if (isDirectory(file)) {
                // The message is built as a chain: each append wrapper takes the builder returned
                // by the one before it and adds decoded text, then the File, then more decoded
                // text. The cell-5 wrapper then turns the final builder into the String.
                StringBuilder stringBuilder1 = new StringBuilder();
                StringBuilder stringBuilder2 = appendDirPrefix(stringBuilder1, Jar$HumanTime$State.decode(""));
                StringBuilder stringBuilder3 = appendDirFile(stringBuilder2, file);
                StringBuilder stringBuilder4 = appendDirSuffix(stringBuilder3, Jar$HumanTime$State.decode(""));
                String message = buildDirMessage(stringBuilder4);
                throw new IOException(message);
            } else if (!canRead(file)) {
                // Same chain as the directory branch but through cells 13, 12, 11 and 10, so each
                // message has its own cells and can be relinked on its own.
                StringBuilder stringBuilder1 = new StringBuilder();
                StringBuilder stringBuilder2 = appendReadPrefix(stringBuilder1, Jar$HumanTime$State.decode(""));
                StringBuilder stringBuilder3 = appendReadFile(stringBuilder2, file);
                StringBuilder stringBuilder4 = appendReadSuffix(stringBuilder3, Jar$HumanTime$State.decode(""));
                String message = buildReadMessage(stringBuilder4);
                throw new IOException(message);
            } else {
                // The only direct call in this method; any failure here comes from the
                // FileInputStream constructor itself, which throws FileNotFoundException.
                return new FileInputStream(file);
            }
        } else {
            // Cells 17, 16 and 15 append the parts and cell 14 turns the builder into text.
            // FileNotFoundException extends IOException, so callers catching IOException also see
            // this case.
            StringBuilder stringBuilder1 = new StringBuilder();
            StringBuilder stringBuilder2 = appendNotFoundPrefix(stringBuilder1, Jar$HumanTime$State.decode(""));
            StringBuilder stringBuilder3 = appendNotFoundFile(stringBuilder2, file);
            StringBuilder stringBuilder4 = appendNotFoundSuffix(stringBuilder3, Jar$HumanTime$State.decode(""));
            String message = buildNotFoundMessage(stringBuilder4);
            throw new FileNotFoundException(message);
        }
    }

    /**
     * Opens through openInputStream, so all its tests and exceptions apply, then reads through
     * cell 18. The stream goes to cell 19 in finally, so closing runs on success and on failure.
     */
    public static List<String> readLines(File file, Charset encoding) throws IOException {
        // Starts as null so the finally block can still run when openInputStream throws; in that
        // case cell 19 is handed null.
        FileInputStream in = null;

        // Raw List because the wrapper returns an untyped List; the unchecked conversion to
        // List<String> happens at the return.
        List lines;
        try {
            in = openInputStream(file);
            lines = readStreamLines(in, encoding);
        } finally {
            // If this call throws, its exception replaces any exception already thrown by the
            // read, because an exception from finally takes over.
            closeStream(in);
        }

        return lines;
    }

    /**
     * The name is converted through cell 20 before delegating, and arguments are evaluated first,
     * so a conversion failure surfaces before the file is touched.
     */
    public static List<String> readLines(File file, String encoding) throws IOException {
        return readLines(file, forNameOf(encoding));
    }

    /**
     * Takes ownership of the caller's stream: it goes to cell 22 in finally whether reading
     * succeeds or fails, so the caller must not reuse it. No IOException is declared, yet checked
     * exceptions from the linked targets still propagate through CallSiteLinkage.rethrow.
     */
    public static List<String> readLines(InputStream inputStream, Charset encoding) {
        List lines;
        try {
            lines = readInputLines(inputStream, encoding);
        } finally {
            closeInputStream(inputStream);
        }

        return lines;
    }

    /**
     * Converts the name through cell 23, a different cell from the cell 20 used by the File
     * overload.
     */
    public static List<String> readLines(InputStream inputStream, String encoding) {
        return readLines(inputStream, defaultCharsetOf(encoding));
    }

    /**
     * Uses the Charset produced by cell 24, which takes no arguments.
     */
    public static List<String> readLines(InputStream inputStream) {
        return readLines(inputStream, systemCharset());
    }

    /**
     * Uses the Charset from cell 25, a separate cell from the 24 used by the stream overload.
     */
    public static List<String> readLines(File file) throws IOException {
        return readLines(file, defaultCharset());
    }

    /**
     * Returns null for null input; otherwise picks replacement steps by File.separatorChar.
     */
    public static String fixSeparator(String fileName) {
        if (fileName == null) {
            return null;
        } else {
            // Example: when the separator is '\\', cell 27 receives '/' and '\\'; when it is '/',
            // cell 26 receives '\\' and '/'. Any other separator runs two steps through cells 29
            // and 28, forward slash first.
            switch (File.separatorChar) {
                case '\\':
                    fileName = replaceSlashes(fileName, '/', File.separatorChar);
                    break;
                case '/':
                    fileName = replaceBackslashes(fileName, '\\', File.separatorChar);
                    break;
                default:
                    fileName = replaceSlashesDefault(fileName, '/', File.separatorChar);
                    // Receives the output of the cell-29 step, so both replacements apply to one
                    // string in sequence.
                    fileName = replaceBackslashesDefault(fileName, '\\', File.separatorChar);
                    break;
            }

            return fileName;
        }
    }

    /**
     * Unlike fixSeparator it ignores File.separatorChar: after the same null pass-through, it
     * always passes '\\' and '/' to cell 30.
     */
    public static String fixSeparatorSlash(String fileName) {
        if (fileName == null) {
            return null;
        } else {
            fileName = replaceBackslashesToSlash(fileName, '\\', '/');
            return fileName;
        }
    }

    /**
     * Works in two passes: first it drops everything up to the last separator match, then
     * everything from the last dot match in what remains. Because of that order, a match inside
     * the removed prefix never counts as the extension point.
     */
    public static String removeExtension(String fileName) {
        // The search text is decoded text passed through cell 32; cell 31 returns an index, and -1
        // is treated as no match.
        int separatorIndex = lastIndexOfSeparator(fileName, stringOf(Jar$HumanTime$State.decode("")));
        // Example: an index of 3 starts the substring at 4, one past the match; -1 keeps the whole
        // input.
        String fileNameWithoutPath = separatorIndex == -1 ? fileName : substringFrom(fileName, separatorIndex + 1);

        // This index is taken within fileNameWithoutPath, so it is relative to the path-stripped
        // name, not to fileName.
        int extensionIndex = lastIndexOfDot(fileNameWithoutPath, Jar$HumanTime$State.decode(""));
        // On a match, cell 35 gets 0 and the match index as start and end; -1 returns the
        // path-stripped name as it is.
        return extensionIndex == -1 ? fileNameWithoutPath : substringRange(fileNameWithoutPath, 0, extensionIndex);
    }

    // Caches, per call-site cell, either the linked value or the linkage error raised while linking it.
    private static final class CallSiteLinkage {
        /**
         * One cell per linked target. Indices 0 through 35 are each claimed by exactly one method
         * below, with cell 1 holding the bootstrap handle itself, so adding a wrapper needs both a
         * new index and a larger length.
         */
        static final AtomicReferenceArray<CallSiteLinkage> linkCells = new AtomicReferenceArray<>(36);

        /**
         * Only one of the two fields is used per cell: wrappers store either a linked object with
         * a null error, or null with the caught error.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null keeps only the first stored linkage, and the cell is read again
         * for the return. So when two threads link the same cell at once, both go on with the
         * winner's result and the loser's work is dropped. A stored error is never replaced, so
         * that cell fails the same way on every later call.
         */
        static CallSiteLinkage store(int cell, Object value, LinkageError error) {
            linkCells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return linkCells.get(cell);
        }

        /**
         * Rethrows the cached LinkageError instance itself instead of linking again, so callers
         * see the same error object each time.
         */
        Object resolve() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap handle and checks its result before it is cached: it must be a CallSite
         * whose target type equals args[2], the MethodType the wrapper passed, because the wrapper
         * later calls invokeExact with that type. Errors pass through unchanged. Any other
         * Throwable, including the ClassCastException and WrongMethodTypeException raised here,
         * becomes a BootstrapMethodError, which wrappers catch as a LinkageError and cache.
         */
        static Object makeCallSite(MethodHandle bootstrap, Object... args) {
            Object result;
            try {
                // invokeWithArguments spreads args over the bootstrap's parameters, so args must
                // line up with findBootstrap's Lookup, String, MethodType and String.
                result = (Object) bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!(((CallSite) result).getTarget()).type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return result;
        }

        static Object makeConstant(MethodHandle bootstrap, Object... args) {
            Object result;
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                result = (Object) bootstrap.invokeWithArguments(args);
                return (Object) MethodHandles.identity((Class<?>) args[2]).invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Turns a failed reflective lookup into a LinkageError so it can be cached like any other
         * link failure. A LinkageError already present as the cause is returned as is. Otherwise
         * IllegalAccessException becomes IllegalAccessError, NoSuchMethodException becomes
         * NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything else
         * becomes IncompatibleClassChangeError.
         */
        static LinkageError toLinkageError(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the original cause when there is one, otherwise the
            // exception itself, so the trace still leads back to the lookup.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Throws any Throwable, checked or not, without declaring it: the cast to T is unchecked
         * and erased, so nothing is checked when it runs. The RuntimeException return type lets
         * wrappers write throw rethrow(t), which tells the compiler the catch block cannot fall
         * through.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            throw (T) t;
        }
    }

    // Decodes the owner class, member name and descriptor from bootstrapData, keyed by invokedName.
    private static Object findBootstrap(MethodHandles.Lookup caller, String invokedName, MethodType invokedType,
            String bootstrapData) {
        // phase becomes 2 at the top of the body, so the body runs once whether it completes or
        // throws; continue only ends the loop.
        int phase = 0;
        MethodHandle handle = null;
        // Holds any exception from decoding, class loading, lookup or adaptation; after the loop
        // it decides between returning a call site and failing.
        Exception pendingThrowable = null;
        while (phase == 0) {
            try {
                phase = 2;
                // The four 32-bit states start at zero on every call, so the same invokedName and
                // bootstrapData always give the same decoded chars.
                int state0 = 0;
                int state1 = 0;
                int state2 = 0;
                int state3 = 0;
                // Packs the first eight chars of invokedName two per int, with the higher-indexed
                // char in the upper 16 bits. Example: chars 0x0041 then 0x0042 give key[0] =
                // 0x00420041. A name shorter than eight chars throws here, and the call ends as a
                // BootstrapMethodError.
                int[] key = new int[4];
                char[] nameChars = invokedName.toCharArray();
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                // toCharArray returns a new array, so decoding in place leaves bootstrapData
                // itself unchanged.
                char[] data = bootstrapData.toCharArray();
                int length = data.length;
                for (int index = 0; index < length; ++index) {
                    // At every eighth index, starting at 0, the states run 48 more rounds that
                    // continue from their current values, so each block of eight chars gets new
                    // key material. Round r mixes in key[r % 4] + r, going through the key twelve
                    // times.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; ++round) {
                            // Shifts bind tighter than XOR, so this is (s << 6) ^ (s >> 8) with
                            // the signed shift, and int addition wraps silently on overflow.
                            state1 += state0 + (state0 << 6 ^ state0 >> 8) + (key[round % 4] + round);
                            state0 += state1 + (state1 << 6 ^ state1 >> 8) + (key[round % 4] + round);
                            state3 += state2 + (state2 << 6 ^ state2 >> 8) + (key[round % 4] + round);
                            state2 += state3 + (state3 << 6 ^ state3 >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Positions 0 and 4 of each block use bits 16 to 31 of state0, positions 1 and
                    // 5 the low 16 bits of state1, positions 2 and 6 bits 16 to 31 of state2, and
                    // positions 3 and 7 the low 16 bits of state3. The char cast keeps only the
                    // low 16 bits of each XOR.
                    switch (index % 8) {
                    case 0:
                        data[index] = (char) (data[index] ^ state0 >> 16);
                        break;
                    case 1:
                        data[index] = (char) (data[index] ^ state1);
                        break;
                    case 2:
                        data[index] = (char) (data[index] ^ state2 >> 16);
                        break;
                    case 3:
                        data[index] = (char) (data[index] ^ state3);
                        break;
                    case 4:
                        data[index] = (char) (data[index] ^ state0 >> 16);
                        break;
                    case 5:
                        data[index] = (char) (data[index] ^ state1);
                        break;
                    case 6:
                        data[index] = (char) (data[index] ^ state2 >> 16);
                        break;
                    case 7:
                        data[index] = (char) (data[index] ^ state3);
                    }
                }
                // Layout after decoding: data[0] is a tag, data[1] is the length of the owner name
                // that starts at index 2, then one length char, the member name, and the method
                // descriptor to the end. Example: with data[1] = 5, the owner is chars 2 to 6, the
                // name length sits at 7 and the name starts at 8.
                Class<?> owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle methodHandle;
                // A tag of 184 selects findStatic; any other tag selects findVirtual, whose handle
                // takes the receiver as its first parameter.
                switch (data[0]) {
                case 184:
                    methodHandle = caller.findStatic(owner,
                            new String(data, 3 + data[1], data[2 + data[1]]),
                            MethodType.fromMethodDescriptorString(new String(data, 3 + data[1] + data[2 + data[1]], data.length - (3 + data[1] + data[2 + data[1]])), FileUtils.class.getClassLoader()));
                    break;
                default:
                    methodHandle = caller.findVirtual(owner,
                            new String(data, 3 + data[1], data[2 + data[1]]),
                            MethodType.fromMethodDescriptorString(new String(data, 3 + data[1] + data[2 + data[1]], data.length - (3 + data[1] + data[2 + data[1]])), FileUtils.class.getClassLoader()));
                }
                // asType adapts the found handle to the type the wrapper requested, adding casts
                // from Object parameters. A reference that cannot be cast fails later at the call
                // with ClassCastException; a type that cannot be converted at all throws here and
                // ends as a BootstrapMethodError.
                handle = ((MethodHandle) methodHandle).asType(invokedType);
                continue;
            } catch (Exception t) {
                pendingThrowable = t;
                continue;
            }
        }
        // A ConstantCallSite's target never changes, which is why wrappers can cache the call site
        // for good.
        if (pendingThrowable == null) {
            return new ConstantCallSite(handle);
        }
        // Any pending exception becomes a plain BootstrapMethodError; makeCallSite lets it through
        // as an Error, and the calling wrapper caches it in its cell.
        try {
            throw pendingThrowable;
        } catch (Exception thrown) {
            throw new BootstrapMethodError();
        }
    }

    // private logger resolver backed by invokedynamic slot 0
    private static Logger getLogger(Object invokedName) {
        // Reads the cell without locking; null means nothing is stored yet, so several threads may
        // link at once, and store keeps only the first result.
        CallSiteLinkage linkage = CallSiteLinkage.linkCells.get(0);
        if (linkage == null) {
            try {
                // makeCallSite receives the cell-1 bootstrap handle, this class's Lookup, and the
                // call type from getLogger$mt, which must match the invokeExact below: one Object
                // in, Logger out.
                linkage = CallSiteLinkage.store(0,
                        CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", getLogger$mt(), ""), null);
            } catch (LinkageError e) {
                // Only LinkageError is cached; any other Error from makeCallSite propagates
                // uncached, so the next call tries to link again.
                linkage = CallSiteLinkage.store(0, null, e);
            }
        }
        try {
            // invokeExact needs the static types at this call, an Object argument and the Logger
            // cast, to equal the target type exactly. Changing either without changing
            // getLogger$mt makes every call throw WrongMethodTypeException.
            return (Logger) ((CallSite) linkage.resolve()).getTarget().invokeExact(invokedName);
        } catch (Throwable t) {
            // A cached LinkageError from resolve, or anything the target throws, passes through
            // rethrow unchanged, including checked exceptions this method does not declare.
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Resolves findBootstrap once and caches the handle in cell 1. Every wrapper calls this inside
     * its own try, so a failure cached here is caught by each wrapper's LinkageError handler and
     * stored in that wrapper's cell too.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.linkCells.get(1);
        if (linkage == null) {
            try {
                // MethodHandles.lookup() is this class's full-privilege lookup, which findStatic
                // needs to reach a private static method. The type comes from findBootstrap$mt.
                linkage = CallSiteLinkage.store(1,
                        MethodHandles.lookup().findStatic(FileUtils.class, "", findBootstrap$mt()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are converted first, so the cell only ever holds a
                // LinkageError, never a checked exception.
                linkage = CallSiteLinkage.store(1, null, CallSiteLinkage.toLinkageError(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(1, null, e);
            }
        }
        return (MethodHandle) linkage.resolve();
    }

    /**
     * Must match findBootstrap's signature exactly, (Lookup, String, MethodType, String) returning
     * Object, or findStatic throws NoSuchMethodException.
     */
    private static MethodType findBootstrap$mt() {
        Class[] clsArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, clsArray);
    }

    /**
     * Call type for cell 0 only: one Object argument, Logger result, matching the invokeExact in
     * getLogger.
     */
    private static MethodType getLogger$mt() {
        Class[] clsArray = new Class[]{Object.class};
        return MethodType.methodType(Logger.class, clsArray);
    }

    // private name resolver backed by invokedynamic slot 2
    private static String getName(Object invokedName) {
        // Same lazy-link pattern as getLogger, in cell 2, with the (Object)String call type.
        CallSiteLinkage linkage = CallSiteLinkage.linkCells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(2,
                        CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", objectToString$mt(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(2, null, e);
            }
        }
        try {
            // The String cast and the Object argument must stay exactly as objectToString$mt
            // describes for invokeExact to accept the call.
            return (String) ((CallSite) linkage.resolve()).getTarget().invokeExact(invokedName);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Shared by cells 2, 5, 10, 14 and 32: one Object in, String out.
     */
    private static MethodType objectToString$mt() {
        Class[] clsArray = new Class[]{Object.class};
        return MethodType.methodType(String.class, clsArray);
    }

    // private exists resolver backed by invokedynamic slot 3
    private static boolean exists(Object invokedName) {
        // Cell 3 holds the first test openInputStream runs; a false result leads to
        // FileNotFoundException.
        CallSiteLinkage linkage = CallSiteLinkage.linkCells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(3,
                        CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", objectToBoolean$mt(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(3, null, e);
            }
        }
        try {
            // The (boolean) cast makes the call-site return type primitive boolean, matching
            // objectToBoolean$mt; a Boolean cast would fail invokeExact.
            return (boolean) ((CallSite) linkage.resolve()).getTarget().invokeExact(invokedName);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Shared by cells 3, 4 and 9: one Object in, primitive boolean out.
     */
    private static MethodType objectToBoolean$mt() {
        Class[] clsArray = new Class[]{Object.class};
        return MethodType.methodType(boolean.class, clsArray);
    }

    // private isDirectory resolver backed by invokedynamic slot 4
    private static boolean isDirectory(Object invokedName) {
        // Cell 4, the second test in openInputStream; a true result makes it throw IOException
        // instead of opening.
        CallSiteLinkage linkage = CallSiteLinkage.linkCells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(4,
                        CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", objectToBoolean$mt(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(4, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.resolve()).getTarget().invokeExact(invokedName);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    // private exception builder resolver backed by invokedynamic slot 5
    private static String buildDirMessage(Object invokedName) {
        // Cell 5 turns the finished directory-message builder into the exception text.
        CallSiteLinkage linkage = CallSiteLinkage.linkCells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(5,
                        CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", objectToString$mt(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.resolve()).getTarget().invokeExact(invokedName);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    // private directory-message construction slot 6
    private static StringBuilder appendDirSuffix(Object invokedName, Object string) {
        // Cell 6 is the last of the three directory-message appends even though it has the lowest
        // number of the three; cell numbers do not follow call order.
        CallSiteLinkage linkage = CallSiteLinkage.linkCells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(6,
                        CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", appendToBuilder$mt(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(6, null, e);
            }
        }
        try {
            // Two Object arguments and a StringBuilder cast must match appendToBuilder$mt for
            // invokeExact to accept the call.
            return (StringBuilder) ((CallSite) linkage.resolve()).getTarget().invokeExact(invokedName, string);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    // private directory-message construction slot 7
    private static StringBuilder appendDirFile(Object invokedName, Object string) {
        // Cell 7 receives the File, typed as Object, in the middle of the directory message.
        CallSiteLinkage linkage = CallSiteLinkage.linkCells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(7,
                        CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", appendToBuilder$mt(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(7, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.resolve()).getTarget().invokeExact(invokedName, string);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    // private directory-message construction slot 8
    private static StringBuilder appendDirPrefix(Object invokedName, Object string) {
        // Cell 8 receives the empty new builder and makes the first directory-message append.
        CallSiteLinkage linkage = CallSiteLinkage.linkCells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(8,
                        CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", appendToBuilder$mt(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(8, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.resolve()).getTarget().invokeExact(invokedName, string);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    // private canRead resolver backed by invokedynamic slot 9
    private static boolean canRead(Object invokedName) {
        // Cell 9 runs only after the cell-3 test passes and the cell-4 test fails; a false result
        // makes openInputStream throw IOException.
        CallSiteLinkage linkage = CallSiteLinkage.linkCells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(9,
                        CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", objectToBoolean$mt(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(9, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.resolve()).getTarget().invokeExact(invokedName);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    // private exception builder resolver backed by invokedynamic slot 10
    private static String buildReadMessage(Object invokedName) {
        // Cell 10 turns the readability-message builder into the exception text.
        CallSiteLinkage linkage = CallSiteLinkage.linkCells.get(10);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(10,
                        CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", objectToString$mt(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.resolve()).getTarget().invokeExact(invokedName);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    // private readability-message construction slot 11
    private static StringBuilder appendReadSuffix(Object invokedName, Object string) {
        // Cell 11 makes the third and last readability-message append.
        CallSiteLinkage linkage = CallSiteLinkage.linkCells.get(11);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(11,
                        CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", appendToBuilder$mt(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(11, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.resolve()).getTarget().invokeExact(invokedName, string);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    // private readability-message construction slot 12
    private static StringBuilder appendReadFile(Object invokedName, Object string) {
        // Cell 12 receives the File in the middle of the readability message.
        CallSiteLinkage linkage = CallSiteLinkage.linkCells.get(12);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(12,
                        CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", appendToBuilder$mt(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(12, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.resolve()).getTarget().invokeExact(invokedName, string);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    // private readability-message construction slot 13
    private static StringBuilder appendReadPrefix(Object invokedName, Object string) {
        // Cell 13 makes the first readability-message append, on a new builder.
        CallSiteLinkage linkage = CallSiteLinkage.linkCells.get(13);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(13,
                        CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", appendToBuilder$mt(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(13, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.resolve()).getTarget().invokeExact(invokedName, string);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    // private not-found message construction resolver backed by invokedynamic slot 14
    private static String buildNotFoundMessage(Object invokedName) {
        // Cell 14 produces the text passed to FileNotFoundException.
        CallSiteLinkage linkage = CallSiteLinkage.linkCells.get(14);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(14,
                        CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", objectToString$mt(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(14, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.resolve()).getTarget().invokeExact(invokedName);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    // private not-found message construction slot 15
    private static StringBuilder appendNotFoundSuffix(Object invokedName, Object string) {
        // Cell 15 makes the last append of the not-found message.
        CallSiteLinkage linkage = CallSiteLinkage.linkCells.get(15);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(15,
                        CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", appendToBuilder$mt(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(15, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.resolve()).getTarget().invokeExact(invokedName, string);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    // private not-found message construction slot 16
    private static StringBuilder appendNotFoundFile(Object invokedName, Object string) {
        // Cell 16 receives the File for the not-found message.
        CallSiteLinkage linkage = CallSiteLinkage.linkCells.get(16);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(16,
                        CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", appendToBuilder$mt(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(16, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.resolve()).getTarget().invokeExact(invokedName, string);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    // private not-found message construction slot 17
    private static StringBuilder appendNotFoundPrefix(Object invokedName, Object string) {
        // Cell 17 makes the first not-found append, on a new builder.
        CallSiteLinkage linkage = CallSiteLinkage.linkCells.get(17);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(17,
                        CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", appendToBuilder$mt(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(17, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.resolve()).getTarget().invokeExact(invokedName, string);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Shared by cells 6 to 8, 11 to 13 and 15 to 17: two Objects in, StringBuilder out.
     */
    private static MethodType appendToBuilder$mt() {
        Class[] clsArray = new Class[]{Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, clsArray);
    }

    /**
     * Cell 18 reads the opened stream for the File overloads; its raw List is returned without any
     * check of element types.
     */
    private static List readStreamLines(Object invokedName, Object string) {
        CallSiteLinkage linkage = CallSiteLinkage.linkCells.get(18);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(18,
                        CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", readLines$mt(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(18, null, e);
            }
        }
        try {
            return (List) ((CallSite) linkage.resolve()).getTarget().invokeExact(invokedName, string);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Shared by cells 18 and 21: two Objects in, raw List out.
     */
    private static MethodType readLines$mt() {
        Class[] clsArray = new Class[]{Object.class, Object.class};
        return MethodType.methodType(List.class, clsArray);
    }

    /**
     * Cell 19 runs inside a finally block, so anything it throws replaces the exception of the
     * read before it.
     */
    private static void closeStream(Object invokedName) {
        CallSiteLinkage linkage = CallSiteLinkage.linkCells.get(19);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(19,
                        CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", close$mt(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(19, null, e);
            }
        }
        try {
            ((CallSite) linkage.resolve()).getTarget().invokeExact(invokedName);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Shared by cells 19 and 22; Void.TYPE is primitive void, so the invokeExact calls with this
     * type are plain statements with no cast.
     */
    private static MethodType close$mt() {
        Class[] clsArray = new Class[]{Object.class};
        return MethodType.methodType(Void.TYPE, clsArray);
    }

    /**
     * Cell 20 converts the encoding name for readLines(File, String).
     */
    private static Charset forNameOf(Object invokedName) {
        CallSiteLinkage linkage = CallSiteLinkage.linkCells.get(20);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(20,
                        CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", objectToCharset$mt(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(20, null, e);
            }
        }
        try {
            return (Charset) ((CallSite) linkage.resolve()).getTarget().invokeExact(invokedName);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Shared by cells 20 and 23: one Object in, Charset out.
     */
    private static MethodType objectToCharset$mt() {
        Class[] clsArray = new Class[]{Object.class};
        return MethodType.methodType(Charset.class, clsArray);
    }

    /**
     * Cell 21 reads the caller's stream for readLines(InputStream, Charset).
     */
    private static List readInputLines(Object invokedName, Object string) {
        CallSiteLinkage linkage = CallSiteLinkage.linkCells.get(21);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(21,
                        CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", readLines$mt(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(21, null, e);
            }
        }
        try {
            return (List) ((CallSite) linkage.resolve()).getTarget().invokeExact(invokedName, string);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Cell 22 receives the caller's stream after reading, whatever the outcome, and may throw past
     * the read's own exception.
     */
    private static void closeInputStream(Object invokedName) {
        CallSiteLinkage linkage = CallSiteLinkage.linkCells.get(22);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(22,
                        CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", close$mt(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(22, null, e);
            }
        }
        try {
            ((CallSite) linkage.resolve()).getTarget().invokeExact(invokedName);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Cell 23 converts the encoding name for the stream overload, separate from the cell 20 used
     * for files.
     */
    private static Charset defaultCharsetOf(Object invokedName) {
        CallSiteLinkage linkage = CallSiteLinkage.linkCells.get(23);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(23,
                        CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", objectToCharset$mt(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(23, null, e);
            }
        }
        try {
            return (Charset) ((CallSite) linkage.resolve()).getTarget().invokeExact(invokedName);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Cell 24 takes no arguments, so its invokeExact passes none and its call type is ()Charset.
     */
    private static Charset systemCharset() {
        CallSiteLinkage linkage = CallSiteLinkage.linkCells.get(24);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(24,
                        CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", noArgCharset$mt(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(24, null, e);
            }
        }
        try {
            return (Charset) ((CallSite) linkage.resolve()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Shared by cells 24 and 25: no arguments, Charset out.
     */
    private static MethodType noArgCharset$mt() {
        Class[] clsArray = new Class[]{};
        return MethodType.methodType(Charset.class, clsArray);
    }

    /**
     * Cell 25 supplies the Charset for readLines(File).
     */
    private static Charset defaultCharset() {
        CallSiteLinkage linkage = CallSiteLinkage.linkCells.get(25);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(25,
                        CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", noArgCharset$mt(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(25, null, e);
            }
        }
        try {
            return (Charset) ((CallSite) linkage.resolve()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Cell 26, which fixSeparator uses when File.separatorChar is '/'.
     */
    private static String replaceBackslashes(Object invokedName, char oldChar, char newChar) {
        CallSiteLinkage linkage = CallSiteLinkage.linkCells.get(26);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(26,
                        CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", replaceChar$mt(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(26, null, e);
            }
        }
        try {
            // The two char arguments stay primitive here, matching Character.TYPE in
            // replaceChar$mt; boxing them would break invokeExact.
            return (String) ((CallSite) linkage.resolve()).getTarget().invokeExact(invokedName, oldChar, newChar);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Shared by cells 26 to 30: an Object and two primitive chars in, String out.
     */
    private static MethodType replaceChar$mt() {
        Class[] clsArray = new Class[]{Object.class, Character.TYPE, Character.TYPE};
        return MethodType.methodType(String.class, clsArray);
    }

    /**
     * Cell 27, which fixSeparator uses when File.separatorChar is '\\'.
     */
    private static String replaceSlashes(Object invokedName, char oldChar, char newChar) {
        CallSiteLinkage linkage = CallSiteLinkage.linkCells.get(27);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(27,
                        CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", replaceChar$mt(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(27, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.resolve()).getTarget().invokeExact(invokedName, oldChar, newChar);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Cell 28, the second step of fixSeparator's fallback branch, working on the output of cell
     * 29.
     */
    private static String replaceBackslashesDefault(Object invokedName, char oldChar, char newChar) {
        CallSiteLinkage linkage = CallSiteLinkage.linkCells.get(28);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(28,
                        CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", replaceChar$mt(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(28, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.resolve()).getTarget().invokeExact(invokedName, oldChar, newChar);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Cell 29, the first step of fixSeparator's fallback branch, given '/' and the platform
     * separator.
     */
    private static String replaceSlashesDefault(Object invokedName, char oldChar, char newChar) {
        CallSiteLinkage linkage = CallSiteLinkage.linkCells.get(29);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(29,
                        CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", replaceChar$mt(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(29, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.resolve()).getTarget().invokeExact(invokedName, oldChar, newChar);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Cell 30, used only by fixSeparatorSlash, always given '\\' and '/'.
     */
    private static String replaceBackslashesToSlash(Object invokedName, char oldChar, char newChar) {
        CallSiteLinkage linkage = CallSiteLinkage.linkCells.get(30);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(30,
                        CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", replaceChar$mt(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(30, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.resolve()).getTarget().invokeExact(invokedName, oldChar, newChar);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Cell 31, removeExtension's first search, run over the full input.
     */
    private static int lastIndexOfSeparator(Object invokedName, Object string) {
        CallSiteLinkage linkage = CallSiteLinkage.linkCells.get(31);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(31,
                        CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", lastIndexOf$mt(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(31, null, e);
            }
        }
        try {
            return (int) ((CallSite) linkage.resolve()).getTarget().invokeExact(invokedName, string);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Shared by cells 31 and 34: two Objects in, primitive int out; Integer.TYPE is int, not
     * Integer.
     */
    private static MethodType lastIndexOf$mt() {
        Class[] clsArray = new Class[]{Object.class, Object.class};
        return MethodType.methodType(Integer.TYPE, clsArray);
    }

    /**
     * Cell 32 turns the decoded text into the String that cell 31 searches for.
     */
    private static String stringOf(Object invokedName) {
        CallSiteLinkage linkage = CallSiteLinkage.linkCells.get(32);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(32,
                        CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", objectToString$mt(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(32, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.resolve()).getTarget().invokeExact(invokedName);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Cell 33; the int start index stays primitive to match substringFrom$mt.
     */
    private static String substringFrom(Object invokedName, int startIndex) {
        CallSiteLinkage linkage = CallSiteLinkage.linkCells.get(33);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(33,
                        CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", substringFrom$mt(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(33, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.resolve()).getTarget().invokeExact(invokedName, startIndex);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Object plus one primitive int in, String out, for cell 33 only.
     */
    private static MethodType substringFrom$mt() {
        Class[] clsArray = new Class[]{Object.class, Integer.TYPE};
        return MethodType.methodType(String.class, clsArray);
    }

    /**
     * Cell 34, removeExtension's second search, run over the path-stripped name.
     */
    private static int lastIndexOfDot(Object invokedName, Object string) {
        CallSiteLinkage linkage = CallSiteLinkage.linkCells.get(34);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(34,
                        CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", lastIndexOf$mt(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(34, null, e);
            }
        }
        try {
            return (int) ((CallSite) linkage.resolve()).getTarget().invokeExact(invokedName, string);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Cell 35, the highest index and last entry of the 36-cell array.
     */
    private static String substringRange(Object invokedName, int startIndex, int endIndex) {
        CallSiteLinkage linkage = CallSiteLinkage.linkCells.get(35);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(35,
                        CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(),
                                "", substringRange$mt(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(35, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.resolve()).getTarget().invokeExact(invokedName, startIndex,
                    endIndex);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Object plus two primitive ints in, String out, for cell 35 only.
     */
    private static MethodType substringRange$mt() {
        Class[] clsArray = new Class[]{Object.class, Integer.TYPE, Integer.TYPE};
        return MethodType.methodType(String.class, clsArray);
    }

}
