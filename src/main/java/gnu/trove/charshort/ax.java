/*
 * Presents the entries of a DoubleCharMapAdapter as a Set of Double-to-Character entries. Size is
 * read straight from the adapter's map, while isEmpty, containsKey, get, remove and clear are
 * routed through method handles linked on first use. Each call helper reads one cell of a shared
 * seven-slot AtomicReferenceArray. On the first call it asks the bootstrap method mc for a
 * ConstantCallSite and stores either the site or the LinkageError it raised; later calls reuse
 * that stored result. Iteration is handed to ay, and add and addAll throw
 * UnsupportedOperationException.
 */
package gnu.trove.charshort;

import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * a view onto the entries of a map.
 */
class ax extends AbstractSet<Map.Entry<Double, Character>> {
    /**
     * Backing adapter: queries either read its map field directly or pass it as the receiver of a
     * linked call site.
     */
    final DoubleCharMapAdapter a;

    ax(DoubleCharMapAdapter map) {
        super();
        this.a = map;
    }

    @Override
    public int size() {
        // Read directly from the adapter's map, so size needs no call-site linking.
        return a.map.size();
    }

    @Override
    public boolean isEmpty() {
        return callIsEmpty(a);
    }

    @Override
    public boolean contains(Object o) {
        // Anything that is not a Map.Entry gives false without touching the map.
        if (o instanceof Map.Entry) {
            Object k = ((Map.Entry) o).getKey();
            Object v = ((Map.Entry) o).getValue();
            // The key check runs first and && short-circuits, so an absent key fails even when the
            // entry's value is null; otherwise the stored value and the entry's value are compared
            // with Objects.equals, where two nulls count as equal.
            return callContainsKey(a, k) && (java.util.Objects.equals(callGet(a, k), v));
        } else {
            return false;
        }
    }

    @Override
    public Iterator<Map.Entry<Double, Character>> iterator() {
        // The iterator is built over this view, not over the adapter.
        return new ay(this);
    }

    /**
     * Always throws; add delegates here, so add never returns normally.
     */
    public boolean a(Map.Entry<Double, Character> entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object o) {
        boolean modified = false;
        // Because removal is gated on contains, an entry is removed only when both its key and its
        // value match; otherwise false is returned and the map is untouched.
        if (contains(o)) {
            Double key = ((Map.Entry<Double, Character>) o).getKey();
            // The double produced by the remove call site is passed to the map's e_ method, whose
            // own result is ignored.
            a.map.e_(callRemove(a, key));
            modified = true;
        }
        return modified;
    }


    @Override
    public boolean addAll(Collection<? extends Map.Entry<Double, Character>> collection) {
        // Bulk insertion is refused the same way as add.
        throw new UnsupportedOperationException();
    }


    @Override
    public void clear() {
        callClear(a);
    }

    @Override
    public boolean add(Map.Entry<Double, Character> entry) {
        return a(entry);
    }

