/*
 * Gives a float set view over an eg storage whose queries and removals run through call sites
 * linked at runtime, while four methods throw UnsupportedOperationException without touching it.
 * Most public methods pass storage to a private static helper that owns one slot of
 * CallSiteLinker's 24-slot cache, links that slot on first use through the bootstrap handle from
 * auto() and CallSiteLinker.site, and then calls its target with invokeExact. Bulk checks and
 * removals are built on those helpers, on c(float) and on the iterator from b(), while d(float[]),
 * equals and hashCode read the storage's b and q_2 arrays directly, counting only slots whose
 * state is 1. Link results, handle or LinkageError, are cached per slot and shared by every
 * instance, so a failed link keeps failing the same way.
 */
package gnu.trove.f.b;

import gnu.trove.d.H;
import gnu.trove.f_2;
import gnu.trove.i.d_2;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

import static java.lang.invoke.MethodType.methodType;

/**
 * Float set view backed by a hash storage; adding elements is unsupported.
 */
public class el implements d_2 {

    // Backing hash storage.
    final eg storage;

    /**
     * Keeps the given storage without copying it, so every query and removal made through this
     * view acts on that same storage object.
     */
    protected el(eg storage) {
        this.storage = storage;
    }


    /** {@inheritDoc} */
    @Override
    public H b() {
        // Hands the storage to a new ej in both constructor arguments; the two retain methods
        // below remove elements through the H this returns.
        return new ej(storage, storage);
    }

    /** {@inheritDoc} */
    @Override
    public float a() {
        // The value comes from the slot 0 call site, linked with type (Object)float on first use.
        return invokeFloatGetter(storage);
    }

    /** {@inheritDoc} */
    @Override
    public int size() {
        // Slot 2 call site, type (Object)int; isEmpty uses a separate slot 3 site of the same type
        // rather than this one.
        return invokeSize(storage);
    }

    @Override
    public boolean isEmpty() {
        // True only when the slot 3 call returns exactly 0; any other value, negative included,
        // reports non-empty.
        return 0 == invokeSizeForEmpty(storage);
    }

    /** {@inheritDoc} */
    @Override
    public boolean a(float entryValue){
        // Slot 4 site, type (Object, float)boolean. The membership checks in the bulk methods use
        // their own slots 10, 11 and 12 of the same type, so each path is linked and cached on its
        // own.
        return invokeContains(storage, entryValue);
    }

    @Override
    public float[] c()
    {
        // Slot 5 site returns a float[] for the storage; whether that array is fresh or shared is
        // up to the linked target.
        return invokeToArray(storage);
    }

    /** {@inheritDoc} */
    @Override
    public float[] a(float[] dest)
    {
        // The caller's dest array goes to the slot 6 site as is, and whatever float[] the target
        // returns is passed back, which may or may not be dest itself.
        return invokeToArrayInto(storage, dest);
    }

    /** Unsupported. */
    @Override
    public boolean b(float entry) {
        // Throws before reading the argument or the storage, so nothing is inserted through this
        // method.
        throw new UnsupportedOperationException();
    }

    /** {@inheritDoc} */
    @Override
    public boolean c(float entry) {
        // Java evaluates the left operand first, so the slot 7 value is read before the slot 8
        // call runs with entry, and the result is true when the two ints differ. For example, 5
        // read first and 4 returned gives true, while 5 and 5 gives false.
        return invokeIntGetter(storage) != invokeRemove(storage, entry);
    }

