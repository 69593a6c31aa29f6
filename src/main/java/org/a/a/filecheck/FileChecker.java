/*
 * Decides whether a File passes a check and can build a failure message and a text form, through
 * two shared instances. accepts and require pick files with one predicate, test them with check,
 * and report the result as a boolean or an IOException. Each private static helper it calls links
 * its own call site on first use through bootstrapSite and caches the outcome, a linked CallSite
 * or the LinkageError it raised, in its own slot of CallSiteLinker.cells (slots 0 to 10).
 * bootstrapSite turns its data string into an owner class, member name and descriptor and binds a
 * static or virtual method adapted to the requested type.
 */
package org.a.a.filecheck;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class FileChecker {
    /**
     * Shared instance of this base class, whose label comes from a Literals lookup.
     */
    public static final FileChecker strict = new FileChecker(Literals.get(""));

    /**
     * Shared instance of the PathFilter subclass, which may override check.
     */
    public static final FileChecker lenient = new PathFilter();

    /**
     * Only read by toString, where it is appended between the two literal pieces.
     */
    private final String label;

    /**
     * Protected so that only subclasses and this package create instances besides the two shared
     * ones.
     */
    protected FileChecker(String label) {
        this.label = label;
    }

    /**
     * A null file, or one the isAccepted predicate rejects, counts as accepted and returns true
     * without calling check.
     */
    public boolean accepts(File file) {
        if (file != null && isAccepted(file)) {
            try {
                // keeps the IOException handler valid for the compiler
                if (false) {
                    throw (IOException) null;
                }
                // check declares no IOException, but the linked target behind checkFile can still
                // throw one, because CallSiteLinker.pass rethrows any Throwable unchanged; such a
                // failure becomes false here.
                return check(file);
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike accepts, a null file is not screened first; it goes straight to isRequired.
     */
    public void require(File file) throws IOException {
        if (isRequired(file) && !check(file)) {
            // The calls run innermost first: a literal is appended to a fresh StringBuilder, then
            // the file, and messageOf turns the builder into the exception text.
            throw new IOException(messageOf(appendValue(appendLiteral(new StringBuilder(), Literals.get("")), file)));
        }
    }

    /**
     * Overridable hook; the base version hands the file to the linked checkFile target.
     */
    protected boolean check(File file) {
        return checkFile(file);
    }

    @Override
    public String toString() {
        // Innermost first: a literal starts the builder, the label follows, another literal ends
        // it, and stringOf produces the result.
        return stringOf(appendLabel(appendLiteralTail(appendLiteralLast(new StringBuilder(), Literals.get("")), label), Literals.get("")));
    }

    // Decodes the target owner, name and descriptor from the call-site data, then links it.
    private static Object bootstrapSite(MethodHandles.Lookup lookup, String name, MethodType type, String data) {
        // attempt becomes 2 before any work, so the loop body runs at most once and any exception
        // in it, via continue, falls through to the BootstrapMethodError at the end.
        int attempt = 0;
        Exception lastError = null;
        while (attempt == 0) {
            MethodHandle handle;
            try {
                attempt = 2;
                int state0 = 0;
                int state1 = 0;
                int state2 = 0;
                int state3 = 0;
                int[] keys = new int[4];
                // name must hold at least 8 chars; a shorter one throws inside the try and ends in
                // BootstrapMethodError.
                char[] nameChars = name.toCharArray();
                // Each key packs two chars, the odd one in the high half; chars 0x0041 and 0x0042
                // give 0x00420041.
                keys[0] = nameChars[1] << 16 | nameChars[0];
                keys[1] = nameChars[3] << 16 | nameChars[2];
                keys[2] = nameChars[5] << 16 | nameChars[4];
                keys[3] = nameChars[7] << 16 | nameChars[6];
                char[] chars = data.toCharArray();
                int length = chars.length;
                // The data is transformed in place, one char at a time, with the four state words
                // as the keystream.
                for (int index = 0; index < length; index++) {
                    // The state words are stirred with 48 rounds at the start of every block of 8
                    // chars, so all chars of one block use the same state values.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            state1 += state0 + (state0 << 6 ^ state0 >> 8) + (keys[round % 4] + round);
                            state0 += state1 + (state1 << 6 ^ state1 >> 8) + (keys[round % 4] + round);
                            state3 += state2 + (state2 << 6 ^ state2 >> 8) + (keys[round % 4] + round);
                            state2 += state3 + (state3 << 6 ^ state3 >> 8) + (keys[round % 4] + round);
                        }
                    }
                    // Positions 0 to 3 of a block use bits 16 to 31 of state0 and state2 and the
                    // low 16 bits of state1 and state3; positions 4 to 7 repeat that pattern.
                    switch (index % 8) {
                        case 0:
                            chars[index] = (char) (state0 >> 16 ^ chars[index]);
                            break;
                        case 1:
                            chars[index] = (char) (state1 ^ chars[index]);
                            break;
                        case 2:
                            chars[index] = (char) (state2 >> 16 ^ chars[index]);
                            break;
                        case 3:
                            chars[index] = (char) (state3 ^ chars[index]);
                            break;
                        case 4:
                            chars[index] = (char) (state0 >> 16 ^ chars[index]);
                            break;
                        case 5:
                            chars[index] = (char) (state1 ^ chars[index]);
                            break;
                        case 6:
                            chars[index] = (char) (state2 >> 16 ^ chars[index]);
                            break;
                        case 7:
                            chars[index] = (char) (state3 ^ chars[index]);
                            break;
                        default:
                            break;
                    }
                }
                // After the transform chars[1] holds the owner name length L and the name starts
                // at index 2; with L = 5 the owner spans indices 2 to 6.
                Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                // One tag value in chars[0] selects a static lookup; every other value selects a
                // virtual lookup.
                switch (chars[0]) {
                    case '\u00b8':
                        // chars[L+2] holds the member name length M, the name starts at L+3 and
                        // the descriptor runs from L+M+3 to the end; with L = 5 and M = 3 the name
                        // spans 8 to 10 and the descriptor starts at 11.
                        found = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), FileChecker.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), FileChecker.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the call site's type, failing with an
                // exception if no conversion exists.
                handle = found.asType(type);
            } catch (Exception e) {
                lastError = e;
                continue;
            }
            // A ConstantCallSite fixes the target, so each cached site keeps calling the same
            // method.
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    private static final class CallSiteLinker {
        /**
         * One cell per helper: slot 0 isAccepted, 1 bootstrapHandle, 2 isRequired, 3 messageOf, 4
         * appendValue, 5 appendLiteral, 6 checkFile, 7 stringOf, 8 appendLabel, 9
         * appendLiteralTail, 10 appendLiteralLast.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(11);

        /**
         * Holds the linked CallSite or MethodHandle; null when error is set.
         */
        final Object value;

        /**
         * The linkage failure for this slot; when set, every later use of the slot throws it again
         * instead of linking anew.
         */
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets only the first record into a cell; threads that race to
         * link the same slot all get back the one record that won.
         */
        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments must be the lookup, name, MethodType and data string in that order, because
         * the target type is compared with arguments[2].
         */
        static Object linkSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Checking the type here lets the helpers call invokeExact later without a type
                // mismatch.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * The bootstrap must take at least two parameters with a Lookup first; its result is then
         * converted through an identity handle to the class given as arguments[2].
         */
        static Object linkConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || !(bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * A LinkageError already carried as the cause is returned as it is; otherwise the
         * exception type picks the error, with IncompatibleClassChangeError when none of the three
         * checks match.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());

            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // A NoSuchMethodException without a cause, for example, yields a NoSuchMethodError
            // whose cause is that exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());

            return error;
        }

        /**
         * The unchecked cast to T lets any Throwable, checked ones included, leave without a
         * throws clause; the declared return type only lets callers write throw pass(e), and the
         * method never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Takes Object and returns boolean so that invokeExact matches the (Object)boolean type the
     * site was linked with.
     */
    private static boolean isAccepted(Object s) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                // A LinkageError from linking is stored in the slot, so this call and all later
                // ones rethrow it from linked.get().
                linked = CallSiteLinker.keep(0, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", predicateType(), ""), null);
            } catch (LinkageError cause) {
                linked = CallSiteLinker.keep(0, null, cause);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(s);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    /**
     * Caches in slot 1 a handle to a static method of this class with the bootstrapType signature,
     * which matches bootstrapSite's parameters; every helper's linkSite call goes through it.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                MethodHandles.Lookup l = MethodHandles.lookup();
                MethodHandle c = l.findStatic(FileChecker.class, "", bootstrapType());
                linked = CallSiteLinker.keep(1, c, null);
            } catch (ReflectiveOperationException cause) {
                // Lookup failures are turned into the matching LinkageError so the slot stores an
                // Error that get can throw unchecked.
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(cause));
            } catch (LinkageError cause) {
                linked = CallSiteLinker.keep(1, null, cause);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, String, MethodType and String returning Object, the parameter order linkSite passes
     * to the bootstrap handle.
     */
    private static MethodType bootstrapType() {
        Class<?>[] args = new Class<?>[4];

        args[0] = MethodHandles.Lookup.class;
        args[1] = String.class;
        args[2] = MethodType.class;
        args[3] = String.class;

        return MethodType.methodType(Object.class, args);
    }

    /**
     * Shared by isAccepted, isRequired and checkFile, whose sites must all produce (Object)boolean
     * targets.
     */
    private static MethodType predicateType() {
        Class<?>[] args = new Class<?>[1];

        args[0] = Object.class;

        return MethodType.methodType(boolean.class, args);
    }

    /**
     * Same lazy linking as isAccepted, but cached in slot 2, so it binds its own target.
     */
    private static boolean isRequired(Object s) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", predicateType(), ""), null);
            } catch (LinkageError cause) {
                linked = CallSiteLinker.keep(2, null, cause);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(s);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    /**
     * Linked in slot 3 with the (Object)String type; used only for the IOException text in
     * require.
     */
    private static String messageOf(Object s) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringOfType(), ""), null);
            } catch (LinkageError cause) {
                linked = CallSiteLinker.keep(3, null, cause);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(s);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    private static MethodType stringOfType() {
        Class<?>[] args = new Class<?>[1];

        args[0] = Object.class;

        return MethodType.methodType(String.class, args);
    }

    /**
     * Slot 4 with the (Object,Object)StringBuilder type; require uses it to append the file.
     */
    private static StringBuilder appendValue(Object s1, Object s2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", builderType(), ""), null);
            } catch (LinkageError cause) {
                linked = CallSiteLinker.keep(4, null, cause);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(s1, s2);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    /**
     * Both parameters are Object, so invokeExact in the append helpers needs the receiver and
     * value passed as Object.
     */
    private static MethodType builderType() {
        Class<?>[] args = new Class<?>[2];

        args[0] = Object.class;
        args[1] = Object.class;

        return MethodType.methodType(StringBuilder.class, args);
    }

    /**
     * Slot 5; require uses it to put the leading literal into the new builder.
     */
    private static StringBuilder appendLiteral(Object s1, Object s2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", builderType(), ""), null);
            } catch (LinkageError cause) {
                linked = CallSiteLinker.keep(5, null, cause);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(s1, s2);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    /**
     * Slot 6; the target behind check, whose exceptions, IOException included, reach the caller
     * unchanged through pass.
     */
    private static boolean checkFile(Object s) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", predicateType(), ""), null);
            } catch (LinkageError cause) {
                linked = CallSiteLinker.keep(6, null, cause);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(s);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    /**
     * Slot 7; turns the builder from toString into the returned String.
     */
    private static String stringOf(Object s) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(7, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringOfType(), ""), null);
            } catch (LinkageError cause) {
                linked = CallSiteLinker.keep(7, null, cause);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(s);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    /**
     * Slot 8; in toString it appends the closing literal, not the label field.
     */
    private static StringBuilder appendLabel(Object s1, Object s2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(8, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", builderType(), ""), null);
            } catch (LinkageError cause) {
                linked = CallSiteLinker.keep(8, null, cause);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(s1, s2);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    /**
     * Slot 9; in toString it appends the label field.
     */
    private static StringBuilder appendLiteralTail(Object s1, Object s2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(9, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", builderType(), ""), null);
            } catch (LinkageError cause) {
                linked = CallSiteLinker.keep(9, null, cause);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(s1, s2);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    /**
     * Slot 10; in toString it starts the builder with the first literal.
     */
    private static StringBuilder appendLiteralLast(Object s1, Object s2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(10, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", builderType(), ""), null);
            } catch (LinkageError cause) {
                linked = CallSiteLinker.keep(10, null, cause);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(s1, s2);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

}
