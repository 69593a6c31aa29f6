/*
 * Exposes the occupied slots of a wrapped `ge` instance as an int collection implementing
 * `gnu.trove.i.e`. It reads the slot array `b` and state array `q_2` in place, and a slot counts
 * only when its state byte is 1. Most operations go to private static call sites, each linked once
 * on first use through the bootstrap method yg, which decodes an owner class, member name and
 * descriptor and binds a ConstantCallSite. Every link result, failures included, is cached per
 * index in Linkage$.cells, so later calls reuse the same target or rethrow the same error. Four of
 * the element methods throw UnsupportedOperationException outright, and removals run through the
 * iterator from b(), through c(int), or through site$13.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.gi;
import gnu.trove.g_2;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Holds no state besides the wrapped instance, so any removal made through this view changes that
 * instance directly.
 */
public class gh implements gnu.trove.i.e {
    /**
     * Wrapped instance whose arrays b (slot values) and q_2 (slot state bytes) are read in place
     * by d(int[]), equals, hashCode and toString; both arrays are indexed with the same i, so q_2
     * must be at least as long as the range scanned in b.
     */
    final ge b;

    /**
     * Package-private; keeps the reference only and copies nothing.
     */
    gh(ge delegate2) {
        this.b = delegate2;
    }

    @Override // gnu.trove.i.e
    public int a() {
        // Reads field v of the wrapped instance directly, with no call site involved.
        return this.b.v;
    }

    @Override // gnu.trove.i.e
    public int size() {
        // The count comes from the call site in cell 0; equals compares these counts before it
        // checks any element.
        return site$0(this.b);
    }

    @Override // gnu.trove.i.e
    public boolean isEmpty() {
        // Uses its own call site in cell 2, with the same int(Object) shape as size(); a result of
        // 0 means empty.
        return site$1(this.b) == 0;
    }

    @Override // gnu.trove.i.e
    public boolean a(int element) {
        // The element goes in unboxed, so the call shape matches type$2 exactly as invokeExact
        // requires.
        return site$2(this.b, element);
    }

    @Override // gnu.trove.i.e
    public gnu.trove.d.Q b() {
        // Each call builds a new iterator over this view and the wrapped instance; the removal
        // loops below rely on its remove() to delete elements while they iterate.
        return new gi(this, this.b);
    }

    @Override // gnu.trove.i.e
    public int[] c() {
        // The call site already returns int[], so the cast only restates that type for the
        // compiler.
        return (int[]) site$3(this.b);
    }

    @Override // gnu.trove.i.e
    public int[] a(int[] dest) {
        return (int[]) site$4(this.b, dest);
    }

    @Override // gnu.trove.i.e
    public boolean b(int entry) {
        // Always throws, whatever the argument.
        throw new UnsupportedOperationException();
    }

    @Override // gnu.trove.i.e
    public boolean c(int entry) {
        // Reports true only when the call site returns a non-null object, so the outcome rests on
        // that return and not on a boolean.
        return null != site$5(this.b, entry);
    }

    @Override // gnu.trove.i.e
    public boolean a(Collection<?> collection) {
        // Elements are cast to Integer without a check, so a non-Integer element throws
        // ClassCastException; an empty collection returns true.
        for (Object element : collection) {
            if (!site$6(this.b, site$7((Integer) element))) {
                return false;
            }
        }
        return true;
    }

    @Override // gnu.trove.i.e
    public boolean a(g_2 collection) {
        // Testing a view against itself returns true at once, without iterating.
        if (collection == this) {
            return true;
        }
        // Stops at the first element the call site rejects; e.g. for elements 3, 7, 9 with 7
        // absent, 9 is never checked.
        gnu.trove.d.Q iter = collection.b();
        while (iter.hasNext()) {
            if (!site$8(this.b, iter.a())) {
                return false;
            }
        }
        return true;
    }

    @Override // gnu.trove.i.e
    public boolean b(int[] array) {
        // An empty array gives true; the scan stops at the first element for which site$9 returns
        // false.
        for (int element : array) {
            if (!site$9(this.b, element)) {
                return false;
            }
        }
        return true;
    }

