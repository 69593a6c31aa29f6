/*
 * Presents a gY float set through the f_2 interface as a view that can query and remove values,
 * while b(float), b(Collection), b(f_2) and c(float[]) throw UnsupportedOperationException. Most
 * queries and removals forward to gY through private static helpers. Each helper links a
 * method-handle call site on first use through bootstrapCallSite and caches it, or the linkage
 * error, in its own CallSiteLinkage cell. c(float) and d(float[]) read gY's parallel value and
 * state arrays directly and remove by slot index. Helpers link lazily and independently, so public
 * methods may be called in any order, but a helper whose link failed keeps failing.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.he;
import gnu.trove.f.b.gY;
import gnu.trove.f_2;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class hf implements f_2 {
    /**
     * Backing set shared with the iterators made by b(). The constructor stores the reference it
     * is given, so removals through this view act on that same gY instance.
     */
    final gY b;

    public hf(gY set) {
        this.b = set;
    }

    @Override
    public float a() {
        // The result comes from the call site in cell 0, which takes gY as its only argument and
        // returns a float.
        return readFloat(b);
    }

    @Override
    public int size() {
        return getSize(b);
    }

    @Override
    public boolean isEmpty() {
        // Uses its own call site in cell 3, separate from size()'s cell 2, and tests its int
        // result against zero.
        return 0 == countOf(b);
    }

    @Override
    public boolean a(float entry) {
        return containsFloat(b, entry);
    }

    @Override
    public gnu.trove.d.H b() {
        // The iterator is built on the backing set, so iterator.remove() in c(Collection) and
        // c(f_2) removes from gY.
        return new he(b, b);
    }

    @Override
    public float[] c() {
        return toFloatArray(b);
    }

    @Override
    public float[] a(float[] dest) {
        // The caller's array and gY are passed to the cell 6 call site, and its returned array is
        // handed back unchanged.
        return toArray(b, dest);
    }

    @Override
    public boolean b(float entry) {
        throw new UnsupportedOperationException();
    }

    /**
     * Scans slots from the last index down. Slots with state 0 or 2 are skipped, and the first
     * other slot whose value equals entry is removed. At most one slot is removed per call.
     * Because == is used, a NaN entry never matches, and -0.0f matches a stored 0.0f.
     */
    @Override
    public boolean c(float entry) {
        float[] values = b.v;
        byte[] states = b.q_2;
        int index = values.length;

        while (index-- > 0) {
            if (states[index] != 0 && states[index] != 2 && entry == values[index]) {
                // Removal is by slot index through the cell 7 call site, so the value is not
                // searched for a second time.
                removeSlot(b, index);
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean a(Collection<?> collection) {
        // containsAll over boxed values. An empty collection gives true. Any element that is not a
        // Float, null included, ends the check with false.
        Iterator<?> iterator = collection.iterator();

        while (iterator.hasNext()) {
            Object element = iterator.next();

            if (element instanceof Float) {
                float value = unboxFloat((Float) element);

                if (!containsFloatOf(b, value)) {
                    return false;
                }
            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean a(f_2 set) {
        // Walks the other set's iterator. An empty set gives true, and the first value gY does not
        // hold gives false.
        gnu.trove.d.H iterator = set.b();

        while (iterator.hasNext()) {
            if (!hasFloat(b, iterator.a())) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean b(float[] array) {
        // Same rule as the collection form: an empty array gives true, and the first absent value
        // gives false.
        for (float element : array) {
            if (!containsArrayElement(b, element)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean b(Collection<? extends Float> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b(f_2 set) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(float[] array) {
        throw new UnsupportedOperationException();
    }

    /**
     * Keeps only values the collection contains. Each stored value is boxed so that
     * collection.contains tests it as a Float, and misses are removed through the iterator, not
     * through c(float).
     */
    @Override
    public boolean c(Collection<?> collection) {
        boolean changed = false;
        gnu.trove.d.H iterator = this.b();

        while (iterator.hasNext()) {
            if (!collection.contains(boxFloat(iterator.a()))) {
                iterator.remove();
                changed = true;
            }
        }

        return changed;
    }

    @Override
    public boolean c(f_2 set) {
        // Retaining a set within itself changes nothing, so the same instance returns false at
        // once.
        if (this == set) {
            return false;
        }

        boolean changed = false;
        gnu.trove.d.H iterator = this.b();

        while (iterator.hasNext()) {
            // Membership in the other set is tested with its a(float), and values it lacks are
            // removed through this view's iterator.
            if (!set.a(iterator.a())) {
                iterator.remove();
                changed = true;
            }
        }

        return changed;
    }

    @Override
    public boolean d(float[] array) {
        boolean changed = false;
        // The caller's array is handed to sortFloats before the scan, and compareFloat later
        // receives that same array.
        sortFloats(array);
        float[] values = this.b.v;
        byte[] states = this.b.q_2;

        int index = values.length;

        // Walks slots from the end and looks only at state 1. A slot is removed when compareFloat
        // returns a negative value for its value against the array.
        while (index-- > 0) {
            if (states[index] == 1 && compareFloat(array, values[index]) < 0) {
                removeIndex(b, index);
                changed = true;
            }
        }

        return changed;
    }

    @Override
    public boolean d(Collection<?> collection) {
        boolean changed = false;
        Iterator<?> iterator = collection.iterator();

        while (iterator.hasNext()) {
            Object element = iterator.next();

            if (element instanceof Float && c(unboxValue((Float) element))) {
                changed = true;
            }
        }

        return changed;
    }

    @Override
    public boolean d(f_2 set) {
        if (this == set) {
            clear();
            return true;
        }

        boolean changed = false;
        gnu.trove.d.H iterator = set.b();

        while (iterator.hasNext()) {
            // changed becomes true if any value in the other set was found and removed here.
            if (c(iterator.a())) {
                changed = true;
            }
        }

        return changed;
    }

    @Override
    public boolean e(float[] array) {
        boolean changed = false;
        int index = array.length;

        while (index-- > 0) {
            if (c(array[index])) {
                changed = true;
            }
        }

        return changed;
    }

    @Override
    public void clear() {
        clearAll(b);
    }

    @Override
    public boolean a(gnu.trove.g.I procedure) {
        // The procedure goes to the cell 18 call site as an Object, and its boolean result is
        // returned as is.
        return forEachFloat(b, procedure);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(bX$dz.y(""));
        forEachEntry(b, new hg(this, builder));
        appendTo(builder, bX$dz.y(""));
        return buildString(builder);
    }

    // Decodes the site descriptor (owner class, member name, method descriptor)
    // with a key derived from the method name, then binds the resolved handle.
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String methodName, MethodType methodType, String siteName) {
        // Linking a call site: build the key, decode siteName in place, resolve the member it
        // names, adapt it to methodType and wrap it in a ConstantCallSite.
        int state = 0;
        int match0 = 0;
        int match1 = 0;
        int match2 = 0;
        int match3 = 0;
        java.lang.invoke.MethodHandle handle = null;
        Exception stored = null;

        while (state == 0) {
            try {
                // state is set to 2 before any work, so the loop body runs exactly once. An
                // exception leads to continue, the loop test then fails, and the method ends in
                // BootstrapMethodError.
                state = 2;
                int[] key = new int[4];
                // The method name must have at least eight chars. A shorter one throws
                // ArrayIndexOutOfBoundsException, which becomes the BootstrapMethodError below.
                char[] text = methodName.toCharArray();
                // Chars are packed in pairs, high index in the upper 16 bits. For example, chars
                // 0x61 at index 0 and 0x62 at index 1 give 0x00620061.
                key[0] = (int)(text[1] << 16 | text[0]);
                key[1] = (int)(text[3] << 16 | text[2]);
                key[2] = (int)(text[5] << 16 | text[4]);
                key[3] = (int)(text[7] << 16 | text[6]);
                char[] encoded = siteName.toCharArray();
                int pos = 0;

                while (pos < encoded.length) {
                    // Every eighth char (word 0) first runs 48 rounds that advance all four
                    // accumulators using the key. Int arithmetic wraps on overflow.
                    int word = pos % 8;
                    if (word == 0) {
                        int cycle = 0;
                        while (cycle <= 47) {
                            match1 += match0 + (match0 << 6 ^ match0 >> 8) + (key[cycle % 4] + cycle);
                            match0 += match1 + (match1 << 6 ^ match1 >> 8) + (key[cycle % 4] + cycle);
                            match3 += match2 + (match2 << 6 ^ match2 >> 8) + (key[cycle % 4] + cycle);
                            match2 += match3 + (match3 << 6 ^ match3 >> 8) + (key[cycle % 4] + cycle);
                            ++cycle;
                        }
                    }
                    // Even positions are XORed with the upper 16 bits of match0 or match2, and odd
                    // positions with the low 16 bits of match1 or match3.
                    switch ((int)word) {
                        case 0 :
                            encoded[pos] = (char)(match0 >> 16 ^ encoded[pos]);
                            break;
                        case 1 :
                            encoded[pos] = (char)((char)match1 ^ encoded[pos]);
                            break;
                        case 2 :
                            encoded[pos] = (char)(match2 >> 16 ^ encoded[pos]);
                            break;
                        case 3 :
                            encoded[pos] = (char)((char)match3 ^ encoded[pos]);
                            break;
                        case 4 :
                            encoded[pos] = (char)(match0 >> 16 ^ encoded[pos]);
                            break;
                        case 5 :
                            encoded[pos] = (char)((char)match1 ^ encoded[pos]);
                            break;
                        case 6 :
                            encoded[pos] = (char)(match2 >> 16 ^ encoded[pos]);
                            break;
                        case 7 :
                            encoded[pos] = (char)((char)match3 ^ encoded[pos]);
                            break;
                        default :
                            break;
                    }
                    ++pos;
                }

                // The decoded chars are laid out as a kind char, the owner name length and owner
                // name, the member name length and member name, then the descriptor. The owner
                // name starts at index 2 and is encoded[1] chars long.
                Class owner = Class.forName(new String(encoded, 2, encoded[1]));
                MethodHandle found;
                // The value 184 in the first char selects findStatic, and any other value selects
                // findVirtual.
                switch (encoded[0]) {
                    case 184 :
                        // Worked layout: with encoded[1] = 5 the owner name spans indices 2 to 6,
                        // the member name length is at index 7 and the name starts at 8. If that
                        // length is 3, the descriptor runs from index 11 to the end.
                        found = lookup.findStatic(owner, new String(encoded, 3 + encoded[1], encoded[2 + encoded[1]]), MethodType.fromMethodDescriptorString(new String(encoded, 3 + encoded[1] + encoded[2 + encoded[1]], encoded.length - (3 + encoded[1] + encoded[2 + encoded[1]])), hf.class.getClassLoader()));
                        break;
                    default :
                        found = lookup.findVirtual(owner, new String(encoded, 3 + encoded[1], encoded[2 + encoded[1]]), MethodType.fromMethodDescriptorString(new String(encoded, 3 + encoded[1] + encoded[2 + encoded[1]], encoded.length - (3 + encoded[1] + encoded[2 + encoded[1]])), hf.class.getClassLoader()));
                }
                // asType adapts the found handle to the exact type the caller requested.
                // CallSiteLinkage.site compares against that type before the site is used with
                // invokeExact.
                handle = found.asType(methodType);
            } catch (Exception caught) {
                stored = caught;
                continue;
            }
            // A ConstantCallSite fixes the target for good, so each cell links once.
            return new ConstantCallSite(handle);
        }

        Exception failure = stored;
        // The error is thrown without a cause.
        throw new BootstrapMethodError();
    }

    /**
     * Cell 0 holds this site. A null cell means it is not linked yet, and the cell is read without
     * locking.
     */
    private static float readFloat(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // A BootstrapMethodError from site is a LinkageError, so it is cached, and every
                // later call rethrows that same error object from get().
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", floatFromObjectType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, (Object)null, error);
            }
        }

        try {
            // invokeExact needs the call's static type (Object)float to match the target's type
            // exactly. That is why the result is cast to float, and why site() checks the type
            // first.
            return (float)((CallSite)linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            // Anything the target throws is rethrown unchanged, checked exceptions included,
            // through pass.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to this class's static bootstrap, looked up with the four-argument
     * bootstrapType. Every other cell relies on this one.
     */
    private static MethodHandle getBootstrap() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(hf.class, "", bootstrapType()), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError by failure,
                // so they can be cached like other linkage errors.
                linked = CallSiteLinkage.keep(1, (Object)null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, (Object)null, error);
            }
        }

        // Rethrows the cached error if the lookup failed, so each helper that links afterwards
        // fails with it.
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrapCallSite's parameters: lookup, name, requested type and encoded site
        // text, returning Object.
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType floatFromObjectType() {
        Class[] parameters = new Class[]{Object.class};
        return MethodType.methodType(Float.TYPE, parameters);
    }

    private static int getSize(Object target) {
        // Cell 2, type (Object)int; used only by size().
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", intFromObjectType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, (Object)null, error);
            }
        }

        try {
            return (int)((CallSite)linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType intFromObjectType() {
        Class[] parameters = new Class[]{Object.class};
        return MethodType.methodType(Integer.TYPE, parameters);
    }

    private static int countOf(Object target) {
        // Cell 3 has the same type as cell 2 but links separately, so isEmpty and size may resolve
        // to different members.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", intFromObjectType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, (Object)null, error);
            }
        }

        try {
            return (int)((CallSite)linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 4, (Object, float)boolean; serves the public a(float) query.
     */
    private static boolean containsFloat(Object target, float argument) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", objectFloatToBooleanType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, (Object)null, error);
            }
        }

        try {
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType objectFloatToBooleanType() {
        Class[] parameters = new Class[]{Object.class, Float.TYPE};
        return MethodType.methodType(Boolean.TYPE, parameters);
    }

    /**
     * Cell 5, (Object)float[]; the casts match the site's declared return type for invokeExact.
     */
    private static float[] toFloatArray(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", floatArrayFromObjectType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, (Object)null, error);
            }
        }

        try {
            return (float[])((float[])((CallSite)linked.get()).getTarget().invokeExact(target));
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType floatArrayFromObjectType() {
        Class[] parameters = new Class[]{Object.class};
        return MethodType.methodType(float[].class, parameters);
    }

    /**
     * Cell 6 takes the caller's destination array as the second argument.
     */
    private static float[] toArray(Object target, float[] argument) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", objectFloatArrayToFloatArrayType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, (Object)null, error);
            }
        }

        try {
            return (float[])((float[])((CallSite)linked.get()).getTarget().invokeExact(target, argument));
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType objectFloatArrayToFloatArrayType() {
        Class[] parameters = new Class[]{Object.class, float[].class};
        return MethodType.methodType(float[].class, parameters);
    }

    /**
     * Cell 7, (Object, int)void; called only with an index whose state c(float) has already
     * checked.
     */
    private static void removeSlot(Object target, int argument) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", objectIntToVoidType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, (Object)null, error);
            }
        }

        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType objectIntToVoidType() {
        Class[] parameters = new Class[]{Object.class, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 8 receives a Float already known to be non-null, since a(Collection) checks instanceof
     * first.
     */
    private static float unboxFloat(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", floatFromObjectType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, (Object)null, error);
            }
        }

        try {
            return (float)((CallSite)linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 9 is used per element by a(Collection) and returns at the first false.
     */
    private static boolean containsFloatOf(Object target, float argument) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", objectFloatToBooleanType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, (Object)null, error);
            }
        }

        try {
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 10 serves a(f_2), one call per value from the other set's iterator.
     */
    private static boolean hasFloat(Object target, float argument) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", objectFloatToBooleanType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, (Object)null, error);
            }
        }

        try {
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 11 serves b(float[]), one call per array element.
     */
    private static boolean containsArrayElement(Object target, float argument) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", objectFloatToBooleanType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, (Object)null, error);
            }
        }

        try {
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 12, (float)Float; used by c(Collection) so that collection.contains receives a boxed
     * value.
     */
    private static Float boxFloat(float value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", floatToBoxType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, (Object)null, error);
            }
        }

        try {
            return (Float)((CallSite)linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType floatToBoxType() {
        Class[] parameters = new Class[]{Float.TYPE};
        return MethodType.methodType(Float.class, parameters);
    }

    /**
     * Cell 13, (float[])void; receives the caller's array, not a copy.
     */
    private static void sortFloats(float[] array) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", floatArrayToVoidType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(13, (Object)null, error);
            }
        }

        try {
            ((CallSite)linked.get()).getTarget().invokeExact(array);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType floatArrayToVoidType() {
        Class[] parameters = new Class[]{float[].class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 14, (float[], float)int; d(float[]) treats only a negative result as a reason to
     * remove.
     */
    private static int compareFloat(float[] array, float value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", floatArrayFloatToIntType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(14, (Object)null, error);
            }
        }

        try {
            return (int)((CallSite)linked.get()).getTarget().invokeExact(array, value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType floatArrayFloatToIntType() {
        Class[] parameters = new Class[]{float[].class, Float.TYPE};
        return MethodType.methodType(Integer.TYPE, parameters);
    }

    /**
     * Cell 15 has the same type as cell 7 but links separately; used by d(float[]).
     */
    private static void removeIndex(Object target, int argument) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", objectIntToVoidType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(15, (Object)null, error);
            }
        }

        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 16 unboxes for d(Collection) after its instanceof check.
     */
    private static float unboxValue(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", floatFromObjectType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(16, (Object)null, error);
            }
        }

        try {
            return (float)((CallSite)linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 17, (Object)void; takes the backing set and returns nothing.
     */
    private static void clearAll(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", objectToVoidType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(17, (Object)null, error);
            }
        }

        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType objectToVoidType() {
        Class[] parameters = new Class[]{Object.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 18 takes the procedure as a plain Object, matching the site's (Object, Object)boolean
     * type.
     */
    private static boolean forEachFloat(Object target, Object argument) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", objectObjectToBooleanType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(18, (Object)null, error);
            }
        }

        try {
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType objectObjectToBooleanType() {
        Class[] parameters = new Class[]{Object.class, Object.class};
        return MethodType.methodType(Boolean.TYPE, parameters);
    }

    /**
     * Cell 19 has the same type as cell 18 but its own link; toString ignores its boolean result.
     */
    private static boolean forEachEntry(Object target, Object argument) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", objectObjectToBooleanType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(19, (Object)null, error);
            }
        }

        try {
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 20, (Object, Object)StringBuilder; toString passes the builder first and the text
     * second.
     */
    private static StringBuilder appendTo(Object target, Object argument) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(20, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", objectObjectToBuilderType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(20, (Object)null, error);
            }
        }

        try {
            return (StringBuilder)((StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(target, argument));
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType objectObjectToBuilderType() {
        Class[] parameters = new Class[]{Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Cell 21 turns the builder into the String that toString returns.
     */
    private static String buildString(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(21, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", objectToStringType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(21, (Object)null, error);
            }
        }

        try {
            return (String)((String)((CallSite)linked.get()).getTarget().invokeExact(target));
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType objectToStringType() {
        Class[] parameters = new Class[]{Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Caches each linked call site, or the error its linking raised, by cell index.
    private static final class CallSiteLinkage {
        /**
         * 22 cells, indexed 0 to 21, one per helper. Cell 1 holds the bootstrap handle, and the
         * others hold call sites.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(22);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs an entry only while the cell is null, so when threads race the
         * first writer wins. Returning the cell's current content makes every thread use that
         * winning entry, even one whose own result lost.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached linkage failure is rethrown on every use, so a helper never retries linking.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Arguments are passed in the bootstrap's order, and arguments[2] is the requested
         * MethodType. The returned object must be a CallSite whose target type equals it exactly,
         * as later invokeExact calls demand.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                // Errors pass through unchanged. Any other throwable is wrapped in
                // BootstrapMethodError, a LinkageError that callers cache.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Checks that the bootstrap takes at least two parameters with a Lookup first, calls it,
         * and passes the result through the identity handle for the Class in arguments[2]. That
         * converts the result to that class or fails.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the default is
         * IncompatibleClassChangeError, replaced by IllegalAccessError, NoSuchMethodError or
         * NoSuchFieldError for those exception types.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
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

                // The new error's cause is the original's cause when there is one, else the
                // original exception itself.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * T is inferred as RuntimeException at the call sites, so a checked throwable escapes
         * without being declared. The method never returns, and the RuntimeException return type
         * only lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw ((T)thrown);
        }
    }
}
