/*
 * Filters files by matching a name against a stored array of suffix strings, and rejects any
 * candidate that a one-argument check on its File reports true for. Each helper, such as
 * copyArray, isDirectory or endsWith, forwards its arguments to a method handle that is resolved
 * on first use. bootstrapHandle finds the static bootstrap method, and CallSiteLinkage.site runs
 * it to get a CallSite whose type must equal the helper's MethodType. The linked site, or the
 * LinkageError raised while linking, is kept in one of seven shared atomic cells, so later calls
 * reuse it.
 */
package org.mirezo.io.filecheck.filter;

import java.io.File;
import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

@Deprecated
public class SuffixFileFilter extends FileFilterBase implements Serializable {

    /**
     * Checked in array order by both accept methods. Set once in a constructor and never
     * reassigned; null elements are stored as given.
     */
    private final String[] suffixes;

    /**
     * A null suffix is refused before anything is stored, so the field is never null.
     */
    public SuffixFileFilter(final String suffix) {
        if (suffix == null) {
           throw new IllegalArgumentException(Messages2.decode(""));
        }
        this.suffixes = new String[]{suffix};
    }

    /**
     * Allocates a new array of the caller's length and fills it through copyArray from offset 0
     * for the full length, so the field is not the caller's array reference. An empty array gives
     * a filter whose accept methods never return true.
     */
    public SuffixFileFilter(final String[] suffixes) {
        if (suffixes == null) {
           throw new IllegalArgumentException(Messages2.decode(""));
        }
        this.suffixes = new String[suffixes.length];
        copyArray(suffixes, 0, this.suffixes, 0, suffixes.length);
    }

    /**
     * A presized toArray puts the elements in list order; the list object itself is not kept.
     */
    public SuffixFileFilter(final List<String> list) {
        if (list == null) {
           throw new IllegalArgumentException(Messages2.decode(""));
        }
        this.suffixes =
                list.toArray(new String[list.size()]);
    }