    @Override // gnu.trove.i.e
    public boolean b(Collection<? extends Integer> collection) {
        // Always throws; the argument is never read.
        throw new UnsupportedOperationException();
    }

    @Override // gnu.trove.i.e
    public boolean b(g_2 collection) {
        throw new UnsupportedOperationException();
    }

    @Override // gnu.trove.i.e
    public boolean c(int[] array) {
        throw new UnsupportedOperationException();
    }

    @Override // gnu.trove.i.e
    public boolean c(Collection<?> collection) {
        // Walks this view's own elements and removes each one the collection does not contain,
        // using iter.remove() while the iteration runs; if the view is empty, the collection is
        // never touched.
        gnu.trove.d.Q iter = b();
        boolean changed = false;
        while (iter.hasNext()) {
            // Each int is boxed by site$10 so that contains() can match it against Integer
            // elements.
            if (!collection.contains(site$10(iter.a()))) {
                iter.remove();
                changed = true;
            }
        }
        return changed;
    }

    @Override // gnu.trove.i.e
    public boolean c(g_2 collection) {
        // Keeping only what this view already holds changes nothing, so it returns false without
        // iterating.
        if (this == collection) {
            return false;
        }
        gnu.trove.d.Q iter = b();
        boolean changed = false;
        while (iter.hasNext()) {
            // Membership in the other collection is tested with its a(int).
            if (!collection.a(iter.a())) {
                iter.remove();
                changed = true;
            }
        }
        return changed;
    }

    @Override // gnu.trove.i.e
    public boolean d(int[] array) {
        boolean changed = false;
        // site$11 receives the caller's array itself, before any slot is examined.
        site$11(array);
        // Local references taken once; the loop bound comes from keys.length, while states is
        // indexed with the same i.
        int[] keys = this.b.b;
        byte[] states = this.b.q_2;
        int i = keys.length;
        // Walks slots from the last index down to 0; only slots with state 1 are tested.
        while (i-- > 0) {
            // A negative result from site$12 for the slot's value sends the slot index, not the
            // value, to site$13.
            if (states[i] == 1 && site$12(array, keys[i]) < 0) {
                site$13(this.b, i);
                changed = true;
            }
        }
        return changed;
    }

    @Override // gnu.trove.i.e
    public boolean d(Collection<?> collection) {
        boolean changed = false;
        for (Object element : collection) {
            // Unlike a(Collection), non-Integer elements are skipped rather than cast; changed
            // becomes true if any c(int) call reports a removal.
            if ((element instanceof Integer) && c(site$14((Integer) element))) {
                changed = true;
            }
        }
        return changed;
    }

    @Override // gnu.trove.i.e
    public boolean d(g_2 collection) {
        // Removing a view from itself clears it and returns true, even when it was already empty.
        if (collection == this) {
            clear();
            return true;
        }
        // Iterates the other collection and passes each element to c(int).
        gnu.trove.d.Q iter = collection.b();
        boolean changed = false;
        while (iter.hasNext()) {
            if (c(iter.a())) {
                changed = true;
            }
        }
        return changed;
    }

    @Override // gnu.trove.i.e
    public boolean e(int[] array) {
        boolean changed = false;
        // Goes from the last array element to the first; changed stays true once any c(int) call
        // returns true.
        int i = array.length;
        while (i-- > 0) {
            if (c(array[i])) {
                changed = true;
            }
        }
        return changed;
    }

    @Override // gnu.trove.i.e
    public void clear() {
        // Delegates to the call site in cell 16; the view itself has nothing to reset.
        site$15(this.b);
    }

    @Override // gnu.trove.i.e
    public boolean a(gnu.trove.g.R procedure) {
        // The procedure is passed as a plain Object to match type$11, and the call site's boolean
        // is returned unchanged.
        return site$16(this.b, procedure);
    }

    @Override // java.lang.Object
    public boolean equals(Object other) {
        // Any implementation of gnu.trove.i.e can compare equal, not only this class.
        if (!(other instanceof gnu.trove.i.e)) {
            return false;
        }
        gnu.trove.i.e that = (gnu.trove.i.e) other;
        // Sizes must match first, then every occupied slot's value must be found through
        // that.a(int); e.g. {1,2} against {1,3}: both sizes are 2, then 2 is not found, so the
        // result is false.
        if (that.size() != size()) {
            return false;
        }
        int i = this.b.q_2.length;
        while (i-- > 0) {
            if (this.b.q_2[i] == 1 && !that.a(this.b.b[i])) {
                return false;
            }
        }
        return true;
    }

