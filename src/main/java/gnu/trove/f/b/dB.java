/*
 * Presents the float values held by a backing `dw` table as a TFloatSet: reads and removals go to
 * that table, and every add variant throws UnsupportedOperationException. Most operations forward
 * to private static helpers. Each helper owns one slot in CallSiteLinkage.cells, links a call site
 * through bootstrap on first use, and then calls the site's target with invokeExact, so the
 * helper's declared MethodType must match the target exactly. retainAll(float[]), equals and
 * hashCode instead read the table's parallel arrays b and q_2 directly and treat a state byte of 1
 * as an occupied slot. Linking results, failures included, are cached per slot and shared by every
 * instance.
 */
package gnu.trove.f.b;

import gnu.trove.TFloatCollection;
import gnu.trove.iterator.TFloatIterator;
import gnu.trove.procedure.TFloatProcedure;
import gnu.trove.set.TFloatSet;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Implements the set contract on top of a table it does not own, so every mutation made through
 * this object lands in that table.
 */
public class dB implements TFloatSet {
    /**
     * The table is kept by reference. The constructor does not copy it, so this set and any other
     * holder of the same table see each other's changes.
     */
    final dw map;

    /**
     * Stores the given table as is and does no null check, so a null table only fails on the first
     * operation that uses it.
     */
    protected dB(dw map) {
        this.map = map;
    }

    @Override
    public TFloatIterator iterator() {
        // Both retainAll variants that take collections remove elements through this iterator's
        // remove, so they depend on it reflecting the table live.
        return new dz(map, map);
    }

    @Override
    public float getNoEntryValue() {
        // Forwards to the slot 0 helper, which returns whatever float the linked target yields for
        // the table.
        return noEntryValue(map);
    }

    @Override
    public int size() {
        // Uses the slot 2 site. isEmpty uses the slot 3 site, which has the same (Object)int type
        // but is linked and cached separately.
        return size(map);
    }

    @Override
    public boolean isEmpty() {
        // Empty exactly when the slot 3 helper reports zero for the table.
        return 0 == count(map);
    }

    @Override
    public boolean contains(float key) {
        return contains(map, key);
    }

    @Override
    public float[] toArray() {
        // Builds the result from the slot 5 site, whose type is (Object)float[].
        return values(map);
    }

    @Override
    public float[] toArray(float[] dest) {
        // Passes the caller's array on to the slot 6 site and returns whatever array that target
        // returns.
        return valuesInto(map, dest);
    }

