/*
 * Writes one CSV field through CharSequenceTranslator's translateAt. The input is either written
 * unchanged or wrapped in QUOTE characters around a replaced copy, depending on a linked check
 * against an empty char array. Every helper that translateAt and the quoteString initializer call
 * works through a numbered slot in CallSiteCell.cells. On first use a slot is linked by invoking
 * bootstrap through bootstrapHandle, which decodes a key into a class, member name and descriptor
 * and binds the found method handle as a constant call site. Each slot is filled once by
 * compare-and-set and then shared, and a linkage failure is cached so later calls rethrow it.
 */
package org.evdanor.escape;

import java.io.Writer;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import org.a.a.c.h.escape.CharSequenceTranslator;

/**
 * Translator that handles the whole input in a single translateAt call starting at index 0.
 */
class CsvEscaper extends CharSequenceTranslator {
    private final static char COMMA = ',';
    private final static char QUOTE = '"';
    /**
     * Computed during class initialization through stringOf, so loading this class already links
     * slots 1 and 0; a LinkageError there is an Error and so propagates out of class
     * initialization as is.
     */
    private final static String quoteString = stringOf(QUOTE);
    /**
     * Zero-length array passed as the second argument of the check in translateAt.
     */
    private final static char[] emptyChars = new char[]{};

    @Override
    public int translateAt(CharSequence input, int index, Writer out) {
        // Only index 0 is accepted because one call consumes the whole input, so being called
        // again at a later position is treated as an error.
        if (index != 0) {
            throw new IllegalStateException(StringDecryptor.decryptString(""));
        }
        // The boolean from the slot 2 call alone picks between writing the input as is and writing
        // the quoted form.
        if (matchesEmpty(input.toString(), emptyChars)) {
            writeTo(out, input.toString());
        } else {
            // QUOTE is widened to int here to match the (Object, int) void type of slot 4;
            // invokeExact would reject a char argument.
            writeChar(out, QUOTE);
            // The text written between the quotes is the input with quoteString replaced through
            // slot 6, the replacement being the string from slot 7 for the builder after slots 9
            // and 8 each take quoteString.
            writeText(
                out,
                replace(
                    input.toString(),
                    quoteString,
                    toStr(append(appendTo(new StringBuilder(), quoteString), quoteString))
                )
            );
            // Closing quote goes through slot 10, which has the same (Object, int) void type as
            // slot 4 but is linked and cached separately.
            writeQuote(out, QUOTE);
        }
        // The returned count comes from the slot 11 call with the input and the range 0 to its
        // length.
        return consumed(input, 0, input.length());
    }