    @Override
    public boolean accept(final File dir, final String name) {
        // With a null dir, the directory check is skipped and only the name is matched. Otherwise
        // the name is resolved against dir first, so an entry for which isDirectory returns true
        // is rejected even when its name matches.
        if (dir != null) {
            if (isDirectory(new File(dir, name))) {
                return false;
            }
        }
        // Stops at the first suffix that matches. For example, with suffixes {"a", "b"} and name
        // "x", endsWith is called with ("x", "a") and then ("x", "b"), and returns true at the
        // first call that reports true.
        for (final String suffix : this.suffixes) {
            if (endsWith(name, suffix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean accept(final File file) {
        // Same shape as the two-argument overload but works on the File itself: isDirectoryFile
        // screens it, then nameOf is called again on each loop pass to supply the string given to
        // endsWithSuffix.
        if (isDirectoryFile(file)) {
            return false;
        }
        for (final String suffix : suffixes) {
            if (endsWithSuffix(nameOf(file), suffix)) {
                return true;
            }
        }
        return false;
    }

    // Decodes an encoded method reference and binds it to a constant call site; a single attempt is made.
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String string,
                             final MethodType type, final String s0) {
        Object value = (Object) null;
        boolean commit = false;
        int len = 0;
        int par0_0 = 0;
        int par0_1 = 0;
        int par0_2 = 0;
        int par0_3 = 0;
        // Holds four 32-bit key words built from the first eight chars of string; fewer chars
        // throws inside the try and ends in BootstrapMethodError.
        int[] p1 = new int[4];
        Exception failure = (Exception) null;
        {
            // Success sets commit. Any exception is stored in failure and breaks out, so the error
            // thrown below is reached only when the try body threw.
            while (!commit) {
                try {
                    char[] chars = string.toCharArray();
                    // Two chars form each word, the higher-index char in the upper 16 bits. For
                    // example, chars 0x0041 at index 0 and 0x0002 at index 1 give 0x00020041.
                    p1[0] = (int) chars[1] << 16 | (int) chars[0];
                    p1[1] = (int) chars[3] << 16 | (int) chars[2];
                    p1[2] = (int) chars[5] << 16 | (int) chars[4];
                    p1[3] = (int) chars[7] << 16 | (int) chars[6];
                    chars = s0.toCharArray();
                    len = chars.length;
                    for(int i = 0; i < len; i++) {
                        // At index 0 and every eighth index after it, the four state words are
                        // stirred for 48 rounds (j from 0 to 0x2f) with the key words taken in
                        // rotation. Each block of eight chars is therefore XORed with new state.
                        if (i % 8 == 0) {
                            for(int j = 0; j <= 0x002f; j++) {
                                par0_1 += par0_0 + (par0_0 << 6 ^ par0_0 >> 8)
                                        + (p1[j % 4] + j);
                                par0_0 += par0_1 + (par0_1 << 6 ^ par0_1 >> 8)
                                        + (p1[j % 4] + j);
                                par0_3 += par0_2 + (par0_2 << 6 ^ par0_2 >> 8)
                                        + (p1[j % 4] + j);
                                par0_2 += par0_3 + (par0_3 << 6 ^ par0_3 >> 8)
                                + (p1[j % 4] + j);
                            }
                        }
                        // Positions 0 to 3 and 4 to 7 of a block use the same four state words.
                        // Even positions take the upper 16 bits of par0_0 or par0_2; odd positions
                        // keep only the low 16 bits of par0_1 or par0_3 through the char cast.
                        switch (i % 8) {
                            case 0:
                                chars[i] = (char) (par0_0 >> 16 ^ chars[i]);
                                break;
                            case 1:
                                chars[i] = (char) (par0_1 ^ chars[i]);
                                break;
                            case 2:
                                chars[i] = (char) (par0_2 >> 16 ^ chars[i]);
                                break;
                            case 3:
                                chars[i] = (char) (par0_3 ^ chars[i]);
                                break;
                            case 4:
                                chars[i] = (char) (par0_0 >> 16 ^ chars[i]);
                                break;
                            case 5:
                                chars[i] = (char) (par0_1 ^ chars[i]);
                                break;
                            case 6:
                                chars[i] = (char) (par0_2 >> 16 ^ chars[i]);
                                break;
                            case 7:
                                chars[i] = (char) (par0_3 ^ chars[i]);
                                break;
                        }
                    }
                    // The decoded chars are read as a record. chars[0] equal to 0xb8 selects
                    // findStatic, and any other value selects findVirtual. chars[1] is the length
                    // of the class name that starts at index 2, and the char after the class name
                    // gives the length of the method name that follows it. The remaining chars
                    // form the method descriptor. For example, with 5 at chars[1], the class name
                    // is chars 2 to 6, the method name length is at chars[7], and the method name
                    // starts at index 8.
                    MethodHandle mh0 = (MethodHandle) (
                        chars[0] == 0xb8 ?
                        lookup.findStatic(Class.forName(new String(chars, 2, chars[1])), new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(chars, (chars[1] + chars[chars[1] + 2]) + 3,
                                (chars.length) - ((chars[1] + chars[chars[1] + 2]) + 3)),
                                SuffixFileFilter.class.getClassLoader())) : lookup.findVirtual(Class.forName(new String(chars, 2, chars[1])), new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                    MethodType.fromMethodDescriptorString(new String(chars, (chars[1] + chars[chars[1] + 2]) + 3,
                                (chars.length) - ((chars[1] + chars[chars[1] + 2]) + 3)),
                                SuffixFileFilter.class.getClassLoader())));
                    // Adapts the found handle to the requested type, so the helpers can pass
                    // Object arguments to a target with narrower parameter types. A conversion
                    // that cannot be made throws and ends in BootstrapMethodError.
                    mh0 = mh0.asType(type);
                    commit = true;
                    value = new ConstantCallSite(mh0);
                } catch (Exception ex) {failure = ex; break;}
            }
        }
        if (!commit) {
            throw new BootstrapMethodError();
        }
        return value;
    }
    /**
     * Links cell 0 on the first call, then calls the cached site's target. invokeExact needs the
     * static argument and return types to match copyType exactly, which is why the parameters are
     * declared as Object and int.
     */
    private static void copyArray(java.lang.Object p0, int p1, java.lang.Object p2, int p3, int p4) {
        CallSiteLinkage $linkage;
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        if (($linkage = (CallSiteLinkage) cells.get(0)) == null) try {
            $linkage = CallSiteLinkage.keep(0,
                CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", copyType(), ""), null);
        } catch (LinkageError $error) {
            $linkage = CallSiteLinkage.keep(0, null, $error);
        }
        // pass rethrows whatever the target throws, checked exceptions included, as is.
        try {
            ((CallSite) $linkage.get()).getTarget().invokeExact(p0, p1, p2, p3, p4);
        } catch (Throwable $error) {
            throw CallSiteLinkage.<RuntimeException> pass($error);
        }
    }
    /**
     * Finds bootstrap as a static method on this class with bootstrapType's signature and caches
     * it in cell 1. failure turns a reflective failure into a LinkageError, so the cell's error
     * slot only ever holds LinkageErrors.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage $linkage;
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        if (($linkage = (CallSiteLinkage) cells.get(1)) == null) try {
            $linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(SuffixFileFilter.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException $error) {
            $linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure($error));
        } catch (LinkageError $error) {
            $linkage = CallSiteLinkage.keep(1, null, $error);
        }
        return (MethodHandle) $linkage.get();
    }
    /**
     * Must stay equal to bootstrap's own parameter list and return type. Otherwise findStatic
     * fails, and every helper's link fails with it.
     */
    private static MethodType bootstrapType() {
        Class<?>[] ptypes = {
            MethodHandles.Lookup.class, String.class, MethodType.class, String.class
        };
        return MethodType.methodType(Object.class, ptypes);
    }
    /**
     * Type of cell 0's site; site() compares the linked target against it, and copyArray's
     * invokeExact relies on it.
     */
    private static MethodType copyType() {
        Class<?>[] ptypes = {
            Object.class, int.class, Object.class, int.class, int.class
        };
        return MethodType.methodType(void.class, ptypes);
    }
    /**
     * Cell 2, linked like copyArray but with fileType; returns the target's boolean result.
     */
    private static boolean isDirectory(java.lang.Object p0) {
        CallSiteLinkage $linkage;
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        if (($linkage = (CallSiteLinkage) cells.get(2)) == null) try {
            $linkage = CallSiteLinkage.keep(2,
                CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", fileType(), ""), null);
        } catch (LinkageError $error) {
            $linkage = CallSiteLinkage.keep(2, null, $error);
        }
        try {
            return (boolean) ((CallSite) $linkage.get()).getTarget().invokeExact(p0);
        } catch (Throwable $error) {
            throw CallSiteLinkage.<RuntimeException> pass($error);
        }
    }
    /**
     * Used by cells 2 and 4, which are still linked and cached separately.
     */
    private static MethodType fileType() {
        Class<?>[] ptypes = {
            Object.class
        };
        return MethodType.methodType(boolean.class, ptypes);
    }
    /**
     * Cell 3, linked with pairType; the name and suffix are passed as Object to fit invokeExact.
     */
    private static boolean endsWith(java.lang.Object p0, java.lang.Object p1) {
        CallSiteLinkage $linkage;
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        if (($linkage = (CallSiteLinkage) cells.get(3)) == null) try {
            $linkage = CallSiteLinkage.keep(3,
                CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pairType(), ""), null);
        } catch (LinkageError $error) {
            $linkage = CallSiteLinkage.keep(3, null, $error);
        }
        try {
            return (boolean) ((CallSite) $linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable $error) {
            throw CallSiteLinkage.<RuntimeException> pass($error);
        }
    }
    /**
     * Used by cells 3 and 5.
     */
    private static MethodType pairType() {
        Class<?>[] ptypes = {
            Object.class, Object.class
        };
        return MethodType.methodType(boolean.class, ptypes);
    }
    /**
     * Cell 4, used by the one-argument accept; linked apart from cell 2 even though the type is
     * the same.
     */
    private static boolean isDirectoryFile(java.lang.Object p0) {
        CallSiteLinkage $linkage;
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        if (($linkage = (CallSiteLinkage) cells.get(4)) == null) try {
            $linkage = CallSiteLinkage.keep(4,
                CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", fileType(), ""), null);
        } catch (LinkageError $error) {
            $linkage = CallSiteLinkage.keep(4, null, $error);
        }
        try {
            return (boolean) ((CallSite) $linkage.get()).getTarget().invokeExact(p0);
        } catch (Throwable $error) {
            throw CallSiteLinkage.<RuntimeException> pass($error);
        }
    }
    /**
     * Cell 5, used by the one-argument accept for each suffix.
     */
    private static boolean endsWithSuffix(java.lang.Object p0, java.lang.Object p1) {
        CallSiteLinkage $linkage;
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        if (($linkage = (CallSiteLinkage) cells.get(5)) == null) try {
            $linkage = CallSiteLinkage.keep(5,
                CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pairType(), ""), null);
        } catch (LinkageError $error) {
            $linkage = CallSiteLinkage.keep(5, null, $error);
        }
        try {
            return (boolean) ((CallSite) $linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable $error) {
            throw CallSiteLinkage.<RuntimeException> pass($error);
        }
    }
    /**
     * Cell 6; the cast to String matches nameType's return type, which invokeExact requires.
     */
    private static java.lang.String nameOf(java.lang.Object p0) {
        CallSiteLinkage $linkage;
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        if (($linkage = (CallSiteLinkage) cells.get(6)) == null) try {
            $linkage = CallSiteLinkage.keep(6,
                CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", nameType(), ""), null);
        } catch (LinkageError $error) {
            $linkage = CallSiteLinkage.keep(6, null, $error);
        }
        try {
            return (java.lang.String) ((CallSite) $linkage.get()).getTarget().invokeExact(p0);
        } catch (Throwable $error) {
            throw CallSiteLinkage.<RuntimeException> pass($error);
        }
    }
    private static MethodType nameType() {
        Class<?>[] ptypes = {
            Object.class
        };
        return MethodType.methodType(String.class, ptypes);
    }
    // Caches each linked call site, or the error raised while linking it, by cell index.
    private static final class CallSiteLinkage {
        /**
         * One slot for each of the indexes 0 to 6 used above.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(Object value, LinkageError error) {this.value = value; this.error = error;}
        /**
         * compareAndSet fills only an empty cell. When two threads link the same cell at once, the
         * first stored result wins, both threads return it, and the other result is dropped.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }
        /**
         * Rethrows the cached error on every call, so a failed link is never tried again.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * args[2] is the MethodType each helper passes, so the target's type must equal it
         * exactly. A non-CallSite result or a type mismatch is wrapped in BootstrapMethodError,
         * while an Error raised by bootstrap passes through unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (! (value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (! ((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }
        /**
         * Returns a LinkageError cause unchanged if there is one. Otherwise later type checks
         * replace the default IncompatibleClassChangeError, and the cause is set to the original
         * cause, or to the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException $ex) {
            if ($ex.getCause() instanceof LinkageError) return (LinkageError) $ex.getCause();
            LinkageError $error = new IncompatibleClassChangeError($ex.getMessage());
            if ($ex instanceof IllegalAccessException) $error = new IllegalAccessError($ex.getMessage());
            if ($ex instanceof NoSuchMethodException) $error = new NoSuchMethodError($ex.getMessage());
            if ($ex instanceof NoSuchFieldException) $error = new NoSuchFieldError($ex.getMessage());
            $error.initCause($ex.getCause() == null ? $ex : $ex.getCause());
            return $error;
        }
        /**
         * T is inferred as RuntimeException at the call sites, so the compiler sees no checked
         * exception. The cast is erased at run time, so the original throwable is thrown as is.
         * The return type lets callers write throw pass(e).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable $ex) throws T { throw (T) $ex; }
    }
}
