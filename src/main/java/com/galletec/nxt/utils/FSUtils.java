/*
 * File-tree and zip utilities. Two recursive listings collect path strings relative to a base
 * directory, one into a List and one into a TMap keyed by that string. A recursive walk gathers
 * the File objects whose names match a suffix. A copy writes one zip entry to a file. The public
 * methods make their calls through private static helpers. Each helper links a call site the first
 * time it is used, through a bootstrap method handle, and caches it in its own slot of
 * LinkageCell.cells. A link failure is cached in that slot as well and rethrown on every later
 * call.
 */
package com.galletec.nxt.utils;

import gnu.trove.map.TMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Only static members. The helpers below use cell slots 0 to 40, one slot each, and these numbers
 * must stay unique and below the 41-element size of LinkageCell.cells.
 */
public class FSUtils {

    /**
     * Set during class initialization: className links slot 2 and its result goes to getLogger,
     * which links slot 0. A LinkageError from either is an Error, so it is thrown as-is from class
     * initialization and the class cannot be used afterwards.
     */
    private static final Logger LOG = getLogger(className(FSUtils.class));

    /**
     * Recursively adds entry strings to files, each computed against the same base on every level
     * so entries stay relative to the first base. The caller owns files and may pass a list that
     * already has entries, which are kept.
     */
    public static void listFiles(File base, File dir, List<String> files) {
        // A null listing from childFiles ends this level and leaves files unchanged.
        File[] list = childFiles((dir));
        if (list != null) {
            for (File file : list) {
                // A StringBuilder gets text(base) and then File.separatorChar, and rootPath turns
                // it into a string. That string, absolutePath(file) and "" go to replace, and
                // normalize gives the entry.
                String entry = normalize(replace(absolutePath(file), rootPath(appendChar(append(new StringBuilder(), text(base)), File.separatorChar)), ""));
                // List.contains is a linear scan, so with n entries already collected each child
                // costs up to n comparisons. The check keeps the list free of duplicates.
                if (isDirectory(file) && !files.contains(entry)) {
                    files.add(entry);
                } else {
                    // Runs whenever the condition above is false, including when isDirectory is
                    // true but the entry is already in the list. The call uses the same base and
                    // the same list.
                    listFiles(base, file, files);
                }
            }
        }
    }

    /**
     * Same traversal as listFiles, but it uses separate helpers (slots 12 to 20) and stores each
     * accepted entry as a map key with its File as the value. There is no check for a key already
     * present.
     */
    public static void listFilesHash(File base, File dir, TMap<String, File> files) {
        File[] list = childFilesHash((dir));
        if (list != null) {
            for (File file : list) {
                // Builds the entry like listFiles does: hashRootPathOf(base) plus
                // File.separatorChar, through hashRootPath, then replaceHash on entryPath(file)
                // with "", then normalizeHash.
                String entry = normalizeHash(replaceHash(entryPath(file), hashRootPath(appendCharHash(appendHash(new StringBuilder(), hashRootPathOf(base)), File.separatorChar)), ""));
                // When isDirectoryHash returns false the else branch recurses into this child with
                // the same base and map.
                if (isDirectoryHash((file))) {
                    // By De Morgan, the put is skipped only when startsWith and contains both
                    // return true for their two Jar$HumanTime$State.decode arguments. If either
                    // returns false, the entry is stored.
                    if (!startsWith(entry, Jar$HumanTime$State.decode(""))||!contains(entry, Jar$HumanTime$State.decode(""))) files.put(entry, file);
                } else {
                    listFilesHash(base, file, files);
                }
            }
        }
    }



    /**
     * Depth-first search from path that returns a new list each call. The result holds files in
     * listing order, with each subdirectory's results spliced in where that subdirectory appears.
     */
    public static List<File> walk(String path, String nameEndWith) {
        List<File> files = new ArrayList<>();
        // A new File is built from the path string, so a relative path resolves against the
        // process working directory.
        File[] list = childFilesWalk((new File(path)));
        // Returns null rather than an empty list when the top listing is null, so callers must
        // check. For nested levels this null is dropped at the addAll check below.
        if (list == null) return null;
        for (File file : list) {
            if (isDirectoryWalk((file))) {
                // Recurses with the string from walkPath(file), wrapped again in a File by the
                // call above.
                List<File> listFiles = walk((walkPath(file)), nameEndWith);
                // A null from a subdirectory is skipped, so that subtree adds nothing and the walk
                // continues.
                if (listFiles != null) files.addAll(listFiles);
            } else if (endsWith(name((file)), nameEndWith)) {
                files.add(file);
            }
        }
        return files;
    }