    // Bootstrap for the call sites below: decodes the owner class, member name and
    // descriptor from the encoded string, keyed by the call site name.
    private static Object mc(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        // state starts at 0 so the loop body runs once; the try sets it to 2 first, so after a
        // caught exception continue re-tests the condition and leaves the loop, ending in
        // BootstrapMethodError instead of retrying.
        int state = 0;
        Exception lastError = null;
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int h0 = 0;
                int h1 = 0;
                int h2 = 0;
                int h3 = 0;
                // The first eight chars of the call-site name become four 32-bit key words, each
                // packing an odd-index char in the high half and the preceding even-index char in
                // the low half; a name shorter than eight chars throws here and ends in
                // BootstrapMethodError.
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                // At the start of every block of eight chars, the running words h0 to h3 are
                // stirred through 48 rounds that mix in key word round % 4 plus the round number;
                // the words are never reset, so each block depends on all earlier ones.
                for (int index = 0; index < length; index++) {
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            h1 += h0 + (h0 << 6 ^ h0 >> 8) + (key[round % 4] + round);
                            h0 += h1 + (h1 << 6 ^ h1 >> 8) + (key[round % 4] + round);
                            h3 += h2 + (h2 << 6 ^ h2 >> 8) + (key[round % 4] + round);
                            h2 += h3 + (h3 << 6 ^ h3 >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Each char is XORed with a 16-bit slice of the running words: positions 0 and
                    // 4 use the high half of h0, 1 and 5 the low half of h1 (the char cast keeps
                    // only the low 16 bits), 2 and 6 the high half of h2, and 3 and 7 the low half
                    // of h3. For example, index 9 gives 9 % 8 = 1, so it uses h1's low half as
                    // stirred at index 8.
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
                        // index is never negative, so index % 8 stays in 0..7 and this branch is
                        // not taken.
                        default:
                            break;
                    }
                }
                // Decoded layout: char 0 picks the lookup kind and char 1 holds the owner class
                // name length n, with the name at chars 2..n+1. Char n+2 holds the member name
                // length m, with the name at n+3..n+m+2, and the method descriptor runs from n+m+3
                // to the end. With n = 5 and m = 3: class name at 2..6, m at 7, member name at
                // 8..10, descriptor from 11.
                Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle target;
                // One marker value selects a static lookup; every other value selects a virtual
                // lookup on the owner class.
                switch (chars[0]) {
                    case '\u00b8':
                        // The descriptor string is resolved with this class's loader, so its
                        // parameter and return types must be visible to that loader.
                        target = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), ax.class.getClassLoader()));
                        break;
                    default:
                        target = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), ax.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the requested call-site type, for example
                // widening a virtual receiver to Object; a mismatch throws and is caught below.
                handle = target.asType(type);
            } catch (Exception ex) {
                lastError = ex;
                continue;
            }
            // A ConstantCallSite fixes its target for good, so each cell links exactly one member.
            return new ConstantCallSite(handle);
        }
        // Reached only after an exception was caught inside the loop.
        throw new BootstrapMethodError();
    }

    /**
     * Uses cell 0. On first use it builds the site from the shared bootstrap handle, a Lookup of
     * this class, a name, the boolean(Object) type and an encoded argument. A LinkageError is
     * stored too, so later calls rethrow the same error without linking again.
     */
    private static boolean callIsEmpty(java.lang.Object receiver) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(
                    0,
                    CallSiteLinker.site(
                        bootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "",
                        isEmptyType(),
                        ""),
                    null);
            } catch (java.lang.LinkageError error) {
                linked = CallSiteLinker.keep(
                    0,
                    null,
                    error);
            }
        }

        try {
            // get() rethrows any stored error; invokeExact requires the static signature to be
            // exactly (Object)boolean, which the boolean cast and the Object parameter supply.
            return (boolean) ((java.lang.invoke.CallSite) linked.get()).getTarget
                ().invokeExact(receiver);
        } catch (java.lang.Throwable thrown) {
            // pass rethrows any Throwable unchanged, including checked ones, so this throw only
            // satisfies the compiler and never runs.
            throw CallSiteLinker.pass(thrown);
        }
    }
    /**
     * Cell 1 caches the handle to this class's static bootstrap method with the bootstrapType
     * signature; every call helper links through it.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get
            (1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1,
                    ((java.lang.invoke.MethodHandle) java.lang.invoke
                        .MethodHandles.lookup().findStatic(
                        ax.class,
                        "",
                        bootstrapType())),
                    null);
            } catch (java.lang.ReflectiveOperationException error) {
                // Reflective failures are converted to the matching LinkageError so they can be
                // cached and rethrown like linkage failures.
                linked = CallSiteLinker.keep
                    (1,
                    null,
                    CallSiteLinker.failure
                        (error));
            } catch (java.lang.LinkageError error) {
                linked = CallSiteLinker.keep(1,
                    null,
                    error);
            }
        }

        return (java.lang.invoke.MethodHandle) linked.get();
    }
    /**
     * Matches mc's signature: Lookup, String, MethodType and String in, Object out.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        java.lang.Class[] parameters = new java.lang.Class[]{
            java.lang.invoke.MethodHandles.Lookup.class,
            java.lang.String.class,
            java.lang.invoke.MethodType.class,
            java.lang.String.class
        };
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
    }
    /**
     * Call-site type for a one-receiver boolean query.
     */
    private static java.lang.invoke.MethodType isEmptyType() {
        java.lang.Class[] parameters = new java.lang.Class[]{
            java.lang.Object.class
        };
        return java.lang.invoke.MethodType.methodType(boolean.class, parameters);
    }
    // Caches each call site (or its linkage error) once it has been resolved.
    private static final class CallSiteLinker {
        /**
         * Seven cells: 0 isEmpty, 1 the bootstrap handle, 2 containsKey, 3 callValueEquals, 4 get,
         * 5 remove, 6 clear.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);
        /**
         * When error is non-null, get throws it and ignores value.
         */
        final java.lang.Object value;
        final java.lang.LinkageError error;
        CallSiteLinker(java.lang.Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet fills only an empty cell, so when threads race only one holder is stored,
         * and every caller gets back that stored holder rather than its own.
         */
        static CallSiteLinker keep(int cell, java.lang.Object value, java.lang.LinkageError error) {
            cells.compareAndSet(cell, (CallSiteLinker)null, new CallSiteLinker(value, error));
            return (CallSiteLinker)cells.get(cell);
        }

        java.lang.Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls the bootstrap with the given arguments and accepts the result only if it is a
         * CallSite whose target type equals arguments[2], the requested type. Errors propagate
         * unchanged; other throwables are wrapped in BootstrapMethodError.
         */
        static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                java.lang.Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                } else if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts only a bootstrap with at least two parameters whose first is a Lookup. The
         * bootstrap's result is passed through an identity handle for the class in arguments[2],
         * which casts it to that class; a failed cast surfaces wrapped in BootstrapMethodError.
         */
        static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class) {
                    return java.lang.invoke.MethodHandles.identity((java.lang.Class) arguments[2]).invoke
                        (bootstrap.invokeWithArguments(
                        arguments));
                } else {
                    throw new java.lang.BootstrapMethodError();
                }
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the default is
         * IncompatibleClassChangeError, replaced by IllegalAccessError, NoSuchMethodError or
         * NoSuchFieldError according to the exception's type, and its cause is set to the
         * original's cause or, if that is null, to the original itself.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) thrown.getCause();
            } else {
                java.lang.Object error = new java.lang.IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof java.lang.IllegalAccessException) {
                    error = new java.lang.IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof java.lang.NoSuchMethodException) {
                    error = new java.lang.NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new java.lang.NoSuchFieldError(thrown.getMessage());
                }

                ((java.lang.LinkageError) error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return (java.lang.LinkageError) error;
            }
        }

        /**
         * T is inferred as an unchecked type at the call sites, so any throwable, checked or not,
         * leaves without a throws clause; the method never returns normally.
         */
        static <T extends Throwable> java.lang.RuntimeException pass(java.lang.Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
    /**
     * Cell 3, typed (Object, Object)boolean like containsKey but linked and cached separately.
     */
    private static boolean callValueEquals(java.lang.Object receiver, java.lang.Object argument) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(
                    3,
                    CallSiteLinker.site(
                        bootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "",
                        pairBooleanType(),
                        ""),
                    null);
            } catch (java.lang.LinkageError error) {
                linked = CallSiteLinker.keep(
                    3,
                    null,
                    error);
            }
        }

        try {
            return (boolean) ((java.lang.invoke.CallSite) linked.get()).getTarget
                ().invokeExact(receiver, argument);
        } catch (java.lang.Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    /**
     * Cell 2; contains passes the adapter and the entry's key.
     */
    private static boolean callContainsKey(java.lang.Object receiver, java.lang.Object argument) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(
                    2,
                    CallSiteLinker.site(
                        bootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "",
                        pairBooleanType(),
                        ""),
                    null);
            } catch (java.lang.LinkageError error) {
                linked = CallSiteLinker.keep(
                    2,
                    null,
                    error);
            }
        }

        try {
            return (boolean) ((java.lang.invoke.CallSite) linked.get()).getTarget
                ().invokeExact(receiver, argument);
        } catch (java.lang.Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    /**
     * Shared by cells 2 and 3.
     */
    private static java.lang.invoke.MethodType pairBooleanType() {
        java.lang.Class[] parameters = new java.lang.Class[]{
            java.lang.Object.class,
            java.lang.Object.class
        };
        return java.lang.invoke.MethodType.methodType(boolean.class, parameters);
    }
    /**
     * Cell 4; the call-site result is typed as a boxed Character and compared with the entry's
     * value.
     */
    private static java.lang.Character callGet(java.lang.Object receiver, java.lang.Object argument) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(
                    4,
                    CallSiteLinker.site(
                        bootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "",
                        getType(),
                        ""),
                    null);
            } catch (java.lang.LinkageError error) {
                linked = CallSiteLinker.keep(
                    4,
                    null,
                    error);
            }
        }

        try {
            return (java.lang.Character) ((java.lang.invoke.CallSite) linked.get()).getTarget
                ().invokeExact(receiver, argument);
        } catch (java.lang.Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static java.lang.invoke.MethodType getType() {
        java.lang.Class[] parameters = new java.lang.Class[]{
            java.lang.Object.class,
            java.lang.Object.class
        };
        return java.lang.invoke.MethodType.methodType(java.lang.Character.class, parameters);
    }
    /**
     * Cell 5; returns a primitive double, which remove forwards to the map's e_ method.
     */
    private static double callRemove(java.lang.Object receiver, java.lang.Object argument) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(
                    5,
                    CallSiteLinker.site(
                        bootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "",
                        removeType(),
                        ""),
                    null);
            } catch (java.lang.LinkageError error) {
                linked = CallSiteLinker.keep(
                    5,
                    null,
                    error);
            }
        }

        try {
            return (double) ((java.lang.invoke.CallSite) linked.get()).getTarget
                ().invokeExact(receiver, argument);
        } catch (java.lang.Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static java.lang.invoke.MethodType removeType() {
        java.lang.Class[] parameters = new java.lang.Class[]{
            java.lang.Object.class,
            java.lang.Object.class
        };
        return java.lang.invoke.MethodType.methodType(double.class, parameters);
    }
    /**
     * Cell 6 with a void result; the explicit Object cast makes the exact invocation match the
     * (Object)void site type.
     */
    private static void callClear(java.lang.Object receiver) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(
                    6,
                    CallSiteLinker.site(
                        bootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "",
                        clearType(),
                        ""),
                    null);
            } catch (java.lang.LinkageError error) {
                linked = CallSiteLinker.keep(
                    6,
                    null,
                    error);
            }
        }

        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact
                ((java.lang.Object) receiver);
        } catch (java.lang.Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static java.lang.invoke.MethodType clearType() {
        java.lang.Class[] parameters = new java.lang.Class[]{
            java.lang.Object.class
        };
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }
}
