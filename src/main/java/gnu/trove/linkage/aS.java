/*
 * Presents the char keys of an aN table as a b_2 set view: queries, array copies, clearing and
 * traversal go to the table, the add operations throw UnsupportedOperationException, and removals
 * go through the iterator, c(char), removeAt or clearTable. The only instance state is the table
 * reference, so each change made here lands in that table. Table calls, boxing, sorting,
 * searching, hashing and string building run through private static helpers. On first use each
 * helper builds a call site with a shared bootstrap handle and stores it in one of 24 static
 * slots, then reuses it on later calls. Slot 1 holds the bootstrap handle itself, and a linkage
 * failure stored in a slot is rethrown on every later call through that slot.
 */
package gnu.trove.linkage;


import gnu.trove.f.b.aT;
import gnu.trove.f.b.aQ;
import gnu.trove.f.b.aN;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A view with no storage of its own; two views built over the same table see each other's
 * removals.
 */
public class aS implements gnu.trove.i.b_2 {

    /**
     * Backing table; equals, hashCode and d(char[]) also read its arrays b (keys) and q_2 (slot
     * states) directly, treating q_2[i] == 1 as a slot that holds key b[i].
     */
    final aN b;

    /**
     * Keeps the reference without copying, so later changes to the table show through this view.
     */
    public aS(final aN table) {
        this.b = table;
    }

    /**
     * Returns a fresh aQ iterator over the same table, passed as both of its arguments; the retain
     * methods below depend on its remove() to delete entries.
     */
    @Override
    public gnu.trove.d.p b() {
        return new aQ(this.b, this.b);
    }

    @Override
    public char a() {
        return firstKey(b);
    }

    /**
     * Returns whatever int the linked call yields for the table; the result is not cached here.
     */
    @Override
    public int size() {
        return sizeOf(b);
    }

    /**
     * Uses countOf rather than size(), so emptiness and size() come from two separate call sites
     * that may differ in target.
     */
    @Override
    public boolean isEmpty() {
        return 0 == countOf(b);
    }

    @Override
    public boolean a(final char entry) {
        return contains(b, entry);
    }

    @Override
    public char[] c() {
        return (char[]) keysArray(b);
    }

    /**
     * The caller's dest array is handed to the table as is; whatever array the call returns is
     * passed back.
     */
    @Override
    public char[] a(final char[] dest) {
        return (char[]) toArray(b, dest);
    }

    /**
     * Single-key additions are refused because a key view has no value to pair with the key.
     */
    @Override
    public boolean b(final char entry) {
        throw new UnsupportedOperationException();
    }

    /**
     * Reports true when the two doubles produced by sizeOfTable and indexOfKey differ; d and e
     * count each true result as one change.
     */
    @Override
    public boolean c(final char entry) {
        return sizeOfTable(b) != indexOfKey(b, entry);
    }