    /**
     * Copies the entry named entryName from the zip at zipFilePath into destPath. Returns true
     * after the copy and all closes succeed, and false when the entry is absent or an IOException
     * occurs.
     */
    public static boolean copyFromZip(File zipFilePath, File destPath, String entryName) {
        try {
            // The ZipFile constructor throws IOException for an unreadable archive, which the
            // catch below turns into false.
            ZipFile zipFile = new ZipFile(zipFilePath);
            ZipEntry zipEntry = getEntry(zipFile, entryName);
            // Checked before the FileOutputStream is made, so a missing entry neither creates nor
            // truncates destPath.
            if (zipEntry == null) return false;
            // Opening this stream creates destPath or truncates an existing file, so from here on
            // a failure can leave a partial file.
            FileOutputStream fos = new FileOutputStream(destPath);
            InputStream is = getInputStream((zipFile), zipEntry);
            // Every call between the two lines below uses LinkageCell.rethrow, which passes a
            // checked IOException through unchanged, so the catch below still receives it.
            copy((is), fos);
            // Order is flush, close the output, close the input, then close the archive. Later
            // closes are skipped if an earlier step throws.
            flush((fos));
            close((fos));
            closeInput((is));
            closeZip((zipFile));
            return true;
        } catch (IOException e) {
            // The log text is built in one StringBuilder: a decoded prefix via appendLogStart,
            // then errorMessage(e) via appendLogMessage, then a decoded suffix via appendLog.
            // logText turns it into a string and log passes it with LOG.
            log((LOG), logText(appendLog(appendLogMessage(appendLogStart(new StringBuilder(), Jar$HumanTime$State.decode("")), errorMessage(e)), Jar$HumanTime$State.decode(""))));
            // The same false is returned for a missing entry, so callers cannot tell the two cases
            // apart.
            return false;
        }
    }