    @Override
    public boolean add(float entry) {
        // The view accepts no insertions; every add and addAll overload throws instead of touching
        // the table.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(float key) {
        return noEntryState(map) != stateOf(map, key);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        // An empty collection yields true, because the loop body never runs.
        Iterator<?> iterator = collection.iterator();
        while (iterator.hasNext()) {
            Object element = iterator.next();
            // Any element that is not a Float, null included since instanceof rejects null, makes
            // the whole answer false at once.
            if (element instanceof Float) {
                // Unboxing goes through the slot 9 site and membership through the slot 10 site.
                // The first miss ends the scan.
                float unboxed = unboxFloat((Float)element);
                if (!containsValue(map, unboxed)) return false;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean containsAll(TFloatCollection collection) {
        // Walks the other primitive collection with its own iterator and stops at the first value
        // the slot 11 site rejects. An empty collection gives true.
        TFloatIterator iterator = collection.iterator();
        while (iterator.hasNext()) {
            if (!containsElement(map, iterator.next())) return false;
        }
        return true;
    }

    @Override
    public boolean containsAll(float[] array) {
        // Checks each array value in order through the slot 12 site and stops at the first miss.
        // An empty array gives true.
        for (float key : array) {
            if (!containsItem(map, key)) return false;
        }
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends Float> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(TFloatCollection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(float[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        // Becomes true once any element is dropped and never goes back to false.
        boolean modified = false;
        TFloatIterator iterator = iterator();
        while (iterator.hasNext()) {
            float current = iterator.next();
            // Each current value is boxed through the slot 13 site so it can be looked up in a
            // general Collection. Values the collection lacks are dropped through the iterator,
            // which keeps the walk valid while the table changes underneath it.
            if (!collection.contains(box(current))) {
                iterator.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean retainAll(TFloatCollection collection) {
        // Retaining against itself could drop nothing, so this returns false at once and never
        // iterates a collection it is also querying.
        if (this == collection) return false;
        boolean modified = false;
        // Removal goes through this set's own iterator, so the loop is not disturbed by the
        // entries it deletes.
        TFloatIterator iterator = iterator();
        while (iterator.hasNext()) {
            if (!collection.contains(iterator.next())) {
                iterator.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean retainAll(float[] array) {
        boolean changed = false;
        // The caller's own array is handed to sort, not a copy. The lookups below treat a negative
        // binarySearch result as absent, and that test is only meaningful once the array is in
        // sorted order.
        sort(array);
        // Both array references are read once before the loop. Each removeAt call below then works
        // on these same arrays by index.
        float[] entries = map.b;
        byte[] states = map.q_2;
        int index = entries.length;
        // Walks slots from the last index down to 0 and checks only slots whose state byte is 1.
        // For example, with array {3, 1} sorted to {1, 3}, an occupied slot holding 2 gets a
        // negative search result, so removeAt is called for that index and changed becomes true.
        while (index-- > 0) {
            if (states[index] == 1) {
                if (binarySearch(array, entries[index]) < 0) {
                    removeAt(map, index);
                    changed = true;
                }
            }
        }
        return changed;
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean modified = false;
        // Unlike containsAll, elements that are not Float are skipped silently here instead of
        // ending the call.
        for (Object element : collection) {
            if (element instanceof Float) {
                // Unboxing uses the slot 17 site, separate from the slot 9 site that containsAll
                // uses, although both have the type (Object)float.
                float elementValue = unboxElement((Float)element);
                if (remove(elementValue)) {
                    modified = true;
                }
            }
        }
        return modified;
    }

    @Override
    public boolean removeAll(TFloatCollection collection) {
        // Removing everything from itself clears the table and reports true, even when the table
        // was already empty.
        if (this == collection) {
            clear();
            return true;
        }
        boolean modified = false;
        // Iterates the argument rather than this set, so removals from the table do not disturb
        // this loop.
        TFloatIterator iterator = collection.iterator();
        while (iterator.hasNext()) {
            if (remove(iterator.next())) {
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean removeAll(float[] array) {
        boolean modified = false;
        // Walks the array from its last element to its first. The result is true if remove
        // returned true for at least one element.
        int index = array.length;
        while (index-- > 0) {
            if (remove(array[index])) {
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public void clear() {
        // Empties the table through the slot 18 site, whose type is (Object)void.
        clear(map);
    }

    @Override
    public boolean forEach(TFloatProcedure procedure) {
        // The procedure is passed as a plain Object, matching the (Object,Object)boolean type of
        // the slot 19 site.
        return forEach(map, procedure);
    }

    @Override
    public boolean equals(Object object) {
        // Any TFloatSet can be equal, whatever table or class backs it.
        if (!(object instanceof TFloatSet)) return false;
        TFloatSet other = (TFloatSet)object;
        // Sizes are compared first. Once they match, every occupied slot here having its value in
        // other is enough, because both are sets of the same size.
        if (other.size() != size()) return false;
        // Scans slots from the highest index down and tests only slots whose state byte is 1
        // against the other set.
        for (int index = map.q_2.length; index-- > 0;) {
            if (map.q_2[index] == 1 && !other.contains(map.b[index])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Sums the slot 20 hash of each occupied slot's value. Addition ignores order, so two
        // tables holding the same values in different slot layouts get the same hash. The int sum
        // wraps on overflow.
        int hash = 0;
        for (int index = map.q_2.length; index-- > 0;) {
            if (map.q_2[index] == 1) hash += hashOf(map.b[index]);
        }
        return hash;
    }

    @Override
    public String toString() {
        // The opening and closing text both come from bX$dz.y. The dC built on this set and the
        // builder is passed to the slot 21 site together with the table.
        StringBuilder builder = new StringBuilder(bX$dz.y(""));
        forEachEntry(map, new dC(this, builder));
        append(builder, bX$dz.y(""));
        // Turns the builder into the final String through the slot 23 site.
        return build(builder);
    }

    // Links a call site: the name seeds a keystream that decodes the owner class,
    // member name and descriptor packed into the last argument.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String key) {
        // Four 32-bit state words make up the keystream generator, and all are reset to zero each
        // time a call is linked.
        int siphash24;
        int siphash24step;
        int siphash24k0;
        int siphash24k1;
        int siphash24k2;
        int siphash24k3;
        MethodHandle target;
        siphash24 = 0;
        Object ctarget = null;
        siphash24step = 0;
        Exception error = null;
        // The step flag is set to 2 as soon as the body starts, so the loop runs once. Any
        // exception inside is caught and ends in a BootstrapMethodError with no cause attached.
        while (siphash24step == 0) {
            try {
                siphash24step = 2;
                siphash24k0 = 0;
                siphash24k1 = 0;
                siphash24k2 = 0;
                siphash24k3 = 0;
                // Packs the first eight characters of the name into four ints, two per int, with
                // the even-index character in the low 16 bits. For example, characters 0x61 then
                // 0x62 give u8[0] = 0x00620061. A name shorter than eight characters throws here
                // and ends in BootstrapMethodError.
                int[] u8 = new int[4];
                char[] u16 = name.toCharArray();
                u8[0] = u16[1] << 16 | u16[0];
                u8[1] = u16[3] << 16 | u16[2];
                u8[2] = u16[5] << 16 | u16[4];
                u8[3] = u16[7] << 16 | u16[6];
                char[] data = key.toCharArray();
                for (int i2 = 0, data_len = data.length; i2 < data_len; i2++) {
                    // At characters 0, 8, 16 and so on, the four state words are stirred through
                    // 48 rounds. Each round mixes the pairs k0/k1 and k2/k3 with u8[round % 4]
                    // plus the round index. The state carries over from one block to the next, so
                    // each block's keystream depends on every earlier block.
                    if (i2 % 8 == 0) {
                        for (int sipround2 = 0; sipround2 <= 47; sipround2++) {
                            siphash24k1 += siphash24k0 + (siphash24k0 << 6 ^ siphash24k0 >> 8) + (u8[sipround2 % 4] + sipround2);
                            siphash24k0 += siphash24k1 + (siphash24k1 << 6 ^ siphash24k1 >> 8) + (u8[sipround2 % 4] + sipround2);
                            siphash24k3 += siphash24k2 + (siphash24k2 << 6 ^ siphash24k2 >> 8) + (u8[sipround2 % 4] + sipround2);
                            siphash24k2 += siphash24k3 + (siphash24k3 << 6 ^ siphash24k3 >> 8) + (u8[sipround2 % 4] + sipround2);
                        }
                    }
                    // Lanes 0, 2, 4 and 6 XOR with the high 16 bits of k0 or k2, and lanes 1, 3, 5
                    // and 7 with the low 16 bits of k1 or k3 through the char cast. Because i2 is
                    // never negative, the lane always falls in 0..7 and the default branch is
                    // never taken.
                    int lane = i2 % 8;
                    switch (lane) {
                        case  0:
                            data[i2] = (char)((siphash24k0 >> 16) ^ data[i2]);
                            break;
                        case  1:
                            data[i2] = (char)(siphash24k1 ^ data[i2]);
                            break;
                        case  2:
                            data[i2] = (char)((siphash24k2 >> 16) ^ data[i2]);
                            break;
                        case  3:
                            data[i2] = (char)(siphash24k3 ^ data[i2]);
                            break;
                        case  4:
                            data[i2] = (char)((siphash24k0 >> 16) ^ data[i2]);
                            break;
                        case  5:
                            data[i2] = (char)(siphash24k1 ^ data[i2]);
                            break;
                        case  6:
                            data[i2] = (char)((siphash24k2 >> 16) ^ data[i2]);
                            break;
                        case  7:
                            data[i2] = (char)(siphash24k3 ^ data[i2]);
                            break;
                        default:
                            break;
                    }
                }
                // The decoded layout is: kind in data[0], owner name length L in data[1], owner
                // name in chars 2..L+1, member name length M in data[L+2], member name next, and
                // the descriptor for the rest. For example, with L = 5 and M = 3 the owner is
                // chars 2..6, M sits at 7, the name is chars 8..10 and the descriptor starts at
                // 11.
                Class<?> owner = Class.forName(new String(data, 2, (int)data[1]));
                // 0x00B8, the JVM invokestatic opcode value, selects a static lookup. Every other
                // kind value is resolved as a virtual method.
                switch (data[0]) {
                    case  0x00B8:  {
                        // The descriptor's types are resolved with dB's own class loader, so every
                        // class it names must be visible to that loader.
                        MethodType static_nominal = MethodType.fromMethodDescriptorString(new String(data, (int)data[1] + 3 + data[(int)data[1] + 2], data.length - ((int)data[1] + 3 + data[(int)data[1] + 2])), dB.class.getClassLoader());
                        target = lookup.findStatic(owner, new String(data, (int)data[1] + 3, data[(int)data[1] + 2]), static_nominal);
                        break;
                    }
                    default:  {
                        MethodType virtual_nominal = MethodType.fromMethodDescriptorString(new String(data, (int)data[1] + 3 + data[(int)data[1] + 2], data.length - ((int)data[1] + 3 + data[(int)data[1] + 2])), dB.class.getClassLoader());
                        target = lookup.findVirtual(owner, new String(data, (int)data[1] + 3, data[(int)data[1] + 2]), virtual_nominal);
                        break;
                    }
                }
                // asType adapts the found method to the exact type the call site asked for. The
                // ConstantCallSite fixes that target for good.
                return new ConstantCallSite(target.asType(type));
            } catch (Exception caught) {
                error = caught;
            }
        }
        Exception ex = error;
        throw new BootstrapMethodError();
    }

    /**
     * Every helper below follows this pattern. It reads its own cell. If the cell is empty, it
     * links a site and stores it with keep, or stores the LinkageError instead, so later calls
     * rethrow that same error from get(). The declared parameter and return types must match the
     * site's type exactly, or invokeExact throws WrongMethodTypeException.
     */
    private static float noEntryValue(Object map) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToFloatType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (float)((CallSite)linkage.get()).getTarget().invokeExact(map);
        } catch (Throwable ex) {
            // Any Throwable from the target is rethrown unchanged through pass, checked exceptions
            // included, rather than being wrapped.
            throw CallSiteLinkage.<RuntimeException>pass(ex);
        }
    }

    /**
     * Cell 1 caches the handle to the static bootstrap method on dB, which all other cells need.
     * It is resolved once and shared.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(dB.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError and cached,
                // so every later call sees the same error.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Gives (Lookup, String, MethodType, String)Object, the same shape as bootstrap's parameters.
     * findStatic needs this exact match.
     */
    private static MethodType bootstrapType() {
        Class[] array = new Class[4];
        array[0] = MethodHandles.Lookup.class;
        array[1] = String.class;
        array[2] = MethodType.class;
        array[3] = String.class;
        Class[] types = array;
        return MethodType.methodType(Object.class, types);
    }

    /**
     * Shared by the cell 0, 9 and 17 helpers, each of which still links its own site.
     */
    private static MethodType objectToFloatType() {
        Class[] array = new Class[1];
        array[0] = Object.class;
        Class[] types = array;
        return MethodType.methodType(Float.TYPE, types);
    }

    /**
     * Cell 2 holds the (Object)int site used by size().
     */
    private static int size(Object map) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (int)((CallSite)linkage.get()).getTarget().invokeExact(map);
        } catch (Throwable ex) {
            throw CallSiteLinkage.<RuntimeException>pass(ex);
        }
    }

    /**
     * Shared by the cell 2 and cell 3 helpers.
     */
    private static MethodType objectToIntType() {
        Class[] array = new Class[1];
        array[0] = Object.class;
        Class[] types = array;
        return MethodType.methodType(Integer.TYPE, types);
    }

    /**
     * Cell 3 holds a second (Object)int site, used only by isEmpty.
     */
    private static int count(Object map) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (int)((CallSite)linkage.get()).getTarget().invokeExact(map);
        } catch (Throwable ex) {
            throw CallSiteLinkage.<RuntimeException>pass(ex);
        }
    }

    /**
     * Cell 4 holds an (Object,float)boolean site. The table is passed as Object to match the
     * site's type.
     */
    private static boolean contains(Object map, float value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectFloatToBooleanType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (boolean)((CallSite)linkage.get()).getTarget().invokeExact(map, value);
        } catch (Throwable ex) {
            throw CallSiteLinkage.<RuntimeException>pass(ex);
        }
    }

    /**
     * Shared by the cell 4, 10, 11 and 12 helpers.
     */
    private static MethodType objectFloatToBooleanType() {
        Class[] array = new Class[2];
        array[0] = Object.class;
        array[1] = Float.TYPE;
        Class[] types = array;
        return MethodType.methodType(Boolean.TYPE, types);
    }

    /**
     * Cell 5 holds the (Object)float[] site used by toArray().
     */
    private static float[] values(Object map) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToFloatArrayType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (float[])((CallSite)linkage.get()).getTarget().invokeExact(map);
        } catch (Throwable ex) {
            throw CallSiteLinkage.<RuntimeException>pass(ex);
        }
    }

    private static MethodType objectToFloatArrayType() {
        Class[] array = new Class[1];
        array[0] = Object.class;
        Class[] types = array;
        return MethodType.methodType(float[].class, types);
    }

    /**
     * Cell 6 holds an (Object,float[])float[] site. The caller's array goes to it unchanged.
     */
    private static float[] valuesInto(Object map, float[] data) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectFloatArrayToFloatArrayType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (float[])((CallSite)linkage.get()).getTarget().invokeExact(map, data);
        } catch (Throwable ex) {
            throw CallSiteLinkage.<RuntimeException>pass(ex);
        }
    }

    private static MethodType objectFloatArrayToFloatArrayType() {
        Class[] array = new Class[2];
        array[0] = Object.class;
        array[1] = float[].class;
        Class[] types = array;
        return MethodType.methodType(float[].class, types);
    }

    /**
     * Cell 7 holds an (Object)byte site. Its result is compared against the cell 8 result inside
     * remove.
     */
    private static byte noEntryState(Object map) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToByteType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (byte)((CallSite)linkage.get()).getTarget().invokeExact(map);
        } catch (Throwable ex) {
            throw CallSiteLinkage.<RuntimeException>pass(ex);
        }
    }

    private static MethodType objectToByteType() {
        Class[] array = new Class[1];
        array[0] = Object.class;
        Class[] types = array;
        return MethodType.methodType(Byte.TYPE, types);
    }

    /**
     * Cell 8 takes the table and a float and returns a byte from its linked target.
     */
    private static byte stateOf(Object map, float value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectFloatToByteType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (byte)((CallSite)linkage.get()).getTarget().invokeExact(map, value);
        } catch (Throwable ex) {
            throw CallSiteLinkage.<RuntimeException>pass(ex);
        }
    }

    private static MethodType objectFloatToByteType() {
        Class[] array = new Class[2];
        array[0] = Object.class;
        array[1] = Float.TYPE;
        Class[] types = array;
        return MethodType.methodType(Byte.TYPE, types);
    }

    /**
     * Cell 9 takes the Float as Object and returns a primitive float, as the (Object)float type
     * requires.
     */
    private static float unboxFloat(Object value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToFloatType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (float)((CallSite)linkage.get()).getTarget().invokeExact(value);
        } catch (Throwable ex) {
            throw CallSiteLinkage.<RuntimeException>pass(ex);
        }
    }

    /**
     * Cells 10, 11 and 12 are three separately linked (Object,float)boolean sites, used by the
     * three containsAll overloads in turn.
     */
    private static boolean containsValue(Object map, float value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectFloatToBooleanType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (boolean)((CallSite)linkage.get()).getTarget().invokeExact(map, value);
        } catch (Throwable ex) {
            throw CallSiteLinkage.<RuntimeException>pass(ex);
        }
    }

    private static boolean containsElement(Object map, float value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectFloatToBooleanType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (boolean)((CallSite)linkage.get()).getTarget().invokeExact(map, value);
        } catch (Throwable ex) {
            throw CallSiteLinkage.<RuntimeException>pass(ex);
        }
    }

    private static boolean containsItem(Object map, float value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectFloatToBooleanType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (boolean)((CallSite)linkage.get()).getTarget().invokeExact(map, value);
        } catch (Throwable ex) {
            throw CallSiteLinkage.<RuntimeException>pass(ex);
        }
    }

    /**
     * Cell 13 takes a primitive float and returns a Float, which retainAll(Collection) passes to
     * the foreign collection's contains.
     */
    private static Float box(float value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", floatToFloatBoxType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (Float)((CallSite)linkage.get()).getTarget().invokeExact(value);
        } catch (Throwable ex) {
            throw CallSiteLinkage.<RuntimeException>pass(ex);
        }
    }