    /**
     * Any element that is not a Character ends the check with false at once; an empty collection
     * yields true.
     */
    @Override
    public boolean a(final Collection<?> collection) {
        for (final Object element : collection) {
            if (element instanceof Character) {
                final char keyValue = unbox((Character)element);
                if (!containsItem(b, keyValue)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks the other set with its own iterator and stops at the first key the table does not
     * report; an empty other set yields true.
     */
    @Override
    public boolean a(final gnu.trove.b_2 other) {
        final gnu.trove.d.p iterator_store = other.b();
        while (iterator_store.hasNext()) {
            if (!containsNext(b, iterator_store.a())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true for an empty array, and stops at the first char not reported by the table.
     */
    @Override
    public boolean b(final char[] array) {
        for (final char entry : array) {
            if (!containsChar(b, entry)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Bulk additions are refused for the same reason as single additions.
     */
    @Override
    public boolean b(final Collection<? extends Character> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b(final gnu.trove.b_2 other) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(final char[] array) {
        throw new UnsupportedOperationException();
    }

    /**
     * Retain: removes through this view's iterator each key whose boxed Character the collection
     * does not contain, so the table is only changed via iterator.remove().
     */
    @Override
    public boolean c(final Collection<?> collection) {
        boolean changed = false;
        // Using the iterator's remove keeps the traversal valid while entries disappear; removing
        // through the table directly here would bypass the iterator.
        for (final gnu.trove.d.p iterator_store = this.b(); iterator_store.hasNext(); ) {
            if (!collection.contains(boxChar(iterator_store.a()))) {
                iterator_store.remove();
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Retaining against itself keeps every key, so it reports no change without touching the
     * iterator.
     */
    @Override
    public boolean c(final gnu.trove.b_2 other) {
        if (this == other) {
            return false;
        }
        boolean changed = false;
        for (final gnu.trove.d.p iterator_store = this.b(); iterator_store.hasNext(); ) {
            if (!other.a(iterator_store.a())) {
                iterator_store.remove();
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Retain against an array: the argument is passed to sortKeys before searchIn probes it, and a
     * negative probe result marks a key as absent. The caller's array is passed directly, so
     * whatever sortKeys does to it is visible to the caller.
     */
    @Override
    public boolean d(final char[] array) {
        boolean changed = false;
        sortKeys(array);
        // Reads the table's key and state arrays directly instead of iterating, and walks slots
        // from the last index down to 0.
        final char[] setValues = this.b.b;
        final byte[] states = this.b.q_2;
        for (int i = setValues.length; i-- > 0; ) {
            // Only slots with state 1 are tested; for a key 'x' in slot 5 that searchIn cannot
            // find, removeAt(b, 5) is called and changed becomes true.
            if (states[i] == 1 && searchIn(array, setValues[i]) < 0) {
                removeAt(this.b, i);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Non-Character elements are skipped here, unlike in a(Collection), where they make the result
     * false.
     */
    @Override
    public boolean d(final Collection<?> collection) {
        boolean changed = false;
        for (final Object element : collection) {
            if (element instanceof Character) {
                final char keyValue = unboxSecond((Character)element);
                // changed becomes true if any single removal reports success, even when others do
                // not.
                if (this.c(keyValue)) {
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Removing a set from itself clears the table outright and reports true without checking
     * whether it was already empty; this also avoids iterating the same set that c(char) removes
     * from.
     */
    @Override
    public boolean d(final gnu.trove.b_2 other) {
        if (this == other) {
            this.clear();
            return true;
        }
        boolean changed = false;
        final gnu.trove.d.p iterator_store = other.b();
        while (iterator_store.hasNext()) {
            if (this.c(iterator_store.a())) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Walks the array from its end; duplicate chars are each passed to c(char), and changed is
     * true if any call returns true.
     */
    @Override
    public boolean e(final char[] array) {
        boolean changed = false;
        for (int i = array.length; i-- > 0; ) {
            if (this.c(array[i])) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void clear() {
        clearTable(b);
    }

    /**
     * Passes the procedure to the table and returns the boolean the table reports for the
     * traversal.
     */
    @Override
    public boolean a(final gnu.trove.g.q procedure) {
        return visit(b, procedure);
    }

    /**
     * Equality needs another b_2 of the same size that contains every key in an occupied slot
     * here; the size check runs first so a strict subset or superset fails early.
     */
    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof gnu.trove.i.b_2)) {
            return false;
        }
        final gnu.trove.i.b_2 that = (gnu.trove.i.b_2)other;
        if (that.size() != this.size()) {
            return false;
        }
        // Scans raw slots rather than using the iterator, checking only slots whose state byte is
        // 1.
        for (int i = this.b.q_2.length; i-- > 0; ) {
            if (this.b.q_2[i] == 1 && !that.a(this.b.b[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds hashOf for each occupied key; addition ignores order, so two sets with the same keys in
     * different slot layouts get the same sum, and int overflow simply wraps.
     */
    @Override
    public int hashCode() {
        int hashresult = 0;
        for (int i = this.b.q_2.length; i-- > 0; ) {
            if (this.b.q_2[i] == 1) {
                // The char key is widened to int to match hashOf's int parameter.
                hashresult += hashOf(this.b.b[i]);
            }
        }
        return hashresult;
    }

    /**
     * Builds the text by letting the table visit its keys with an aT procedure that shares this
     * builder, then appends a closing piece before converting.
     */
    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder(bX$dz.y(""));
        visitKeys(this.b, new aT(this, buf));
        appendTo(buf, bX$dz.y(""));
        return builderToString(buf);
    }

    // Bootstrap for the call sites below: decodes the encoded target (kind, owner class, method name, descriptor)
    // with a key derived from the method name and binds the resolved handle.
    private static Object Zp(final MethodHandles.Lookup caller, final String methodName, final MethodType type, final String encoded) {
        // State 2 is set at the start of the try, so the loop body runs at most once; any
        // exception ends it and the method throws BootstrapMethodError.
        int state = 0;
        Exception failureCause = null;
        while (state == 0) {
            MethodHandle target;
            try {
                state = 2;
                int hiWordA = 0;
                int loWordA = 0;
                int hiWordB = 0;
                int loWordB = 0;
                final int[] keys = new int[4];
                // The key comes from the first eight chars of the method name, packed in pairs
                // into four ints with the higher-indexed char in the upper 16 bits; a shorter name
                // raises an index exception, caught below.
                final char[] seed = methodName.toCharArray();
                keys[0] = (seed[1] << 16 | seed[0]);
                keys[1] = (seed[3] << 16 | seed[2]);
                keys[2] = (seed[5] << 16 | seed[4]);
                keys[3] = (seed[7] << 16 | seed[6]);
                // The encoded text is transformed in place, one char at a time, by XOR with values
                // taken from four running words.
                final char[] chars = encoded.toCharArray();
                int charPos = 0;
                for (int charLen = chars.length; charPos < charLen; ++charPos) {
                    // At the start of each block of eight chars the four words run 48 more mixing
                    // rounds; the words are never reset, so a 10-char input runs the rounds twice,
                    // at positions 0 and 8, the second time continuing from the first run's
                    // values.
                    if (charPos % 8 == 0) {
                        for (int round = 0; round <= 47; ++round) {
                            // Each round mixes one word of a pair with shifted copies of its
                            // partner and with keys[round % 4] + round, cycling through the four
                            // keys twice every eight rounds.
                            loWordA += (hiWordA + ((hiWordA << 6) ^ (hiWordA >> 8)) + (keys[round % 4] + round));
                            hiWordA += (loWordA + ((loWordA << 6) ^ (loWordA >> 8)) + (keys[round % 4] + round));
                            loWordB += (hiWordB + ((hiWordB << 6) ^ (hiWordB >> 8)) + (keys[round % 4] + round));
                            hiWordB += (loWordB + ((loWordB << 6) ^ (loWordB >> 8)) + (keys[round % 4] + round));
                        }
                    }
                    // Positions 0 and 4 use the upper half of hiWordA, 1 and 5 the lower half of
                    // loWordA, 2 and 6 the upper half of hiWordB, 3 and 7 the lower half of
                    // loWordB; the char cast keeps exactly 16 bits.
                    switch (charPos % 8) {
                        case 0: {
                            chars[charPos] = (char)((hiWordA >> 16) ^ chars[charPos]);
                            continue;
                        }
                        case 1: {
                            chars[charPos] = (char)(loWordA ^ chars[charPos]);
                            continue;
                        }
                        case 2: {
                            chars[charPos] = (char)((hiWordB >> 16) ^ chars[charPos]);
                            continue;
                        }
                        case 3: {
                            chars[charPos] = (char)(loWordB ^ chars[charPos]);
                            continue;
                        }
                        case 4: {
                            chars[charPos] = (char)((hiWordA >> 16) ^ chars[charPos]);
                            continue;
                        }
                        case 5: {
                            chars[charPos] = (char)(loWordA ^ chars[charPos]);
                            continue;
                        }
                        case 6: {
                            chars[charPos] = (char)((hiWordB >> 16) ^ chars[charPos]);
                            continue;
                        }
                        case 7: {
                            chars[charPos] = (char)(loWordB ^ chars[charPos]);
                            continue;
                        }
                    }
                }
                // The decoded layout is: chars[0] is a kind selector, chars[1] a class-name length
                // L, the class name at positions 2 to L+1, chars[L+2] a method-name length N, the
                // name from L+3, and the descriptor from L+N+3 to the end; with L = 5 and N = 3,
                // the name occupies 8 to 10 and the descriptor starts at 11.
                final Class<?> clazz = Class.forName(new String(chars, 2, (int)chars[1]));
                MethodHandle handle;
                switch (chars[0]) {
                    // This selector value resolves a static method; any other selector resolves a
                    // virtual method on the decoded class.
                    case '\u00b8': {
                        handle = caller.findStatic(clazz, new String(chars, (int)(chars[1] + 3), (int)chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, (int)(chars[1] + chars[chars[1] + 2] + 3), chars.length - (chars[1] + chars[chars[1] + 2] + 3)), aS.class.getClassLoader()));
                        break;
                    }
                    default: {
                        // For a virtual target, MethodHandle adds the receiver as the first
                        // parameter, which lines up with the Object first parameter of most
                        // call-site types below.
                        handle = caller.findVirtual(clazz, new String(chars, (int)(chars[1] + 3), (int)chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, (int)(chars[1] + chars[chars[1] + 2] + 3), chars.length - (chars[1] + chars[chars[1] + 2] + 3)), aS.class.getClassLoader()));
                        break;
                    }
                }
                // asType adapts the found handle to the call site's declared type, so the
                // exact-type invocations in the helpers see the shape they expect.
                target = handle.asType(type);
            }
            catch (Exception e) {
                // The exception is recorded, but the thrown BootstrapMethodError below carries no
                // cause.
                failureCause = e;
                continue;
            }
            // A ConstantCallSite fixes the target, so each helper's slot needs linking only once.
            return new ConstantCallSite(target);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Slot 1 caches the bootstrap handle shared by all helpers, so it is looked up once rather
     * than once per call site.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                // The lookup asks for a static method of aS whose type matches bootstrapSignature.
                linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(aS.class, "", bootstrapSignature()), (LinkageError)null);
            }
            catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError and cached, so
                // every later call rethrows the same error instead of retrying the lookup.
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            }
            catch (LinkageError error) {
                linker = CallSiteLinker.keep(1, null, error);
            }
        }
        // get() throws the cached LinkageError if linking failed, so callers never receive a null
        // handle.
        return (MethodHandle)linker.get();
    }

    /**
     * The shape (Lookup, String, MethodType, String) returning Object matches the arguments that
     * site passes to the bootstrap handle.
     */
    private static MethodType bootstrapSignature() {
        final Class<?>[] ptypes = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
        return MethodType.methodType(Object.class, ptypes);
    }

    /**
     * Each helper has this shape: read its own slot, link on first use, then invoke the target
     * with invokeExact; the cast on the result and the argument types must match the slot's
     * MethodType exactly, or the call fails with WrongMethodTypeException.
     */
    private static char firstKey(final Object object) {
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) {
            try {
                // The call-site type is the third argument passed to site, which checks it against
                // the linked target's type.
                linker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", signature1(), ""), (LinkageError)null);
            }
            catch (LinkageError error) {
                // A linkage failure is cached in the slot just like a success, so it is rethrown
                // by get() on each later call.
                linker = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // The (char) cast makes the return type of the exact invocation char, matching
            // signature1's (Object)char.
            return (char)((CallSite)linker.get()).getTarget().invokeExact(object);
        }
        catch (Throwable error) {
            // pass rethrows the checked or unchecked throwable unchanged; the throw here only
            // tells the compiler the branch ends.
            throw CallSiteLinker.pass(error);
        }
    }

    /**
     * Shared by firstKey, unbox and unboxSecond, which all take one Object and return char.
     */
    private static MethodType signature1() {
        final Class<?>[] ptypes = { Object.class };
        return MethodType.methodType(Character.TYPE, ptypes);
    }

    /**
     * Slot 2, linked with the (Object)int shape it shares with countOf.
     */
    private static int sizeOf(final Object object) {
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", signature2(), ""), (LinkageError)null);
            }
            catch (LinkageError error) {
                linker = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (int)((CallSite)linker.get()).getTarget().invokeExact(object);
        }
        catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    /**
     * Shared by sizeOf and countOf.
     */
    private static MethodType signature2() {
        final Class<?>[] ptypes = { Object.class };
        return MethodType.methodType(Integer.TYPE, ptypes);
    }

    /**
     * Slot 3; though its signature matches sizeOf, it links through its own slot and call site.
     */
    private static int countOf(final Object object) {
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", signature2(), ""), (LinkageError)null);
            }
            catch (LinkageError error) {
                linker = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (int)((CallSite)linker.get()).getTarget().invokeExact(object);
        }
        catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    /**
     * Slot 4; contains, containsItem, containsNext and containsChar share the (Object,
     * char)boolean shape but each links separately in slots 4, 10, 11 and 12.
     */
    private static boolean contains(final Object object, final char o) {
        CallSiteLinker linker = CallSiteLinker.cells.get(4);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", signature3(), ""), (LinkageError)null);
            }
            catch (LinkageError error) {
                linker = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (boolean)((CallSite)linker.get()).getTarget().invokeExact(object, o);
        }
        catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    private static MethodType signature3() {
        final Class<?>[] ptypes = { Object.class, Character.TYPE };
        return MethodType.methodType(Boolean.TYPE, ptypes);
    }

    /**
     * Slot 5; returns the table's char array for c().
     */
    private static char[] keysArray(final Object object) {
        CallSiteLinker linker = CallSiteLinker.cells.get(5);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", signature4(), ""), (LinkageError)null);
            }
            catch (LinkageError error) {
                linker = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (char[])((CallSite)linker.get()).getTarget().invokeExact(object);
        }
        catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    private static MethodType signature4() {
        final Class<?>[] ptypes = { Object.class };
        return MethodType.methodType(char[].class, ptypes);
    }

    /**
     * Slot 6; the (char[]) cast and the char[] parameter must stay exactly as in signature5 for
     * invokeExact to accept the call.
     */
    private static char[] toArray(final Object object, final char[] array) {
        CallSiteLinker linker = CallSiteLinker.cells.get(6);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", signature5(), ""), (LinkageError)null);
            }
            catch (LinkageError error) {
                linker = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (char[])((CallSite)linker.get()).getTarget().invokeExact(object, array);
        }
        catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    private static MethodType signature5() {
        final Class<?>[] ptypes = { Object.class, char[].class };
        return MethodType.methodType(char[].class, ptypes);
    }

    /**
     * Slot 7; its double return type is fixed by signature6, so the comparison in c(char) is
     * between two doubles.
     */
    private static double sizeOfTable(final Object object) {
        CallSiteLinker linker = CallSiteLinker.cells.get(7);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", signature6(), ""), (LinkageError)null);
            }
            catch (LinkageError error) {
                linker = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return (double)((CallSite)linker.get()).getTarget().invokeExact(object);
        }
        catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    /**
     * (Object)double shape used only by sizeOfTable.
     */
    private static MethodType signature6() {
        final Class<?>[] ptypes = { Object.class };
        return MethodType.methodType(Double.TYPE, ptypes);
    }

    /**
     * Slot 8; takes the table and a char and returns double per signature7.
     */
    private static double indexOfKey(final Object object, final char o) {
        CallSiteLinker linker = CallSiteLinker.cells.get(8);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", signature7(), ""), (LinkageError)null);
            }
            catch (LinkageError error) {
                linker = CallSiteLinker.keep(8, null, error);
            }
        }
        try {
            return (double)((CallSite)linker.get()).getTarget().invokeExact(object, o);
        }
        catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    private static MethodType signature7() {
        final Class<?>[] ptypes = { Object.class, Character.TYPE };
        return MethodType.methodType(Double.TYPE, ptypes);
    }

    /**
     * Slot 9; takes the Character as Object, since signature1's parameter is Object.
     */
    private static char unbox(final Object object) {
        CallSiteLinker linker = CallSiteLinker.cells.get(9);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", signature1(), ""), (LinkageError)null);
            }
            catch (LinkageError error) {
                linker = CallSiteLinker.keep(9, null, error);
            }
        }
        try {
            return (char)((CallSite)linker.get()).getTarget().invokeExact(object);
        }
        catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    /**
     * Slot 10, used by the Collection containment check.
     */
    private static boolean containsItem(final Object object, final char o) {
        CallSiteLinker linker = CallSiteLinker.cells.get(10);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", signature3(), ""), (LinkageError)null);
            }
            catch (LinkageError error) {
                linker = CallSiteLinker.keep(10, null, error);
            }
        }
        try {
            return (boolean)((CallSite)linker.get()).getTarget().invokeExact(object, o);
        }
        catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    /**
     * Slot 11, used while walking another b_2 set's iterator.
     */
    private static boolean containsNext(final Object object, final char o) {
        CallSiteLinker linker = CallSiteLinker.cells.get(11);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", signature3(), ""), (LinkageError)null);
            }
            catch (LinkageError error) {
                linker = CallSiteLinker.keep(11, null, error);
            }
        }
        try {
            return (boolean)((CallSite)linker.get()).getTarget().invokeExact(object, o);
        }
        catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    /**
     * Slot 12, used by the char[] containment check.
     */
    private static boolean containsChar(final Object object, final char o) {
        CallSiteLinker linker = CallSiteLinker.cells.get(12);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", signature3(), ""), (LinkageError)null);
            }
            catch (LinkageError error) {
                linker = CallSiteLinker.keep(12, null, error);
            }
        }
        try {
            return (boolean)((CallSite)linker.get()).getTarget().invokeExact(object, o);
        }
        catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    /**
     * Slot 13; the only char-to-Character helper, used by the collection retain.
     */
    private static Character boxChar(final char c) {
        CallSiteLinker linker = CallSiteLinker.cells.get(13);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", signature8(), ""), (LinkageError)null);
            }
            catch (LinkageError error) {
                linker = CallSiteLinker.keep(13, null, error);
            }
        }
        try {
            return (Character)((CallSite)linker.get()).getTarget().invokeExact(c);
        }
        catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    /**
     * (char)Character shape, used only by boxChar.
     */
    private static MethodType signature8() {
        final Class<?>[] ptypes = { Character.TYPE };
        return MethodType.methodType(Character.class, ptypes);
    }

    /**
     * Slot 14; returns nothing, so the invokeExact result is discarded with a void signature.
     */
    private static void sortKeys(final char[] array) {
        CallSiteLinker linker = CallSiteLinker.cells.get(14);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", signature9(), ""), (LinkageError)null);
            }
            catch (LinkageError error) {
                linker = CallSiteLinker.keep(14, null, error);
            }
        }
        try {
            ((CallSite)linker.get()).getTarget().invokeExact(array);
        }
        catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    /**
     * (char[])void shape used only by sortKeys.
     */
    private static MethodType signature9() {
        final Class<?>[] ptypes = { char[].class };
        return MethodType.methodType(Void.TYPE, ptypes);
    }

    /**
     * Slot 15; d(char[]) treats a negative result as absence.
     */
    private static int searchIn(final char[] array, final char o) {
        CallSiteLinker linker = CallSiteLinker.cells.get(15);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(15, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", signature10(), ""), (LinkageError)null);
            }
            catch (LinkageError error) {
                linker = CallSiteLinker.keep(15, null, error);
            }
        }
        try {
            return (int)((CallSite)linker.get()).getTarget().invokeExact(array, o);
        }
        catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    private static MethodType signature10() {
        final Class<?>[] ptypes = { char[].class, Character.TYPE };
        return MethodType.methodType(Integer.TYPE, ptypes);
    }

    /**
     * Slot 16; the int argument carries the slot index chosen in d(char[]).
     */
    private static void removeAt(final Object object, final int newThreshold) {
        CallSiteLinker linker = CallSiteLinker.cells.get(16);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(16, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", signature11(), ""), (LinkageError)null);
            }
            catch (LinkageError error) {
                linker = CallSiteLinker.keep(16, null, error);
            }
        }
        try {
            ((CallSite)linker.get()).getTarget().invokeExact(object, newThreshold);
        }
        catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    /**
     * (Object, int)void shape used only by removeAt.
     */
    private static MethodType signature11() {
        final Class<?>[] ptypes = { Object.class, Integer.TYPE };
        return MethodType.methodType(Void.TYPE, ptypes);
    }

    /**
     * Slot 17; same shape as unbox but linked through its own slot, used by d(Collection).
     */
    private static char unboxSecond(final Object object) {
        CallSiteLinker linker = CallSiteLinker.cells.get(17);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(17, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", signature1(), ""), (LinkageError)null);
            }
            catch (LinkageError error) {
                linker = CallSiteLinker.keep(17, null, error);
            }
        }
        try {
            return (char)((CallSite)linker.get()).getTarget().invokeExact(object);
        }
        catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    /**
     * Slot 18, used by clear() and by d(b_2) when removing a set from itself.
     */
    private static void clearTable(final Object object) {
        CallSiteLinker linker = CallSiteLinker.cells.get(18);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(18, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", signature12(), ""), (LinkageError)null);
            }
            catch (LinkageError error) {
                linker = CallSiteLinker.keep(18, null, error);
            }
        }
        try {
            ((CallSite)linker.get()).getTarget().invokeExact(object);
        }
        catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    /**
     * (Object)void shape used only by clearTable.
     */
    private static MethodType signature12() {
        final Class<?>[] ptypes = { Object.class };
        return MethodType.methodType(Void.TYPE, ptypes);
    }

    /**
     * Slot 19; the procedure is passed as Object to match signature13.
     */
    private static boolean visit(final Object object, final Object o) {
        CallSiteLinker linker = CallSiteLinker.cells.get(19);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(19, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", signature13(), ""), (LinkageError)null);
            }
            catch (LinkageError error) {
                linker = CallSiteLinker.keep(19, null, error);
            }
        }
        try {
            return (boolean)((CallSite)linker.get()).getTarget().invokeExact(object, o);
        }
        catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    /**
     * Shared by visit and visitKeys.
     */
    private static MethodType signature13() {
        final Class<?>[] ptypes = { Object.class, Object.class };
        return MethodType.methodType(Boolean.TYPE, ptypes);
    }

    /**
     * Slot 20; takes the widened char as int and returns the int that hashCode adds to its running
     * sum.
     */
    private static int hashOf(final int a) {
        CallSiteLinker linker = CallSiteLinker.cells.get(20);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(20, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", signature14(), ""), (LinkageError)null);
            }
            catch (LinkageError error) {
                linker = CallSiteLinker.keep(20, null, error);
            }
        }
        try {
            return (int)((CallSite)linker.get()).getTarget().invokeExact(a);
        }
        catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    /**
     * (int)int shape used only by hashOf.
     */
    private static MethodType signature14() {
        final Class<?>[] ptypes = { Integer.TYPE };
        return MethodType.methodType(Integer.TYPE, ptypes);
    }

    /**
     * Slot 21; used by toString to feed keys into the aT procedure.
     */
    private static boolean visitKeys(final Object object, final Object o) {
        CallSiteLinker linker = CallSiteLinker.cells.get(21);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(21, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", signature13(), ""), (LinkageError)null);
            }
            catch (LinkageError error) {
                linker = CallSiteLinker.keep(21, null, error);
            }
        }
        try {
            return (boolean)((CallSite)linker.get()).getTarget().invokeExact(object, o);
        }
        catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    /**
     * Slot 22; both arguments are typed Object to match signature15, so the StringBuilder is
     * passed as Object.
     */
    private static StringBuilder appendTo(final Object object, final Object o) {
        CallSiteLinker linker = CallSiteLinker.cells.get(22);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(22, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", signature15(), ""), (LinkageError)null);
            }
            catch (LinkageError error) {
                linker = CallSiteLinker.keep(22, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite)linker.get()).getTarget().invokeExact(object, o);
        }
        catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    /**
     * (Object, Object)StringBuilder shape used only by appendTo.
     */
    private static MethodType signature15() {
        final Class<?>[] ptypes = { Object.class, Object.class };
        return MethodType.methodType(StringBuilder.class, ptypes);
    }

    /**
     * Slot 23, the highest index; a new call site would need the cells array to grow past 24.
     */
    private static String builderToString(final Object object) {
        CallSiteLinker linker = CallSiteLinker.cells.get(23);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(23, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", signature16(), ""), (LinkageError)null);
            }
            catch (LinkageError error) {
                linker = CallSiteLinker.keep(23, null, error);
            }
        }
        try {
            return (String)((CallSite)linker.get()).getTarget().invokeExact(object);
        }
        catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    /**
     * (Object)String shape used only by builderToString.
     */
    private static MethodType signature16() {
        final Class<?>[] ptypes = { Object.class };
        return MethodType.methodType(String.class, ptypes);
    }

    // Caches each linked call site (or its linkage failure) once per slot.
    private static final class CallSiteLinker
    {
        /**
         * One entry per slot index 0 to 23; null until that slot is first linked or fails.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells;
        /**
         * The linked CallSite, or for slot 1 the bootstrap MethodHandle; null when linking failed.
         */
        final Object value;
        /**
         * Non-null only when linking failed; get() checks it before returning value.
         */
        final LinkageError error;
        
        CallSiteLinker(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet lets only the first thread store an entry, and reading the slot back
         * afterwards returns that stored entry, so racing threads share one call site per slot.
         */
        static CallSiteLinker keep(final int index, final Object site, final LinkageError error) {
            CallSiteLinker.cells.compareAndSet(index, null, new CallSiteLinker(site, error));
            return (CallSiteLinker)CallSiteLinker.cells.get(index);
        }
        
        /**
         * A stored error is thrown every time, so a failed link stays failed rather than being
         * retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Invokes the bootstrap with the given arguments and accepts the result only if it is a
         * CallSite whose target type equals arguments[2], the requested MethodType.
         */
        static Object site(final MethodHandle bsm, final Object... arguments) {
            try {
                Object callSite = bsm.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)callSite).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable e2) {
                throw new BootstrapMethodError(e2);
            }
        }
        
        /**
         * Requires a bootstrap with at least two parameters whose first is Lookup, then passes its
         * result through an identity handle of the type in arguments[2], which checks it against
         * that type.
         */
        static Object constant(final MethodHandle bsm, final Object... arguments) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bsm.invokeWithArguments(arguments));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable e2) {
                throw new BootstrapMethodError(e2);
            }
        }
        
        /**
         * A LinkageError cause is returned as is; otherwise IncompatibleClassChangeError is the
         * default, replaced by IllegalAccessError, NoSuchMethodError or NoSuchFieldError for the
         * matching exception types.
         */
        static LinkageError failure(final ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the original cause when there is one, else the reflective
            // exception itself.
            error.initCause((e.getCause() == null) ? e : e.getCause());
            return error;
        }
        
        // Rethrows any throwable without declaring it as checked.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable e) throws T {
            // The declared RuntimeException return type lets callers write throw pass(e), though
            // the method always throws and never returns.
            throw (T) e;
        }
        
        static {
            // 24 slots cover indexes 0 to 23: slot 1 for the bootstrap handle and the others for
            // one call site each.
            cells = new AtomicReferenceArray<CallSiteLinker>(24);
        }
    }
}
