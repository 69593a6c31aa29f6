/*
 * Presents the entries of the map held in field a as a Set of Map.Entry objects that supports
 * reading and removal: size reads a.b, iterator hands this view to aP, and every add path throws
 * UnsupportedOperationException. isEmpty, contains, remove and clear reach the map through private
 * call helpers. Each helper lazily builds a CallSite the first time it runs, by invoking the
 * static bootstrap method through a MethodHandle, and caches it in a shared seven-slot
 * AtomicReferenceArray. The bootstrap method unscrambles its info string with a key taken from its
 * name argument and resolves a static or virtual method handle from the result. Linkage failures
 * are cached like successes, so a failed link is rethrown on every later call.
 */
package gnu.trove.a;

import gnu.trove.charshort.aP;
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

/**
 * A view of the entries in the DoubleLongMap.
 */
public class aO extends AbstractSet {
    /**
     * The map this view works on; every method reads or changes it directly, so changes show
     * through in both directions.
     */
    public final aN a;

    /**
     * Package-private, so only code in gnu.trove.a can create the view.
     */
    aO(aN map) {
        this.a = map;
    }

    /**
     * @return the number of entries in the hash map;
     */
    @Override
    public int size() {
        // The count comes from a.b's size, not from walking the entries.
        return a.b.size();
    }

    /**
     * @return true if there are no entries in the hash map;
     */
    @Override
    public boolean isEmpty() {
        // Uses call-site slot 0; the linked target receives the map as its only argument, and its
        // boolean is returned unchanged.
        return callIsEmpty(a);
    }

    /**
     * Checks for the presence in the hash map of the entry matching the input entry (a <tt>Map.Entry</tt>).
     *
     * @param entry a <code>Map.Entry</code> value
     * @return true if this entry is in the hash map
     */
    @Override
    @SuppressWarnings({"unchecked"})
    public boolean contains(Object entry) {
        // Anything that is not a Map.Entry, including null, gives false without touching the map.
        if (entry instanceof Map.Entry) {
            Object key = ((Map.Entry) entry).getKey();
            Object v = ((Map.Entry) entry).getValue();
            // The key is checked first, so a value comparison is made only for keys the map holds;
            // Objects.equals accepts a null entry value without throwing.
            return callContainsKey(a, key) && (java.util.Objects.equals(callGet(a, key), v));
        }
        return false;
    }

    /**
     * @return an iterator over the entries of the hash map;
     */
    @Override
    @SuppressWarnings({"unchecked"})
    public Iterator<Map.Entry<Double, Long>> iterator() {
        // The iterator is built over this view by passing it to aP.
        return new aP(this);
    }

    /**
     * Adding entries is not supported.
     *
     * @param entry the entry to add. This is a <code>Map.Entry</code> object.
     * @throws UnsupportedOperationException always
     */
    public boolean a(Map.Entry<Double, Long> entry) {
        // add casts and delegates here, so both single-entry add paths end in this throw.
        throw new UnsupportedOperationException();
    }

    /**
     * Removes the entry for the input entry (if present).
     *
     * @param entry the entry to remove
     * @return true if the entry was removed from the hash map
     */
    @Override
    public boolean remove(Object entry) {
        // contains does the full key-and-value match, so an entry whose key is present but whose
        // value differs is left in place and false is returned.
        boolean modified = false;
        if (contains(entry)) {
            //noinspection unchecked
            Double key = ((Map.Entry<Double, Long>) entry).getKey();
            // The boxed key goes through callKeyOf (slot 5), which yields a primitive double, and
            // that double is what a.b.u_ receives.
            a.b.u_(callKeyOf(a, key));
            modified = true;
        }
        return modified;
    }


    /**
     * Adding entries is not supported.
     *
     * @param collection the entries to add
     * @throws UnsupportedOperationException always
     */
    @Override
    public boolean addAll(Collection collection) {
        // Throws for every collection, even an empty one, without looking at it.
        throw new UnsupportedOperationException();
    }

    /**
     * Empties the collection.
     */
    @Override
    public void clear() {
        // Uses slot 6, whose target returns void and takes the map as its only argument.
        callClear(a);
    }

    /**
     * Adding entries is not supported.
     *
     * @param o the entry to add.
     * @throws UnsupportedOperationException always
     */
    @Override
    public boolean add(Object o) {
        // The cast runs before a is called, so a non-entry argument raises ClassCastException
        // instead of UnsupportedOperationException; null passes the cast and reaches a.
        return a((Map.Entry<Double, Long>) o);
    }

