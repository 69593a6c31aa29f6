/*
 * Walks the occupied slots of a TByteShortHashMap and yields each byte key, reading it from the
 * map's _set array at the slot the inherited THashPrimitiveIterator cursor has reached. next
 * advances the cursor and then reads the key. remove first compares _expectedSize with the int
 * that modCount returns for _hash, then runs acquire, removeAt and release around the current slot
 * and lowers _expectedSize. Each of those helpers calls a CallSite that is built once through
 * bootstrap and cached in a slot of CallSiteLinker.cells, so later calls reuse the cached site or
 * rethrow the cached linkage error.
 */
package gnu.trove.map.hash;

import gnu.trove.impl.hash.TPrimitiveHash;
import gnu.trove.impl.hash.THashPrimitiveIterator;
import gnu.trove.iterator.TByteIterator;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Keeps two references: the superclass receives the TPrimitiveHash whose slots are walked, and map
 * is the TByteShortHashMap whose _set array supplies the keys and which removeAt receives.
 */
class ByteKeyIterator
    extends THashPrimitiveIterator
    implements TByteIterator {

    /**
     * Read at _index by next, and passed as the receiver to removeAt when the current entry is
     * deleted.
     */
    final TByteShortHashMap map;

    /**
     * map goes to the superclass constructor, while hashMap is kept here for key reads and
     * removals.
     */
    ByteKeyIterator(TByteShortHashMap hashMap, TPrimitiveHash map) {
        super(map);
        this.map = hashMap;
    }

    @Override
    public byte next() {
        // The cursor moves first so that _index names the slot being returned; reading before
        // moving would return the slot from the previous call.
        moveToNextIndex();
        return map._set[_index];
    }

    @Override
    public void remove() {
        // Check for corruption.
        if (_expectedSize != modCount(_hash)) {
            // A mismatch between _expectedSize and the int reported for _hash makes remove fail
            // before any slot is touched.
            throw new ConcurrentModificationException();
        }
        try {
            // acquire runs before removeAt, and release sits in finally so it still runs when
            // removeAt throws; the false flag is passed to the release target unchanged.
            acquire(_hash);
            removeAt(map, _index);
        } finally {
            release(_hash, false);
        }
        // Lowered only after removeAt returns normally, so the next remove compares against the
        // reduced count; if removeAt throws, the count is left as it was.
        _expectedSize--;
    }

    /**
     * Builds each helper's call site. It derives a 128-bit key from the first eight chars of name,
     * turns data into plain chars with a keystream, and splits those chars into a class name, a
     * member name and a method descriptor. It then looks up a static or virtual handle, adapts it
     * to type and wraps it in a ConstantCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String data) {
        int counter = 0;
        Object result = null;
        int state = 0;
        Exception error = null;
        // state is set to 2 at the start of the attempt, so the loop body runs at most once:
        // success returns the site, and a caught exception leaves state at 2, which ends the loop
        // and reaches the final throw.
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int w0 = 0;
                int w1 = 0;
                int w2 = 0;
                int w3 = 0;
                // The call-site name seeds the key stream that decodes the target reference.
                int[] key = new int[4];
                char[] seed = name.toCharArray();
                // Each key word packs two chars, with the odd-indexed char in the high 16 bits;
                // for example, chars 0x0041 at index 0 and 0x0042 at index 1 give 0x00420041. name
                // must hold at least eight chars for these reads.
                key[0] = seed[1] << 16 | seed[0];
                key[1] = seed[3] << 16 | seed[2];
                key[2] = seed[5] << 16 | seed[4];
                key[3] = seed[7] << 16 | seed[6];
                char[] chars = data.toCharArray();
                int length = chars.length;
                for (int i = 0; i < length; i++) {
                    if (i % 8 == 0) {
                        // At the start of every eight-char block, the four state words are stirred
                        // through 48 rounds. Each round adds to one word the other word of its
                        // pair, that word's shifted mix and the key word for the round plus the
                        // round number; w0/w1 and w2/w3 evolve as two separate pairs.
                        for (int round = 0; round <= 47; round++) {
                            w1 += w0 + (w0 << 6 ^ w0 >> 8) + (key[round % 4] + round);
                            w0 += w1 + (w1 << 6 ^ w1 >> 8) + (key[round % 4] + round);
                            w3 += w2 + (w2 << 6 ^ w2 >> 8) + (key[round % 4] + round);
                            w2 += w3 + (w3 << 6 ^ w3 >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Positions 0 and 4 of a block use the high half of w0, 1 and 5 the low half
                    // of w1, 2 and 6 the high half of w2, and 3 and 7 the low half of w3. The char
                    // cast keeps 16 bits, and because the step is an XOR, applying the same stream
                    // again restores the input.
                    switch (i % 8) {
                        case 0:
                            chars[i] = (char) (w0 >> 16 ^ chars[i]);
                            break;
                        case 1:
                            chars[i] = (char) (w1 ^ chars[i]);
                            break;
                        case 2:
                            chars[i] = (char) (w2 >> 16 ^ chars[i]);
                            break;
                        case 3:
                            chars[i] = (char) (w3 ^ chars[i]);
                            break;
                        case 4:
                            chars[i] = (char) (w0 >> 16 ^ chars[i]);
                            break;
                        case 5:
                            chars[i] = (char) (w1 ^ chars[i]);
                            break;
                        case 6:
                            chars[i] = (char) (w2 >> 16 ^ chars[i]);
                            break;
                        case 7:
                            chars[i] = (char) (w3 ^ chars[i]);
                            break;
                        default:
                            break;
                    }
                }
                // In the decoded layout, chars[1] is the class-name length and the name starts at
                // index 2; the char after the name gives the member-name length, and everything
                // after the member name is the descriptor. For example, with chars[1] = 5 and
                // chars[7] = 3, the class name is chars 2..6, the member name chars 8..10 and the
                // descriptor starts at 11.
                Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                // A value of 184 in chars[0] selects findStatic; any other value uses findVirtual,
                // whose handle takes the receiver as its first parameter.
                switch (chars[0]) {
                    case 184:
                        found = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), ByteKeyIterator.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), ByteKeyIterator.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the call-site type, so an argument declared as
                // Object is cast to the owner class when the site is invoked.
                handle = found.asType(type);
            } catch (Exception e) {
                error = e;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        Exception lastError = error;
        throw new BootstrapMethodError();
    }

    /**
     * Links cell 0 on first use by invoking the bootstrap handle with an (Object)int type. Either
     * the site or the LinkageError is stored, so a failed link is rethrown on every later call
     * rather than retried.
     */
    private static int modCount(Object receiver) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the (int) cast and the Object argument to match the site type
            // exactly; any throwable from the target is rethrown unchanged through pass.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 1 caches a handle to this class's own static bootstrap method; a
     * ReflectiveOperationException from the lookup is turned into the matching LinkageError by
     * failure before it is stored.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ByteKeyIterator.class, "", bootstrapMethodType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapMethodType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType objectToIntType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Integer.TYPE, parameters);
    }

    /**
     * Same link-once pattern as modCount, using cell 2 and an (Object)void site type.
     */
    private static void acquire(Object receiver) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoidType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType objectToVoidType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 3 with an (Object,int)void type; the map and the slot index are passed to the target
     * unchanged.
     */
    private static void removeAt(Object receiver, int position) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToVoidType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, position);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType objectIntToVoidType() {
        Class<?>[] parameters = {Object.class, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 4 with an (Object,boolean)void type.
     */
    private static void release(Object receiver, boolean flag) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectBooleanToVoidType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, flag);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType objectBooleanToVoidType() {
        Class<?>[] parameters = {Object.class, Boolean.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * One immutable record per cell, holding either a linked value or the LinkageError raised
     * while linking it.
     */
    private static final class CallSiteLinker {
        /**
         * There are five cells, 0 to 4, serving modCount, the bootstrap handle, acquire, removeAt
         * and release.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null means the first record stored wins when threads race; each
            // caller gets back whatever record is in the cell, not necessarily the one it built.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error on every call, so a link failure stays in effect for the life of
         * the class.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Invokes the bootstrap with lookup, name, type and data, then requires a CallSite whose
         * target type equals arguments[2]. Errors pass through as they are, and any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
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

        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup, and returns its
         * result passed through an identity handle for the class in arguments[2].
         */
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

        /**
         * A LinkageError cause is returned as it is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error counterparts and
         * anything else becomes IncompatibleClassChangeError, with the cause set to the original
         * cause or, if there is none, the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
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
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * Rethrows any throwable, checked ones included, without wrapping, because the cast to T
         * is erased. The declared RuntimeException return lets callers write throw pass(...) to
         * end a method.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
