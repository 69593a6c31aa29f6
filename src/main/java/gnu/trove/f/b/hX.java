/*
 * Presents the byte keys held by the wrapped hS as a collection that can be read and shrunk but
 * not grown: every add method throws UnsupportedOperationException. Lookups, removals, sorting,
 * boxing and string building all go through private static call sites. Each site is linked on
 * first use by bootstrapCallSite and cached in one cell of CallSiteLinkage.cells, so later calls
 * reuse the same target. Removal loops read the wrapped object's parallel arrays b (keys) and d
 * (values) directly and skip slots whose value is aa.p_2 or aa.e. Bulk retain and remove methods
 * either run the hZ iterator returned by b() or call the single-value remove c(byte).
 */
package gnu.trove.f.b;

import gnu.trove.linkage.hZ;
import gnu.trove.a_2;
import gnu.trove.c.a.aa;
import gnu.trove.d.g;
import gnu.trove.g.h;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Every query and removal reaches the wrapped object through the field b, so changes made here
 * show in that object and changes there show here.
 */
public class hX implements a_2 {

    /**
     * Set once by the constructor and read on every call; its own fields b and d are indexed in
     * parallel, so one index names a key and its value.
     */
    public final hS b;

    hX(hS set) {
        this.b = set;
    }

    @Override
    public g b() {
        // Each call builds a new hZ over this view; retain methods rely on that iterator's remove
        // to drop entries while walking.
        return new hZ(this);
    }

    @Override
    public byte a() {
        // Passes through the wrapped object's r field unchanged.
        return b.r;
    }

    @Override
    public int size() {
		    // The count is whatever the (Object)int site in cell 0 returns for the wrapped object.
		    return siteSize(b);
    }

    @Override
    public boolean isEmpty() {
		    // Uses its own cell, 2, with the same (Object)int type as size, and reports empty only
		    // when that site returns exactly 0.
		    return 0 == siteIsEmpty(b);
    }

    @Override
    public boolean a(byte entry) {
		    // Asks the (Object,byte)boolean site in cell 3 and returns its answer directly.
		    return siteContains(this.b,entry);
    }

    @Override
    public byte[] c() {
		    // The site in cell 4 returns a byte[] for the wrapped object; the cast matches the
		    // helper's declared return type.
		    return (byte[]) siteToByteArray(b);
    }

    @Override
    public byte[] a(byte[] dest) {
		    // dest goes to the site in cell 5 unchanged, and the array that site returns is the
		    // result.
		    return (byte[]) siteFillArray(b,dest);
    }

    @Override
    public boolean b(byte entry) {
        // Adding through this view is refused for every value, so only removal and query methods
        // change or read the contents.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(byte entry) {
        // Both arrays are read fresh on each call, so the scan sees the wrapped object's current
        // arrays.
        byte[] keys = this.b.b;
        Object[] vals = this.b.d;

        // The loop is bounded by keys.length but also indexes vals, so both arrays must have at
        // least that many slots.
        int index = keys.length;
        while (index-- > 0) {
            // A slot counts only when its value is neither sentinel. For example, a slot holding
            // the same byte whose value is aa.e is skipped, and the scan moves to the next lower
            // index.
            if (vals[index] != aa.p_2 && vals[index] != aa.e && entry == keys[index]) {
		    // Removal goes by index through cell 6, and the method returns at the first match, so
		    // at most one slot is removed per call.
		    siteRemoveAt(this.b, index);

                return true;
            }
        }
        return false;
    }

