/*
 * Iterates the byte values of a hash container kept in d, returning the entry of d.v at index c
 * once b() has run, and supports removal guarded by a modification-count check. remove() does not
 * call the container directly. Each of its four operations (the count read, prepareRemove,
 * removeEntry and finishRemove) goes through a private static helper. On first use, that helper
 * links a call site through the local bootstrap method and caches it, or the LinkageError raised,
 * in a shared CallSiteLinker cell. Later calls reuse the cached cell, and a cached failure is
 * rethrown on every call.
 */
package gnu.trove.linkage;


import gnu.trove.f.b.cb;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Combines the iteration state inherited from J with the container reference; the constructor
 * hands parent to J and keeps hash in d.
 */
public class cf extends gnu.trove.c.a.J implements gnu.trove.d.g, gnu.trove.iterator.TByteIterator
{
    /**
     * Source of the values next() reads and the receiver given to removeEntry.
     */
    final cb d;

    public cf(cb hash, gnu.trove.c.a.ab parent) {
        super(parent);
        d = hash;
    }

    /**
     * Delegates to a(), so both element accessors return the same value and change iteration state
     * in the same way.
     */
    @Override
    public byte next() {
        return a();
    }

    @Override
    public byte a() {
        // Calls b() before the read, so any state change or check it makes applies to this
        // element; the value read is d.v at the index c holds after b() returns.
        b();
        return d.v[c];
    }

    @Override
    public void remove() {
        // Throws ConcurrentModificationException when b no longer equals the int the cell-0 target
        // returns for a.
        if (b != currentModCount(a))
            throw new ConcurrentModificationException();
        // prepareRemove sits inside the try, so finishRemove(a, false) runs in the finally block
        // even when prepareRemove or removeEntry throws.
        try {
            prepareRemove(a);
            removeEntry(d, c);
        } finally {
            finishRemove(a, false);
        }
        // Reached only when the try block completes without throwing; a failed removal leaves b
        // unchanged.
        b--;
    }

