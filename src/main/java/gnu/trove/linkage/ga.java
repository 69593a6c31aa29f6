/*
 * Presents the keys of a fV table as a read-and-remove set view, e. Operations that add elements
 * throw UnsupportedOperationException. Whole-set scans read the table's key array b and its
 * slot-state array q_2, where a state of 1 marks an occupied slot. Removals go through an iterator
 * from b(), through c(int), or through removeAt by slot index. Most work is done by private static
 * helpers. Each helper links a CallSite on first use through resolveBootstrap, stores it in one of
 * the 24 cells of CallSiteLinker, and calls its target with invokeExact.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.gb;
import gnu.trove.f.b.fV;
import gnu.trove.g_2;
import gnu.trove.d.Q;
import gnu.trove.g.R;
import gnu.trove.i.e;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A set view of the keys of a {@link fV} table. Elements cannot be added
 * through this view; removals go through to the table.
 */
public class ga implements e {
    /**
     * The one backing table. The view keeps no other state, so every read and removal acts on this
     * table directly.
     */
    final fV table;
    
    /**
     * Stores the table reference as given. Nothing is copied, so changes made to the table later
     * show through this view.
     */
    public ga(fV table) {
        this.table = table;
    }
    
    @Override
    public Q b() {
        // Builds a Q iterator from fY, passing the table as both arguments. The retain methods
        // below remove elements through this iterator.
        return new fY(table, table);
    }
    
    @Override
    public int a() {
        // Forwards to the helper linked in cell 0, which returns an int for the table.
        return noEntryValue(table);
    }
    
    @Override
    public int size() {
        // Forwards to the helper linked in cell 2. Its result is what equals compares against the
        // other set's size().
        return size(table);
    }
    
    @Override
    public boolean isEmpty() {
        // The view counts as empty only when the int from the helper in cell 3 is exactly zero.
        return 0 == count(table);
    }
    
    @Override
    public boolean a(int entry) {
        // Answers membership through the helper in cell 4. equals calls this method on the other
        // set once per occupied key.
        return contains(table, entry);
    }
    
    @Override
    public int[] c() {
        return keyArray(table);
    }
    
    @Override
    public int[] a(int[] dest) {
        // The caller's array goes to the helper in cell 6 together with the table, and whatever
        // array that helper returns is passed back.
        return keyArrayInto(table, dest);
    }
    
    @Override
    public boolean b(int entry) {
        // The view cannot insert, so every add-style entry point throws instead.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public boolean c(int entry) {
        // Returns true when the long from the helper in cell 7 differs from the long the helper in
        // cell 8 gives for this entry. The bulk-remove methods below count a true result as a
        // change.
        return length(table) != valueAt(table, entry);
    }
    