    /*
     * Decodes the target class, member name and descriptor from the key and binds them as a constant call site.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String bootstrapMethodName, MethodType methodType, String key) {
        Exception exception = null;
        int exitCondition = 0;
        Object result = null;
        // The loop body runs at most once: exitCondition becomes 2 before any work, so after a
        // caught exception the continue re-tests the condition and falls through to the final
        // throw.
        while (exitCondition == 0) {
            MethodHandle m;
            try {
                exitCondition = 2;
                int stateA = 0;
                int stateB = 0;
                int stateC = 0;
                int stateD = 0;
                // Packs the first eight chars of bootstrapMethodName into four 32-bit words,
                // odd-indexed char in the high half; for example chars 0x0001 and 0x0002 at
                // indexes 0 and 1 give value[0] = 0x00020001. A shorter name throws
                // ArrayIndexOutOfBoundsException, which lands in the catch below.
                int[] value = new int[4];
                char[] ksArray = bootstrapMethodName.toCharArray();
                value[0] = ksArray[1] << 16 | ksArray[0];
                value[1] = ksArray[3] << 16 | ksArray[2];
                value[2] = ksArray[5] << 16 | ksArray[4];
                value[3] = ksArray[7] << 16 | ksArray[6];
                char[] cArray = key.toCharArray();
                int length = cArray.length;
                // Each key char is XORed in place with 16 bits of the running state, so cArray
                // ends up holding the decoded layout read further down.
                for (int t = 0; t < length; t++) {
                    // At every eighth char the four state words go through 48 more mixing rounds;
                    // they are never reset, so each block depends on all earlier rounds, and int
                    // overflow simply wraps.
                    if (t % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            // Each round mixes in value[round % 4] plus the round number, so the
                            // four words are cycled twelve times per block.
                            stateB += stateA + (stateA << 6 ^ stateA >> 8) + (value[round % 4] + round);
                            stateA += stateB + (stateB << 6 ^ stateB >> 8) + (value[round % 4] + round);
                            stateD += stateC + (stateC << 6 ^ stateC >> 8) + (value[round % 4] + round);
                            stateC += stateD + (stateD << 6 ^ stateD >> 8) + (value[round % 4] + round);
                        }
                    }
                    // Positions 0 to 3 and 4 to 7 use the same sources: bits 16 to 31 of stateA
                    // and stateC, and the low 16 bits of stateB and stateD through the char cast.
                    // The default branch cannot run, since t is never negative.
                    switch (t % 8) {
                        case 0: {
                            cArray[t] = (char)(stateA >> 16 ^ cArray[t]);
                            break;
                        }
                        case 1: {
                            cArray[t] = (char)(stateB ^ cArray[t]);
                            break;
                        }
                        case 2: {
                            cArray[t] = (char)(stateC >> 16 ^ cArray[t]);
                            break;
                        }
                        case 3: {
                            cArray[t] = (char)(stateD ^ cArray[t]);
                            break;
                        }
                        case 4: {
                            cArray[t] = (char)(stateA >> 16 ^ cArray[t]);
                            break;
                        }
                        case 5: {
                            cArray[t] = (char)(stateB ^ cArray[t]);
                            break;
                        }
                        case 6: {
                            cArray[t] = (char)(stateC >> 16 ^ cArray[t]);
                            break;
                        }
                        case 7: {
                            cArray[t] = (char)(stateD ^ cArray[t]);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                // Decoded layout: cArray[1] is the class name length and the name starts at index
                // 2; for example with cArray[1] = 5 the class name is chars 2 to 6, the member
                // name length sits at index 7, the name starts at 8, and the method descriptor
                // fills the rest.
                Class<?> clazz = Class.forName(new String(cArray, 2, cArray[1]));
                MethodHandle found;
                switch (cArray[0]) {
                    case '\u00b8': {
                        // The descriptor string is parsed with this class's loader, so the types
                        // it names must be visible to that loader.
                        found = lookup.findStatic(clazz, new String(cArray, cArray[1] + 3, cArray[cArray[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(cArray, cArray[1] + cArray[cArray[1] + 2] + 3,
                                cArray.length - (cArray[1] + cArray[cArray[1] + 2] + 3)), CsvEscaper.class.getClassLoader()));
                        break;
                    }
                    default: {
                        found = lookup.findVirtual(clazz, new String(cArray, cArray[1] + 3, cArray[cArray[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(cArray, cArray[1] + cArray[cArray[1] + 2] + 3,
                                cArray.length - (cArray[1] + cArray[cArray[1] + 2] + 3)), CsvEscaper.class.getClassLoader()));
                        break;
                    }
                }
                // asType adapts the found handle to the requested call-site type; an incompatible
                // type throws WrongMethodTypeException, which is caught below like any lookup
                // failure.
                m = found.asType(methodType);
            }
            catch (Exception e) {
                exception = e;
                continue;
            }
            // A ConstantCallSite keeps this target fixed for the slot's lifetime.
            return new ConstantCallSite(m);
        }
        Exception cause = exception;
        throw new BootstrapMethodError();
    }

    private static String stringOf(char c) {
        // Slot 0 is linked on first use; if another thread stores first, store returns that
        // thread's cell, so every caller ends up using one outcome.
        CallSiteCell preboundCall = CallSiteCell.cells.get(0);
        if (preboundCall == null) {
            try {
                preboundCall = CallSiteCell.store(0, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", CsvEscaper.charToString(), ""), null);
            }
            catch (LinkageError e) {
                // Caching the LinkageError makes every later call rethrow the same error without
                // trying to link again.
                preboundCall = CallSiteCell.store(0, null, e);
            }
        }
        try {
            // The String cast and the char argument make the call's symbolic type (char)String,
            // which invokeExact requires to equal the charToString type the slot was linked with.
            return (String)((CallSite)preboundCall.get()).getTarget().invokeExact(c);
        }
        catch (Throwable e) {
            // rethrow passes the Throwable on unchanged, including checked ones, instead of
            // wrapping it.
            throw CallSiteCell.rethrow(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to bootstrap that every other slot uses for linking, so a
        // failure here is cached and fails all slots that link after it.
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                // The lookup type from bootstrapType matches bootstrap's parameter list, with
                // Object as return type.
                cell = CallSiteCell.store(1, MethodHandles.lookup().findStatic(CsvEscaper.class, "", CsvEscaper.bootstrapType()), null);
            }
            catch (ReflectiveOperationException e) {
                // A reflective failure is first converted to the matching LinkageError so the cell
                // can hold it.
                cell = CallSiteCell.store(1, null, CallSiteCell.toError(e));
            }
            catch (LinkageError e) {
                cell = CallSiteCell.store(1, null, e);
            }
        }
        return (MethodHandle)cell.get();
    }

    private static MethodType bootstrapType() {
        // Parameters in order: lookup, name, requested call-site type and key, the shape
        // CallSiteCell.link supplies.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType charToString() {
        return MethodType.methodType(String.class, Character.TYPE);
    }

    private static boolean matchesEmpty(Object text, char[] chars) {
        CallSiteCell preboundCall = CallSiteCell.cells.get(2);
        if (preboundCall == null) {
            try {
                // Slot 2 is linked with type (Object, char[]) boolean, which the cast and
                // arguments at the call below must match exactly.
                preboundCall = CallSiteCell.store(2, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", CsvEscaper.objectCharsToBoolean(), ""), null);
            }
            catch (LinkageError e) {
                preboundCall = CallSiteCell.store(2, null, e);
            }
        }
        try {
            return (boolean)((CallSite)preboundCall.get()).getTarget().invokeExact(text, chars);
        }
        catch (Throwable e) {
            throw CallSiteCell.rethrow(e);
        }
    }

    private static MethodType objectCharsToBoolean() {
        return MethodType.methodType(Boolean.TYPE, Object.class, char[].class);
    }

    private static void writeTo(Object target, Object text) {
        CallSiteCell preboundCall = CallSiteCell.cells.get(3);
        if (preboundCall == null) {
            try {
                // Slot 3 and slot 5 share the pairToVoid type yet are separate call sites, each
                // with its own cached target.
                preboundCall = CallSiteCell.store(3, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", CsvEscaper.pairToVoid(), ""), null);
            }
            catch (LinkageError e) {
                preboundCall = CallSiteCell.store(3, null, e);
            }
        }
        // A void target is invoked as a bare statement, so its symbolic return type is void as
        // invokeExact needs.
        try {
            ((CallSite)preboundCall.get()).getTarget().invokeExact(target, text);
        }
        catch (Throwable e) {
            throw CallSiteCell.rethrow(e);
        }
    }

    private static MethodType pairToVoid() {
        return MethodType.methodType(Void.TYPE, Object.class, Object.class);
    }

    private static void writeChar(Object target, int value) {
        CallSiteCell preboundCall = CallSiteCell.cells.get(4);
        if (preboundCall == null) {
            try {
                // Slot 4 takes an int second argument, and callers widen char values before the
                // call.
                preboundCall = CallSiteCell.store(4, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", CsvEscaper.objectIntToVoid(), ""), null);
            }
            catch (LinkageError e) {
                preboundCall = CallSiteCell.store(4, null, e);
            }
        }
        try {
            ((CallSite)preboundCall.get()).getTarget().invokeExact(target, value);
        }
        catch (Throwable e) {
            throw CallSiteCell.rethrow(e);
        }
    }

    private static MethodType objectIntToVoid() {
        return MethodType.methodType(Void.TYPE, Object.class, Integer.TYPE);
    }

    private static void writeText(Object target, Object text) {
        CallSiteCell preboundCall = CallSiteCell.cells.get(5);
        if (preboundCall == null) {
            try {
                preboundCall = CallSiteCell.store(5, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", CsvEscaper.pairToVoid(), ""), null);
            }
            catch (LinkageError e) {
                preboundCall = CallSiteCell.store(5, null, e);
            }
        }
        try {
            ((CallSite)preboundCall.get()).getTarget().invokeExact(target, text);
        }
        catch (Throwable e) {
            throw CallSiteCell.rethrow(e);
        }
    }

    private static String replace(Object text, Object search, Object replacement) {
        CallSiteCell preboundCall = CallSiteCell.cells.get(6);
        if (preboundCall == null) {
            try {
                // Slot 6 takes three Object arguments and returns String, matching the cast below.
                preboundCall = CallSiteCell.store(6, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", CsvEscaper.tripleToString(), ""), null);
            }
            catch (LinkageError e) {
                preboundCall = CallSiteCell.store(6, null, e);
            }
        }
        try {
            return (String)((CallSite)preboundCall.get()).getTarget().invokeExact(text, search, replacement);
        }
        catch (Throwable e) {
            throw CallSiteCell.rethrow(e);
        }
    }

    private static MethodType tripleToString() {
        return MethodType.methodType(String.class, Object.class, Object.class, Object.class);
    }

    private static String toStr(Object value) {
        CallSiteCell preboundCall = CallSiteCell.cells.get(7);
        if (preboundCall == null) {
            try {
                // Slot 7 converts one Object argument into a String.
                preboundCall = CallSiteCell.store(7, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", CsvEscaper.objectToString(), ""), null);
            }
            catch (LinkageError e) {
                preboundCall = CallSiteCell.store(7, null, e);
            }
        }
        try {
            return (String)((CallSite)preboundCall.get()).getTarget().invokeExact(value);
        }
        catch (Throwable e) {
            throw CallSiteCell.rethrow(e);
        }
    }

    private static MethodType objectToString() {
        return MethodType.methodType(String.class, Object.class);
    }

    private static StringBuilder append(Object builder, Object value) {
        CallSiteCell preboundCall = CallSiteCell.cells.get(8);
        if (preboundCall == null) {
            try {
                // Slot 8 and slot 9 both use pairToBuilder and return the StringBuilder the linked
                // target produces.
                preboundCall = CallSiteCell.store(8, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", CsvEscaper.pairToBuilder(), ""), null);
            }
            catch (LinkageError e) {
                preboundCall = CallSiteCell.store(8, null, e);
            }
        }
        try {
            return (StringBuilder)((CallSite)preboundCall.get()).getTarget().invokeExact(builder, value);
        }
        catch (Throwable e) {
            throw CallSiteCell.rethrow(e);
        }
    }

    private static MethodType pairToBuilder() {
        return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
    }

    private static StringBuilder appendTo(Object builder, Object value) {
        CallSiteCell preboundCall = CallSiteCell.cells.get(9);
        if (preboundCall == null) {
            try {
                preboundCall = CallSiteCell.store(9, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", CsvEscaper.pairToBuilder(), ""), null);
            }
            catch (LinkageError e) {
                preboundCall = CallSiteCell.store(9, null, e);
            }
        }
        try {
            return (StringBuilder)((CallSite)preboundCall.get()).getTarget().invokeExact(builder, value);
        }
        catch (Throwable e) {
            throw CallSiteCell.rethrow(e);
        }
    }

    private static void writeQuote(Object target, int value) {
        CallSiteCell preboundCall = CallSiteCell.cells.get(10);
        if (preboundCall == null) {
            try {
                preboundCall = CallSiteCell.store(10, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", CsvEscaper.objectIntToVoid(), ""), null);
            }
            catch (LinkageError e) {
                preboundCall = CallSiteCell.store(10, null, e);
            }
        }
        try {
            ((CallSite)preboundCall.get()).getTarget().invokeExact(target, value);
        }
        catch (Throwable e) {
            throw CallSiteCell.rethrow(e);
        }
    }

    private static int consumed(Object text, int start, int end) {
        CallSiteCell preboundCall = CallSiteCell.cells.get(11);
        if (preboundCall == null) {
            try {
                // Slot 11 takes the text and two int bounds and returns an int.
                preboundCall = CallSiteCell.store(11, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", CsvEscaper.tripleToInt(), ""), null);
            }
            catch (LinkageError e) {
                preboundCall = CallSiteCell.store(11, null, e);
            }
        }
        try {
            return (int)((CallSite)preboundCall.get()).getTarget().invokeExact(text, start, end);
        }
        catch (Throwable e) {
            throw CallSiteCell.rethrow(e);
        }
    }

    private static MethodType tripleToInt() {
        return MethodType.methodType(Integer.TYPE, Object.class, Integer.TYPE, Integer.TYPE);
    }

    /*
     * Lazily linked call site or linkage failure, cached per call site slot.
     */
    private static final class CallSiteCell {
        /**
         * One cell per slot index 0 to 11; a null entry means the slot has not been linked yet.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(12);
        /**
         * Holds either the linked object or, when error is set, nothing usable.
         */
        final Object value;
        final LinkageError error;