    /**
     * CallSiteLinkage.site invokes this through the handle that bootstrapHandle finds, passing
     * lookup, name, expected type and info. It unscrambles info with key words built from name,
     * reads the owner class, member name and descriptor out of the result, and returns a
     * ConstantCallSite whose target is fixed for the life of the site.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String info) {
        boolean isLoaded = false;
        Object o = null;
        Exception ex = null;
        // isLoaded is set true at the top of the body, so the loop runs exactly once whether or
        // not the body throws.
        while (!isLoaded) {
            try {
                isLoaded = true;
                int a, b, c, d;
                int[] sva = new int[4];
                char[] seed = name.toCharArray();
                // Each key word packs two 16-bit chars of name, the odd-indexed one in the high
                // half; characters 0 to 7 fill the four words.
                sva[0] = ((int) seed[1]) << 16 | ((int) seed[0]);
                sva[1] = ((int) seed[3]) << 16 | ((int) seed[2]);
                sva[2] = ((int) seed[5]) << 16 | ((int) seed[4]);
                sva[3] = ((int) seed[7]) << 16 | ((int) seed[6]);
                char[] infoChars = info.toCharArray();
                // The four state words start at zero on every call, so the same name and info
                // always give the same output.
                a = b = c = d = 0;
                int size = infoChars.length;
                // Decrypt array
                for (int i = 0; i < size; i++) {
                    // Every eighth character, the state is stirred by 48 rounds that mix in the
                    // key words; characters 0 to 7 use the state after 48 rounds, and characters 8
                    // to 15 use it after 96.
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; j++) {
                            b += a + ((a << 6) ^ (a >> 8)) + (sva[j % 4] + j);
                            a += b + ((b << 6) ^ (b >> 8)) + (sva[j % 4] + j);
                            d += c + ((c << 6) ^ (c >> 8)) + (sva[j % 4] + j);
                            c += d + ((d << 6) ^ (d >> 8)) + (sva[j % 4] + j);
                        }
                    }
                    // Positions cycle through a, b, c, d twice per block of eight; a and c
                    // contribute their high 16 bits through >> 16, while b and d contribute their
                    // low 16 bits because the compound XOR narrows to char.
                    switch (i % 8) {
                        case 0:
                            infoChars[i] ^= a >> 16;
                            break;
                        case 1:
                            infoChars[i] ^= b;
                            break;
                        case 2:
                            infoChars[i] ^= c >> 16;
                            break;
                        case 3:
                            infoChars[i] ^= d;
                            break;
                        case 4:
                            infoChars[i] ^= a >> 16;
                            break;
                        case 5:
                            infoChars[i] ^= b;
                            break;
                        case 6:
                            infoChars[i] ^= c >> 16;
                            break;
                        case 7:
                            infoChars[i] ^= d;
                            break;
                    }
                }
                // After unscrambling, char 0 selects the lookup kind, char 1 is the owner name
                // length n, and chars 2 to n+1 hold the owner name. With n = 10, the member name
                // length sits at char 12 and the name starts at 13; with a 4-char name, the
                // descriptor runs from 17 to the end.
                Class<?> owner = Class.forName(new String(infoChars, 2, infoChars[1]));
                MethodHandle handle;
                // 184 is the JVM opcode value for invokestatic; any other value resolves a virtual
                // method, whose handle takes the receiver as its first parameter.
                switch (infoChars[0]) {
                    case 184: // INVOKESTATIC
                        // The descriptor is parsed with aO's class loader, so the types named in
                        // it resolve as they do for this class.
                        handle = lookup.findStatic(owner, new String(infoChars, infoChars[1] + 3, infoChars[infoChars[1] + 2]), MethodType.fromMethodDescriptorString(new String(infoChars, (infoChars[1] + infoChars[infoChars[1] + 2] + 3), infoChars.length - (infoChars[1] + infoChars[infoChars[1] + 2] + 3)), aO.class.getClassLoader()));
                        break;
                    default:
                        handle = lookup.findVirtual(owner, new String(infoChars, infoChars[1] + 3, infoChars[infoChars[1] + 2]), MethodType.fromMethodDescriptorString(new String(infoChars, (infoChars[1] + infoChars[infoChars[1] + 2] + 3), infoChars.length - (infoChars[1] + infoChars[infoChars[1] + 2] + 3)), aO.class.getClassLoader()));
                        break;

                }
                // asType adapts the handle to the caller's expected type; an incompatible type
                // throws here and is caught below.
                o = new ConstantCallSite(handle.asType(type));
            } catch (Exception e) {
                ex = e;
            }
        }
        // Any exception in the body leaves o null and ends in a BootstrapMethodError with no cause
        // attached.
        if (o == null) {
            throw (new BootstrapMethodError());
        } else {
            return o;
        }
    }

    /**
     * Reads slot 0 and, when it is empty, links the site and stores it through keep; a
     * LinkageError during linking is stored instead. invokeExact needs the exact type
     * (Object)boolean, which isEmptyType supplies.
     */
    private static boolean callIsEmpty(Object o) {
        final AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        // Fetch the call site
        CallSiteLinkage linkage = cells.get(0);
        // Lazy binding
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", isEmptyType(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(o);
        } catch (Throwable t) {
            // pass rethrows t unchanged, checked or not; the throw keyword only lets the flow
            // check see that this path ends.
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 1 caches the handle to bootstrap, found by findStatic on aO with bootstrapType;
     * reflective failures are turned into LinkageErrors by failure and cached.
     */
    private static MethodHandle bootstrapHandle() {
        final AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        // Fetch the cached bootstrap handle
        CallSiteLinkage linkage = cells.get(1);
        // Lazy binding
        if (linkage == null) {
            try {
                MethodHandle m = MethodHandles.lookup().findStatic(aO.class, "", bootstrapType());
                linkage = CallSiteLinkage.keep(1, m, null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        }
        // get rethrows a cached error on every call, so a failed lookup is never retried.
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // Must match bootstrap's parameters and Object return exactly, or findStatic fails.
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }

    private static MethodType isEmptyType() {
        return MethodType.methodType(boolean.class, new Class<?>[]{Object.class});
    }

    /**
     * Uses slot 2: two Object arguments, boolean result.
     */
    private static boolean callContainsKey(Object o, Object a1) {
        final AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        // Fetch the call site
        CallSiteLinkage linkage = cells.get(2);
        // Lazy binding
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", boolPairType(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(o, a1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType boolPairType() {
        return MethodType.methodType(boolean.class, new Class<?>[]{Object.class, Object.class});
    }

    /**
     * Has the same type as callContainsKey but its own slot 3, so the two sites link
     * independently.
     */
    private static boolean callEquals(Object a0, Object a1) {
        final AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        // Fetch the call site
        CallSiteLinkage linkage = cells.get(3);
        // Lazy binding
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", boolPairType(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses slot 4; because of invokeExact, the cast to Long means the site's type must return
     * Long, as getType states.
     */
    private static Long callGet(Object o, Object a1) {
        final AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        // Fetch the call site
        CallSiteLinkage linkage = cells.get(4);
        // Lazy binding
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", getType(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (Long) ((CallSite) linkage.get()).getTarget().invokeExact(o, a1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType getType() {
        return MethodType.methodType(Long.class, new Class<?>[]{Object.class, Object.class});
    }

    /**
     * Uses slot 5, which returns a primitive double, so no boxing happens on the result.
     */
    private static double callKeyOf(Object o, Object a1) {
        final AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        // Fetch the call site
        CallSiteLinkage linkage = cells.get(5);
        // Lazy binding
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", keyOfType(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            return (double) ((CallSite) linkage.get()).getTarget().invokeExact(o, a1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType keyOfType() {
        return MethodType.methodType(double.class, new Class<?>[]{Object.class, Object.class});
    }

    /**
     * Uses slot 6; there is no result to cast.
     */
    private static void callClear(Object o) {
        final AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        // Fetch the call site
        CallSiteLinkage linkage = cells.get(6);
        // Lazy binding
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", clearType(), ""), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(6, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(o);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType clearType() {
        return MethodType.methodType(void.class, new Class<?>[]{Object.class});
    }

    /**
     * Holds one lazily linked value, or the error from linking it, for each helper slot.
     */
    private static final class CallSiteLinkage {
        /**
         * Seven slots, indexed 0 to 6, are tied to the helpers above; slot 1 holds the bootstrap
         * handle, and the others hold CallSites.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(7);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot; when threads race, the loser's object is
         * discarded and both return the winner, so a slot is set once and never replaced.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * An error, when present, takes precedence over the value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args[2] is the expected MethodType; a mismatch raises WrongMethodTypeException, which is
         * not an Error and so is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object o = bootstrap.invokeWithArguments(args);
                if (!(o instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) o).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return o;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Checks that bootstrap takes at least two parameters with a Lookup first, then passes its
         * result through an identity handle of the class in args[2], which converts it to that
         * type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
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
         * A LinkageError cause is returned as is; otherwise the exception kind picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError as the fallback.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if ((e.getCause() instanceof LinkageError)) {
                return (LinkageError) e.getCause();
            }
            IncompatibleClassChangeError ic = new IncompatibleClassChangeError(e.getMessage());
            if ((e instanceof IllegalAccessException)) {
                ic = new IllegalAccessError(e.getMessage());
            }
            if ((e instanceof NoSuchMethodException)) {
                ic = new NoSuchMethodError(e.getMessage());
            }
            if ((e instanceof NoSuchFieldException)) {
                ic = new NoSuchFieldError(e.getMessage());
            }
            // The cause becomes the original cause when there is one, else the exception itself.
            ic.initCause(e.getCause() == null ? e : e.getCause());
            return (LinkageError) ic;
        }

        @SuppressWarnings({"unchecked", "UnusedDeclaration"})
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
