/*
 * Presents the long numbers stored in a TIntLongHashMap's _values array as a TLongCollection view,
 * so reads and removals act directly on that map, while every add variant throws
 * UnsupportedOperationException. Most queries, such as size, contains, toArray, clearing, boxing
 * and slot removal, go through private static helpers. On first use, each helper links a method
 * handle through the bootstrap method and caches it in its own slot of CallSiteLinker.cells. The
 * remove and array-based retainAll methods scan the map's parallel _values and _states arrays from
 * the highest index down, and every bulk removal funnels through the single-entry remove. A
 * LinkageError raised while linking is cached per slot, so that helper rethrows the same error on
 * every later call.
 */
package gnu.trove.map.hash;

import gnu.trove.TLongCollection;
import gnu.trove.iterator.TLongIterator;
import gnu.trove.procedure.TLongProcedure;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class LongKeySet implements TLongCollection {
    /**
     * The backing map; the view holds no entries of its own, so a change made here or through the
     * map is seen by both.
     */
    final TIntLongHashMap map;

    /**
     * Keeps the map as given, without checking it for null.
     */
    protected LongKeySet(TIntLongHashMap map) {
        this.map = map;
    }

    /**
     * Passes the same map as both constructor arguments. The iterator's remove is what
     * retainAll(Collection) and retainAll(TLongCollection) rely on to delete entries while
     * walking.
     */
    @Override
    public TLongIterator iterator() {
        return new LongKeyIterator(this.map, this.map);
    }

    @Override
    public long getNoEntryValue() {
        return noEntryValue(this.map);
    }

    @Override
    public int size() {
        return sizeOf(this.map);
    }

    @Override
    public boolean isEmpty() {
        // Empty exactly when the helper returns 0; any other number reports non-empty.
        return (0 == emptyCount(this.map));
    }

    @Override
    public boolean contains(long entry) {
        return contains(this.map, entry);
    }

    @Override
    public long[] toArray() {
        return (long[]) keysOf(this.map);
    }

    @Override
    public long[] toArray(long[] array) {
        return (long[]) keysInto(this.map, array);
    }

    /**
     * The view never inserts: this method and all three addAll overloads throw before touching the
     * map.
     */
    @Override
    public boolean add(long entry) {
        throw new UnsupportedOperationException();
    }

    /**
     * Scans slots from the last index down to 0 and deletes the first slot whose state is neither
     * 0 nor 2 and whose value equals entry. With duplicate values, only the highest-indexed one
     * goes per call. Example: values {7, 3, 7}, all in an accepted state; remove(7) drops index 2
     * and leaves index 0. An empty table or no match returns false.
     */
    @Override
    public boolean remove(long entry) {
        long[] values = this.map._values;
        byte[] states = this.map._states;

        for (int i = values.length;
                i-- > 0; ) {
            // Checking the state before the value keeps a number left in a skipped slot from being
            // matched.
            if (states[i] != 0 &&
                    states[i] != 2 &&
                    entry == values[i]) {
                // Only one slot is removed per call; the method returns here without scanning
                // lower indices.
                removeSlot(this.map, i);
                return true;
            }
        }

        return false;
    }

    /**
     * Stops with false at the first element that is not a Long, or whose unboxed value
     * containsLong rejects. A null element is not an instance of Long, so it also yields false. An
     * empty collection yields true.
     */
    @Override
    public boolean containsAll(Collection<?> collection) {
        for (Object element : collection) {
            if (element instanceof Long) {
                long key = unboxKey(element);
                if (!containsLong(this.map, key)) {
                    return false;
                }
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Walks the other collection's iterator and fails on the first value containsValue rejects; an
     * empty collection yields true.
     */
    @Override
    public boolean containsAll(TLongCollection collection) {
        TLongIterator iterator = collection.iterator();

        while (iterator.hasNext()) {
            if (!containsValue(this.map, iterator.next())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks each array element in order and stops at the first miss; an empty array yields true.
     */
    @Override
    public boolean containsAll(long[] array) {
        for (long element :
                array) {
            if (!containsElement(this.map, element)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean addAll(Collection<? extends Long> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(TLongCollection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(long[] array) {
        throw new UnsupportedOperationException();
    }

    /**
     * Removes through this view's own iterator, so entries are deleted during the walk without a
     * separate index scan. Each value is boxed because collection.contains takes an Object.
     * Returns true if at least one entry was removed.
     */
    @Override
    public boolean retainAll(Collection<?> collection) {
        boolean removedAny = false;
        TLongIterator iterator = iterator();
        while (iterator.hasNext()) {
            if (!collection.contains(boxLong(iterator.next()))) {
                iterator.remove();
                removedAny = true;
            }
        }

        return removedAny;
    }

    @Override
    public boolean retainAll(TLongCollection collection) {
        // Retaining everything in itself changes nothing, so the scan is skipped and false
        // returned.
        if (this == collection) {
            return false;
        }

        boolean removedAny = false;
        TLongIterator iterator = iterator();
        while (iterator.hasNext()) {
            if (!collection.contains(iterator.next())) {
                iterator.remove();
                removedAny = true;
            }
        }

        return removedAny;
    }

    /**
     * Hands the caller's array to sortKeys before any lookup, then removes every slot whose value
     * binarySearch does not find. Only slots whose state is exactly 1 are considered here, unlike
     * remove, which accepts any state other than 0 and 2.
     */
    @Override
    public boolean retainAll(long[] array) {
        boolean removedAny = false;

        sortKeys(array);
        long[] keys = this.map._values;
        byte[] flags = this.map._states;

        for (int i = keys.length;
                i-- > 0; ) {
            // A negative result from binarySearch counts as the value being absent from array, and
            // that slot is removed at once by index.
            if (flags[i] == 1 &&
                    binarySearch(array, keys[i])
                            < 0) {
                removeAt(this.map, i);
                removedAny = true;
            }
        }

        return removedAny;
    }

    /**
     * Elements that are not Long, null included, are skipped instead of failing the call. Each
     * Long removes at most one matching slot, so a collection holding a value twice can remove two
     * slots with it.
     */
    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean changedAny = false;
        for (Object element : collection) {
            if (element instanceof Long) {
                if (remove(unboxValue(element))) {
                    changedAny = true;
                }
            }
        }

        return changedAny;
    }

    @Override
    public boolean removeAll(TLongCollection collection) {
        // Removing a view from itself empties the map and reports true even when it was already
        // empty. This also avoids iterating the same map that remove would be changing.
        if (this == collection) {
            clear();
            return true;
        }
        boolean changedAny = false;
        TLongIterator iterator = collection.iterator();
        while (iterator.hasNext()) {
            if (remove(iterator.next())) {
                changedAny = true;
            }
        }

        return changedAny;
    }

    /**
     * Walks the array from its end; each element removes at most one slot. Example: array {5, 5}
     * against values {5, 5, 9} removes index 1, then index 0, leaving only 9.
     */
    @Override
    public boolean removeAll(long[] array) {
        boolean changedAny = false;

        for (int i = array.length;
                i-- > 0; ) {
            if (remove(array[i])) {
                changedAny = true;
            }
        }

        return changedAny;
    }

    @Override
    public void clear() {
        clearMap(this.map);
    }

    @Override
    public boolean forEach(TLongProcedure procedure) {
        return forEachKey(map, procedure);
    }

    /**
     * Builds the text in one StringBuilder: seeded with one StringTable string, filled by
     * forEachAppend through a LongAppender that writes into sb, closed with a second table string,
     * then converted by builderToString.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(StringTable.decode(""));
        forEachAppend(this.map, new LongAppender(this, sb));
        appendTo(sb, StringTable.decode(""));
        return builderToString(sb);
    }

    // Resolves an encoded method reference into a constant call site.
    private static Object bootstrap(MethodHandles.Lookup lookup,
                                    String name,
                                    MethodType type,
                                    final String encoded) {
        MethodHandle handle;
        try {
            // The four mix words start at 0 on every bootstrap call and are never reset between
            // blocks, so the stream applied to a character depends on every earlier block.
            int mixA = 0,
                    mixB = 0,
                    mixC = 0,
                    mixD = 0;
            int[] key = new int[4];
            char[] nameChars = name.toCharArray();
            // The key packs the first eight characters of name two per int, with the
            // higher-indexed character in the upper 16 bits; example: characters 0x41 at index 0
            // and 0x42 at index 1 give key[0] = 0x00420041. A name shorter than eight characters
            // throws ArrayIndexOutOfBoundsException, which the catch turns into a
            // BootstrapMethodError.
            key[0] = (nameChars[1] << 16) | nameChars[0];
            key[1] = (nameChars[3] << 16) | nameChars[2];
            key[2] = (nameChars[5] << 16) | nameChars[4];
            key[3] = (nameChars[7] << 16) | nameChars[6];
            char[] data = encoded.toCharArray();
            for (int i = 0, length = data.length;
                 i < length; i++) {
                // the key stream is refreshed every eight characters
                if (i % 8 == 0) {
                    // Rounds 0 through 47 each fold in key[round % 4] plus the round number, so
                    // each key word is used twelve times per refresh; all sums wrap on int
                    // overflow.
                    for (int round = 0; round <= 47; round++) {
                        mixB += mixA + ((mixA << 6) ^ (mixA >> 8)) + (key[round % 4] + round);
                        mixA += mixB + ((mixB << 6) ^ (mixB >> 8)) + (key[round % 4] + round);
                        mixD += mixC + ((mixC << 6) ^ (mixC >> 8)) + (key[round % 4] + round);
                        mixC += mixD + ((mixD << 6) ^ (mixD >> 8)) + (key[round % 4] + round);
                    }
                }
                // The slices are: positions 0 and 4 take the upper half of mixA, 1 and 5 mixB, 2
                // and 6 the upper half of mixC, 3 and 7 mixD. The compound ^= narrows to char, so
                // only the low 16 bits of each operand take effect.
                switch (i % 8) {
                    case 0: {
                        data[i] ^= mixA >> 16;
                        break;
                    }
                    case 1: {
                        data[i] ^= mixB;
                        break;
                    }
                    case 2: {
                        data[i] ^= mixC >> 16;
                        break;
                    }
                    case 3: {
                        data[i] ^= mixD;
                        break;
                    }
                    case 4: {
                        data[i] ^= mixA >> 16;
                        break;
                    }
                    case 5: {
                        data[i] ^= mixB;
                        break;
                    }
                    case 6: {
                        data[i] ^= mixC >> 16;
                        break;
                    }
                    case 7: {
                        data[i] ^= mixD;
                        break;
                    }
                }
            }
            // The resulting characters form a length-prefixed record: data[0] selects the lookup
            // kind, data[1] is the owner class name's length, and that name starts at index 2.
            // Example: with data[1] = 5, the class name is data[2..6].
            Class<?> owner = Class.forName(new String(data, 2, data[1]));
            // The method name's length sits right after the class name, at index data[1] + 2, with
            // the name following it. Continuing the example, data[7] holds that length m and the
            // name occupies data[8..7+m].
            String methodName = new String(data, data[1] + 3, data[data[1] + 2]);
            // Everything after the method name is the descriptor, starting at data[1] + m + 3 (8 +
            // m in the example) and running to the end. Its types are resolved through this
            // class's loader.
            String descriptor = new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3));
            MethodHandle target;
            // Any value other than 184 is looked up as a virtual method, whose receiver becomes
            // the handle's first parameter.
            switch (data[0]) {
                // invokestatic
                case 184: {
                    target = lookup.findStatic(owner, methodName, MethodType.fromMethodDescriptorString(descriptor, LongKeySet.class.getClassLoader()));
                    break;
                }
                default: {
                    target = lookup.findVirtual(owner, methodName, MethodType.fromMethodDescriptorString(descriptor, LongKeySet.class.getClassLoader()));
                    break;
                }
            }
            // asType adapts the found handle to the exact type the caller asked for, such as
            // (Object)long, which the invokeExact calls below depend on. An incompatible pair
            // throws, and the catch turns that into a BootstrapMethodError.
            handle = target.asType(type);
        } catch (Exception exception) {
            // Any Exception from lookup, parsing or adaptation is replaced by a
            // BootstrapMethodError without its cause; Errors thrown inside pass through unchanged.
            throw new BootstrapMethodError();
        }
        // A ConstantCallSite keeps this target permanently, so each cached slot stays bound to one
        // handle.
        return new ConstantCallSite(handle);
    }

    /**
     * Slot 0: on first use, links a call site through the bootstrap handle and stores it, or
     * stores the LinkageError raised while linking; later calls reuse what the slot holds. The
     * long cast and Object argument must match objectToLong() exactly, because invokeExact rejects
     * any other static type.
     */
    private static long noEntryValue(Object map) {
        CallSiteLinker cell =
                CallSiteLinker.cells.get(0);
        // A null cell means the slot was never filled. Two threads can both link here, but keep
        // stores only the first result and both use it.
        if (cell == null) {
            try {
                cell =
                        CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", objectToLong(), ""), null);
            } catch (LinkageError error) {
                // BootstrapMethodError is a LinkageError, so a failed bootstrap is cached here and
                // rethrown by cell.get() on each later call; other Errors escape uncached.
                cell = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            return (long) ((CallSite) cell.get()).getTarget().invokeExact(map);
        } catch (Throwable thrown) {
            // pass rethrows the original throwable unchanged, checked ones included, so callers
            // see exactly what the target threw.
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the handle for a static method of this class with the bootstrapType signature,
     * which every other slot uses when it links. A reflective lookup failure is turned by failure
     * into a matching LinkageError and cached, so helpers not yet linked then fail with that same
     * error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker cell = CallSiteLinker.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(LongKeySet.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                cell = CallSiteLinker.keep(1, null, CallSiteLinker.failure(exception));
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Matches bootstrap's own parameters (Lookup, String, MethodType, String) and Object return,
     * which findStatic requires exactly.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, types);
    }

    /**
     * Type (Object)long, shared by slots 0, 8 and 16. The linked target must equal it exactly, or
     * site throws WrongMethodTypeException.
     */
    private static MethodType objectToLong() {
        Class<?>[] types = {Object.class};
        return MethodType.methodType(long.class, types);
    }

    /**
     * Slot 2 is linked and invoked the same way as slot 0, with type (Object)int.
     */
    private static int sizeOf(Object map) {
        CallSiteLinker cell =
                CallSiteLinker.cells.get(2);
        if (cell == null) {
            try {
                cell =
                        CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", objectToInt(), ""), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(map);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Type (Object)int, shared by slots 2 and 3.
     */
    private static MethodType objectToInt() {
        Class<?>[] types = {Object.class};
        return MethodType.methodType(int.class, types);
    }

    /**
     * Slot 3 has the same type as slot 2 but its own cell and its own linking, so the two never
     * share a call site.
     */
    private static int emptyCount(Object map) {
        CallSiteLinker cell =
                CallSiteLinker.cells.get(3);
        if (cell == null) {
            try {
                cell =
                        CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", objectToInt(), ""), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(map);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 4; the long argument stays unboxed because invokeExact must match objectLongToBoolean()
     * exactly.
     */
    private static boolean contains(Object map, long entry) {
        CallSiteLinker cell =
                CallSiteLinker.cells.get(4);
        if (cell == null) {
            try {
                cell =
                        CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", objectLongToBoolean(), ""), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(map, entry);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Type (Object,long)boolean, shared by slots 4, 9, 10 and 11, each still linked separately.
     */
    private static MethodType objectLongToBoolean() {
        Class<?>[] types = {Object.class, long.class};
        return MethodType.methodType(boolean.class, types);
    }

    /**
     * Slot 5; the long[] cast is part of the call's type and must stay for invokeExact to match
     * objectToLongArray().
     */
    private static long[] keysOf(Object map) {
        CallSiteLinker cell =
                CallSiteLinker.cells.get(5);
        if (cell == null) {
            try {
                cell =
                        CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", objectToLongArray(), ""), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (long[]) ((CallSite) cell.get()).getTarget().invokeExact(map);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType objectToLongArray() {
        Class<?>[] types = {Object.class};
        return MethodType.methodType(long[].class, types);
    }

    /**
     * Slot 6, type (Object,long[])long[]; the caller's array is passed through as is.
     */
    private static long[] keysInto(Object map, long[] dest) {
        CallSiteLinker cell =
                CallSiteLinker.cells.get(6);
        if (cell == null) {
            try {
                cell =
                        CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", objectLongArrayToLongArray(), ""), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (long[]) ((CallSite) cell.get()).getTarget().invokeExact(map, dest);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType objectLongArrayToLongArray() {
        Class<?>[] types = {Object.class, long[].class};
        return MethodType.methodType(long[].class, types);
    }

    /**
     * Slot 7, type (Object,int)void. The invokeExact call has no cast because, used as a
     * statement, its static return type is void.
     */
    private static void removeSlot(Object map, int index) {
        CallSiteLinker cell =
                CallSiteLinker.cells.get(7);
        if (cell == null) {
            try {
                cell =
                        CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", objectIntToVoid(), ""), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(map, index);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Type (Object,int)void, shared by slots 7 and 15.
     */
    private static MethodType objectIntToVoid() {
        Class<?>[] types = {Object.class, int.class};
        return MethodType.methodType(void.class, types);
    }

    /**
     * Slot 8; containsAll(Collection) passes it only elements already checked to be Long.
     */
    private static long unboxKey(Object boxed) {
        CallSiteLinker cell =
                CallSiteLinker.cells.get(8);
        if (cell == null) {
            try {
                cell =
                        CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", objectToLong(), ""), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(8, null, error);
            }
        }
        try {
            return (long) ((CallSite) cell.get()).getTarget().invokeExact(boxed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 9, used only by containsAll(Collection).
     */
    private static boolean containsLong(Object map, long entry) {
        CallSiteLinker cell =
                CallSiteLinker.cells.get(9);
        if (cell == null) {
            try {
                cell =
                        CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", objectLongToBoolean(), ""), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(9, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(map, entry);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 10, used only by containsAll(TLongCollection).
     */
    private static boolean containsValue(Object map, long entry) {
        CallSiteLinker cell =
                CallSiteLinker.cells.get(10);
        if (cell == null) {
            try {
                cell =
                        CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", objectLongToBoolean(), ""), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(10, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(map, entry);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 11, used only by containsAll(long[]).
     */
    private static boolean containsElement(Object map, long entry) {
        CallSiteLinker cell =
                CallSiteLinker.cells.get(11);
        if (cell == null) {
            try {
                cell =
                        CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", objectLongToBoolean(), ""), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(11, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(map, entry);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 12, type (long)Long; retainAll(Collection) gives the returned object to
     * collection.contains.
     */
    private static Long boxLong(long value) {
        CallSiteLinker cell =
                CallSiteLinker.cells.get(12);
        if (cell == null) {
            try {
                cell =
                        CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", longToLongBox(), ""), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(12, null, error);
            }
        }
        try {
            return (Long) ((CallSite) cell.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType longToLongBox() {
        Class<?>[] types = {long.class};
        return MethodType.methodType(Long.class, types);
    }

    /**
     * Slot 13, type (long[])void. The array is passed by reference, so any change the target makes
     * is visible to retainAll(long[]) and to its caller.
     */
    private static void sortKeys(long[] keys) {
        CallSiteLinker cell =
                CallSiteLinker.cells.get(13);
        if (cell == null) {
            try {
                cell =
                        CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", longArrayToVoid(), ""), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(13, null, error);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(keys);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType longArrayToVoid() {
        Class<?>[] types = {long[].class};
        return MethodType.methodType(void.class, types);
    }

    /**
     * Slot 14, type (long[],long)int; retainAll(long[]) treats a negative return as absent.
     */
    private static int binarySearch(long[] keys, long key) {
        CallSiteLinker cell =
                CallSiteLinker.cells.get(14);
        if (cell == null) {
            try {
                cell =
                        CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", longArrayLongToInt(), ""), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(14, null, error);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(keys, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType longArrayLongToInt() {
        Class<?>[] types = {long[].class, long.class};
        return MethodType.methodType(int.class, types);
    }

    /**
     * Slot 15 has slot 7's type but is linked on its own. retainAll(long[]) removes through it,
     * while remove uses slot 7.
     */
    private static void removeAt(Object map, int index) {
        CallSiteLinker cell =
                CallSiteLinker.cells.get(15);
        if (cell == null) {
            try {
                cell =
                        CallSiteLinker.keep(15, CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", objectIntToVoid(), ""), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(15, null, error);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(map, index);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 16, used by removeAll(Collection) only on elements already checked to be Long.
     */
    private static long unboxValue(Object boxed) {
        CallSiteLinker cell =
                CallSiteLinker.cells.get(16);
        if (cell == null) {
            try {
                cell =
                        CallSiteLinker.keep(16, CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", objectToLong(), ""), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(16, null, error);
            }
        }
        try {
            return (long) ((CallSite) cell.get()).getTarget().invokeExact(boxed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 17, type (Object)void, reached from clear() and from removeAll(TLongCollection) when
     * given this view.
     */
    private static void clearMap(Object map) {
        CallSiteLinker cell =
                CallSiteLinker.cells.get(17);
        if (cell == null) {
            try {
                cell =
                        CallSiteLinker.keep(17, CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", objectToVoid(), ""), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(17, null, error);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(map);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType objectToVoid() {
        Class<?>[] types = {Object.class};
        return MethodType.methodType(void.class, types);
    }

    /**
     * Slot 18 takes the procedure as Object, so the call type is (Object,Object)boolean; forEach
     * returns its result as is.
     */
    private static boolean forEachKey(Object map, Object procedure) {
        CallSiteLinker cell =
                CallSiteLinker.cells.get(18);
        if (cell == null) {
            try {
                cell =
                        CallSiteLinker.keep(18, CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", objectObjectToBoolean(), ""), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(18, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(map, procedure);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType objectObjectToBoolean() {
        Class<?>[] types = {Object.class, Object.class};
        return MethodType.methodType(boolean.class, types);
    }

    /**
     * Slot 19 shares slot 18's type; toString ignores the boolean it returns.
     */
    private static boolean forEachAppend(Object map, Object procedure) {
        CallSiteLinker cell =
                CallSiteLinker.cells.get(19);
        if (cell == null) {
            try {
                cell =
                        CallSiteLinker.keep(19, CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", objectObjectToBoolean(), ""), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(19, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(map, procedure);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 20, type (Object,Object)StringBuilder; toString discards the returned builder and keeps
     * using sb.
     */
    private static StringBuilder appendTo(Object builder, Object text) {
        CallSiteLinker cell =
                CallSiteLinker.cells.get(20);
        if (cell == null) {
            try {
                cell =
                        CallSiteLinker.keep(20, CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", objectObjectToStringBuilder(), ""), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(20, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(builder, text);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType objectObjectToStringBuilder() {
        Class<?>[] types = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, types);
    }

    /**
     * Slot 21, type (Object)String; its result is the final text of toString.
     */
    private static String builderToString(Object builder) {
        CallSiteLinker cell =
                CallSiteLinker.cells.get(21);
        if (cell == null) {
            try {
                cell =
                        CallSiteLinker.keep(21, CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", objectToString(), ""), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(builder);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType objectToString() {
        Class<?>[] types = {Object.class};
        return MethodType.methodType(String.class, types);
    }

    // Lazily links each call site once and caches either the result or the linkage error.
    private static final class CallSiteLinker {
        /**
         * One slot per helper, indices 0 through 21. A slot is written once by keep and never
         * cleared, so a cached failure lasts as long as the class.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(22);

        /**
         * get returns value when error is null and otherwise throws error.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores the new cell only if the slot is still null, then the slot is
         * reread, so all concurrent callers get the first stored cell. Example: thread A stores a
         * call site while thread B's link fails; B still returns A's cell, and B's error is never
         * seen.
         */
        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index,
                    null,
                    new CallSiteLinker(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the same stored error instance on each call instead of linking again.
         */
        Object get() {
            if (error == null)
                return value;
            throw error;
        }

        /**
         * Runs the bootstrap with args laid out as (lookup, name, type, encoded), so args[2] is
         * the requested MethodType. A result that is not a CallSite gets a ClassCastException, and
         * a target of any other type a WrongMethodTypeException. The catch wraps both into
         * BootstrapMethodError, while Errors pass through as is.
         */
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) callSite).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Uses the same argument layout as site, but returns the bootstrap's result as a value:
         * args[2] is read as a Class, and its identity handle casts the result to that class. A
         * bootstrap with fewer than two parameters, or whose first is not Lookup, is refused with
         * BootstrapMethodError.
         */
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).
                        invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException NoSuchMethodError, NoSuchFieldException
         * NoSuchFieldError, and anything else IncompatibleClassChangeError, each keeping the
         * message. Example: a NoSuchMethodException with no cause yields a NoSuchMethodError whose
         * cause is that exception.
         */
        static LinkageError failure(final ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError)
                return (LinkageError) exception.getCause();
            LinkageError error =
                    new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException)
                error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException)
                error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException)
                error = new NoSuchFieldError(exception.getMessage());
            error.initCause(exception.getCause() != null ?
                    exception.getCause() : exception);
            return error;
        }

        /**
         * Erasure makes the cast to T a no-op, so the original throwable, checked or not, is
         * thrown unchanged, while callers infer T as RuntimeException and need no throws clause.
         * The RuntimeException return type lets callers write throw pass(t), so the compiler
         * treats that branch as ending; the method never returns normally.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
