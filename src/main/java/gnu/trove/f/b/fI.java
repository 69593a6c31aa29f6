/*
 * Implements the gnu.trove.i.e interface on top of one shared table object, and holds no state of
 * its own besides it. Some methods read the table's int array b and byte array q_2 directly, and
 * treat only slots whose state byte is 1 as present. The rest call private static helpers, each of
 * which links a call site on first use, caches it in a fixed slot of CallSiteCache.cells, and
 * invokes its target with an exact method type. The bootstrap mN derives a key from the call name,
 * unscrambles the string pool into a class name, member name and descriptor, and binds a
 * ConstantCallSite to the method it finds. Removals go through iter.remove() on iterators from b()
 * or through removeAt with a slot index, so they change the same table that every other method
 * reads.
 */
package gnu.trove.f.b;

import gnu.trove.g_2;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class fI implements gnu.trove.i.e {
    /**
     * Set once in the constructor. The loops below take their bound from one of b and q_2 and
     * index the other with it, so they rely on both arrays having the same length.
     */
    final fD table;

    protected fI(fD m) {
        table = m;
    }

    @Override
    public gnu.trove.d.Q b() {
        // Passes the same table to fG for both constructor arguments. The removal loops in
        // c(Collection) and c(g_2) rely on this iterator's remove().
        return new fG(table, table);
    }

    @Override
    public int a() {
        return capacityOf(table);
    }

    @Override
    public int size() {
        return sizeOf(table);
    }

    @Override
    public boolean isEmpty() {
        // isEmptyOf returns an int: a result of 0 maps to true, and any other value maps to false.
        return 0 == isEmptyOf(table);
    }

    @Override
    public boolean a(int entry) {
        return containsInt(table,entry);
    }

    @Override
    public int[] c() {
        return toIntArrayOf(table);
    }

    @Override
    public int[] a(int[] dest) {
        return toIntArrayInto(table, dest);
    }

    @Override
    public boolean b(int entry) {
        // Throws UnsupportedOperationException unconditionally, as do b(Collection), b(g_2) and
        // c(int[]).
        throw new UnsupportedOperationException();
    }


    @Override
    public boolean c(int entry) {
        // Returns true only when the float for entry differs from the table's no-entry float. A
        // lookup that yields the no-entry value therefore counts as no change, and d(Collection),
        // d(g_2) and e(int[]) use this boolean as their modified flag.
        return noEntryValue(table) != valueAt(table, entry);
    }

    @Override
    public boolean a(Collection<?> collection) {
        // Stops at the first element that is not an Integer (null included, since instanceof is
        // false for null) or is not found. An empty collection yields true.
        for (Object element : collection) {
            if (element instanceof Integer) {
                int ele = elementToInt((Integer) element);
                if (!containsElement(table, ele)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean a(g_2 collection) {
        // Walks the other collection's own iterator and stops at the first value this table lacks.
        // An empty source yields true.
        gnu.trove.d.Q iter = collection.b();
        while (iter.hasNext()) {
            if (!containsNextValue(table, iter.a())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean b(int[] array) {
        // An empty array yields true. Otherwise the loop ends at the first item containsSingle
        // rejects.
        for (int item : array) {
            if (!containsSingle(table, item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean b(Collection<? extends Integer> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b(g_2 collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(int[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(Collection<?> collection) {
        // Walks this set's own values and drops each one whose boxed Integer the collection does
        // not contain. Removal goes through iter.remove() rather than the table directly, while
        // the walk continues.
        boolean modified = false;
        gnu.trove.d.Q iter = b();
        while (iter.hasNext()) {
            if (!collection.contains(boxInt(iter.a()))) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean c(g_2 collection) {
        // Retaining a set against itself keeps every value, so it returns false without scanning.
        if (this == collection) {
            return false;
        }
        boolean modified = false;
        gnu.trove.d.Q iter = b();
        while (iter.hasNext()) {
            if (!collection.a(iter.a())) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean d(int[] array) {
        boolean changed = false;
        // sortArray receives the caller's own array, and binarySearch then reads that same array.
        // A negative binarySearch result marks the key for removal.
        sortArray(array);
        int[] keys = table.b;
        byte[] states = table.q_2;
        // Walks slots from the highest index down, checks only slots whose state byte is 1, and
        // removes by slot index through removeAt rather than by key.
        for (int i = keys.length; i-- > 0; ) {
            if (states[i] == 1 && binarySearch(array, keys[i]) < 0) {
                removeAt(table, i);
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean d(Collection<?> collection) {
        boolean modified = false;
        for (Object element : collection) {
            // Skips non-Integer elements, null included. modified becomes true once any c call
            // reports a change, and the loop still visits every element.
            if (element instanceof Integer && c(unboxInt((Integer) element))) {
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean d(g_2 collection) {
        // Removing a set from itself clears the table and returns true, even when the table was
        // already empty. This avoids iterating the set that is being emptied.
        if (this == collection) {
            clear();
            return true;
        }
        boolean modified = false;
        gnu.trove.d.Q iter = collection.b();
        while (iter.hasNext()) {
            if (c(iter.a())) {
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean e(int[] array) {
        boolean modified = false;
        // Visits the array from its last element to its first, and passes each element to c even
        // after a change is seen, so every listed value is processed.
        for (int i = array.length; i-- > 0; ) {
            if (c(array[i])) {
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public void clear() {
        clearTable(table);
    }

    @Override
    public boolean a(gnu.trove.g.R procedure) {
        return forEachEntry(table, procedure);
    }

    @Override
    public boolean equals(Object other) {
        // Accepts any gnu.trove.i.e, not only fI. After the sizes match, every occupied key of
        // this table must be reported present by that.a(int), and the first miss returns false.
        if (!(other instanceof gnu.trove.i.e)) {
            return false;
        }
        gnu.trove.i.e that = (gnu.trove.i.e)other;
        if (that.size() != this.size()) {
            return false;
        }
        for (int i = table.q_2.length; i-- > 0; ) {
            if ((table.q_2[i] == 1)) {
                if (!that.a(table.b[i])) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Sums hashOf over occupied keys. Addition makes the result independent of slot order, int
        // overflow simply wraps, and an empty table hashes to 0.
        int hashcode = 0;
        for (int i = table.q_2.length; i-- > 0; ) {
            if (table.q_2[i] == 1) {
                hashcode += hashOf(table.b[i]);
            }
        }
        return hashcode;
    }

    @Override
    public String toString() {
        // Builds the text in one buffer: a leading piece from bX$dz.y, then forEachIn over the
        // table with an fJ made from this set and buf, then appendTo adds a trailing piece from
        // bX$dz.y, and buildString produces the result.
        final StringBuilder buf = new StringBuilder(bX$dz.y(""));
        forEachIn(table, new fJ(this,buf));
        appendTo(buf,bX$dz.y(""));
        return buildString(buf);
    }


    // Resolves an invokedynamic call site; the packed target is decoded with a key taken from the call name
    private static Object mN(MethodHandles.Lookup lookup, String toDecode, MethodType bootstrapHandleType, String stringPool) {
        // The body runs once: state becomes 2 before any work. An exception caught below therefore
        // ends the loop and falls through to the BootstrapMethodError.
        int state = 0;
        Exception error = null;
        while (state == 0) {
            try {
                state = 2;
                MethodHandle handle;
                // Packs the first eight chars of the call name into four ints, two chars each,
                // with the higher-index char in the top 16 bits. For example, chars 0x0041 at
                // index 0 and 0x0042 at index 1 give keys[0] = 0x00420041.
                int[] keys = {0,0,0,0};
                keys[0] = toDecode.toCharArray()[1] << 16 | toDecode.toCharArray()[0];
                keys[1] = toDecode.toCharArray()[3] << 16 | toDecode.toCharArray()[2];
                keys[2] = toDecode.toCharArray()[5] << 16 | toDecode.toCharArray()[4];
                keys[3] = toDecode.toCharArray()[7] << 16 | toDecode.toCharArray()[6];
                // toCharArray returns a fresh array, so unscrambling in place leaves the
                // stringPool argument unchanged.
                char[] toParse = stringPool.toCharArray();
                int i3 = 0;
                int i2 = 0;
                int i1 = 0;
                int i0 = 0;
                // At the start of each eight-char block, the running ints i0 to i3 are stirred
                // through 48 rounds, each adding keys[j % 4] + j. They are never reset, so each
                // block's stream depends on all earlier blocks.
                for (int i = 0, n = toParse.length; i < n; i++) {
                    if ((i % 8) == 0) {
                        for (int j = 0; j <= 47; ++j) {
                            i1 += i0 +
                                    ((i0 << 6) ^ (i0 >> 8)) +
                                            (keys[j % 4] + j);
                            i0 += i1 +
                                    ((i1 << 6) ^ (i1 >> 8)) +
                                            (keys[j % 4] + j);
                            i3 += i2 +
                                    ((i2 << 6) ^ (i2 >> 8)) +
                                            (keys[j % 4] + j);
                            i2 += i3 +
                                    ((i3 << 6) ^ (i3 >> 8)) +
                                            (keys[j % 4] + j);
                        }
                    }
                    // Each char is XORed with 16 stream bits. Positions 0, 2, 4 and 6 of a block
                    // use the high half (>> 16) of i0 or i2, and positions 1, 3, 5 and 7 use the
                    // low half of i1 or i3, which the char cast keeps.
                    switch (i % 8) {
                        case 0:
                            toParse[i] = (char) ((i0 >> 16) ^ (int) toParse[i]);
                            break;
                        case 1:
                            toParse[i] = (char) (i1 ^ (int) toParse[i]);
                            break;
                        case 2:
                            toParse[i] = (char) ((i2 >> 16) ^ (int) toParse[i]);
                            break;
                        case 3:
                            toParse[i] = (char) (i3 ^ (int) toParse[i]);
                            break;
                        case 4:
                            toParse[i] = (char) ((i0 >> 16) ^ (int) toParse[i]);
                            break;
                        case 5:
                            toParse[i] = (char) (i1 ^ (int) toParse[i]);
                            break;
                        case 6:
                            toParse[i] = (char) ((i2 >> 16) ^ (int) toParse[i]);
                            break;
                        case 7:
                            toParse[i] = (char) (i3 ^ (int) toParse[i]);
                            break;
                    }
                }
                // Unscrambled layout: index 0 is the lookup kind, index 1 the class name length n,
                // indexes 2..n+1 the class name, index n+2 the member name length m, n+3..n+m+2
                // the name, and the rest the descriptor. With n = 5 and m = 3, the name sits at
                // 8..10 and the descriptor starts at 11. Class.forName loads and initializes the
                // class.
                Class<?> toLookup = Class.forName(new String(toParse, 2, (int) toParse[1]));
                // The case labelled Static resolves with findStatic, and every other kind code
                // falls to findVirtual. The descriptor is parsed with this class's loader, and
                // asType adapts the handle to the call site's type, throwing
                // WrongMethodTypeException if the two cannot be converted.
                switch (toParse[0]) {
                    case 184://Static
                        handle = lookup.findStatic(toLookup, new String(toParse, (int) toParse[1] + 3, (int) toParse[((int) toParse[1] + 2)]),
                                MethodType.fromMethodDescriptorString(new String(toParse, (int) toParse[1] + (int) toParse[((int) toParse[1] + 2)] + 3,
                                        toParse.length - ((int) toParse[1] + (int) toParse[((int) toParse[1] + 2)] + 3)), fI.class.getClassLoader())).asType(bootstrapHandleType);
                        break;
                    default://Virtual
                        handle = lookup.findVirtual(toLookup, new String(toParse, (int) toParse[1] + 3, (int) toParse[((int) toParse[1] + 2)]),
                                MethodType.fromMethodDescriptorString(new String(toParse, (int) toParse[1] + (int) toParse[((int) toParse[1] + 2)] + 3,
                                        toParse.length - ((int) toParse[1] + (int) toParse[((int) toParse[1] + 2)] + 3)), fI.class.getClassLoader())).asType(bootstrapHandleType);
                        break;
                }
                // A ConstantCallSite never changes its target, so each cached cell keeps the
                // method resolved here.
                return new ConstantCallSite(handle);
            } catch (Exception e) {
                error = e;
            }
        }
        throw new BootstrapMethodError();
    }

    /**
     * Every helper below has this shape: read its own cell, link through bootstrapHandle on first
     * use, cache the CallSite or the LinkageError, then call invokeExact. The declared Java
     * parameter and return types must equal the MethodType passed at link time, since invokeExact
     * does no conversion.
     */
    private static int capacityOf(Object a0) {
        CallSiteCache s0 = CallSiteCache.cells.get(0);
        if (s0 == null) {
            try {
                // Two threads may both link here. keep's compareAndSet lets only the first result
                // stick, and both threads then use the stored one.
                s0 = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToInt(), ""), null);
            } catch (LinkageError e) {
                s0 = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            // A cached LinkageError is rethrown by get() on every call, so a failed link fails the
            // same way each time. Other throwables from the target leave unwrapped through pass.
            return (int)((CallSite)s0.get()).getTarget().invokeExact(a0);
        } catch (Throwable x) {
            throw CallSiteCache.<RuntimeException>pass(x);
        }
    }
    /**
     * Cell 1 holds the bootstrap method's handle rather than a call site: a static method of fI
     * whose type is bootstrapType(), the same shape as mN. Reflective failures are converted by
     * failure into the matching LinkageError, so they are cached and rethrown like link errors.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache s0 = CallSiteCache.cells.get(1);
        if (s0 == null) {
            try {
                s0 = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(fI.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                s0 = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                s0 = CallSiteCache.keep(1, null, e);
            }
        }
        return (MethodHandle)s0.get();
    }
    /**
     * (Lookup, String, MethodType, String) returning Object: the argument order CallSiteCache.site
     * forwards and mN's parameter list.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }
    /**
     * Each small builder like this returns the exact MethodType its helper links and invokes with.
     * Changing a helper's signature means changing its builder too.
     */
    private static MethodType objectToInt() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(int.class, parameters);
    }
    private static int sizeOf(Object a0) {
        CallSiteCache s0 = CallSiteCache.cells.get(2);
        if (s0 == null) {
            try {
                s0 = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToInt(), ""), null);
            } catch (LinkageError e) {
                s0 = CallSiteCache.keep(2, null, e);
            }
        }
        try {
            return (int)((CallSite)s0.get()).getTarget().invokeExact(a0);
        } catch (Throwable x) {
            throw CallSiteCache.<RuntimeException>pass(x);
        }
    }
    private static int isEmptyOf(Object a0) {
        CallSiteCache s0 = CallSiteCache.cells.get(3);
        if (s0 == null) {
            try {
                s0 = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToInt(), ""), null);
            } catch (LinkageError e) {
                s0 = CallSiteCache.keep(3, null, e);
            }
        }
        try {
            return (int)((CallSite)s0.get()).getTarget().invokeExact(a0);
        } catch (Throwable x) {
            throw CallSiteCache.<RuntimeException>pass(x);
        }
    }
    private static MethodType objectIntToBoolean() {
        Class<?>[] parameters = {Object.class, int.class};
        return MethodType.methodType(boolean.class, parameters);
    }
    /**
     * The (Object, int) boolean helpers in cells 4, 10, 11 and 12 share one MethodType but keep
     * separate cells, so each links its own call site independently.
     */
    private static boolean containsInt(Object a0, int a1) {
        CallSiteCache s0 = CallSiteCache.cells.get(4);
        if (s0 == null) {
            try {
                s0 = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToBoolean(), ""), null);
            } catch (LinkageError e) {
                s0 = CallSiteCache.keep(4, null, e);
            }
        }
        try {
            return (boolean)((CallSite)s0.get()).getTarget().invokeExact(a0,a1);
        } catch (Throwable x) {
            throw CallSiteCache.<RuntimeException>pass(x);
        }
    }
    private static MethodType objectToIntArray() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(int[].class, parameters);
    }
    private static int[] toIntArrayOf(Object a0) {
        CallSiteCache s0 = CallSiteCache.cells.get(5);
        if (s0 == null) {
            try {
                s0 = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntArray(), ""), null);
            } catch (LinkageError e) {
                s0 = CallSiteCache.keep(5, null, e);
            }
        }
        try {
            return (int[])((CallSite)s0.get()).getTarget().invokeExact(a0);
        } catch (Throwable x) {
            throw CallSiteCache.<RuntimeException>pass(x);
        }
    }
    private static MethodType objectIntArrayToIntArray() {
        Class<?>[] parameters = {Object.class, int[].class};
        return MethodType.methodType(int[].class, parameters);
    }
    private static int[] toIntArrayInto(Object a0, int[] a1) {
        CallSiteCache s0 = CallSiteCache.cells.get(6);
        if (s0 == null) {
            try {
                s0 = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntArrayToIntArray(), ""), null);
            } catch (LinkageError e) {
                s0 = CallSiteCache.keep(6, null, e);
            }
        }
        try {
            return (int[])((CallSite)s0.get()).getTarget().invokeExact(a0,a1);
        } catch (Throwable x) {
            throw CallSiteCache.<RuntimeException>pass(x);
        }
    }
    private static MethodType objectToFloat() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(float.class, parameters);
    }
    /**
     * noEntryValue and valueAt both return float, and c(int) compares one against the other.
     */
    private static float noEntryValue(Object a0) {
        CallSiteCache s0 = CallSiteCache.cells.get(7);
        if (s0 == null) {
            try {
                s0 = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToFloat(), ""), null);
            } catch (LinkageError e) {
                s0 = CallSiteCache.keep(7, null, e);
            }
        }
        try {
            return (float)((CallSite)s0.get()).getTarget().invokeExact(a0);
        } catch (Throwable x) {
            throw CallSiteCache.<RuntimeException>pass(x);
        }
    }
    private static MethodType objectIntToFloat() {
        Class<?>[] parameters = {Object.class, int.class};
        return MethodType.methodType(float.class, parameters);
    }
    private static float valueAt(Object a0, int a1) {
        CallSiteCache s0 = CallSiteCache.cells.get(8);
        if (s0 == null) {
            try {
                s0 = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToFloat(), ""), null);
            } catch (LinkageError e) {
                s0 = CallSiteCache.keep(8, null, e);
            }
        }
        try {
            return (float)((CallSite)s0.get()).getTarget().invokeExact(a0,a1);
        } catch (Throwable x) {
            throw CallSiteCache.<RuntimeException>pass(x);
        }
    }
    private static int elementToInt(Object a0) {
        CallSiteCache s0 = CallSiteCache.cells.get(9);
        if (s0 == null) {
            try {
                s0 = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToInt(), ""), null);
            } catch (LinkageError e) {
                s0 = CallSiteCache.keep(9, null, e);
            }
        }
        try {
            return (int)((CallSite)s0.get()).getTarget().invokeExact(a0);
        } catch (Throwable x) {
            throw CallSiteCache.<RuntimeException>pass(x);
        }
    }
    private static boolean containsElement(Object a0, int a1) {
        CallSiteCache s0 = CallSiteCache.cells.get(10);
        if (s0 == null) {
            try {
                s0 = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToBoolean(), ""), null);
            } catch (LinkageError e) {
                s0 = CallSiteCache.keep(10, null, e);
            }
        }
        try {
            return (boolean)((CallSite)s0.get()).getTarget().invokeExact(a0,a1);
        } catch (Throwable x) {
            throw CallSiteCache.<RuntimeException>pass(x);
        }
    }
    private static boolean containsNextValue(Object a0, int a1) {
        CallSiteCache s0 = CallSiteCache.cells.get(11);
        if (s0 == null) {
            try {
                s0 = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToBoolean(), ""), null);
            } catch (LinkageError e) {
                s0 = CallSiteCache.keep(11, null, e);
            }
        }
        try {
            return (boolean)((CallSite)s0.get()).getTarget().invokeExact(a0,a1);
        } catch (Throwable x) {
            throw CallSiteCache.<RuntimeException>pass(x);
        }
    }
    private static boolean containsSingle(Object a0, int a1) {
        CallSiteCache s0 = CallSiteCache.cells.get(12);
        if (s0 == null) {
            try {
                s0 = CallSiteCache.keep(12, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToBoolean(), ""), null);
            } catch (LinkageError e) {
                s0 = CallSiteCache.keep(12, null, e);
            }
        }
        try {
            return (boolean)((CallSite)s0.get()).getTarget().invokeExact(a0,a1);
        } catch (Throwable x) {
            throw CallSiteCache.<RuntimeException>pass(x);
        }
    }
    private static MethodType intToInteger() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(Integer.class, parameters);
    }
    /**
     * Used by c(Collection), where the collection's contains needs an object argument.
     */
    private static Integer boxInt(int a0) {
        CallSiteCache s0 = CallSiteCache.cells.get(13);
        if (s0 == null) {
            try {
                s0 = CallSiteCache.keep(13, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", intToInteger(), ""), null);
            } catch (LinkageError e) {
                s0 = CallSiteCache.keep(13, null, e);
            }
        }
        try {
            return (Integer)((CallSite)s0.get()).getTarget().invokeExact(a0);
        } catch (Throwable x) {
            throw CallSiteCache.<RuntimeException>pass(x);
        }
    }
    private static MethodType intArrayToVoid() {
        Class<?>[] parameters = {int[].class};
        return MethodType.methodType(void.class, parameters);
    }
    /**
     * Returns nothing; any effect on a0 comes from the linked target acting on the caller's array.
     */
    private static void sortArray(int[] a0) {
        CallSiteCache s0 = CallSiteCache.cells.get(14);
        if (s0 == null) {
            try {
                s0 = CallSiteCache.keep(14, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", intArrayToVoid(), ""), null);
            } catch (LinkageError e) {
                s0 = CallSiteCache.keep(14, null, e);
            }
        }
        try {
            ((CallSite)s0.get()).getTarget().invokeExact(a0);
        } catch (Throwable x) {
            throw CallSiteCache.<RuntimeException>pass(x);
        }
    }
    private static MethodType intArrayIntToInt() {
        Class<?>[] parameters = {int[].class, int.class};
        return MethodType.methodType(int.class, parameters);
    }
    private static int binarySearch(int[] a0, int a1) {
        CallSiteCache s0 = CallSiteCache.cells.get(15);
        if (s0 == null) {
            try {
                s0 = CallSiteCache.keep(15, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", intArrayIntToInt(), ""), null);
            } catch (LinkageError e) {
                s0 = CallSiteCache.keep(15, null, e);
            }
        }
        try {
            return (int)((CallSite)s0.get()).getTarget().invokeExact(a0,a1);
        } catch (Throwable x) {
            throw CallSiteCache.<RuntimeException>pass(x);
        }
    }
    private static MethodType objectIntToVoid() {
        Class<?>[] parameters = {Object.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }
    /**
     * d(int[]) calls this with a slot index, not a key.
     */
    private static void removeAt(Object a0, int a1) {
        CallSiteCache s0 = CallSiteCache.cells.get(16);
        if (s0 == null) {
            try {
                s0 = CallSiteCache.keep(16, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToVoid(), ""), null);
            } catch (LinkageError e) {
                s0 = CallSiteCache.keep(16, null, e);
            }
        }
        try {
            ((CallSite)s0.get()).getTarget().invokeExact(a0,a1);
        } catch (Throwable x) {
            throw CallSiteCache.<RuntimeException>pass(x);
        }
    }
    private static int unboxInt(Object a0) {
        CallSiteCache s0 = CallSiteCache.cells.get(17);
        if (s0 == null) {
            try {
                s0 = CallSiteCache.keep(17, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToInt(), ""), null);
            } catch (LinkageError e) {
                s0 = CallSiteCache.keep(17, null, e);
            }
        }
        try {
            return (int)((CallSite)s0.get()).getTarget().invokeExact(a0);
        } catch (Throwable x) {
            throw CallSiteCache.<RuntimeException>pass(x);
        }
    }
    private static MethodType objectToVoid() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(void.class, parameters);
    }
    private static void clearTable(Object a0) {
        CallSiteCache s0 = CallSiteCache.cells.get(18);
        if (s0 == null) {
            try {
                s0 = CallSiteCache.keep(18, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(), ""), null);
            } catch (LinkageError e) {
                s0 = CallSiteCache.keep(18, null, e);
            }
        }
        try {
            ((CallSite)s0.get()).getTarget().invokeExact(a0);
        } catch (Throwable x) {
            throw CallSiteCache.<RuntimeException>pass(x);
        }
    }
    private static MethodType objectObjectToBoolean() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }
    /**
     * forEachEntry and forEachIn share the (Object, Object) boolean type in cells 19 and 21. a(R)
     * returns this boolean, while toString ignores forEachIn's.
     */
    private static boolean forEachEntry(Object a0, Object a1) {
        CallSiteCache s0 = CallSiteCache.cells.get(19);
        if (s0 == null) {
            try {
                s0 = CallSiteCache.keep(19, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToBoolean(), ""), null);
            } catch (LinkageError e) {
                s0 = CallSiteCache.keep(19, null, e);
            }
        }
        try {
            return (boolean)((CallSite)s0.get()).getTarget().invokeExact(a0,a1);
        } catch (Throwable x) {
            throw CallSiteCache.<RuntimeException>pass(x);
        }
    }
    private static MethodType intToInt() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(int.class, parameters);
    }
    /**
     * Takes one key per call; hashCode adds the results.
     */
    private static int hashOf(int a0) {
        CallSiteCache s0 = CallSiteCache.cells.get(20);
        if (s0 == null) {
            try {
                s0 = CallSiteCache.keep(20, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", intToInt(), ""), null);
            } catch (LinkageError e) {
                s0 = CallSiteCache.keep(20, null, e);
            }
        }
        try {
            return (int)((CallSite)s0.get()).getTarget().invokeExact(a0);
        } catch (Throwable x) {
            throw CallSiteCache.<RuntimeException>pass(x);
        }
    }
    private static boolean forEachIn(Object a0, Object a1) {
        CallSiteCache s0 = CallSiteCache.cells.get(21);
        if (s0 == null) {
            try {
                s0 = CallSiteCache.keep(21, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToBoolean(), ""), null);
            } catch (LinkageError e) {
                s0 = CallSiteCache.keep(21, null, e);
            }
        }
        try {
            return (boolean)((CallSite)s0.get()).getTarget().invokeExact(a0,a1);
        } catch (Throwable x) {
            throw CallSiteCache.<RuntimeException>pass(x);
        }
    }
    private static MethodType objectObjectToStringBuilder() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }
    /**
     * toString discards the returned StringBuilder and keeps using its own buf.
     */
    private static StringBuilder appendTo(Object a0, Object a1) {
        CallSiteCache s0 = CallSiteCache.cells.get(22);
        if (s0 == null) {
            try {
                s0 = CallSiteCache.keep(22, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToStringBuilder(), ""), null);
            } catch (LinkageError e) {
                s0 = CallSiteCache.keep(22, null, e);
            }
        }
        try {
            return (StringBuilder)((CallSite)s0.get()).getTarget().invokeExact(a0,a1);
        } catch (Throwable x) {
            throw CallSiteCache.<RuntimeException>pass(x);
        }
    }
    private static MethodType objectToString() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }
    private static String buildString(Object a0) {
        CallSiteCache s0 = CallSiteCache.cells.get(23);
        if (s0 == null) {
            try {
                s0 = CallSiteCache.keep(23, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
            } catch (LinkageError e) {
                s0 = CallSiteCache.keep(23, null, e);
            }
        }
        try {
            return (String)((CallSite)s0.get()).getTarget().invokeExact(a0);
        } catch (Throwable x) {
            throw CallSiteCache.<RuntimeException>pass(x);
        }
    }



    /**
     * One immutable cell holding either a linked value or the LinkageError linking raised. Every
     * keep call above passes null for one of the two.
     */
    private static final class CallSiteCache {
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * Indexes 0 to 23 each belong to exactly one helper, with 1 for the bootstrap handle, and
         * a null entry means not yet linked. A new helper needs a larger array.
         */
        static final AtomicReferenceArray<CallSiteCache> cells =
                new AtomicReferenceArray<>(24);

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            // compareAndSet installs only into an empty slot, so the first outcome, success or
            // failure, is kept for good. A later caller gets that stored cell back instead of its
            // own.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                // Rethrowing the stored object makes every later use of a failed cell fail with
                // the same LinkageError.
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bc, Object... args) {
            try {
                // args are lookup, name, MethodType and string pool in that order; args[2] is the
                // type the result must match.
                Object o = bc.invokeWithArguments(args);
                if ( !(o instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target's type must equal the requested type exactly, because every helper
                // calls it with invokeExact.
                if ( !((CallSite)o).getTarget().type().equals((MethodType)args[2])) {
                    throw new WrongMethodTypeException();
                }
                return o;
            } catch (Error bootstrap) {
                throw bootstrap;
            } catch (Throwable bootstrap) {
                throw new BootstrapMethodError(bootstrap);
            }
        }

        static Object constant(MethodHandle bc, Object... args) {
            try {
                if (bc.type().parameterCount() < 2 || bc.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bc.invokeWithArguments(args));
            } catch (Error bootstrap) {
                throw bootstrap;
            } catch (Throwable bootstrap) {
                throw new BootstrapMethodError(bootstrap);
            }
        }

        static LinkageError failure(ReflectiveOperationException roe) {
            // A LinkageError cause is reused directly. Otherwise the Error type matching the
            // exception kind is chosen, defaulting to IncompatibleClassChangeError, with the
            // message copied and the cause set to the underlying cause or the exception itself.
            if (roe.getCause() instanceof LinkageError) {
                return (LinkageError) roe.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException) {
                err = new IllegalAccessError(roe.getMessage());
            }
            if (roe instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(roe.getMessage());
            }
            if (roe instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(roe.getMessage());
            }
            err.initCause(roe.getCause() == null ? roe : roe.getCause());
            return err;
        }

        /**
         * The unchecked cast lets a checked Throwable escape without a throws clause. It never
         * returns normally, and the RuntimeException return type only lets callers write throw
         * pass(x) so the compiler sees the branch end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

}