    private static MethodType floatToFloatBoxType() {
        Class[] array = new Class[1];
        array[0] = Float.TYPE;
        Class[] types = array;
        return MethodType.methodType(Float.class, types);
    }

    /**
     * Cell 14 returns void. invokeExact is called without a cast, which works only because the
     * site type declares a void return.
     */
    private static void sort(float[] data) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", floatArrayToVoidType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(data);
        } catch (Throwable ex) {
            throw CallSiteLinkage.<RuntimeException>pass(ex);
        }
    }

    private static MethodType floatArrayToVoidType() {
        Class[] array = new Class[1];
        array[0] = float[].class;
        Class[] types = array;
        return MethodType.methodType(Void.TYPE, types);
    }

    /**
     * Cell 15 takes the array and the key. retainAll(float[]) reads a negative result as absent.
     */
    private static int binarySearch(float[] data, float key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", floatArrayFloatToIntType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (int)((CallSite)linkage.get()).getTarget().invokeExact(data, key);
        } catch (Throwable ex) {
            throw CallSiteLinkage.<RuntimeException>pass(ex);
        }
    }

    private static MethodType floatArrayFloatToIntType() {
        Class[] array = new Class[2];
        array[0] = float[].class;
        array[1] = Float.TYPE;
        Class[] types = array;
        return MethodType.methodType(Integer.TYPE, types);
    }

    /**
     * Cell 16 takes the table and a slot index as a primitive int, with a void return.
     */
    private static void removeAt(Object map, int index) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToVoidType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(map, index);
        } catch (Throwable ex) {
            throw CallSiteLinkage.<RuntimeException>pass(ex);
        }
    }

    private static MethodType objectIntToVoidType() {
        Class[] array = new Class[2];
        array[0] = Object.class;
        array[1] = Integer.TYPE;
        Class[] types = array;
        return MethodType.methodType(Void.TYPE, types);
    }

    /**
     * Cell 17 has the same type as cell 9 but a separate site, used only by removeAll(Collection).
     */
    private static float unboxElement(Object value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToFloatType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (float)((CallSite)linkage.get()).getTarget().invokeExact(value);
        } catch (Throwable ex) {
            throw CallSiteLinkage.<RuntimeException>pass(ex);
        }
    }

    /**
     * Cell 18 takes only the table and returns nothing.
     */
    private static void clear(Object map) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoidType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(map);
        } catch (Throwable ex) {
            throw CallSiteLinkage.<RuntimeException>pass(ex);
        }
    }

    private static MethodType objectToVoidType() {
        Class[] array = new Class[1];
        array[0] = Object.class;
        Class[] types = array;
        return MethodType.methodType(Void.TYPE, types);
    }

    /**
     * Cell 19 takes the table and the procedure, both as Object, and returns the target's boolean.
     */
    private static boolean forEach(Object map, Object procedure) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(19);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToBooleanType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(19, null, error);
            }
        }
        try {
            return (boolean)((CallSite)linkage.get()).getTarget().invokeExact(map, procedure);
        } catch (Throwable ex) {
            throw CallSiteLinkage.<RuntimeException>pass(ex);
        }
    }

    private static MethodType objectObjectToBooleanType() {
        Class[] array = new Class[2];
        array[0] = Object.class;
        array[1] = Object.class;
        Class[] types = array;
        return MethodType.methodType(Boolean.TYPE, types);
    }

    /**
     * Cell 20 maps a float to an int, and hashCode sums these ints.
     */
    private static int hashOf(float value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(20);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", floatToIntType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(20, null, error);
            }
        }
        try {
            return (int)((CallSite)linkage.get()).getTarget().invokeExact(value);
        } catch (Throwable ex) {
            throw CallSiteLinkage.<RuntimeException>pass(ex);
        }
    }

    private static MethodType floatToIntType() {
        Class[] array = new Class[1];
        array[0] = Float.TYPE;
        Class[] types = array;
        return MethodType.methodType(Integer.TYPE, types);
    }

    /**
     * Cell 21 shares cell 19's type but has its own site. toString uses it with a dC instance as
     * the second argument.
     */
    private static boolean forEachEntry(Object map, Object procedure) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(21);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToBooleanType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(21, null, error);
            }
        }
        try {
            return (boolean)((CallSite)linkage.get()).getTarget().invokeExact(map, procedure);
        } catch (Throwable ex) {
            throw CallSiteLinkage.<RuntimeException>pass(ex);
        }
    }

    /**
     * Cell 22 takes the builder and the text as Objects and returns a StringBuilder, which
     * toString ignores.
     */
    private static StringBuilder append(Object builder, Object text) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(22);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToStringBuilderType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(22, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite)linkage.get()).getTarget().invokeExact(builder, text);
        } catch (Throwable ex) {
            throw CallSiteLinkage.<RuntimeException>pass(ex);
        }
    }

    private static MethodType objectObjectToStringBuilderType() {
        Class[] array = new Class[2];
        array[0] = Object.class;
        array[1] = Object.class;
        Class[] types = array;
        return MethodType.methodType(StringBuilder.class, types);
    }

    /**
     * Cell 23 takes the builder and returns a String, which becomes the result of toString.
     */
    private static String build(Object builder) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(23);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(23, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(builder);
        } catch (Throwable ex) {
            throw CallSiteLinkage.<RuntimeException>pass(ex);
        }
    }

    private static MethodType objectToStringType() {
        Class[] array = new Class[1];
        array[0] = Object.class;
        Class[] types = array;
        return MethodType.methodType(String.class, types);
    }

    // Lazily linked call sites, one slot per site; a linkage failure is kept and rethrown on each use.
    private static final class CallSiteLinkage {
        /**
         * Holds 24 cells, indexed 0 to 23, one per helper above. The atomic array publishes each
         * stored linkage to all threads.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(24);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only an empty cell is filled. The method returns whatever the cell then holds, so when
         * two threads race, the loser uses the winner's linkage, even if the winner stored a
         * failure.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on every call, so a site that failed to link never
         * retries.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the requested MethodType. A result that is not a CallSite, or whose
         * target type differs from that MethodType, is rejected. Errors pass through as they are,
         * and any other throwable is wrapped in BootstrapMethodError.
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
         * A LinkageError already present as the cause is returned directly. Otherwise the
         * exception type picks the matching error, IncompatibleClassChangeError is the default,
         * and the underlying cause, or the exception itself, is attached.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Because the cast to T is erased, the original throwable is thrown unchanged without
         * being declared. The RuntimeException return type lets callers write throw pass(ex) so
         * the compiler sees the branch end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