    // Decodes the call-site payload with a key taken from the call-site name and binds the target method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        MethodHandle handle;
        try {
            // Four int accumulators are stirred by 48 rounds before every eighth char, and their
            // bits are XORed into the payload chars in place; int overflow wraps as Java
            // arithmetic does.
            int h0 = 0;
            int h1 = 0;
            int h2 = 0;
            int h3 = 0;
            int[] key = new int[4];
            char[] nameChars = name.toCharArray();
            // Each key word packs two name chars, the higher-index char in the upper 16 bits; for
            // example chars 'A','B' at indexes 0 and 1 give 0x00420041. A name shorter than eight
            // chars throws ArrayIndexOutOfBoundsException, which the catch turns into
            // BootstrapMethodError.
            key[0] = nameChars[1] << 16 | nameChars[0];
            key[1] = nameChars[3] << 16 | nameChars[2];
            key[2] = nameChars[5] << 16 | nameChars[4];
            key[3] = nameChars[7] << 16 | nameChars[6];
            char[] data = encoded.toCharArray();
            int length = data.length;
            for (int pos = 0; pos < length; pos++) {
                // The state is refreshed at positions 0, 8, 16 and so on, so every block of eight
                // chars is XORed with one state.
                if (pos % 8 == 0) {
                    for (int round = 0; round <= 47; round++) {
                        h1 += h0 + (h0 << 6 ^ h0 >> 8) + (key[round % 4] + round);
                        h0 += h1 + (h1 << 6 ^ h1 >> 8) + (key[round % 4] + round);
                        h3 += h2 + (h2 << 6 ^ h2 >> 8) + (key[round % 4] + round);
                        h2 += h3 + (h3 << 6 ^ h3 >> 8) + (key[round % 4] + round);
                    }
                }
                // Slots 0, 2, 4 and 6 take the upper 16 bits of h0 or h2; odd slots take the low
                // 16 bits of h1 or h3 through the char cast. The default branch cannot run, since
                // pos % 8 is 0 to 7.
                switch (pos % 8) {
                    case 0:
                        data[pos] = (char) (h0 >> 16 ^ data[pos]);
                        break;
                    case 1:
                        data[pos] = (char) (h1 ^ data[pos]);
                        break;
                    case 2:
                        data[pos] = (char) (h2 >> 16 ^ data[pos]);
                        break;
                    case 3:
                        data[pos] = (char) (h3 ^ data[pos]);
                        break;
                    case 4:
                        data[pos] = (char) (h0 >> 16 ^ data[pos]);
                        break;
                    case 5:
                        data[pos] = (char) (h1 ^ data[pos]);
                        break;
                    case 6:
                        data[pos] = (char) (h2 >> 16 ^ data[pos]);
                        break;
                    case 7:
                        data[pos] = (char) (h3 ^ data[pos]);
                        break;
                    default:
                        break;
                }
            }
            // The decoded layout is: data[1] holds the owner class-name length, with the name
            // starting at index 2. The char after the name holds the method-name length, and the
            // remainder is the descriptor. For example, with data[1] = 5 the class name spans 2 to
            // 6, its length char sits at 7 and the method name starts at 8.
            Class<?> owner = Class.forName(new String(data, 2, data[1]));
            MethodHandle target;
            // data[0] equal to 184 selects findStatic; any other value selects findVirtual, whose
            // handle takes the receiver as its first parameter.
            switch (data[0]) {
                case 184:
                    target = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                            data.length - (data[1] + data[data[1] + 2] + 3)), cf.class.getClassLoader()));
                    break;
                default:
                    target = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                            data.length - (data[1] + data[data[1] + 2] + 3)), cf.class.getClassLoader()));
                    break;
            }
            // asType adapts the found handle to the call site's type; a conversion it cannot make
            // throws WrongMethodTypeException, caught below.
            handle = target.asType(type);
        } catch (Exception e) {
            throw new BootstrapMethodError();
        }
        // A ConstantCallSite fixes the target, so the binding never changes after linking.
        return new ConstantCallSite(handle);
    }

    /**
     * Links cell 0 on first use. invokeExact requires the target type to be exactly (Object)int,
     * which CallSiteLinker.site has already checked.
     */
    private static int currentModCount(Object receiver) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                // When another thread filled cell 0 first, keep returns that thread's entry and
                // discards this one.
                linked = CallSiteLinker.keep(0,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", currentModCountType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                // The failure is cached, so later calls rethrow the same LinkageError from get()
                // without linking again.
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, checked exceptions included, unwrapped; the
            // throw here only satisfies the compiler.
            throw CallSiteLinker.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Caches the handle to the static bootstrap in cell 1 for all site helpers; failure converts a
     * ReflectiveOperationException from findStatic into the matching LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(cf.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Mirrors bootstrap's signature: lookup, name, type and payload string in, Object out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType currentModCountType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Same link-and-cache pattern as currentModCount, using cell 2 with type (Object)void.
     */
    private static void prepareRemove(Object receiver) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", prepareRemoveType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw CallSiteLinker.<RuntimeException>pass(thrown);
        }
    }

    private static MethodType prepareRemoveType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Uses cell 3 with type (Object,int)void; index reaches the target unchanged.
     */
    private static void removeEntry(Object receiver, int index) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", removeEntryType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, index);
        } catch (Throwable thrown) {
            throw CallSiteLinker.<RuntimeException>pass(thrown);
        }
    }

    private static MethodType removeEntryType() {
        Class<?>[] parameters = {Object.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Uses cell 4 with type (Object,boolean)void.
     */
    private static void finishRemove(Object receiver, boolean flag) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", finishRemoveType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, flag);
        } catch (Throwable thrown) {
            throw CallSiteLinker.<RuntimeException>pass(thrown);
        }
    }

    private static MethodType finishRemoveType() {
        Class<?>[] parameters = {Object.class, boolean.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Each entry holds either a linked value or the LinkageError that linking raised; the five
     * cells are indexes 0 to 4 as used above.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs only into a null cell, so the first stored result wins and
            // every caller reads that one back.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is thrown again on every call, so a failed link fails each use the same
         * way.
         */
        Object get() {
            if (error != null)
                throw error;
            else
                return value;
        }

        /**
         * Runs the bootstrap with lookup, name, type and payload, then requires a CallSite whose
         * target type equals arguments[2]. Errors pass through as they are; any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Rejects a bootstrap with fewer than two parameters or a non-Lookup first parameter, then
         * passes the bootstrap's result through identity for the class at arguments[2], which
         * casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns a LinkageError cause as it is. Otherwise it maps the exception kind to the
         * matching error, defaulting to IncompatibleClassChangeError, and attaches the cause or
         * the exception itself. For example, a cause-less NoSuchMethodException becomes a
         * NoSuchMethodError caused by it.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException)
                error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException)
                error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast to X lets checked throwables leave methods that do not declare them;
         * no RuntimeException is ever returned.
         */
        @SuppressWarnings("unchecked")
        static <X extends Throwable> RuntimeException pass(Throwable thrown) throws X {
            throw (X) thrown;
        }
    }
}
