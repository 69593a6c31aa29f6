/*
 * Exposes the double values held by the object in field b as a collection view: membership, size,
 * arrays, iteration, equality and hashing read from it, while every add-style method throws
 * UnsupportedOperationException and the removal-style methods work through c(double) or the
 * iterator's remove. Most reads go through private static helpers, each bound to one fixed slot of
 * CallSiteLinkage.cells. On its first call a helper asks bootstrapHandle for the handle to
 * bootstrapCallSite, links a call site through CallSiteLinkage.link and caches it; later calls
 * reuse that slot. A linkage failure is cached in the same slot and rethrown on each later call.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.ch;
import gnu.trove.linkage.DoubleValueIterator2;
import gnu.trove.e_2;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class cg implements gnu.trove.i.c_2 {

    /**
     * All view operations read or change this one object; the view holds no element data of its
     * own.
     */
    final cb b;

    protected cg(cb table) {
        b = table;
    }


    @Override
    public gnu.trove.d.y b() {
        // The wrapped object is passed as both constructor arguments, so the iterator's remove
        // acts on the same object the view reads from.
        return new DoubleValueIterator2(b, b);
    }


    @Override
    public double a() {
        return dynamicDouble(b);
    }


    @Override
    public int size() {
        return dynamicSize(b);
    }


    @Override
    public boolean isEmpty() {
        // Reads its count through slot 3, not the slot-2 helper that size() uses; both slots share
        // the (Object)int site type.
        return 0 == dynamicCount(b);
    }


    @Override
    public boolean a(double entry) {
        return dynamicContains(b, entry);
    }


    @Override
    public double[] c() {
        return (double[]) dynamicToArray(b);
    }


    @Override
    public double[] a(double[] dest) {
        return (double[]) dynamicToArrayInto(b, dest);
    }


    @Override
    public boolean b(double entry) {
        throw new UnsupportedOperationException();
    }


    @Override
    public boolean c(double entry) {
        // True when the byte returned by the slot-8 site for entry differs from the byte the
        // slot-7 site returns for b. d and e treat a true result as "this element changed the
        // collection".
        return dynamicByte(b) != dynamicByteAt(b, entry);
    }


    @Override
    public boolean a(Collection<?> collection) {
        // Fails fast: the first element that is not a Double, or is not found, ends the scan with
        // false. An empty collection returns true.
        for (Object element : collection) {
            if (element instanceof Double) {
                double c = dynamicUnboxDouble((Double) element);
                if (!dynamicContainsUnboxed(b, c)) {
                    return false;
                }
            } else {
                return false;
            }
        }

        return true;
    }


    @Override
    public boolean a(e_2 collection) {
        // Walks the other collection with its own iterator and stops at the first value not found
        // in b; an empty source returns true.
        gnu.trove.d.y iter = collection.b();
        while (iter.hasNext()) {
            if (!dynamicContainsNext(b, iter.a())) {
                return false;
            }
        }
        return true;
    }


    @Override
    public boolean b(double[] array) {
        // Each array value is looked up in turn; an empty array gives true without any lookup.
        for (double element : array) {
            if (!dynamicContainsEach(b, element)) {
                return false;
            }
        }
        return true;
    }


    @Override
    public boolean b(Collection<? extends Double> collection) {
        throw new UnsupportedOperationException();
    }


    @Override
    public boolean b(e_2 collection) {
        throw new UnsupportedOperationException();
    }


    @Override
    public boolean c(double[] array) {
        throw new UnsupportedOperationException();
    }


    @Override
    public boolean c(Collection<?> collection) {
        boolean modified = false;
        // Keeps only values whose boxed form the given collection contains; removal goes through
        // the iterator so the walk stays consistent while slots are cleared.
        gnu.trove.d.y iter = b();
        while (iter.hasNext()) {
            if (!collection.contains(dynamicBox(iter.a()))) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }


    @Override
    public boolean c(e_2 collection) {
        // A collection always contains all of its own values, so passing this view changes nothing
        // and the scan is skipped.
        if (this == collection) {
            return false;
        }
        boolean modified = false;
        gnu.trove.d.y iter = b();
        while (iter.hasNext()) {
            if (!collection.a(iter.a())) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }


    @Override
    public boolean d(double[] array) {
        boolean changed = false;
        // Runs on the caller's array before any search in it and before the slot arrays are read
        // below.
        dynamicPrepare(array);
        // Local references to the value array and the per-slot state array; slot i holds a live
        // value only when states[i] is 1.
        double[] set = b.b;
        byte[] states = b.q_2;

        // Walks slots from the last index down to 0; an empty slot array runs no iterations.
        for (int i = set.length; i-- > 0; ) {
            // A live slot is dropped only when the slot-15 search returns a negative index for its
            // value; slots in any other state are skipped.
            if (states[i] == 1 && dynamicFindIndex(array, set[i]) < 0) {
                dynamicRemoveAt(b, i);
                changed = true;
            }
        }
        return changed;
    }


    @Override
    public boolean d(Collection<?> collection) {
        boolean changed = false;

        // Elements that are not Double are ignored rather than failing, so a mixed collection
        // still processes its Double members.
        for (Object element : collection) {
            if (element instanceof Double) {
                if (c(dynamicUnboxElement((Double) element))) {
                    changed = true;
                }
            }
        }

        return changed;
    }


    @Override
    public boolean d(e_2 collection) {
        // Passing this view empties it through clear() and reports a change without scanning, and
        // without needing an iterator over the same object it would be altering.
        if (this == collection) {
            clear();
            return true;
        } else {
            boolean changed = false;
            gnu.trove.d.y iter = collection.b();
            while (iter.hasNext()) {
                if (c(iter.a())) {
                    changed = true;
                }
            }
            return changed;
        }
    }


    @Override
    public boolean e(double[] array) {
        boolean changed = false;
        // Visits the array from its last element to its first; changed turns true if c returns
        // true for any element, including duplicates.
        for (int i = array.length; i-- > 0; ) {
            if (c(array[i])) {
                changed = true;
            }
        }
        return changed;
    }


    @Override
    public void clear() {
        dynamicClear(b);
    }


    @Override
    public boolean a(gnu.trove.g.z procedure) {
        return dynamicAccept(b, procedure);
    }

    @Override
    public boolean equals(Object other) {
        // Equality accepts any implementation of the same interface, not only this class, and
        // compares by content.
        if (!(other instanceof gnu.trove.i.c_2)) {
            return false;
        }
        gnu.trove.i.c_2 that = (gnu.trove.i.c_2) other;
        // The size check must come first: the loop below only proves that every value here is in
        // the other set, which means equality only when both sizes match.
        if (that.size() != this.size()) {
            return false;
        }

        // Only slots whose state byte is 1 are compared; for example two live values 1.0 and 2.0
        // need that.a(1.0) and that.a(2.0) both true.
        for (int i = b.q_2.length; i-- > 0; ) {
            if (b.q_2[i] == 1) {
                if (!that.a(b.b[i])) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Sums the per-value hashes of live slots, so slot order does not affect the result and
        // int overflow simply wraps.
        int h = 0;
        for (int i = b.q_2.length; i-- > 0; ) {
            if (b.q_2[i] == 1) {
                // Each live value is hashed through the slot-20 site; values {1.0, 2.0} give
                // dynamicHash(1.0) + dynamicHash(2.0) in either order.
                h += dynamicHash(b.b[i]);
            }
        }
        return h;
    }

    @Override
    public String toString() {
        // The buffer starts with a prefix string, then the slot-21 site walks b with a procedure
        // that holds this view and the buffer, and a suffix string is appended last.
        StringBuilder buf = new StringBuilder(bX$dz.y(""));
        dynamicForEach(b, new ch(this, buf));
        dynamicAppendBuilder(buf, bX$dz.y(""));
        return dynamicToString(buf);
    }

    // Decrypts the call-site descriptor with a key taken from the site name and resolves it to a handle.
    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type, String bootstrapData) {
        // failure keeps the exception caught below; the method ends in BootstrapMethodError
        // without passing it on.
        MethodHandle result = null;
        Exception failure = null;
        int STATE = 0;
        while (STATE == 0) {
            try {
                // STATE is set before any work, so the loop body runs once: after success the
                // method returns, after an exception the continue finds STATE equal to 2 and
                // leaves the loop.
                STATE = 2;
                int hash = 0x00000000;
                int hash2 = 0x00000000;
                int hash3 = 0x00000000;
                int hash4 = 0x00000000;
                int[] k = new int[4];
                // The key comes from the first eight characters of name; a shorter name raises an
                // index exception and ends in BootstrapMethodError.
                char[] passphrase = name.toCharArray();
                // Two 16-bit chars form each key word, the higher-indexed one in the upper half:
                // chars 0x0061 and 0x0062 give k[0] = 0x00620061.
                k[0] = (((int) passphrase[1]) << 16) | passphrase[0];
                k[1] = (((int) passphrase[3]) << 16) | passphrase[2];
                k[2] = (((int) passphrase[5]) << 16) | passphrase[4];
                k[3] = (((int) passphrase[7]) << 16) | passphrase[6];
                char[] chars = bootstrapData.toCharArray();
                int len = chars.length;
                for (int i = 0; i < len; i++) {
                    // At the start of every eight-character block the four running hashes go
                    // through 48 more mixing rounds with the key words. They are never reset, so
                    // each block's stream depends on all earlier blocks.
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; j++) {
                            hash2 += hash + ((hash << 6) ^ (hash >> 8)) + (k[j % 4] + j);
                            hash += hash2 + ((hash2 << 6) ^ (hash2 >> 8)) + (k[j % 4] + j);
                            hash4 += hash3 + ((hash3 << 6) ^ (hash3 >> 8)) + (k[j % 4] + j);
                            hash3 += hash4 + ((hash4 << 6) ^ (hash4 >> 8)) + (k[j % 4] + j);
                        }
                    }
                    // Each char is XORed with either the upper half (shift by 16) or the low 16
                    // bits of one running hash; the compound assignment keeps only the low 16 bits
                    // of the result.
                    switch (i % 8) {
                        case 0: chars[i] ^= hash >> 16; break;
                        case 1: chars[i] ^= hash2; break;
                        case 2: chars[i] ^= hash3 >> 16; break;
                        case 3: chars[i] ^= hash4; break;
                        case 4: chars[i] ^= hash >> 16; break;
                        case 5: chars[i] ^= hash2; break;
                        case 6: chars[i] ^= hash3 >> 16; break;
                        case 7: chars[i] ^= hash4; break;
                    }
                }
                // Decoded layout: chars[0] is a tag, chars[1] is the class-name length n, and the
                // class name follows from index 2.
                Class<?> holder = Class.forName(new String(chars, 2, chars[1]));
                switch (chars[0]) {
                    case '\u00b8':
                        result = caller.findStatic(holder, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), cg.class.getClassLoader()));
                        break;
                    default:
                        result = caller.findVirtual(holder, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), cg.class.getClassLoader()));
                }
                // Adapts the resolved handle to the exact type of the requesting site, since
                // invokeExact callers require that type. The constant site below fixes this target
                // for good.
                result = result.asType(type);
            } catch (Exception e) {
                failure = e;
                continue;
            }
            return new ConstantCallSite(result);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Shape of every dynamic helper: read the cached slot, link and store it on first use (caching
     * a LinkageError too), then invoke the target exactly. Here slot 0 has type (Object)double.
     */
    private static double dynamicDouble(Object target) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(0);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(0, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType1(), ""), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the cast to match the site type exactly. A cached error rethrown
            // by get() is caught here and passed out unchanged through pass.
            return (double) ((CallSite) site.get()).getTarget().invokeExact(target);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 1 holds the handle to the static bootstrap method found in this class. A reflective
     * failure is turned into a LinkageError and cached, so later calls rethrow it instead of
     * retrying.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(cg.class, "", bootstrapMethodType()), null);
            } catch (ReflectiveOperationException error) {
                link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapMethodType() {
        // Matches the parameter list of bootstrapCallSite: lookup, site name, site type and
        // encoded data, returning Object.
        Class<?>[] dymmyBootstrapParams = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, dymmyBootstrapParams);
    }

    /**
     * Shared by slots 0, 9 and 17, which all take one Object and return a double.
     */
    private static MethodType siteType1() {
        Class<?>[] dummySiteTypeParams = {Object.class};
        return MethodType.methodType(double.class, dummySiteTypeParams);
    }

    /**
     * Slot 2 with type (Object)int.
     */
    private static int dynamicSize(Object target) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(2);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(2, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType2(), ""), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) site.get()).getTarget().invokeExact(target);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType siteType2() {
        Class<?>[] dummySiteTypeParams = {Object.class};
        return MethodType.methodType(int.class, dummySiteTypeParams);
    }

    private static int dynamicCount(Object target) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(3);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(3, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType2(), ""), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (int) ((CallSite) site.get()).getTarget().invokeExact(target);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 4 with type (Object, double)boolean; slots 10, 11 and 12 share this type but link
     * separately.
     */
    private static boolean dynamicContains(Object target, double argument) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(4);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(4, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType3(), ""), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) site.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType siteType3() {
        Class<?>[] dummySiteTypeParams = {Object.class, double.class};
        return MethodType.methodType(boolean.class, dummySiteTypeParams);
    }

    /**
     * Slot 5 returns a new or filled double array from b alone.
     */
    private static double[] dynamicToArray(Object target) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(5);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(5, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType4(), ""), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (double[]) ((CallSite) site.get()).getTarget().invokeExact(target);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType siteType4() {
        Class<?>[] dummySiteTypeParams = {Object.class};
        return MethodType.methodType(double[].class, dummySiteTypeParams);
    }

    /**
     * Slot 6 passes the caller's destination array along with b.
     */
    private static double[] dynamicToArrayInto(Object target, double[] argument) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(6);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(6, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType5(), ""), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (double[]) ((CallSite) site.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType siteType5() {
        Class<?>[] dummySiteTypeParams = {Object.class, double[].class};
        return MethodType.methodType(double[].class, dummySiteTypeParams);
    }

    /**
     * Slot 7 takes only b; c(double) compares its byte with slot 8's.
     */
    private static byte dynamicByte(Object target) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(7);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(7, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType6(), ""), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (byte) ((CallSite) site.get()).getTarget().invokeExact(target);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType siteType6() {
        Class<?>[] dummySiteTypeParams = {Object.class};
        return MethodType.methodType(byte.class, dummySiteTypeParams);
    }

    /**
     * Slot 8 with type (Object, double)byte.
     */
    private static byte dynamicByteAt(Object target, double argument) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(8);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(8, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType7(), ""), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (byte) ((CallSite) site.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType siteType7() {
        Class<?>[] dummySiteTypeParams = {Object.class, double.class};
        return MethodType.methodType(byte.class, dummySiteTypeParams);
    }

    /**
     * Slot 9, used by a(Collection) to turn each Double element into a double.
     */
    private static double dynamicUnboxDouble(Object target) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(9);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(9, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType1(), ""), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (double) ((CallSite) site.get()).getTarget().invokeExact(target);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 10 with type (Object, double)boolean.
     */
    private static boolean dynamicContainsUnboxed(Object target, double argument) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(10);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(10, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType3(), ""), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) site.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 11, fed by the iterator in a(e_2).
     */
    private static boolean dynamicContainsNext(Object target, double argument) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(11);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(11, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType3(), ""), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) site.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 12, fed by each element of the array in b(double[]).
     */
    private static boolean dynamicContainsEach(Object target, double argument) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(12);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(12, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType3(), ""), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) site.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 13 turns a primitive double into a Double so that Collection.contains can be called in
     * c(Collection).
     */
    private static Double dynamicBox(double value) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(13);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(13, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType8(), ""), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (Double) ((CallSite) site.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType siteType8() {
        Class<?>[] dummySiteTypeParams = {double.class};
        return MethodType.methodType(Double.class, dummySiteTypeParams);
    }

    /**
     * Slot 14 returns nothing and takes only the array, so any effect lands on the array itself.
     */
    private static void dynamicPrepare(double[] array) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(14);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(14, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType9(), ""), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(array);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType siteType9() {
        Class<?>[] dummySiteTypeParams = {double[].class};
        return MethodType.methodType(void.class, dummySiteTypeParams);
    }

    /**
     * Slot 15 with type (double[], double)int; d(double[]) treats a negative result as "not
     * found".
     */
    private static int dynamicFindIndex(double[] array, double argument) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(15);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(15, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType10(), ""), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (int) ((CallSite) site.get()).getTarget().invokeExact(array, argument);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType siteType10() {
        Class<?>[] dummySiteTypeParams = {double[].class, double.class};
        return MethodType.methodType(int.class, dummySiteTypeParams);
    }

    /**
     * Slot 16 takes b and a slot index and returns nothing.
     */
    private static void dynamicRemoveAt(Object target, int argument) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(16);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(16, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType11(), ""), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType siteType11() {
        Class<?>[] dummySiteTypeParams = {Object.class, int.class};
        return MethodType.methodType(void.class, dummySiteTypeParams);
    }

    /**
     * Slot 17, used by d(Collection) on each Double element.
     */
    private static double dynamicUnboxElement(Object target) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(17);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(17, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType1(), ""), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (double) ((CallSite) site.get()).getTarget().invokeExact(target);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 18 with type (Object)void.
     */
    private static void dynamicClear(Object target) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(18);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(18, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType12(), ""), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(target);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType siteType12() {
        Class<?>[] dummySiteTypeParams = {Object.class};
        return MethodType.methodType(void.class, dummySiteTypeParams);
    }

    /**
     * Slot 19 passes the caller's procedure with b and returns the site's boolean result.
     */
    private static boolean dynamicAccept(Object target, Object argument) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(19);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(19, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType13(), ""), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(19, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) site.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType siteType13() {
        Class<?>[] dummySiteTypeParams = {Object.class, Object.class};
        return MethodType.methodType(boolean.class, dummySiteTypeParams);
    }

    /**
     * Slot 20 maps one double to an int for hashCode.
     */
    private static int dynamicHash(double value) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(20);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(20, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType14(), ""), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(20, null, error);
            }
        }
        try {
            return (int) ((CallSite) site.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType siteType14() {
        Class<?>[] dummySiteTypeParams = {double.class};
        return MethodType.methodType(int.class, dummySiteTypeParams);
    }

    /**
     * Slot 21 shares the (Object, Object)boolean type with slot 19 but is a separate link;
     * toString ignores its result.
     */
    private static boolean dynamicForEach(Object target, Object argument) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(21);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(21, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType13(), ""), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(21, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) site.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 22 with type (Object, Object)StringBuilder.
     */
    private static StringBuilder dynamicAppendBuilder(Object target, Object argument) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(22);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(22, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType15(), ""), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(22, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType siteType15() {
        Class<?>[] dummySiteTypeParams = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, dummySiteTypeParams);
    }

    /**
     * Slot 23 with type (Object)String.
     */
    private static String dynamicToString(Object target) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(23);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(23, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType16(), ""), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(target);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType siteType16() {
        Class<?>[] dummySiteTypeParams = {Object.class};
        return MethodType.methodType(String.class, dummySiteTypeParams);
    }

    // Lazily links each call site once and caches the result or the linkage error.
    private static final class CallSiteLinkage {

        /**
         * Holds 24 slots: slot 1 for the bootstrap handle and slots 0 and 2 through 23 for the
         * call sites of the helpers above.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(24);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores the entry only if the slot is still empty, then returns whatever the slot holds.
         * Threads that race to link the same site therefore all end up with the first entry
         * stored.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return CallSiteLinkage.cells.get(index);
        }

        /**
         * A cached failure is thrown again on every call, so a site that failed to link keeps
         * failing the same way.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * arguments are lookup, name, site type and data, in the order the bootstrap method
         * expects.
         */
        static Object link(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                // The linked target's type must equal the site type passed as arguments[2];
                // otherwise invokeExact in the helpers could not work.
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters, the first a Lookup. Its result
                // is then sent through an identity handle for the class in arguments[2], which
                // checks it against that type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // An existing LinkageError cause is returned as is. Otherwise the later checks
            // override the default IncompatibleClassChangeError, so the most specific match wins.
            if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
            // The new error records the underlying cause when there is one, else the reflective
            // exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * The generic cast is erased, so any throwable, checked ones included, leaves unwrapped.
         * It never returns; the return type only lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable self) throws T {
            throw (T) self;
        }
    }
}