        CallSiteCell(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * Only the first store into a slot wins; a losing caller gets the stored cell back, which
         * may hold another thread's result.
         */
        static CallSiteCell store(int cell, Object object, LinkageError linkageError) {
            cells.compareAndSet(cell, null, new CallSiteCell(object, linkageError));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached LinkageError on every call, so a failed slot stays failed for the
         * life of the class.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The arguments are lookup, name, type and key in that order, passed straight to the
         * bootstrap handle.
         */
        static Object link(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object object = bootstrap.invokeWithArguments(arguments);
                // A result that is not a CallSite, or whose target type differs from the requested
                // type, raises an exception that the catch below wraps in BootstrapMethodError,
                // which callers catch as a LinkageError.
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Invokes a bootstrap whose first parameter is a Lookup and passes its result through an
         * identity handle of the class given as the third argument, which checks the result
         * against that class.
         */
        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                // A bootstrap with fewer than two parameters, or without Lookup first, is rejected
                // with a BootstrapMethodError.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
                throw new BootstrapMethodError();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError toError(ReflectiveOperationException reflectiveOperationException) {
            // A cause that is already a LinkageError is returned directly instead of being
            // wrapped.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            // IncompatibleClassChangeError is the fallback; the three checks below pick a closer
            // error type for access, missing method and missing field failures.
            LinkageError error = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is the original cause when one exists, otherwise the reflective exception
            // itself; for example a NoSuchMethodException without a cause becomes a
            // NoSuchMethodError whose cause is that exception.
            error.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return error;
        }

        /**
         * Throws its argument as is; T is inferred as RuntimeException at the call sites, so
         * checked throwables need no wrapping, and the RuntimeException return type lets callers
         * write throw rethrow(e) although the method never returns normally.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
