/*
 * Presents the float values of the fD map held in b as a float collection (f_2), with no state of
 * its own. Lookups, size, array copies, clearing and iteration go through private static helpers.
 * Each helper links a call site on first use, caches it in one slot of a shared 22-slot table and
 * invokes it with the map as first argument. Single-value removal and array retention scan the
 * map's v and q_2 arrays directly and remove matching slots. Every add form throws
 * UnsupportedOperationException, so values enter only through the map.
 */
package gnu.trove.f.b;

import gnu.trove.d.H;
import gnu.trove.f_2;
import gnu.trove.g.I;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class fK implements f_2 {

    /**
     * The backing map; every method reads or changes it, and v and q_2 are read from it on each
     * call, so changes made through the map are seen here.
     */
    final fD b;

    /**
     * Stores the given map as is; the view and the map then share all state.
     */
    protected fK(fD map) {
        this.b = map;
    }

    @Override
    public H b() {
        return new fH(this.b, this.b);
    }

    @Override
    public float a() {
        return fK.noEntryValue(this.b);
    }

    @Override
    public int size() {
        return fK.sizeOf(this.b);
    }

    @Override
    public boolean isEmpty() {
        // Uses countOf, linked in its own slot (3), not the size() helper in slot 2; the two are
        // separate call sites.
        return 0 == fK.countOf(this.b);
    }

    @Override
    public boolean a(float k) {
        return fK.containsFloat(this.b, k);
    }

    @Override
    public float[] c() {
        return (float[]) fK.toArray(this.b);
    }

    @Override
    public float[] a(float[] dest) {
        return (float[]) fK.toArrayInto(this.b, dest);
    }

    @Override
    public boolean b(float key) {
        // Adding through this view is rejected, and so are the three other add forms below
        // (b(Collection), b(f_2), c(float[])).
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(float key) {
        // The arrays are read once; values and states are indexed by the same slot number.
        float[] values = this.b.v;
        byte[] states = this.b.q_2;
        // Scans from the last slot down to slot 0, so when a value appears in several slots the
        // highest-numbered one is removed. Example: values {3,5,3} all with state 1 and key 3
        // removes slot 2 and keeps slot 0.
        int i = values.length;
        while (i-- > 0) {
            // Slots with state 0 or 2 are skipped. Because the test is the float != operator, a
            // NaN key never matches, while 0.0f and -0.0f match each other.
            if (states[i] == 0 || states[i] == 2 || key != values[i])
                continue;
            // Returns right after the first removal, so at most one slot is removed per call.
            fK.removeAt(this.b, i);
            return true;
        }
        return false;
    }

    @Override
    public boolean a(Collection<?> collection) {
        // Returns true only when every element is a Float found by containsItem. The first
        // non-Float element, null included since instanceof is false for null, gives false. An
        // empty collection gives true.
        for (Object element : collection) {
            if (element instanceof Float) {
                float value = fK.unbox((Float) element);
                if (fK.containsItem(this.b, value)) continue;
                return false;
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean a(f_2 collection) {
        // Walks the other collection's iterator and stops at the first value not found. An empty
        // collection gives true.
        gnu.trove.d.H iter = collection.b();
        while (iter.hasNext()) {
            float ele = iter.a();
            if (fK.containsSetItem(this.b, ele)) continue;
            return false;
        }
        return true;
    }

    @Override
    public boolean b(float[] array) {
        // An empty array gives true. The first element not found by containsArrayItem ends the
        // loop with false.
        for (float element : array) {
            if (fK.containsArrayItem(this.b, element)) continue;
            return false;
        }
        return true;
    }

    @Override
    public boolean b(Collection<? extends Float> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b(f_2 collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(float[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(Collection<?> collection) {
        // Retain-all: each value whose boxed form the collection does not contain is removed. The
        // result is true only when at least one value was removed.
        boolean modified = false;
        // Removal goes through this view's own iterator rather than the map, so the scan and the
        // removal share one position.
        gnu.trove.d.H iter = this.b();
        while (iter.hasNext()) {
            if (collection.contains(fK.box(iter.a()))) continue;
            iter.remove();
            modified = true;
        }
        return modified;
    }

    @Override
    public boolean c(f_2 collection) {
        // Retaining a collection's own contents can remove nothing, so the scan is skipped and
        // false is returned.
        if (this == collection) {
            return false;
        }
        boolean modified = false;
        gnu.trove.d.H iter = this.b();
        while (iter.hasNext()) {
            if (collection.a(iter.a())) continue;
            iter.remove();
            modified = true;
        }
        return modified;
    }

    @Override
    public boolean d(float[] array) {
        boolean modified = false;
        // sort is called on the caller's own array, not a copy, so any reordering it does is seen
        // by the caller afterwards. The array must be sorted before the binarySearch calls below
        // are used on it.
        fK.sort(array);
        float[] values = this.b.v;
        byte[] states = this.b.q_2;
        int i = values.length;
        while (i-- > 0) {
            // Only slots with state 1 are tested, and a non-negative binarySearch result counts as
            // found. Example: array {2,1} and live values 1 and 4 remove the slot holding 4 and
            // return true.
            if (states[i] != 1 || fK.binarySearch(array, values[i]) >= 0) continue;
            fK.removeSlot(this.b, i);
            modified = true;
        }
        return modified;
    }

    @Override
    public boolean d(Collection<?> collection) {
        // Remove-all for a Collection: each Float element removes at most one matching slot
        // through c(float), and other elements are skipped. Duplicates count, so [3f, 3f] removes
        // two slots holding 3 if the map has two.
        boolean modified = false;
        for (Object element : collection) {
            if (!(element instanceof Float) || !this.c(fK.unboxValue((Float) element)))
                continue;
            modified = true;
        }
        return modified;
    }

    @Override
    public boolean d(f_2 collection) {
        // Removing a collection from itself clears the map and returns true, even when the map was
        // already empty.
        if (this == collection) {
            this.clear();
            return true;
        }
        boolean modified = false;
        // Each value from the other collection removes at most one matching slot. The result is
        // true if any removal happened.
        gnu.trove.d.H iter = collection.b();
        while (iter.hasNext()) {
            if (!this.c(iter.a())) continue;
            modified = true;
        }
        return modified;
    }

    @Override
    public boolean e(float[] array) {
        boolean modified = false;
        // Walks the array from its end; each element removes at most one slot, so a value repeated
        // k times in the array removes up to k slots.
        int i = array.length;
        while (i-- > 0) {
            if (!this.c(array[i])) continue;
            modified = true;
        }
        return modified;
    }

    @Override
    public void clear() {
        // Delegates wholly to clearAll on the map. This view keeps nothing of its own that would
        // need resetting.
        fK.clearAll(this.b);
    }

    @Override
    public boolean a(I procedure) {
        // Passes the procedure through and returns whatever the linked target returns.
        return fK.forEachProc(this.b, procedure);
    }

    @Override
    public String toString() {
        // The buffer starts with text from bX$dz.y. fL gets this view and the same buffer, so
        // whatever it writes during forEachWriting lands between that first text and the second
        // one appended after the walk.
        StringBuilder buf = new StringBuilder(bX$dz.y(""));
        fK.forEachWriting(this.b, new fL(this, buf));
        fK.appendText(buf, bX$dz.y(""));
        return fK.buildString(buf);
    }

    // Resolves a call site target from the encoded owner, name and descriptor.
    private static Object bootstrap(MethodHandles.Lookup caller, String information, MethodType type, String encoded) {
        // attempt controls a loop that runs its body once. It is set to 2 before any work, so a
        // caught exception leaves the loop on the next test and ends in BootstrapMethodError.
        int attempt = 0;
        Exception failure = null;
        while (attempt == 0) {
            MethodHandle handle;
            try {
                attempt = 2;
                int s0 = 0;
                int s1 = 0;
                int s2 = 0;
                int s3 = 0;
                // The four key ints and the four running words s0..s3 together drive the character
                // stream applied to the encoded text.
                int[] key = new int[4];
                char[] letters = information.toCharArray();
                // Packs two 16-bit chars per int, the odd-index char in the high half. Example:
                // letters[0]=0x0041 and letters[1]=0x0042 give key[0]=0x00420041. information
                // needs at least 8 chars; a shorter one throws and ends in BootstrapMethodError.
                key[0] = letters[1] << 16 | letters[0];
                key[1] = letters[3] << 16 | letters[2];
                key[2] = letters[5] << 16 | letters[4];
                key[3] = letters[7] << 16 | letters[6];
                // The encoded text is turned into a char array that is changed in place and then
                // read as the decoded layout.
                char[] pad = encoded.toCharArray();
                int limit = pad.length;
                int index = 0;
                while (index < limit) {
                    // At the start of each 8-char block, s0..s3 are stirred through 48 rounds (0
                    // to 47) using key[round % 4]. The words are never reset, so each block
                    // continues from the previous state.
                    if (index % 8 == 0) {
                        int round = 0;
                        while (round <= 47) {
                            s0 += s1 + (s1 << 6 ^ s1 >> 8) + (key[round % 4] + round);
                            s1 += s0 + (s0 << 6 ^ s0 >> 8) + (key[round % 4] + round);
                            s3 += s2 + (s2 << 6 ^ s2 >> 8) + (key[round % 4] + round);
                            s2 += s3 + (s3 << 6 ^ s3 >> 8) + (key[round % 4] + round);
                            ++round;
                        }
                    }
                    // Positions 0-3 and 4-7 reuse the same four words. Even positions take the
                    // high 16 bits of s0 or s2, odd positions the low 16 bits of s1 or s3 (the
                    // char cast keeps the low 16 bits). Default cannot be reached, since index % 8
                    // is 0..7 for a non-negative index.
                    switch (index % 8) {
                        case 0: {
                            pad[index] = (char)(s0 >> 16 ^ pad[index]);
                            break;
                        }
                        case 1: {
                            pad[index] = (char)(s1 ^ pad[index]);
                            break;
                        }
                        case 2: {
                            pad[index] = (char)(s2 >> 16 ^ pad[index]);
                            break;
                        }
                        case 3: {
                            pad[index] = (char)(s3 ^ pad[index]);
                            break;
                        }
                        case 4: {
                            pad[index] = (char)(s0 >> 16 ^ pad[index]);
                            break;
                        }
                        case 5: {
                            pad[index] = (char)(s1 ^ pad[index]);
                            break;
                        }
                        case 6: {
                            pad[index] = (char)(s2 >> 16 ^ pad[index]);
                            break;
                        }
                        case 7: {
                            pad[index] = (char)(s3 ^ pad[index]);
                            break;
                        }
                        default:
                            break;
                    }
                    ++index;
                }
                // Decoded layout: pad[0] selects the lookup kind and pad[1] is the owner name
                // length n, with the owner name in chars 2..n+1. pad[n+2] is the method name
                // length m, with the name after it and the descriptor filling the rest. Example:
                // n=5, m=3 gives owner 2..6, name 8..10, descriptor from 11.
                Class<?> owner = Class.forName(new String(pad, 2, pad[1]));
                MethodHandle found;
                // The value 184 selects a static lookup; any other value selects a virtual lookup
                // on the owner class.
                switch (pad[0]) {
                    case 184: {
                        // The descriptor is parsed with fK's own class loader, so the types it
                        // names must be visible to that loader.
                        found = caller.findStatic(owner, new String(pad, pad[1] + 3, pad[pad[1] + 2]), MethodType.fromMethodDescriptorString(new String(pad, pad[1] + pad[pad[1] + 2] + 3, pad.length - (pad[1] + pad[pad[1] + 2] + 3)), fK.class.getClassLoader()));
                        break;
                    }
                    default: {
                        found = caller.findVirtual(owner, new String(pad, pad[1] + 3, pad[pad[1] + 2]), MethodType.fromMethodDescriptorString(new String(pad, pad[1] + pad[pad[1] + 2] + 3, pad.length - (pad[1] + pad[pad[1] + 2] + 3)), fK.class.getClassLoader()));
                        break;
                    }
                }
                // Adapts the found handle to the call site type the caller asked for. A mismatch
                // throws WrongMethodTypeException, which is caught above and turned into
                // BootstrapMethodError.
                handle = found.asType(type);
            }
            catch (Exception e) {
                failure = e;
                continue;
            }
            // The target of a ConstantCallSite is fixed, so the link is made once per site.
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    private static float noEntryValue(Object value0) {
        // Pattern shared by every helper below: read the cached cell for this helper's slot, link
        // and store it if absent, then invoke its target.
        CallSiteCell cell;
        block6: {
            cell = CallSiteCell.cells.get(0);
            if (cell == null) {
                try {
                    // Links through the handle from bootstrapHandle, requesting type objToFloat.
                    // keep may return a cell stored by another thread first, and that cell is then
                    // used.
                    cell = CallSiteCell.keep(0, CallSiteCell.site(fK.bootstrapHandle(), MethodHandles.lookup(), "", fK.objToFloat(), ""), null);
                    break block6;
                }
                catch (LinkageError error) {
                    // A linkage failure is cached too, so later calls rethrow the same error
                    // instead of linking again.
                    cell = CallSiteCell.keep(0, null, error);
                }
            }
        }
        try {
            // invokeExact needs the static argument and result types to match the requested type
            // exactly (Object in, float out). That is why the argument is an Object and the result
            // is cast to float.
            return (float)((CallSite)cell.get()).getTarget().invokeExact(value0);
        }
        catch (Throwable throwable) {
            // pass rethrows the Throwable unchanged, checked ones included, so callers see the
            // target's own exception.
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Slot 1 holds a handle rather than a CallSite; every other helper uses it to run its linking.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                // Looks up a static method of fK having the four-argument type from bootstrapType.
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(fK.class, "", fK.bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                // Reflective failures are converted to the matching LinkageError before caching,
                // so get() can rethrow them as errors.
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            }
            catch (LinkageError error) {
                cell = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle)cell.get();
    }

    /**
     * Matches bootstrap's own parameter list, (Lookup, String, MethodType, String) returning
     * Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] clsArray = new Class[4];
        clsArray[0] = MethodHandles.Lookup.class;
        clsArray[1] = String.class;
        clsArray[2] = MethodType.class;
        clsArray[3] = String.class;
        return MethodType.methodType(Object.class, clsArray);
    }

    /**
     * Each small type builder like this fixes the exact type one helper requests and then relies
     * on at invokeExact. Changing one without the matching helper's cast and arguments breaks that
     * helper.
     */
    private static MethodType objToFloat() {
        Class<?>[] clsArray = new Class[1];
        clsArray[0] = Object.class;
        return MethodType.methodType(Float.TYPE, clsArray);
    }

    /**
     * Slot 2, requesting (Object) returning int; the result is size().
     */
    private static int sizeOf(Object value0) {
        CallSiteCell cell;
        block6: {
            cell = CallSiteCell.cells.get(2);
            if (cell == null) {
                try {
                    cell = CallSiteCell.keep(2, CallSiteCell.site(fK.bootstrapHandle(), MethodHandles.lookup(), "", fK.objToInt(), ""), null);
                    break block6;
                }
                catch (LinkageError error) {
                    cell = CallSiteCell.keep(2, null, error);
                }
            }
        }
        try {
            return (int)((CallSite)cell.get()).getTarget().invokeExact(value0);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static MethodType objToInt() {
        Class<?>[] clsArray = new Class[1];
        clsArray[0] = Object.class;
        return MethodType.methodType(Integer.TYPE, clsArray);
    }

    /**
     * Slot 3 uses the same (Object) returning int type as slot 2 but is linked on its own.
     */
    private static int countOf(Object value0) {
        CallSiteCell cell;
        block6: {
            cell = CallSiteCell.cells.get(3);
            if (cell == null) {
                try {
                    cell = CallSiteCell.keep(3, CallSiteCell.site(fK.bootstrapHandle(), MethodHandles.lookup(), "", fK.objToInt(), ""), null);
                    break block6;
                }
                catch (LinkageError error) {
                    cell = CallSiteCell.keep(3, null, error);
                }
            }
        }
        try {
            return (int)((CallSite)cell.get()).getTarget().invokeExact(value0);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Slot 4, (Object, float) returning boolean; a(float) returns this result directly.
     */
    private static boolean containsFloat(Object value0, float k) {
        CallSiteCell cell;
        block6: {
            cell = CallSiteCell.cells.get(4);
            if (cell == null) {
                try {
                    cell = CallSiteCell.keep(4, CallSiteCell.site(fK.bootstrapHandle(), MethodHandles.lookup(), "", fK.objFloatToBool(), ""), null);
                    break block6;
                }
                catch (LinkageError error) {
                    cell = CallSiteCell.keep(4, null, error);
                }
            }
        }
        try {
            return (boolean)((CallSite)cell.get()).getTarget().invokeExact(value0, k);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static MethodType objFloatToBool() {
        Class<?>[] clsArray = new Class[2];
        clsArray[0] = Object.class;
        clsArray[1] = Float.TYPE;
        return MethodType.methodType(Boolean.TYPE, clsArray);
    }

    /**
     * Slot 5. The result is already float[] here, so the cast in c() changes nothing.
     */
    private static float[] toArray(Object value0) {
        CallSiteCell cell;
        block6: {
            cell = CallSiteCell.cells.get(5);
            if (cell == null) {
                try {
                    cell = CallSiteCell.keep(5, CallSiteCell.site(fK.bootstrapHandle(), MethodHandles.lookup(), "", fK.objToFloatArray(), ""), null);
                    break block6;
                }
                catch (LinkageError error) {
                    cell = CallSiteCell.keep(5, null, error);
                }
            }
        }
        try {
            return (float[])((CallSite)cell.get()).getTarget().invokeExact(value0);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static MethodType objToFloatArray() {
        Class<?>[] clsArray = new Class[1];
        clsArray[0] = Object.class;
        return MethodType.methodType(float[].class, clsArray);
    }

    /**
     * Slot 6 passes the caller's destination array through; what is returned is the target's
     * result.
     */
    private static float[] toArrayInto(Object value0, float[] value1) {
        CallSiteCell cell;
        block6: {
            cell = CallSiteCell.cells.get(6);
            if (cell == null) {
                try {
                    cell = CallSiteCell.keep(6, CallSiteCell.site(fK.bootstrapHandle(), MethodHandles.lookup(), "", fK.objFloatArrayToFloatArray(), ""), null);
                    break block6;
                }
                catch (LinkageError error) {
                    cell = CallSiteCell.keep(6, null, error);
                }
            }
        }
        try {
            return (float[])((CallSite)cell.get()).getTarget().invokeExact(value0, value1);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static MethodType objFloatArrayToFloatArray() {
        Class<?>[] clsArray = new Class[2];
        clsArray[0] = Object.class;
        clsArray[1] = float[].class;
        return MethodType.methodType(float[].class, clsArray);
    }

    /**
     * Slot 7, given the map and a slot index. c(float) calls it, and then the scan stops.
     */
    private static void removeAt(Object value0, int value1) {
        CallSiteCell cell;
        block6: {
            cell = CallSiteCell.cells.get(7);
            if (cell == null) {
                try {
                    cell = CallSiteCell.keep(7, CallSiteCell.site(fK.bootstrapHandle(), MethodHandles.lookup(), "", fK.objIntToVoid(), ""), null);
                    break block6;
                }
                catch (LinkageError error) {
                    cell = CallSiteCell.keep(7, null, error);
                }
            }
        }
        // The void call is a statement with no cast, matching the void return in objIntToVoid as
        // invokeExact requires.
        try {
            ((CallSite)cell.get()).getTarget().invokeExact(value0, value1);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static MethodType objIntToVoid() {
        Class<?>[] clsArray = new Class[2];
        clsArray[0] = Object.class;
        clsArray[1] = Integer.TYPE;
        return MethodType.methodType(Void.TYPE, clsArray);
    }

    /**
     * Slot 8; unboxValue in slot 16 has the same type but is a separate call site with its own
     * cached link.
     */
    private static float unbox(Object value0) {
        CallSiteCell cell;
        block6: {
            cell = CallSiteCell.cells.get(8);
            if (cell == null) {
                try {
                    cell = CallSiteCell.keep(8, CallSiteCell.site(fK.bootstrapHandle(), MethodHandles.lookup(), "", fK.objToFloat(), ""), null);
                    break block6;
                }
                catch (LinkageError error) {
                    cell = CallSiteCell.keep(8, null, error);
                }
            }
        }
        try {
            return (float)((CallSite)cell.get()).getTarget().invokeExact(value0);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Slots 9, 10 and 11 share one type but serve a(Collection), a(f_2) and b(float[]) separately.
     */
    private static boolean containsItem(Object value0, float value1) {
        CallSiteCell cell;
        block6: {
            cell = CallSiteCell.cells.get(9);
            if (cell == null) {
                try {
                    cell = CallSiteCell.keep(9, CallSiteCell.site(fK.bootstrapHandle(), MethodHandles.lookup(), "", fK.objFloatToBool(), ""), null);
                    break block6;
                }
                catch (LinkageError error) {
                    cell = CallSiteCell.keep(9, null, error);
                }
            }
        }
        try {
            return (boolean)((CallSite)cell.get()).getTarget().invokeExact(value0, value1);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static boolean containsSetItem(Object value0, float value1) {
        CallSiteCell cell;
        block6: {
            cell = CallSiteCell.cells.get(10);
            if (cell == null) {
                try {
                    cell = CallSiteCell.keep(10, CallSiteCell.site(fK.bootstrapHandle(), MethodHandles.lookup(), "", fK.objFloatToBool(), ""), null);
                    break block6;
                }
                catch (LinkageError error) {
                    cell = CallSiteCell.keep(10, null, error);
                }
            }
        }
        try {
            return (boolean)((CallSite)cell.get()).getTarget().invokeExact(value0, value1);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static boolean containsArrayItem(Object value0, float value1) {
        CallSiteCell cell;
        block6: {
            cell = CallSiteCell.cells.get(11);
            if (cell == null) {
                try {
                    cell = CallSiteCell.keep(11, CallSiteCell.site(fK.bootstrapHandle(), MethodHandles.lookup(), "", fK.objFloatToBool(), ""), null);
                    break block6;
                }
                catch (LinkageError error) {
                    cell = CallSiteCell.keep(11, null, error);
                }
            }
        }
        try {
            return (boolean)((CallSite)cell.get()).getTarget().invokeExact(value0, value1);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Slot 12, float in and Float out; retain-all uses the result as the argument to
     * collection.contains.
     */
    private static Float box(float value0) {
        CallSiteCell cell;
        block6: {
            cell = CallSiteCell.cells.get(12);
            if (cell == null) {
                try {
                    cell = CallSiteCell.keep(12, CallSiteCell.site(fK.bootstrapHandle(), MethodHandles.lookup(), "", fK.floatToBox(), ""), null);
                    break block6;
                }
                catch (LinkageError error) {
                    cell = CallSiteCell.keep(12, null, error);
                }
            }
        }
        try {
            return (Float)((CallSite)cell.get()).getTarget().invokeExact(value0);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static MethodType floatToBox() {
        Class<?>[] clsArray = new Class[1];
        clsArray[0] = Float.TYPE;
        return MethodType.methodType(Float.class, clsArray);
    }

    /**
     * Slot 13, given the caller's array; d(float[]) relies on it before the binary searches.
     */
    private static void sort(float[] value0) {
        CallSiteCell cell;
        block6: {
            cell = CallSiteCell.cells.get(13);
            if (cell == null) {
                try {
                    cell = CallSiteCell.keep(13, CallSiteCell.site(fK.bootstrapHandle(), MethodHandles.lookup(), "", fK.floatArrayToVoid(), ""), null);
                    break block6;
                }
                catch (LinkageError error) {
                    cell = CallSiteCell.keep(13, null, error);
                }
            }
        }
        try {
            ((CallSite)cell.get()).getTarget().invokeExact(value0);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static MethodType floatArrayToVoid() {
        Class<?>[] clsArray = new Class[1];
        clsArray[0] = float[].class;
        return MethodType.methodType(Void.TYPE, clsArray);
    }

    /**
     * Slot 14. d(float[]) treats a non-negative return as a match.
     */
    private static int binarySearch(float[] value0, float value1) {
        CallSiteCell cell;
        block6: {
            cell = CallSiteCell.cells.get(14);
            if (cell == null) {
                try {
                    cell = CallSiteCell.keep(14, CallSiteCell.site(fK.bootstrapHandle(), MethodHandles.lookup(), "", fK.floatArrayFloatToInt(), ""), null);
                    break block6;
                }
                catch (LinkageError error) {
                    cell = CallSiteCell.keep(14, null, error);
                }
            }
        }
        try {
            return (int)((CallSite)cell.get()).getTarget().invokeExact(value0, value1);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static MethodType floatArrayFloatToInt() {
        Class<?>[] clsArray = new Class[2];
        clsArray[0] = float[].class;
        clsArray[1] = Float.TYPE;
        return MethodType.methodType(Integer.TYPE, clsArray);
    }

    /**
     * Slot 15 has the same type as slot 7 but is used by d(float[]) rather than c(float).
     */
    private static void removeSlot(Object value0, int value1) {
        CallSiteCell cell;
        block6: {
            cell = CallSiteCell.cells.get(15);
            if (cell == null) {
                try {
                    cell = CallSiteCell.keep(15, CallSiteCell.site(fK.bootstrapHandle(), MethodHandles.lookup(), "", fK.objIntToVoid(), ""), null);
                    break block6;
                }
                catch (LinkageError error) {
                    cell = CallSiteCell.keep(15, null, error);
                }
            }
        }
        try {
            ((CallSite)cell.get()).getTarget().invokeExact(value0, value1);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static float unboxValue(Object value0) {
        CallSiteCell cell;
        block6: {
            cell = CallSiteCell.cells.get(16);
            if (cell == null) {
                try {
                    cell = CallSiteCell.keep(16, CallSiteCell.site(fK.bootstrapHandle(), MethodHandles.lookup(), "", fK.objToFloat(), ""), null);
                    break block6;
                }
                catch (LinkageError error) {
                    cell = CallSiteCell.keep(16, null, error);
                }
            }
        }
        try {
            return (float)((CallSite)cell.get()).getTarget().invokeExact(value0);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Slot 17 serves clear() and returns nothing.
     */
    private static void clearAll(Object value0) {
        CallSiteCell cell;
        block6: {
            cell = CallSiteCell.cells.get(17);
            if (cell == null) {
                try {
                    cell = CallSiteCell.keep(17, CallSiteCell.site(fK.bootstrapHandle(), MethodHandles.lookup(), "", fK.objToVoid(), ""), null);
                    break block6;
                }
                catch (LinkageError error) {
                    cell = CallSiteCell.keep(17, null, error);
                }
            }
        }
        try {
            ((CallSite)cell.get()).getTarget().invokeExact(value0);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static MethodType objToVoid() {
        Class<?>[] clsArray = new Class[1];
        clsArray[0] = Object.class;
        return MethodType.methodType(Void.TYPE, clsArray);
    }

    /**
     * Slot 18, given the map and the caller's procedure; its boolean result is returned by a(I).
     */
    private static boolean forEachProc(Object value0, Object value1) {
        CallSiteCell cell;
        block6: {
            cell = CallSiteCell.cells.get(18);
            if (cell == null) {
                try {
                    cell = CallSiteCell.keep(18, CallSiteCell.site(fK.bootstrapHandle(), MethodHandles.lookup(), "", fK.objObjToBool(), ""), null);
                    break block6;
                }
                catch (LinkageError error) {
                    cell = CallSiteCell.keep(18, null, error);
                }
            }
        }
        try {
            return (boolean)((CallSite)cell.get()).getTarget().invokeExact(value0, value1);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static MethodType objObjToBool() {
        Class<?>[] clsArray = new Class[2];
        clsArray[0] = Object.class;
        clsArray[1] = Object.class;
        return MethodType.methodType(Boolean.TYPE, clsArray);
    }

    /**
     * Slot 19 is used by toString(), which ignores its boolean result.
     */
    private static boolean forEachWriting(Object value0, Object value1) {
        CallSiteCell cell;
        block6: {
            cell = CallSiteCell.cells.get(19);
            if (cell == null) {
                try {
                    cell = CallSiteCell.keep(19, CallSiteCell.site(fK.bootstrapHandle(), MethodHandles.lookup(), "", fK.objObjToBool(), ""), null);
                    break block6;
                }
                catch (LinkageError error) {
                    cell = CallSiteCell.keep(19, null, error);
                }
            }
        }
        try {
            return (boolean)((CallSite)cell.get()).getTarget().invokeExact(value0, value1);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Slot 20; toString() ignores the returned builder and keeps using its own reference.
     */
    private static StringBuilder appendText(Object value0, Object value1) {
        CallSiteCell cell;
        block6: {
            cell = CallSiteCell.cells.get(20);
            if (cell == null) {
                try {
                    cell = CallSiteCell.keep(20, CallSiteCell.site(fK.bootstrapHandle(), MethodHandles.lookup(), "", fK.objObjToBuilder(), ""), null);
                    break block6;
                }
                catch (LinkageError error) {
                    cell = CallSiteCell.keep(20, null, error);
                }
            }
        }
        try {
            return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(value0, value1);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static MethodType objObjToBuilder() {
        Class<?>[] clsArray = new Class[2];
        clsArray[0] = Object.class;
        clsArray[1] = Object.class;
        return MethodType.methodType(StringBuilder.class, clsArray);
    }

    /**
     * Slot 21 turns the finished buffer into the returned text.
     */
    private static String buildString(Object value0) {
        CallSiteCell cell;
        block6: {
            cell = CallSiteCell.cells.get(21);
            if (cell == null) {
                try {
                    cell = CallSiteCell.keep(21, CallSiteCell.site(fK.bootstrapHandle(), MethodHandles.lookup(), "", fK.objToString(), ""), null);
                    break block6;
                }
                catch (LinkageError error) {
                    cell = CallSiteCell.keep(21, null, error);
                }
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(value0);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static MethodType objToString() {
        Class<?>[] clsArray = new Class[1];
        clsArray[0] = Object.class;
        return MethodType.methodType(String.class, clsArray);
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, never read as both, so one
     * failure is replayed on every later use.
     */
    private static final class CallSiteCell {
        /**
         * Sized 22 for slots 0 to 21; each helper in this class uses its own fixed slot index.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(22);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first cell stored in a slot. Reading the slot again returns that
         * winner, so concurrent linkers agree on one result.
         */
        static CallSiteCell keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteCell(value, error));
            return cells.get(slot);
        }

        /**
         * Rethrows the cached error on every call, so a failed link fails the same way each time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap handle with the given arguments and checks the result. It must be a
         * CallSite whose target type equals args[2], the requested type.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap handle with at least two parameters, the first a Lookup. It then
         * passes the bootstrap's result through an identity handle for the class in args[2], which
         * converts it to that class or throws.
         */
        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Prefers an existing LinkageError cause. Otherwise it picks the error type matching the
         * exception, with IncompatibleClassChangeError as fallback. Only one instanceof test can
         * match, so the later assignments do not overwrite each other.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            }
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
            // The new error's cause is the exception's own cause when present, and otherwise the
            // exception itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Always throws its argument unchanged. The RuntimeException return type only lets callers
         * write throw pass(t); the generic T lets checked throwables leave without a throws
         * clause.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