    @Override // java.lang.Object
    public int hashCode() {
        int hash = 0;
        // Sums site$17 over the occupied slots; addition does not depend on order, so e.g. values
        // hashing to 5 and 7 give 12 in either slot layout, and int overflow wraps silently.
        int i = this.b.q_2.length;
        while (i-- > 0) {
            if (this.b.q_2[i] == 1) {
                hash += site$17(this.b.b[i]);
            }
        }
        return hash;
    }

    @Override // java.lang.Object
    public String toString() {
        // The builder's starting text and the separator both come from bX$dz.y.
        StringBuilder buf = new StringBuilder(bX$dz.y(""));
        int i = this.b.q_2.length;
        boolean first = true;
        // Slots are visited from the highest index down, so elements print in reverse slot order.
        while (i-- > 0) {
            if (this.b.q_2[i] == 1) {
                // first suppresses the separator only before the first printed element; e.g. three
                // occupied slots print element, separator, element, separator, element.
                if (!first) {
                    site$18(buf, bX$dz.y(""));
                } else {
                    first = false;
                }
                site$19(buf, this.b.b[i]);
            }
        }
        return site$20(buf);
    }

    // Bootstrap for the call sites below: decodes the owner class, member name and descriptor from the stage data.
    private static Object yg(MethodHandles.Lookup caller, String name, MethodType type, String stageData) {
        // state starts at 0 and is set to 2 at the top of the try, so the body runs once: success
        // returns, and any exception reaches the loop test, which now fails and leads to
        // BootstrapMethodError.
        int state = 0;
        while (state == 0) {
            MethodHandle target;
            try {
                state = 2;
                int mixA = 0;
                int mixB = 0;
                int mixC = 0;
                int mixD = 0;
                // The four key words pack the first eight chars of the call-site name in pairs,
                // with the higher char in the top 16 bits; e.g. chars 97 and 98 at positions 0 and
                // 1 give key[0] = 98 << 16 | 97 = 6422625. A name shorter than eight chars throws
                // ArrayIndexOutOfBoundsException, which ends in BootstrapMethodError.
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                key[0] = (nameChars[1] << 16) | nameChars[0];
                key[1] = (nameChars[3] << 16) | nameChars[2];
                key[2] = (nameChars[5] << 16) | nameChars[4];
                key[3] = (nameChars[7] << 16) | nameChars[6];
                // toCharArray returns a fresh array, so decoding in place leaves stageData itself
                // unchanged.
                char[] data = stageData.toCharArray();
                int length = data.length;
                for (int pos = 0; pos < length; pos++) {
                    // the keystream is refreshed every eight characters
                    if (pos % 8 == 0) {
                        // Each refresh runs 48 rounds that fold the key into four running int
                        // values. They are never reset, so every block of eight chars depends on
                        // all earlier blocks, and int overflow during mixing wraps.
                        for (int round = 0; round <= 47; round++) {
                            mixB += mixA + ((mixA << 6) ^ (mixA >> 8)) + (key[round % 4] + round);
                            mixA += mixB + ((mixB << 6) ^ (mixB >> 8)) + (key[round % 4] + round);
                            mixD += mixC + ((mixC << 6) ^ (mixC >> 8)) + (key[round % 4] + round);
                            mixC += mixD + ((mixD << 6) ^ (mixD >> 8)) + (key[round % 4] + round);
                        }
                    }
                    // Positions 0 and 4 of each block XOR with the upper half of mixA, 1 and 5
                    // with mixB, 2 and 6 with the upper half of mixC, and 3 and 7 with mixD; the
                    // char cast keeps only the low 16 bits. pos is never negative, so default is
                    // unreachable.
                    switch (pos % 8) {
                        case 0:
                            data[pos] = (char) (data[pos] ^ (mixA >> 16));
                            break;
                        case 1:
                            data[pos] = (char) (data[pos] ^ mixB);
                            break;
                        case 2:
                            data[pos] = (char) (data[pos] ^ (mixC >> 16));
                            break;
                        case 3:
                            data[pos] = (char) (data[pos] ^ mixD);
                            break;
                        case 4:
                            data[pos] = (char) (data[pos] ^ (mixA >> 16));
                            break;
                        case 5:
                            data[pos] = (char) (data[pos] ^ mixB);
                            break;
                        case 6:
                            data[pos] = (char) (data[pos] ^ (mixC >> 16));
                            break;
                        case 7:
                            data[pos] = (char) (data[pos] ^ mixD);
                            break;
                        default:
                            break;
                    }
                }
                // In the decoded layout, data[1] is the owner class name length and the name
                // starts at index 2; e.g. data[1] = 5 puts it at indices 2 to 6.
                Class<?> owner = Class.forName(new String(data, 2, data[1]));
                // data[0] picks the lookup: 184 means findStatic, anything else findVirtual. The
                // member name length sits at data[data[1] + 2], the name starts at data[1] + 3,
                // and the descriptor runs to the end; e.g. an owner length of 5 and a name length
                // of 3 put the name at 8 to 10 and the descriptor from 11 on, with length
                // data.length - 11. The descriptor is parsed with this class's loader.
                MethodHandle resolved = data[0] == 184
                        ? caller.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - ((data[1] + data[data[1] + 2]) + 3)), gh.class.getClassLoader()))
                        : caller.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - ((data[1] + data[data[1] + 2]) + 3)), gh.class.getClassLoader()));
                // asType adapts the resolved handle to the call site's type, such as the Object
                // parameters the site$ helpers pass; an incompatible type throws here and so ends
                // in BootstrapMethodError.
                target = resolved.asType(type);
            } catch (Exception e) {
                // state is already set, so a failure ends the loop
                continue;
            }
            // A ConstantCallSite never changes its target, so the site cached in Linkage$.cells
            // stays valid for as long as the class is loaded.
            return new ConstantCallSite(target);
        }
        throw new BootstrapMethodError();
    }

    private static int site$0(Object arg0) {
        // Each site$ helper has this shape: read its own cell, link once through Linkage$.site
        // with the bootstrap handle and the exact type, and store either the call site or the
        // LinkageError with keep. A failed link is cached too, so later calls rethrow it instead
        // of retrying. Here the cell is 0 and the type is int(Object).
        Linkage$ callSiteLinkage = Linkage$.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error2) {
                callSiteLinkage = Linkage$.keep(0, null, error2);
            }
        }
        try {
            // invokeExact needs the call shape to equal the target type exactly, which is why the
            // int cast and the Object argument mirror type$1; any throwable from the target is
            // rethrown unchanged through pass.
            return (int) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodHandle handle$0() {
        // Cell 1 caches the bootstrap handle that every site$ helper shares; a reflective failure
        // is turned into the matching LinkageError by failure() and cached in the same way.
        Linkage$ callSiteLinkage = Linkage$.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                // type$0 is (Lookup, String, MethodType, String) returning Object, the same
                // signature yg declares.
                callSiteLinkage = Linkage$.keep(1, MethodHandles.lookup().findStatic(gh.class, "", type$0()), null);
            } catch (ReflectiveOperationException linkageError) {
                callSiteLinkage = Linkage$.keep(1, null, Linkage$.failure(linkageError));
            } catch (LinkageError error) {
                callSiteLinkage = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) callSiteLinkage.get();
    }

    private static MethodType type$0() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }

    private static MethodType type$1() {
        return MethodType.methodType(Integer.TYPE, new Class[]{Object.class});
    }

    private static int site$1(Object arg0) {
        // Uses its own cell even though its shape matches size(), so the two sites link and fail
        // independently.
        Linkage$ callSiteLinkage = Linkage$.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error) {
                callSiteLinkage = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static boolean site$2(Object arg0, int arg1) {
        Linkage$ callSiteLinkage = Linkage$.cells.get(3);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                callSiteLinkage = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$2() {
        return MethodType.methodType(Boolean.TYPE, new Class[]{Object.class, Integer.TYPE});
    }

    private static int[] site$3(Object arg0) {
        Linkage$ callSiteLinkage = Linkage$.cells.get(4);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (LinkageError error) {
                callSiteLinkage = Linkage$.keep(4, null, error);
            }
        }
        try {
            return (int[]) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$3() {
        return MethodType.methodType((Class<?>) int[].class, new Class[]{Object.class});
    }

    private static int[] site$4(Object arg0, int[] arg1) {
        Linkage$ callSiteLinkage = Linkage$.cells.get(5);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (LinkageError error) {
                callSiteLinkage = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (int[]) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$4() {
        return MethodType.methodType(int[].class, new Class[]{Object.class, int[].class});
    }

    private static Object site$5(Object arg0, int arg1) {
        Linkage$ callSiteLinkage = Linkage$.cells.get(6);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
            } catch (LinkageError error) {
                callSiteLinkage = Linkage$.keep(6, null, error);
            }
        }
        try {
            // The result may be any Object; c(int) only tests it against null.
            return (Object) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$5() {
        return MethodType.methodType((Class<?>) Object.class, new Class[]{Object.class, Integer.TYPE});
    }

    private static boolean site$6(Object arg0, int arg1) {
        Linkage$ callSiteLinkage = Linkage$.cells.get(7);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                callSiteLinkage = Linkage$.keep(7, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static int site$7(Object arg0) {
        Linkage$ callSiteLinkage = Linkage$.cells.get(8);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error) {
                callSiteLinkage = Linkage$.keep(8, null, error);
            }
        }
        try {
            return (int) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static boolean site$8(Object arg0, int arg1) {
        Linkage$ callSiteLinkage = Linkage$.cells.get(9);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                callSiteLinkage = Linkage$.keep(9, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static boolean site$9(Object arg0, int arg1) {
        Linkage$ callSiteLinkage = Linkage$.cells.get(10);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError error) {
                callSiteLinkage = Linkage$.keep(10, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static Integer site$10(int arg0) {
        // Returns a boxed Integer per type$6, which is the form contains() in c(Collection)
        // compares against.
        Linkage$ callSiteLinkage = Linkage$.cells.get(11);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""), null);
            } catch (LinkageError error) {
                callSiteLinkage = Linkage$.keep(11, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$6() {
        return MethodType.methodType((Class<?>) Integer.class, new Class[]{Integer.TYPE});
    }

    private static void site$11(int[] arg0) {
        Linkage$ callSiteLinkage = Linkage$.cells.get(12);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
            } catch (LinkageError error) {
                callSiteLinkage = Linkage$.keep(12, null, error);
            }
        }
        // The target returns void, so it is invoked as a bare statement; using or casting a result
        // would not match the exact type.
        try {
            ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$7() {
        return MethodType.methodType(Void.TYPE, new Class[]{int[].class});
    }

    private static int site$12(int[] arg0, int arg1) {
        Linkage$ callSiteLinkage = Linkage$.cells.get(13);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$8(), ""), null);
            } catch (LinkageError error) {
                callSiteLinkage = Linkage$.keep(13, null, error);
            }
        }
        try {
            return (int) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$8() {
        return MethodType.methodType(Integer.TYPE, new Class[]{int[].class, Integer.TYPE});
    }

    private static void site$13(Object arg0, int arg1) {
        Linkage$ callSiteLinkage = Linkage$.cells.get(14);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$9(), ""), null);
            } catch (LinkageError error) {
                callSiteLinkage = Linkage$.keep(14, null, error);
            }
        }
        try {
            ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$9() {
        return MethodType.methodType(Void.TYPE, new Class[]{Object.class, Integer.TYPE});
    }

    private static int site$14(Object arg0) {
        Linkage$ callSiteLinkage = Linkage$.cells.get(15);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = Linkage$.keep(15, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError error) {
                callSiteLinkage = Linkage$.keep(15, null, error);
            }
        }
        try {
            return (int) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static void site$15(Object arg0) {
        Linkage$ callSiteLinkage = Linkage$.cells.get(16);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = Linkage$.keep(16, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$10(), ""), null);
            } catch (LinkageError error) {
                callSiteLinkage = Linkage$.keep(16, null, error);
            }
        }
        try {
            ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$10() {
        return MethodType.methodType(Void.TYPE, new Class[]{Object.class});
    }

    private static boolean site$16(Object arg0, Object arg1) {
        Linkage$ callSiteLinkage = Linkage$.cells.get(17);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = Linkage$.keep(17, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$11(), ""), null);
            } catch (LinkageError error) {
                callSiteLinkage = Linkage$.keep(17, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$11() {
        return MethodType.methodType(Boolean.TYPE, new Class[]{Object.class, Object.class});
    }

    private static int site$17(int arg0) {
        Linkage$ callSiteLinkage = Linkage$.cells.get(18);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = Linkage$.keep(18, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$12(), ""), null);
            } catch (LinkageError error) {
                callSiteLinkage = Linkage$.keep(18, null, error);
            }
        }
        try {
            // The int result is summed directly by hashCode.
            return (int) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$12() {
        return MethodType.methodType(Integer.TYPE, new Class[]{Integer.TYPE});
    }

    private static StringBuilder site$18(Object arg0, Object arg1) {
        Linkage$ callSiteLinkage = Linkage$.cells.get(19);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = Linkage$.keep(19, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$13(), ""), null);
            } catch (LinkageError error) {
                callSiteLinkage = Linkage$.keep(19, null, error);
            }
        }
        try {
            // Builder and separator both pass as Object to match type$13; toString ignores the
            // returned builder.
            return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$13() {
        return MethodType.methodType((Class<?>) StringBuilder.class, new Class[]{Object.class, Object.class});
    }

    private static StringBuilder site$19(Object arg0, int arg1) {
        Linkage$ callSiteLinkage = Linkage$.cells.get(20);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = Linkage$.keep(20, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$14(), ""), null);
            } catch (LinkageError error) {
                callSiteLinkage = Linkage$.keep(20, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$14() {
        return MethodType.methodType((Class<?>) StringBuilder.class, new Class[]{Object.class, Integer.TYPE});
    }

    private static String site$20(Object arg0) {
        Linkage$ callSiteLinkage = Linkage$.cells.get(21);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = Linkage$.keep(21, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$15(), ""), null);
            } catch (LinkageError error) {
                callSiteLinkage = Linkage$.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$15() {
        return MethodType.methodType((Class<?>) String.class, new Class[]{Object.class});
    }

    private static final class Linkage$ {
        /**
         * There are 22 cells: index 1 holds the bootstrap handle, and 0 plus 2 to 21 serve the
         * twenty-one site$ helpers. The atomic array lets threads race to link a site without
         * locking.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(22);
        /**
         * Every keep call in this class passes either a value with a null error or a null value
         * with an error.
         */
        final Object value;
        final LinkageError error;

        Linkage$(Object v, LinkageError e) {
            this.value = v;
            this.error = e;
        }

        static Linkage$ keep(int n, Object v, LinkageError e) {
            // compareAndSet installs only while the cell is still null, so when two threads link
            // the same site the first result stored wins, and both get it from the re-read.
            cells.compareAndSet(n, null, new Linkage$(v, e));
            return cells.get(n);
        }

        Object get() {
            // A cached failure is rethrown on every access, so a site that failed once never
            // retries.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args are (lookup, name, type, data), so args[2] is the requested MethodType. The
         * bootstrap must return a CallSite whose target has exactly that type, or a
         * ClassCastException or WrongMethodTypeException is raised and wrapped.
         */
        static Object site(MethodHandle methodHandle, Object... args) {
            try {
                Object object = methodHandle.invokeWithArguments(args);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) object).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object constant(MethodHandle methodHandle, Object... args) {
            try {
                // Requires a handle that takes at least two arguments with Lookup first, then
                // passes the bootstrap result through an identity handle for the class in args[2],
                // converting it to that type.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(methodHandle.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A cause that is already a LinkageError is returned as it is. Otherwise the exception
            // type picks the error: IllegalAccessException gives IllegalAccessError,
            // NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException gives
            // NoSuchFieldError, and anything else gives IncompatibleClassChangeError.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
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
            // The new error's cause is the original cause when there is one, or else the exception
            // itself, so the chain is kept.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            // The cast to T is erased, so any throwable, checked or not, leaves unchanged; the
            // RuntimeException return type only lets callers write throw pass(th), and the method
            // never actually returns.
            throw (T) th;
        }
    }
}
