/*
 * A read-only short-collection view over the keys of the `ac` instance held in `set`. It reads the
 * `s_2` key array and `d` slot array directly to remove elements, and passes every other query and
 * update to private static helpers. Each helper lazily links a `CallSite` through `bootstrap`,
 * caches it in a fixed cell of `CallSiteLinkage.cells`, and calls its target with `invokeExact`.
 * Changes made through this view, its iterator or `forEach` act on the shared `set`. Adding
 * elements always throws `UnsupportedOperationException`.
 */
package gnu.trove.f.a;

import gnu.trove.TShortCollection;
import gnu.trove.iterator.TShortIterator;
import gnu.trove.procedure.TShortProcedure;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Keeps no state of its own apart from `set`, so two views over the same `ac` see and change the
 * same elements.
 */
class ai implements TShortCollection {
    /**
     * Backing store; `s_2` holds keys and `d` holds one marker or entry per slot, and both are
     * indexed by the same slot number.
     */
    final ac set;

    ai(ac set) {
        this.set = set;
    }

    @Override
    public TShortIterator iterator() {
        // The iterator gets this view, so `iterator.remove()` in the `retainAll` overloads removes
        // from the shared `set`.
        return new ak(this);
    }

    @Override
    public short getNoEntryValue() {
        // Reports the backing set's `t` field as the value that stands for "no entry".
        return set.t;
    }

    @Override
    public int size() {
        return sizeOf(this.set);
    }

    @Override
    public boolean isEmpty() {
        // Uses its own linked call site (cell 2), separate from the one `size()` uses (cell 0),
        // though both share the same `(Object)int` type.
        return 0 == sizeCheck(this.set);
    }

    @Override
    public boolean contains(short k) {
        return containsShort(this.set, k);
    }

    @Override
    public short[] toArray() {
        // The linked target is typed to return `short[]`, so this cast never fails once linking
        // succeeds.
        return (short[]) toShortArray(this.set);
    }

    @Override
    public short[] toArray(short[] result) {
        return (short[]) toShortArrayInto(this.set, result);
    }

