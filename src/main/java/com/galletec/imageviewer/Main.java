/*
 * Runs a fixed start-up sequence in main in which almost every library call goes through a private
 * static helper backed by a lazily linked call site. Each helper owns one slot of
 * CallSiteLinkage.cells. On first use it fetches the bootstrap handle (slot 1), calls it with a
 * lookup, a MethodType and an encoded string, and caches either the resulting CallSite or the
 * LinkageError it raised; later calls reuse the cached target. bootstrap turns the encoded string
 * into an owner class, a method name and a descriptor, and returns a ConstantCallSite adapted to
 * the helper's type. Static initialisation links slots 0 to 3 before main runs, and the
 * LoggerOutputStream classes read the two loggers created there.
 */
package com.galletec.imageviewer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Main {
    /**
     * Set while Main is being initialised, by linking slot 1 and then slot 0. A linking failure
     * propagates out of Main's static initialisation, because getOutLogger rethrows the cached
     * error.
     */
    private static final Logger outLogger = getOutLogger(StringCrypt.decode(""));
    /**
     * Declared after outLogger, so slot 1 already holds the bootstrap handle when slot 2 is linked
     * here.
     */
    private static final Logger errLogger = getErrLogger(StringCrypt.decode(""));
    /**
     * Filled by the no-argument String call site in slot 3. main later uses it as the parent
     * directory of the settings file.
     */
    private static String storageDir = storageDirPath();

    public static void main(String[] args) {
        // The first two setProperty calls run before configureLogging and before the output
        // streams are replaced. Their String results are discarded.
        setProperty(StringCrypt.decode(""), StringCrypt.decode(""));
        setProperty2(StringCrypt.decode(""), StringCrypt.decode(""));
        // configureLogging is an instance method only because LogFormatter receives the Main
        // instance, so a throwaway Main is created for it.
        new Main().configureLogging();
        // The pattern is only known at run time. SimpleDateFormat throws IllegalArgumentException
        // for an invalid pattern, which would end main here.
        SimpleDateFormat fmt = new SimpleDateFormat(StringCrypt.decode(""));
        // Lines written to outStream go to outLogger at INFO, and lines written to errStream go to
        // errLogger at SEVERE.
        LoggerOutputStream outStream = new LoggerOutputStream();
        LoggerOutputStream2 errStream = new LoggerOutputStream2();
        // Autoflush is set, but LoggerOutputStream emits a record at each newline byte on its own,
        // so flushing is not what makes lines appear.
        setOut(new PrintStream(outStream, true));
        setErr(new PrintStream(errStream, true));
        // Evaluated innermost first: appendBuilder2 adds a decoded prefix to a fresh builder,
        // formatDate formats the current time, appendBuilder appends that result, toText turns the
        // builder into a String, and printLine receives it with System.out.
        printLine(System.out, toText(appendBuilder(appendBuilder2(new StringBuilder(), StringCrypt.decode("")), formatDate(fmt, new Date()))));
        // printLine2 and printLine3 share printLine's call type but own separate slots (13 and
        // 14), so each links its own target.
        printLine2(System.out, StringCrypt.decode(""));
        printLine3(System.out, StringCrypt.decode(""));
        // Unlike the first two setProperty calls, these two run after the output streams are
        // replaced.
        setProperty3(StringCrypt.decode(""), StringCrypt.decode(""));
        setProperty4(StringCrypt.decode(""), StringCrypt.decode(""));
        // The child name is resolved against storageDir. If storageDir were null, File(String,
        // String) treats the child as a standalone path.
        File settingsFile = new File(storageDir, StringCrypt.decode(""));
        try {
            // IOException and ClassNotFoundException reach this catch unwrapped through
            // CallSiteLinkage.pass. Either one is ignored and start-up continues, while any other
            // throwable propagates out of main.
            loadFile(settingsFile);
        } catch (IOException | ClassNotFoundException e) {

        }
        // The thread is only created and passed, with getRuntime's result, to addShutdownHook; it
        // is not started here. It wraps a FileLoader built on the same settingsFile that loadFile
        // was given.
        addShutdownHook(getRuntime(), new Thread(new FileLoader(settingsFile), StringCrypt.decode("")));
        // Runs last, after the hook thread has been handed over, so everything above is in place
        // before it is called.
        launch();
    }

    private void configureLogging() {
        // Links slot 21 on first use. The returned Logger is the target of every handler change
        // below.
        Logger rootLogger = getRootLogger("");
        // Each element of the array returned by getHandlers is passed to removeHandler, one call
        // per element.
        for (Handler h : getHandlers(rootLogger)) {
            removeHandler(rootLogger, h);
        }
        // Created after the loop, so this handler is never among those passed to removeHandler.
        ConsoleHandler consoleHandler = new ConsoleHandler();
        addHandler(rootLogger, consoleHandler);
        // The formatter is attached after the handler has been passed to addHandler, and it
        // receives this Main instance.
        setFormatter(consoleHandler, new LogFormatter(this));
    }

    /**
     * Bootstrap for the call sites below: decodes the owner class, method name and
     * descriptor from {@code encoded}, keyed by {@code siteName}, and links a constant call site.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String siteName, MethodType type, String encoded) {
        // Assigned only when every step succeeds; any failure leaves through the catch instead.
        MethodHandle handle;
        try {
            // All four accumulators start at zero on every call, so a given siteName and encoded
            // pair always yields the same text.
            int n0 = 0;
            int n1 = 0;
            int n2 = 0;
            int n3 = 0;
            int[] key = new int[4];
            // The key uses the first eight chars of siteName: an even char gives the low 16 bits
            // and the next char the high 16. For example, chars 0x61 and 0x62 give key 0x00620061.
            // A siteName shorter than eight chars throws ArrayIndexOutOfBoundsException, which
            // ends as BootstrapMethodError.
            char[] keyChars = siteName.toCharArray();
            for (int q = 0; q < 4; q++) {
                key[q] = keyChars[q * 2] | (keyChars[q * 2 + 1] << 16);
            }
            char[] data = encoded.toCharArray();
            int length = data.length;
            // Each char is transformed in place by an XOR, so the decoded text has the same length
            // as the encoded text.
            for (int loop = 0; loop < length; loop++) {
                // Before chars 0, 8, 16 and so on, 48 mixing rounds run. The accumulators are
                // never reset between blocks, so a block's values depend on every earlier round
                // but never on the data.
                if (loop % 8 == 0) {
                    int round = 0;
                    while (round <= 48 - 1) {
                        // The n0/n1 pair and the n2/n3 pair mix independently with the same
                        // key[round % 4] + round term. Int overflow wraps silently, and >> is an
                        // arithmetic shift.
                        n1 += (n0 + ((n0 << 6) ^ (n0 >> 8))) + (key[round % 4] + round);
                        n0 += (n1 + ((n1 << 6) ^ (n1 >> 8))) + (key[round % 4] + round);
                        n3 += (n2 + ((n2 << 6) ^ (n2 >> 8))) + (key[round % 4] + round);
                        n2 += (n3 + ((n3 << 6) ^ (n3 >> 8))) + (key[round % 4] + round);
                        round++;
                    }
                }
                // Even positions take the high 16 bits of n0 or n2, and odd positions take the low
                // 16 bits of n1 or n3 through the char cast. Positions 4 to 7 reuse the values of
                // 0 to 3; for example, loop 9 gives mode 1 and uses n1 after the second block's
                // rounds.
                int mode = loop % 8;
                if (mode == 0) data[loop] = (char) ((n0 >> 16) ^ data[loop]);
                else if (mode == 1) data[loop] = (char) (n1 ^ data[loop]);
                else if (mode == 2) data[loop] = (char) ((n2 >> 16) ^ data[loop]);
                else if (mode == 3) data[loop] = (char) (n3 ^ data[loop]);
                else if (mode == 4) data[loop] = (char) ((n0 >> 16) ^ data[loop]);
                else if (mode == 5) data[loop] = (char) (n1 ^ data[loop]);
                else if (mode == 6) data[loop] = (char) ((n2 >> 16) ^ data[loop]);
                else if (mode == 7) data[loop] = (char) (n3 ^ data[loop]);
            }
            // Layout: char 0 is a kind code, char 1 the owner name length, then the owner name,
            // one name-length char, the method name, and the descriptor up to the end. For
            // ownerLength 5 and nameLength 3, the owner is chars 2 to 6, the length is char 7, the
            // name is chars 8 to 10 and the descriptor starts at 11.
            int ownerLength = data[1];
            Class<?> ownerType = Class.forName(new String(data, 2, ownerLength));
            int nameLength = data[ownerLength + 2];
            String methodName = new String(data, ownerLength + 3, nameLength);
            int descriptorStart = ownerLength + nameLength + 3;
            // The descriptor's class names are resolved with Main's class loader. A malformed
            // descriptor throws, and the catch below turns that into BootstrapMethodError.
            MethodType descriptor = MethodType.fromMethodDescriptorString(new String(data, descriptorStart, data.length - descriptorStart), Main.class.getClassLoader());
            // 184 is the invokestatic opcode
            MethodHandle target = switch (data[0]) {
                case 184 -> lookup.findStatic(ownerType, methodName, descriptor);
                // Every code other than 184 is looked up as an instance method, whose handle takes
                // the receiver as its first parameter.
                default -> lookup.findVirtual(ownerType, methodName, descriptor);
            };
            // Adapts the found handle to the call site's type, for example casting an Object
            // receiver to the owner class and the result to the declared return type. Incompatible
            // types throw WrongMethodTypeException, which is caught below.
            handle = target.asType(type);
        } catch (Exception e) {
            // Every failure, including class lookup and access errors, becomes
            // BootstrapMethodError. Being a LinkageError, it is cached by the calling helper.
            throw new BootstrapMethodError();
        }
        // The target is fixed for the life of the site, so each helper resolves its method once.
        return new ConstantCallSite(handle);
    }

    /**
     * Caches each linked call site, or the error raised while linking it.
     */
    private static final class CallSiteLinkage {
        /**
         * Slot 1 holds the bootstrap MethodHandle, and slots 0 and 2 to 25 hold CallSites. Each
         * helper hard-codes its index, so adding a helper needs an unused index and a larger
         * array.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(26);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores only into an empty slot. If two threads link the same slot at once, the first
         * store wins and both return it, while the other result is dropped. Failures are stored
         * too, so a failed slot is never linked again.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // The same cached error instance is rethrown on every call that reaches a failed slot.
            if (error != null) throw error;
            return value;
        }

        /**
         * arguments are the lookup, site name, MethodType and encoded string in that order, so
         * arguments[2] is the type requested by the helper.
         */
        static Object site(MethodHandle bh, Object... arguments) {
            try {
                Object call$ = bh.invokeWithArguments(arguments);
                // A bootstrap result that is not a CallSite is rejected here. The
                // ClassCastException is then wrapped as BootstrapMethodError below.
                if (!(call$ instanceof CallSite callSite))
                    throw new ClassCastException();
                // Requiring the target type to equal the requested type is what lets each helper's
                // invokeExact match without a type error.
                if (!callSite.getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bh, Object... arguments) {
            try {
                if (bh.type().parameterCount() < 2 || bh.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bh.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Converts a reflective lookup failure into the LinkageError that bootstrapHandle caches
         * in slot 1.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            // An existing LinkageError cause is returned as it is, without wrapping.
            if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
            LinkageError e = new IncompatibleClassChangeError(ex.getMessage());
            // These three exception types are unrelated, so at most one of them replaces the
            // default IncompatibleClassChangeError.
            if (ex instanceof IllegalAccessException) e = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException) e = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException) e = new NoSuchFieldError(ex.getMessage());
            // Keeps the underlying cause when there is one, otherwise the reflective exception
            // itself.
            e.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return e;
        }

        /**
         * The cast to T is erased, so any Throwable, checked ones included, is rethrown unchanged.
         * The RuntimeException return type lets callers write throw pass(se), although the method
         * never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static Logger getOutLogger(Object tag) {
        // The slot is read without a lock; null means not linked yet. keep settles any race.
        CallSiteLinkage linkage0 = CallSiteLinkage.cells.get(0);
        if (linkage0 == null) {
            try {
                // If bootstrapHandle throws its cached LinkageError, the catch below stores it in
                // slot 0 as well, so this helper fails the same way on every later call.
                MethodHandle bootstrap0 = bootstrapHandle();
                MethodHandles.Lookup lookup$ = MethodHandles.lookup();
                Object name$ = "";
                // This type must equal the invokeExact shape below: one Object argument and a
                // Logger result.
                Object type$ = objectToLoggerType();
                Object target$ = "";
                Object site$ = CallSiteLinkage.site(bootstrap0, lookup$, name$, type$, target$);
                linkage0 = CallSiteLinkage.keep(0, site$, null);
            } catch (LinkageError error1) {
                linkage0 = CallSiteLinkage.keep(0, null, error1);
            }
        }
        try {
            // get rethrows a cached linking error before any target is read.
            MethodHandle mh = ((CallSite) linkage0.get()).getTarget();
            // The Object argument and the Logger cast match objectToLoggerType exactly, as
            // invokeExact requires.
            return (Logger) mh.invokeExact(tag);
        } catch (Throwable se) {
            // Exceptions thrown by the target leave through pass with their original type.
            throw CallSiteLinkage.pass(se);
        }
    }

    /**
     * Looks up, by name, a static method of Main whose type is bootstrapType, and caches it in
     * slot 1. Every call site that links after a failure here stores the same error in its own
     * slot.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage1 = CallSiteLinkage.cells.get(1);
        if (linkage1 == null) {
            try {
                MethodHandles.Lookup l = MethodHandles.lookup();
                String name = "";
                Object type = bootstrapType();
                // A missing or inaccessible method throws ReflectiveOperationException, which
                // failure maps to the matching LinkageError below.
                MethodHandle mh = l.findStatic(Main.class, name, (MethodType) type);
                linkage1 = CallSiteLinkage.keep(1, mh, null);
            } catch (ReflectiveOperationException e1) {
                linkage1 = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e1));
            } catch (LinkageError error) {
                linkage1 = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage1.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrap's parameter list exactly (Lookup, String, MethodType, String,
        // returning Object), as findStatic requires.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType objectToLoggerType() {
        // Shared by slots 0, 2 and 21, whose call sites take one Object and return a Logger.
        return MethodType.methodType(Logger.class, Object.class);
    }

    /**
     * Same shape as getOutLogger; only the slot (2) and the encoded string differ.
     */
    private static Logger getErrLogger(Object tag) {
        CallSiteLinkage linkage2 = CallSiteLinkage.cells.get(2);
        if (linkage2 == null) {
            try {
                MethodHandle bootstrap0 = bootstrapHandle();
                MethodHandles.Lookup lookup$ = MethodHandles.lookup();
                Object name$ = "";
                Object type$ = objectToLoggerType();
                Object target$ = "";
                Object site$ = CallSiteLinkage.site(bootstrap0, lookup$, name$, type$, target$);
                linkage2 = CallSiteLinkage.keep(2, site$, null);
            } catch (LinkageError error1) {
                linkage2 = CallSiteLinkage.keep(2, null, error1);
            }
        }
        try {
            MethodHandle mh = ((CallSite) linkage2.get()).getTarget();
            return (Logger) mh.invokeExact(tag);
        } catch (Throwable se) {
            throw CallSiteLinkage.pass(se);
        }
    }

    /**
     * Slot 3. It runs during static initialisation to set storageDir, and takes no arguments.
     */
    private static String storageDirPath() {
        CallSiteLinkage linkage3 = CallSiteLinkage.cells.get(3);
        if (linkage3 == null) {
            try {
                MethodHandle bootstrap0 = bootstrapHandle();
                MethodHandles.Lookup lookup$ = MethodHandles.lookup();
                Object name$ = "";
                Object type$ = noArgStringType();
                Object target$ = "";
                Object site$ = CallSiteLinkage.site(bootstrap0, lookup$, name$, type$, target$);
                linkage3 = CallSiteLinkage.keep(3, site$, null);
            } catch (LinkageError error1) {
                linkage3 = CallSiteLinkage.keep(3, null, error1);
            }
        }
        try {
            MethodHandle mh = ((CallSite) linkage3.get()).getTarget();
            return (String) mh.invokeExact();
        } catch (Throwable se) {
            throw CallSiteLinkage.pass(se);
        }
    }

    /**
     * Used only by slot 3.
     */
    private static MethodType noArgStringType() {
        return MethodType.methodType(String.class);
    }

    /**
     * Slot 4 takes two Object arguments and returns a String; main ignores the result.
     */
    private static String setProperty(Object key, Object value) {
        CallSiteLinkage linkage4 = CallSiteLinkage.cells.get(4);
        if (linkage4 == null) {
            try {
                MethodHandle bootstrap0 = bootstrapHandle();
                MethodHandles.Lookup lookup$ = MethodHandles.lookup();
                Object name$ = "";
                Object type$ = objectsToStringType();
                Object target$ = "";
                Object site$ = CallSiteLinkage.site(bootstrap0, lookup$, name$, type$, target$);
                linkage4 = CallSiteLinkage.keep(4, site$, null);
            } catch (LinkageError error1) {
                linkage4 = CallSiteLinkage.keep(4, null, error1);
            }
        }
        try {
            MethodHandle mh = ((CallSite) linkage4.get()).getTarget();
            return (String) mh.invokeExact(key, value);
        } catch (Throwable se) {
            throw CallSiteLinkage.pass(se);
        }
    }

    /**
     * Shared by slots 4, 5, 12, 15 and 16.
     */
    private static MethodType objectsToStringType() {
        return MethodType.methodType(String.class, Object.class, Object.class);
    }

    /**
     * Slot 5, the same shape as slot 4 but with its own target.
     */
    private static String setProperty2(Object key, Object value) {
        CallSiteLinkage linkage5 = CallSiteLinkage.cells.get(5);
        if (linkage5 == null) {
            try {
                MethodHandle bootstrap0 = bootstrapHandle();
                MethodHandles.Lookup lookup$ = MethodHandles.lookup();
                Object name$ = "";
                Object type$ = objectsToStringType();
                Object target$ = "";
                Object site$ = CallSiteLinkage.site(bootstrap0, lookup$, name$, type$, target$);
                linkage5 = CallSiteLinkage.keep(5, site$, null);
            } catch (LinkageError error1) {
                linkage5 = CallSiteLinkage.keep(5, null, error1);
            }
        }
        try {
            MethodHandle mh = ((CallSite) linkage5.get()).getTarget();
            return (String) mh.invokeExact(key, value);
        } catch (Throwable se) {
            throw CallSiteLinkage.pass(se);
        }
    }

    /**
     * Slot 6, with a single Object argument and no result. main passes the PrintStream wrapping
     * outStream.
     */
    private static void setOut(Object out) {
        CallSiteLinkage linkage6 = CallSiteLinkage.cells.get(6);
        if (linkage6 == null) {
            try {
                MethodHandle bootstrap0 = bootstrapHandle();
                MethodHandles.Lookup lookup$ = MethodHandles.lookup();
                Object name$ = "";
                Object type$ = objectVoidType();
                Object target$ = "";
                Object site$ = CallSiteLinkage.site(bootstrap0, lookup$, name$, type$, target$);
                linkage6 = CallSiteLinkage.keep(6, site$, null);
            } catch (LinkageError error1) {
                linkage6 = CallSiteLinkage.keep(6, null, error1);
            }
        }
        try {
            MethodHandle mh = ((CallSite) linkage6.get()).getTarget();
            mh.invokeExact(out);
        } catch (Throwable se) {
            throw CallSiteLinkage.pass(se);
        }
    }

    /**
     * Shared by slots 6, 7 and 17.
     */
    private static MethodType objectVoidType() {
        return MethodType.methodType(void.class, Object.class);
    }

    /**
     * Slot 7. main passes the PrintStream wrapping errStream.
     */
    private static void setErr(Object err) {
        CallSiteLinkage linkage7 = CallSiteLinkage.cells.get(7);
        if (linkage7 == null) {
            try {
                MethodHandle bootstrap0 = bootstrapHandle();
                MethodHandles.Lookup lookup$ = MethodHandles.lookup();
                Object name$ = "";
                Object type$ = objectVoidType();
                Object target$ = "";
                Object site$ = CallSiteLinkage.site(bootstrap0, lookup$, name$, type$, target$);
                linkage7 = CallSiteLinkage.keep(7, site$, null);
            } catch (LinkageError error1) {
                linkage7 = CallSiteLinkage.keep(7, null, error1);
            }
        }
        try {
            MethodHandle mh = ((CallSite) linkage7.get()).getTarget();
            mh.invokeExact(err);
        } catch (Throwable se) {
            throw CallSiteLinkage.pass(se);
        }
    }

    /**
     * Slot 8. Two Object arguments are passed as they are; any typing against the target happens
     * in bootstrap's asType.
     */
    private static void printLine(Object out, Object text) {
        CallSiteLinkage linkage8 = CallSiteLinkage.cells.get(8);
        if (linkage8 == null) {
            try {
                MethodHandle bootstrap0 = bootstrapHandle();
                MethodHandles.Lookup lookup$ = MethodHandles.lookup();
                Object name$ = "";
                Object type$ = objectsVoidType();
                Object target$ = "";
                Object site$ = CallSiteLinkage.site(bootstrap0, lookup$, name$, type$, target$);
                linkage8 = CallSiteLinkage.keep(8, site$, null);
            } catch (LinkageError error1) {
                linkage8 = CallSiteLinkage.keep(8, null, error1);
            }
        }
        try {
            MethodHandle mh = ((CallSite) linkage8.get()).getTarget();
            mh.invokeExact(out, text);
        } catch (Throwable se) {
            throw CallSiteLinkage.pass(se);
        }
    }

    /**
     * Shared by slots 8, 13, 14, 18, 23, 24 and 25.
     */
    private static MethodType objectsVoidType() {
        return MethodType.methodType(void.class, Object.class, Object.class);
    }

    /**
     * Slot 9. main passes the builder returned by appendBuilder.
     */
    private static String toText(Object sb) {
        CallSiteLinkage linkage9 = CallSiteLinkage.cells.get(9);
        if (linkage9 == null) {
            try {
                MethodHandle bootstrap0 = bootstrapHandle();
                MethodHandles.Lookup lookup$ = MethodHandles.lookup();
                Object name$ = "";
                Object type$ = objectToStringType();
                Object target$ = "";
                Object site$ = CallSiteLinkage.site(bootstrap0, lookup$, name$, type$, target$);
                linkage9 = CallSiteLinkage.keep(9, site$, null);
            } catch (LinkageError error1) {
                linkage9 = CallSiteLinkage.keep(9, null, error1);
            }
        }
        try {
            MethodHandle mh = ((CallSite) linkage9.get()).getTarget();
            return (String) mh.invokeExact(sb);
        } catch (Throwable se) {
            throw CallSiteLinkage.pass(se);
        }
    }

    /**
     * Used only by slot 9.
     */
    private static MethodType objectToStringType() {
        return MethodType.methodType(String.class, Object.class);
    }

    /**
     * Slot 10. The result is cast to StringBuilder, so asType adds that cast to the target's
     * return value.
     */
    private static StringBuilder appendBuilder(Object sb, Object text) {
        CallSiteLinkage linkage10 = CallSiteLinkage.cells.get(10);
        if (linkage10 == null) {
            try {
                MethodHandle bootstrap0 = bootstrapHandle();
                MethodHandles.Lookup lookup$ = MethodHandles.lookup();
                Object name$ = "";
                Object type$ = objectsToBuilderType();
                Object target$ = "";
                Object site$ = CallSiteLinkage.site(bootstrap0, lookup$, name$, type$, target$);
                linkage10 = CallSiteLinkage.keep(10, site$, null);
            } catch (LinkageError error1) {
                linkage10 = CallSiteLinkage.keep(10, null, error1);
            }
        }
        try {
            MethodHandle mh = ((CallSite) linkage10.get()).getTarget();
            return (StringBuilder) mh.invokeExact(sb, text);
        } catch (Throwable se) {
            throw CallSiteLinkage.pass(se);
        }
    }

    /**
     * Shared by slots 10 and 11.
     */
    private static MethodType objectsToBuilderType() {
        return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
    }

    /**
     * Slot 11, the innermost call of the nested expression in main.
     */
    private static StringBuilder appendBuilder2(Object sb, Object text) {
        CallSiteLinkage linkage11 = CallSiteLinkage.cells.get(11);
        if (linkage11 == null) {
            try {
                MethodHandle bootstrap0 = bootstrapHandle();
                MethodHandles.Lookup lookup$ = MethodHandles.lookup();
                Object name$ = "";
                Object type$ = objectsToBuilderType();
                Object target$ = "";
                Object site$ = CallSiteLinkage.site(bootstrap0, lookup$, name$, type$, target$);
                linkage11 = CallSiteLinkage.keep(11, site$, null);
            } catch (LinkageError error1) {
                linkage11 = CallSiteLinkage.keep(11, null, error1);
            }
        }
        try {
            MethodHandle mh = ((CallSite) linkage11.get()).getTarget();
            return (StringBuilder) mh.invokeExact(sb, text);
        } catch (Throwable se) {
            throw CallSiteLinkage.pass(se);
        }
    }

    /**
     * Slot 12. main passes the SimpleDateFormat and a new Date, and appends the returned String.
     */
    private static String formatDate(Object fmt, Object date) {
        CallSiteLinkage linkage12 = CallSiteLinkage.cells.get(12);
        if (linkage12 == null) {
            try {
                MethodHandle bootstrap0 = bootstrapHandle();
                MethodHandles.Lookup lookup$ = MethodHandles.lookup();
                Object name$ = "";
                Object type$ = objectsToStringType();
                Object target$ = "";
                Object site$ = CallSiteLinkage.site(bootstrap0, lookup$, name$, type$, target$);
                linkage12 = CallSiteLinkage.keep(12, site$, null);
            } catch (LinkageError error1) {
                linkage12 = CallSiteLinkage.keep(12, null, error1);
            }
        }
        try {
            MethodHandle mh = ((CallSite) linkage12.get()).getTarget();
            return (String) mh.invokeExact(fmt, date);
        } catch (Throwable se) {
            throw CallSiteLinkage.pass(se);
        }
    }

    /**
     * Slot 13, the same call type as printLine.
     */
    private static void printLine2(Object out, Object text) {
        CallSiteLinkage linkage13 = CallSiteLinkage.cells.get(13);
        if (linkage13 == null) {
            try {
                MethodHandle bootstrap0 = bootstrapHandle();
                MethodHandles.Lookup lookup$ = MethodHandles.lookup();
                Object name$ = "";
                Object type$ = objectsVoidType();
                Object target$ = "";
                Object site$ = CallSiteLinkage.site(bootstrap0, lookup$, name$, type$, target$);
                linkage13 = CallSiteLinkage.keep(13, site$, null);
            } catch (LinkageError error1) {
                linkage13 = CallSiteLinkage.keep(13, null, error1);
            }
        }
        try {
            MethodHandle mh = ((CallSite) linkage13.get()).getTarget();
            mh.invokeExact(out, text);
        } catch (Throwable se) {
            throw CallSiteLinkage.pass(se);
        }
    }

    /**
     * Slot 14, the same call type as printLine.
     */
    private static void printLine3(Object out, Object text) {
        CallSiteLinkage linkage14 = CallSiteLinkage.cells.get(14);
        if (linkage14 == null) {
            try {
                MethodHandle bootstrap0 = bootstrapHandle();
                MethodHandles.Lookup lookup$ = MethodHandles.lookup();
                Object name$ = "";
                Object type$ = objectsVoidType();
                Object target$ = "";
                Object site$ = CallSiteLinkage.site(bootstrap0, lookup$, name$, type$, target$);
                linkage14 = CallSiteLinkage.keep(14, site$, null);
            } catch (LinkageError error1) {
                linkage14 = CallSiteLinkage.keep(14, null, error1);
            }
        }
        try {
            MethodHandle mh = ((CallSite) linkage14.get()).getTarget();
            mh.invokeExact(out, text);
        } catch (Throwable se) {
            throw CallSiteLinkage.pass(se);
        }
    }

    /**
     * Slot 15. It is called after the output streams are replaced.
     */
    private static String setProperty3(Object key, Object value) {
        CallSiteLinkage linkage15 = CallSiteLinkage.cells.get(15);
        if (linkage15 == null) {
            try {
                MethodHandle bootstrap0 = bootstrapHandle();
                MethodHandles.Lookup lookup$ = MethodHandles.lookup();
                Object name$ = "";
                Object type$ = objectsToStringType();
                Object target$ = "";
                Object site$ = CallSiteLinkage.site(bootstrap0, lookup$, name$, type$, target$);
                linkage15 = CallSiteLinkage.keep(15, site$, null);
            } catch (LinkageError error1) {
                linkage15 = CallSiteLinkage.keep(15, null, error1);
            }
        }
        try {
            MethodHandle mh = ((CallSite) linkage15.get()).getTarget();
            return (String) mh.invokeExact(key, value);
        } catch (Throwable se) {
            throw CallSiteLinkage.pass(se);
        }
    }

    /**
     * Slot 16. It is the last property-style call before the settings file is built.
     */
    private static String setProperty4(Object key, Object value) {
        CallSiteLinkage linkage16 = CallSiteLinkage.cells.get(16);
        if (linkage16 == null) {
            try {
                MethodHandle bootstrap0 = bootstrapHandle();
                MethodHandles.Lookup lookup$ = MethodHandles.lookup();
                Object name$ = "";
                Object type$ = objectsToStringType();
                Object target$ = "";
                Object site$ = CallSiteLinkage.site(bootstrap0, lookup$, name$, type$, target$);
                linkage16 = CallSiteLinkage.keep(16, site$, null);
            } catch (LinkageError error1) {
                linkage16 = CallSiteLinkage.keep(16, null, error1);
            }
        }
        try {
            MethodHandle mh = ((CallSite) linkage16.get()).getTarget();
            return (String) mh.invokeExact(key, value);
        } catch (Throwable se) {
            throw CallSiteLinkage.pass(se);
        }
    }

    /**
     * Slot 17. The throws clause exists only so main's catch compiles, because pass can rethrow
     * any checked exception the target throws.
     */
    private static void loadFile(Object file) throws IOException, ClassNotFoundException {
        CallSiteLinkage linkage17 = CallSiteLinkage.cells.get(17);
        if (linkage17 == null) {
            try {
                MethodHandle bootstrap0 = bootstrapHandle();
                MethodHandles.Lookup lookup$ = MethodHandles.lookup();
                Object name$ = "";
                Object type$ = objectVoidType();
                Object target$ = "";
                Object site$ = CallSiteLinkage.site(bootstrap0, lookup$, name$, type$, target$);
                linkage17 = CallSiteLinkage.keep(17, site$, null);
            } catch (LinkageError error1) {
                linkage17 = CallSiteLinkage.keep(17, null, error1);
            }
        }
        try {
            MethodHandle mh = ((CallSite) linkage17.get()).getTarget();
            mh.invokeExact(file);
        } catch (Throwable se) {
            throw CallSiteLinkage.pass(se);
        }
    }

    /**
     * Slot 18. main passes getRuntime's result first and the hook thread second.
     */
    private static void addShutdownHook(Object rt, Object hook) {
        CallSiteLinkage linkage18 = CallSiteLinkage.cells.get(18);
        if (linkage18 == null) {
            try {
                MethodHandle bootstrap0 = bootstrapHandle();
                MethodHandles.Lookup lookup$ = MethodHandles.lookup();
                Object name$ = "";
                Object type$ = objectsVoidType();
                Object target$ = "";
                Object site$ = CallSiteLinkage.site(bootstrap0, lookup$, name$, type$, target$);
                linkage18 = CallSiteLinkage.keep(18, site$, null);
            } catch (LinkageError error1) {
                linkage18 = CallSiteLinkage.keep(18, null, error1);
            }
        }
        try {
            MethodHandle mh = ((CallSite) linkage18.get()).getTarget();
            mh.invokeExact(rt, hook);
        } catch (Throwable se) {
            throw CallSiteLinkage.pass(se);
        }
    }

    /**
     * Slot 19. It takes no arguments and casts the result to Runtime.
     */
    private static Runtime getRuntime() {
        CallSiteLinkage linkage19 = CallSiteLinkage.cells.get(19);
        if (linkage19 == null) {
            try {
                MethodHandle bootstrap0 = bootstrapHandle();
                MethodHandles.Lookup lookup$ = MethodHandles.lookup();
                Object name$ = "";
                Object type$ = runtimeType();
                Object target$ = "";
                Object site$ = CallSiteLinkage.site(bootstrap0, lookup$, name$, type$, target$);
                linkage19 = CallSiteLinkage.keep(19, site$, null);
            } catch (LinkageError error1) {
                linkage19 = CallSiteLinkage.keep(19, null, error1);
            }
        }
        try {
            MethodHandle mh = ((CallSite) linkage19.get()).getTarget();
            return (Runtime) mh.invokeExact();
        } catch (Throwable se) {
            throw CallSiteLinkage.pass(se);
        }
    }

    /**
     * Used only by slot 19.
     */
    private static MethodType runtimeType() {
        return MethodType.methodType(Runtime.class);
    }

    /**
     * Slot 20. It takes no arguments and returns nothing, and it is the last call main makes.
     */
    private static void launch() {
        CallSiteLinkage linkage20 = CallSiteLinkage.cells.get(20);
        if (linkage20 == null) {
            try {
                MethodHandle bootstrap0 = bootstrapHandle();
                MethodHandles.Lookup lookup$ = MethodHandles.lookup();
                Object name$ = "";
                Object type$ = voidNoArgType();
                Object target$ = "";
                Object site$ = CallSiteLinkage.site(bootstrap0, lookup$, name$, type$, target$);
                linkage20 = CallSiteLinkage.keep(20, site$, null);
            } catch (LinkageError error1) {
                linkage20 = CallSiteLinkage.keep(20, null, error1);
            }
        }
        try {
            MethodHandle mh = ((CallSite) linkage20.get()).getTarget();
            mh.invokeExact();
        } catch (Throwable se) {
            throw CallSiteLinkage.pass(se);
        }
    }

    /**
     * Used only by slot 20.
     */
    private static MethodType voidNoArgType() {
        return MethodType.methodType(void.class);
    }

    /**
     * Slot 21, with the same type as the two static logger slots. configureLogging uses it.
     */
    private static Logger getRootLogger(Object tag) {
        CallSiteLinkage linkage21 = CallSiteLinkage.cells.get(21);
        if (linkage21 == null) {
            try {
                MethodHandle bootstrap0 = bootstrapHandle();
                MethodHandles.Lookup lookup$ = MethodHandles.lookup();
                Object name$ = "";
                Object type$ = objectToLoggerType();
                Object target$ = "";
                Object site$ = CallSiteLinkage.site(bootstrap0, lookup$, name$, type$, target$);
                linkage21 = CallSiteLinkage.keep(21, site$, null);
            } catch (LinkageError error1) {
                linkage21 = CallSiteLinkage.keep(21, null, error1);
            }
        }
        try {
            MethodHandle mh = ((CallSite) linkage21.get()).getTarget();
            return (Logger) mh.invokeExact(tag);
        } catch (Throwable se) {
            throw CallSiteLinkage.pass(se);
        }
    }

    /**
     * Slot 22. The result is cast to Handler[], so the target's return value must be castable to
     * that array type.
     */
    private static Handler[] getHandlers(Object logger) {
        CallSiteLinkage linkage22 = CallSiteLinkage.cells.get(22);
        if (linkage22 == null) {
            try {
                MethodHandle bootstrap0 = bootstrapHandle();
                MethodHandles.Lookup lookup$ = MethodHandles.lookup();
                Object name$ = "";
                Object type$ = objectToHandlesType();
                Object target$ = "";
                Object site$ = CallSiteLinkage.site(bootstrap0, lookup$, name$, type$, target$);
                linkage22 = CallSiteLinkage.keep(22, site$, null);
            } catch (LinkageError error1) {
                linkage22 = CallSiteLinkage.keep(22, null, error1);
            }
        }
        try {
            MethodHandle mh = ((CallSite) linkage22.get()).getTarget();
            return (Handler[]) mh.invokeExact(logger);
        } catch (Throwable se) {
            throw CallSiteLinkage.pass(se);
        }
    }

    /**
     * Used only by slot 22.
     */
    private static MethodType objectToHandlesType() {
        return MethodType.methodType(Handler[].class, Object.class);
    }

    /**
     * Slot 23. It is called once per element of the array from getHandlers.
     */
    private static void removeHandler(Object logger, Object handler) {
        CallSiteLinkage linkage23 = CallSiteLinkage.cells.get(23);
        if (linkage23 == null) {
            try {
                MethodHandle bootstrap0 = bootstrapHandle();
                MethodHandles.Lookup lookup$ = MethodHandles.lookup();
                Object name$ = "";
                Object type$ = objectsVoidType();
                Object target$ = "";
                Object site$ = CallSiteLinkage.site(bootstrap0, lookup$, name$, type$, target$);
                linkage23 = CallSiteLinkage.keep(23, site$, null);
            } catch (LinkageError error1) {
                linkage23 = CallSiteLinkage.keep(23, null, error1);
            }
        }
        try {
            MethodHandle mh = ((CallSite) linkage23.get()).getTarget();
            mh.invokeExact(logger, handler);
        } catch (Throwable se) {
            throw CallSiteLinkage.pass(se);
        }
    }

    /**
     * Slot 24. It is called once, with the new ConsoleHandler.
     */
    private static void addHandler(Object logger, Object handler) {
        CallSiteLinkage linkage24 = CallSiteLinkage.cells.get(24);
        if (linkage24 == null) {
            try {
                MethodHandle bootstrap0 = bootstrapHandle();
                MethodHandles.Lookup lookup$ = MethodHandles.lookup();
                Object name$ = "";
                Object type$ = objectsVoidType();
                Object target$ = "";
                Object site$ = CallSiteLinkage.site(bootstrap0, lookup$, name$, type$, target$);
                linkage24 = CallSiteLinkage.keep(24, site$, null);
            } catch (LinkageError error1) {
                linkage24 = CallSiteLinkage.keep(24, null, error1);
            }
        }
        try {
            MethodHandle mh = ((CallSite) linkage24.get()).getTarget();
            mh.invokeExact(logger, handler);
        } catch (Throwable se) {
            throw CallSiteLinkage.pass(se);
        }
    }

    /**
     * Slot 25. It is called after addHandler, with a LogFormatter.
     */
    private static void setFormatter(Object handler, Object formatter) {
        CallSiteLinkage linkage25 = CallSiteLinkage.cells.get(25);
        if (linkage25 == null) {
            try {
                MethodHandle bootstrap0 = bootstrapHandle();
                MethodHandles.Lookup lookup$ = MethodHandles.lookup();
                Object name$ = "";
                Object type$ = objectsVoidType();
                Object target$ = "";
                Object site$ = CallSiteLinkage.site(bootstrap0, lookup$, name$, type$, target$);
                linkage25 = CallSiteLinkage.keep(25, site$, null);
            } catch (LinkageError error1) {
                linkage25 = CallSiteLinkage.keep(25, null, error1);
            }
        }
        try {
            MethodHandle mh = ((CallSite) linkage25.get()).getTarget();
            mh.invokeExact(handler, formatter);
        } catch (Throwable se) {
            throw CallSiteLinkage.pass(se);
        }
    }

    /**
     * The stream that {@code System.out} is set to: each line written to it goes to {@link #outLogger}.
     */
    private static class LoggerOutputStream extends OutputStream {
        /**
         * Holds the bytes of the current line until a newline arrives. Bytes after the last
         * newline stay here, since flush and close are not overridden.
         */
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();
        private final Logger logger;
        private final Level level;

        /**
         * Reads the static outLogger at construction, so it has to run after Main's static
         * initialisation, as it does in main.
         */
        LoggerOutputStream() {
            this(outLogger, Level.INFO);
        }

        LoggerOutputStream(Logger logger, Level level) {
            this.logger = logger;
            this.level = level;
        }

        @Override
        public synchronized void write(int b) {
            // For the input "ab\r\n": 'a' and 'b' are buffered, '\r' is dropped, and '\n' logs
            // "ab" at the stream's level and then clears the buffer.
            if (b == '\n') {
                logger.log(level, line.toString());
                line.reset();
            } else if (b != '\r') {
                line.write(b);
            }
        }
    }

    /**
     * The stream that {@code System.err} is set to: each line written to it goes to {@link #errLogger}.
     */
    private static class LoggerOutputStream2 extends LoggerOutputStream {

        /**
         * Reuses the line-splitting write; only the logger (errLogger) and the level (SEVERE)
         * differ.
         */
        LoggerOutputStream2() {
            super(errLogger, Level.SEVERE);
        }
    }
}