    // Bootstrap for the call sites below: decodes the owner class, member name and descriptor from the site data and links to that method.
    private static java.lang.Object Fk(java.lang.invoke.MethodHandles.Lookup caller, java.lang.String name, java.lang.invoke.MethodType type, java.lang.String data) {
        // Holds the exception from the single attempt. The method still ends by throwing a
        // BootstrapMethodError.
        java.lang.Exception failure = null;
        // The body sets state to 2 at once, so the loop runs at most one time. Returning a site
        // leaves it, and an exception leaves it through the loop test.
        for (int state = 0; state == 0; ) {
            try {
                state = 2;
                // Four running int states and a round counter, all carried across the whole data
                // string.
                int highA = 0, lowA = 0, highB = 0, lowB = 0, i = 0;
                // Builds a four-int key from the first eight chars of name, two chars per int. A
                // name shorter than eight chars throws ArrayIndexOutOfBoundsException, which is
                // caught below.
                int[] kt = new int[4];
                char[] kc = name.toCharArray();
                // Odd-index char in the high half, even-index char in the low half. For example
                // chars 0x61 and 0x62 at indices 0 and 1 give 0x00620061.
                kt[0] = kc[1] << 16 | kc[0];
                kt[1] = kc[3] << 16 | kc[2];
                kt[2] = kc[5] << 16 | kc[4];
                kt[3] = kc[7] << 16 | kc[6];
                char[] dc = data.toCharArray();
                // Transforms the data chars in place. Each block of eight positions shares one set
                // of state values.
                for (int j = 0, dl = dc.length; j < dl; j++) {
                    // At positions 0, 8, 16 and so on, the four states are advanced by 48 rounds
                    // before that block is used.
                    if ((j % 8) == 0) {
                        for (i = 0; i <= 47; i++) {
                            // Int arithmetic wraps on overflow and >> is a sign-propagating shift.
                            // Each round cycles through kt[0] to kt[3] and adds the round number
                            // i.
                            lowA += ((highA << 6) ^ (highA >> 8)) + highA + (kt[i % 4] + i);
                            highA += ((lowA << 6) ^ (lowA >> 8)) + lowA + (kt[i % 4] + i);
                            lowB += ((highB << 6) ^ (highB >> 8)) + highB + (kt[i % 4] + i);
                            highB += ((lowB << 6) ^ (lowB >> 8)) + lowB + (kt[i % 4] + i);
                        }
                    }
                    // Positions 0 and 4 use highA, 1 and 5 lowA, 2 and 6 highB, and 3 and 7 lowB.
                    // The char cast keeps only the low 16 bits of each XOR result.
                    switch (j % 8) {
                        case 0: {
                            // Shifting right by 16 brings bits 16 to 31 of highA into the low
                            // half, which the cast keeps.
                            dc[j] = (char) (dc[j] ^ (highA >> 16));
                            break;
                        }
                        case 1: {
                            // Without a shift, only bits 0 to 15 of lowA affect this char.
                            dc[j] = (char) (dc[j] ^ lowA);
                            break;
                        }
                        case 2: {
                            dc[j] = (char) (dc[j] ^ (highB >> 16));
                            break;
                        }
                        case 3: {
                            dc[j] = (char) (dc[j] ^ lowB);
                            break;
                        }
                        case 4: {
                            dc[j] = (char) (dc[j] ^ (highA >> 16));
                            break;
                        }
                        case 5: {
                            dc[j] = (char) (dc[j] ^ lowA);
                            break;
                        }
                        case 6: {
                            dc[j] = (char) (dc[j] ^ (highB >> 16));
                            break;
                        }
                        case 7: {
                            dc[j] = (char) (dc[j] ^ lowB);
                            break;
                        }
                    }
                }
                // Decoded layout: dc[1] is the class-name length and the name starts at index 2.
                // For example, with dc[1]=5 the class name is dc[2..6], dc[7] is the member-name
                // length, and the member name starts at index 8.
                java.lang.Class<?> oc = java.lang.Class.forName(new java.lang.String(dc, 2, dc[1]));
                java.lang.invoke.MethodHandle mh;
                // dc[0] chooses the lookup kind: 0xB8 selects findStatic, and any other value
                // selects findVirtual.
                switch (dc[0]) {
                    case 0xB8: {
                        // Member name: dc[dc[1]+2] chars from index dc[1]+3. Descriptor: the rest
                        // of dc. With dc[1]=5 and dc[7]=3, the name is dc[8..10] and the
                        // descriptor starts at 11. The descriptor is resolved with FSUtils's class
                        // loader.
                        mh = caller.findStatic(oc, new java.lang.String(dc, dc[1] + 3, dc[dc[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(dc, dc[1] + dc[dc[1] + 2] + 3, dc.length - (dc[1] + dc[dc[1] + 2] + 3)), FSUtils.class.getClassLoader()));
                        break;
                    }
                    default: {
                        // Same slicing as the static case, but findVirtual adds the receiver as
                        // the first parameter of the handle.
                        mh = caller.findVirtual(oc, new java.lang.String(dc, dc[1] + 3, dc[dc[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(dc, dc[1] + dc[dc[1] + 2] + 3, dc.length - (dc[1] + dc[dc[1] + 2] + 3)), FSUtils.class.getClassLoader()));
                        break;
                    }
                }
                // asType converts the handle to the requested type and throws
                // WrongMethodTypeException if it cannot. A ConstantCallSite keeps this target for
                // good.
                java.lang.invoke.CallSite site = new java.lang.invoke.ConstantCallSite(mh.asType(type));
                return site;
            } catch (java.lang.Exception ex) {
                // Any lookup, parsing or conversion exception lands here and ends the loop.
                failure = ex;
            }
        }
        // Reached only after a caught exception, since success returns from inside the loop.
        throw new java.lang.BootstrapMethodError();
    }
    /**
     * Slot 0. Links on first use, then calls the target with o and returns its Logger. Used only
     * to initialize LOG.
     */
    private static java.util.logging.Logger getLogger(java.lang.Object o) {
        // An empty slot means not yet linked. A stored error is thrown by cell.get below.
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                // The args passed on are lookup, name, type and data, so LinkageCell.link checks
                // the site's target type against loggerType().
                cell = LinkageCell.store(0, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", loggerType(), ""), null);
            } catch (java.lang.LinkageError le) {
                // The error is cached, so every later call rethrows this same LinkageError without
                // linking again.
                cell = LinkageCell.store(0, null, le);
            }
        }
        try {
            // invokeExact needs the exact type (Object)Logger. The Object parameter and the Logger
            // cast make the call match.
            return (java.util.logging.Logger) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o);
        } catch (java.lang.Throwable ex) {
            // rethrow never returns normally, and the throw only satisfies the compiler.
            throw LinkageCell.rethrow(ex);
        }
    }
    /**
     * Slot 1. Finds a static method on FSUtils with the parameter shape of fkType and caches the
     * handle. Every other helper calls this before linking its own slot.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                // findStatic throws ReflectiveOperationException, which is converted below so the
                // cell can hold it as a LinkageError.
                cell = LinkageCell.store(1, java.lang.invoke.MethodHandles.lookup().findStatic(FSUtils.class, "", fkType()), null);
            } catch (java.lang.ReflectiveOperationException ex) {
                cell = LinkageCell.store(1, null, LinkageCell.toLinkageError(ex));
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(1, null, le);
            }
        }
        // Throws the cached LinkageError if the lookup failed, so every later link attempt fails
        // the same way.
        return (java.lang.invoke.MethodHandle) cell.get();
    }
    /**
     * Parameters Lookup, String, MethodType and String, returning Object. This is the same shape
     * as Fk and the same order as the args that link passes.
     */
    private static java.lang.invoke.MethodType fkType() {
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new java.lang.Class[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class});
    }


    /**
     * (Object)Logger, the exact call type used by getLogger.
     */
    private static java.lang.invoke.MethodType loggerType() {
        return java.lang.invoke.MethodType.methodType(java.util.logging.Logger.class, new java.lang.Class[] {java.lang.Object.class});
    }



    /**
     * Slot 2. Called with FSUtils.class when LOG is set, and its string becomes getLogger's
     * argument.
     */
    private static java.lang.String className(java.lang.Object o) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.store(2, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectToStringType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(2, null, le);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    /**
     * (Object)String. Many slots share this type, but each links and caches its own target.
     */
    private static java.lang.invoke.MethodType objectToStringType() {
        return java.lang.invoke.MethodType.methodType(java.lang.String.class, new java.lang.Class[] {java.lang.Object.class});
    }



    /**
     * Slot 3. Returns the File[] that listFiles iterates, and may return null, which listFiles
     * checks.
     */
    private static java.io.File[] childFiles(java.lang.Object o) {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.store(3, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectToFilesType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(3, null, le);
            }
        }
        try {
            return (java.io.File[]) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    /**
     * (Object)File[]. Used by the listing helpers in slots 3, 12 and 23.
     */
    private static java.lang.invoke.MethodType objectToFilesType() {
        return java.lang.invoke.MethodType.methodType(java.io.File[].class, new java.lang.Class[] {java.lang.Object.class});
    }



    /**
     * Slot 4. The last step of entry building in listFiles, whose result is the string stored in
     * the list.
     */
    private static java.lang.String normalize(java.lang.Object o) {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell.store(4, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectToStringType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(4, null, le);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }



    /**
     * Slot 5. Called with three Object arguments: the string from absolutePath, the string from
     * rootPath, and "".
     */
    private static java.lang.String replace(java.lang.Object o, java.lang.Object o1, java.lang.Object o2) {
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkageCell.store(5, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", replaceType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(5, null, le);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o, o1, o2);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    /**
     * Three Object parameters returning String, matching the three-argument invokeExact calls in
     * replace and replaceHash.
     */
    private static java.lang.invoke.MethodType replaceType() {
        return java.lang.invoke.MethodType.methodType(java.lang.String.class, new java.lang.Class[] {java.lang.Object.class, java.lang.Object.class, java.lang.Object.class});
    }



    /**
     * Slot 6. Gives the per-child string in listFiles that replace then works on.
     */
    private static java.lang.String absolutePath(java.lang.Object o) {
        LinkageCell cell = LinkageCell.cells.get(6);
        if (cell == null) {
            try {
                cell = LinkageCell.store(6, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectToStringType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(6, null, le);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }



    /**
     * Slot 7. Turns the StringBuilder holding base text and separator into the second replace
     * argument.
     */
    private static java.lang.String rootPath(java.lang.Object o) {
        LinkageCell cell = LinkageCell.cells.get(7);
        if (cell == null) {
            try {
                cell = LinkageCell.store(7, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectToStringType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(7, null, le);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }


    /**
     * Slot 8. The char stays primitive: appendCharType declares Character.TYPE, so invokeExact
     * with a char matches with no boxing.
     */
    private static java.lang.StringBuilder appendChar(java.lang.Object o, char c) {
        LinkageCell cell = LinkageCell.cells.get(8);
        if (cell == null) {
            try {
                cell = LinkageCell.store(8, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", appendCharType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(8, null, le);
            }
        }
        try {
            return (java.lang.StringBuilder) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o, c);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    /**
     * (Object, char)StringBuilder. A boxed Character argument would not match invokeExact.
     */
    private static java.lang.invoke.MethodType appendCharType() {
        return java.lang.invoke.MethodType.methodType(java.lang.StringBuilder.class, new java.lang.Class[] {java.lang.Object.class, java.lang.Character.TYPE});
    }


    /**
     * Slot 9. Appends text(base) to the new StringBuilder in listFiles and returns a StringBuilder
     * for chaining.
     */
    private static java.lang.StringBuilder append(java.lang.Object o, java.lang.Object o1) {
        LinkageCell cell = LinkageCell.cells.get(9);
        if (cell == null) {
            try {
                cell = LinkageCell.store(9, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", appendType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(9, null, le);
            }
        }
        try {
            return (java.lang.StringBuilder) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o, o1);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    /**
     * (Object, Object)StringBuilder, shared by every two-argument append helper in the listing and
     * logging paths.
     */
    private static java.lang.invoke.MethodType appendType() {
        return java.lang.invoke.MethodType.methodType(java.lang.StringBuilder.class, new java.lang.Class[] {java.lang.Object.class, java.lang.Object.class});
    }



    /**
     * Slot 10. Gives base's string for the prefix built in listFiles.
     */
    private static java.lang.String text(java.lang.Object o) {
        LinkageCell cell = LinkageCell.cells.get(10);
        if (cell == null) {
            try {
                cell = LinkageCell.store(10, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectToStringType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(10, null, le);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    /**
     * Slot 11. The (boolean) cast sets the exact primitive return type invokeExact needs. A
     * Boolean cast would throw WrongMethodTypeException.
     */
    private static boolean isDirectory(java.lang.Object o) {
        LinkageCell cell = LinkageCell.cells.get(11);
        if (cell == null) {
            try {
                cell = LinkageCell.store(11, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectToBooleanType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(11, null, le);
            }
        }
        try {
            return (boolean) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    /**
     * (Object)boolean using the primitive Boolean.TYPE. Used by slots 11, 20 and 24.
     */
    private static java.lang.invoke.MethodType objectToBooleanType() {
        return java.lang.invoke.MethodType.methodType(java.lang.Boolean.TYPE, new java.lang.Class[] {java.lang.Object.class});
    }



    /**
     * Slot 12. Same call type as slot 3 but linked and cached on its own for listFilesHash.
     */
    private static java.io.File[] childFilesHash(java.lang.Object o) {
        LinkageCell cell = LinkageCell.cells.get(12);
        if (cell == null) {
            try {
                cell = LinkageCell.store(12, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectToFilesType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(12, null, le);
            }
        }
        try {
            return (java.io.File[]) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }



    /**
     * Slot 13. Last step of entry building in listFilesHash, and its result becomes the map key.
     */
    private static java.lang.String normalizeHash(java.lang.Object o) {
        LinkageCell cell = LinkageCell.cells.get(13);
        if (cell == null) {
            try {
                cell = LinkageCell.store(13, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectToStringType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(13, null, le);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }



    /**
     * Slot 14. Three-argument call in listFilesHash: entryPath(file), the hashRootPath string, and
     * "".
     */
    private static java.lang.String replaceHash(java.lang.Object o, java.lang.Object o1, java.lang.Object o2) {
        LinkageCell cell = LinkageCell.cells.get(14);
        if (cell == null) {
            try {
                cell = LinkageCell.store(14, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", replaceType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(14, null, le);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o, o1, o2);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }


    /**
     * Slot 15. Gives the per-child string in listFilesHash.
     */
    private static java.lang.String entryPath(java.lang.Object o) {
        LinkageCell cell = LinkageCell.cells.get(15);
        if (cell == null) {
            try {
                cell = LinkageCell.store(15, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectToStringType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(15, null, le);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }


    /**
     * Slot 16. Turns the prefix StringBuilder in listFilesHash into a string.
     */
    private static java.lang.String hashRootPath(java.lang.Object o) {
        LinkageCell cell = LinkageCell.cells.get(16);
        if (cell == null) {
            try {
                cell = LinkageCell.store(16, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectToStringType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(16, null, le);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }


    /**
     * Slot 17. Appends File.separatorChar as a primitive char in listFilesHash.
     */
    private static java.lang.StringBuilder appendCharHash(java.lang.Object o, char c) {
        LinkageCell cell = LinkageCell.cells.get(17);
        if (cell == null) {
            try {
                cell = LinkageCell.store(17, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", appendCharType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(17, null, le);
            }
        }
        try {
            return (java.lang.StringBuilder) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o, c);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }


    /**
     * Slot 18. First append onto the new StringBuilder in listFilesHash.
     */
    private static java.lang.StringBuilder appendHash(java.lang.Object o, java.lang.Object o1) {
        LinkageCell cell = LinkageCell.cells.get(18);
        if (cell == null) {
            try {
                cell = LinkageCell.store(18, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", appendType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(18, null, le);
            }
        }
        try {
            return (java.lang.StringBuilder) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o, o1);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }



    /**
     * Slot 19. Gives base's string for listFilesHash's prefix.
     */
    private static java.lang.String hashRootPathOf(java.lang.Object o) {
        LinkageCell cell = LinkageCell.cells.get(19);
        if (cell == null) {
            try {
                cell = LinkageCell.store(19, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectToStringType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(19, null, le);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }


    /**
     * Slot 20. Decides in listFilesHash between the filtered put and a recursive call.
     */
    private static boolean isDirectoryHash(java.lang.Object o) {
        LinkageCell cell = LinkageCell.cells.get(20);
        if (cell == null) {
            try {
                cell = LinkageCell.store(20, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectToBooleanType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(20, null, le);
            }
        }
        try {
            return (boolean) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }




    /**
     * Slot 21. Two-argument boolean test, the first half of the put filter in listFilesHash.
     */
    private static boolean startsWith(java.lang.Object o, java.lang.Object o1) {
        LinkageCell cell = LinkageCell.cells.get(21);
        if (cell == null) {
            try {
                cell = LinkageCell.store(21, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectPairToBooleanType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(21, null, le);
            }
        }
        try {
            return (boolean) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o, o1);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    /**
     * (Object, Object)boolean. Shared by slots 21, 22 and 26.
     */
    private static java.lang.invoke.MethodType objectPairToBooleanType() {
        return java.lang.invoke.MethodType.methodType(java.lang.Boolean.TYPE, new java.lang.Class[] {java.lang.Object.class, java.lang.Object.class});
    }



    /**
     * Slot 22. Second half of the put filter in listFilesHash, separate from the List.contains
     * call in listFiles.
     */
    private static boolean contains(java.lang.Object o, java.lang.Object o1) {
        LinkageCell cell = LinkageCell.cells.get(22);
        if (cell == null) {
            try {
                cell = LinkageCell.store(22, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectPairToBooleanType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(22, null, le);
            }
        }
        try {
            return (boolean) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o, o1);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }




    /**
     * Slot 23. Its null result makes walk return null at that level.
     */
    private static java.io.File[] childFilesWalk(java.lang.Object o) {
        LinkageCell cell = LinkageCell.cells.get(23);
        if (cell == null) {
            try {
                cell = LinkageCell.store(23, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectToFilesType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(23, null, le);
            }
        }
        try {
            return (java.io.File[]) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    /**
     * Slot 24. A true result sends walk into recursion, and false sends the child to the suffix
     * test.
     */
    private static boolean isDirectoryWalk(java.lang.Object o) {
        LinkageCell cell = LinkageCell.cells.get(24);
        if (cell == null) {
            try {
                cell = LinkageCell.store(24, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectToBooleanType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(24, null, le);
            }
        }
        try {
            return (boolean) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }



    /**
     * Slot 25. Gives the path string that walk wraps in a new File when it recurses.
     */
    private static java.lang.String walkPath(java.lang.Object o) {
        LinkageCell cell = LinkageCell.cells.get(25);
        if (cell == null) {
            try {
                cell = LinkageCell.store(25, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectToStringType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(25, null, le);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    /**
     * Slot 26. Compares name(file) with nameEndWith, and true adds the File to walk's result.
     */
    private static boolean endsWith(java.lang.Object o, java.lang.Object o1) {
        LinkageCell cell = LinkageCell.cells.get(26);
        if (cell == null) {
            try {
                cell = LinkageCell.store(26, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectPairToBooleanType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(26, null, le);
            }
        }
        try {
            return (boolean) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o, o1);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }


    /**
     * Slot 27. Gives the string that walk tests against the suffix.
     */
    private static java.lang.String name(java.lang.Object o) {
        LinkageCell cell = LinkageCell.cells.get(27);
        if (cell == null) {
            try {
                cell = LinkageCell.store(27, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectToStringType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(27, null, le);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }



    /**
     * Slot 28. Called with the ZipFile and entryName. A null result passes through as-is to
     * copyFromZip's check.
     */
    private static java.util.zip.ZipEntry getEntry(java.lang.Object o, java.lang.Object o1) {
        LinkageCell cell = LinkageCell.cells.get(28);
        if (cell == null) {
            try {
                cell = LinkageCell.store(28, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", zipEntryType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(28, null, le);
            }
        }
        try {
            return (java.util.zip.ZipEntry) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o, o1);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    /**
     * (Object, Object)ZipEntry, the exact type for getEntry's invokeExact.
     */
    private static java.lang.invoke.MethodType zipEntryType() {
        return java.lang.invoke.MethodType.methodType(java.util.zip.ZipEntry.class, new java.lang.Class[] {java.lang.Object.class, java.lang.Object.class});
    }



    /**
     * Slot 29. Called with the ZipFile and the found ZipEntry, and returns the stream that copy
     * reads.
     */
    private static java.io.InputStream getInputStream(java.lang.Object o, java.lang.Object o1) {
        LinkageCell cell = LinkageCell.cells.get(29);
        if (cell == null) {
            try {
                cell = LinkageCell.store(29, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", inputStreamType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(29, null, le);
            }
        }
        try {
            return (java.io.InputStream) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o, o1);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    /**
     * (Object, Object)InputStream, matching getInputStream's call.
     */
    private static java.lang.invoke.MethodType inputStreamType() {
        return java.lang.invoke.MethodType.methodType(java.io.InputStream.class, new java.lang.Class[] {java.lang.Object.class, java.lang.Object.class});
    }



    /**
     * Slot 30. Called with the input stream and then the FileOutputStream, and returns nothing.
     */
    private static void copy(java.lang.Object o, java.lang.Object o1) {
        LinkageCell cell = LinkageCell.cells.get(30);
        if (cell == null) {
            try {
                cell = LinkageCell.store(30, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", voidPairType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(30, null, le);
            }
        }
        // A void target is invoked as a plain statement, since invokeExact must not use a result
        // the type does not declare.
        try {
            ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o, o1);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    /**
     * (Object, Object)void via Void.TYPE. Shared by copy and log.
     */
    private static java.lang.invoke.MethodType voidPairType() {
        return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, new java.lang.Class[] {java.lang.Object.class, java.lang.Object.class});
    }



    /**
     * Slot 31. Applied to the FileOutputStream before it is closed.
     */
    private static void flush(java.lang.Object o) {
        LinkageCell cell = LinkageCell.cells.get(31);
        if (cell == null) {
            try {
                cell = LinkageCell.store(31, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", voidSingleType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(31, null, le);
            }
        }
        try {
            ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    /**
     * (Object)void. Shared by flush and the three close helpers.
     */
    private static java.lang.invoke.MethodType voidSingleType() {
        return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, new java.lang.Class[] {java.lang.Object.class});
    }



    /**
     * Slot 32. Applied to the FileOutputStream first in the close sequence.
     */
    private static void close(java.lang.Object o) {
        LinkageCell cell = LinkageCell.cells.get(32);
        if (cell == null) {
            try {
                cell = LinkageCell.store(32, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", voidSingleType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(32, null, le);
            }
        }
        try {
            ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    /**
     * Slot 33. Applied to the entry's input stream after the output is closed.
     */
    private static void closeInput(java.lang.Object o) {
        LinkageCell cell = LinkageCell.cells.get(33);
        if (cell == null) {
            try {
                cell = LinkageCell.store(33, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", voidSingleType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(33, null, le);
            }
        }
        try {
            ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    /**
     * Slot 34. Applied to the ZipFile last, after both streams.
     */
    private static void closeZip(java.lang.Object o) {
        LinkageCell cell = LinkageCell.cells.get(34);
        if (cell == null) {
            try {
                cell = LinkageCell.store(34, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", voidSingleType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(34, null, le);
            }
        }
        try {
            ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    /**
     * Slot 35. Receives LOG and the finished message string in copyFromZip's catch block.
     */
    private static void log(java.lang.Object o, java.lang.Object o1) {
        LinkageCell cell = LinkageCell.cells.get(35);
        if (cell == null) {
            try {
                cell = LinkageCell.store(35, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", voidPairType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(35, null, le);
            }
        }
        try {
            ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o, o1);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }



    /**
     * Slot 36. Turns the log StringBuilder into the message string passed to log.
     */
    private static java.lang.String logText(java.lang.Object o) {
        LinkageCell cell = LinkageCell.cells.get(36);
        if (cell == null) {
            try {
                cell = LinkageCell.store(36, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectToStringType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(36, null, le);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }


    /**
     * Slot 37. Appends the final decoded part of the log message.
     */
    private static java.lang.StringBuilder appendLog(java.lang.Object o, java.lang.Object o1) {
        LinkageCell cell = LinkageCell.cells.get(37);
        if (cell == null) {
            try {
                cell = LinkageCell.store(37, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", appendType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(37, null, le);
            }
        }
        try {
            return (java.lang.StringBuilder) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o, o1);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }


    /**
     * Slot 38. Appends errorMessage(e) between the two decoded parts.
     */
    private static java.lang.StringBuilder appendLogMessage(java.lang.Object o, java.lang.Object o1) {
        LinkageCell cell = LinkageCell.cells.get(38);
        if (cell == null) {
            try {
                cell = LinkageCell.store(38, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", appendType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(38, null, le);
            }
        }
        try {
            return (java.lang.StringBuilder) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o, o1);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    /**
     * Slot 39. First append onto the new log StringBuilder.
     */
    private static java.lang.StringBuilder appendLogStart(java.lang.Object o, java.lang.Object o1) {
        LinkageCell cell = LinkageCell.cells.get(39);
        if (cell == null) {
            try {
                cell = LinkageCell.store(39, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", appendType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(39, null, le);
            }
        }
        try {
            return (java.lang.StringBuilder) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o, o1);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }


    /**
     * Slot 40, the highest slot. Gives the string taken from the caught IOException.
     */
    private static java.lang.String errorMessage(java.lang.Object o) {
        LinkageCell cell = LinkageCell.cells.get(40);
        if (cell == null) {
            try {
                cell = LinkageCell.store(40, LinkageCell.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", objectToStringType(), ""), null);
            } catch (java.lang.LinkageError le) {
                cell = LinkageCell.store(40, null, le);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(o);
        } catch (java.lang.Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }
    }

    // Caches each linked call site or handle, or the error raised while linking it.
    private static final class LinkageCell {
        /**
         * Set only when linking failed. get() throws it in place of returning the value.
         */
        final java.lang.LinkageError error;
        /**
         * The linked CallSite, or for slot 1 the MethodHandle. It is null when error is set.
         */
        final java.lang.Object value;
        /**
         * One slot per helper, indexed 0 to 40. An index of 41 or above would throw
         * IndexOutOfBoundsException.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<LinkageCell> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(41);
        /**
         * Callers pass either a value with a null error or a null value with an error.
         */
        LinkageCell(java.lang.Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet keeps the first cell stored. If two threads link at once, both may run the
         * bootstrap, but both get back the one cell that won, so a slot never changes once filled.
         */
        static LinkageCell store(int index, java.lang.Object value, java.lang.LinkageError error) {
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }
        /**
         * Turns a cached failure back into the thrown LinkageError at every use.
         */
        java.lang.Object get() {
            if (error != null) throw error;
            return value;
        }
        /**
         * args must be lookup, name, type and data. args[2] is the requested MethodType, and the
         * site's target type must equal it exactly.
         */
        static java.lang.Object link(java.lang.invoke.MethodHandle bsm, java.lang.Object... args) {
            try {
                java.lang.Object site = bsm.invokeWithArguments(args);
                // A bootstrap result that is not a CallSite is rejected, and the exception is then
                // wrapped below.
                if (!(site instanceof java.lang.invoke.CallSite)) throw new java.lang.ClassCastException();
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return site;
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }
        /**
         * Needs a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters. It invokes the bootstrap and passes the result through an identity handle
         * for the class in args[2], which casts it to that class.
         */
        static java.lang.Object linkConstant(java.lang.invoke.MethodHandle bsm, java.lang.Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new java.lang.BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }
        /**
         * Maps a reflective failure to the matching LinkageError. If its cause is already a
         * LinkageError, that cause is returned unchanged.
         */
        static java.lang.LinkageError toLinkageError(java.lang.ReflectiveOperationException e) {
            if (e.getCause() instanceof java.lang.LinkageError) return (java.lang.LinkageError) e.getCause();
            // IncompatibleClassChangeError is the default. The checks below replace it for the
            // three specific exception types.
            java.lang.LinkageError e2 = new java.lang.IncompatibleClassChangeError(e.getMessage());
            if (e instanceof java.lang.IllegalAccessException) e2 = new java.lang.IllegalAccessError(e.getMessage());
            if (e instanceof java.lang.NoSuchMethodException) e2 = new java.lang.NoSuchMethodError(e.getMessage());
            if (e instanceof java.lang.NoSuchFieldException) e2 = new java.lang.NoSuchFieldError(e.getMessage());
            // The new error's cause is the original's cause when present, otherwise the original
            // exception itself.
            e2.initCause(e.getCause() == null ? e : e.getCause());
            return e2;
        }
        /**
         * T is inferred as an unchecked type, so any Throwable, checked IOException included, is
         * thrown unchanged without a throws clause. The RuntimeException return type exists only
         * so callers can write throw rethrow(ex).
         */
        static <T extends java.lang.Throwable> java.lang.RuntimeException rethrow(java.lang.Throwable t) throws T {
            throw (T) t;
        }
    }

}