    @Override
    public boolean add(short entry) {
        // Every add path throws, so the view can shrink the set but never grow it.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(short entry) {
        // Both arrays are read once, so the loop walks the arrays that existed when the call
        // began.
        short[] keys = set.s_2;
        Object[] slots = set.d;
        int i = keys.length;
        // Scans from the highest slot down to 0; with an empty key array the loop body never runs
        // and the method returns false.
        while (i-- > 0) {
            // A slot counts as occupied only when its marker is neither `aa.p_2` nor `aa.e`; a
            // free or removed slot may still hold a stale key equal to `entry`, so the key check
            // alone is not enough.
            if (slots[i] != gnu.trove.c.a.aa.p_2 && slots[i] != gnu.trove.c.a.aa.e && entry == keys[i]) {
                // Stops at the first match, since at most one occupied slot is expected to hold a
                // given key.
                removeAt(this.set, i);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        // An empty collection falls through to `true`.
        for (Object o : collection) {
            if (o instanceof Short) {
                short element = unboxShort((Short) o);
                if (!containsBoxed(this.set, element)) {
                    return false;
                }
            } else {
                // Any element that is not a `Short` (including null) ends the check with `false`,
                // even if every `Short` element is present.
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean containsAll(TShortCollection collection) {
        // Stops at the first missing value, so the rest of the argument's iterator is never read.
        TShortIterator iterator = collection.iterator();
        while (iterator.hasNext()) {
            if (!containsFromSet(this.set, iterator.next())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean containsAll(short[] array) {
        // An empty array gives `true`; a null array throws `NullPointerException` from the
        // enhanced for loop.
        for (short value : array) {
            if (!containsElement(this.set, value)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends Short> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(TShortCollection c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(short[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        boolean modified = false;
        // Removal goes through this view's own iterator, so the set is changed while it is
        // traversed, without a second pass.
        TShortIterator iterator = iterator();
        while (iterator.hasNext()) {
            // Each short is boxed because a plain `Collection` can only be asked about objects; a
            // collection holding, say, `Integer` values will never match, so every element is
            // removed.
            if (!collection.contains(boxShort(iterator.next()))) {
                iterator.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean retainAll(TShortCollection collection) {
        // Retaining against itself changes nothing, so the scan is skipped.
        if (this == collection) {
            return false;
        }
        boolean modified = false;
        TShortIterator iterator = iterator();
        while (iterator.hasNext()) {
            if (!collection.contains(iterator.next())) {
                iterator.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean retainAll(short[] array) {
        boolean modified = false;
        // Runs the linked helper on the caller's own array before any lookup; whatever that helper
        // does to the array is visible to the caller after return.
        sortArray(array);
        short[] keys = this.set.s_2;
        Object[] slots = this.set.d;
        // Loops over the length of `d` but indexes `s_2` with the same `i`, relying on both arrays
        // having the same length.
        int i = slots.length;
        while (i-- > 0) {
            // Only occupied slots are tested; a negative result from the linked search is treated
            // as "not in array", so that slot is removed.
            if ((slots[i] != gnu.trove.c.a.aa.p_2) && (slots[i] != gnu.trove.c.a.aa.e) &&
                    (binarySearch(array, keys[i]) < 0)) {
                // Goes through a separate linked site (cell 14) from `remove`'s (cell 6), though
                // both share the `(Object,int)void` type.
                removeAtSlot(this.set, i);
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean modified = false;
        for (Object o : collection) {
            // Non-`Short` elements are skipped, not treated as errors; because of the
            // short-circuit `&&`, unboxing runs only for `Short` elements.
            if (o instanceof Short && remove(unboxElement((Short) o))) {
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean removeAll(TShortCollection collection) {
        // Removing every element of itself empties the view; this returns `true` even when the set
        // was already empty.
        if (this == collection) {
            clear();
            return true;
        }
        boolean modified = false;
        TShortIterator iterator = collection.iterator();
        while (iterator.hasNext()) {
            if (remove(iterator.next())) {
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean removeAll(short[] array) {
        boolean modified = false;
        // Walks the array from its end; duplicates in the array are harmless because a second
        // `remove` of the same value just returns false.
        int i = array.length;
        while (i-- > 0) {
            if (remove(array[i])) {
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public void clear() {
        clearSet(this.set);
    }

    @Override
    public boolean forEach(TShortProcedure procedure) {
        return forEachWith(this.set, procedure);
    }

    @Override
    public String toString() {
        // The text given to the builder at the start and the text appended after the elements both
        // come from `ab$n.R`.
        StringBuilder sb = new StringBuilder(ab$n.R(""));
        // The `aj` procedure gets this view and the builder, and is applied to each element by the
        // linked for-each call.
        forEachAppend(this.set, new aj(this, sb));
        appendText(sb, ab$n.R(""));
        return toStringOf(sb);
    }

    // Decodes the call-site descriptor in x with the key and links the method it names
    private static Object bootstrap(MethodHandles.Lookup lookup, String key, MethodType type, String x) {
        int type2 = 0;
        Object ret = null;
        int state = 0;
        Exception exception = null;

        // Runs at most once: `state` is set to 2 before any work, so a caught exception's
        // `continue` re-tests the condition and leaves the loop.
        while (state == 0) {
            MethodHandle mh;
            try {
                // Set first so that both success (which returns) and failure (which exits the
                // loop) leave no path for a second pass.
                state = 2;
                int v0, v1, s, v2, v3;
                v0 = v1 = s = v2 = v3 = 0;
                int[] k = new int[4];
                char[] c = key.toCharArray();
                // The first eight chars of `key` become four 32-bit words, low char in the low
                // half; for example chars 0 and 1 form `k[0]`. A key shorter than eight chars
                // throws `ArrayIndexOutOfBoundsException`, which is caught below.
                k[0] = c[1] << 16 | c[0];
                k[1] = c[3] << 16 | c[2];
                k[2] = c[5] << 16 | c[4];
                k[3] = c[7] << 16 | c[6];
                c = x.toCharArray();
                int n = c.length;
                for (int i = 0; i < n; i++) {
                    // At the start of each block of eight chars (i = 0, 8, 16, …), 48 more mixing
                    // rounds move `v0`..`v3` forward; the state carries over from one block to the
                    // next instead of being reset.
                    if (i % 8 == 0) {
                        for (int l = 0; l <= 47; l++) {
                            s = l % 4;
                            v0 += (v1 + (v1 << 6 ^ v1 >> 8) + (k[s] + l));
                            v1 += (v0 + (v0 << 6 ^ v0 >> 8) + (k[s] + l));
                            v2 += (v3 + (v3 << 6 ^ v3 >> 8) + (k[s] + l));
                            v3 += (v2 + (v2 << 6 ^ v2 >> 8) + (k[s] + l));
                        }
                    }
                    // Each position in a block XORs its char with one state word: positions 0 and
                    // 4 use the high half of `v1`, 1 and 5 the low bits of `v0`, 2 and 6 the high
                    // half of `v3`, and 3 and 7 the low bits of `v2`.
                    switch (i % 8) {
                        case 0:
                            c[i] = (char) ((v1 >> 16) ^ c[i]);
                            break;
                        case 1:
                            c[i] = (char) (v0 ^ c[i]);
                            break;
                        case 2:
                            c[i] = (char) ((v3 >> 16) ^ c[i]);
                            break;
                        case 3:
                            c[i] = (char) (v2 ^ c[i]);
                            break;
                        case 4:
                            c[i] = (char) ((v1 >> 16) ^ c[i]);
                            break;
                        case 5:
                            c[i] = (char) (v0 ^ c[i]);
                            break;
                        case 6:
                            c[i] = (char) ((v3 >> 16) ^ c[i]);
                            break;
                        case 7:
                            c[i] = (char) (v2 ^ c[i]);
                            break;
                    }
                }
                // The decoded chars are read as: c[0] is a selector, c[1] is the class-name length
                // n, the class name is c[2..n+1], c[n+2] is the method-name length m, the method
                // name follows from n+3, and the rest is the descriptor. For example n=3 and m=4
                // put the name at 6..9 and the descriptor start at 3+4+3=10.
                String find = new String(c, 2, c[1]);
                // One selector char picks a static lookup; any other value falls to the `default`
                // virtual lookup.
                switch (c[0]) {
                    default:
                        // The descriptor is resolved with this class's loader, so types in it must
                        // be visible from there.
                        mh = lookup.findVirtual(Class.forName(find), new String(c, c[1] + 3,
                                c[c[1] + 2]), MethodType.fromMethodDescriptorString(new String(c,
                                c[1] + c[c[1] + 2] + 3, c.length - (c[1] + c[c[1] + 2] + 3)), ai.class.getClassLoader()));
                        break;
                    // Same layout as the virtual case, but resolved with `findStatic`.
                    case '¸':
                        mh = lookup.findStatic(Class.forName(find), new String(c, c[1] + 3,
                                c[c[1] + 2]), MethodType.fromMethodDescriptorString(new String(c,
                                c[1] + c[c[1] + 2] + 3, c.length - (c[1] + c[c[1] + 2] + 3)), ai.class.getClassLoader()));
                        break;
                }
                // Adapts the found handle to the call-site type, so each helper's `invokeExact`
                // matches exactly; a type that cannot be adapted throws and ends up as the error
                // below.
                mh = mh.asType(type);
            } catch (Exception e) {
                exception = e;
                continue;
            }
            return new ConstantCallSite(mh);
        }
        Exception cause = exception;

        // Every failure path, whether a bad key, unknown class or method, or a type mismatch, ends
        // here.
        throw new BootstrapMethodError();
    }

    private static int sizeOf(Object set) {
        // Cell 0 is read without locking; if two threads link at once, `keep` stores only the
        // first result and both use it.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                // Builds the call site through `CallSiteLinkage.site`, which also checks that the
                // target's type is `(Object)int`.
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        sizeType(), ""), null);
            } catch (LinkageError linkageError) {
                // A linking failure is cached as well, so later calls rethrow the same error
                // instead of linking again.
                linkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // `get()` rethrows a cached `LinkageError`; otherwise the exact `(Object)int`
            // signature must match the target type that `site` checked.
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(set);
        } catch (Throwable t) {
            // Rethrows any `Throwable` from the target unchanged, including checked ones, without
            // wrapping it.
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Caches the handle to this class's bootstrap method in cell 1, shared by every helper
        // that links a call site.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                // A missing or inaccessible method becomes a `LinkageError` through `failure`, so
                // it can be cached like the other errors.
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ai.class, "",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // Matches the bootstrap's parameter list: lookup, name, call-site type and an extra
        // string.
        return MethodType.methodType(Object.class,
                new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }

    private static MethodType sizeType() {
        // Shared by `sizeOf` and `sizeCheck`: one `Object` argument and an `int` result.
        return MethodType.methodType(int.class, Object.class);
    }

    private static int sizeCheck(Object set) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        sizeType(), ""), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(set);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static boolean containsShort(Object set, short value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        containsType(), ""), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            // The `short` argument is passed without boxing because `containsType` declares
            // `short` exactly.
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(set, value);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType containsType() {
        return MethodType.methodType(boolean.class, Object.class, short.class);
    }

    private static short[] toShortArray(Object set) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        toShortArrayType(), ""), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (short[]) ((CallSite) linkage.get()).getTarget().invokeExact(set);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType toShortArrayType() {
        return MethodType.methodType(short[].class, Object.class);
    }

    private static short[] toShortArrayInto(Object set, short[] result) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        toShortArrayIntoType(), ""), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            // The caller's array is passed straight to the target; whether the returned array is
            // that same array depends on the target.
            return (short[]) ((CallSite) linkage.get()).getTarget().invokeExact(set, result);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType toShortArrayIntoType() {
        return MethodType.methodType(short[].class, Object.class, short[].class);
    }

    private static void removeAt(Object set, int index) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        removeAtType(), ""), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(6, null, linkageError);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(set, index);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType removeAtType() {
        return MethodType.methodType(void.class, Object.class, int.class);
    }

    private static short unboxShort(Object value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        unboxType(), ""), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(7, null, linkageError);
            }
        }
        try {
            // Result type `short` with an `Object` parameter, matching `unboxType`; a null
            // argument is passed as-is to the target.
            return (short) ((CallSite) linkage.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType unboxType() {
        return MethodType.methodType(short.class, Object.class);
    }

    private static boolean containsBoxed(Object set, short value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        containsType(), ""), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(8, null, linkageError);
            }
        }
        try {
            // Cells 3, 8, 9 and 10 all use `containsType`, but each links its own site, so each
            // can resolve to a different target.
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(set, value);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static boolean containsFromSet(Object set, short value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        containsType(), ""), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(9, null, linkageError);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(set, value);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static boolean containsElement(Object set, short element) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        containsType(), ""), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(10, null, linkageError);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(set, element);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static Short boxShort(short value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        boxType(), ""), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(11, null, linkageError);
            }
        }
        try {
            // Cell 11; used by `retainAll(Collection)` to box each element before asking the other
            // collection.
            return (Short) ((CallSite) linkage.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType boxType() {
        return MethodType.methodType(Short.class, short.class);
    }

    /**
     * Returns nothing, so any effect shows only as a change to `array` or elsewhere.
     */
    private static void sortArray(short[] array) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        sortArrayType(), ""), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(12, null, linkageError);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(array);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType sortArrayType() {
        return MethodType.methodType(void.class, short[].class);
    }

    private static int binarySearch(short[] array, short key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        binarySearchType(), ""), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(13, null, linkageError);
            }
        }
        try {
            // The caller treats a negative result as "absent", so the target must follow that
            // convention.
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(array, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType binarySearchType() {
        return MethodType.methodType(int.class, short[].class, short.class);
    }

    private static void removeAtSlot(Object set, int index) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        removeAtType(), ""), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(14, null, linkageError);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(set, index);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 15 has the same type as cell 7 but is linked on its own; it is used only by
     * `removeAll(Collection)`.
     */
    private static short unboxElement(Object element) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        unboxType(), ""), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(15, null, linkageError);
            }
        }
        try {
            return (short) ((CallSite) linkage.get()).getTarget().invokeExact(element);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 16; the `(Object)void` target receives the backing set.
     */
    private static void clearSet(Object set) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        clearType(), ""), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(16, null, linkageError);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(set);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType clearType() {
        return MethodType.methodType(void.class, Object.class);
    }

    /**
     * The procedure is passed as `Object` to match `forEachType`; the boolean result is returned
     * as-is from `forEach`.
     */
    private static boolean forEachWith(Object set, Object procedure) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        forEachType(), ""), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(17, null, linkageError);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(set, procedure);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType forEachType() {
        return MethodType.methodType(boolean.class, Object.class, Object.class);
    }

    /**
     * Cell 18, used only by `toString`, whose result ignores the returned boolean.
     */
    private static boolean forEachAppend(Object set, Object procedure) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        forEachType(), ""), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(18, null, linkageError);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(set, procedure);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Takes and returns a builder typed as `Object` and `StringBuilder`; `toString` ignores the
     * return value and keeps using its own `sb`.
     */
    private static StringBuilder appendText(Object sb, Object text) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(19);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        appendType(), ""), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(19, null, linkageError);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(sb, text);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType appendType() {
        return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
    }

    /**
     * Last of the 21 cells (0 to 20); the array size in `cells` must grow if a helper with a new
     * index is added.
     */
    private static String toStringOf(Object sb) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(20);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        toStringType(), ""), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(20, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(sb);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType toStringType() {
        return MethodType.methodType(String.class, Object.class);
    }

    /**
     * Holds either a linked value or the `LinkageError` from linking it, one per call site, set
     * once per cell.
     */
    private static final class CallSiteLinkage {
        /**
         * 21 cells, indexed 0 to 20 by the helpers; empty cells are null until first use.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(21);
        /**
         * A `CallSite` for most cells; a `MethodHandle` for cell 1.
         */
        final Object value;
        /**
         * When not null, `get()` throws it and `value` is ignored.
         */
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first thread to store in a cell wins; a losing thread discards its own result and
         * uses the stored one, so all callers see one outcome per cell.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Throws the same error object on every call for a cell that failed to link.
         */
        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * Calls the bootstrap with the four arguments and accepts only a `CallSite` whose target
         * type equals the requested type.
         */
        static Object site(MethodHandle bootstrap, Object caller, String name, MethodType type,
                           String key) {
            try {
                Object newValue = bootstrap.invokeWithArguments(caller, name, type, key);
                // A bootstrap that returns a non-`CallSite` is rejected here; the
                // `ClassCastException` is then wrapped as a `BootstrapMethodError` by the catch
                // below.
                if (!(newValue instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)newValue).getTarget().type().equals(type)) {
                    throw new WrongMethodTypeException();
                } else {
                    return newValue;
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Variant for a constant value: it checks that the bootstrap takes a `Lookup` first and at
         * least two parameters, then casts the result to `type` through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object caller, String name, Class<?> type,
                               String key) {
            try {
                // A bootstrap with fewer than two parameters, or one that does not start with
                // `Lookup`, is rejected before it is invoked.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type()
                        .parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                Object newValue = bootstrap.invokeWithArguments(caller, name, type, key);
                // The identity handle's `invoke` converts `newValue` to `type`, so a wrong type
                // fails with an exception that becomes a `BootstrapMethodError`.
                return MethodHandles.identity(type).invoke(newValue);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Converts a reflective lookup failure into the matching `LinkageError` subtype so it can
         * be cached in a cell.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            // A `LinkageError` cause is returned as-is, without wrapping.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            // Starts from the general error type; the checks below replace it with a more specific
            // one, and the last matching check wins.
            LinkageError t = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                t = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                t = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                t = new NoSuchFieldError(e.getMessage());
            }
            // Keeps the root cause: the exception's own cause if it has one, otherwise the
            // exception itself.
            t.initCause(e.getCause() == null ? e : e.getCause());
            return t;
        }

        /**
         * Declared to return `RuntimeException` so callers can write `throw pass(t)`; it never
         * returns, because the unchecked cast lets any `Throwable` escape without being declared.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }
}
