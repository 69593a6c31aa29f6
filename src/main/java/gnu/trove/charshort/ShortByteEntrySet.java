/*
 * Presents the entries of the map held by a dE as a Set view: size, emptiness, membership, removal
 * and clearing read or change that map, and adding is refused with UnsupportedOperationException.
 * Membership and removal test a Map.Entry by asking whether the map holds the entry's key and
 * whether the stored value equals the entry's value. Most map calls go through private static
 * helpers. Each helper links a CallSite through the bootstrap method on first use and caches it in
 * its own slot of Linkage.cells, so later calls reuse the cached target. A linking failure is
 * cached the same way and is rethrown on every later call to that helper.
 */
package gnu.trove.charshort;

import gnu.trove.a.dE;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ShortByteEntrySet extends AbstractSet {
    /**
     * Owner of the backing map: size and remove reach its inner map field directly, while the
     * call-site helpers receive this object itself as their first argument.
     */
    final dE map;

    public ShortByteEntrySet(dE map) {
        super();
        this.map = map;
    }

    @Override
    public int size() {
        return map.map.size();
    }

    @Override
    public boolean isEmpty() {
        // Does not derive emptiness from size(); it asks the call site cached in slot 0, passing
        // the owner object.
        return siteIsEmpty(map);
    }

    @Override
    public boolean contains(Object entry) {
        if (entry instanceof java.util.Map.Entry<?, ?>) {
            Object key = ((java.util.Map.Entry<?, ?>) entry).getKey();
            Object value = ((java.util.Map.Entry<?, ?>) entry).getValue();
            // The key test runs first, so if the lookup yields null for an absent key, an entry
            // whose value is null is not reported as present; anything that is not a Map.Entry,
            // null included, gives false.
            return siteContainsKey(map, key) && java.util.Objects.equals(siteGetValue(map, key), value);
        }
        return false;
    }

    @Override
    public Iterator<java.util.Map.Entry<Short, Byte>> iterator() {
        return new EntryIterator20(this);
    }

    public boolean addEntry(Map.Entry<Short, Byte> entry) {
        // Every single-entry add path ends here, so the view can never grow through add.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object entry) {
        boolean modified = false;
        // Casting only after contains succeeds means the entry is known to be a Map.Entry whose
        // key is present with an equal value; the key is still assumed to be a Short.
        if (contains(entry)) {
            java.lang.Short key = (java.lang.Short) ((java.util.Map.Entry<?, ?>) entry).getKey();
            // The short returned by the removal site is passed straight on to the inner map's a_
            // call, so the removal always happens before a_ runs.
            map.map.a_(siteRemoveKey(map, key));
            modified = true;
        }
        return modified;
    }

    @Override
    public boolean addAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        siteClear(map);
    }

    @Override
    public boolean add(Object obj) {
        // A non-entry argument fails this cast with ClassCastException before addEntry is reached;
        // null passes the cast and gets UnsupportedOperationException.
        return addEntry((Map.Entry) obj);
    }

    // Resolves a call site whose owner, name and descriptor are decoded from the info string.
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type, final String info) {
        // Any exception while decoding or resolving leaves the labelled loop, after which the
        // method throws BootstrapMethodError.
        java.lang.Exception exception = null;
        decode:
        for (;;) {
            java.lang.invoke.MethodHandle handle;
            try {
                // The four state words start at zero on each call, so the same name and info
                // always decode to the same text.
                int state0 = 0, state1 = 0, state2 = 0, state3 = 0;
                int k[] = new int[4];
                final char chars0[] = name.toCharArray();
                // Key words pack the first eight chars of name two per int, with the higher-index
                // char in the upper 16 bits; for chars 0x61 then 0x62, k[0] is 0x00620061. A name
                // shorter than eight chars throws ArrayIndexOutOfBoundsException, which ends as
                // BootstrapMethodError.
                k[0] = chars0[1] << 16 | chars0[0];
                k[1] = chars0[3] << 16 | chars0[2];
                k[2] = chars0[5] << 16 | chars0[4];
                k[3] = chars0[7] << 16 | chars0[6];
                final char info0[] = info.toCharArray();
                for(int i = 0, n = info0.length; i < n;) {
                    // The states are remixed for 48 rounds before positions 0, 8, 16 and so on, so
                    // each block of eight chars is XORed with fresh values.
                    if (i % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            // Each round adds a shifted mix of one state, the key word chosen by
                            // round % 4, and the round number into its partner state; int overflow
                            // wraps silently.
                            state1 += (state0 + ((state0 << 6) ^ (state0 >> 8)) + (k[round % 4] + round));
                            state0 += (state1 + ((state1 << 6) ^ (state1 >> 8)) + (k[round % 4] + round));
                            state3 += (state2 + ((state2 << 6) ^ (state2 >> 8)) + (k[round % 4] + round));
                            state2 += (state3 + ((state3 << 6) ^ (state3 >> 8)) + (k[round % 4] + round));
                        }
                    }
                    // Even positions XOR the upper 16 bits of state0 or state2, odd positions the
                    // lower 16 bits of state1 or state3, because the char cast keeps only the low
                    // 16 bits.
                    switch (i % 8) {
                        case 0: info0[i] = (char) ((state0 >> 16) ^ info0[i]); break;
                        case 1: info0[i] = (char) (state1 ^ info0[i]); break;
                        case 2: info0[i] = (char) ((state2 >> 16) ^ info0[i]); break;
                        case 3: info0[i] = (char) (state3 ^ info0[i]); break;
                        case 4: info0[i] = (char) ((state0 >> 16) ^ info0[i]); break;
                        case 5: info0[i] = (char) (state1 ^ info0[i]); break;
                        case 6: info0[i] = (char) ((state2 >> 16) ^ info0[i]); break;
                        case 7: info0[i] = (char) (state3 ^ info0[i]); break;
                    }
                    i++;
                }
                // The decoded layout is: char 0 is a kind, char 1 is the class-name length L
                // starting at index 2, char L+2 is the member-name length M starting at L+3, and
                // the descriptor fills the rest from L+M+3; with L=3 and M=2 the class is 2..4,
                // the name 6..7 and the descriptor starts at 8.
                final java.lang.Class<?> clone = java.lang.Class.forName(new String(info0, 2, info0[1]));
                // The kind value 184 selects a static lookup; every other value resolves a virtual
                // method.
                switch (info0[0]) {
                    case 184: handle = lookup.findStatic(clone, new String(info0, info0[1] + 3, info0[info0[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(info0, info0[1] + info0[info0[1] + 2] + 3, info0.length - (info0[1] + info0[info0[1] + 2] + 3)), ShortByteEntrySet.class.getClassLoader())); break;
                    default: handle = lookup.findVirtual(clone, new String(info0, info0[1] + 3, info0[info0[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(info0, info0[1] + info0[info0[1] + 2] + 3, info0.length - (info0[1] + info0[info0[1] + 2] + 3)), ShortByteEntrySet.class.getClassLoader())); break;
                }
                // Adapts the resolved handle to the requested call-site type; a mismatch throws
                // WrongMethodTypeException, which is caught and ends as BootstrapMethodError.
                handle = handle.asType(type);
            } catch (Exception exception0) {
                exception = exception0;
                break decode;
            }
            // A ConstantCallSite never changes its target, so caching the site once per slot is
            // enough.
            return new java.lang.invoke.ConstantCallSite(handle);
        }
        throw new java.lang.BootstrapMethodError();
    }

    private static boolean siteIsEmpty(java.lang.Object object) {
        // Slot 0 belongs to this helper; whichever caller first finds it empty links the site.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", predicateType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                // A linkage failure is stored like a success, so later calls rethrow the same
                // error through get() without trying to link again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exact static types: the Object argument and the boolean cast match
            // predicateType, and changing either makes the call throw WrongMethodTypeException.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (java.lang.Throwable throwable) {
            // pass rethrows whatever the target threw, unchanged; the throw keyword here only
            // tells the compiler the method ends.
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to the static bootstrap method, which is shared by every site
        // helper.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // The lookup succeeds only for a static method of exactly bootstrapType: Lookup,
                // String, MethodType, String returning Object.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ShortByteEntrySet.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError so they can
                // be cached like the other slots.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType predicateType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static boolean siteContainsKey(java.lang.Object object, java.lang.Object key) {
        // Slot 2; two Object arguments and a boolean result, as biPredicateType declares.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", biPredicateType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(object, key);
        } catch (java.lang.Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType biPredicateType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static boolean siteContainsValue(java.lang.Object object, java.lang.Object value) {
        // Slot 3, with the same two-argument boolean shape as the key test.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", biPredicateType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(object, value);
        } catch (java.lang.Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static java.lang.Byte siteGetValue(java.lang.Object object, java.lang.Object key) {
        // Slot 4; the Byte cast matches byteLookupType, so a boxed Byte or null comes back.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", byteLookupType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (java.lang.Byte) ((CallSite) linked.get()).getTarget().invokeExact(object, key);
        } catch (java.lang.Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType byteLookupType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(Byte.class, parameters);
    }

    private static short siteRemoveKey(java.lang.Object object, java.lang.Object key) {
        // Slot 5; the primitive short result is what remove forwards to a_.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", shortLookupType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (short) ((CallSite) linked.get()).getTarget().invokeExact(object, key);
        } catch (java.lang.Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType shortLookupType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(short.class, parameters);
    }

    private static void siteClear(java.lang.Object object) {
        // Slot 6; calling invokeExact as a statement matches actionType's void return.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", actionType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (java.lang.Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType actionType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    // Caches each linked call site (or its linkage failure) once per slot.
    private static final class Linkage {
        /**
         * Seven slots, indices 0 to 6, one per cached handle or site; any other index throws
         * IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        /**
         * Callers here set either the linked object or the error, never both.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet only fills an empty slot, and the re-read makes a thread that lost a
            // race use the winner's entry.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the MethodType the helper asked for, so a site whose target type differs
         * is rejected; Errors pass through and other throwables are wrapped in
         * BootstrapMethodError.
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first; its result
                // is then passed through an identity handle for the class in arguments[2].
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is; otherwise IllegalAccessException maps to
            // IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
            // to NoSuchFieldError, and anything else to IncompatibleClassChangeError.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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
            // The new error's cause is the original cause when there is one, else the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchanged without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased, so checked exceptions escape without being declared;
            // callers write throw pass(...) so the compiler sees the call end the method.
            throw (T) thrown;
        }
    }
}
