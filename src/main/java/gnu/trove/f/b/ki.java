/*
 * Presents the short keys of a kf table as a collection view: reads and removals act on that
 * table, while b(short), both b overloads taking collections and c(short[]) throw
 * UnsupportedOperationException. Most methods hand the table to private static helpers, and each
 * helper links its own call site on first use through bootstrap, which decodes a descriptor into a
 * method handle. The linked site is kept in that helper's slot of the shared CallLinkage.cells
 * array and reused on later calls. equals, hashCode, toString and d(short[]) instead scan the
 * table's b and q_2 arrays directly, treating a slot as holding a key only when its q_2 byte is 1.
 * A linking failure is stored in the slot and rethrown on every later use.
 */
package gnu.trove.f.b;

import gnu.trove.i_2;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A view of the short keys held by a backing hash table. Removing keys changes the table;
 * adding keys is not supported.
 */
class ki implements gnu.trove.i.g {

    /**
     * The backing table, shared with every iterator made by b(); all reads and removals go to it,
     * so this view always reflects the table's current contents.
     */
    final kf table;

    /**
     * Keeps the given table without copying it; no null check is made here.
     */
    ki(kf table) {
        this.table = table;
    }

    /**
     * Returns the table's v field as it is at the moment of the call.
     */
    @Override
	public short a() {
        return table.v;
    }

    /**
     * Returns the int that the slot-0 call site yields for the table; no count is kept in this
     * view.
     */
    @Override
    public int size() {
        return sizeOf(table);
    }

    /**
     * Uses its own slot-2 site rather than size(), and is true only when that call yields zero.
     */
    @Override
    public boolean isEmpty() {
        return countOf(table) == 0;
    }

    /**
     * Membership goes through the slot-3 site with the key passed as a primitive short.
     */
    @Override
    public boolean a(short value) {
        return contains(table, value);
    }

    /**
     * Each call makes a new kj iterator over this view and the table; removals through it change
     * the table, which c(Collection) and c(i_2) rely on.
     */
    @Override
	public gnu.trove.d.ar b() {
        return new kj(this, table);
    }

    /**
     * Returns whatever array the slot-4 call yields for the table; this view makes no copy of its
     * own.
     */
    @Override
	public short[] c() {
        return (short[]) keysOf(table);
    }

    /**
     * The caller's array goes to the slot-5 call unchanged, and the array that call returns is
     * handed back.
     */
    @Override
	public short[] a(short[] dest) {
        return (short[]) keysInto(table, dest);
    }

    @Override
    public boolean b(short element) {
        throw new UnsupportedOperationException();
    }

    /**
     * Reports a removal when the slot-6 call returns a non-null object for the key; d(Collection),
     * d(i_2) and e(short[]) count changes through this result.
     */
    @Override
    public boolean c(short key) {
        return null != findNode(table, key);
    }

    /**
     * An empty collection yields true. Each element is cast to Short, so an element of another
     * type throws ClassCastException instead of counting as absent; the first missing key ends the
     * scan with false.
     */
    @Override
	public boolean a(Collection<?> collection) {
        for (Object candidate : collection) {
            if (!containsItem(table, unboxShort((Short) candidate))) {
                return false;
            }
        }
        return true;
    }