    @Override
    public boolean a(Collection<?> collection) {
        // Any element that is not a Byte ends the check with false, and an empty collection yields
        // true.
        for (Object element : collection) {
            if (element instanceof Byte) {
                // Unboxing runs through cell 7 before the membership test through cell 8.
                byte element_byte = siteUnbox((Byte) element);

                if (! (siteContainsAll(this.b,element_byte))) {
                    return false;
                }

            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean a(a_2 collection) {
        // Walks the other collection's iterator and stops at the first value the cell 9 site
        // rejects; an empty source gives true.
        g iterator = collection.b();

        while (iterator.hasNext ()) {
		    if (! (siteContainsElement(b, iterator.a()))) {
                return false;
            }

        }

        return true;
    }

    @Override
    public boolean b(byte[] array) {
        // The same per-element test as above, using cell 10; an empty array gives true.
        for (byte element : array) {
		    if (! (siteContainsEach(this.b,element))) {
                return false;
            }

        }

        return true;
    }

    @Override
    public boolean b(Collection<? extends Byte> collection) {
        // Bulk adds from any source are refused the same way as the single-value add.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b(a_2 collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(byte[] values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(Collection<?> collection) {
        // Set to true by the first removal and never reset, so the result tells whether at least
        // one key was dropped.
        boolean changed = false;
        g byteIterator = this.b();

        while (byteIterator.hasNext ()) {
            // Each byte is boxed through cell 11 because Collection.contains takes an Object. A
            // Byte that is absent from the argument is removed through the iterator, which keeps
            // the walk valid.
            if (! (collection.contains(siteBox(byteIterator.a())))) {
                byteIterator.remove();
                changed = true;

            }

        }

        return changed;
    }

    @Override
    public boolean c(a_2 collection) {
        // Retaining only the members of this same view cannot drop anything, so the walk is
        // skipped and false is returned.
        if (this == collection) {
            return false;
        }

        boolean changed = false;
        g byteIterator = this.b();

        while (byteIterator.hasNext ()) {
            // Membership is checked with the other view's a(byte), so no boxing is needed here.
            if (! (collection.a(byteIterator.a()))) {
                byteIterator.remove();
                changed = true;

            }

        }

        return changed;
    }

    @Override
    public boolean d(byte[] array) {
        boolean modified = false;
        // The caller's array is reordered in place through cell 12, because the later search in
        // cell 13 needs sorted input.
        siteSort(array);

        byte[] keys = this.b.b;
        Object[] vals = this.b.d;

        // This loop is bounded by vals.length, unlike c(byte), which is bounded by keys.length.
        int index = vals.length;
        while (index-- > 0) {
            if (vals[index] != aa.p_2 && vals[index] != aa.e) {
		    // A negative index from the search means the key is missing from the array. For
		    // example, with array {1, 3} a key of 2 gives a negative result, so that slot is
		    // removed through cell 14.
		    if (! (siteBinarySearch(array,keys[index])>=0)) {
		        siteRemoveSlot(this.b, index);

                modified = true;
		    }

            }

        }

        return modified;
    }

    @Override
    public boolean d(Collection<?> collection) {
        boolean changed = false;

        for (Object element : collection) {
            // Elements that are not Byte are skipped instead of ending the loop. Each Byte is
            // unboxed through cell 15 and removed with c(byte), which removes at most one slot per
            // call.
            if (element instanceof Byte && this.c(siteUnboxElement((Byte) element))) {
                changed = true;
            }
        }

        return changed;
    }

    @Override
    public boolean d(a_2 collection) {
        // Removing every member of this same view empties it. clear is used instead of iterating
        // one view while removing from it, and true is returned without first checking whether
        // anything was present.
        if (this == collection) {
            this.clear();

            return true;
        }

        boolean changed = false;
        g iterator = collection.b();

        while (iterator.hasNext ()) {
            // Each value from the other collection is removed through c(byte), so the result is
            // true when any single removal succeeded.
            if (this.c(iterator.a())) {
                changed = true;
            }

        }

        return changed;
    }

    @Override
    public boolean e(byte[] values) {
        boolean changed = false;

        // The array is walked from its last element down. Duplicate values just repeat the remove,
        // and the repeat returns false once that key is gone.
        int index = values.length;
        while (index-- > 0) {
            if (this.c(values[index])) {
                changed = true;
            }
        }

        return changed;
    }

    @Override
    public void clear() {
		    // Delegates to the void site in cell 16 with the wrapped object.
		    siteClear(b);
    }

    @Override
    public boolean a(h v) {
        // The procedure h is passed as an Object to the (Object,Object)boolean site in cell 17,
        // and that site's answer is returned.
        return siteMatches(b,v);
    }

    @Override
    public String toString() {
        // The builder starts with the string returned by bX$dz.y.
        StringBuilder buffer = new StringBuilder (bX$dz.y(""));
        // The site in cell 18 gets the wrapped object and an hY built from this view and the
        // buffer; its boolean result is ignored.
        this.siteForEach(b, new hY(this, buffer));
	    // A second bX$dz.y result is appended through the site in cell 19, and the cell 20 site
	    // turns the buffer into the returned String.
	    siteAppend(buffer,bX$dz.y(""));

        return siteToString(buffer);
    }

    // Decodes the owner class, method name and descriptor packed into encodedData and links a call site to that method.
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String encodedName, MethodType type, String encodedData) {
        try {
            // The first eight characters of encodedName are packed into four ints, two characters
            // each, with the odd-index character in the high 16 bits. A shorter name throws, and
            // the catch below turns that into BootstrapMethodError.
            final int[] key = new int[4];
            char[] name = encodedName.toCharArray();
            key[0] = name[1] << 16 | name[0];
            key[1] = name[3] << 16 | name[2];
            key[2] = name[5] << 16 | name[4];
            key[3] = name[7] << 16 | name[6];
            char[] data = encodedData.toCharArray();
            // Four running state words are re-mixed for 48 rounds before characters 0, 8, 16 and
            // so on, so each group of eight characters sees a new state.
            int v0 = 0, v1 = 0, v2 = 0, v3 = 0;
            for (int j = 0; j < data.length; j++) {
                if (j % 8 == 0) {
                    for (int i = 0; i <= 47; i++) {
                        v1 += v0 + ((v0 << 6) ^ (v0 >> 8)) + (key[i % 4] + i);
                        v0 += v1 + ((v1 << 6) ^ (v1 >> 8)) + (key[i % 4] + i);
                        v3 += v2 + ((v2 << 6) ^ (v2 >> 8)) + (key[i % 4] + i);
                        v2 += v3 + ((v3 << 6) ^ (v3 >> 8)) + (key[i % 4] + i);
                    }
                }
                // Each character is XORed with one state word chosen by its position modulo 8.
                // Even positions use the word shifted right by 16, and assigning back to a char
                // keeps only the low 16 bits.
                switch (j % 8) {
                    case 0 -> data[j] ^= v0 >> 16;
                    case 1 -> data[j] ^= v1;
                    case 2 -> data[j] ^= v2 >> 16;
                    case 3 -> data[j] ^= v3;
                    case 4 -> data[j] ^= v0 >> 16;
                    case 5 -> data[j] ^= v1;
                    case 6 -> data[j] ^= v2 >> 16;
                    case 7 -> data[j] ^= v3;
                }
            }
            // Layout of the result: data[1] is the class-name length and the name starts at index
            // 2. For example, if data[1] is 5, the class name spans indices 2 to 6, the
            // method-name length sits at index 7, and the method name starts at index 8.
            final Class<?> owner = Class.forName(new String(data, 2, data[1]));
            // The value '\270' in data[0] selects a static lookup; every other value selects a
            // virtual lookup on the same owner, name and descriptor.
            final MethodHandle handle = switch (data[0]) {
                case '\270' -> lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                        MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), hX.class.getClassLoader()));
                default -> lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                        MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), hX.class.getClassLoader()));
            };
            // asType adapts the found handle to the call-site type so later invokeExact calls
            // match it exactly.
            return new ConstantCallSite(handle.asType(type));
        } catch (final Exception caught) {
            // Every failure, including index errors from short input, becomes a
            // BootstrapMethodError that carries no cause.
            throw new BootstrapMethodError();
        }
    }

    private static int siteSize(Object context) {
        // Cell 0 is checked first so linking happens only once; later calls reuse the stored site
        // or stored error.
        CallSiteLinkage cache = CallSiteLinkage.cells.get(0);
        if (cache == null) {
            try {
                // Arguments are lookup, name, type and data, so index 2 is the MethodType that
                // site() compares against the target type.
                cache = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", sizeType(), ""), null);
            } catch (LinkageError error) {
                // A linking error is stored instead of thrown here, so this call and every later
                // call rethrow that same error through get().
                cache = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's type to match the site exactly, which the (int) cast
            // and the Object parameter provide.
            return (int) ((CallSite) cache.get()).getTarget().invokeExact(context);
        } catch (Throwable thrown) {
            // pass rethrows any Throwable unchanged, including checked ones, without wrapping it.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds a MethodHandle to this class's bootstrap method, not a call site, and every
        // site helper shares it.
        CallSiteLinkage cache = CallSiteLinkage.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(hX.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into matching linkage errors before they are
                // stored.
                cache = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                cache = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        // The order Lookup, String, MethodType, String matches bootstrapCallSite's parameters.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }

    private static MethodType sizeType() {
        // size and isEmpty both use this type but keep separate cells, 0 and 2.
        return MethodType.methodType(int.class, Object.class);
    }

    private static int siteIsEmpty(Object context) {
        CallSiteLinkage cache = CallSiteLinkage.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", sizeType(), ""), null);
            } catch (LinkageError error) {
                cache = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) cache.get()).getTarget().invokeExact(context);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static boolean siteContains(Object context, byte value) {
        CallSiteLinkage cache = CallSiteLinkage.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", containsType(), ""), null);
            } catch (LinkageError error) {
                cache = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cache.get()).getTarget().invokeExact(context, value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType containsType() {
        // Cells 3, 8, 9 and 10 all link with this (Object,byte)boolean type, each to its own site.
        return MethodType.methodType(boolean.class, Object.class, byte.class);
    }

    private static byte[] siteToByteArray(Object context) {
        CallSiteLinkage cache = CallSiteLinkage.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", toArrayType(), ""), null);
            } catch (LinkageError error) {
                cache = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (byte[]) ((CallSite) cache.get()).getTarget().invokeExact(context);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType toArrayType() {
        return MethodType.methodType(byte[].class, Object.class);
    }

    private static byte[] siteFillArray(Object context, byte[] dest) {
        CallSiteLinkage cache = CallSiteLinkage.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", fillArrayType(), ""), null);
            } catch (LinkageError error) {
                cache = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (byte[]) ((CallSite) cache.get()).getTarget().invokeExact(context, dest);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType fillArrayType() {
        return MethodType.methodType(byte[].class, Object.class, byte[].class);
    }

    private static void siteRemoveAt(Object context, int index) {
        CallSiteLinkage cache = CallSiteLinkage.cells.get(6);
        if (cache == null) {
            try {
                cache = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", removeAtType(), ""), null);
            } catch (LinkageError error) {
                cache = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            ((CallSite) cache.get()).getTarget().invokeExact(context, index);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType removeAtType() {
        // Cells 6 and 14 both use this (Object,int)void type for removal by slot index.
        return MethodType.methodType(void.class, Object.class, int.class);
    }

    private static byte siteUnbox(Object context) {
        CallSiteLinkage cache = CallSiteLinkage.cells.get(7);
        if (cache == null) {
            try {
                cache = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", unboxType(), ""), null);
            } catch (LinkageError error) {
                cache = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (byte) ((CallSite) cache.get()).getTarget().invokeExact(context);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType unboxType() {
        // Cells 7 and 15 both use this (Object)byte type when unboxing collection elements.
        return MethodType.methodType(byte.class, Object.class);
    }

    private static boolean siteContainsAll(Object context, byte values) {
        CallSiteLinkage cache = CallSiteLinkage.cells.get(8);
        if (cache == null) {
            try {
                cache = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", containsType(), ""), null);
            } catch (LinkageError error) {
                cache = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cache.get()).getTarget().invokeExact(context, values);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static boolean siteContainsElement(Object context, byte values) {
        CallSiteLinkage cache = CallSiteLinkage.cells.get(9);
        if (cache == null) {
            try {
                cache = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", containsType(), ""), null);
            } catch (LinkageError error) {
                cache = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cache.get()).getTarget().invokeExact(context, values);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static boolean siteContainsEach(Object context, byte entry) {
        CallSiteLinkage cache = CallSiteLinkage.cells.get(10);
        if (cache == null) {
            try {
                cache = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", containsType(), ""), null);
            } catch (LinkageError error) {
                cache = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cache.get()).getTarget().invokeExact(context, entry);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static Byte siteBox(byte context) {
        CallSiteLinkage cache = CallSiteLinkage.cells.get(11);
        if (cache == null) {
            try {
                cache = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", boxType(), ""), null);
            } catch (LinkageError error) {
                cache = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (Byte) ((CallSite) cache.get()).getTarget().invokeExact(context);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType boxType() {
        return MethodType.methodType(Byte.class, byte.class);
    }

    private static void siteSort(byte[] context) {
        CallSiteLinkage cache = CallSiteLinkage.cells.get(12);
        if (cache == null) {
            try {
                cache = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", sortType(), ""), null);
            } catch (LinkageError error) {
                cache = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            ((CallSite) cache.get()).getTarget().invokeExact(context);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType sortType() {
        // This site gets the array itself, so any reordering it makes is visible to the caller of
        // d(byte[]).
        return MethodType.methodType(void.class, byte[].class);
    }

    private static int siteBinarySearch(byte[] context, byte values) {
        CallSiteLinkage cache = CallSiteLinkage.cells.get(13);
        if (cache == null) {
            try {
                cache = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", binarySearchType(), ""), null);
            } catch (LinkageError error) {
                cache = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (int) ((CallSite) cache.get()).getTarget().invokeExact(context, values);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType binarySearchType() {
        // The int result is read as a search index, and d(byte[]) treats only a non-negative value
        // as found.
        return MethodType.methodType(int.class, byte[].class, byte.class);
    }

    private static void siteRemoveSlot(Object context, int index) {
        CallSiteLinkage cache = CallSiteLinkage.cells.get(14);
        if (cache == null) {
            try {
                cache = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", removeAtType(), ""), null);
            } catch (LinkageError error) {
                cache = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            ((CallSite) cache.get()).getTarget().invokeExact(context, index);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static byte siteUnboxElement(Object context) {
        CallSiteLinkage cache = CallSiteLinkage.cells.get(15);
        if (cache == null) {
            try {
                cache = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", unboxType(), ""), null);
            } catch (LinkageError error) {
                cache = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (byte) ((CallSite) cache.get()).getTarget().invokeExact(context);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static void siteClear(Object context) {
        CallSiteLinkage cache = CallSiteLinkage.cells.get(16);
        if (cache == null) {
            try {
                cache = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", clearType(), ""), null);
            } catch (LinkageError error) {
                cache = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            ((CallSite) cache.get()).getTarget().invokeExact(context);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType clearType() {
        return MethodType.methodType(void.class, Object.class);
    }

    private static boolean siteMatches(Object context, Object v) {
        CallSiteLinkage cache = CallSiteLinkage.cells.get(17);
        if (cache == null) {
            try {
                cache = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", matchesType(), ""), null);
            } catch (LinkageError error) {
                cache = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cache.get()).getTarget().invokeExact(context, v);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType matchesType() {
        // Cell 17 for matching and cell 18 for toString's walk both link with this
        // (Object,Object)boolean type.
        return MethodType.methodType(boolean.class, Object.class, Object.class);
    }

    private static boolean siteForEach(Object context, Object procedure) {
        CallSiteLinkage cache = CallSiteLinkage.cells.get(18);
        if (cache == null) {
            try {
                cache = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", matchesType(), ""), null);
            } catch (LinkageError error) {
                cache = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cache.get()).getTarget().invokeExact(context, procedure);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static StringBuilder siteAppend(Object context, Object value) {
        CallSiteLinkage cache = CallSiteLinkage.cells.get(19);
        if (cache == null) {
            try {
                cache = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            } catch (LinkageError error) {
                cache = CallSiteLinkage.keep(19, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cache.get()).getTarget().invokeExact(context, value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType appendType() {
        // The appended value is typed as Object so any argument fits the exact invocation.
        return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
    }

    private static String siteToString(Object context) {
        CallSiteLinkage cache = CallSiteLinkage.cells.get(20);
        if (cache == null) {
            try {
                cache = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(), ""), null);
            } catch (LinkageError error) {
                cache = CallSiteLinkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(context);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType toStringType() {
        // Used by cell 20, the last of the 21 cells.
        return MethodType.methodType(String.class, Object.class);
    }

    // Holds each linked call site, or the error raised while linking it, once per cell.
    private static final class CallSiteLinkage {

        /**
         * Indexed 0 to 20 by the helpers; an empty slot means that site has not been linked yet.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells;

        /**
         * The linked site or handle; null when linking failed.
         */
        final Object value;

        /**
         * The stored failure; when it is set, get() throws it instead of returning value.
         */
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;

            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet succeeds only on an empty cell, so when threads race the first stored
            // entry wins and every caller reads that same entry back.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));

            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // The same error object is rethrown on every call, so a failed link is not
                // retried.
                throw error;
            }

            return value;
        }

        static Object site(MethodHandle bootstrapper, Object ... arguments) {
            try {
                // The bootstrap's result must be a CallSite whose target type equals arguments[2];
                // anything else is rejected here before it is cached.
                Object result = bootstrapper.invokeWithArguments(arguments);
                if (! (result instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (! (((CallSite) result).getTarget().type().equals(arguments[2]))) {
                    throw new WrongMethodTypeException();
                }

                return result;
            } catch (Error e) {
                // Errors propagate unchanged, while other throwables are wrapped in
                // BootstrapMethodError with the original as cause.
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrapper, Object ... arguments) {
            try {
                // The bootstrap must take at least two parameters and start with Lookup before it
                // is invoked.
                if (! (bootstrapper.type().parameterCount() >= 2 && bootstrapper.type().parameterType(0) == MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }

                // Passing the result through identity of the class in arguments[2] converts it to
                // that type, or throws if it cannot.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrapper.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // An existing LinkageError cause is returned as it is instead of being wrapped again.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }

            // IncompatibleClassChangeError is the fallback; access, missing-method and
            // missing-field failures get their matching error types.
            LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                result = new IllegalAccessError(cause.getMessage());
            }

            if (cause instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(cause.getMessage());
            }

            if (cause instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(cause.getMessage());
            }

            // The cause is the underlying cause when there is one, and otherwise the reflective
            // exception itself.
            result.initCause(cause.getCause() == null ? cause : cause.getCause());

            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The cast to the type variable is unchecked, so any Throwable leaves unwrapped; the
            // RuntimeException return type lets callers write throw pass(t).
            throw (T) t;
        }

        static {
            // 21 cells, one for each index from 0 to 20 used by the helpers above.
            cells = new AtomicReferenceArray<>(21);
        }
    }
}
