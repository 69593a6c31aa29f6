/*
 * Presents the long values of a TObjectLongHashMap as a TLongCollection view that reads and
 * removes through the map itself and refuses any insertion. Removal and retainAll(long[]) scan the
 * map's parallel _values and _set arrays directly, and treat a slot as live unless its state is
 * FREE or REMOVED. Many other operations go through private static helpers. Each helper links a
 * call site once through bootstrap, caches it in its own fixed CallSiteLinker cell, and then calls
 * it with invokeExact. Because invokeExact needs exact types, each helper's argument types and
 * result cast must match the MethodType that its companion factory builds.
 */
package gnu.trove.map.hash;

import gnu.trove.TLongCollection;
import gnu.trove.impl.hash.TObjectHash;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

class LongSetView implements TLongCollection {
    /**
     * The map being viewed. The view keeps no copy, so every read and removal acts on this map's
     * current arrays, and changes made through either side show in the other.
     */
    final TObjectLongHashMap source;

    LongSetView(TObjectLongHashMap source) {
        this.source = source;
    }

    @Override
    public gnu.trove.iterator.TLongIterator iterator() {
        // The iterator gets the view itself rather than the map. retainAll relies on that
        // iterator's remove to delete entries while it walks them.
        return new LongSetViewIterator(this);
    }

    @Override
    public long getNoEntryValue() {
        // Read straight from the map's field, so the view reports the same sentinel that the map
        // uses.
        return source.no_entry_value;
    }

    @Override
    public int size() {
        return sizeOf(source);
    }

    @Override
    public boolean isEmpty() {
        // The linked target returns an int, built with the same int-returning type as size. The
        // view reports empty exactly when that int is zero.
        return 0 == isEmptyOf(source);
    }

    @Override
    public boolean contains(long entry) {
        return containsOf(source, entry);
    }

    @Override
    public long[] toArray() {
        return (long[]) toLongArrayOf(source);
    }

    @Override
    public long[] toArray(long[] dest) {
        return (long[]) toArrayOf(source, dest);
    }

