/*
 * Filters files by testing a name against one or more patterns under a case-sensitivity mode,
 * answering true as soon as any pattern matches. Construction rejects null input, stores the
 * patterns in a private array and falls back to IOCase.DEFAULT when no mode is given. Matching,
 * name extraction, array copying and the text building in toString go through private static
 * helpers. Each helper links a method handle on first use through the bootstrap method and caches
 * it, or its linkage error, in a fixed slot of CallSiteLinker.cells. Later calls reuse that cached
 * result.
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
import org.a.a.filecheck.IOCase;

/**
 * Checks if the filename matches the given filter names. It is possible to specify multiple names to be checked
 * against with the filter.
 */
public class FileNameFilter extends FileFilterBase implements Serializable {

    /**
     * Patterns tried in order by both accept methods; an empty array makes every accept call
     * return false.
     */
    private final String[] patterns;
    /**
     * Never null after construction, because every constructor replaces a null argument with
     * IOCase.DEFAULT.
     */
    private final IOCase mode;

    /**
     * Delegates with a null mode, so the filter uses IOCase.DEFAULT.
     */
    public FileNameFilter(final String name) {
    	this(name, null);
    }
    
    /**
     * Wraps the single name in a one-element pattern array; a null name fails fast with
     * IllegalArgumentException instead of failing later during matching.
     */
    public FileNameFilter(final String name, final IOCase caseSensitivity) {
        if (name == null) {
            throw new IllegalArgumentException(Messages2.decode(""));
        }
        this.patterns = new String[] { name };
        this.mode = caseSensitivity == null ? IOCase.DEFAULT : caseSensitivity;
    }

    /**
     * Delegates with a null mode, so the filter uses IOCase.DEFAULT.
     */
    public FileNameFilter(final String[] names) {
    	this(names, null);
    }
    
    public FileNameFilter(final String[] names, final IOCase caseSensitivity) {
        if (names == null) {
            throw new IllegalArgumentException(Messages2.decode(""));
        }
        // Allocates a separate array of the same length rather than keeping the caller's array,
        // then fills it through copyArray.
        this.patterns = new String[names.length];
        copyArray(names, 0, patterns, 0, names.length);
        this.mode = caseSensitivity == null ? IOCase.DEFAULT : caseSensitivity;
    }

    /**
     * Delegates with a null mode, so the filter uses IOCase.DEFAULT.
     */
    public FileNameFilter(final List<String> names) {
    	this(names, null);
    }
    
    public FileNameFilter(final List<String> names, final IOCase caseSensitivity) {
        if (names == null) {
            throw new IllegalArgumentException(Messages2.decode(""));
        }
        // A freshly sized target array means later changes to the list do not alter the patterns;
        // an empty list yields a filter that accepts nothing.
        this.patterns = names.toArray(new String[names.size()]);
        this.mode = caseSensitivity == null ? IOCase.DEFAULT : caseSensitivity;
    }

