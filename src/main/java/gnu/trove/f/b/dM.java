/*
 * Presents the char keys of a backing dF as a b_2 collection: lookups, counts and copies go
 * through linked call sites, removals act on the dF's slot arrays, and four of the methods throw
 * UnsupportedOperationException. Removal by value scans the key array v in step with the state
 * array q_2 and hands a matching slot index back to the dF, while the bulk retain and remove
 * methods build on the iterator from b() or on c(char). Each private site$ helper binds one call
 * on first use by running the bootstrap PI, found through handle$0, and stores the outcome in its
 * own slot of Linkage$.cells so later calls reuse it. PI turns its token into an owner class, a
 * method name and a descriptor with a keyed XOR stream, then returns a constant call site for that
 * method. Link failures are stored in the slot and rethrown on each later use.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.dJ;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class dM implements gnu.trove.b_2 {
    /**
     * The backing dF; every method reads through it at call time, reading v and q_2 directly and
     * passing it as the target of the linked calls, so the view keeps no state of its own.
     */
    final dF b;

    protected dM(dF map) {
        this.b = map;
    }

    @Override
    public gnu.trove.d.p b() {
        // The dF is given as both constructor arguments of the dJ iterator; the retain methods
        // below rely on this iterator's remove to drop entries while they walk.
        return new dJ(this.b, this.b);
    }

    @Override
    public char a() {
        return dM.site$0(this.b);
    }

    @Override
    public int size() {
        return dM.site$1(this.b);
    }

    @Override
    public boolean isEmpty() {
        // Emptiness is derived from the int returned by slot 3's call being exactly zero; any
        // other value, negative included, counts as non-empty.
        return 0 == dM.site$2(this.b);
    }

    @Override
    public boolean a(char val) {
        return dM.site$3(this.b, val);
    }

    @Override
    public char[] c() {
        return dM.site$4(this.b);
    }

    @Override
    public char[] a(char[] dest) {
        // dest is passed through as given; callers must use the returned array, since the linked
        // target decides whether dest itself is filled.
        return dM.site$5(this.b, dest);
    }

    @Override
    public boolean b(char entry) {
        // Like b(Collection), b(b_2) and c(char[]) below, this always throws, so the view never
        // gains entries through these methods.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(char val) {
        // The two arrays are indexed together; the key at v[i] is only considered when q_2[i] is
        // neither 0 nor 2.
        char[] keys = this.b.v;
        byte[] states = this.b.q_2;
        int i = keys.length;
        // Scans from the last slot down to 0; with a zero-length array the body never runs and
        // false is returned.
        while (i-- > 0) {
            // Slots in state 0 or 2 are skipped even when v[i] equals val; example: v = {'a','b'},
            // q_2 = {2,1}, val = 'a' skips slot 1 on the key compare, skips slot 0 on its state,
            // and returns false.
            if (states[i] == 0 || states[i] == 2 || val != keys[i]) continue;
            // Only the first match from the top is handed to slot 7's call and the method returns
            // at once, so at most one slot is affected per call.
            dM.site$6(this.b, i);
            return true;
        }
        return false;
    }

    @Override
    public boolean a(Collection<?> collection) {
        // Returns false at the first element that is not a Character (null included, as instanceof
        // fails on null) or is not contained; an empty collection yields true.
        for (Object element : collection) {
            char ch;
            if (!(element instanceof Character)) {
                return false;
            }
            // Unboxing goes through slot 8 and the membership test through slot 9, the same test
            // a(char) uses but linked separately.
            if (dM.site$8(this.b, ch = dM.site$7((Character)element))) continue;
            return false;
        }
        return true;
    }

    @Override
    public boolean a(gnu.trove.b_2 collection) {
        // Walks the other collection's own iterator and tests each char against this view; stops
        // at the first miss and returns true when the other is empty.
        gnu.trove.d.p iter = collection.b();
        while (iter.hasNext()) {
            if (dM.site$9(this.b, iter.a())) continue;
            return false;
        }
        return true;
    }

    @Override
    public boolean b(char[] array) {
        // Duplicates in array are tested each time they occur; an empty array gives true.
        for (char value : array) {
            if (dM.site$10(this.b, value)) continue;
            return false;
        }
        return true;
    }

    @Override
    public boolean b(Collection<? extends Character> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b(gnu.trove.b_2 collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(char[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(Collection<?> collection) {
        boolean modified = false;
        // Walks this view's own iterator and removes each key whose boxed form is not in
        // collection; since contains takes objects, a collection holding no Character values
        // removes every entry.
        gnu.trove.d.p iter = this.b();
        while (iter.hasNext()) {
            if (collection.contains(dM.site$11(iter.a()))) continue;
            // modified records that at least one key was dropped through the iterator.
            iter.remove();
            modified = true;
        }
        return modified;
    }

    @Override
    public boolean c(gnu.trove.b_2 collection) {
        // Retaining against itself keeps every entry, so it returns false without walking.
        if (this == collection) {
            return false;
        }
        boolean modified = false;
        gnu.trove.d.p iter = this.b();
        while (iter.hasNext()) {
            // A key stays when collection.a(char) reports it; otherwise it is removed through the
            // iterator.
            if (collection.a(iter.a())) continue;
            iter.remove();
            modified = true;
        }
        return modified;
    }

    @Override
    public boolean d(char[] array) {
        boolean changed = false;
        // array is handed to slot 13's call before any lookups, and the same array object is then
        // probed for each key through slot 14; a null array fails before anything is removed.
        dM.site$12(array);
        char[] set = this.b.v;
        byte[] states = this.b.q_2;
        int i = set.length;
        while (i-- > 0) {
            // Unlike c(char), only state 1 counts here; a slot is dropped when slot 14's probe
            // returns a negative number for its key, e.g. a probe result of -1 for v[i] sends i to
            // slot 15's call and sets changed.
            if (states[i] != 1 || dM.site$13(array, set[i]) >= 0) continue;
            // Removal goes by slot index straight to the dF instead of through c(char), which
            // would rescan the whole array per key.
            dM.site$14(this.b, i);
            changed = true;
        }
        return changed;
    }

    @Override
    public boolean d(Collection<?> collection) {
        boolean modified = false;
        for (Object element : collection) {
            char c;
            // Non-Character elements are skipped silently, unlike a(Collection) which returns
            // false on them; a duplicate Character only counts once because its second c(char)
            // finds nothing and returns false.
            if (!(element instanceof Character) || !this.c(c = dM.site$15((Character)element))) continue;
            modified = true;
        }
        return modified;
    }

    @Override
    public boolean d(gnu.trove.b_2 collection) {
        // Removing the view from itself clears it and reports true even when it was already empty,
        // instead of walking this view's iterator while c(char) removes from the same dF.
        if (this == collection) {
            this.clear();
            return true;
        }
        boolean changed = false;
        gnu.trove.d.p iter = collection.b();
        while (iter.hasNext()) {
            // changed becomes true as soon as any single removal succeeds.
            if (!this.c(iter.a())) continue;
            changed = true;
        }
        return changed;
    }

    @Override
    public boolean e(char[] array) {
        boolean changed = false;
        // Walks array from the end; duplicates are harmless because c(char) returns false once the
        // key is gone, and an empty array gives false.
        int i = array.length;
        while (i-- > 0) {
            if (!this.c(array[i])) continue;
            changed = true;
        }
        return changed;
    }

    @Override
    public void clear() {
        // Delegates to slot 17 with the dF as its only argument.
        dM.site$16(this.b);
    }

    @Override
    public boolean a(gnu.trove.g.q visitor) {
        // Passes visitor through slot 18 and returns its boolean unchanged.
        return dM.site$17(this.b, visitor);
    }

    @Override
    public String toString() {
        // Prefix and suffix come from bX$dz.y; a dN built from this view and buf is handed with
        // the dF to slot 19, whose boolean result is ignored, so the text is whatever dN appends
        // between the two pieces.
        StringBuilder buf = new StringBuilder(bX$dz.y(""));
        dM.site$18(this.b, new dN(this, buf));
        dM.site$19(buf, bX$dz.y(""));
        return dM.site$20(buf);
    }

    // Decodes the token with the key and links the call site to the method it names.
    private static Object PI(MethodHandles.Lookup lookup, String key, MethodType type, String token) {
        // handle is set only after the found handle is adapted; exception keeps the failure but is
        // never rethrown, so callers see a BootstrapMethodError with no cause.
        MethodHandle handle = null;
        Exception exception = null;
        MethodHandle methodHandle = null;
        int n = 0;
        // n becomes 2 on the first pass, so the body runs exactly once; after a caught exception,
        // continue re-tests n and leaves the loop for the throw at the end.
        while (n == 0) {
            try {
                n = 2;
                // n2 to n5 are the four running mix words; they start at zero on each call and
                // carry over from one 8-char block to the next.
                int n2 = 0;
                int n3 = 0;
                int n4 = 0;
                int n5 = 0;
                int[] nArray = new int[4];
                char[] cArray = key.toCharArray();
                // Packs key chars two per int with the odd-indexed char in the high 16 bits; key
                // chars 0x0001 and 0x0002 at indexes 0 and 1 give nArray[0] = 0x00020001. A key
                // shorter than eight chars throws an index exception, which ends in
                // BootstrapMethodError.
                nArray[0] = (cArray[1] << 16) + cArray[0];
                nArray[1] = (cArray[3] << 16) + cArray[2];
                nArray[2] = (cArray[5] << 16) + cArray[4];
                nArray[3] = (cArray[7] << 16) + cArray[6];
                char[] cArray2 = token.toCharArray();
                int n6 = cArray2.length;
                int n7 = 0;
                while (true) {
                    if (n7 >= n6) break;
                    // At positions 0, 8, 16 and so on, the four words are remixed through 48
                    // rounds, each adding key word i % 4 plus the round number i, which yields the
                    // mask words for the next eight chars.
                    if (n7 % 8 == 0) {
                        for (int i = 0; i <= 47; ++i) {
                            n3 += n2 + ((n2 << 6 ^ n2 >> 8) + (nArray[i % 4] + i));
                            n2 += n3 + ((n3 << 6 ^ n3 >> 8) + (nArray[i % 4] + i));
                            n5 += n4 + ((n4 << 6 ^ n4 >> 8) + (nArray[i % 4] + i));
                            n4 += n5 + ((n5 << 6 ^ n5 >> 8) + (nArray[i % 4] + i));
                        }
                    }
                    // Positions 0 and 4 use the high half of n2, 1 and 5 the low 16 bits of n3, 2
                    // and 6 the high half of n4, 3 and 7 the low 16 bits of n5; the (char) cast
                    // keeps only the low 16 bits of each XOR.
                    switch (n7 % 8) {
                        case 0: {
                            int n8 = n7;
                            cArray2[n8] = (char)(cArray2[n8] ^ n2 >> 16);
                            break;
                        }
                        case 1: {
                            int n9 = n7;
                            cArray2[n9] = (char)(cArray2[n9] ^ n3);
                            break;
                        }
                        case 2: {
                            int n10 = n7;
                            cArray2[n10] = (char)(cArray2[n10] ^ n4 >> 16);
                            break;
                        }
                        case 3: {
                            int n11 = n7;
                            cArray2[n11] = (char)(cArray2[n11] ^ n5);
                            break;
                        }
                        case 4: {
                            int n12 = n7;
                            cArray2[n12] = (char)(cArray2[n12] ^ n2 >> 16);
                            break;
                        }
                        case 5: {
                            int n13 = n7;
                            cArray2[n13] = (char)(cArray2[n13] ^ n3);
                            break;
                        }
                        case 6: {
                            int n14 = n7;
                            cArray2[n14] = (char)(cArray2[n14] ^ n4 >> 16);
                            break;
                        }
                        case 7: {
                            int n15 = n7;
                            cArray2[n15] = (char)(cArray2[n15] ^ n5);
                            break;
                        }
                    }
                    ++n7;
                }
                // Decoded layout: char 0 is the kind, char 1 the owner name length L, the owner
                // name at 2..L+1, char L+2 the method name length M, the name at L+3, and the
                // descriptor from L+M+3 to the end; with L = 5 and M = 3 the name spans 8..10 and
                // the descriptor starts at 11.
                Class<?> owner = Class.forName(new String(cArray2, 2, cArray2[1]));
                switch (cArray2[0]) {
                    case '\u00b8': {
                        // The descriptor's types are resolved with dM's class loader, so they must
                        // be visible from there.
                        methodHandle = lookup.findStatic(owner, new String(cArray2, cArray2[1] + 3, cArray2[cArray2[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(cArray2, cArray2[1] + cArray2[cArray2[1] + 2] + 3,
                                cArray2.length - (cArray2[1] + cArray2[cArray2[1] + 2] + 3)), dM.class.getClassLoader()));
                        break;
                    }
                    default: {
                        methodHandle = lookup.findVirtual(owner, new String(cArray2, cArray2[1] + 3, cArray2[cArray2[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(cArray2, cArray2[1] + cArray2[cArray2[1] + 2] + 3,
                                cArray2.length - (cArray2[1] + cArray2[cArray2[1] + 2] + 3)), dM.class.getClassLoader()));
                        break;
                    }
                }
                // asType adapts the handle to the type the call site asked for, such as an Object
                // receiver; an impossible adaptation throws and is caught like any other failure.
                handle = methodHandle.asType(type);
            }
            catch (Exception exception2) {
                exception = exception2;
                continue;
            }
            // A ConstantCallSite never changes target, so each slot stays bound to one method once
            // linked.
            return new ConstantCallSite(handle);
        }
        Exception exception3 = exception;
        throw new BootstrapMethodError();
    }

    /**
     * Every site$ helper repeats this pattern with its own slot of Linkage$.cells: link on first
     * use, then invoke exactly.
     */
    private static char site$0(Object target) {
        // Threads racing on an empty slot may each build a site, but keep stores only the first
        // and every caller then uses that one.
        Linkage$ linkageCell = Linkage$.cells.get(0);
        if (linkageCell == null) {
            try {
                // Runs the bootstrap from handle$0 with this class's lookup, the type$1 shape and
                // a token; that shape must equal the invokeExact call type below or the site is
                // rejected.
                linkageCell = Linkage$.keep(0, Linkage$.site(dM.handle$0(), MethodHandles.lookup(), "", dM.type$1(), ""), null);
            }
            catch (LinkageError linkageError) {
                // A link failure is stored in the slot too, so later calls rethrow the same error
                // without relinking.
                linkageCell = Linkage$.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the call's static type, (Object)char, to equal the site's type
            // exactly, which is why target is typed Object and the result is cast to char.
            char result = (char)((CallSite) linkageCell.get()).getTarget().invokeExact(target);
            return result;
        }
        catch (Throwable throwable) {
            // pass rethrows the throwable unchanged, checked ones included; the throw keyword here
            // only satisfies the compiler.
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle shared by every site helper: a static method of dM looked
     * up with type$0, the same four-parameter shape as PI.
     */
    private static MethodHandle handle$0() {
        Linkage$ linkageCell = Linkage$.cells.get(1);
        if (linkageCell == null) {
            try {
                linkageCell = Linkage$.keep(1, MethodHandles.lookup().findStatic(dM.class, "", dM.type$0()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective lookup failures are turned into a LinkageError by failure so the slot
                // can hold them.
                linkageCell = Linkage$.keep(1, null, Linkage$.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkageCell = Linkage$.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkageCell.get();
    }

    /**
     * (Lookup, String, MethodType, String) returning Object, matching the bootstrap's parameters.
     */
    private static MethodType type$0() {
        Class<?>[] parameterTypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Object to char; reused by site$0, site$7 and site$15.
     */
    private static MethodType type$1() {
        Class<?>[] parameterTypes = new Class<?>[]{Object.class};
        return MethodType.methodType(Character.TYPE, parameterTypes);
    }

    /**
     * Slot 2, Object to int through type$2; size() returns its result as is.
     */
    private static int site$1(Object target) {
        Linkage$ linkageCell = Linkage$.cells.get(2);
        if (linkageCell == null) {
            try {
                linkageCell = Linkage$.keep(2, Linkage$.site(dM.handle$0(), MethodHandles.lookup(), "", dM.type$2(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = Linkage$.keep(2, null, linkageError);
            }
        }
        try {
            int result = (int)((CallSite) linkageCell.get()).getTarget().invokeExact(target);
            return result;
        }
        catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Object to int, shared by site$1 and site$2.
     */
    private static MethodType type$2() {
        Class<?>[] parameterTypes = new Class<?>[]{Object.class};
        return MethodType.methodType(Integer.TYPE, parameterTypes);
    }

    /**
     * Slot 3 has the same type as slot 2 but is linked and cached on its own.
     */
    private static int site$2(Object target) {
        Linkage$ linkageCell = Linkage$.cells.get(3);
        if (linkageCell == null) {
            try {
                linkageCell = Linkage$.keep(3, Linkage$.site(dM.handle$0(), MethodHandles.lookup(), "", dM.type$2(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = Linkage$.keep(3, null, linkageError);
            }
        }
        try {
            int result = (int)((CallSite) linkageCell.get()).getTarget().invokeExact(target);
            return result;
        }
        catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Slot 4, (Object, char) to boolean.
     */
    private static boolean site$3(Object target, char value) {
        Linkage$ linkageCell = Linkage$.cells.get(4);
        if (linkageCell == null) {
            try {
                linkageCell = Linkage$.keep(4, Linkage$.site(dM.handle$0(), MethodHandles.lookup(), "", dM.type$3(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = Linkage$.keep(4, null, linkageError);
            }
        }
        try {
            boolean result = (boolean)((CallSite) linkageCell.get()).getTarget().invokeExact(target, value);
            return result;
        }
        catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Shared by site$3, site$8, site$9 and site$10, each with its own slot.
     */
    private static MethodType type$3() {
        Class<?>[] parameterTypes = new Class<?>[]{Object.class, Character.TYPE};
        return MethodType.methodType(Boolean.TYPE, parameterTypes);
    }

    /**
     * Slot 5, Object to char[].
     */
    private static char[] site$4(Object target) {
        Linkage$ linkageCell = Linkage$.cells.get(5);
        if (linkageCell == null) {
            try {
                linkageCell = Linkage$.keep(5, Linkage$.site(dM.handle$0(), MethodHandles.lookup(), "", dM.type$4(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = Linkage$.keep(5, null, linkageError);
            }
        }
        try {
            char[] result = (char[])((CallSite) linkageCell.get()).getTarget().invokeExact(target);
            return result;
        }
        catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodType type$4() {
        Class<?>[] parameterTypes = new Class<?>[]{Object.class};
        return MethodType.methodType(char[].class, parameterTypes);
    }

    /**
     * Slot 6, (Object, char[]) to char[].
     */
    private static char[] site$5(Object target, char[] destination) {
        Linkage$ linkageCell = Linkage$.cells.get(6);
        if (linkageCell == null) {
            try {
                linkageCell = Linkage$.keep(6, Linkage$.site(dM.handle$0(), MethodHandles.lookup(), "", dM.type$5(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = Linkage$.keep(6, null, linkageError);
            }
        }
        try {
            char[] result = (char[])((CallSite) linkageCell.get()).getTarget().invokeExact(target, destination);
            return result;
        }
        catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodType type$5() {
        Class<?>[] parameterTypes = new Class<?>[]{Object.class, char[].class};
        return MethodType.methodType(char[].class, parameterTypes);
    }

    /**
     * Slot 7, (Object, int) to void; with no result, the invokeExact call type must end in void.
     */
    private static void site$6(Object target, int index) {
        Linkage$ linkageCell = Linkage$.cells.get(7);
        if (linkageCell == null) {
            try {
                linkageCell = Linkage$.keep(7, Linkage$.site(dM.handle$0(), MethodHandles.lookup(), "", dM.type$6(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = Linkage$.keep(7, null, linkageError);
            }
        }
        try {
            ((CallSite) linkageCell.get()).getTarget().invokeExact(target, index);
        }
        catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Shared by site$6 and site$14.
     */
    private static MethodType type$6() {
        Class<?>[] parameterTypes = new Class<?>[]{Object.class, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * Slot 8, reusing type$1.
     */
    private static char site$7(Object target) {
        Linkage$ linkageCell = Linkage$.cells.get(8);
        if (linkageCell == null) {
            try {
                linkageCell = Linkage$.keep(8, Linkage$.site(dM.handle$0(), MethodHandles.lookup(), "", dM.type$1(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = Linkage$.keep(8, null, linkageError);
            }
        }
        try {
            char result = (char)((CallSite) linkageCell.get()).getTarget().invokeExact(target);
            return result;
        }
        catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Slot 9.
     */
    private static boolean site$8(Object target, char value) {
        Linkage$ linkageCell = Linkage$.cells.get(9);
        if (linkageCell == null) {
            try {
                linkageCell = Linkage$.keep(9, Linkage$.site(dM.handle$0(), MethodHandles.lookup(), "", dM.type$3(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = Linkage$.keep(9, null, linkageError);
            }
        }
        try {
            boolean result = (boolean)((CallSite) linkageCell.get()).getTarget().invokeExact(target, value);
            return result;
        }
        catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Slot 10, used by a(b_2) for each char from the other collection's iterator.
     */
    private static boolean site$9(Object target, char value) {
        Linkage$ linkageCell = Linkage$.cells.get(10);
        if (linkageCell == null) {
            try {
                linkageCell = Linkage$.keep(10, Linkage$.site(dM.handle$0(), MethodHandles.lookup(), "", dM.type$3(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = Linkage$.keep(10, null, linkageError);
            }
        }
        try {
            boolean result = (boolean)((CallSite) linkageCell.get()).getTarget().invokeExact(target, value);
            return result;
        }
        catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Slot 11, used by b(char[]).
     */
    private static boolean site$10(Object target, char value) {
        Linkage$ linkageCell = Linkage$.cells.get(11);
        if (linkageCell == null) {
            try {
                linkageCell = Linkage$.keep(11, Linkage$.site(dM.handle$0(), MethodHandles.lookup(), "", dM.type$3(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = Linkage$.keep(11, null, linkageError);
            }
        }
        try {
            boolean result = (boolean)((CallSite) linkageCell.get()).getTarget().invokeExact(target, value);
            return result;
        }
        catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Slot 12, char to Character; it takes no target object, so the linked method receives the
     * value alone.
     */
    private static Character site$11(char value) {
        Linkage$ linkageCell = Linkage$.cells.get(12);
        if (linkageCell == null) {
            try {
                linkageCell = Linkage$.keep(12, Linkage$.site(dM.handle$0(), MethodHandles.lookup(), "", dM.type$7(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = Linkage$.keep(12, null, linkageError);
            }
        }
        try {
            Character result = (Character)((CallSite) linkageCell.get()).getTarget().invokeExact(value);
            return result;
        }
        catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodType type$7() {
        Class<?>[] parameterTypes = new Class<?>[]{Character.TYPE};
        return MethodType.methodType(Character.class, parameterTypes);
    }

    /**
     * Slot 13, char[] to void.
     */
    private static void site$12(char[] array) {
        Linkage$ linkageCell = Linkage$.cells.get(13);
        if (linkageCell == null) {
            try {
                linkageCell = Linkage$.keep(13, Linkage$.site(dM.handle$0(), MethodHandles.lookup(), "", dM.type$8(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = Linkage$.keep(13, null, linkageError);
            }
        }
        try {
            ((CallSite) linkageCell.get()).getTarget().invokeExact(array);
        }
        catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodType type$8() {
        Class<?>[] parameterTypes = new Class<?>[]{char[].class};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * Slot 14, (char[], char) to int; d(char[]) treats a negative result as absent.
     */
    private static int site$13(char[] array, char key) {
        Linkage$ linkageCell = Linkage$.cells.get(14);
        if (linkageCell == null) {
            try {
                linkageCell = Linkage$.keep(14, Linkage$.site(dM.handle$0(), MethodHandles.lookup(), "", dM.type$9(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = Linkage$.keep(14, null, linkageError);
            }
        }
        try {
            int result = (int)((CallSite) linkageCell.get()).getTarget().invokeExact(array, key);
            return result;
        }
        catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodType type$9() {
        Class<?>[] parameterTypes = new Class<?>[]{char[].class, Character.TYPE};
        return MethodType.methodType(Integer.TYPE, parameterTypes);
    }

    /**
     * Slot 15, same type as slot 7.
     */
    private static void site$14(Object target, int index) {
        Linkage$ linkageCell = Linkage$.cells.get(15);
        if (linkageCell == null) {
            try {
                linkageCell = Linkage$.keep(15, Linkage$.site(dM.handle$0(), MethodHandles.lookup(), "", dM.type$6(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = Linkage$.keep(15, null, linkageError);
            }
        }
        try {
            ((CallSite) linkageCell.get()).getTarget().invokeExact(target, index);
        }
        catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Slot 16, reusing type$1 for d(Collection).
     */
    private static char site$15(Object target) {
        Linkage$ linkageCell = Linkage$.cells.get(16);
        if (linkageCell == null) {
            try {
                linkageCell = Linkage$.keep(16, Linkage$.site(dM.handle$0(), MethodHandles.lookup(), "", dM.type$1(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = Linkage$.keep(16, null, linkageError);
            }
        }
        try {
            char result = (char)((CallSite) linkageCell.get()).getTarget().invokeExact(target);
            return result;
        }
        catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Slot 17, Object to void through type$10.
     */
    private static void site$16(Object target) {
        Linkage$ linkageCell = Linkage$.cells.get(17);
        if (linkageCell == null) {
            try {
                linkageCell = Linkage$.keep(17, Linkage$.site(dM.handle$0(), MethodHandles.lookup(), "", dM.type$10(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = Linkage$.keep(17, null, linkageError);
            }
        }
        try {
            ((CallSite) linkageCell.get()).getTarget().invokeExact(target);
        }
        catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodType type$10() {
        Class<?>[] parameterTypes = new Class<?>[]{Object.class};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * Slot 18, (Object, Object) to boolean; the visitor is passed as Object so the call type
     * matches type$11.
     */
    private static boolean site$17(Object target, Object procedure) {
        Linkage$ linkageCell = Linkage$.cells.get(18);
        if (linkageCell == null) {
            try {
                linkageCell = Linkage$.keep(18, Linkage$.site(dM.handle$0(), MethodHandles.lookup(), "", dM.type$11(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = Linkage$.keep(18, null, linkageError);
            }
        }
        try {
            boolean result = (boolean)((CallSite) linkageCell.get()).getTarget().invokeExact(target, procedure);
            return result;
        }
        catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodType type$11() {
        Class<?>[] parameterTypes = new Class<?>[]{Object.class, Object.class};
        return MethodType.methodType(Boolean.TYPE, parameterTypes);
    }

    /**
     * Slot 19, same type as slot 18 but linked separately for toString.
     */
    private static boolean site$18(Object target, Object procedure) {
        Linkage$ linkageCell = Linkage$.cells.get(19);
        if (linkageCell == null) {
            try {
                linkageCell = Linkage$.keep(19, Linkage$.site(dM.handle$0(), MethodHandles.lookup(), "", dM.type$11(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = Linkage$.keep(19, null, linkageError);
            }
        }
        try {
            boolean result = (boolean)((CallSite) linkageCell.get()).getTarget().invokeExact(target, procedure);
            return result;
        }
        catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Slot 20; toString ignores the returned builder and keeps using buf.
     */
    private static StringBuilder site$19(Object target, Object value) {
        Linkage$ linkageCell = Linkage$.cells.get(20);
        if (linkageCell == null) {
            try {
                linkageCell = Linkage$.keep(20, Linkage$.site(dM.handle$0(), MethodHandles.lookup(), "", dM.type$12(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = Linkage$.keep(20, null, linkageError);
            }
        }
        try {
            StringBuilder result = (StringBuilder)((CallSite) linkageCell.get()).getTarget().invokeExact(target, value);
            return result;
        }
        catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodType type$12() {
        Class<?>[] parameterTypes = new Class<?>[]{Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameterTypes);
    }

    /**
     * Slot 21, the highest index in cells.
     */
    private static String site$20(Object target) {
        Linkage$ linkageCell = Linkage$.cells.get(21);
        if (linkageCell == null) {
            try {
                linkageCell = Linkage$.keep(21, Linkage$.site(dM.handle$0(), MethodHandles.lookup(), "", dM.type$13(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = Linkage$.keep(21, null, linkageError);
            }
        }
        try {
            String result = (String)((CallSite) linkageCell.get()).getTarget().invokeExact(target);
            return result;
        }
        catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodType type$13() {
        Class<?>[] parameterTypes = new Class<?>[]{Object.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * A slot cell holding either a linked value or the LinkageError raised while linking it.
     */
    private static final class Linkage$ {
        /**
         * 22 slots: 0 and 2 through 21 for the site helpers, 1 for the bootstrap handle; an index
         * of 22 or more would throw.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(22);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int slot, Object value, LinkageError error) {
            // compareAndSet only fills an empty slot, so the first cell stored wins and the
            // re-read returns it even when this caller's own cell was discarded.
            Linkage$.cells.compareAndSet(slot, null, new Linkage$(value, error));
            return Linkage$.cells.get(slot);
        }

        Object get() {
            // A stored error is thrown again on every get; no relinking is attempted.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args are (lookup, name, type, token), so args[2] is the MethodType the caller needs; the
         * site is rejected unless its target has exactly that type.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error error) {
                // Errors pass through unwrapped so a LinkageError reaches the caller's catch and
                // is stored.
                throw error;
            }
            catch (Throwable throwable) {
                // Other throwables become BootstrapMethodError, itself a LinkageError, so the
                // caller's catch stores them too.
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                // Requires a bootstrap taking at least two parameters with a Lookup first; the
                // result is then passed through identity for args[2], a Class, which casts or
                // converts it to that type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = bootstrap.invokeWithArguments(args);
                result = MethodHandles.identity((Class<?>)args[2]).invoke(result);
                return result;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A LinkageError cause is returned as is; otherwise the default
            // IncompatibleClassChangeError is replaced by IllegalAccessError, NoSuchMethodError or
            // NoSuchFieldError according to the exception's class.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The new error's cause is the original's cause when present, else the exception
            // itself, so the reflective detail stays in the chain.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * The unchecked cast to T lets a checked Throwable escape a method that declares none; it
         * never returns, and the RuntimeException return type only lets callers write throw
         * pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
