/*
 * Presents a set-like view over int values held in a backing object and forwards most queries and
 * removals to that object through call sites that are bound lazily. Each public method either
 * calls one of the private static link helpers or walks the backing int array and state byte array
 * directly, where a state byte of 1 marks an occupied slot. Every add operation throws
 * UnsupportedOperationException, so the view can only shrink. Each link helper resolves its call
 * site on first use through bootstrap, caches the call site or the linkage error in its own
 * CallLinkage slot, and then invokes the target with exactly matching types on every call.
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

public class fh implements gnu.trove.i.e {

    /**
     * Backing object. The view keeps no copy, so every removal made here changes this object. d,
     * equals and hashCode read its int array b and byte array q_2 side by side, using the same
     * index for both.
     */
    final fc b;

    /**
     * Builds a new object over the backing store on each call. The retain methods walk it with
     * hasNext and a, and call remove on it to delete the current value from the backing store.
     */
    @Override
    public gnu.trove.d.Q b() {
        return new ff(b, b);
    }

    /**
     * Returns whatever int the slot-0 call site gives for the backing object; nothing is cached
     * here.
     */
    @Override
    public int a() {
        return linkCapacity(this.b);
    }

    @Override
    public int size() {
        return linkSize(this.b);
    }

    /**
     * The helper returns an int. The view reports empty only when that int is zero; any other
     * value, positive or negative, means not empty.
     */
    @Override
    public boolean isEmpty() {
        return 0 == linkIsEmpty(b);
    }

    @Override
    public boolean a(int entry) {
        return linkContains(b, entry);
    }

    @Override
    public int[] c() {
        return linkToArray(b);
    }

    /**
     * Returns the helper's result rather than dest itself, so callers should use the return value.
     */
    @Override
    public int[] a(int[] dest) {
        return linkToArrayInto(b, dest);
    }

    /**
     * Adding is refused; this view supports only reads and removals.
     */
    @Override
    public boolean b(int entry) {
        throw new UnsupportedOperationException();
    }

    /**
     * Reports a change when the state byte that linkStateAt gives for this entry differs from the
     * byte that linkNoEntryValue gives. Both bytes come from the backing object.
     */
    @Override
    public boolean c(int entry) {
        return linkNoEntryValue(b) != linkStateAt(b, entry);
    }

    /**
     * Stops at the first element that is not an Integer or that the backing object lacks. A null
     * element fails the instanceof test and so gives false. An empty collection gives true.
     */
    @Override
    public boolean a(Collection<?> collection) {
        for (Object element : collection) {
            if (element instanceof Integer) {
                // The Integer is turned into an int through its own slot before the membership
                // query.
                int e = linkIntValue((Integer) element);
                if (!linkContainsBoxed(b, e)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks the other collection's iterator and stops at the first value the backing object lacks.
     * An empty collection gives true.
     */
    @Override
    public boolean a(g_2 collection) {
        gnu.trove.d.Q iter = collection.b();
        while (iter.hasNext()) {
            if (!linkContainsFrom(b, iter.a())) {
                return false;
            }
        }
        return true;

    }

    /**
     * A null array throws NullPointerException from the for-each. An empty array gives true.
     */
    @Override
    public boolean b(int[] array) {
        for (int element : array) {
            if (!linkContainsElem(b, element)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Bulk adds are refused in the same way as single adds.
     */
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

    /**
     * Removes through this view's own iterator, so the walk stays valid while the backing store
     * shrinks. Each value is boxed through linkBox so Collection.contains can test it. Example:
     * for a view holding 1, 2, 3 and the argument [2, "x"], the values 1 and 3 are removed and the
     * result is true.
     */
    @Override
    public boolean c(Collection<?> collection) {
        boolean modified = false;
        gnu.trove.d.Q iter = b();
        while (iter.hasNext()) {
            if (!collection.contains(linkBox(iter.a()))) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean c(g_2 collection) {
        // Retaining against itself keeps every value, so the method returns false at once instead
        // of querying the store it would be removing from.
        if (this == collection) {
            return false;
        }
        boolean modified = false;
        gnu.trove.d.Q iter = b();
        while (iter.hasNext()) {
            // Membership in the other collection is tested only through its a(int).
            if (!collection.a(iter.a())) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Keeps only the values found in the array. The caller's array itself, not a copy, is passed
     * to linkSort before any search. Slots are then scanned from last to first, and each occupied
     * slot whose value gets a negative linkBinarySearch result is removed. Example: slots holding
     * 4, 7 and 9 with the array {9, 4} remove only 7 and return true.
     */
    @Override
    public boolean d(int[] array) {
        boolean changed = false;
        linkSort(array);
        // Reads the backing arrays once. The loop bound comes from set, so states must be at least
        // as long as set or indexing throws.
        int[] set = b.b;
        byte[] states = b.q_2;

        for (int i = set.length; i-- > 0; ) {
            // Only slots whose state byte is 1 are searched; slots in any other state are skipped.
            if (states[i] == 1 && linkBinarySearch(array, set[i]) < 0) {
                linkRemoveAt(b, i);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Elements that are not Integers, null included, are skipped rather than causing a failure.
     * The result is true if any single removal through c reports a change.
     */
    @Override
    public boolean d(Collection<?> collection) {
        boolean modified = false;
        for (Object element : collection) {
            if (element instanceof Integer && c(linkUnboxElement((Integer) element))) {
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean d(g_2 collection) {
        // Removing a collection from itself empties the view. clear is called directly, and true
        // is returned whether or not anything was present.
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
        // Removes each array value through c, walking from the last index to the first. A value
        // that appears twice just reaches c twice.
        for (int i = array.length; i-- > 0; ) {
            if (c(array[i])) {
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public void clear() {
        linkClear(b);
    }

    /**
     * Passes the procedure through unchanged and returns the helper's boolean.
     */
    @Override
    public boolean a(gnu.trove.g.R procedure) {
        return linkForEach(b, procedure);
    }

    /**
     * Accepts any object of the view's interface type. After the sizes are found equal, every
     * occupied value here must pass the other's a(int) check. The other's contents are examined
     * only through that method.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof gnu.trove.i.e)) {
            return false;
        }
        final gnu.trove.i.e that = (gnu.trove.i.e) other;
        if (that.size() != size()) {
            return false;
        }
        for (int i = b.q_2.length; i-- > 0; ) {
            if (b.q_2[i] == 1 && !that.a(b.b[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds linkHash of the value in each occupied slot, so the result does not depend on slot
     * order, and int addition wraps on overflow. Example: hashes 3 and 5 give 8 in either slot
     * order.
     */
    @Override
    public int hashCode() {
        int hashcode = 0;

        for (int i = b.q_2.length; i-- > 0; ) {
            if (b.q_2[i] == 1) {
                hashcode += linkHash(b.b[i]);
            }
        }
        return hashcode;
    }

    /**
     * Builds the text in one StringBuilder. It starts with a prefix from bX$dz.y, then passes an
     * fi made from this view and the builder to linkVisit over the backing object, then appends a
     * suffix through linkAppend, and converts the builder through linkToString.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(bX$dz.y(""));
        linkVisit(b, new fi(this, sb));
        linkAppend(sb, bX$dz.y(""));
        return linkToString(sb);
    }

    /**
     * Stores the given object as the backing store without copying it. Because the constructor is
     * protected, only subclasses and code in the same package can create views.
     */
    protected fh(fc tables) {
        super();
        this.b = tables;
    }

    // Decodes the owner class, method name and descriptor from the constant and binds the target method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String dynamic, MethodType callsite, String constant) {
        // The loop body runs once. A success returns from inside, retry becomes false after the
        // first pass, and so any failure falls through to the BootstrapMethodError below.
        for (boolean retry = true; retry; retry = false) {
            MethodHandle target = null;
            try {
                int a, b, c, d, length;
                a = b = c = d = 0;
                // Packs the first eight chars of the dynamic name into four ints, two chars per
                // int, with the odd-indexed char in the high 16 bits. A name shorter than eight
                // chars throws ArrayIndexOutOfBoundsException, which the catch turns into
                // BootstrapMethodError.
                int[] key = new int[4];
                char[] cs = dynamic.toCharArray();
                key[0] = cs[1] << 16 | (cs[0]);
                key[1] = cs[3] << 16 | (cs[2]);
                key[2] = cs[5] << 16 | (cs[4]);
                key[3] = cs[7] << 16 | (cs[6]);

                char[] constantEncoded = constant.toCharArray();

                // Decodes in place by XORing each char with a 16-bit slice of the running state
                // held in a, b, c and d.
                for (int i = 0, d8 = constantEncoded.length; i < d8; i = i + 1) {
                    // At the start of each block of eight chars, 48 rounds stir the state, mixing
                    // in the key words in turn together with the round number. The state carries
                    // over from block to block instead of restarting, so decoding must run in
                    // order from index 0.
                    if (i % 8 == 0) {
                        for (int j = 0, k = 48; j <= k - 1; j = j + 1) {
                            a += b + (b << 6 ^ b >> 8) + (key[j % 4] + j);
                            b += a + (a << 6 ^ a >> 8) + (key[j % 4] + j);
                            c += d + (d << 6 ^ d >> 8) + (key[j % 4] + j);
                            d += c + (c << 6 ^ c >> 8) + (key[j % 4] + j);
                        }
                    }
                    // The position inside the block picks the slice. Positions 0 and 4 use the
                    // high half of b, 1 and 5 the low half of a, 2 and 6 the high half of d, and 3
                    // and 7 the low half of c. The char cast keeps only the low 16 bits.
                    switch (i % 8) {
                        case 0:
                            constantEncoded[i] ^= (char) (b >> 16);
                            break;
                        case 1:
                            constantEncoded[i] ^= (char) (a);
                            break;
                        case 2:
                            constantEncoded[i] ^= (char) (d >> 16);
                            break;
                        case 3:
                            constantEncoded[i] ^= (char) (c);
                            break;
                        case 4:
                            constantEncoded[i] ^= (char) (b >> 16);
                            break;
                        case 5:
                            constantEncoded[i] ^= (char) (a);
                            break;
                        case 6:
                            constantEncoded[i] ^= (char) (d >> 16);
                            break;
                        case 7:
                            constantEncoded[i] ^= (char) (c);
                            break;
                    }
                }
                length = constantEncoded.length;


                // Layout of the decoded chars: char 0 is a kind tag and char 1 gives the owner
                // class name length n, with the name in chars 2 to n+1. Char n+2 gives the method
                // name length m, the method name starts at n+3, and the remaining chars form the
                // descriptor. Example: n=5 and m=3 put the method name at 8 to 10 and the
                // descriptor from 11 to the end.
                Class<?> clazz = Class.forName(new String(constantEncoded, 2, constantEncoded[1]));

                // One specific tag char selects a static lookup. Every other tag resolves a
                // virtual method, whose receiver becomes the first parameter of the handle.
                switch (constantEncoded[0]) {
                    case '¸': {
                        // The types in the descriptor are resolved with this class's loader.
                        target = lookup.findStatic(clazz, new String(constantEncoded, constantEncoded[1] + 3, constantEncoded[constantEncoded[1] + 2]), MethodType.fromMethodDescriptorString(new String(constantEncoded, constantEncoded[1] + constantEncoded[constantEncoded[1] + 2] + 3, length - (constantEncoded[1] + constantEncoded[constantEncoded[1] + 2] + 3)), fh.class.getClassLoader()));
                        break;
                    }
                    default: {
                        target = lookup.findVirtual(clazz, new String(constantEncoded, constantEncoded[1] + 3, constantEncoded[constantEncoded[1] + 2]), MethodType.fromMethodDescriptorString(new String(constantEncoded, constantEncoded[1] + constantEncoded[constantEncoded[1] + 2] + 3, length - (constantEncoded[1] + constantEncoded[constantEncoded[1] + 2] + 3)), fh.class.getClassLoader()));
                    }
                }
                // asType adapts the target to the call site's declared type. An incompatible type
                // throws here and ends in BootstrapMethodError. The ConstantCallSite then keeps
                // this target permanently.
                target = target.asType(callsite);
                return new ConstantCallSite(target);
            }
            catch (Exception e) {
                target = null;
            }
        }
        throw new BootstrapMethodError();
    }

    /**
     * The first call links slot 0 through bootstrap and caches either the call site or the
     * LinkageError. Later calls reuse that entry, so a failed link keeps failing with the same
     * error object. invokeExact needs the static types to match (Object)int exactly, which is why
     * the parameter is typed Object and the result is cast to int.
     */
    private static int linkCapacity(Object arg1) {
        CallLinkage linkage = CallLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(0, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToInt(), ""), null);
            }
            catch (LinkageError e) {
                linkage = CallLinkage.store(0, null, e);
            }
        }
        try {
            // Any Throwable from the target, checked ones included, leaves through rethrow without
            // being wrapped.
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(arg1);
        }
        catch (Throwable e) {
            throw CallLinkage. < RuntimeException > rethrow(e);
        }
    }

    /**
     * Slot 1 caches the handle to this class's own static method of the bootstrapType type. A
     * reflective lookup failure is converted by failure into the matching LinkageError and cached
     * like any other error.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(1, MethodHandles.lookup().findStatic(fh.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException e) {
                linkage = CallLinkage.store(1, null, CallLinkage.failure(e));
            }
            catch (LinkageError e) {
                linkage = CallLinkage.store(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * (Lookup, String, MethodType, String) returning Object, matching bootstrap's parameters in
     * order.
     */
    private static MethodType bootstrapType() {
        Class<?>[] arguments = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, arguments);
    }

    /**
     * The (Object)int type shared by slots 0, 2, 3, 9 and 17. It is rebuilt on each call, and it
     * is only called while a slot is being linked.
     */
    private static MethodType typeObjectToInt() {
        Class<?>[] arguments = {Object.class};
        return MethodType.methodType(int.class, arguments);
    }

    /**
     * Uses the same lazy-link pattern as linkCapacity, on slot 2.
     */
    private static int linkSize(Object arg1) {
        CallLinkage linkage = CallLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(2, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToInt(), ""), null);
            }
            catch (LinkageError e) {
                linkage = CallLinkage.store(2, null, e);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(arg1);
        }
        catch (Throwable e) {
            throw CallLinkage. < RuntimeException > rethrow(e);
        }
    }

    /**
     * Slot 3, which returns an int rather than a boolean.
     */
    private static int linkIsEmpty(Object arg1) {
        CallLinkage linkage = CallLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(3, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToInt(), ""), null);
            }
            catch (LinkageError e) {
                linkage = CallLinkage.store(3, null, e);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(arg1);
        }
        catch (Throwable e) {
            throw CallLinkage. < RuntimeException > rethrow(e);
        }
    }

    /**
     * Slot 4. It shares its type with slots 10, 11 and 12 but is linked through its own bootstrap
     * call.
     */
    private static boolean linkContains(Object arg1, int arg2) {
        CallLinkage linkage = CallLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(4, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectIntToBoolean(), ""), null);
            }
            catch (LinkageError e) {
                linkage = CallLinkage.store(4, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable e) {
            throw CallLinkage. < RuntimeException > rethrow(e);
        }
    }

    /**
     * The (Object, int)boolean type used by slots 4, 10, 11 and 12.
     */
    private static MethodType typeObjectIntToBoolean() {
        Class<?>[] arguments = {Object.class, int.class};
        return MethodType.methodType(boolean.class, arguments);
    }

    /**
     * Slot 5, typed (Object)int[].
     */
    private static int[] linkToArray(Object arg1) {
        CallLinkage linkage = CallLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(5, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToIntArray(), ""), null);
            }
            catch (LinkageError e) {
                linkage = CallLinkage.store(5, null, e);
            }
        }
        try {
            return (int[]) ((CallSite) linkage.get()).getTarget().invokeExact(arg1);
        }
        catch (Throwable e) {
            throw CallLinkage. < RuntimeException > rethrow(e);
        }
    }

    private static MethodType typeObjectToIntArray() {
        Class<?>[] arguments = {Object.class};
        return MethodType.methodType(int[].class, arguments);
    }

    /**
     * Slot 6. The caller's array is passed through as the second argument.
     */
    private static int[] linkToArrayInto(Object arg1, int[] arg2) {
        CallLinkage linkage = CallLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(6, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectIntArrayToIntArray(), ""), null);
            }
            catch (LinkageError e) {
                linkage = CallLinkage.store(6, null, e);
            }
        }
        try {
            return (int[]) ((CallSite) linkage.get()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable e) {
            throw CallLinkage. < RuntimeException > rethrow(e);
        }
    }

    private static MethodType typeObjectIntArrayToIntArray() {
        Class<?>[] arguments = {Object.class, int[].class};
        return MethodType.methodType(int[].class, arguments);
    }

    /**
     * Slot 7, which returns a byte that c compares with slot 8's result.
     */
    private static byte linkNoEntryValue(Object arg1) {
        CallLinkage linkage = CallLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(7, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToByte(), ""), null);
            }
            catch (LinkageError e) {
                linkage = CallLinkage.store(7, null, e);
            }
        }
        try {
            return (byte) ((CallSite) linkage.get()).getTarget().invokeExact(arg1);
        }
        catch (Throwable e) {
            throw CallLinkage. < RuntimeException > rethrow(e);
        }
    }

    private static MethodType typeObjectToByte() {
        Class<?>[] arguments = {Object.class};
        return MethodType.methodType(byte.class, arguments);
    }

    /**
     * Slot 8, taking the entry value as its int argument.
     */
    private static byte linkStateAt(Object arg1, int arg2) {
        CallLinkage linkage = CallLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(8, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectIntToByte(), ""), null);
            }
            catch (LinkageError e) {
                linkage = CallLinkage.store(8, null, e);
            }
        }
        try {
            return (byte) ((CallSite) linkage.get()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable e) {
            throw CallLinkage. < RuntimeException > rethrow(e);
        }
    }

    private static MethodType typeObjectIntToByte() {
        Class<?>[] arguments = {Object.class, int.class};
        return MethodType.methodType(byte.class, arguments);
    }

    /**
     * Slot 9. The caller passes an Integer, but the parameter is typed Object so the exact invoke
     * matches (Object)int.
     */
    private static int linkIntValue(Object arg1) {
        CallLinkage linkage = CallLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(9, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToInt(), ""), null);
            }
            catch (LinkageError e) {
                linkage = CallLinkage.store(9, null, e);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(arg1);
        }
        catch (Throwable e) {
            throw CallLinkage. < RuntimeException > rethrow(e);
        }
    }

    /**
     * Slot 10. It has the same type as slot 4, yet it is cached separately, so each slot can
     * succeed or fail independently.
     */
    private static boolean linkContainsBoxed(Object arg1, int arg2) {
        CallLinkage linkage = CallLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(10, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectIntToBoolean(), ""), null);
            }
            catch (LinkageError e) {
                linkage = CallLinkage.store(10, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable e) {
            throw CallLinkage. < RuntimeException > rethrow(e);
        }
    }

    /**
     * Slot 11, used for values taken from another collection's iterator.
     */
    private static boolean linkContainsFrom(Object arg1, int arg2) {
        CallLinkage linkage = CallLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(11, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectIntToBoolean(), ""), null);
            }
            catch (LinkageError e) {
                linkage = CallLinkage.store(11, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable e) {
            throw CallLinkage. < RuntimeException > rethrow(e);
        }
    }

    /**
     * Slot 12, used for each element of a plain array.
     */
    private static boolean linkContainsElem(Object arg1, int arg2) {
        CallLinkage linkage = CallLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(12, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectIntToBoolean(), ""), null);
            }
            catch (LinkageError e) {
                linkage = CallLinkage.store(12, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable e) {
            throw CallLinkage. < RuntimeException > rethrow(e);
        }
    }

    /**
     * Slot 13 is the only one typed (int)Integer.
     */
    private static Integer linkBox(int arg1) {
        CallLinkage linkage = CallLinkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(13, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeIntToInteger(), ""), null);
            }
            catch (LinkageError e) {
                linkage = CallLinkage.store(13, null, e);
            }
        }
        try {
            return (Integer) ((CallSite) linkage.get()).getTarget().invokeExact(arg1);
        }
        catch (Throwable e) {
            throw CallLinkage. < RuntimeException > rethrow(e);
        }
    }

    private static MethodType typeIntToInteger() {
        Class<?>[] arguments = {int.class};
        return MethodType.methodType(Integer.class, arguments);
    }

    /**
     * Slot 14. The invoke is written as a statement so its static return type is void, matching
     * (int[])void exactly.
     */
    private static void linkSort(int[] arg1) {
        CallLinkage linkage = CallLinkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(14, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeIntArrayToVoid(), ""), null);
            }
            catch (LinkageError e) {
                linkage = CallLinkage.store(14, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg1);
        }
        catch (Throwable e) {
            throw CallLinkage. < RuntimeException > rethrow(e);
        }
    }

    private static MethodType typeIntArrayToVoid() {
        Class<?>[] arguments = {int[].class};
        return MethodType.methodType(void.class, arguments);
    }

    /**
     * Slot 15, typed (int[], int)int. Its result is compared only against zero.
     */
    private static int linkBinarySearch(int[] arg1, int arg2) {
        CallLinkage linkage = CallLinkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(15, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeIntArrayIntToInt(), ""), null);
            }
            catch (LinkageError e) {
                linkage = CallLinkage.store(15, null, e);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable e) {
            throw CallLinkage. < RuntimeException > rethrow(e);
        }
    }

    private static MethodType typeIntArrayIntToInt() {
        Class<?>[] arguments = {int[].class, int.class};
        return MethodType.methodType(int.class, arguments);
    }

    /**
     * Slot 16, which takes a slot index rather than a value.
     */
    private static void linkRemoveAt(Object arg1, int arg2) {
        CallLinkage linkage = CallLinkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(16, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectIntToVoid(), ""), null);
            }
            catch (LinkageError e) {
                linkage = CallLinkage.store(16, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable e) {
            throw CallLinkage. < RuntimeException > rethrow(e);
        }
    }

    private static MethodType typeObjectIntToVoid() {
        Class<?>[] arguments = {Object.class, int.class};
        return MethodType.methodType(void.class, arguments);
    }

    /**
     * Slot 17, typed (Object)int like slot 9 but linked separately.
     */
    private static int linkUnboxElement(Object arg1) {
        CallLinkage linkage = CallLinkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(17, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToInt(), ""), null);
            }
            catch (LinkageError e) {
                linkage = CallLinkage.store(17, null, e);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(arg1);
        }
        catch (Throwable e) {
            throw CallLinkage. < RuntimeException > rethrow(e);
        }
    }

    /**
     * Slot 18. It takes the backing object and returns nothing.
     */
    private static void linkClear(Object arg1) {
        CallLinkage linkage = CallLinkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(18, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToVoid(), ""), null);
            }
            catch (LinkageError e) {
                linkage = CallLinkage.store(18, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg1);
        }
        catch (Throwable e) {
            throw CallLinkage. < RuntimeException > rethrow(e);
        }
    }

    private static MethodType typeObjectToVoid() {
        Class<?>[] arguments = {Object.class};
        return MethodType.methodType(void.class, arguments);
    }

    /**
     * Slot 19. The procedure is passed as a plain Object to match (Object, Object)boolean.
     */
    private static boolean linkForEach(Object arg1, Object arg2) {
        CallLinkage linkage = CallLinkage.cells.get(19);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(19, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectPairToBoolean(), ""), null);
            }
            catch (LinkageError e) {
                linkage = CallLinkage.store(19, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable e) {
            throw CallLinkage. < RuntimeException > rethrow(e);
        }
    }

    private static MethodType typeObjectPairToBoolean() {
        Class<?>[] arguments = {Object.class, Object.class};
        return MethodType.methodType(boolean.class, arguments);
    }

    /**
     * Slot 20, applied to each occupied value in hashCode.
     */
    private static int linkHash(int arg1) {
        CallLinkage linkage = CallLinkage.cells.get(20);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(20, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeIntToInt(), ""), null);
            }
            catch (LinkageError e) {
                linkage = CallLinkage.store(20, null, e);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(arg1);
        }
        catch (Throwable e) {
            throw CallLinkage. < RuntimeException > rethrow(e);
        }
    }

    private static MethodType typeIntToInt() {
        Class<?>[] arguments = {int.class};
        return MethodType.methodType(int.class, arguments);
    }

    /**
     * Slot 21 has the same type as slot 19 but its own cache entry.
     */
    private static boolean linkVisit(Object arg1, Object arg2) {
        CallLinkage linkage = CallLinkage.cells.get(21);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(21, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectPairToBoolean(), ""), null);
            }
            catch (LinkageError e) {
                linkage = CallLinkage.store(21, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable e) {
            throw CallLinkage. < RuntimeException > rethrow(e);
        }
    }

    /**
     * Slot 22 returns a StringBuilder, which toString ignores.
     */
    private static StringBuilder linkAppend(Object arg1, Object arg2) {
        CallLinkage linkage = CallLinkage.cells.get(22);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(22, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectPairToStringBuilder(), ""), null);
            }
            catch (LinkageError e) {
                linkage = CallLinkage.store(22, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable e) {
            throw CallLinkage. < RuntimeException > rethrow(e);
        }
    }

    private static MethodType typeObjectPairToStringBuilder() {
        Class<?>[] arguments = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, arguments);
    }

    /**
     * Slot 23, the last of the 24 slots.
     */
    private static String linkToString(Object arg1) {
        CallLinkage linkage = CallLinkage.cells.get(23);
        if (linkage == null) {
            try {
                linkage = CallLinkage.store(23, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeObjectToString(), ""), null);
            }
            catch (LinkageError e) {
                linkage = CallLinkage.store(23, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg1);
        }
        catch (Throwable e) {
            throw CallLinkage. < RuntimeException > rethrow(e);
        }
    }

    private static MethodType typeObjectToString() {
        Class<?>[] arguments = {Object.class};
        return MethodType.methodType(String.class, arguments);
    }

    // Holds one resolved call site or linkage failure per slot, set at most once.
    private static final class CallLinkage {
        /**
         * Holds 24 slots, indexes 0 to 23, each used by exactly one helper. The atomic array makes
         * an entry stored by one thread visible to others.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(24);

        /**
         * A CallSite for the linked slots or a MethodHandle for slot 1; null when error is set.
         */
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet fills only an empty slot, and the entry read back afterwards is whichever
         * was stored first. A thread that loses a race therefore drops its own success or error
         * and uses the stored one.
         */
        static CallLinkage store(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }

        /**
         * A cached error is thrown again on every call, not only the first.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap handle with args laid out as lookup, name, type and constant. The
         * result must be a CallSite whose target type equals args[2], the requested type. Errors
         * pass through unchanged, and any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object link(MethodHandle boot, Object... args) {
            try {
                Object result = boot.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A cause that is already a LinkageError is
         * returned as is. Otherwise IncompatibleClassChangeError is the default, and the later
         * checks replace it for access, missing-method and missing-field failures.
         */
        static LinkageError failure(ReflectiveOperationException origin) {
            if (origin.getCause() instanceof LinkageError) {
                return (LinkageError) origin.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(origin.getMessage());
            if (origin instanceof IllegalAccessException) {
                err = new IllegalAccessError(origin.getMessage());
            }
            if (origin instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(origin.getMessage());
            }
            if (origin instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(origin.getMessage());
            }
            // The cause is the original exception's own cause when it has one, otherwise the
            // original exception itself.
            err.initCause(origin.getCause() == null ? origin : origin.getCause());
            return err;
        }

        /**
         * At the call sites T is inferred as RuntimeException, so checked throwables need no
         * throws clause. The cast is unchecked and does nothing at run time, so e is thrown as is.
         * The return type lets callers write throw, so the compiler sees that path end, although
         * the method never returns.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
            throw (T) e;
        }
    }
}