    /**
     * Tests the bare name argument directly; dir is not consulted. The scan stops at the first
     * matching pattern, so with patterns {a, b} and a name matching a, b is never tested.
     */
    @Override
    public boolean accept(final File dir, final String name) {
        for (final String pattern : this.patterns) {
            if (matchName(name, pattern, this.mode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike the two-argument form, this first derives a name from the File through fileName, then
     * matches it through the separate matchFileName helper.
     */
    @Override
    public boolean accept(final File file) {
        final String name = fileName(file);
        for (final String pattern : this.patterns) {
            if (matchFileName(name, pattern, this.mode)) {
                return true;
            }
        }
        return false;
    }
  
    /**
     * Builds the parent's text, a label, the patterns joined by separators and a closing part,
     * each step through its own cached helper.
     */
    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        appendObject(buffer, super.toString());
        appendText(buffer, Messages2.decode(""));
        if (this.patterns != null) {
            for (int i = 0; i < this.patterns.length; i++) {
                // A separator is written only before the second and later items, so three patterns
                // produce exactly two separators.
                if (i > 0) {
                    appendSeparator(buffer, Messages2.decode(""));
                }
                appendItem(buffer, this.patterns[i]);
            }
        }
        appendClose(buffer, Messages2.decode(""));
        return buildString(buffer);
    }
    // INVOKEDYNAMIC bootstraps

    private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type, final String info) {
        // The loop runs once in practice: state is set to 2 before any work, so a caught exception
        // exits the loop and reaches the BootstrapMethodError below.
        int state = 0;
        Exception x = null;
        while (state == 0) {
            final MethodHandle handle;
            try {
                state = 2;
                int p = 0, q = 0, r = 0, s = 0;
                // parse key
                final int[] a = new int[4];
                // The first eight chars of name form the key; a name shorter than eight chars
                // throws here and ends in BootstrapMethodError.
                final char[] c1 = name.toCharArray();
                // Each key word packs two chars, the odd-index char in the high 16 bits and the
                // even-index char in the low 16 bits.
                a[0] = (((int) c1[1]) << 16) | c1[0];
                a[1] = (((int) c1[3]) << 16) | c1[2];
                a[2] = (((int) c1[5]) << 16) | c1[4];
                a[3] = (((int) c1[7]) << 16) | c1[6];
                // main unscramble loop
                final char[] c0 = info.toCharArray();
                final int k0 = c0.length;
                int i, j;
                // Each char of info is XORed in place with 16 bits taken from the running state p,
                // q, r and s.
                for (i = 0; i < k0; i++) {
                    // The state is remixed with 48 rounds only at the start of each block of eight
                    // chars, continuing from the previous state. Chars 0 and 8 therefore see
                    // different state, while chars 0 and 4 share one.
                    if (i % 8 == 0) {
                        for (j = 0; j <= 47; j++) {
                            q += p + ((p << 6) ^ (p >> 8)) + (a[j % 4] + j);
                            p += q + ((q << 6) ^ (q >> 8)) + (a[j % 4] + j);
                            s += r + ((r << 6) ^ (r >> 8)) + (a[j % 4] + j);
                            r += s + ((s << 6) ^ (s >> 8)) + (a[j % 4] + j);
                        }
                    }
                    // Cases 4 to 7 repeat cases 0 to 3, so within a block char i and char i+4 get
                    // the same mask. The (char) cast keeps only the low 16 bits of q and s.
                    switch (i % 8) {
                        case 0:
                            c0[i] = (char) (c0[i] ^ (p >> 16));
                            break;
                        case 1:
                            c0[i] = (char) (c0[i] ^ q);
                            break;
                        case 2:
                            c0[i] = (char) (c0[i] ^ (r >> 16));
                            break;
                        case 3:
                            c0[i] = (char) (c0[i] ^ s);
                            break;
                        case 4:
                            c0[i] = (char) (c0[i] ^ (p >> 16));
                            break;
                        case 5:
                            c0[i] = (char) (c0[i] ^ q);
                            break;
                        case 6:
                            c0[i] = (char) (c0[i] ^ (r >> 16));
                            break;
                        case 7:
                            c0[i] = (char) (c0[i] ^ s);
                            break;
                    }
                }
                // resolve the owner class and the target method from the decoded descriptor
                final Class<?> ownerClass = Class.forName(new String(c0, 2, c0[1]));
                // Decoded layout: c0[1] is the class-name length, the name starts at index 2,
                // c0[c0[1]+2] is the method-name length, and the rest is the method descriptor.
                // For example, if c0[1] is 5, the class name is chars 2 to 6, the length sits at
                // index 7 and the method name starts at 8.
                final MethodHandle target;
                switch (c0[0]) {
                    // Only this exact lead char selects a static lookup; any other value resolves
                    // an instance method.
                    case '\u00B8':
                        target = lookup.findStatic(ownerClass, new String(c0, c0[1] + 3, c0[c0[1] + 2]),
                            MethodType.fromMethodDescriptorString(
                                new String(c0, c0[1] + c0[c0[1] + 2] + 3,
                                c0.length - (c0[1] + c0[c0[1] + 2] + 3)), FileNameFilter.class.getClassLoader()));
                        break;
                    default:
                        target = lookup.findVirtual(ownerClass, new String(c0, c0[1] + 3, c0[c0[1] + 2]),
                            MethodType.fromMethodDescriptorString(
                                new String(c0, c0[1] + c0[c0[1] + 2] + 3,
                                c0.length - (c0[1] + c0[c0[1] + 2] + 3)), FileNameFilter.class.getClassLoader()));
                        break;
                }
                // asType adapts the found method to the requested call type, so the helpers can
                // call it with invokeExact using their Object-typed parameters.
                handle = target.asType(type);
            } catch (Exception e) {
                x = e;
                continue;
            }
            // A ConstantCallSite fixes the target permanently, so caching the site never needs
            // rechecking.
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Cell slot 0 holds this helper's call site; the resolved target must accept exactly (Object,
     * int, Object, int, int) with no result.
     */
    private static void copyArray(final Object src, final int srcPos, final Object dest, final int destPos, final int length) {
        CallSiteLinker cell = CallSiteLinker.cells.get(0);
        // Two threads may both see null and both link, but keep stores only the first result and
        // both continue with the stored cell.
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", arraycopyType(), ""), null);
            } catch (LinkageError e) {
                // The failure is cached too, so every later call rethrows the same LinkageError
                // instead of retrying the link.
                cell = CallSiteLinker.keep(0, null, e);
            }
        }
        // pass rethrows any Throwable from the target unchanged, including checked ones, while
        // letting this method declare none.
        try { ((MethodHandle) ((CallSite) cell.get()).getTarget()).invokeExact(src, srcPos, dest, destPos, length); } catch (Throwable e) { throw CallSiteLinker.<RuntimeException>pass(e); }
    }

    /**
     * Resolves and caches, in slot 1, the handle used as the bootstrap by every helper; a failed
     * lookup is cached as a LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker cell = CallSiteLinker.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(1,
                    MethodHandles.lookup().findStatic(FileNameFilter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective exceptions are converted by failure into the matching LinkageError so
                // that the cell can hold them.
                cell = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Matches the signature of bootstrap: lookup, name, requested type and info string, returning
     * Object.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] pt = new Class<?>[4];
        pt[0] = MethodHandles.Lookup.class;
        pt[1] = String.class;
        pt[2] = MethodType.class;
        pt[3] = String.class;
        return MethodType.methodType(Object.class, pt);
    }

    private static MethodType arraycopyType() {
        final Class<?>[] pt = new Class<?>[5];
        pt[0] = Object.class;
        pt[1] = int.class;
        pt[2] = Object.class;
        pt[3] = int.class;
        pt[4] = int.class;
        return MethodType.methodType(void.class, pt);
    }

    /**
     * Slot 2; CallSiteLinker.site requires the linked target's type to equal matchType exactly,
     * which the Object-typed parameters here mirror.
     */
    private static boolean matchName(final Object $name, final Object $pattern, final Object $mode) {
        CallSiteLinker cell = CallSiteLinker.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", matchType(), ""), null);
            } catch (LinkageError e) {
                cell = CallSiteLinker.keep(2, null, e);
            }
        }
        // The boolean cast must match the boolean return of matchType, or invokeExact throws
        // WrongMethodTypeException.
        try { return (boolean) (((MethodHandle) ((CallSite) cell.get()).getTarget()).invokeExact($name, $pattern, $mode)); } catch (Throwable e) { throw CallSiteLinker.<RuntimeException>pass(e); }
    }

    /**
     * Shared by matchName and matchFileName: three Object arguments returning boolean.
     */
    private static MethodType matchType() {
        final Class<?>[] pt = new Class<?>[3];
        pt[0] = Object.class;
        pt[1] = Object.class;
        pt[2] = Object.class;
        return MethodType.methodType(boolean.class, pt);
    }

    /**
     * Slot 3; the linked target takes one Object and returns a String, the shape shared with
     * buildString through nameType.
     */
    private static String fileName(final Object $file) {
        CallSiteLinker cell = CallSiteLinker.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", nameType(), ""), null);
            } catch (LinkageError e) {
                cell = CallSiteLinker.keep(3, null, e);
            }
        }
        try { return (String) (((MethodHandle) ((CallSite) cell.get()).getTarget()).invokeExact($file)); } catch (Throwable e) { throw CallSiteLinker.<RuntimeException>pass(e); }
    }

    private static MethodType nameType() {
        final Class<?>[] pt = new Class<?>[1];
        pt[0] = Object.class;
        return MethodType.methodType(String.class, pt);
    }

    /**
     * Same shape as matchName but cached in its own slot 4, so the two can link to different
     * targets.
     */
    private static boolean matchFileName(final Object $name, final Object $pattern, final Object $mode) {
        CallSiteLinker cell = CallSiteLinker.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", matchType(), ""), null);
            } catch (LinkageError e) {
                cell = CallSiteLinker.keep(4, null, e);
            }
        }
        try { return (boolean) (((MethodHandle) ((CallSite) cell.get()).getTarget()).invokeExact($name, $pattern, $mode)); } catch (Throwable e) { throw CallSiteLinker.<RuntimeException>pass(e); }
    }

    /**
     * Slots 5 to 9 belong to the five append helpers, all typed by appendType; each keeps its own
     * site, so one failing link does not affect the others.
     */
    private static StringBuilder appendObject(final Object $builder, final Object $text) {
        CallSiteLinker cell = CallSiteLinker.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            } catch (LinkageError e) {
                cell = CallSiteLinker.keep(5, null, e);
            }
        }
        try { return (StringBuilder) (((MethodHandle) ((CallSite) cell.get()).getTarget()).invokeExact($builder, $text)); } catch (Throwable e) { throw CallSiteLinker.<RuntimeException>pass(e); }
    }

    /**
     * Two Object arguments returning StringBuilder, shared by all five append helpers.
     */
    private static MethodType appendType() {
        final Class<?>[] pt = new Class<?>[2];
        pt[0] = Object.class;
        pt[1] = Object.class;
        return MethodType.methodType(StringBuilder.class, pt);
    }

    private static StringBuilder appendText(final Object $builder, final Object $text) {
        CallSiteLinker cell = CallSiteLinker.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            } catch (LinkageError e) {
                cell = CallSiteLinker.keep(6, null, e);
            }
        }
        try { return (StringBuilder) (((MethodHandle) ((CallSite) cell.get()).getTarget()).invokeExact($builder, $text)); } catch (Throwable e) { throw CallSiteLinker.<RuntimeException>pass(e); }
    }

    private static StringBuilder appendSeparator(final Object $builder, final Object $text) {
        CallSiteLinker cell = CallSiteLinker.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            } catch (LinkageError e) {
                cell = CallSiteLinker.keep(7, null, e);
            }
        }
        try { return (StringBuilder) (((MethodHandle) ((CallSite) cell.get()).getTarget()).invokeExact($builder, $text)); } catch (Throwable e) { throw CallSiteLinker.<RuntimeException>pass(e); }
    }

    private static StringBuilder appendItem(final Object $builder, final Object $text) {
        CallSiteLinker cell = CallSiteLinker.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            } catch (LinkageError e) {
                cell = CallSiteLinker.keep(8, null, e);
            }
        }
        try { return (StringBuilder) (((MethodHandle) ((CallSite) cell.get()).getTarget()).invokeExact($builder, $text)); } catch (Throwable e) { throw CallSiteLinker.<RuntimeException>pass(e); }
    }

    private static StringBuilder appendClose(final Object $builder, final Object $text) {
        CallSiteLinker cell = CallSiteLinker.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            } catch (LinkageError e) {
                cell = CallSiteLinker.keep(9, null, e);
            }
        }
        try { return (StringBuilder) (((MethodHandle) ((CallSite) cell.get()).getTarget()).invokeExact($builder, $text)); } catch (Throwable e) { throw CallSiteLinker.<RuntimeException>pass(e); }
    }

    /**
     * Slot 10, the last of the 11 cells allocated in CallSiteLinker.
     */
    private static String buildString(final Object $builder) {
        CallSiteLinker cell = CallSiteLinker.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", nameType(), ""), null);
            } catch (LinkageError e) {
                cell = CallSiteLinker.keep(10, null, e);
            }
        }
        try { return (String) (((MethodHandle) ((CallSite) cell.get()).getTarget()).invokeExact($builder)); } catch (Throwable e) { throw CallSiteLinker.<RuntimeException>pass(e); }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking, so a slot reports its
     * outcome once and then replays it.
     */
    private static final class CallSiteLinker {
        /**
         * Sized 11 to cover slots 0 through 10 used by the helpers above; a higher index would
         * throw IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(11);
        final Object value;
        final LinkageError error;
        CallSiteLinker(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet keeps whichever cell was stored first; the returned cell is always the
         * stored one, which may differ from the one just built.
         */
        static CallSiteLinker keep(final int idx, final Object value, final LinkageError error) {
            cells.compareAndSet(idx, null, new CallSiteLinker(value, error));
            return cells.get(idx);
        }
        /**
         * A cached error is thrown again on every access, so one failed link makes that helper
         * fail for the life of the class.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }
        /**
         * args follow the bootstrap order, so args[2] is the requested MethodType; a non-CallSite
         * result or a mismatched target type is rejected before caching.
         */
        static Object site(final MethodHandle bsm, final Object... args) {
            try {
                final Object result = bsm.invokeWithArguments(args);
                if (! (result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (! ((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Requires a bootstrap whose first parameter is a Lookup, then passes its result through
         * an identity handle for the class in args[2], which casts the value to that type.
         */
        static Object constant(final MethodHandle bsm, final Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Prefers an existing LinkageError cause; otherwise it maps the exception kind to the
         * closest LinkageError, defaulting to IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError res = new IncompatibleClassChangeError(e.getMessage());
            // These checks run in sequence, so the last one that matches decides the result type.
            if (e instanceof IllegalAccessException) res = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) res = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) res = new NoSuchFieldError(e.getMessage());
            // The original cause is chained when present; otherwise the reflective exception
            // itself becomes the cause.
            res.initCause(e.getCause() == null ? e : e.getCause());
            return res;
        }
        /**
         * The unchecked cast to T is erased, so the Throwable is rethrown as is. The
         * RuntimeException return type exists only so callers can write throw pass(e); the method
         * never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            throw (T)x;
        }
    }
}