    @Override
    public boolean a(Collection<?> collection) {
        // Stops at the first element that is not an Integer, and a null element counts as one.
        // Stops at the first element not found in the table. An empty collection passes the loop
        // and yields true.
        for (Object elem : collection) {
            if (elem instanceof Integer) {
                int e = unboxKey((Integer) elem);
                if (!containsKey(table, e)) {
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
        for (Q iter = collection.b(); iter.hasNext();) {
            // Uses its own membership helper in cell 11, separate from the ones in cells 4 and 10.
            // An empty source yields true.
            if (!containsKeyAgain(table, iter.a())) {
                return false;
            }
        }
        return true;
    }
    
    @Override
    public boolean b(int[] array) {
        // An empty array yields true. Otherwise the first key the helper in cell 12 reports as
        // absent ends the check.
        for (int e : array) {
            if (!containsKeyOnce(table, e)) {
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
        boolean modified = false;
        // Walks this view's own iterator and removes each key whose boxed form the collection does
        // not contain. The removal goes through iter.remove(), so the same iterator keeps walking.
        // The result is true if at least one key was removed.
        for (Q iter = b(); iter.hasNext();) {
            if (!collection.contains(boxElement(iter.a()))) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }
    
    @Override
    public boolean c(g_2 collection) {
        // Retaining against itself would keep every key, so this returns false at once without
        // iterating.
        if (this == collection) {
            return false;
        }
        boolean modified = false;
        for (Q iter = b(); iter.hasNext();) {
            if (!collection.a(iter.a())) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }
    
    @Override
    public boolean d(int[] array) {
        boolean modified = false;
        // The caller's own array is handed to the helper in cell 14, so anything it does to the
        // array is visible to the caller afterwards. The binary-search lookups below depend on the
        // order that helper leaves the array in.
        sort(array);
        // The key and state arrays are read once here. The loop then walks slots from the last
        // index down to 0.
        int[] keys = table.b;
        byte[] states = table.q_2;
        for (int i = keys.length; i-- > 0;) {
            // Only occupied slots, state 1, are tested. A negative result from the helper in cell
            // 15 means the key was not found in the array, so that slot is removed by index
            // through removeAt.
            if (states[i] == 1 && binarySearch(array, keys[i]) < 0) {
                removeAt(table, i);
                modified = true;
            }
        }
        return modified;
    }
    
    @Override
    public boolean d(Collection<?> collection) {
        boolean modified = false;
        // Elements that are not Integers, including null, are skipped without error. The result is
        // true if c(int) reported a change for at least one element.
        for (Object o : collection) {
            if (o instanceof Integer) {
                if (c(unboxElement((Integer) o))) {
                    modified = true;
                }
            }
        }
        return modified;
    }
    
    @Override
    public boolean d(g_2 collection) {
        // Removing a set from itself empties the table. This path returns true even when the table
        // was already empty.
        if (this == collection) {
            clear();
            return true;
        }
        boolean modified = false;
        // Each element of the other collection goes through c(int). The result is true if any of
        // those calls reported a change.
        for (Q iter = collection.b(); iter.hasNext();) {
            if (c(iter.a())) {
                modified = true;
            }
        }
        return modified;
    }
    
    @Override
    public boolean e(int[] array) {
        boolean modified = false;
        // Walks the array from the end. If a value appears twice, each copy goes through c(int)
        // separately.
        for (int i = array.length; i-- > 0;) {
            if (c(array[i])) {
                modified = true;
            }
        }
        return modified;
    }
    
    @Override
    public void clear() {
        clear(table);
    }
    
    @Override
    public boolean a(R procedure) {
        // Passes the procedure and the table to the helper in cell 19 and returns its boolean
        // unchanged.
        return forEachKey(table, procedure);
    }
    
    // Comparison and hashing
    
    /**
     * Compares the specified object with this set for equality. Returns
     * {@code true} if the given object is also a set, the two sets have the
     * same size, and every member of this set is contained in the given one.
     *
     * @param obj the object to be compared for equality with this set
     * @return {@code true} if the specified object is equal to this set
     */
    @Override
    public boolean equals(Object obj) {
        // Any object that is not an e is unequal, and that includes null. Sizes are compared
        // first, so the key scan below runs only when the counts match.
        if (!(obj instanceof e)) {
            return false;
        }
        e that = (e) obj;
        if (that.size() != size()) {
            return false;
        }
        byte[] states = table.q_2;
        // Scans slots from the end and checks each occupied key against the other set with
        // that.a(int). The first key it lacks makes the sets unequal.
        for (int i = states.length; i-- > 0;) {
            if (states[i] == 1 && !that.a(table.b[i])) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Returns the hash code value for this set, the sum of the hashes of its
     * elements.
     *
     * @return the hash code value for this set
     * @see Object#equals(Object)
     */
    @Override
    public int hashCode() {
        // Adds up the helper's hash of each occupied key. Because addition ignores order, slot
        // layout does not affect the result. The int sum wraps on overflow, and an empty view
        // hashes to 0.
        int hash = 0;
        for (int i = table.q_2.length; i-- > 0;) {
            if (table.q_2[i] == 1) {
                hash += hashOf(table.b[i]);
            }
        }
        return hash;
    }
    
    @Override
    public String toString() {
        // The builder starts with text from bX$dz.y. visitKeys then hands the table and a gb to
        // the helper in cell 21; the gb holds this view and the builder. appendText adds the
        // closing text, and the helper in cell 23 turns the builder into the returned string.
        StringBuilder b = new StringBuilder(bX$dz.y(""));
        visitKeys(table, new gb(this, b));
        appendText(b, bX$dz.y(""));
        return toString(b);
    }
    
    /**
     * Bootstrap for the call sites below: the owner class, method name and
     * descriptor are enciphered in {@code str}, keyed by {@code inf}.
     */
    private static Object resolveBootstrap(MethodHandles.Lookup lk, String inf, MethodType type, String str) {
        // The loop body runs at most once. s is set to 2 before any other work, so a caught
        // exception jumps to a loop test that now fails, and the method then throws a
        // BootstrapMethodError.
        Exception e = null;
        int s = 0;
        MethodHandle mh_bp = null;
        while (s == 0) {
            try {
                s = 2;
                MethodHandle mh_rt;
                int[] k;
                char[] v, chars;
                int length, i, round;
                Class<?> owner;
                int mixA = 0, mixB = 0, mixC = 0, mixD = 0;
                k = new int[4];
                v = inf.toCharArray();
                // The first eight characters of inf form four 32-bit key words, two characters
                // each, with the higher-index character in the top 16 bits. For example, v[0]=1
                // and v[1]=2 give k[0]=0x00020001. An inf shorter than eight characters fails here
                // with an index exception, which leads to the BootstrapMethodError.
                k[0] = ((int) v[1]<<16) | v[0];
                k[1] = ((int) v[3]<<16) | v[2];
                k[2] = ((int) v[5]<<16) | v[4];
                k[3] = ((int) v[7]<<16) | v[6];
                chars = str.toCharArray();
                length = chars.length;
                for (i = 0; i < length ; i++) {
                    // At the start of every block of eight characters, the four accumulators are
                    // stirred for 48 rounds using the key words. The accumulators are never reset,
                    // so each block continues from the state the previous block left.
                    if (i % 8 == 0) {
                        for (round = 0; round <= 47; round++) {
                            mixB += mixA +
                                    ((mixA <<  6) ^ (mixA >> 8)) +
                                    (k[round %4] + round);
                            mixA += mixB +
                                    ((mixB << 6)  ^   (mixB >> 8)) +
                                    (k[round %4] +  round);
                            mixD += mixC +
                                    ((mixC <<  6) ^ (mixC >> 8)) +
                                    (k[round %4] + round);
                            mixC += mixD +
                                    ((mixD << 6)  ^   (mixD >> 8)) +
                                    (k[round %4] +  round);
                        }
                    }
                    // Each character is XORed in place with part of an accumulator. Even positions
                    // use the top 16 bits of mixA or mixC. Odd positions use the low 16 bits of
                    // mixB or mixD, which the char cast keeps.
                    switch (i % 8) {
                        case 0 :
                            chars[i] = (char) ((mixA >> 16) ^ chars[i]);
                            break;
                        case 1 :
                            chars[i] = (char) (mixB ^ chars[i]);
                            break;
                        case 2 :
                            chars[i] = (char) ((mixC >> 16) ^ chars[i]);
                            break;
                        case 3 :
                            chars[i] = (char) (mixD ^ chars[i]);
                            break;
                        case 4 :
                            chars[i] = (char) ((mixA >> 16) ^ chars[i]);
                            break;
                        case 5 :
                            chars[i] = (char) (mixB ^ chars[i]);
                            break;
                        case 6 :
                            chars[i] = (char) ((mixC >> 16) ^ chars[i]);
                            break;
                        case 7:
                            chars[i] = (char) (mixD ^ chars[i]);
                            break;
                    }
                }
                // The decoded text has a fixed layout. chars[1] is the length of the owner class
                // name, and the name starts at index 2. For example, with chars[1]=5 the name is
                // chars[2..6].
                owner = Class.forName(new String(chars, 2, (int) chars[1]));
                // chars[0] selects the lookup: 184 chooses findStatic and any other value chooses
                // findVirtual. Continuing the example, chars[7] holds the method-name length. If
                // it is 3, the name is chars[8..10] and the descriptor runs from index 11 to the
                // end.
                switch ((int) (chars[0])) {
                    case 184 :
                        mh_rt = lk.findStatic( owner,
                                new String( chars,
                                        (int) chars[1] + 3,
                                        (int) chars[(int) chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(
                                        new String(
                                                chars,
                                                (int)chars[1]+
                                                        (int)chars[(int)chars[1] + 2]+
                                                        3,
                                                chars.length -
                                                        (((int) chars[1] + (int) chars[(int) chars[1] + 2] + 3))),
                                        ga.class.getClassLoader()
                                ));
                        break;
                    default :
                        mh_rt =  lk.findVirtual( owner,
                                new String( chars,
                                        (int) chars[1] + 3,
                                        ((int) chars[(int) chars[1] + 2])),
                                MethodType.fromMethodDescriptorString(
                                        new String(
                                                chars,
                                                (int) chars[1] + (int) chars[(int) chars[1] + 2] + 3,
                                                chars.length -
                                                        (((int) chars[1] + (int) chars[(int) chars[1] + 2] + 3))),
                                        ga.class.getClassLoader()
                                ));
                        break;
                }
                // Adapts the found handle to the call site's requested type. A mismatch that
                // asType cannot convert throws, which again leads to the BootstrapMethodError.
                mh_bp  = mh_rt.asType((MethodType) type);
            } catch(Exception e_) {
                e = e_;
                continue;
            }
            // The ConstantCallSite fixes the target for good. Once a cell holds this site, the
            // same handle runs on every call.
            return new ConstantCallSite(mh_bp);
        }
        throw new BootstrapMethodError();
    }
    
    private static int noEntryValue(Object keySet) {
        // The pattern used by every helper from here on: link once, cache the link in a cell, then
        // call it. When the cell is empty, site() links a CallSite whose target type must equal
        // objectToInt(). A LinkageError is stored in the cell as well, so later calls rethrow it
        // through get() instead of retrying.
        CallSiteLinker x = CallSiteLinker.cells.get(0);
        if (x == null) try {
            x = CallSiteLinker.keep(0, 
                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToInt(), ""), null);
        } catch (LinkageError err) {
            x = CallSiteLinker.keep(0, null, err);
        }
        try {
            // The invokeExact call type is (Object)int. It comes from the Object parameter and the
            // int cast, and it must match the linked type exactly. Changing either one makes the
            // call fail with WrongMethodTypeException. Anything the target throws is passed on
            // unchanged by pass.
            return (int) ((CallSite) x.get()).getTarget().invokeExact(keySet
            );
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle that all the other cells link through. It is a static
        // method of this class with the (Lookup, String, MethodType, String)Object shape that
        // resolveBootstrap has.
        CallSiteLinker x = CallSiteLinker.cells.get(1);
        if (x == null) try {
            x = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(
                ga.class, "", resolverType()), null
            );
        } catch (ReflectiveOperationException ex) {
            // A failed reflective lookup becomes a matching LinkageError, and that error is
            // cached. Every later link attempt then rethrows the same error.
            x = CallSiteLinker.keep(1, null, CallSiteLinker.failure(ex));
        } catch (LinkageError err) {
            x = CallSiteLinker.keep(1, null, err);
        }
        return (MethodHandle) x.get();
    }

    private static MethodType resolverType() {
        final Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, params);
    }
    
    private static MethodType objectToInt() {
        final Class<?>[] params = {Object.class};
        return MethodType.methodType(int.class, params);
    }
    
    private static int size(Object keySet) {
        // Same lazy-link pattern as noEntryValue, on cell 2 with type (Object)int.
        CallSiteLinker x = CallSiteLinker.cells.get(2);
        if (x == null) try {
            x = CallSiteLinker.keep(2, 
                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToInt(), ""), null);
        } catch (LinkageError err) {
            x = CallSiteLinker.keep(2, null, err);
        }
        try {
            return (int) ((CallSite) x.get()).getTarget().invokeExact(keySet
            );
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    
    private static int count(Object keySet) {
        // Same lazy-link pattern, on cell 3 with type (Object)int.
        CallSiteLinker x = CallSiteLinker.cells.get(3);
        if (x == null) try {
            x = CallSiteLinker.keep(3, 
                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToInt(), ""), null);
        } catch (LinkageError err) {
            x = CallSiteLinker.keep(3, null, err);
        }
        try {
            return (int) ((CallSite) x.get()).getTarget().invokeExact(keySet
            );
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    
    private static boolean contains(Object keySet, int key) {
        // Same lazy-link pattern, on cell 4 with type (Object, int)boolean.
        CallSiteLinker x = CallSiteLinker.cells.get(4);
        if (x == null) try {
            x = CallSiteLinker.keep(4, 
                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToBoolean(), ""), null);
        } catch (LinkageError err) {
            x = CallSiteLinker.keep(4, null, err);
        }
        try {
            return (boolean) ((CallSite) x.get()).getTarget().invokeExact(keySet, key
            );
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    
    private static MethodType objectIntToBoolean() {
        final Class<?>[] params = {Object.class, int.class};
        return MethodType.methodType(boolean.class, params);
    }
    
    private static int[] keyArray(Object keySet) {
        // Cell 5, type (Object)int[]. The int[] cast sets the exact return type that invokeExact
        // expects.
        CallSiteLinker x = CallSiteLinker.cells.get(5);
        if (x == null) try {
            x = CallSiteLinker.keep(5, 
                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntArray(), ""), null);
        } catch (LinkageError err) {
            x = CallSiteLinker.keep(5, null, err);
        }
        try {
            return (int[]) ((CallSite) x.get()).getTarget().invokeExact(keySet
            );
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    
    private static MethodType objectToIntArray() {
        final Class<?>[] params = {Object.class};
        return MethodType.methodType(int[].class, params);
    }
    
    private static int[] keyArrayInto(Object keySet, int[] dest) {
        // Cell 6, type (Object, int[])int[]. The array is passed through to the target unchanged.
        CallSiteLinker x = CallSiteLinker.cells.get(6);
        if (x == null) try {
            x = CallSiteLinker.keep(6, 
                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntArrayToIntArray(), ""), null
            );
        } catch (LinkageError err) {
            x = CallSiteLinker.keep(6, null, err);
        }
        try {
            return (int[]) ((CallSite) x.get()).getTarget().invokeExact(keySet, dest
            );
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    
    private static MethodType objectIntArrayToIntArray() {
        final Class<?>[] params = {Object.class, int[].class};
        return MethodType.methodType(int[].class, params);
    }
    
    private static long length(Object keySet) {
        // Cell 7, type (Object)long. Its result is compared in c(int) against the long from cell
        // 8.
        CallSiteLinker x = CallSiteLinker.cells.get(7);
        if (x == null) try {
            x = CallSiteLinker.keep(7, 
                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToLong(), ""), null);
        } catch (LinkageError err) {
            x = CallSiteLinker.keep(7, null, err);
        }
        try {
            return (long) ((CallSite) x.get()).getTarget().invokeExact(keySet
            );
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    
    private static MethodType objectToLong() {
        final Class<?>[] params = {Object.class};
        return MethodType.methodType(long.class, params);
    }
    
    private static long valueAt(Object keySet, int key) {
        // Cell 8, type (Object, int)long, called with the table and the entry being removed.
        CallSiteLinker x = CallSiteLinker.cells.get(8);
        if (x == null) try {
            x = CallSiteLinker.keep(8, 
                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToLong(), ""), null);
        } catch (LinkageError err) {
            x = CallSiteLinker.keep(8, null, err);
        }
        try {
            return (long) ((CallSite) x.get()).getTarget().invokeExact(keySet, key
            );
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    
    private static MethodType objectIntToLong() {
        final Class<?>[] params = {Object.class, int.class};
        return MethodType.methodType(long.class, params);
    }
    
    private static int unboxKey(Object e) {
        // Cell 9, type (Object)int. The Integer passed in is widened to Object by this parameter,
        // which keeps the exact type match.
        CallSiteLinker x = CallSiteLinker.cells.get(9);
        if (x == null) try {
            x = CallSiteLinker.keep(9, 
                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToInt(), ""), null);
        } catch (LinkageError err) {
            x = CallSiteLinker.keep(9, null, err);
        }
        try {
            return (int) ((CallSite) x.get()).getTarget().invokeExact(e
            );
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    
    private static boolean containsKey(Object table, int key) {
        // Cell 10, type (Object, int)boolean. It is used only by the Collection containment check.
        CallSiteLinker x = CallSiteLinker.cells.get(10);
        if (x == null) try {
            x = CallSiteLinker.keep(10, 
                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToBoolean(), ""), null);
        } catch (LinkageError err) {
            x = CallSiteLinker.keep(10, null, err);
        }
        try {
            return (boolean) ((CallSite) x.get()).getTarget().invokeExact(table, key
            );
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    
    private static boolean containsKeyAgain(Object table, int key) {
        // Cell 11, with the same (Object, int)boolean type as cells 4 and 10, but linked and
        // cached on its own.
        CallSiteLinker x = CallSiteLinker.cells.get(11);
        if (x == null) try {
            x = CallSiteLinker.keep(11, 
                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToBoolean(), ""), null);
        } catch (LinkageError err) {
            x = CallSiteLinker.keep(11, null, err);
        }
        try {
            return (boolean) ((CallSite) x.get()).getTarget().invokeExact(table, key
            );
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    
    private static boolean containsKeyOnce(Object table, int key) {
        // Cell 12, type (Object, int)boolean. It is used by the array containment check.
        CallSiteLinker x = CallSiteLinker.cells.get(12);
        if (x == null) try {
            x = CallSiteLinker.keep(12, 
                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToBoolean(), ""), null);
        } catch (LinkageError err) {
            x = CallSiteLinker.keep(12, null, err);
        }
        try {
            return (boolean) ((CallSite) x.get()).getTarget().invokeExact(table, key
            );
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    
    private static Integer boxElement(int x) {
        // Cell 13, type (int)Integer. The retain loop uses it to ask the collection about a boxed
        // key.
        CallSiteLinker x2 = CallSiteLinker.cells.get(13);
        if (x2 == null) try {
            x2 = CallSiteLinker.keep(13, 
                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intToInteger(), ""), null);
        } catch (LinkageError err) {
            x2 = CallSiteLinker.keep(13, null, err);
        }
        try {
            return (Integer) ((CallSite) x2.get()).getTarget().invokeExact(
                    x
            );
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    
    private static MethodType intToInteger() {
        final Class<?>[] params = {int.class};
        return MethodType.methodType(Integer.class, params);
    }
    
    private static void sort(int[] elements) {
        // Cell 14, type (int[])void. It returns nothing, so the only effect the caller can see is
        // on the array passed in.
        CallSiteLinker x = CallSiteLinker.cells.get(14);
        if (x == null) try {
            x = CallSiteLinker.keep(14,
                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intArrayToVoid(), ""), null
            );
        } catch (LinkageError err) {
            x = CallSiteLinker.keep(14, null, err);
        }
        try {
            ((CallSite) x.get()).getTarget().invokeExact(elements
            );
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    
    private static MethodType intArrayToVoid() {
        final Class<?>[] params = {int[].class};
        return MethodType.methodType(void.class, params);
    }
    
    private static int binarySearch(int[] array, int element) {
        // Cell 15, type (int[], int)int. Only the sign of its result is used, by d(int[]).
        CallSiteLinker x = CallSiteLinker.cells.get(15);
        if (x == null) try {
            x = CallSiteLinker.keep(15, 
                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intArrayIntToInt(), ""), null
            );
        } catch (LinkageError err) {
            x = CallSiteLinker.keep(15, null, err);
        }
        try {
            return (int) ((CallSite) x.get()).getTarget().invokeExact(array, element
            );
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    
    private static MethodType intArrayIntToInt() {
        final Class<?>[] params = {int[].class, int.class};
        return MethodType.methodType(int.class, params);
    }
    
    private static void removeAt(Object table, int index) {
        // Cell 16, type (Object, int)void. It is called with a slot index, not a key value.
        CallSiteLinker x = CallSiteLinker.cells.get(16);
        if (x == null) try {
            x = CallSiteLinker.keep(16, 
                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToVoid(), ""), null);
        } catch (LinkageError err) {
            x = CallSiteLinker.keep(16, null, err);
        }
        try {
            ((CallSite) x.get()).getTarget().invokeExact(table, index
            );
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    
    private static MethodType objectIntToVoid() {
        final Class<?>[] params = {Object.class, int.class};
        return MethodType.methodType(void.class, params);
    }
    
    private static int unboxElement(Object x) {
        // Cell 17, type (Object)int. It is separate from cell 9 even though both share this type.
        CallSiteLinker x2 = CallSiteLinker.cells.get(17);
        if (x2 == null) try {
            x2 = CallSiteLinker.keep(17,
                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToInt(), ""), null);
        } catch (LinkageError err) {
            x2 = CallSiteLinker.keep(17, null, err);
        }
        try {
            return (int) ((CallSite) x2.get()).getTarget().invokeExact(
                    x
            );
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    
    private static void clear(Object table) {
        // Cell 18, type (Object)void. It is called by clear() and by self-removal in d(g_2).
        CallSiteLinker x = CallSiteLinker.cells.get(18);
        if (x == null) try {
            x = CallSiteLinker.keep(18, 
                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoid(), ""), null);
        } catch (LinkageError err) {
            x = CallSiteLinker.keep(18, null, err);
        }
        try {
            ((CallSite) x.get()).getTarget().invokeExact(table
            );
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    
    private static MethodType objectToVoid() {
        final Class<?>[] params = {Object.class};
        return MethodType.methodType(void.class, params);
    }
    
    private static boolean forEachKey(Object table, Object procedure) {
        // Cell 19, type (Object, Object)boolean. The procedure goes in as a plain Object.
        CallSiteLinker x = CallSiteLinker.cells.get(19);
        if (x == null) try {
            x = CallSiteLinker.keep(19, 
                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToBoolean(), ""), null
            );
        } catch (LinkageError err) {
            x = CallSiteLinker.keep(19, null, err);
        }
        try {
            return (boolean) ((CallSite) x.get()).getTarget().invokeExact(table, procedure
            );
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    
    private static MethodType objectObjectToBoolean() {
        final Class<?>[] params = {Object.class, Object.class};
        return MethodType.methodType(boolean.class, params);
    }
    
    private static int hashOf(int key) {
        // Cell 20, type (int)int. Its results are summed by hashCode.
        CallSiteLinker x = CallSiteLinker.cells.get(20);
        if (x == null) try {
            x = CallSiteLinker.keep(20, 
                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intToInt(), ""), null);
        } catch (LinkageError err) {
            x = CallSiteLinker.keep(20, null, err);
        }
        try {
            return (int) ((CallSite) x.get()).getTarget().invokeExact(key
            );
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    
    private static MethodType intToInt() {
        final Class<?>[] params = {int.class};
        return MethodType.methodType(int.class, params);
    }
    
    private static boolean visitKeys(Object table, Object appender) {
        // Cell 21, type (Object, Object)boolean. toString ignores its boolean result.
        CallSiteLinker x = CallSiteLinker.cells.get(21);
        if (x == null) try {
            x = CallSiteLinker.keep(21, 
                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToBoolean(), ""), null
            );
        } catch (LinkageError err) {
            x = CallSiteLinker.keep(21, null, err);
        }
        try {
            return (boolean) ((CallSite) x.get()).getTarget().invokeExact(table, appender
            );
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    
    private static StringBuilder appendText(Object builder, Object x) {
        // Cell 22, type (Object, Object)StringBuilder. toString ignores the returned builder and
        // keeps using its own reference.
        CallSiteLinker x2 = CallSiteLinker.cells.get(22);
        if (x2 == null) try {
            x2 = CallSiteLinker.keep(22, 
                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectObjectToStringBuilder(), ""), null
            );
        } catch (LinkageError err) {
            x2 = CallSiteLinker.keep(22, null, err);
        }
        try {
            return (StringBuilder) ((CallSite) x2.get()).getTarget().invokeExact(builder, x
            );
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    
    private static MethodType objectObjectToStringBuilder() {
        final Class<?>[] params = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, params);
    }
    
    private static String toString(Object sb) {
        // Cell 23, type (Object)String. It produces the final result of toString.
        CallSiteLinker x = CallSiteLinker.cells.get(23);
        if (x == null) try {
            x = CallSiteLinker.keep(23, 
                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
        } catch (LinkageError err) {
            x = CallSiteLinker.keep(23, null, err);
        }
        try {
            return (String) ((CallSite) x.get()).getTarget().invokeExact(sb
            );
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    
    private static MethodType objectToString() {
        final Class<?>[] params = {Object.class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * Links each call site once and caches the result, or the linkage error,
     * in its cell.
     */
    private static final class CallSiteLinker {

        /**
         * One slot per helper. Slot 1 holds the bootstrap handle, and the others hold linked call
         * sites or their cached linkage errors. Indices 0 through 23 are all in use, so a new
         * helper needs a larger array.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells =
            new AtomicReferenceArray<CallSiteLinker>(24);

        final Object value;
        final LinkageError error;

        /**
         * Exactly one of the two fields is expected to be set, either the linked value or the
         * error to rethrow.
         */
        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int i, Object value, LinkageError error) {
            // compareAndSet lets only the first entry stored in a cell stay there. A thread that
            // loses a race gets the winner's entry back from cells.get(i), so all callers use the
            // same link.
            cells.compareAndSet(i, null, new CallSiteLinker(value, error));
            return cells.get(i);
        }

        Object get() {
            // A cached failure is rethrown on every access. The cell is never cleared, so that
            // helper keeps failing for the rest of the run.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle target, Object... args) {
            Object result;
            try {
                // args arrives as (lookup, name, type, extra text). The bootstrap must return a
                // CallSite whose target type equals args[2], because the callers use invokeExact.
                result = target.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
            return result;
        }

        static Object constant(MethodHandle target, Object... args) {
            Object result;
            try {
                // Requires the target to take at least two parameters, with a Lookup first. The
                // result is then converted through identity of the class in args[2], so a value of
                // the wrong type fails there and ends up as a BootstrapMethodError.
                if (target.type().parameterCount() < 2 ||
                    !target.type().parameterList().get(0).equals(
                    MethodHandles.Lookup.class)
                ) {
                    throw new BootstrapMethodError();
                }
                result = target.invokeWithArguments(args);
                result = MethodHandles.identity((Class<?>) args[2]).invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
            return result;
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            LinkageError result;
            // A LinkageError cause is reused as it is. Otherwise the later checks override the
            // earlier ones: IllegalAccessException becomes IllegalAccessError,
            // NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
            // NoSuchFieldError, and anything else stays IncompatibleClassChangeError.
            if (ex.getCause() instanceof LinkageError) {
                result = (LinkageError) ex.getCause();
            } else {
                result = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException)
                    result = new IllegalAccessError(ex.getMessage());
                if (ex instanceof NoSuchMethodException)
                    result = new NoSuchMethodError(ex.getMessage());
                if (ex instanceof NoSuchFieldException)
                    result = new NoSuchFieldError(ex.getMessage());
                // The new error's cause is the exception's own cause if it has one, otherwise the
                // exception itself.
                result.initCause(ex.getCause() == null ? ex : ex.getCause());
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            // The cast to T disappears at runtime, so any throwable, checked or not, leaves this
            // method unchanged. The RuntimeException return type lets callers write throw pass(t),
            // although the method never returns normally.
            throw (T) ex;
        }
    }
}
