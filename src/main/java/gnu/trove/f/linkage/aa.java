/*
 * Walks the slots of the arrays reached through the owner's b field, from the highest index down
 * to zero, and yields the long at each slot whose entry in the d array is not one of the two
 * marker values from gnu.trove.c.a.aa. hasNext, a and remove all share index and expectedSize:
 * findIndex scans below index, advance commits that position, and remove deletes the slot last
 * returned. The count reads, the capacity read, the removal and the shrink toggles each go through
 * a private static helper. Each helper links a call site once through bootstrapCallSite, keeps it
 * in a CallSiteCache cell, and then invokes its target. A count that drifts from expectedSize ends
 * iteration with ConcurrentModificationException.
 */
package gnu.trove.f.linkage;

import gnu.trove.f.a.Y;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import gnu.trove.c.a.H;

class aa implements gnu.trove.d.aa {
    /** the collection on which the iterator operates */
    protected H storage;

    /** the number of elements this iterator believes are in the data structure it accesses */
    protected int expectedSize;

    /** the index used for iteration. */
    protected int index;

    /** reference to the collection that generated this iterator */
    final Y owner;

    /**
     * Starts index at the capacity reported for storage, so the first scan begins at slot capacity
     * minus one; expectedSize records the count at creation for every later comparison.
     */
    aa(Y owner) {
        this.owner = owner;
        this.storage = this.owner.b;
        this.expectedSize = initialSize(storage);
        index = capacity(storage);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasNext() {
        // Only peeks: findIndex's result is not stored, so repeated calls leave the position
        // unchanged, but each call still runs the concurrent-modification check.
        return findIndex() >= 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long a() {
        // advance moves index to the next slot that passes the scan or throws
        // NoSuchElementException; the long is then read through owner.b at that slot, not through
        // storage, which was captured at construction.
        advance();
        return owner.b.s_2[index];
    }

    /**
     * Removes the entry at the index under iteration from the parent collection.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public void remove() {
        // Checks the count before touching anything, so a stale iterator fails without removing.
        if (expectedSize != currentSize(storage)) {
            throw new ConcurrentModificationException();
        }
        try {
            // resumeShrink sits in finally so it runs even when removeAt throws.
            suspendShrink(storage);
            // Removes the slot last reached by advance; because scanning only moves to lower
            // indices, that slot is not visited again.
            removeAt(owner.b, index);
        } finally {
            resumeShrink(storage, false);
        }
        // Lowers the expected count by the one removal so the next findIndex comparison agrees.
        expectedSize--;
    }

    /**
     * Moves to the next valid index.
     *
     * @throws NoSuchElementException if the iteration is exhausted.
     */
    protected final void advance() {
        index = findIndex();
        if (index < 0) {
            throw new NoSuchElementException();
        }
    }

    /**
     * Locates the next valid index, skipping free and removed slots.
     *
     * @return the next index, or a negative value if exhausted.
     */
    protected final int findIndex() {
        if (expectedSize != checkedSize(storage)) {
            throw new ConcurrentModificationException();
        }

        Object[] keys = owner.b.d;
        int i = index;
        // Pre-checks i > 0, then decrements and skips marker entries; e.g. index 4 with markers at
        // slots 3 and 1 returns 2, the next call returns 0, and the call after that returns -1.
        while (i-- > 0 && (keys[i] == gnu.trove.c.a.aa.p_2 || keys[i] == gnu.trove.c.a.aa.e)) {
        }
        // Yields -1 when nothing remains, since the post-decrement leaves i at -1 once it reaches
        // 0.
        return i;
    }

    /**
     * Decodes the descriptor in {@code data} with a key taken from {@code name}
     * and links the static or virtual method it describes.
     */
    private static Object bootstrapCallSite(final MethodHandles.Lookup lookup, final String name, final MethodType type, final String data) {
        int slot = 0;
        Object result = null;
        int mode = 0;
        Exception thrown = null;
        // mode becomes 2 at the start of the body, so the loop runs at most once: success returns,
        // and any exception is saved while continue leaves the loop for the BootstrapMethodError
        // below.
        while (mode == 0) {
            MethodHandle mh;
            try {
                mode = 2;

                int a0 = 0x0;
                int a1 = 0x0;
                int a2 = 0x0;
                int a3 = 0x0;
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                // Packs the first eight characters of name into four ints, two 16-bit chars each
                // with the odd-indexed char in the high half; name must have at least eight
                // characters or the body throws.
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                char[] cs = data.toCharArray();
                for (int i = 0, e = cs.length; i < e; i++) {
                    if (i % 8 == 0) {
                        // At each multiple of eight characters, the four state words go through 48
                        // mixing rounds, each adding a shifted copy of its partner plus key[round
                        // % 4] + round, so every block of eight uses fresh state.
                        for (int round = 0; round <= 47; round++) {
                            a1 += a0 + (a0 << 6 ^ a0 >> 8) + (key[round % 4] + round);
                            a0 += a1 + (a1 << 6 ^ a1 >> 8) + (key[round % 4] + round);
                            a3 += a2 + (a2 << 6 ^ a2 >> 8) + (key[round % 4] + round);
                            a2 += a3 + (a3 << 6 ^ a3 >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Positions 0 and 4 take the high 16 bits of a0, 2 and 6 the high bits of a2,
                    // and 1, 5, 3 and 7 the low bits of a1 or a3; the compound assignment narrows
                    // to char, keeping only 16 bits.
                    switch (i % 8) {
                        case 0:
                            cs[i] ^= a0 >> 16;
                            break;
                        case 1:
                            cs[i] ^= a1 >> 0;
                            break;
                        case 2:
                            cs[i] ^= a2 >> 16;
                            break;
                        case 3:
                            cs[i] ^= a3 >> 0;
                            break;
                        case 4:
                            cs[i] ^= a0 >> 16;
                            break;
                        case 5:
                            cs[i] ^= a1 >> 0;
                            break;
                        case 6:
                            cs[i] ^= a2 >> 16;
                            break;
                        case 7:
                            cs[i] ^= a3 >> 0;
                            break;
                    }
                }

                // Decoded layout: cs[0] is the kind, cs[1] the class-name length n with the name
                // in cs[2..n+1], cs[n+2] the method-name length m with the name from n+3, and the
                // remainder from n+m+3 is the method descriptor; for n=5 and m=3 the name is
                // cs[8..10] and the descriptor starts at 11.
                Class c = Class.forName(new String(cs, 2, cs[1]));
                MethodHandle found;
                // 0xB8 selects findStatic; every other kind value falls through to findVirtual.
                switch (cs[0]) {
                    default:
                        found = lookup.findVirtual(c, new String(cs, cs[1] + 3, cs[cs[1] + 2]), MethodType.fromMethodDescriptorString(new String(cs, cs[1] + cs[cs[1] + 2] + 3, cs.length - (cs[1] + cs[cs[1] + 2] + 3)), aa.class.getClassLoader()));
                        break;
                    case 0xB8:
                        found = lookup.findStatic(c, new String(cs, cs[1] + 3, cs[cs[1] + 2]), MethodType.fromMethodDescriptorString(new String(cs, cs[1] + cs[cs[1] + 2] + 3, cs.length - (cs[1] + cs[cs[1] + 2] + 3)), aa.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the requested call-site type and throws if the
                // types cannot be converted, which also ends in BootstrapMethodError.
                mh = found.asType(type);
            } catch (Exception ex) {
                thrown = ex;
                continue;
            }
            return new ConstantCallSite(mh);
        }
        Exception cause = thrown;
        throw new BootstrapMethodError();
    }

    /**
     * Uses cell 0. The first call links and stores the site, or stores the LinkageError from
     * linking, and every call invokes its target; invokeExact needs the int cast and the Object
     * parameter to match the (Object)int type exactly.
     */
    private static int initialSize(Object receiver) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (int) ((CallSite) cache.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle that the other helpers use as bootstrap; a reflective lookup failure
     * is converted by failure and cached, so each later call rethrows it through get.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(aa.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType objectToIntType() {
        Class<?>[] types = new Class[]{Object.class};
        return MethodType.methodType(int.class, types);
    }

    /**
     * Uses cell 2 in the same pattern as initialSize; its result seeds index.
     */
    private static int capacity(Object receiver) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) cache.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Uses cell 3; remove compares its result with expectedSize.
     */
    private static int currentSize(Object receiver) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (int) ((CallSite) cache.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Uses cell 4, with a (Object)void target.
     */
    private static void suspendShrink(Object receiver) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoidType(), ""), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            ((CallSite) cache.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }

    private static MethodType objectToVoidType() {
        Class<?>[] types = new Class[]{Object.class};
        return MethodType.methodType(void.class, types);
    }

    /**
     * Uses cell 5, with an (Object,int)void target taking the slot to remove.
     */
    private static void removeAt(Object receiver, int slot) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToVoidType(), ""), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            ((CallSite) cache.get()).getTarget().invokeExact(receiver, slot);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }

    private static MethodType objectIntToVoidType() {
        Class<?>[] types = new Class[]{Object.class, int.class};
        return MethodType.methodType(void.class, types);
    }

    /**
     * Uses cell 6, with an (Object,boolean)void target.
     */
    private static void resumeShrink(Object receiver, boolean flag) {
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", objectBooleanToVoidType(), ""), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            ((CallSite) cache.get()).getTarget().invokeExact(receiver, flag);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }

    private static MethodType objectBooleanToVoidType() {
        Class<?>[] types = new Class[]{Object.class, boolean.class};
        return MethodType.methodType(void.class, types);
    }

    /**
     * Uses cell 7; findIndex compares its result with expectedSize on every scan.
     */
    private static int checkedSize(Object receiver) {
        CallSiteCache cache = CallSiteCache.cells.get(7);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (int) ((CallSite) cache.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }

    private static final class CallSiteCache {
        /**
         * Eight cells, indexes 0 to 7, one per helper above; a null cell means that site has not
         * been linked yet.
         */
        final static AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(8);

        final Object value;

        final LinkageError error;

        CallSiteCache(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only while the cell is still null, so when threads race the first
         * result wins and all of them return that same stored object.
         */
        static CallSiteCache keep(final int i, final Object value, final LinkageError error) {
            cells.compareAndSet(i, null, new CallSiteCache(value, error));
            return cells.get(i);
        }

        /**
         * A cached failure is rethrown on every call, so a site that failed to link keeps failing
         * the same way instead of linking again.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with args in order (lookup, name, type, data) and accepts the result
         * only if it is a CallSite whose target type equals args[2]; Errors pass through and any
         * other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, Object... args) {
            try {
                Object cs = bootstrap.invokeWithArguments(args);
                if (!(cs instanceof CallSite)) {
                    throw new ClassCastException();
                }
                MethodHandle target = ((CallSite) cs).getTarget();
                if (!target.type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return cs;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, then passes its
         * result through an identity handle for the class in args[2], which converts the value to
         * that class.
         */
        static Object constant(final MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Prefers a LinkageError already set as the cause. Otherwise the last matching test wins:
         * e.g. NoSuchMethodException becomes NoSuchMethodError, and an unmatched exception stays
         * IncompatibleClassChangeError. The new error's cause is e's cause if present, else e
         * itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }

}