    @Override
	public boolean a(i_2 collection) {
        // A view always contains all of itself, so the walk is skipped.
        if (collection == this) {
            return true;
        }
        // The other collection's own iterator drives the walk, so its order and size decide how
        // many membership checks run.
        gnu.trove.d.ar iterator = collection.b();
        while (iterator.hasNext()) {
            if (!containsEach(table, iterator.a())) {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty array yields true; a value that appears twice is simply checked twice.
     */
    @Override
    public boolean b(short[] array) {
        for (short candidate : array) {
            if (!containsElement(table, candidate)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean b(Collection<? extends Short> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b(i_2 collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(short[] array) {
        throw new UnsupportedOperationException();
    }

    /**
     * Keeps only keys the collection contains: each key is boxed so Collection.contains can
     * compare it, and removal goes through the iterator so the walk stays valid while the table
     * shrinks. Example: keys 1, 2 and 3 against a collection holding only 2 removes 1 and 3 and
     * returns true.
     */
    @Override
	public boolean c(Collection<?> collection) {
        boolean changed = false;
        gnu.trove.d.ar iterator = b();
        while (iterator.hasNext()) {
            if (!collection.contains(box(iterator.a()))) {
                iterator.remove();
                changed = true;
            }
        }
        return changed;
    }

    @Override
	public boolean c(i_2 collection) {
        // Retaining this view against itself removes nothing, so false is returned without a scan.
        if (this == collection) {
            return false;
        }
        boolean changed = false;
        gnu.trove.d.ar iterator = b();
        while (iterator.hasNext()) {
            if (!collection.a(iterator.a())) {
                iterator.remove();
                changed = true;
            }
        }
        return changed;
    }

    /**
     * The slot-12 call runs on the caller's array once, before the scan, and that array is not
     * copied first. Then each occupied slot's key is passed with the array to the slot-13 call,
     * and a negative result removes that slot through the index-based slot-14 call.
     */
    @Override
	public boolean d(short[] array) {
        boolean changed = false;
        sortArray(array);
        // q_2 is read at the positions of b, so it must be at least as long as b or the scan
        // throws.
        short[] probes = table.b;
        byte[] statuses = table.q_2;

        // index-- > 0 visits length-1 down to 0; an empty slot array runs no pass and returns
        // false.
        int index = probes.length;
        while (index-- > 0) {
            if (statuses[index] == 1 && binarySearch(array, probes[index]) < 0) {
                removeAt(table, index);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Elements that are not Short, null included, are skipped by instanceof, unlike a(Collection),
     * which casts them; changed becomes true when any single removal reports success.
     */
    @Override
    public boolean d(Collection<?> collection) {
        boolean changed = false;
        for (Object candidate : collection) {
            if (candidate instanceof Short && c(unboxElement((Short) candidate))) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
	public boolean d(i_2 collection) {
        // Removing a view from itself empties the table through clear() and reports true even when
        // the table was already empty.
        if (collection == this) {
            clear();
            return true;
        }
        boolean changed = false;
        gnu.trove.d.ar iterator = collection.b();
        while (iterator.hasNext()) {
            if (c(iterator.a())) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Walks the array from its last element to its first; a duplicate value is passed to c(short)
     * again, and changed only records whether at least one call returned true.
     */
    @Override
	public boolean e(short[] array) {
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
        // Emptying goes through the slot-16 call on the table, so the view and its iterators see
        // the cleared table.
        clearAll(table);
    }

    /**
     * Passes the table and callback to the slot-17 call and returns its boolean unchanged.
     */
    @Override
	public boolean a(gnu.trove.g.as callback) {
        return forEachKey(table, callback);
    }

    /**
     * Equal when other is any gnu.trove.i.g of the same size whose a(short) accepts every key held
     * here; key order plays no part. Sizes are compared first, so a peer holding these keys plus
     * extra ones is rejected.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof gnu.trove.i.g)) {
            return false;
        }
        gnu.trove.i.g peer = (gnu.trove.i.g) other;
        if (peer.size() != size()) {
            return false;
        }
        // Walks slots from the top index down and stops at the first held key the peer lacks.
        int index = table.q_2.length;
        while (index-- > 0) {
            if (table.q_2[index] == 1 && !peer.a(table.b[index])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sums the slot-18 result for each held key, widened to int; addition ignores order and wraps
     * on overflow, and an empty table hashes to 0.
     */
    @Override
    public int hashCode() {
        int sum = 0;
        int index = table.q_2.length;
        while (index-- > 0) {
            if (table.q_2[index] == 1) {
                sum += hashOf(table.b[index]);
            }
        }
        return sum;
    }

    /**
     * Held keys are written from the highest slot index down, so the text follows table layout,
     * not key order.
     */
    @Override
    public String toString() {
        // The opening text and the separator both come from bX$dz.y, so the exact output depends
        // on that call.
        StringBuilder buffer = new StringBuilder(bX$dz.y(""));
        boolean first = true;
        int index = table.q_2.length;
        while (index-- > 0) {
            if (table.q_2[index] == 1) {
                // The first flag places a separator only between entries, never before the first
                // one; an empty table yields only the opening text.
                if (first) {
                    first = false;
                } else {
                    appendSeparator(buffer, bX$dz.y(""));
                }
                // The short key is widened to int to match the slot-20 call's parameter type.
                appendShort(buffer, table.b[index]);
            }
        }
        // The final String comes from the slot-21 call on the builder, not from calling toString
        // on it directly.
        return builderToString(buffer);
    }

    // Decodes the descriptor with a key taken from the name and links the call site to the described method.
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type, String descriptor) {
        // state starts at 0 and is set to 2 at the start of each try, so the continue in the catch
        // still ends the loop; every failure leaves through the BootstrapMethodError at the end,
        // which carries no cause.
        int state = 0;
        Exception ex = null;
        while (state == 0) {
            MethodHandle target;
            try {
                state = 2;
                // a, b, c and d are the running accumulators whose bits mask the descriptor; they
                // start at zero for every call, so each descriptor is decoded on its own.
                int a = 0, b = 0, c = 0, d = 0;
                int[] k = new int[4];
                char[] s = name.toCharArray();
                // Each key word packs two name characters, the odd-position one in the high 16
                // bits; a name shorter than eight characters throws here and so ends in
                // BootstrapMethodError.
                k[0] = (((int) s[1]) << 16) | ((int) s[0]);
                k[1] = (((int) s[3]) << 16) | ((int) s[2]);
                k[2] = (((int) s[5]) << 16) | ((int) s[4]);
                k[3] = (((int) s[7]) << 16) | ((int) s[6]);
                char[] chars = descriptor.toCharArray();
                final int l = chars.length;
                for (int i = 0; i < l; i++) {
                    // At every eighth character the accumulators run 48 more mixing rounds over
                    // the key words, so each block of eight characters gets fresh mask values,
                    // while the state carries on from one block to the next.
                    if (i % 8 == 0) for (int j = 0; j <= 47; j++) {
                        b += a + ((a << 6) ^ (a >> 8)) + (k[j % 4] + j);
                        a += b + ((b << 6) ^ (b >> 8)) + (k[j % 4] + j);
                        d += c + ((c << 6) ^ (c >> 8)) + (k[j % 4] + j);
                        c += d + ((d << 6) ^ (d >> 8)) + (k[j % 4] + j);
                    }
                    // Positions 0, 2, 4 and 6 of a block take the high 16 bits of a or c, odd
                    // positions take the low 16 bits of b or d, and the char cast drops the rest;
                    // since XOR undoes itself, the same steps both mask and unmask.
                    switch (i % 8) {
                        case 0:
                            chars[i] = (char) ((a >> 16) ^ chars[i]);
                            break;
                        case 1:
                            chars[i] = (char) (b ^ chars[i]);
                            break;
                        case 2:
                            chars[i] = (char) ((c >> 16) ^ chars[i]);
                            break;
                        case 3:
                            chars[i] = (char) (d ^ chars[i]);
                            break;
                        case 4:
                            chars[i] = (char) ((a >> 16) ^ chars[i]);
                            break;
                        case 5:
                            chars[i] = (char) (b ^ chars[i]);
                            break;
                        case 6:
                            chars[i] = (char) ((c >> 16) ^ chars[i]);
                            break;
                        case 7:
                            chars[i] = (char) (d ^ chars[i]);
                            break;
                    }
                }
                // In the decoded text, character 0 is a tag, character 1 the class name length,
                // and the class name starts at index 2. Example: with a length of 5 the class name
                // fills indices 2 to 6, the method name length sits at index 7 and the method name
                // starts at index 8.
                Class cls = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle mh;
                // Tag 184 resolves a static method; any other tag resolves a virtual one, whose
                // handle takes the receiver as its first parameter.
                switch (chars[0]) {
                    case 184:
                        // The method descriptor is everything after the method name, parsed with
                        // ki's class loader so that types visible to this class resolve.
                        mh = caller.findStatic(cls, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - chars[1] - chars[chars[1] + 2] - 3), ki.class.getClassLoader()));
                        break;
                    default:
                        mh = caller.findVirtual(cls, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - chars[1] - chars[chars[1] + 2] - 3), ki.class.getClassLoader()));
                }
                // asType adapts the found handle to the call site's type, for example an Object
                // parameter standing for a concrete receiver; a type that cannot be adapted throws
                // and ends in BootstrapMethodError.
                target = mh.asType(type);
            } catch (Exception caught) {
                ex = caught;
                continue;
            }
            // A ConstantCallSite fixes the target, so each helper's site is linked once and never
            // relinked.
            return new ConstantCallSite(target);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Finds bootstrap once and keeps the handle in slot 1; a reflective failure is turned into a
     * LinkageError by failure and stored, so get() rethrows that same error on every later attempt
     * instead of looking it up again.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage cached_6 = CallLinkage.cells.get(1);
        if (cached_6 == null) {
            try {
                cached_6 = CallLinkage.keep(1, MethodHandles.lookup().findStatic(ki.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException roe) {
                cached_6 = CallLinkage.keep(1, null, CallLinkage.failure(roe));
            } catch (LinkageError err) {
                cached_6 = CallLinkage.keep(1, null, err);
            }
        }
        return (MethodHandle) cached_6.get();
    }

    /**
     * Must match bootstrap's parameter list exactly (lookup, name, type, descriptor) and its
     * Object result, or the findStatic lookup fails.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }

    /**
     * These factories build the exact types handed to site; each helper's invokeExact argument and
     * result casts must match its type, or the call throws WrongMethodTypeException.
     */
    private static MethodType intOfObject() {
        return MethodType.methodType(int.class, new Class<?>[]{Object.class});
    }

    private static MethodType booleanOfObjectShort() {
        return MethodType.methodType(boolean.class, new Class<?>[]{Object.class, short.class});
    }

    private static MethodType shortArrayOfObject() {
        return MethodType.methodType(short[].class, new Class<?>[]{Object.class});
    }

    private static MethodType shortArrayOfObjectShortArray() {
        return MethodType.methodType(short[].class, new Class<?>[]{Object.class, short[].class});
    }

    private static MethodType objectOfObjectShort() {
        return MethodType.methodType(Object.class, new Class<?>[]{Object.class, short.class});
    }

    private static MethodType shortOfObject() {
        return MethodType.methodType(short.class, new Class<?>[]{Object.class});
    }

    private static MethodType boxType() {
        return MethodType.methodType(Short.class, new Class<?>[]{short.class});
    }

    private static MethodType voidOfShortArray() {
        return MethodType.methodType(void.class, new Class<?>[]{short[].class});
    }

    private static MethodType intOfShortArrayShort() {
        return MethodType.methodType(int.class, new Class<?>[]{short[].class, short.class});
    }

    private static MethodType voidOfObjectInt() {
        return MethodType.methodType(void.class, new Class<?>[]{Object.class, int.class});
    }

    private static MethodType voidOfObject() {
        return MethodType.methodType(void.class, new Class<?>[]{Object.class});
    }

    private static MethodType booleanOfObjectObject() {
        return MethodType.methodType(boolean.class, new Class<?>[]{Object.class, Object.class});
    }

    private static MethodType intOfInt() {
        return MethodType.methodType(int.class, new Class<?>[]{int.class});
    }

    private static MethodType stringBuilderOfObjectObject() {
        return MethodType.methodType(StringBuilder.class, new Class<?>[]{Object.class, Object.class});
    }

    private static MethodType stringBuilderOfObjectInt() {
        return MethodType.methodType(StringBuilder.class, new Class<?>[]{Object.class, int.class});
    }

    private static MethodType stringOfObject() {
        return MethodType.methodType(String.class, new Class<?>[]{Object.class});
    }

    /**
     * Each helper takes the same steps: read its slot, and if it is empty link a site through
     * bootstrapHandle and site, or store a LinkageError when linking fails, then invoke the site's
     * target with exactly the declared types.
     */
    private static int sizeOf(Object first) {
        CallLinkage cached_1 = CallLinkage.cells.get(0);
        if (cached_1 == null) {
            try {
                // Only LinkageError is stored; site wraps other non-Error failures in
                // BootstrapMethodError, which is one, while any other Error propagates unstored,
                // so the next call tries linking again.
                cached_1 = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intOfObject(), ""), null);
            } catch (LinkageError err) {
                cached_1 = CallLinkage.keep(0, null, err);
            }
        }
        try {
            // The int cast fixes the call's type as (Object)int, the same as intOfObject; without
            // it invokeExact would fail at run time.
            return ((int) ((CallSite) cached_1.get()).getTarget().invokeExact(first));
        } catch (Throwable thr) {
            // pass throws thr itself and never returns; the throw keyword only lets the compiler
            // see that this path ends.
            throw CallLinkage.<RuntimeException>pass(thr);
        }
    }

    /**
     * Shares sizeOf's type but links through its own slot 2, so the two sites are resolved
     * separately and may reach different methods.
     */
    private static int countOf(Object first) {
        CallLinkage cached_2 = CallLinkage.cells.get(2);
        if (cached_2 == null) {
            try {
                cached_2 = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intOfObject(), ""), null);
            } catch (LinkageError err) {
                cached_2 = CallLinkage.keep(2, null, err);
            }
        }
        try {
            return ((int) ((CallSite) cached_2.get()).getTarget().invokeExact(first));
        } catch (Throwable thr) {
            throw CallLinkage.<RuntimeException>pass(thr);
        }
    }

    /**
     * Slot 3 serves a(short) only; its boolean result is returned unchanged.
     */
    private static boolean contains(Object first, short second) {
        CallLinkage cached_3 = CallLinkage.cells.get(3);
        if (cached_3 == null) {
            try {
                cached_3 = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfObjectShort(), ""), null);
            } catch (LinkageError err) {
                cached_3 = CallLinkage.keep(3, null, err);
            }
        }
        try {
            return ((boolean) ((CallSite) cached_3.get()).getTarget().invokeExact(first, second));
        } catch (Throwable thr) {
            throw CallLinkage.<RuntimeException>pass(thr);
        }
    }

    /**
     * Slot 4 serves c(); the short[] cast must match the type from shortArrayOfObject for
     * invokeExact.
     */
    private static short[] keysOf(Object first) {
        CallLinkage cached_4 = CallLinkage.cells.get(4);
        if (cached_4 == null) {
            try {
                cached_4 = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", shortArrayOfObject(), ""), null);
            } catch (LinkageError err) {
                cached_4 = CallLinkage.keep(4, null, err);
            }
        }
        try {
            return ((short[]) ((CallSite) cached_4.get()).getTarget().invokeExact(first));
        } catch (Throwable thr) {
            throw CallLinkage.<RuntimeException>pass(thr);
        }
    }

    /**
     * Slot 5 receives the caller's array as its second argument, unchanged.
     */
    private static short[] keysInto(Object first, short[] second) {
        CallLinkage cached_5 = CallLinkage.cells.get(5);
        if (cached_5 == null) {
            try {
                cached_5 = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", shortArrayOfObjectShortArray(), ""), null);
            } catch (LinkageError err) {
                cached_5 = CallLinkage.keep(5, null, err);
            }
        }
        try {
            return ((short[]) ((CallSite) cached_5.get()).getTarget().invokeExact(first, second));
        } catch (Throwable thr) {
            throw CallLinkage.<RuntimeException>pass(thr);
        }
    }

    /**
     * The local is named cached_7 but uses slot 6; local names do not follow slot numbers, so a
     * slot number must be changed in both the get and keep calls together.
     */
    private static Object findNode(Object first, short second) {
        CallLinkage cached_7 = CallLinkage.cells.get(6);
        if (cached_7 == null) {
            try {
                cached_7 = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectOfObjectShort(), ""), null);
            } catch (LinkageError err) {
                cached_7 = CallLinkage.keep(6, null, err);
            }
        }
        try {
            return ((Object) ((CallSite) cached_7.get()).getTarget().invokeExact(first, second));
        } catch (Throwable thr) {
            throw CallLinkage.<RuntimeException>pass(thr);
        }
    }

    /**
     * Slot 7 has the same type as slot 3 yet is linked on its own; it serves a(Collection).
     */
    private static boolean containsItem(Object first, short second) {
        CallLinkage cached_8 = CallLinkage.cells.get(7);
        if (cached_8 == null) {
            try {
                cached_8 = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfObjectShort(), ""), null);
            } catch (LinkageError err) {
                cached_8 = CallLinkage.keep(7, null, err);
            }
        }
        try {
            return ((boolean) ((CallSite) cached_8.get()).getTarget().invokeExact(first, second));
        } catch (Throwable thr) {
            throw CallLinkage.<RuntimeException>pass(thr);
        }
    }

    /**
     * Slot 8 takes Object, so the Short from the cast in a(Collection) is passed without further
     * conversion.
     */
    private static short unboxShort(Object first) {
        CallLinkage cached_9 = CallLinkage.cells.get(8);
        if (cached_9 == null) {
            try {
                cached_9 = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", shortOfObject(), ""), null);
            } catch (LinkageError err) {
                cached_9 = CallLinkage.keep(8, null, err);
            }
        }
        try {
            return ((short) ((CallSite) cached_9.get()).getTarget().invokeExact(first));
        } catch (Throwable thr) {
            throw CallLinkage.<RuntimeException>pass(thr);
        }
    }

    /**
     * Slot 9 serves a(i_2) and shares the boolean-of-object-and-short type with slots 3, 7 and 10.
     */
    private static boolean containsEach(Object first, short second) {
        CallLinkage cached_10 = CallLinkage.cells.get(9);
        if (cached_10 == null) {
            try {
                cached_10 = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfObjectShort(), ""), null);
            } catch (LinkageError err) {
                cached_10 = CallLinkage.keep(9, null, err);
            }
        }
        try {
            return ((boolean) ((CallSite) cached_10.get()).getTarget().invokeExact(first, second));
        } catch (Throwable thr) {
            throw CallLinkage.<RuntimeException>pass(thr);
        }
    }

    /**
     * Slot 10 serves b(short[]), once for each element of the array.
     */
    private static boolean containsElement(Object first, short second) {
        CallLinkage cached_11 = CallLinkage.cells.get(10);
        if (cached_11 == null) {
            try {
                cached_11 = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfObjectShort(), ""), null);
            } catch (LinkageError err) {
                cached_11 = CallLinkage.keep(10, null, err);
            }
        }
        try {
            return ((boolean) ((CallSite) cached_11.get()).getTarget().invokeExact(first, second));
        } catch (Throwable thr) {
            throw CallLinkage.<RuntimeException>pass(thr);
        }
    }

    /**
     * Slot 11 returns a Short so that Collection.contains in c(Collection) can compare the key as
     * an object.
     */
    private static Short box(short first) {
        CallLinkage cached_12 = CallLinkage.cells.get(11);
        if (cached_12 == null) {
            try {
                cached_12 = CallLinkage.keep(11, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", boxType(), ""), null);
            } catch (LinkageError err) {
                cached_12 = CallLinkage.keep(11, null, err);
            }
        }
        try {
            return ((Short) ((CallSite) cached_12.get()).getTarget().invokeExact(first));
        } catch (Throwable thr) {
            throw CallLinkage.<RuntimeException>pass(thr);
        }
    }

    /**
     * Slot 12 is void, so invokeExact's result is not used and needs no cast; any change it makes
     * lands in the caller's array.
     */
    private static void sortArray(short[] first) {
        CallLinkage cached_13 = CallLinkage.cells.get(12);
        if (cached_13 == null) {
            try {
                cached_13 = CallLinkage.keep(12, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidOfShortArray(), ""), null);
            } catch (LinkageError err) {
                cached_13 = CallLinkage.keep(12, null, err);
            }
        }
        try {
            ((CallSite) cached_13.get()).getTarget().invokeExact(first);
        } catch (Throwable thr) {
            throw CallLinkage.<RuntimeException>pass(thr);
        }
    }

    /**
     * Slot 13 takes the array and a short; d(short[]) treats a negative result as absent.
     */
    private static int binarySearch(short[] first, short second) {
        CallLinkage cached_14 = CallLinkage.cells.get(13);
        if (cached_14 == null) {
            try {
                cached_14 = CallLinkage.keep(13, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intOfShortArrayShort(), ""), null);
            } catch (LinkageError err) {
                cached_14 = CallLinkage.keep(13, null, err);
            }
        }
        try {
            return ((int) ((CallSite) cached_14.get()).getTarget().invokeExact(first, second));
        } catch (Throwable thr) {
            throw CallLinkage.<RuntimeException>pass(thr);
        }
    }

    /**
     * Slot 14 takes a table slot index rather than a key, as found by the scan in d(short[]).
     */
    private static void removeAt(Object first, int second) {
        CallLinkage cached_15 = CallLinkage.cells.get(14);
        if (cached_15 == null) {
            try {
                cached_15 = CallLinkage.keep(14, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidOfObjectInt(), ""), null);
            } catch (LinkageError err) {
                cached_15 = CallLinkage.keep(14, null, err);
            }
        }
        try {
            ((CallSite) cached_15.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thr) {
            throw CallLinkage.<RuntimeException>pass(thr);
        }
    }

    /**
     * Slot 15 shares slot 8's type and serves only d(Collection), after the instanceof check.
     */
    private static short unboxElement(Object first) {
        CallLinkage cached_16 = CallLinkage.cells.get(15);
        if (cached_16 == null) {
            try {
                cached_16 = CallLinkage.keep(15, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", shortOfObject(), ""), null);
            } catch (LinkageError err) {
                cached_16 = CallLinkage.keep(15, null, err);
            }
        }
        try {
            return ((short) ((CallSite) cached_16.get()).getTarget().invokeExact(first));
        } catch (Throwable thr) {
            throw CallLinkage.<RuntimeException>pass(thr);
        }
    }

    /**
     * Slot 16 is void and receives only the table.
     */
    private static void clearAll(Object first) {
        CallLinkage cached_17 = CallLinkage.cells.get(16);
        if (cached_17 == null) {
            try {
                cached_17 = CallLinkage.keep(16, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidOfObject(), ""), null);
            } catch (LinkageError err) {
                cached_17 = CallLinkage.keep(16, null, err);
            }
        }
        try {
            ((CallSite) cached_17.get()).getTarget().invokeExact(first);
        } catch (Throwable thr) {
            throw CallLinkage.<RuntimeException>pass(thr);
        }
    }

    /**
     * The callback is typed as Object so any callback object fits the linked site's type.
     */
    private static boolean forEachKey(Object first, Object second) {
        CallLinkage cached_18 = CallLinkage.cells.get(17);
        if (cached_18 == null) {
            try {
                cached_18 = CallLinkage.keep(17, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfObjectObject(), ""), null);
            } catch (LinkageError err) {
                cached_18 = CallLinkage.keep(17, null, err);
            }
        }
        try {
            return ((boolean) ((CallSite) cached_18.get()).getTarget().invokeExact(first, second));
        } catch (Throwable thr) {
            throw CallLinkage.<RuntimeException>pass(thr);
        }
    }

    /**
     * Slot 18 takes an int, so hashCode widens each short key before the call.
     */
    private static int hashOf(int first) {
        CallLinkage cached_19 = CallLinkage.cells.get(18);
        if (cached_19 == null) {
            try {
                cached_19 = CallLinkage.keep(18, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intOfInt(), ""), null);
            } catch (LinkageError err) {
                cached_19 = CallLinkage.keep(18, null, err);
            }
        }
        try {
            return ((int) ((CallSite) cached_19.get()).getTarget().invokeExact(first));
        } catch (Throwable thr) {
            throw CallLinkage.<RuntimeException>pass(thr);
        }
    }

    /**
     * Slot 19 returns a StringBuilder that toString does not use; the append works through the
     * builder it is given.
     */
    private static StringBuilder appendSeparator(Object first, Object second) {
        CallLinkage cached_20 = CallLinkage.cells.get(19);
        if (cached_20 == null) {
            try {
                cached_20 = CallLinkage.keep(19, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBuilderOfObjectObject(), ""), null);
            } catch (LinkageError err) {
                cached_20 = CallLinkage.keep(19, null, err);
            }
        }
        try {
            return ((StringBuilder) ((CallSite) cached_20.get()).getTarget().invokeExact(first, second));
        } catch (Throwable thr) {
            throw CallLinkage.<RuntimeException>pass(thr);
        }
    }

    /**
     * Slot 20 takes the key as int, matching the widening done in toString.
     */
    private static StringBuilder appendShort(Object first, int second) {
        CallLinkage cached_21 = CallLinkage.cells.get(20);
        if (cached_21 == null) {
            try {
                cached_21 = CallLinkage.keep(20, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBuilderOfObjectInt(), ""), null);
            } catch (LinkageError err) {
                cached_21 = CallLinkage.keep(20, null, err);
            }
        }
        try {
            return ((StringBuilder) ((CallSite) cached_21.get()).getTarget().invokeExact(first, second));
        } catch (Throwable thr) {
            throw CallLinkage.<RuntimeException>pass(thr);
        }
    }

    /**
     * Slot 21 turns the builder into the String that toString returns.
     */
    private static String builderToString(Object first) {
        CallLinkage cached_22 = CallLinkage.cells.get(21);
        if (cached_22 == null) {
            try {
                cached_22 = CallLinkage.keep(21, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringOfObject(), ""), null);
            } catch (LinkageError err) {
                cached_22 = CallLinkage.keep(21, null, err);
            }
        }
        try {
            return ((String) ((CallSite) cached_22.get()).getTarget().invokeExact(first));
        } catch (Throwable thr) {
            throw CallLinkage.<RuntimeException>pass(thr);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it; cells has 22 slots,
     * and each slot from 0 to 21 is used by exactly one helper or by bootstrapHandle.
     */
    private static final class CallLinkage {

        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(22);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError err) {
            this.value = value;
            this.error = err;
        }

        /**
         * compareAndSet only fills an empty slot, so when threads race the first stored result
         * wins and every thread returns that one, even if its own attempt came out differently.
         */
        static CallLinkage keep(int slot, Object value, LinkageError err) {
            CallLinkage candidate = new CallLinkage(value, err);
            cells.compareAndSet(slot, null, candidate);
            return cells.get(slot);
        }

        /**
         * A stored error is thrown again, as the same object, on every call, so one failed link
         * makes that helper fail for the life of the class.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap handle with args (lookup, name, type, descriptor) and requires a
         * CallSite whose target type equals args[2], the requested type, so a mismatch fails at
         * linking rather than later at invokeExact.
         */
        static Object site(MethodHandle callee, Object... args) {
            final Object result;
            try {
                result = callee.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
            } catch (Error th) {
                throw th;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
            return result;
        }

        /**
         * Requires a callee with at least two parameters whose first is a Lookup, invokes it with
         * args and passes the result through an identity handle for the class in args[2], which
         * casts it to that class; failures are wrapped as in site.
         */
        static Object constant(MethodHandle callee, Object... args) {
            final Object result;
            try {
                if (callee.type().parameterCount() < 2 || callee.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                result = MethodHandles.identity((Class<?>) args[2]).invoke(callee.invokeWithArguments(args));
            } catch (Error th) {
                throw th;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
            return result;
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception type picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError for anything else; the cause set is the original cause when
         * one exists, else the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException reason) {
            if (reason.getCause() instanceof LinkageError) return (LinkageError) reason.getCause();

            LinkageError err = new IncompatibleClassChangeError(reason.getMessage());
            if (reason instanceof IllegalAccessException) err = new IllegalAccessError(reason.getMessage());
            if (reason instanceof NoSuchMethodException) err = new NoSuchMethodError(reason.getMessage());
            if (reason instanceof NoSuchFieldException) err = new NoSuchFieldError(reason.getMessage());
            err.initCause(reason.getCause() == null ? reason : reason.getCause());
            return err;
        }

        /**
         * The cast to T is unchecked and erased, so t is thrown as it is; with T inferred as
         * RuntimeException, callers can rethrow any Throwable, checked ones included, without
         * declaring it.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
