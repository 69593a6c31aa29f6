/*
 * Presents the int values of a backing table as a collection view that can be read and shrunk but
 * not grown: lookups, copies, the iterator and removals all work on the table passed in at
 * construction, and the four methods documented as adding throw UnsupportedOperationException.
 * Operations on the table go through private static helpers. Each helper links a CallSite on first
 * use through the As bootstrap method and caches that site, or the LinkageError from linking, in
 * its own numbered slot of CallSiteLinkage.cells, then invokes the site's target. As builds each
 * target by unscrambling an encoded string into an owner class, a method name and a descriptor.
 */
package gnu.trove.f.b;

import gnu.trove.g_2;
import gnu.trove.c.a.aa;
import gnu.trove.d.Q;
import gnu.trove.g.R;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

class iH implements g_2 {

    /**
     * Every read and removal in this view goes to this object, so the view holds no values of its
     * own and any change made through it is seen by other users of the same table.
     */
    final iC table;

    iH(iC table) {
        this.table = table;
    }

    /**
     * Creates an iterator over the values of the collection. The iterator
     * supports element deletion.
     *
     * @return an iterator over the values
     */
    @Override
    public Q b() {
        // Each call makes a fresh iJ over this view; the retain methods below rely on this
        // iterator's remove to delete values while they walk.
        return new iJ(this);
    }

    @Override
    public int a() {
        // Passes table.r through unchanged.
        return table.r;
    }

    /**
     * Returns the number of values in the collection.
     *
     * @return the number of values in the collection.
     */
    @Override
    public int size() {
        // The count is the int that the target linked in cell 0 returns for the table; nothing is
        // cached here, so each call asks the table again.
        return sizeOf(table);
    }

    /**
     * Tests whether this collection contains any values.
     *
     * @return <code>true</code> if the collection is empty.
     */
    @Override
    public boolean isEmpty() {
        // Empty exactly when the target linked in cell 2 returns zero for the table; any other
        // value, negative included, gives false.
        return 0 == sizeForEmpty(table);
    }

    /**
     * Search for the specified value
     *
     * @param val a value of type int
     * @return a <code>boolean</code> value
     */
    @Override
    public boolean a(int val) {
        // Membership is answered by the target linked in cell 3, given the table and the value.
        return contains(table, val);
    }

    @Override
    public int[] c() {
        // The array comes from the target linked in cell 4; the cast only restates the helper's
        // declared return type.
        return (int[]) toIntArray(table);
    }

    @Override
    public int[] a(int[] dest) {

        // The table and dest go to the target linked in cell 5, and whatever array that target
        // returns is handed back to the caller.
        return (int[]) toArrayInto(table, dest);
    }

