/*
 * Copies a directory tree during a file-tree walk: each visited directory is recreated at the same
 * relative position under the target root, and each file the walk reports is logged and then
 * copied there, unless its name causes it to be skipped. Every file-system, logging and string
 * operation goes through a private static helper. On first use, the helper links a call site,
 * caches it in its own slot of a shared thirteen-cell array, and invokes its target with an exact
 * method type. A linkage failure is cached too and is rethrown on every later call through that
 * slot.
 */
package com.galletec.nxt.utils;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.file.CopyOption;
import java.nio.file.FileVisitResult;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Logger;

public class FileUtils$CopyDirVisitor extends SimpleFileVisitor<Path> {
    /**
     * Passed as the only element of the options array for every file copy.
     */
    private final CopyOption copyOption;
    /**
     * Root that each visited path is relativized against, so visited paths are expected to lie
     * beneath it.
     */
    private final Path sourceDir;
    /**
     * Root that each relative path is resolved against to form the copy's destination.
     */
    private final Path targetDir;

    public FileUtils$CopyDirVisitor(Path sourceDir, Path targetDir, CopyOption copyOption) {
        this.sourceDir = sourceDir;
        this.targetDir = targetDir;
        this.copyOption = copyOption;
    }

    @Override
    public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attributes) {
        // The visited path is made relative to the source root, turned into a string, passed
        // through the slot-0 helper and resolved under the target root.
        Path target = this.targetDir.resolve(relativeName(this.sourceDir.relativize(path).toString()));
        // A directory that already exists at the target is reused rather than recreated. Pre-visit
        // runs before the directory's entries are visited, so the parent exists before any child
        // is copied into it.
        if (!exists(target, new LinkOption[0])) {
            createDirectory(target, new FileAttribute[0]);
        }
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(Path path, BasicFileAttributes attributes) {
        // Same relativize-then-resolve mapping as for directories, but routed through its own slot
        // (4), so it is linked separately from the directory case.
        Path target = this.targetDir.resolve(fileRelativeName(this.sourceDir.relativize(path).toString()));
        // Path.endsWith with a string compares whole name elements, so a matching target is
        // skipped without being logged or copied.
        if (target.endsWith(Jar$HumanTime$State.decode(""))) {
            return FileVisitResult.CONTINUE;
        }
        // Builds the log text by chaining four appends onto a fresh StringBuilder (a literal, the
        // source path, a literal, the target path), converts it to a string and hands it with the
        // logger to the slot-5 helper.
        logMessage(getLogger(), toStringValue(appendTargetPath(appendSeparator(appendSourcePath(appendFirstLiteral(new StringBuilder(), Jar$HumanTime$State.decode("")), path), Jar$HumanTime$State.decode("")), target)));
        // Whatever the copy throws, including checked I/O exceptions that this method does not
        // declare, reaches the walker unchanged through pass.
        copyFile(path, target, new CopyOption[]{this.copyOption});
        return FileVisitResult.CONTINUE;
    }

    // Builds the call-site target from an encoded owner/name/descriptor spec.
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String key, MethodType type, String spec) {
        // State becomes 2 before any work, so the loop body runs only once. A thrown exception
        // makes continue re-test a now-false condition and the method ends in
        // BootstrapMethodError, while success returns from inside the loop.
        int state = 0;
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int h0 = 0;
                int h1 = 0;
                int h2 = 0;
                int h3 = 0;
                int[] keys = new int[4];
                char[] keyChars = key.toCharArray();
                // Packs the first eight chars of key pairwise into four ints, odd char high and
                // even char low. A key shorter than eight chars throws inside the try and so ends
                // in BootstrapMethodError.
                keys[0] = keyChars[1] << 16 | keyChars[0];
                keys[1] = keyChars[3] << 16 | keyChars[2];
                keys[2] = keyChars[5] << 16 | keyChars[4];
                keys[3] = keyChars[7] << 16 | keyChars[6];
                char[] chars = spec.toCharArray();
                int length = chars.length;
                for (int index = 0; index < length; index++) {
                    // At the start of each eight-char block, the four accumulators get 48 more
                    // mixing rounds. They are never reset, so each block's stream depends on every
                    // earlier block.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            h1 += h0 + (h0 << 6 ^ h0 >> 8) + (keys[round % 4] + round);
                            h0 += h1 + (h1 << 6 ^ h1 >> 8) + (keys[round % 4] + round);
                            h3 += h2 + (h2 << 6 ^ h2 >> 8) + (keys[round % 4] + round);
                            h2 += h3 + (h3 << 6 ^ h3 >> 8) + (keys[round % 4] + round);
                        }
                    }
                    // Positions 0, 2, 4 and 6 take bits 16 to 31 of h0 or h2, and positions 1, 3,
                    // 5 and 7 take the low 16 bits of h1 or h3, because the char cast keeps only
                    // the low 16 bits. The XOR is applied in place on the copied array.
                    switch (index % 8) {
                        case 0:
                            chars[index] = (char) (h0 >> 16 ^ chars[index]);
                            break;
                        case 1:
                            chars[index] = (char) (h1 ^ chars[index]);
                            break;
                        case 2:
                            chars[index] = (char) (h2 >> 16 ^ chars[index]);
                            break;
                        case 3:
                            chars[index] = (char) (h3 ^ chars[index]);
                            break;
                        case 4:
                            chars[index] = (char) (h0 >> 16 ^ chars[index]);
                            break;
                        case 5:
                            chars[index] = (char) (h1 ^ chars[index]);
                            break;
                        case 6:
                            chars[index] = (char) (h2 >> 16 ^ chars[index]);
                            break;
                        case 7:
                            chars[index] = (char) (h3 ^ chars[index]);
                            break;
                        default:
                            break;
                    }
                }
                // Decoded layout: chars[1] is the owner-name length, and the owner name starts at
                // index 2. For example, with chars[1] = 5 the owner is chars 2 to 6, the
                // member-name length sits at index 7, and the name starts at index 8; a name
                // length of 3 puts the descriptor at index 11.
                Class owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                switch (chars[0]) {
                    case '\u00b8':
                        // The descriptor runs from just after the name to the end of the array,
                        // and the classes it names are resolved with this class's loader.
                        found = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), FileUtils$CopyDirVisitor.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), FileUtils$CopyDirVisitor.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the requested call-site type, inserting casts
                // from Object to the member's declared parameter types. A type that cannot be
                // adapted throws and ends in BootstrapMethodError.
                handle = found.asType(type);
            } catch (Exception e) {
                continue;
            }
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Slot 0. invokeExact requires the argument and return types to match (Object)String exactly,
     * which is why path is declared as Object and the result is cast to String.
     */
    private static String relativeName(Object path) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(FileUtils$CopyDirVisitor.bootstrapHandle(), MethodHandles.lookup(), "", FileUtils$CopyDirVisitor.objectToStringType(), ""), null);
            } catch (LinkageError error) {
                // Caching the failure means later calls rethrow the same error instead of trying
                // to link again.
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(path);
        } catch (Throwable thrown) {
            // pass rethrows the target's throwable unchanged, whether it is checked or not.
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle that every other helper hands to site. Reflective lookup
     * exceptions are first turned into the matching LinkageError by failure, then cached.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(FileUtils$CopyDirVisitor.class, "", FileUtils$CopyDirVisitor.bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrapCallSite's parameter list and Object return type.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }

    /**
     * Shared by slots 0, 4 and 7. Each of those slots still links its own call site.
     */
    private static MethodType objectToStringType() {
        return MethodType.methodType(String.class, new Class[]{Object.class});
    }

    /**
     * Slot 2, which returns a primitive boolean, so the exact call type is (Object,
     * LinkOption[])boolean.
     */
    private static boolean exists(Object path, LinkOption[] options) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(FileUtils$CopyDirVisitor.bootstrapHandle(), MethodHandles.lookup(), "", FileUtils$CopyDirVisitor.existsType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(path, options);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType existsType() {
        return MethodType.methodType(Boolean.TYPE, new Class[]{Object.class, LinkOption[].class});
    }

    /**
     * Slot 3. The returned Path is ignored by preVisitDirectory.
     */
    private static Path createDirectory(Object path, FileAttribute[] attributes) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(FileUtils$CopyDirVisitor.bootstrapHandle(), MethodHandles.lookup(), "", FileUtils$CopyDirVisitor.createDirectoryType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(path, attributes);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType createDirectoryType() {
        return MethodType.methodType(Path.class, new Class[]{Object.class, FileAttribute[].class});
    }

    /**
     * Slot 4, with the same type as slot 0 but its own link and cache.
     */
    private static String fileRelativeName(Object path) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(FileUtils$CopyDirVisitor.bootstrapHandle(), MethodHandles.lookup(), "", FileUtils$CopyDirVisitor.objectToStringType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(path);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 5, typed (Object, Object)void.
     */
    private static void logMessage(Object logger, Object message) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(FileUtils$CopyDirVisitor.bootstrapHandle(), MethodHandles.lookup(), "", FileUtils$CopyDirVisitor.logMessageType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        // Because the target returns void, invokeExact is called as a statement; using its result
        // would change the call's type and fail the exact match.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(logger, message);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType logMessageType() {
        return MethodType.methodType(Void.TYPE, new Class[]{Object.class, Object.class});
    }

    /**
     * Slot 6 takes no arguments, so the exact call type is ()Logger.
     */
    private static Logger getLogger() {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.site(FileUtils$CopyDirVisitor.bootstrapHandle(), MethodHandles.lookup(), "", FileUtils$CopyDirVisitor.loggerType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (Logger) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Zero-parameter type for the slot-6 call.
     */
    private static MethodType loggerType() {
        return MethodType.methodType(Logger.class, new Class[0]);
    }

    /**
     * Slot 7 turns the finished builder into the log text.
     */
    private static String toStringValue(Object value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(7, CallSiteLinker.site(FileUtils$CopyDirVisitor.bootstrapHandle(), MethodHandles.lookup(), "", FileUtils$CopyDirVisitor.objectToStringType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 8 is the last append in the message chain.
     */
    private static StringBuilder appendTargetPath(Object builder, Object value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(8, CallSiteLinker.site(FileUtils$CopyDirVisitor.bootstrapHandle(), MethodHandles.lookup(), "", FileUtils$CopyDirVisitor.appendType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(8, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Shared by slots 8 to 11. The builder and the appended value are both passed as Object.
     */
    private static MethodType appendType() {
        return MethodType.methodType(StringBuilder.class, new Class[]{Object.class, Object.class});
    }

    /**
     * Slot 9 appends the literal that sits between the two paths.
     */
    private static StringBuilder appendSeparator(Object builder, Object value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(9, CallSiteLinker.site(FileUtils$CopyDirVisitor.bootstrapHandle(), MethodHandles.lookup(), "", FileUtils$CopyDirVisitor.appendType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(9, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 10 appends the source path.
     */
    private static StringBuilder appendSourcePath(Object builder, Object value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(10, CallSiteLinker.site(FileUtils$CopyDirVisitor.bootstrapHandle(), MethodHandles.lookup(), "", FileUtils$CopyDirVisitor.appendType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(10, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 11 performs the first append onto the empty builder.
     */
    private static StringBuilder appendFirstLiteral(Object builder, Object value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(11, CallSiteLinker.site(FileUtils$CopyDirVisitor.bootstrapHandle(), MethodHandles.lookup(), "", FileUtils$CopyDirVisitor.appendType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(11, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 12 is the last of the thirteen cells.
     */
    private static Path copyFile(Object source, Object target, CopyOption[] options) {
        CallSiteLinker linked = CallSiteLinker.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(12, CallSiteLinker.site(FileUtils$CopyDirVisitor.bootstrapHandle(), MethodHandles.lookup(), "", FileUtils$CopyDirVisitor.copyFileType(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(12, null, error);
            }
        }
        try {
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(source, target, options);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType copyFileType() {
        return MethodType.methodType(Path.class, new Class[]{Object.class, Object.class, CopyOption[].class});
    }

    /**
     * One immutable cache entry, holding either a linked value or the error that linking produced.
     */
    private static final class CallSiteLinker {
        /**
         * One cell per helper, indices 0 to 12. A null cell means that slot has not been linked
         * yet.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(13);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first result stored for a cell stick. If two threads
            // link the same slot at once, both get the winner's entry and the loser's result is
            // dropped.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown on every call, so a slot that failed once never links
            // again.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType the helper asked for, and a call site whose
                // target has any other type is rejected before it can be cached.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // The checks run in order and the last matching one wins, with
            // IncompatibleClassChangeError as the default.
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
            // Chains the original cause when there is one, otherwise the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