    /** {@inheritDoc} */
    @Override
    public boolean a(Collection<?> collection)
    {
        // An empty collection yields true; elements are checked in iteration order and the loop
        // stops at the first failure.
        for (Object element : collection) {
            // Any element that is not a Float, null included since instanceof is false for null,
            // makes the answer false at once.
            if (element instanceof Float) {
                // The Float is turned into a primitive through slot 9, type (Object)float, with
                // the element passed as Object.
                float c = invokeFloat(element);
                // Membership here goes through slot 10 rather than a(float), so this path links
                // separately.
                if (! invokeContainsFromCollection(storage, c)) {
                    return false;
                }
            } else {
                return false;
            }
        }

        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean a(f_2 collection)
    {
        // Walks the other set with its own H iterator; an empty set yields true.
        H iter = collection.b();
        while (iter.hasNext()) {
            // Slot 11 check for each value; the first miss returns false and leaves the remaining
            // values unvisited.
            if (!containsFromSet(storage, iter.a())) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean b(float[] array)
    {
        // Each entry is checked through slot 12, duplicates again each time; a zero-length array
        // yields true.
        for (float element : array) {
            if (!containsFromArray(storage, element)) {
                return false;
            }
        }

        return true;
    }

    /** Unsupported */
    @Override
    public boolean b(Collection<? extends Float> collection) {
        // Throws for any argument, null or empty included, because the argument is never read.
        throw new UnsupportedOperationException();
    }

    /** Unsupported */
    @Override
    public boolean b(f_2 set) {
        // Same rule as above: the set is never read, so even an empty one throws.
        throw new UnsupportedOperationException();
    }

    /** Unsupported */
    @Override
    public boolean c(float[] array) {
        // Same for arrays, including a zero-length one.
        throw new UnsupportedOperationException();
    }

    /** {@inheritDoc} */
    @Override
    public boolean c(Collection<?> collection) {
        // modified turns true on the first removal and stays true, so the result reports whether
        // any element was dropped.
        boolean modified = false;
        // Iterates this view's own elements via b(), and each removal goes through iter.remove()
        // on that same H rather than through the storage helpers.
        H iter = b();
        while (iter.hasNext()) {
            // Each float is boxed through slot 13, type (float)Float, so the collection's own
            // contains decides whether a value is kept.
            if (!collection.contains(invokeBox(iter.a()))) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    /** {@inheritDoc} */
    @Override
    public boolean c(f_2 collection)
    {
        // Retaining against itself keeps every element, so the method answers false without
        // iterating.
        if (this == collection) {
            return false;
        }

        boolean modified = false;
        H iter = b();
        while (iter.hasNext()) {
            // Membership in the other set is asked through its a(float), once per element of this
            // set.
            if (! collection.a(iter.a())) {
                iter.remove();
                modified = true;
            }
        }

        return modified;
    }

    /** {@inheritDoc} */
    @Override
    public boolean d(float[] array)
    {
        boolean changed = false;
        // The caller's array itself, not a copy, goes to the slot 14 call, type (float[])void,
        // before any lookup, so whatever that call does to it is visible to the caller, and the
        // binarysearch calls below run on the array as it is left.
        invokeSort(array);
        // Reads the storage's element and state arrays once into locals; they are indexed together
        // by slot, so states must be at least as long as set.
        float[] set = storage.b;
        byte[] states = storage.q_2;

        // Walks slots from the highest index down to 0: for length 3 the body sees i = 2, 1, 0,
        // and for length 0 it never runs.
        for (int i = set.length; i-- > 0;) {
            // Only slots whose state byte is 1 count as elements; a negative slot 15 result for
            // that value makes the slot go to slot 16, which is given the index rather than the
            // value.
            if (states[i] == 1 && binarysearch(array, set[i]) < 0) {
                invokeremoveAt(storage, i);
                    changed = true;
            }
        }
        return changed;
    }

    /** {@inheritDoc} */
    @Override
    public boolean d(Collection<?> collection)
    {
        // Unlike a(Collection), non-Float elements and nulls are skipped here instead of ending
        // the call.
        boolean modified = false;
        for (Object element : collection) {
            if (element instanceof Float) {
                float c = invokeUnbox(element);
                // Each value goes through c(float), so a value listed twice is sent down the
                // removal path twice, and modified is true if any single call reported true.
                if (c(c)) {
                    modified = true;
                }
            }
        }
        return modified;
    }

    /** {@inheritDoc} */
    @Override
    public boolean d(f_2 collection)
    {
        // Passed itself, it clears through slot 18 and returns true without checking whether
        // anything was there.
        if (this == collection) {
            clear();
            return true;
        }

        boolean changed = false;
        // Iterates the other set and sends each value through c(float); changed becomes true if
        // any call returns true.
        H iter = collection.b();
        while (iter.hasNext()) {
            float element = iter.a();
            if (c(element)) {
                changed = true;
            }
        }
        return changed;
    }

    /** {@inheritDoc} */
    @Override
    public boolean e(float[] array)
    {
        boolean changed = false;
        // Walks the array from its last entry to its first; duplicate entries each get their own
        // c(float) call.
        for (int i = array.length; i-- > 0;) {
            if (c(array[i])) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void clear() {
        // Delegates entirely to the slot 18 call site, type (Object)void.
        invokeclear(storage);
    }

    @Override
    public boolean a(gnu.trove.g.I procedure)
    {
        // Passes the procedure through slot 19 as a plain Object and returns that call's boolean
        // unchanged.
        return invokeProcedure(storage, procedure);
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object other)
    {
        // Any d_2 can be equal, whatever its concrete class; null and other types give false.
        if (!(other instanceof d_2)) {
            return false;
        }
        final d_2 that = (d_2)other;
        // Sizes are compared first so that checking one direction suffices below: with equal sizes
        // and every element here found in that, two sets of distinct values hold the same values.
        if (that.size() != this.size()) {
            return false;
        }
        else {
            // Scans occupied slots, those with state 1, directly instead of using the iterator,
            // and asks that.a for each value; the first miss returns false.
            for (int i = storage.q_2.length; i-- > 0;) {
                if (storage.q_2[i] == 1
                    && !that.a(storage.b[i])) {
                    return false;
                }
            }
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode()
    {
        // Sums per-element hashes over occupied slots, so slot order does not matter: hashes 3 and
        // 5 give 8 either way. The int sum wraps on overflow, and an empty set gives 0.
        int hashcode = 0;
        for (int i = storage.q_2.length; i-- > 0;) {
            if (storage.q_2[i] == 1) {
                // Each value is hashed through slot 20, type (float)int.
                hashcode += hash(storage.b[i]);
            }
        }
        return hashcode;
    }

    @Override
    public String toString() {
        // The builder starts with the string that bX$dz.y returns for its argument.
        final StringBuilder buf = new StringBuilder(bX$dz.y(""));

        // The slot 21 call receives the storage and a new em built from this view and buf; it runs
        // between the start and suffix steps, so anything written into buf during it lands between
        // them, and its boolean result is ignored.
        invokeforEach(storage, new em(this, buf));

        // The slot 22 call gets buf and a second bX$dz.y string; its returned StringBuilder is
        // ignored and buf itself goes on to slot 23.
        invokesuffix(buf, bX$dz.y(""));
        // Slot 23, type (Object)String, turns buf into the result.
        return invokeToString(buf);
    }


    // ------------------------------------------------------------------------
    // ---------------- Bootstrap method and CallSite management --------------
    // ------------------------------------------------------------------------

    /**
     * Decodes an encoded method reference and links it as a constant call site.
     */
    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup,
            String name,
            java.lang.invoke.MethodType type,
            String obfuscated) {
        // Stays null until both the member lookup and asType succeed.
        MethodHandle result = null;
        Throwable potential = null;
        // state leaves 0 at the start of the first try, so the body runs once: success returns
        // from inside, while any Exception reaches continue, the loop test then fails, and
        // BootstrapMethodError is thrown.
        int state = 0;
        while (state == 0) {
            try {
                state = 2;
                MethodHandle handle;
                // Four running mixing words, all starting at 0 on every call, so the same name and
                // fourth argument always produce the same chars.
                int s0 = 0;
                int s1 = 0;
                int s2 = 0;
                int s3 = 0;
                // Packs the first eight chars of name into four ints, even-index char in the low
                // 16 bits; chars 97 and 98 give 98 << 16 | 97 = 6422625. A name shorter than eight
                // chars throws ArrayIndexOutOfBoundsException, which ends in BootstrapMethodError.
                int[] hashes = new int[4];
                char[] value = name.toCharArray();
                hashes[0] = value[1] << 16 | value[0];
                hashes[1] = value[3] << 16 | value[2];
                hashes[2] = value[5] << 16 | value[4];
                hashes[3] = value[7] << 16 | value[6];
                // toCharArray gives a new array, so the fourth argument's chars are transformed in
                // this copy, and name is not read again.
                value = obfuscated.toCharArray();
                for (int i = 0, length = value.length; i < length; i++) {
                    // At index 0 and every eighth index after it the four words advance through 48
                    // rounds, each mixing a word into its partner together with a name int and the
                    // round number r; r % 4 cycles through hashes[0] to hashes[3] twelve times per
                    // refresh.
                    if (i % 8 == 0) {
                        for (int r = 0; r <= 47; r++) {
                            // int arithmetic wraps without any check, and >> is arithmetic, so
                            // negative words shift in sign bits.
                            s1 += s0 +
                                    ((s0 << 6) ^ (s0 >> 8)) + (hashes[r % 4] + r);
                            s0 += s1 +
                                    ((s1 << 6) ^ (s1 >> 8)) + (hashes[r % 4] + r);
                            s3 += s2 +
                                    ((s2 << 6) ^ (s2 >> 8)) + (hashes[r % 4] + r);
                            s2 += s3 +
                                    ((s3 << 6) ^ (s3 >> 8)) + (hashes[r % 4] + r);
                        }
                    }
                    // The position within each block of eight picks a word: even positions use its
                    // upper 16 bits via >> 16, odd positions use it as is, and the compound ^=
                    // narrows back to char, keeping only the low 16 bits.
                    switch (i % 8) {
                        case 0:
                            value[i] ^= s0 >> 16;
                            break;
                        case 1:
                            value[i] ^= s1;
                            break;
                        case 2:
                            value[i] ^= s2 >> 16;
                            break;
                        case 3:
                            value[i] ^= s3;
                            break;
                        case 4:
                            value[i] ^= s0 >> 16;
                            break;
                        case 5:
                            value[i] ^= s1;
                            break;
                        case 6:
                            value[i] ^= s2 >> 16;
                            break;
                        case 7:
                            value[i] ^= s3;
                            break;
                    }
                }

                // After the transform, value[1] holds the class name's length and the name starts
                // at index 2. With value[1] = 5, for example, the class name is chars 2 to 6,
                // index 7 holds the member name's length, and the member name starts at index 8.
                final Class<?> clazz = Class.forName(
                        new String(value, 2, value[1])
                );

                // value[0] picks the lookup kind: the one marker char selects findStatic and any
                // other value findVirtual; both branches read the member name and descriptor the
                // same way.
                switch (value[0]) {
                    case '\u00b8':
                        // The descriptor starts right after the member name and runs to the end:
                        // with value[1] = 5 and a name length of 3 it starts at 5 + 3 + 3 = 11 and
                        // has value.length - 11 chars, parsed with el's class loader.
                        handle = lookup
                                .findStatic(
                                        clazz,
                                        new String(value, value[1] + 3,
                                                value[value[1] + 2]),
                                        MethodType
                                                .fromMethodDescriptorString(
                                                        new String(value,
                                                                value[1] +
                                                                        value[value
                                                                                [1] +
                                                                                2] +
                                                                        3,
                                                                value.length -
                                                                        (value[1] +
                                                                                value[
                                                                                        value[1]
                                                                                                +
                                                                                                2] +
                                                                                3)),
                                                        el.class
                                                                .getClassLoader()
                                                ));
                        break;
                    default:
                        // findVirtual yields a handle whose first parameter is the receiver, so
                        // the call site's leading argument becomes the object the method runs on.
                        handle = lookup
                                .findVirtual(
                                        clazz,
                                        new String(value, value[1] + 3,
                                                value[value[1] + 2]),
                                        MethodType
                                                .fromMethodDescriptorString(
                                                        new String(value,
                                                                value[1] +
                                                                        value[value
                                                                                [1] +
                                                                                2] +
                                                                        3,
                                                                value.length -
                                                                        (value[1] +
                                                                                value[
                                                                                        value[1]
                                                                                                +
                                                                                                2] +
                                                                                3)),
                                                        el.class
                                                                .getClassLoader()
                                                ));
                        break;
                }
                // asType adapts the handle to the call site's requested type with casts, boxing or
                // unboxing; an incompatible type throws WrongMethodTypeException, which is handled
                // like any other Exception here.
                result = handle.asType(type);
            } catch (Exception e) {
                potential = e;
                continue;
            }
            // A ConstantCallSite keeps this target permanently, so the lookup work runs once per
            // linked slot.
            return new ConstantCallSite(result);
        }
        // Reached only after an Exception in the loop body; an Error thrown inside leaves the
        // method directly instead.
        throw new BootstrapMethodError();
    }

    /**
     * Per-slot cache of linked call sites or the linkage errors raised while linking them.
     * Slots are filled once with compareAndSet, so concurrent callers may link twice but
     * all of them end up using the first stored result.
     */
    private static final class CallSiteLinker {
        /**
         * Slots 0 to 23 are each used by exactly one method of el: slot 1 holds the bootstrap
         * handle from auto() and the others hold CallSites. A slot stays null until keep fills it.
         */
        final static AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(24);

        /**
         * Linked value of the slot
         */
        final Object value;

        /**
         * Error raised while linking, if any
         */
        final LinkageError error;

        /**
         * @param success linked value
         * @param failure linkage error
         */
        CallSiteLinker(Object success, LinkageError failure) {
            // Every caller in el passes exactly one non-null argument: a linked value with a null
            // error, or a null value with an error.
            value = success;
            error = failure;
        }

        /**
         * Stores the result for slot i unless one is already stored, then returns the stored one.
         *
         * @param i       index to use
         * @param success linked value
         * @param failure linkage error
         * @return CallSiteLinker instance held in the slot
         */
        static CallSiteLinker keep(int i, Object success, LinkageError failure) {
            // A losing thread's freshly built instance is simply discarded; get then reads the
            // slot again, so the caller receives whichever instance is stored, possibly one
            // written by another thread.
            cells.compareAndSet(i, null, new CallSiteLinker(success, failure));
            return cells.get(i);
        }

        /**
         * Retrieve either the linked value or throw the stored LinkageError
         *
         * @return linked value
         */
        Object get() {
            // A stored error is thrown again, the same instance every time, on each later call for
            // the slot, so a failed link is never retried.
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * Invokes the bootstrap method and checks that it produced a CallSite of the requested type.
         *
         * Any non-Error failure is wrapped into a BootstrapMethodError.
         *
         * @param mh   bootstrap method handle reference
         * @param args argument list to use for CallSite initialization
         * @return CallSite instance
         */
        static Object site(MethodHandle mh, Object... args) {
            try {
                // args follow the bootstrap's parameter order, lookup, name, type and the fourth
                // String, so args[2] is the MethodType checked below.
                Object result = mh.invokeWithArguments(args);
                // ClassCastException here and WrongMethodTypeException below are not Errors, so
                // the last catch wraps them in BootstrapMethodError.
                if( !(result instanceof java.lang.invoke.CallSite) ) {
                    throw new ClassCastException();
                }
                if ( !(((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) ) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (java.lang.Error err) {
                throw err;
            } catch (Throwable exception) {
                throw new BootstrapMethodError(exception);
            }
        }

        /**
         * Construct a typed constant value from a bootstrap method.
         *
         * @param mh   reference to the bootstrap method handle
         * @param args list of arguments, the third one holds the desired type
         * @return constant value
         */
        static Object constant(MethodHandle mh, Object... args) {
            try {
                // Requires a bootstrap taking at least two parameters with a Lookup first;
                // otherwise it throws BootstrapMethodError with no cause.
                if (mh.type().parameterCount() < 2
                        || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Runs the bootstrap, then passes its result through an identity handle for the
                // class in args[2], so a value of the wrong type fails with ClassCastException,
                // which is wrapped below.
                return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
            } catch (Error exception) {
                throw exception;
            } catch (Throwable exception) {
                throw new BootstrapMethodError(exception);
            }
        }

        /**
         * Converts a reflective lookup failure into the matching LinkageError
         *
         * @param err exceptional throwable
         * @return the matching linkage error
         */
        static LinkageError failure(ReflectiveOperationException err) {
            // A LinkageError already carried as the cause is returned as is, with no new wrapper.
            if (err.getCause() instanceof LinkageError) {
                return (LinkageError) err.getCause();
            }
            // Defaults to IncompatibleClassChangeError; the three instanceof checks below replace
            // it for the matching exception types, and since those types are unrelated at most one
            // of them applies.
            LinkageError error = new IncompatibleClassChangeError(err.getMessage());
            if (err instanceof IllegalAccessException) {
                error = new IllegalAccessError(err.getMessage());
            }
            if (err instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(err.getMessage());
            }
            if (err instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(err.getMessage());
            }
            // The cause chain points at the reflective exception itself, or at its cause when it
            // has one, so the underlying failure stays reachable.
            if (err.getCause() == null) {
                error.initCause(err);
            } else {
                error.initCause(err.getCause());
            }
            return error;
        }

        /**
         * Rethrow a Throwable without wrapping it
         *
         * @param rethrow throwable to be rethrown
         * @param <T>     extends Throwable type to be generate
         * @return never returns
         * @throws T actual throw type
         */
        @java.lang.SuppressWarnings("unchecked")
        static <T extends Throwable> java.lang.RuntimeException pass(final Throwable rethrow) throws T {
            // The cast to T is erased, so any Throwable, checked ones included, leaves unchanged;
            // the RuntimeException return type only lets callers write throw pass(err) so the
            // compiler treats that branch as ending.
            throw (T) rethrow;
        }
    }

    /**
     * Slot 1 caches the bootstrap handle itself: a static method of el taking (Lookup, String,
     * MethodType, String) and returning Object, matching bootstrap's declaration.
     */
    private static java.lang.invoke.MethodHandle auto() {
        CallSiteLinker result = CallSiteLinker.cells.get(1);
        if (result == null) {
            try {
                result = CallSiteLinker.keep(1,
                        MethodHandles.lookup().findStatic(el.class, "",
                                MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class)),
                        null);
            } catch (ReflectiveOperationException err) {
                // Lookup exceptions are turned into LinkageErrors by failure and cached, so every
                // later call to auto() rethrows the same error.
                result = CallSiteLinker.keep(1, null, CallSiteLinker.failure(err));
            } catch (LinkageError err) {
                result = CallSiteLinker.keep(1, null, err);
            }
        }
        // For a stored handle the cast succeeds; for a stored error get throws before the cast is
        // reached.
        return ((MethodHandle) result.get());
    }

    /**
     * Each helper from here on reads its slot, links on first use through auto() and site with its
     * own MethodType, caches the CallSite or the LinkageError, then calls the target with
     * invokeExact. This one owns slot 0, type (Object)float, used by a().
     */
    private static float invokeFloatGetter(Object signature) {
        CallSiteLinker result = CallSiteLinker.cells.get(0);
        if (result == null) {
            try {
                // Only LinkageError is cached, which covers BootstrapMethodError from site and any
                // error auto() rethrows; other Errors propagate and leave the slot null so a later
                // call links again.
                result = CallSiteLinker.keep(0,
                        CallSiteLinker.site(auto(),
                                MethodHandles.lookup(),
                                "",
                                methodType(float.class, Object.class),
                                ""
                        ),
                        null);
            } catch (LinkageError err) {
                result = CallSiteLinker.keep(0, null, err);
            }
        }
        try {
            // invokeExact needs the call's static type to match the site's type exactly, hence the
            // cast of the argument to Object and of the result to float; any mismatch throws
            // WrongMethodTypeException.
            return (float) ((CallSite) result.get()).getTarget().invokeExact((Object) signature);
        } catch (Throwable err) {
            // Anything the target throws, checked exceptions included, is rethrown as is through
            // pass.
            throw CallSiteLinker.pass(err);
        }
    }


    /**
     * Slot 2, type (Object)int, used by size().
     */
    private static int invokeSize(Object signature) {
        CallSiteLinker result = CallSiteLinker.cells.get(2);
        if (result == null) {
            try {
                result = CallSiteLinker.keep(2,
                        CallSiteLinker.site(auto(),
                                MethodHandles.lookup(),
                                "",
                                methodType(int.class, Object.class),
                                ""
                        ),
                        null);
            } catch (LinkageError err) {
                result = CallSiteLinker.keep(2, null, err);
            }
        }
        try {
            return (int) ((CallSite) result.get()).getTarget().invokeExact((Object) signature);
        } catch (Throwable err) {
            throw CallSiteLinker.pass(err);
        }
    }

    /**
     * Slot 3, the same type as slot 2 but linked and cached separately; used only by isEmpty().
     */
    private static int invokeSizeForEmpty(Object signature) {
        CallSiteLinker result = CallSiteLinker.cells.get(3);
        if (result == null) {
            try {
                result = CallSiteLinker.keep(3,
                        CallSiteLinker.site(auto(),
                                MethodHandles.lookup(),
                                "",
                                methodType(int.class, Object.class),
                                ""
                        ),
                        null);
            } catch (LinkageError err) {
                result = CallSiteLinker.keep(3, null, err);
            }
        }
        try {
            return (int) ((CallSite) result.get()).getTarget().invokeExact((Object) signature);
        } catch (Throwable err) {
            throw CallSiteLinker.pass(err);
        }
    }

    /**
     * Slot 4, type (Object, float)boolean, used by a(float).
     */
    private static boolean invokeContains(Object signature, float parameter) {
        CallSiteLinker result = CallSiteLinker.cells.get(4);
        if (result == null) {
            try {
                result = CallSiteLinker.keep(4,
                        CallSiteLinker.site(auto(),
                                MethodHandles.lookup(),
                                "",
                                methodType(boolean.class, Object.class, float.class),
                                ""
                        ),
                        null);
            } catch (LinkageError err) {
                result = CallSiteLinker.keep(4, null, err);
            }
        }
        try {
            return (boolean) ((CallSite) result.get()).getTarget().invokeExact((Object) signature, parameter);
        } catch (Throwable err) {
            throw CallSiteLinker.pass(err);
        }
    }


    /**
     * Slot 5, type (Object)float[], used by c().
     */
    private static float[] invokeToArray(Object signature) {
        CallSiteLinker result = CallSiteLinker.cells.get(5);
        if (result == null) {
            try {
                result = CallSiteLinker.keep(5,
                        CallSiteLinker.site(auto(),
                                MethodHandles.lookup(),
                                "",
                                methodType(float[].class, Object.class),
                                ""
                        ),
                        null);
            } catch (LinkageError err) {
                result = CallSiteLinker.keep(5, null, err);
            }
        }
        try {
            return (float[]) ((CallSite) result.get()).getTarget().invokeExact((Object) signature);
        } catch (Throwable err) {
            throw CallSiteLinker.pass(err);
        }
    }

    /**
     * Slot 6, type (Object, float[])float[]; the caller's array is passed on as is.
     */
    private static float[] invokeToArrayInto(Object signature, float[] parameter) {
        CallSiteLinker result = CallSiteLinker.cells.get(6);
        if (result == null) {
            try {
                result = CallSiteLinker.keep(6,
                        CallSiteLinker.site(auto(),
                                MethodHandles.lookup(),
                                "",
                                methodType(float[].class, Object.class, float[].class),
                                ""
                        ),
                        null);
            } catch (LinkageError err) {
                result = CallSiteLinker.keep(6, null, err);
            }
        }
        try {
            return (float[]) ((CallSite) result.get()).getTarget().invokeExact((Object) signature, parameter);
        } catch (Throwable err) {
            throw CallSiteLinker.pass(err);
        }
    }

    /**
     * Slot 7, type (Object)int; c(float) calls it before slot 8 so the two results can be
     * compared.
     */
    private static int invokeIntGetter(Object signature) {
        CallSiteLinker result = CallSiteLinker.cells.get(7);
        if (result == null) {
            try {
                result = CallSiteLinker.keep(7,
                        CallSiteLinker.site(auto(),
                                MethodHandles.lookup(),
                                "",
                                methodType(int.class, Object.class),
                                ""
                        ),
                        null);
            } catch (LinkageError err) {
                result = CallSiteLinker.keep(7, null, err);
            }
        }
        try {
            return (int) ((CallSite) result.get()).getTarget().invokeExact((Object) signature);
        } catch (Throwable err) {
            throw CallSiteLinker.pass(err);
        }
    }

    /**
     * Slot 8, type (Object, float)int, the second call made by c(float).
     */
    private static int invokeRemove(Object signature, float parameter) {
        CallSiteLinker result = CallSiteLinker.cells.get(8);
        if (result == null) {
            try {
                result = CallSiteLinker.keep(8,
                        CallSiteLinker.site(auto(),
                                MethodHandles.lookup(),
                                "",
                                methodType(int.class, Object.class, float.class),
                                ""
                        ),
                        null);
            } catch (LinkageError err) {
                result = CallSiteLinker.keep(8, null, err);
            }
        }
        try {
            return (int) ((CallSite) result.get()).getTarget().invokeExact((Object) signature, parameter);
        } catch (Throwable err) {
            throw CallSiteLinker.pass(err);
        }
    }

    /**
     * Slot 9, type (Object)float, given each Float element in a(Collection).
     */
    private static float invokeFloat(Object signature) {
        CallSiteLinker result = CallSiteLinker.cells.get(9);
        if (result == null) {
            try {
                result = CallSiteLinker.keep(9,
                        CallSiteLinker.site(auto(),
                                MethodHandles.lookup(),
                                "",
                                methodType(float.class, Object.class),
                                ""
                        ),
                        null);
            } catch (LinkageError err) {
                result = CallSiteLinker.keep(9, null, err);
            }
        }
        try {
            return (float) ((CallSite) result.get()).getTarget().invokeExact((Object) signature);
        } catch (Throwable err) {
            throw CallSiteLinker.pass(err);
        }
    }

    /**
     * Slots 10, 11 and 12 share the type (Object, float)boolean but serve a(Collection), a(f_2)
     * and b(float[]) respectively, each linked and cached on its own.
     */
    private static boolean invokeContainsFromCollection(Object signature, float parameter) {
        CallSiteLinker result = CallSiteLinker.cells.get(10);
        if (result == null) {
            try {
                result = CallSiteLinker.keep(10,
                        CallSiteLinker.site(auto(),
                                MethodHandles.lookup(),
                                "",
                                methodType(boolean.class, Object.class, float.class),
                                ""
                        ),
                        null);
            } catch (LinkageError err) {
                result = CallSiteLinker.keep(10, null, err);
            }
        }
        try {
            return (boolean) ((CallSite) result.get()).getTarget().invokeExact((Object) signature, parameter);
        } catch (Throwable err) {
            throw CallSiteLinker.pass(err);
        }
    }

    /**
     * Slot 11, used by a(f_2) for each value of the other set.
     */
    private static boolean containsFromSet(Object signature, float parameter) {
        CallSiteLinker result = CallSiteLinker.cells.get(11);
        if (result == null) {
            try {
                result = CallSiteLinker.keep(11,
                        CallSiteLinker.site(auto(),
                                MethodHandles.lookup(),
                                "",
                                methodType(boolean.class, Object.class, float.class),
                                ""
                        ),
                        null);
            } catch (LinkageError err) {
                result = CallSiteLinker.keep(11, null, err);
            }
        }
        try {
            return (boolean) ((CallSite) result.get()).getTarget().invokeExact((Object) signature, parameter);
        } catch (Throwable err) {
            throw CallSiteLinker.pass(err);
        }
    }

    /**
     * Slot 12, used by b(float[]) for each array entry.
     */
    private static boolean containsFromArray(Object signature, float parameter) {
        CallSiteLinker result = CallSiteLinker.cells.get(12);
        if (result == null) {
            try {
                result = CallSiteLinker.keep(12,
                        CallSiteLinker.site(auto(),
                                MethodHandles.lookup(),
                                "",
                                methodType(boolean.class, Object.class, float.class),
                                ""
                        ),
                        null);
            } catch (LinkageError err) {
                result = CallSiteLinker.keep(12, null, err);
            }
        }
        try {
            return (boolean) ((CallSite) result.get()).getTarget().invokeExact((Object) signature, parameter);
        } catch (Throwable err) {
            throw CallSiteLinker.pass(err);
        }
    }

    /**
     * Slot 13, type (float)Float, used by c(Collection) to build the values passed to contains.
     */
    private static Float invokeBox(float signature) {
        CallSiteLinker result = CallSiteLinker.cells.get(13);
        if (result == null) {
            try {
                result = CallSiteLinker.keep(13,
                        CallSiteLinker.site(auto(),
                                MethodHandles.lookup(),
                                "",
                                methodType(Float.class, float.class),
                                ""
                        ),
                        null);
            } catch (LinkageError err) {
                result = CallSiteLinker.keep(13, null, err);
            }
        }
        try {
            return (Float) ((CallSite) result.get()).getTarget().invokeExact(signature);
        } catch (Throwable err) {
            throw CallSiteLinker.pass(err);
        }
    }

    /**
     * Slot 14, type (float[])void; the invokeExact call stands as a bare statement, since a void
     * site cannot be called in a position that expects a result.
     */
    private static void invokeSort(float[] signature) {
        CallSiteLinker result = CallSiteLinker.cells.get(14);
        if (result == null) {
            try {
                result = CallSiteLinker.keep(14,
                        CallSiteLinker.site(auto(),
                                MethodHandles.lookup(),
                                "",
                                methodType(void.class, float[].class),
                                ""
                        ),
                        null);
            } catch (LinkageError err) {
                result = CallSiteLinker.keep(14, null, err);
            }
        }
        try {
            ((CallSite) result.get()).getTarget().invokeExact(signature);
        } catch (Throwable err) {
            throw CallSiteLinker.pass(err);
        }
    }

    /**
     * Slot 15, type (float[], float)int; d(float[]) treats a negative result as absent.
     */
    private static int binarysearch(float[] signature, float parameter) {
        CallSiteLinker result = CallSiteLinker.cells.get(15);
        if (result == null) {
            try {
                result = CallSiteLinker.keep(15,
                        CallSiteLinker.site(auto(),
                                MethodHandles.lookup(),
                                "",
                                methodType(int.class, float[].class, float.class),
                                ""
                        ),
                        null);
            } catch (LinkageError err) {
                result = CallSiteLinker.keep(15, null, err);
            }
        }
        try {
            return (int) ((CallSite) result.get()).getTarget().invokeExact(signature, parameter);
        } catch (Throwable err) {
            throw CallSiteLinker.pass(err);
        }
    }

    /**
     * Slot 16, type (Object, int)void, given a slot index from d(float[]).
     */
    private static void invokeremoveAt(Object signature, int parameter) {
        CallSiteLinker result = CallSiteLinker.cells.get(16);
        if (result == null) {
            try {
                result = CallSiteLinker.keep(16,
                        CallSiteLinker.site(auto(),
                                MethodHandles.lookup(),
                                "",
                                methodType(void.class, Object.class, int.class),
                                ""
                        ),
                        null);
            } catch (LinkageError err) {
                result = CallSiteLinker.keep(16, null, err);
            }
        }
        try {
            ((CallSite) result.get()).getTarget().invokeExact((Object) signature, parameter);
        } catch (Throwable err) {
            throw CallSiteLinker.pass(err);
        }
    }

    /**
     * Slot 17, type (Object)float, the same as slot 9 but linked separately and used by
     * d(Collection).
     */
    private static float invokeUnbox(Object signature) {
        CallSiteLinker result = CallSiteLinker.cells.get(17);
        if (result == null) {
            try {
                result = CallSiteLinker.keep(17,
                        CallSiteLinker.site(auto(),
                                MethodHandles.lookup(),
                                "",
                                methodType(float.class, Object.class),
                                ""
                        ),
                        null);
            } catch (LinkageError err) {
                result = CallSiteLinker.keep(17, null, err);
            }
        }
        try {
            return (float) ((CallSite) result.get()).getTarget().invokeExact((Object) signature);
        } catch (Throwable err) {
            throw CallSiteLinker.pass(err);
        }
    }

    /**
     * Slot 18, type (Object)void, used by clear() and so also by d(f_2) when passed itself.
     */
    private static void invokeclear(Object signature) {
        CallSiteLinker result = CallSiteLinker.cells.get(18);
        if (result == null) {
            try {
                result = CallSiteLinker.keep(18,
                        CallSiteLinker.site(auto(),
                                MethodHandles.lookup(),
                                "",
                                methodType(void.class, Object.class),
                                ""
                        ),
                        null);
            } catch (LinkageError err) {
                result = CallSiteLinker.keep(18, null, err);
            }
        }
        try {
            ((CallSite) result.get()).getTarget().invokeExact((Object) signature);
        } catch (Throwable err) {
            throw CallSiteLinker.pass(err);
        }
    }

    /**
     * Slot 19, type (Object, Object)boolean; the procedure is cast to Object so the static type
     * matches exactly.
     */
    private static boolean invokeProcedure(Object signature, Object parameter) {
        CallSiteLinker result = CallSiteLinker.cells.get(19);
        if (result == null) {
            try {
                result = CallSiteLinker.keep(19,
                        CallSiteLinker.site(auto(),
                                MethodHandles.lookup(),
                                "",
                                methodType(boolean.class, Object.class, Object.class),
                                ""
                        ),
                        null);
            } catch (LinkageError err) {
                result = CallSiteLinker.keep(19, null, err);
            }
        }
        try {
            return (boolean) ((CallSite) result.get()).getTarget().invokeExact((Object) signature, (Object) parameter);
        } catch (Throwable err) {
            throw CallSiteLinker.pass(err);
        }
    }

    /**
     * Slot 20, type (float)int, called once per occupied slot in hashCode().
     */
    private static int hash(float signature) {
        CallSiteLinker result = CallSiteLinker.cells.get(20);
        if (result == null) {
            try {
                result = CallSiteLinker.keep(20,
                        CallSiteLinker.site(auto(),
                                MethodHandles.lookup(),
                                "",
                                methodType(int.class, float.class),
                                ""
                        ),
                        null);
            } catch (LinkageError err) {
                result = CallSiteLinker.keep(20, null, err);
            }
        }
        try {
            return (int) ((CallSite) result.get()).getTarget().invokeExact(signature);
        } catch (Throwable err) {
            throw CallSiteLinker.pass(err);
        }
    }

    /**
     * Slot 21, the same type as slot 19 but linked separately; toString() ignores its result.
     */
    private static boolean invokeforEach(Object signature, Object parameter) {
        CallSiteLinker result = CallSiteLinker.cells.get(21);
        if (result == null) {
            try {
                result = CallSiteLinker.keep(21,
                        CallSiteLinker.site(auto(),
                                MethodHandles.lookup(),
                                "",
                                methodType(boolean.class, Object.class, Object.class),
                                ""
                        ),
                        null);
            } catch (LinkageError err) {
                result = CallSiteLinker.keep(21, null, err);
            }
        }
        try {
            return (boolean) ((CallSite) result.get()).getTarget().invokeExact((Object) signature, (Object) parameter);
        } catch (Throwable err) {
            throw CallSiteLinker.pass(err);
        }
    }

    /**
     * Slot 22, type (Object, Object)StringBuilder, given buf and a second string in toString().
     */
    private static StringBuilder invokesuffix(Object signature, Object parameter) {
        CallSiteLinker result = CallSiteLinker.cells.get(22);
        if (result == null) {
            try {
                result = CallSiteLinker.keep(22,
                        CallSiteLinker.site(auto(),
                                MethodHandles.lookup(),
                                "",
                                methodType(StringBuilder.class, Object.class, Object.class),
                                ""
                        ),
                        null);
            } catch (LinkageError err) {
                result = CallSiteLinker.keep(22, null, err);
            }
        }
        try {
            return (StringBuilder) ((CallSite) result.get()).getTarget().invokeExact((Object) signature, (Object) parameter);
        } catch (Throwable err) {
            throw CallSiteLinker.pass(err);
        }
    }

    /**
     * Slot 23, type (Object)String, the last step of toString().
     */
    private static String invokeToString(Object signature) {
        CallSiteLinker result = CallSiteLinker.cells.get(23);
        if (result == null) {
            try {
                result = CallSiteLinker.keep(23,
                        CallSiteLinker.site(auto(),
                                MethodHandles.lookup(),
                                "",
                                methodType(String.class, Object.class),
                                ""
                        ),
                        null);
            } catch (LinkageError err) {
                result = CallSiteLinker.keep(23, null, err);
            }
        }
        try {
            return (String) ((CallSite) result.get()).getTarget().invokeExact((Object) signature);
        } catch (Throwable err) {
            throw CallSiteLinker.pass(err);
        }
    }

}