    /**
     * Unsupported -- this view provides no means of adding elements.
     *
     * @param entry an <code>int</code> value
     * @return a <code>boolean</code> value
     */
    @Override
    public boolean b(int entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(int entry) {
        // The scan starts one past the last slot, and the post-decrement in the loop test makes
        // the first index examined length - 1 and the last one 0; a length of 4 visits 3, 2, 1, 0.
        int index = table.b.length;

        // Both arrays are read once into locals and indexed together, so index i in table.b pairs
        // with index i in table.d.
        final int[] keys = table.b;
        final Object[] states = table.d;

        while (index-- > 0) {
            // A slot is considered only when its state is neither aa.p_2 nor aa.e, and the key is
            // compared only after that test, so a key left behind in a skipped slot never matches.
            if (states[index] != aa.p_2 && states[index] != aa.e && entry == keys[index]) {
                // Only the first match found from the top is removed before returning; if a second
                // slot held the same key, it would stay until a later call.
                removeSlot(table, index);
                return true;
            }
        }
        // No live slot matched, which includes a table whose arrays have length zero.
        return false;
    }

    /**
     * Checks whether every value of the given collection is present.
     *
     * @param collection the collection of values to test for
     * @return <tt>true</tt> if this collection contains all of the values
     */
    @Override
    public boolean a(Collection<?> collection) {
        // An empty collection gives true; any element that is not an Integer, null included, gives
        // false at once without looking at the rest.
        for (Object item : collection) {
            if (item instanceof Integer) {
                // The element is turned into an int by the target linked in cell 7 and tested by
                // the target linked in cell 8; the first miss ends the loop with false.
                int element = unboxInt((Integer) item);
                if (!containsBoxed(table, element)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether every value of the given collection is present.
     *
     * @param collection the collection of values to test for
     * @return <tt>true</tt> if this collection contains all of the values
     */
    @Override
    public boolean a(g_2 collection) {
        // Walks the other collection through its own iterator and stops at the first value this
        // table lacks; an empty other collection gives true.
        Q iter = collection.b();
        while (iter.hasNext()) {
            // Each value is tested by the target linked in cell 9.
            if (!containsOther(table, iter.a())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether every value of the given array is present.
     *
     * @param array the array of values to test for
     * @return <tt>true</tt> if this collection contains all of the values in
     *         the array
     */
    @Override
    public boolean b(int[] array) {
        // An empty array gives true; a value repeated in the array is tested again each time it
        // appears.
        for (int element : array) {
            if (!containsAllInts(table, element)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unsupported -- this view provides no means of adding elements.
     *
     * @param collection the elements to add
     * @return <tt>true</tt> if the collection was modified by the
     *         operation.
     */
    @Override
    public boolean b(Collection<? extends Integer> collection) {
        throw new UnsupportedOperationException();
    }

    /**
     * Unsupported -- this view provides no means of adding elements.
     *
     * @param collection the elements to add
     * @return <tt>true</tt> if the collection was modified by the
     *         operation.
     */
    @Override
    public boolean b(g_2 collection) {
        throw new UnsupportedOperationException();
    }

    /**
     * Unsupported -- this view provides no means of adding elements.
     *
     * @param array the array of elements to add
     * @return a <code>boolean</code> value
     */
    @Override
    public boolean c(int[] array) {
        throw new UnsupportedOperationException();
    }

    /**
     * Removes from this collection any of its values that are not contained in
     * the provided collection.
     *
     * @param collection the collection of items to retain
     * @return <tt>true</tt> if this collection was modified by the operation
     */
    @Override
    public boolean c(Collection<?> collection) {
        // Starts false and becomes true only after at least one removal, so a collection that
        // already keeps every value reports no change.
        boolean modified = false;
        Q iter = b();
        while (iter.hasNext()) {
            // Each value is boxed by the target linked in cell 11 before the contains call, so the
            // other collection's own equality decides whether the value stays.
            if (!collection.contains(boxInt(iter.a()))) {
                // The value is removed through the iterator that is walking the table, not through
                // c(int).
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Removes from this collection any of its values that are not contained in
     * the provided collection.
     *
     * @param collection the collection of items to retain
     * @return <tt>true</tt> if this collection was modified by the operation
     */
    @Override
    public boolean c(g_2 collection) {
        // Retaining against itself would keep every value, so the answer is false without walking
        // the table.
        if (this == collection) {
            return false;
        }
        boolean modified = false;
        Q iter = b();
        while (iter.hasNext()) {
            // Membership is tested with the other collection's a(int), and any value it rejects is
            // removed through this view's iterator.
            if (!collection.a(iter.a())) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Removes from this collection any of its values that are not contained in
     * the provided array.
     *
     * @param array an array of integers to retain
     * @return <tt>true</tt> if this collection was modified by the operation
     */
    @Override
    public boolean d(int[] array) {
        boolean changed = false;
        // The caller's own array is passed, not a copy, so whatever sortKeys does to it is visible
        // to the caller after this returns.
        sortKeys(array);
        final int[] keys = table.b;

        final Object[] states = table.d;

        // Scans from the last slot down to index 0, in the same way as c(int).
        int i = states.length;
        while (i-- > 0) {
            // A live slot goes only when binarySearch returns a negative result for its key; a
            // result of 0 or above keeps it, while a result such as -3 drops it.
            if (states[i] != aa.p_2 && states[i] != aa.e && binarySearch(array, keys[i]) < 0) {
                // Unlike c(int), the loop continues after a removal, so every live slot whose key
                // is absent goes, and each removal uses the target in cell 14 rather than the one
                // in cell 6.
                dropSlot(table, i);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Removes from this collection any of its values that are contained in the
     * provided collection.
     *
     * @param collection the collection of integers to remove
     * @return <tt>true</tt> if this collection was modified by the operation
     */
    @Override
    public boolean d(Collection<?> collection) {
        // Starts false and becomes true after the first element that causes a removal.
        boolean modified = false;
        Iterator<?> it = collection.iterator();
        while (it.hasNext()) {
            Object element = it.next();
            // Elements that are not Integers, null included, are skipped without effect, whereas
            // the containsAll form returns false for them.
            if (element instanceof Integer) {
                // The element is turned into an int by the target in cell 15, then removed by
                // c(int), which takes out at most one slot per call; an element listed twice
                // therefore tries twice.
                int e = unboxIndex((Integer) element);
                if (c(e)) {
                    modified = true;
                }
            }
        }
        return modified;
    }

    /**
     * Removes from this collection any of its values that are contained in the
     * provided collection.
     *
     * @param collection the collection of integers to remove
     * @return <tt>true</tt> if this collection was modified by the operation
     */
    @Override
    public boolean d(g_2 collection) {
        // Removing everything it holds from itself is done by clearing the table, and the answer
        // is true even when the table was already empty; this also avoids walking this
        // collection's iterator while removing from the same table.
        if (this == collection) {
            clear();
            return true;
        }
        boolean changed = false;
        Q iter = collection.b();
        while (iter.hasNext()) {
            // Each value from the other collection is removed through c(int), and a single
            // successful removal is enough to report a change.
            if (c(iter.a())) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Removes from this collection any of its values that are contained in the
     * provided array.
     *
     * @param array an array of integers to remove
     * @return <tt>true</tt> if this collection was modified by the operation
     */
    @Override
    public boolean e(int[] array) {
        boolean changed = false;
        // Walks the array from its last element to its first, so an array of 7 and 8 tries 8 and
        // then 7; each try removes at most one slot.
        for (int i = array.length; i-- > 0; ) {
            if (c(array[i])) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Empties the collection.
     */
    @Override
    public void clear() {
        // The table is emptied by the target linked in cell 16.
        clearTable(table);
    }

    @Override
    public boolean a(R procedure) {
        // The table and the procedure go to the target linked in cell 17, and its boolean is
        // returned unchanged.
        return applyProcedure(table, procedure);
    }

    /**
     * Returns a String representation of the collection.
     */
    @Override
    public String toString() {
        // The builder starts from the value of bX$dz.y, and the iI given to forEachWith holds both
        // this view and buf, so the target linked in cell 18 can add to buf as it walks the table.
        final StringBuilder buf = new StringBuilder(bX$dz.y(""));
        // The boolean from the target in cell 18 is ignored; only what was written into buf
        // matters.
        forEachWith(
                table,
                new iI(this, buf));
        // A second value of bX$dz.y is added through the target in cell 19; the builder it returns
        // is dropped and buf is used directly.
        appendText(buf, bX$dz.y(""));
        // The text is made from buf by the target linked in cell 20.
        return buildString(buf);
    }

    // Bootstrap method: decodes the target owner, name and descriptor and links the call site.
    private static Object As(MethodHandles.Lookup myLookup, String ignoredName, MethodType ignoredType, String encoded) {
        int lastResultKey = 0;
        Object lastResultValue = null;
        // x starts at 0 so the loop is entered, and it is set to 2 as the first step of the try,
        // so after a caught exception the continue fails the loop test and control falls through
        // to BootstrapMethodError; linking is attempted only once.
        int x = 0;
        Exception _x = null;

        while (x == 0) {
            MethodHandle mh;
            try {
                x = 2;
                int a = 0, b = 0, c = 0, d = 0;
                // The four key words come from the first eight chars of the name argument, two
                // chars per word with the odd-indexed char in the high 16 bits; chars 'A' (0x41)
                // then 'B' (0x42) give key[0] = 0x00420041. A name shorter than eight chars throws
                // an index exception, which ends in BootstrapMethodError.
                int[] key = new int[4];
                final char[] keyChars = ignoredName.toCharArray();
                key[0] = keyChars[1] << 16 | keyChars[0];
                key[1] = keyChars[3] << 16 | keyChars[2];
                key[2] = keyChars[5] << 16 | keyChars[4];
                key[3] = keyChars[7] << 16 | keyChars[6];
                // toCharArray returns a new array, so the chars are unscrambled in place in src
                // and the encoded string itself is left as it was.
                final char[] src = encoded.toCharArray();
                final int len = src.length;
                for (int i = 0; i < len; i++) {
                    // At positions 0, 8, 16 and every eighth one after that, the four state words
                    // are mixed for 48 more rounds; a, b, c and d carry over from block to block,
                    // so each block depends on all of the mixing done before it.
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; j++) {
                            // j % 4 cycles through the key words and adding j makes every round
                            // differ; int arithmetic wraps on overflow, which the mixing accepts.
                            b += a + ((a << 6) ^ (a >> 8)) + (key[j % 4] + j);
                            a += b + ((b << 6) ^ (b >> 8)) + (key[j % 4] + j);
                            d += c + ((c << 6) ^ (c >> 8)) + (key[j % 4] + j);
                            c += d + ((d << 6) ^ (d >> 8)) + (key[j % 4] + j);
                        }
                    }
                    // The position within the block picks the mask: 0 and 4 use the high half of
                    // a, 1 and 5 the low half of b, 2 and 6 the high half of c, and 3 and 7 the
                    // low half of d, because the char cast keeps only the low 16 bits. Position 9
                    // uses b after the second round of mixing.
                    switch (i % 8) {
                        case 0:
                            src[i] = (char) (src[i] ^ (a >> 16));
                            break;
                        case 1:
                            src[i] = (char) (src[i] ^ b);
                            break;
                        case 2:
                            src[i] = (char) (src[i] ^ (c >> 16));
                            break;
                        case 3:
                            src[i] = (char) (src[i] ^ d);
                            break;
                        case 4:
                            src[i] = (char) (src[i] ^ (a >> 16));
                            break;
                        case 5:
                            src[i] = (char) (src[i] ^ b);
                            break;
                        case 6:
                            src[i] = (char) (src[i] ^ (c >> 16));
                            break;
                        case 7:
                            src[i] = (char) (src[i] ^ d);
                            break;
                    }
                }
                // After unscrambling, src[1] holds the length of the owner's class name, which
                // starts at index 2; with src[1] = 5 the name is src[2] to src[6], and src[7]
                // holds the length of the method name.
                final Class<?> owner = Class.forName(new String(src, 2, src[1]));
                mh = switch (src[0]) {
                    case '\u00B8' ->
                            MethodHandles.Lookup.class.cast(myLookup)
                                    .findStatic(
                                            owner,
                                            new String(src, 3 + src[1], src[2 + src[1]]),
                                            MethodType.fromMethodDescriptorString(
                                                    new String(src, 3 + src[1] + src[2 + src[1]], src.length - (3 + src[1] + src[2 + src[1]])),
                                                    iH.class.getClassLoader()));
                    default ->
                            MethodHandles.Lookup.class.cast(myLookup)
                                    .findVirtual(
                                            owner,
                                            new String(src, 3 + src[1], src[2 + src[1]]),
                                            MethodType.fromMethodDescriptorString(
                                                    new String(src, 3 + src[1] + src[2 + src[1]], src.length - (3 + src[1] + src[2 + src[1]])),
                                                    iH.class.getClassLoader()));
                };
                // The handle is adapted to the type the call site asks for; if it cannot be
                // adapted, the exception is caught and linking ends in BootstrapMethodError.
                mh = mh.asType(ignoredType);
            } catch (Exception __x) {
                _x = __x;
                continue;
            }

            // A ConstantCallSite is used, so the linked target never changes for the life of the
            // site.
            return new ConstantCallSite(mh);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Invokes the target linked in cell 0 with the table, typed (Object)int by intFromObject.
     * Every helper below follows the same steps with its own cell and type: read the cell, link it
     * once if it is empty, then invoke the target exactly.
     */
    private static int sizeOf(Object arg0) {
        CallSiteLinkage linkageAccess0;

        // The body runs once and ends at the break; the loop only serves as a block.
        for (; ; ) {
            linkageAccess0 = CallSiteLinkage.cells.get(0);
            // A null cell means no linking has happened yet; two threads may both link, but keep
            // stores only the first result, and both threads go on with that one.
            if (linkageAccess0 == null) {
                try {
                    // The bootstrap handle is given the lookup of this class, a name, the expected
                    // MethodType and an encoded string, in the order that As takes its parameters.
                    linkageAccess0 = CallSiteLinkage.keep(
                            0,
                            CallSiteLinkage.site(
                                    bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    intFromObject(),
                                    ""),
                            null);
                } catch (LinkageError linkageError) {
                    // The LinkageError is stored in the cell, so every later call throws the same
                    // error again instead of trying to link a second time.
                    linkageAccess0 = CallSiteLinkage.keep(0, null, linkageError);
                }
            }
            break;
        }

        try {
            // get throws any stored error; invokeExact needs the static types to be exactly
            // (Object)int, which is why the argument is declared as Object and the result is cast
            // to int.
            return (int) CallSite.class.cast(linkageAccess0.get()).getTarget().invokeExact(arg0);
        } catch (Throwable unexpected) {
            // pass throws the caught Throwable unchanged, checked ones included; writing throw in
            // front of it only satisfies the compiler.
            throw CallSiteLinkage.pass(unexpected);
        }
    }

    /**
     * Supplies the handle to As, resolved once and kept in cell 1 by looking for a static method
     * on iH with the type built by bootstrapType.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkageAccess1;

        for (; ; ) {
            linkageAccess1 = CallSiteLinkage.cells.get(1);
            if (linkageAccess1 == null) {
                try {
                    linkageAccess1 = CallSiteLinkage.keep(
                            1,
                            MethodHandles.Lookup.class.cast(MethodHandles.lookup())
                                    .findStatic(
                                            iH.class,
                                            "",
                                            bootstrapType()),
                            null);
                } catch (ReflectiveOperationException exception) {
                    // A reflective failure is turned into the matching LinkageError by failure and
                    // cached like any other linking error.
                    linkageAccess1 = CallSiteLinkage.keep(
                            1,
                            null,
                            CallSiteLinkage.failure(exception));
                } catch (LinkageError linkageError) {
                    linkageAccess1 = CallSiteLinkage.keep(1, null, linkageError);
                }
            }
            break;
        }

        // Throws the cached error on every call if resolving failed.
        return MethodHandle.class.cast(linkageAccess1.get());
    }

    /**
     * Builds (Lookup, String, MethodType, String)Object, which matches the parameter list of As.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
                String.class};

        return MethodType.methodType(Object.class, params);
    }

    /**
     * The (Object)int type is shared by cells 0, 2, 7 and 15.
     */
    private static MethodType intFromObject() {
        Class<?>[] params = new Class<?>[]{Object.class};

        return MethodType.methodType(Integer.TYPE, params);
    }

    /**
     * Same steps as sizeOf, for cell 2 with type (Object)int.
     */
    private static int sizeForEmpty(Object arg0) {
        CallSiteLinkage linkageAccess2;

        for (; ; ) {
            linkageAccess2 = CallSiteLinkage.cells.get(2);
            if (linkageAccess2 == null) {
                try {
                    linkageAccess2 = CallSiteLinkage.keep(
                            2,
                            CallSiteLinkage.site(
                                    bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    intFromObject(),
                                    ""),
                            null);
                } catch (LinkageError linkageError) {
                    linkageAccess2 = CallSiteLinkage.keep(2, null, linkageError);
                }
            }
            break;
        }

        try {
            return (int) CallSite.class.cast(linkageAccess2.get()).getTarget().invokeExact(arg0);
        } catch (Throwable unexpected) {
            throw CallSiteLinkage.pass(unexpected);
        }
    }

    /**
     * Cell 3, typed (Object,int)boolean; the result answers a(int).
     */
    private static boolean contains(Object arg0, int arg1) {
        CallSiteLinkage linkageAccess3;

        for (; ; ) {
            linkageAccess3 = CallSiteLinkage.cells.get(3);
            if (linkageAccess3 == null) {
                try {
                    linkageAccess3 = CallSiteLinkage.keep(
                            3,
                            CallSiteLinkage.site(
                                    bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    boolFromObjectInt(),
                                    ""),
                            null);
                } catch (LinkageError linkageError) {
                    linkageAccess3 = CallSiteLinkage.keep(3, null, linkageError);
                }
            }
            break;
        }

        try {
            return (boolean) CallSite.class.cast(linkageAccess3.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable unexpected) {
            throw CallSiteLinkage.pass(unexpected);
        }
    }

    /**
     * The (Object,int)boolean type is shared by cells 3, 8, 9 and 10.
     */
    private static MethodType boolFromObjectInt() {
        Class<?>[] params = new Class<?>[]{Object.class,
                Integer.TYPE};

        return MethodType.methodType(Boolean.TYPE, params);
    }

    /**
     * Cell 4, typed (Object)int[].
     */
    private static int[] toIntArray(Object arg0) {
        CallSiteLinkage linkageAccess4;

        for (; ; ) {
            linkageAccess4 = CallSiteLinkage.cells.get(4);
            if (linkageAccess4 == null) {
                try {
                    linkageAccess4 = CallSiteLinkage.keep(
                            4,
                            CallSiteLinkage.site(
                                    bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    intArrayFromObject(),
                                    ""),
                            null);
                } catch (LinkageError linkageError) {
                    linkageAccess4 = CallSiteLinkage.keep(4, null, linkageError);
                }
            }
            break;
        }

        try {
            return (int[]) CallSite.class.cast(linkageAccess4.get()).getTarget().invokeExact(arg0);
        } catch (Throwable unexpected) {
            throw CallSiteLinkage.pass(unexpected);
        }
    }

    private static MethodType intArrayFromObject() {
        Class<?>[] params = new Class<?>[]{Object.class};

        return MethodType.methodType(int[].class, params);
    }

    /**
     * Cell 5, typed (Object,int[])int[]; both the table and the caller's array reach the target.
     */
    private static int[] toArrayInto(Object arg0, int[] arg1) {
        CallSiteLinkage linkageAccess5;

        for (; ; ) {
            linkageAccess5 = CallSiteLinkage.cells.get(5);
            if (linkageAccess5 == null) {
                try {
                    linkageAccess5 = CallSiteLinkage.keep(
                            5,
                            CallSiteLinkage.site(
                                    bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    intArrayFromObjectArray(),
                                    ""),
                            null);
                } catch (LinkageError linkageError) {
                    linkageAccess5 = CallSiteLinkage.keep(5, null, linkageError);
                }
            }
            break;
        }

        try {
            return (int[]) CallSite.class.cast(linkageAccess5.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable unexpected) {
            throw CallSiteLinkage.pass(unexpected);
        }
    }

    private static MethodType intArrayFromObjectArray() {
        Class<?>[] params = new Class<?>[]{Object.class,
                int[].class};

        return MethodType.methodType(int[].class, params);
    }

    /**
     * Cell 6, typed (Object,int)void; c(int) passes the table and a slot index.
     */
    private static void removeSlot(Object arg0, int arg1) {
        CallSiteLinkage linkageAccess6;

        for (; ; ) {
            linkageAccess6 = CallSiteLinkage.cells.get(6);
            if (linkageAccess6 == null) {
                try {
                    linkageAccess6 = CallSiteLinkage.keep(
                            6,
                            CallSiteLinkage.site(
                                    bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    voidFromObjectInt(),
                                    ""),
                            null);
                } catch (LinkageError linkageError) {
                    linkageAccess6 = CallSiteLinkage.keep(6, null, linkageError);
                }
            }
            break;
        }

        try {
            CallSite.class.cast(linkageAccess6.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable unexpected) {
            throw CallSiteLinkage.pass(unexpected);
        }
    }

    /**
     * The (Object,int)void type is shared by cells 6 and 14.
     */
    private static MethodType voidFromObjectInt() {
        Class<?>[] params = new Class<?>[]{Object.class,
                Integer.TYPE};

        return MethodType.methodType(Void.TYPE, params);
    }

    /**
     * Cell 7, typed (Object)int, used on Integer elements in the Collection form of containsAll.
     */
    private static int unboxInt(Object arg0) {
        CallSiteLinkage linkageAccess7;

        for (; ; ) {
            linkageAccess7 = CallSiteLinkage.cells.get(7);
            if (linkageAccess7 == null) {
                try {
                    linkageAccess7 = CallSiteLinkage.keep(
                            7,
                            CallSiteLinkage.site(
                                    bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    intFromObject(),
                                    ""),
                            null);
                } catch (LinkageError linkageError) {
                    linkageAccess7 = CallSiteLinkage.keep(7, null, linkageError);
                }
            }
            break;
        }

        try {
            return (int) CallSite.class.cast(linkageAccess7.get()).getTarget().invokeExact(arg0);
        } catch (Throwable unexpected) {
            throw CallSiteLinkage.pass(unexpected);
        }
    }

    /**
     * Cell 8, typed (Object,int)boolean, used for the same check.
     */
    private static boolean containsBoxed(Object arg0, int arg1) {
        CallSiteLinkage linkageAccess8;

        for (; ; ) {
            linkageAccess8 = CallSiteLinkage.cells.get(8);
            if (linkageAccess8 == null) {
                try {
                    linkageAccess8 = CallSiteLinkage.keep(
                            8,
                            CallSiteLinkage.site(
                                    bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    boolFromObjectInt(),
                                    ""),
                            null);
                } catch (LinkageError linkageError) {
                    linkageAccess8 = CallSiteLinkage.keep(8, null, linkageError);
                }
            }
            break;
        }

        try {
            return (boolean) CallSite.class.cast(linkageAccess8.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable unexpected) {
            throw CallSiteLinkage.pass(unexpected);
        }
    }

    /**
     * Cell 9, typed (Object,int)boolean, used for values drawn from another g_2.
     */
    private static boolean containsOther(Object arg0, int arg1) {
        CallSiteLinkage linkageAccess9;

        for (; ; ) {
            linkageAccess9 = CallSiteLinkage.cells.get(9);
            if (linkageAccess9 == null) {
                try {
                    linkageAccess9 = CallSiteLinkage.keep(
                            9,
                            CallSiteLinkage.site(
                                    bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    boolFromObjectInt(),
                                    ""),
                            null);
                } catch (LinkageError linkageError) {
                    linkageAccess9 = CallSiteLinkage.keep(9, null, linkageError);
                }
            }
            break;
        }

        try {
            return (boolean) CallSite.class.cast(linkageAccess9.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable unexpected) {
            throw CallSiteLinkage.pass(unexpected);
        }
    }

    /**
     * Cell 10, typed (Object,int)boolean, used for each element of an int array.
     */
    private static boolean containsAllInts(Object arg0, int arg1) {
        CallSiteLinkage linkageAccess10;

        for (; ; ) {
            linkageAccess10 = CallSiteLinkage.cells.get(10);
            if (linkageAccess10 == null) {
                try {
                    linkageAccess10 = CallSiteLinkage.keep(
                            10,
                            CallSiteLinkage.site(
                                    bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    boolFromObjectInt(),
                                    ""),
                            null);
                } catch (LinkageError linkageError) {
                    linkageAccess10 = CallSiteLinkage.keep(10, null, linkageError);
                }
            }
            break;
        }

        try {
            return (boolean) CallSite.class.cast(linkageAccess10.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable unexpected) {
            throw CallSiteLinkage.pass(unexpected);
        }
    }

    /**
     * Cell 11, typed (int)Integer; its result is what the retain method passes to
     * Collection.contains.
     */
    private static Integer boxInt(int arg0) {
        CallSiteLinkage linkageAccess11;

        for (; ; ) {
            linkageAccess11 = CallSiteLinkage.cells.get(11);
            if (linkageAccess11 == null) {
                try {
                    linkageAccess11 = CallSiteLinkage.keep(
                            11,
                            CallSiteLinkage.site(
                                    bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    integerFromInt(),
                                    ""),
                            null);
                } catch (LinkageError linkageError) {
                    linkageAccess11 = CallSiteLinkage.keep(11, null, linkageError);
                }
            }
            break;
        }

        try {
            return (Integer) CallSite.class.cast(linkageAccess11.get()).getTarget().invokeExact(arg0);
        } catch (Throwable unexpected) {
            throw CallSiteLinkage.pass(unexpected);
        }
    }

    private static MethodType integerFromInt() {
        Class<?>[] params = new Class<?>[]{Integer.TYPE};

        return MethodType.methodType(Integer.class, params);
    }

    /**
     * Cell 12, typed (int[])void; only the caller's array reaches the target, not the table.
     */
    private static void sortKeys(int[] arg0) {
        CallSiteLinkage linkageAccess12;

        for (; ; ) {
            linkageAccess12 = CallSiteLinkage.cells.get(12);
            if (linkageAccess12 == null) {
                try {
                    linkageAccess12 = CallSiteLinkage.keep(
                            12,
                            CallSiteLinkage.site(
                                    bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    voidFromIntArray(),
                                    ""),
                            null);
                } catch (LinkageError linkageError) {
                    linkageAccess12 = CallSiteLinkage.keep(12, null, linkageError);
                }
            }
            break;
        }

        try {
            CallSite.class.cast(linkageAccess12.get()).getTarget().invokeExact(arg0);
        } catch (Throwable unexpected) {
            throw CallSiteLinkage.pass(unexpected);
        }
    }

    private static MethodType voidFromIntArray() {
        Class<?>[] params = new Class<?>[]{int[].class};

        return MethodType.methodType(Void.TYPE, params);
    }

    /**
     * Cell 13, typed (int[],int)int; d(int[]) treats a negative result as the key being absent.
     */
    private static int binarySearch(int[] arg0, int arg1) {
        CallSiteLinkage linkageAccess13;

        for (; ; ) {
            linkageAccess13 = CallSiteLinkage.cells.get(13);
            if (linkageAccess13 == null) {
                try {
                    linkageAccess13 = CallSiteLinkage.keep(
                            13,
                            CallSiteLinkage.site(
                                    bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    intFromIntArrayInt(),
                                    ""),
                            null);
                } catch (LinkageError linkageError) {
                    linkageAccess13 = CallSiteLinkage.keep(13, null, linkageError);
                }
            }
            break;
        }

        try {
            return (int) CallSite.class.cast(linkageAccess13.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable unexpected) {
            throw CallSiteLinkage.pass(unexpected);
        }
    }

    private static MethodType intFromIntArrayInt() {
        Class<?>[] params = new Class<?>[]{int[].class,
                Integer.TYPE};

        return MethodType.methodType(Integer.TYPE, params);
    }

    /**
     * Cell 14, typed (Object,int)void, called with the table and a slot index from d(int[]).
     */
    private static void dropSlot(Object arg0, int arg1) {
        CallSiteLinkage linkageAccess14;

        for (; ; ) {
            linkageAccess14 = CallSiteLinkage.cells.get(14);
            if (linkageAccess14 == null) {
                try {
                    linkageAccess14 = CallSiteLinkage.keep(
                            14,
                            CallSiteLinkage.site(
                                    bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    voidFromObjectInt(),
                                    ""),
                            null);
                } catch (LinkageError linkageError) {
                    linkageAccess14 = CallSiteLinkage.keep(14, null, linkageError);
                }
            }
            break;
        }

        try {
            CallSite.class.cast(linkageAccess14.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable unexpected) {
            throw CallSiteLinkage.pass(unexpected);
        }
    }

    /**
     * Cell 15, typed (Object)int, used on Integer elements in the Collection form of removeAll.
     */
    private static int unboxIndex(Object arg0) {
        CallSiteLinkage linkageAccess15;

        for (; ; ) {
            linkageAccess15 = CallSiteLinkage.cells.get(15);
            if (linkageAccess15 == null) {
                try {
                    linkageAccess15 = CallSiteLinkage.keep(
                            15,
                            CallSiteLinkage.site(
                                    bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    intFromObject(),
                                    ""),
                            null);
                } catch (LinkageError linkageError) {
                    linkageAccess15 = CallSiteLinkage.keep(15, null, linkageError);
                }
            }
            break;
        }

        try {
            return (int) CallSite.class.cast(linkageAccess15.get()).getTarget().invokeExact(arg0);
        } catch (Throwable unexpected) {
            throw CallSiteLinkage.pass(unexpected);
        }
    }

    /**
     * Cell 16, typed (Object)void.
     */
    private static void clearTable(Object arg0) {
        CallSiteLinkage linkageAccess16;

        for (; ; ) {
            linkageAccess16 = CallSiteLinkage.cells.get(16);
            if (linkageAccess16 == null) {
                try {
                    linkageAccess16 = CallSiteLinkage.keep(
                            16,
                            CallSiteLinkage.site(
                                    bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    voidFromObject(),
                                    ""),
                            null);
                } catch (LinkageError linkageError) {
                    linkageAccess16 = CallSiteLinkage.keep(16, null, linkageError);
                }
            }
            break;
        }

        try {
            CallSite.class.cast(linkageAccess16.get()).getTarget().invokeExact(arg0);
        } catch (Throwable unexpected) {
            throw CallSiteLinkage.pass(unexpected);
        }
    }

    private static MethodType voidFromObject() {
        Class<?>[] params = new Class<?>[]{Object.class};

        return MethodType.methodType(Void.TYPE, params);
    }

    /**
     * Cell 17, typed (Object,Object)boolean, given the table and the procedure.
     */
    private static boolean applyProcedure(Object arg0, Object arg1) {
        CallSiteLinkage linkageAccess17;

        for (; ; ) {
            linkageAccess17 = CallSiteLinkage.cells.get(17);
            if (linkageAccess17 == null) {
                try {
                    linkageAccess17 = CallSiteLinkage.keep(
                            17,
                            CallSiteLinkage.site(
                                    bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    boolFromObjectObject(),
                                    ""),
                            null);
                } catch (LinkageError linkageError) {
                    linkageAccess17 = CallSiteLinkage.keep(17, null, linkageError);
                }
            }
            break;
        }

        try {
            return (boolean) CallSite.class.cast(linkageAccess17.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable unexpected) {
            throw CallSiteLinkage.pass(unexpected);
        }
    }

    /**
     * The (Object,Object)boolean type is shared by cells 17 and 18.
     */
    private static MethodType boolFromObjectObject() {
        Class<?>[] params = new Class<?>[]{Object.class,
                Object.class};

        return MethodType.methodType(Boolean.TYPE, params);
    }

    /**
     * Cell 18, typed (Object,Object)boolean, given the table and an iI.
     */
    private static boolean forEachWith(Object arg0, Object arg1) {
        CallSiteLinkage linkageAccess18;

        for (; ; ) {
            linkageAccess18 = CallSiteLinkage.cells.get(18);
            if (linkageAccess18 == null) {
                try {
                    linkageAccess18 = CallSiteLinkage.keep(
                            18,
                            CallSiteLinkage.site(
                                    bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    boolFromObjectObject(),
                                    ""),
                            null);
                } catch (LinkageError linkageError) {
                    linkageAccess18 = CallSiteLinkage.keep(18, null, linkageError);
                }
            }
            break;
        }

        try {
            return (boolean) CallSite.class.cast(linkageAccess18.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable unexpected) {
            throw CallSiteLinkage.pass(unexpected);
        }
    }

    /**
     * Cell 19, typed (Object,Object)StringBuilder.
     */
    private static StringBuilder appendText(Object arg0, Object arg1) {
        CallSiteLinkage linkageAccess19;

        for (; ; ) {
            linkageAccess19 = CallSiteLinkage.cells.get(19);
            if (linkageAccess19 == null) {
                try {
                    linkageAccess19 = CallSiteLinkage.keep(
                            19,
                            CallSiteLinkage.site(
                                    bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    builderFromObjectObject(),
                                    ""),
                            null);
                } catch (LinkageError linkageError) {
                    linkageAccess19 = CallSiteLinkage.keep(19, null, linkageError);
                }
            }
            break;
        }

        try {
            return (StringBuilder) CallSite.class.cast(linkageAccess19.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable unexpected) {
            throw CallSiteLinkage.pass(unexpected);
        }
    }

    private static MethodType builderFromObjectObject() {
        Class<?>[] params = new Class<?>[]{Object.class,
                Object.class};

        return MethodType.methodType(StringBuilder.class, params);
    }

    /**
     * Cell 20, typed (Object)String.
     */
    private static String buildString(Object arg0) {
        CallSiteLinkage linkageAccess20;

        for (; ; ) {
            linkageAccess20 = CallSiteLinkage.cells.get(20);
            if (linkageAccess20 == null) {
                try {
                    linkageAccess20 = CallSiteLinkage.keep(
                            20,
                            CallSiteLinkage.site(
                                    bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    stringFromObject(),
                                    ""),
                            null);
                } catch (LinkageError linkageError) {
                    linkageAccess20 = CallSiteLinkage.keep(20, null, linkageError);
                }
            }
            break;
        }

        try {
            return (String) CallSite.class.cast(linkageAccess20.get()).getTarget().invokeExact(arg0);
        } catch (Throwable unexpected) {
            throw CallSiteLinkage.pass(unexpected);
        }
    }

    private static MethodType stringFromObject() {
        Class<?>[] params = new Class<?>[]{Object.class};

        return MethodType.methodType(String.class, params);
    }

    /**
     * Holds the result of one linking attempt, either the linked object or the error, so that
     * success and failure are both remembered per cell.
     */
    private static final class CallSiteLinkage {

        /**
         * Has 21 cells, and the helpers use indices 0 to 20; any other index would throw
         * IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(21);

        /**
         * The helpers store either a value with a null error or a null value with an error.
         */
        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // The compare-and-set succeeds only while the cell is empty; a thread that loses the
            // race has its new object dropped and receives the winner's, so every thread sees one
            // outcome per cell.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // The error is checked first, so a failed cell never hands out its null value.
            if (error != null) {
                // The same error instance is thrown on every call.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are the lookup, the name, the MethodType and the encoded string,
                // passed to the bootstrap handle in that order.
                Object candidate = bootstrap.invokeWithArguments(arguments);
                // A result that is not a CallSite is rejected, and the ClassCastException ends up
                // wrapped in BootstrapMethodError by the last catch.
                if (!(candidate instanceof CallSite site)) {
                    throw new ClassCastException();
                } else if (!site.getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return candidate;
                }
            } catch (Error error) {
                // Errors, including the BootstrapMethodError from As, pass through unwrapped; any
                // other Throwable is wrapped.
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }


        /**
         * Requires at least two parameters with a Lookup first; args[2] must be a Class, and the
         * result is passed through an identity handle of that class, which checks its type or
         * unboxes it to a primitive, with a failure wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            Object result;
            try {
                if (bootstrap.type().parameterCount() < 2 || !(bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                result = bootstrap.invokeWithArguments(args);
                Class<?> clazz = (Class<?>) args[2];
                result = MethodHandles.identity(clazz).invoke(result);
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return result;
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as it is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default; the three reflective exceptions named
            // below map to their matching linkage errors.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            } else if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            } else if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The new error's cause is the original cause when there is one, and otherwise the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