    @Override
    public boolean add(long entry) {
        // Every add variant throws, so this view can only keep the map the same size or make it
        // smaller.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(long entry) {
        // The two arrays are parallel: set[i] holds a value and states[i] tells whether slot i is
        // live.
        long[] set = source._values;
        Object[] states = source._set;

        // The scan runs from the highest index down and stops at the first match. Map values can
        // repeat, so one call removes only one entry. With live values [7, 3, 7], remove(7)
        // removes index 2, and a second call removes index 0.
        for (int i = set.length; i-- > 0; ) {
            // A slot whose state is FREE or REMOVED may still hold an old number in set[i], so the
            // state check must come before the value is compared.
            if (states[i] != TObjectHash.FREE && states[i] != TObjectHash.REMOVED &&
                    entry == set[i]) {
                // Removal goes through the map by slot index. The method returns at once
                // afterwards, so it never reads the arrays again after they may have changed.
                removeAt(source, i);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        // An empty collection gives true. The first element that is missing or is not a Long gives
        // false.
        for (Object element : collection) {
            if (element instanceof Long) {
                long ele = unboxLong(element);
                if (!containsObject(source, ele)) {
                    return false;
                }
            } else {
                // A non-Long element can never equal a long value, so it counts as missing rather
                // than being skipped.
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean containsAll(TLongCollection collection) {
        gnu.trove.iterator.TLongIterator iter = collection.iterator();
        while (iter.hasNext()) {
            if (!containsElement(source, iter.next())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean containsAll(long[] array) {
        // Each element is looked up on its own, so duplicates in the array are each checked and an
        // empty array gives true.
        for (long element : array) {
            if (!containsItem(source, element)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean addAll(TLongCollection map) {
        // Refused for the same reason as add: this view offers no way to insert a value.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(Collection<? extends Long> map) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(long[] m2) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        boolean modified = false;
        // The walk uses the view's own iterator so that removals happen through iter.remove and
        // the walk stays in step with the map.
        gnu.trove.iterator.TLongIterator iter = iterator();
        while (iter.hasNext()) {
            // Each value is boxed to Long before the lookup, because a Collection<?> compares
            // objects and would not match a bare long.
            if (!collection.contains(boxLong(iter.next()))) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean retainAll(TLongCollection collection) {
        // Retaining against itself keeps every element, so this returns false without walking. It
        // also avoids querying a collection while removing from it.
        if (this == collection) {
            return false;
        }
        boolean modified = false;
        gnu.trove.iterator.TLongIterator iter = iterator();
        while (iter.hasNext()) {
            if (!collection.contains(iter.next())) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean retainAll(long[] array) {
        boolean changed = false;
        // The caller's array itself is passed here, not a copy, before the scan begins.
        sortArray(array);
        long[] set = source._values;
        Object[] states = source._set;

        // The scan runs backward over every slot, like remove, but it does not stop. Each live
        // slot whose value is absent from the array is removed.
        for (int i = states.length; i-- > 0; ) {
            if (states[i] != TObjectHash.FREE && states[i] != TObjectHash.REMOVED &&
                    binarySearch(array, set[i]) < 0) {
                // Removal happens by slot index while the scan goes on. Index i is never visited
                // again, so the loop carries on downward.
                removeIndex(source, i);
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean modified = false;
        for (Object element : collection) {
            // Elements that are not Long are skipped quietly. Only Long elements can cause a
            // removal.
            if (element instanceof Long) {
                long c = unboxElement(element);
                if (remove(c)) {
                    modified = true;
                }
            }
        }
        return modified;
    }

    @Override
    public boolean removeAll(TLongCollection m2) {
        // Removing itself empties the view, so clear is used and true is returned even when the
        // view was already empty.
        if (this == m2) {
            clear();
            return true;
        } else {
            boolean modified = false;
            gnu.trove.iterator.TLongIterator iter = m2.iterator();
            while (iter.hasNext()) {
                if (remove(iter.next())) {
                    modified = true;
                }
            }
            return modified;
        }
    }

    @Override
    public boolean removeAll(long[] array) {
        boolean changed = false;
        // Each array element calls remove once. An element repeated twice can therefore remove two
        // entries with that value when the map holds two.
        for (int i = array.length; i-- > 0; ) {
            if (remove(array[i])) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void clear() {
        // Clears through the map, so the map and the view both end up empty.
        clearStorage(source);
    }

    @Override
    public boolean forEach(gnu.trove.procedure.TLongProcedure procedure) {
        // The procedure goes through the helper as an Object, and the helper passes back the
        // linked target's boolean result.
        return forEachProcedure(source, procedure);
    }

    @Override
    public String toString() {
        // StringTable.decode supplies the opening and closing text around the joined values.
        StringBuilder buf = new StringBuilder(StringTable.decode(""));
        // LongJoiner gets this view and the buffer, and it is handed to the linked for-each target
        // as the callback that adds each value to buf.
        forEachAppender(source, new LongJoiner(this, buf));
        appendText(buf, StringTable.decode(""));
        return builderToString(buf);
    }

    // Decodes the owner class, member name and descriptor packed into info and binds a constant call site to it
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type, String info) {
        // The handle is found by reflective lookup in caller and then adapted to the call site's
        // type.
        MethodHandle target;
        Exception failure = null;
        int step = 0;
        // The loop runs at most once: step is set to 2 before any work, so after a caught
        // exception the continue ends the loop and the BootstrapMethodError below is thrown.
        while (step == 0) {
            try {
                step = 2;
                int a = 0, b = 0, c = 0, d = 0;
                int[] sum = new int[4];
                char[] ctx = name.toCharArray();
                // The first eight characters of name become four 32-bit key words, two characters
                // each with the higher-indexed one in the top half. A name shorter than eight
                // characters throws here and ends in the BootstrapMethodError.
                sum[0] = (ctx[1] << 16) | ctx[0];
                sum[1] = (ctx[3] << 16) | ctx[2];
                sum[2] = (ctx[5] << 16) | ctx[4];
                sum[3] = (ctx[7] << 16) | ctx[6];
                char[] buf = info.toCharArray();
                // Each character of info is XORed with 16 bits of the key stream, and the result
                // is read as a header plus three strings.
                for (int i = 0, n = buf.length; i < n; i++) {
                    // the key stream is stirred again before every block of eight characters
                    if (i % 8 == 0) {
                        // Forty-eight rounds stir the two pairs (a, b) and (c, d). Each round adds
                        // a shifted and XORed copy of its partner plus a key word chosen by round
                        // % 4, plus the round number.
                        for (int round = 0; round <= 47; round++) {
                            b += a + ((a << 6) ^ (a >> 8)) + (sum[round % 4] + round);
                            a += b + ((b << 6) ^ (b >> 8)) + (sum[round % 4] + round);
                            d += c + ((c << 6) ^ (c >> 8)) + (sum[round % 4] + round);
                            c += d + ((d << 6) ^ (d >> 8)) + (sum[round % 4] + round);
                        }
                    }
                    // Compound XOR on a char keeps only the low 16 bits. Cases 0, 2, 4 and 6
                    // therefore use the upper halves of a and c by shifting them down 16, and the
                    // odd cases use the lower halves of b and d.
                    switch (i % 8) {
                        case 0:
                            buf[i] ^= a >> 16;
                            break;
                        case 1:
                            buf[i] ^= b;
                            break;
                        case 2:
                            buf[i] ^= c >> 16;
                            break;
                        case 3:
                            buf[i] ^= d;
                            break;
                        case 4:
                            buf[i] ^= a >> 16;
                            break;
                        case 5:
                            buf[i] ^= b;
                            break;
                        case 6:
                            buf[i] ^= c >> 16;
                            break;
                        case 7:
                            buf[i] ^= d;
                            break;
                        default:
                    }
                }
                // After decoding, buf[1] is the length of the class name that starts at index 2.
                // With buf[1] = 5, the name is characters 2 to 6 and the member-name length sits
                // at index 7.
                Class cons = Class.forName(new String(buf, 2, buf[1]));
                // The first decoded character chooses the kind of lookup: one value gives a static
                // method, and anything else gives a virtual one.
                switch (buf[0]) {
                    case '\u00b8':
                        // The member name starts at buf[1] + 3 with length buf[buf[1] + 2], and
                        // the descriptor takes the rest of buf. With buf[1] = 5 and a name length
                        // of 3, the descriptor starts at index 11. It is resolved with this
                        // class's loader.
                        target = caller.findStatic(cons, new String(buf, buf[1] + 3, buf[buf[1] + 2]), MethodType.fromMethodDescriptorString(new String(buf, buf[1] + buf[buf[1] + 2] + 3, buf.length - (buf[1] + buf[buf[1] + 2] + 3)), LongSetView.class.getClassLoader()));
                        break;
                    default:
                        // Same layout as the static branch. A virtual handle takes the receiver as
                        // its first parameter, which is why the helpers pass source as Object
                        // first.
                        target = caller.findVirtual(cons, new String(buf, buf[1] + 3, buf[buf[1] + 2]), MethodType.fromMethodDescriptorString(new String(buf, buf[1] + buf[buf[1] + 2] + 3, buf.length - (buf[1] + buf[buf[1] + 2] + 3)), LongSetView.class.getClassLoader()));
                        break;
                }
                // asType converts the found handle to the exact type the call site asks for.
                // Without it, site's check against args[2] and the helpers' invokeExact would
                // fail.
                target = target.asType(type);
            } catch (Exception e) {
                failure = e;
                continue;
            }
            // A ConstantCallSite fixes the target, so each cell links exactly one method for the
            // life of the class.
            return new ConstantCallSite(target);
        }
        throw new BootstrapMethodError();
    }

    private static int sizeOf(Object source) {
        // Cell 0 belongs to this helper alone. Later calls reuse whatever the first call stored
        // there, including a stored error.
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) try {
            // Arguments follow bootstrap's order (lookup, name, type, info), so args[2] is the
            // MethodType that site checks the linked target against.
            linker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", sizeType(), ""), null);
        } catch (LinkageError failure) {
            // A linking failure is stored in the cell, so every later call rethrows the same
            // LinkageError instead of linking again. BootstrapMethodError from site is a
            // LinkageError and is caught here.
            linker = CallSiteLinker.keep(0, null, failure);
        }
        try {
            // invokeExact needs the static types to match sizeType exactly: one Object argument
            // and an int result, which is why the cast is to int.
            return ((int) ((CallSite) linker.get()).getTarget().invokeExact(source));
        } catch (Throwable cerr) {
            // pass rethrows the throwable unchanged, whether it is the cached error from get or
            // anything the target throws.
            throw CallSiteLinker.pass(cerr);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 memoizes the handle to bootstrap itself, so the reflective lookup happens at most
        // once for all twenty helper cells.
        CallSiteLinker memo = CallSiteLinker.cells.get(1);
        if (memo == null) try {
            // The lookup is for a static method of this class with exactly bootstrap's parameter
            // list, built by bootstrapType.
            memo = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(LongSetView.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException failure) {
            // Reflective exceptions are checked, so they are turned into a LinkageError first.
            // That lets them be cached and thrown from get like any other linking failure.
            memo = CallSiteLinker.keep(1, null, CallSiteLinker.failure(failure));
        } catch (LinkageError failure) {
            memo = CallSiteLinker.keep(1, null, failure);
        }
        return (MethodHandle) memo.get();
    }

    private static MethodType bootstrapType() {
        // Must list bootstrap's parameters in order: lookup, name, MethodType, info, with an
        // Object result.
        Class[] stackItems = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, stackItems);
    }

    private static MethodType sizeType() {
        // Shared by size and isEmpty: one Object argument and an int result.
        Class[] stackItems = new Class[]{Object.class};
        return MethodType.methodType(Integer.TYPE, stackItems);
    }

    private static int isEmptyOf(Object source) {
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null) try {
            // Cell 2 is separate from cell 0 even though the type is the same, so each helper
            // links its own site.
            linker = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", sizeType(), ""), null);
        } catch (LinkageError failure) {
            linker = CallSiteLinker.keep(2, null, failure);
        }
        try {
            return ((int) ((CallSite) linker.get()).getTarget().invokeExact(source));
        } catch (Throwable cerr) {
            throw CallSiteLinker.pass(cerr);
        }
    }

    private static boolean containsOf(Object source, long type) {
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if (linker == null) try {
            // Cell 3 holds the site that contains uses, taking the map and the long being looked
            // for.
            linker = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", containsType(), ""), null);
        } catch (LinkageError failure) {
            linker = CallSiteLinker.keep(3, null, failure);
        }
        try {
            return ((boolean) ((CallSite) linker.get()).getTarget().invokeExact(source, type));
        } catch (Throwable cerr) {
            throw CallSiteLinker.pass(cerr);
        }
    }

    private static MethodType containsType() {
        // Used by four helpers (cells 3, 8, 9 and 10), each with its own site, that take an Object
        // and a long and return a boolean.
        Class[] stackItems = new Class[]{Object.class, Long.TYPE};
        return MethodType.methodType(Boolean.TYPE, stackItems);
    }

    private static long[] toLongArrayOf(Object source) {
        CallSiteLinker linker = CallSiteLinker.cells.get(4);
        if (linker == null) try {
            // Cell 4 links the no-argument toArray site, typed to return long[].
            linker = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", toLongArrayType(), ""), null);
        } catch (LinkageError failure) {
            linker = CallSiteLinker.keep(4, null, failure);
        }
        try {
            return ((long[]) ((CallSite) linker.get()).getTarget().invokeExact(source));
        } catch (Throwable cerr) {
            throw CallSiteLinker.pass(cerr);
        }
    }

    private static MethodType toLongArrayType() {
        Class[] stackItems = new Class[]{Object.class};
        return MethodType.methodType(long[].class, stackItems);
    }

    private static long[] toArrayOf(Object source, long[] type) {
        CallSiteLinker linker = CallSiteLinker.cells.get(5);
        if (linker == null) try {
            // Cell 5 takes the caller's destination array as a second argument and returns a
            // long[], which toArray(long[]) then returns.
            linker = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", toArrayType(), ""), null);
        } catch (LinkageError failure) {
            linker = CallSiteLinker.keep(5, null, failure);
        }
        try {
            return ((long[]) ((CallSite) linker.get()).getTarget().invokeExact(source, type));
        } catch (Throwable cerr) {
            throw CallSiteLinker.pass(cerr);
        }
    }

    private static MethodType toArrayType() {
        Class[] stackItems = new Class[]{Object.class, long[].class};
        return MethodType.methodType(long[].class, stackItems);
    }

    private static void removeAt(Object source, int type) {
        CallSiteLinker linker = CallSiteLinker.cells.get(6);
        if (linker == null) try {
            // Cell 6 is used by remove. It passes the slot index as an int and expects no result.
            linker = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", removeAtType(), ""), null);
        } catch (LinkageError failure) {
            linker = CallSiteLinker.keep(6, null, failure);
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(source, type);
        } catch (Throwable cerr) {
            throw CallSiteLinker.pass(cerr);
        }
    }

    private static MethodType removeAtType() {
        Class[] stackItems = new Class[]{Object.class, Integer.TYPE};
        // Void.TYPE as the return type means invokeExact is called as a statement, with no cast.
        return MethodType.methodType(Void.TYPE, stackItems);
    }

    private static long unboxLong(Object source) {
        CallSiteLinker linker = CallSiteLinker.cells.get(7);
        if (linker == null) try {
            // Cell 7 is used by containsAll(Collection) only after the instanceof Long check has
            // passed.
            linker = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", unboxType(), ""), null);
        } catch (LinkageError failure) {
            linker = CallSiteLinker.keep(7, null, failure);
        }
        try {
            return ((long) ((CallSite) linker.get()).getTarget().invokeExact(source));
        } catch (Throwable cerr) {
            throw CallSiteLinker.pass(cerr);
        }
    }

    private static MethodType unboxType() {
        Class[] stackItems = new Class[]{Object.class};
        return MethodType.methodType(Long.TYPE, stackItems);
    }

    private static boolean containsObject(Object source, long type) {
        CallSiteLinker linker = CallSiteLinker.cells.get(8);
        if (linker == null) try {
            // Cell 8 is the lookup for containsAll(Collection), kept apart from contains in cell
            // 3.
            linker = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", containsType(), ""), null);
        } catch (LinkageError failure) {
            linker = CallSiteLinker.keep(8, null, failure);
        }
        try {
            return ((boolean) ((CallSite) linker.get()).getTarget().invokeExact(source, type));
        } catch (Throwable cerr) {
            throw CallSiteLinker.pass(cerr);
        }
    }

    private static boolean containsElement(Object source, long type) {
        CallSiteLinker linker = CallSiteLinker.cells.get(9);
        if (linker == null) try {
            // Cell 9 serves containsAll(TLongCollection), with one call for each value its
            // iterator yields.
            linker = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", containsType(), ""), null);
        } catch (LinkageError failure) {
            linker = CallSiteLinker.keep(9, null, failure);
        }
        try {
            return ((boolean) ((CallSite) linker.get()).getTarget().invokeExact(source, type));
        } catch (Throwable cerr) {
            throw CallSiteLinker.pass(cerr);
        }
    }

    private static boolean containsItem(Object source, long type) {
        CallSiteLinker linker = CallSiteLinker.cells.get(10);
        if (linker == null) try {
            // Cell 10 serves containsAll(long[]).
            linker = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", containsType(), ""), null);
        } catch (LinkageError failure) {
            linker = CallSiteLinker.keep(10, null, failure);
        }
        try {
            return ((boolean) ((CallSite) linker.get()).getTarget().invokeExact(source, type));
        } catch (Throwable cerr) {
            throw CallSiteLinker.pass(cerr);
        }
    }

    private static Long boxLong(long type) {
        CallSiteLinker linker = CallSiteLinker.cells.get(11);
        if (linker == null) try {
            // Cell 11 turns a long into the Long that retainAll(Collection) passes to
            // Collection.contains.
            linker = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", boxType(), ""), null);
        } catch (LinkageError failure) {
            linker = CallSiteLinker.keep(11, null, failure);
        }
        try {
            return ((Long) ((CallSite) linker.get()).getTarget().invokeExact(type));
        } catch (Throwable cerr) {
            throw CallSiteLinker.pass(cerr);
        }
    }

    private static MethodType boxType() {
        Class[] stackItems = new Class[]{Long.TYPE};
        return MethodType.methodType(Long.class, stackItems);
    }

    private static void sortArray(long[] type) {
        CallSiteLinker linker = CallSiteLinker.cells.get(12);
        if (linker == null) try {
            // Cell 12 receives the caller's array in retainAll(long[]), and nothing is returned.
            linker = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", sortType(), ""), null);
        } catch (LinkageError failure) {
            linker = CallSiteLinker.keep(12, null, failure);
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(type);
        } catch (Throwable cerr) {
            throw CallSiteLinker.pass(cerr);
        }
    }

    private static MethodType sortType() {
        Class[] stackItems = new Class[]{long[].class};
        return MethodType.methodType(Void.TYPE, stackItems);
    }

    private static int binarySearch(long[] source, long type) {
        CallSiteLinker linker = CallSiteLinker.cells.get(13);
        if (linker == null) try {
            // Cell 13 searches the array that cell 12 was given, and its int result is tested only
            // for sign.
            linker = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", binarySearchType(), ""), null);
        } catch (LinkageError failure) {
            linker = CallSiteLinker.keep(13, null, failure);
        }
        try {
            return ((int) ((CallSite) linker.get()).getTarget().invokeExact(source, type));
        } catch (Throwable cerr) {
            throw CallSiteLinker.pass(cerr);
        }
    }

    private static MethodType binarySearchType() {
        Class[] stackItems = new Class[]{long[].class, Long.TYPE};
        return MethodType.methodType(Integer.TYPE, stackItems);
    }

    private static void removeIndex(Object source, int type) {
        CallSiteLinker linker = CallSiteLinker.cells.get(14);
        if (linker == null) try {
            // Cell 14 has the same type as cell 6 but a separate site, and it is used by
            // retainAll(long[]).
            linker = CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", removeAtType(), ""), null);
        } catch (LinkageError failure) {
            linker = CallSiteLinker.keep(14, null, failure);
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(source, type);
        } catch (Throwable cerr) {
            throw CallSiteLinker.pass(cerr);
        }
    }

    private static long unboxElement(Object source) {
        CallSiteLinker linker = CallSiteLinker.cells.get(15);
        if (linker == null) try {
            // Cell 15 serves removeAll(Collection) after its instanceof Long check.
            linker = CallSiteLinker.keep(15, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", unboxType(), ""), null);
        } catch (LinkageError failure) {
            linker = CallSiteLinker.keep(15, null, failure);
        }
        try {
            return ((long) ((CallSite) linker.get()).getTarget().invokeExact(source));
        } catch (Throwable cerr) {
            throw CallSiteLinker.pass(cerr);
        }
    }

    private static void clearStorage(Object source) {
        CallSiteLinker linker = CallSiteLinker.cells.get(16);
        if (linker == null) try {
            // Cell 16 links the site that clear uses, with the map as its only argument.
            linker = CallSiteLinker.keep(16, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", clearType(), ""), null);
        } catch (LinkageError failure) {
            linker = CallSiteLinker.keep(16, null, failure);
        }
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(source);
        } catch (Throwable cerr) {
            throw CallSiteLinker.pass(cerr);
        }
    }

    private static MethodType clearType() {
        Class[] stackItems = new Class[]{Object.class};
        return MethodType.methodType(Void.TYPE, stackItems);
    }

    private static boolean forEachProcedure(Object source, Object type) {
        CallSiteLinker linker = CallSiteLinker.cells.get(17);
        if (linker == null) try {
            // Cell 17 takes the map and the caller's procedure, both as Object, and returns the
            // target's boolean.
            linker = CallSiteLinker.keep(17, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", forEachType(), ""), null);
        } catch (LinkageError failure) {
            linker = CallSiteLinker.keep(17, null, failure);
        }
        try {
            return ((boolean) ((CallSite) linker.get()).getTarget().invokeExact(source, type));
        } catch (Throwable cerr) {
            throw CallSiteLinker.pass(cerr);
        }
    }

    private static MethodType forEachType() {
        // Shared by forEach and toString's joining step: two Object arguments and a boolean
        // result.
        Class[] stackItems = new Class[]{Object.class, Object.class};
        return MethodType.methodType(Boolean.TYPE, stackItems);
    }

    private static boolean forEachAppender(Object source, Object type) {
        CallSiteLinker linker = CallSiteLinker.cells.get(18);
        if (linker == null) try {
            // Cell 18 is used only by toString, with a LongJoiner as the second argument. Its
            // boolean result is ignored there.
            linker = CallSiteLinker.keep(18, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", forEachType(), ""), null);
        } catch (LinkageError failure) {
            linker = CallSiteLinker.keep(18, null, failure);
        }
        try {
            return ((boolean) ((CallSite) linker.get()).getTarget().invokeExact(source, type));
        } catch (Throwable cerr) {
            throw CallSiteLinker.pass(cerr);
        }
    }

    private static StringBuilder appendText(Object source, Object type) {
        CallSiteLinker linker = CallSiteLinker.cells.get(19);
        if (linker == null) try {
            // Cell 19 adds the closing text to the buffer and returns a StringBuilder, which
            // toString does not use.
            linker = CallSiteLinker.keep(19, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
        } catch (LinkageError failure) {
            linker = CallSiteLinker.keep(19, null, failure);
        }
        try {
            return ((StringBuilder) ((CallSite) linker.get()).getTarget().invokeExact(source, type));
        } catch (Throwable cerr) {
            throw CallSiteLinker.pass(cerr);
        }
    }

    private static MethodType appendType() {
        Class[] stackItems = new Class[]{Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, stackItems);
    }

    private static String builderToString(Object source) {
        CallSiteLinker linker = CallSiteLinker.cells.get(20);
        if (linker == null) try {
            // Cell 20, the last of the 21 cells, turns the finished buffer into the String that
            // toString returns.
            linker = CallSiteLinker.keep(20, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(), ""), null);
        } catch (LinkageError failure) {
            linker = CallSiteLinker.keep(20, null, failure);
        }
        try {
            return ((String) ((CallSite) linker.get()).getTarget().invokeExact(source));
        } catch (Throwable cerr) {
            throw CallSiteLinker.pass(cerr);
        }
    }

    private static MethodType toStringType() {
        Class[] stackItems = new Class[]{Object.class};
        return MethodType.methodType(String.class, stackItems);
    }

    // Caches each linked call site (or the error from linking it) in its own cell
    private static final class CallSiteLinker {
        /**
         * Twenty-one cells, indices 0 to 20, and each index belongs to exactly one helper. Atomic
         * slots let threads race on first use without locking.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(21);

        /**
         * Either a linked CallSite or the bootstrap MethodHandle, depending on the cell. The
         * helpers cast it back to the type they stored.
         */
        final Object value;
        /**
         * Non-null only when linking failed. In that case value is null.
         */
        final LinkageError error;

        CallSiteLinker(Object v, LinkageError e) {
            value = v;
            error = e;
        }

        static CallSiteLinker keep(int at, Object val, LinkageError err) {
            // Only the first store into an empty cell wins. A thread that loses the race drops its
            // own linker and returns the winner's, so all threads share one result for each cell.
            cells.compareAndSet(at, null, new CallSiteLinker(val, err));
            return cells.get(at);
        }

        Object get() {
            // A cached failure is thrown again on every call, so a cell that failed never falls
            // back to value.
            if (error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle linker, Object... args) {
            try {
                // The bootstrap handle is invoked with the call-site arguments spread out in
                // order.
                Object result = linker.invokeWithArguments(args);
                // This ClassCastException, and the WrongMethodTypeException below, are not Errors,
                // so the Throwable branch wraps them in BootstrapMethodError.
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                // The linked target must already have exactly the requested type. Otherwise the
                // helper's invokeExact would fail later, away from where linking went wrong.
                if (!((CallSite) result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error xerr) {
                throw xerr;
            } catch (Throwable xerr) {
                // Errors pass through as they are, and anything else is wrapped. Callers therefore
                // only ever see a LinkageError or another Error from linking.
                throw new BootstrapMethodError(xerr);
            }
        }

        static Object constant(MethodHandle linker, Object... args) {
            try {
                // Only a handle whose first parameter is a Lookup and which takes at least two
                // parameters is accepted.
                if (linker.type().parameterCount() < 2
                        || linker.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // Here args[2] is read as a Class rather than a MethodType. The bootstrap's result
                // goes through an identity handle of that class, which converts it to that type.
                return MethodHandles.identity((Class<?>) args[2]).invoke(linker.invokeWithArguments(args));
            } catch (Error xerr) {
                throw xerr;
            } catch (Throwable xerr) {
                throw new BootstrapMethodError(xerr);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // An existing LinkageError cause is returned as it is, with no new wrapper.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            // The default is IncompatibleClassChangeError. The checks below replace it by
            // exception type, so a NoSuchMethodException becomes a NoSuchMethodError.
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The cause is the inner cause when there is one and the exception itself otherwise.
            // The new errors were built with only a message, so initCause can still be called
            // once.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it
        static <T extends Throwable> RuntimeException pass(Throwable xerr) throws T {
            // The cast to T is erased and never checked, so any throwable leaves unchanged. The
            // RuntimeException return type lets callers write throw pass(e), which tells the
            // compiler the catch block does not complete normally.
            throw (T) xerr;
        }
    }
}
