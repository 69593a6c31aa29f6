/*
 * Presents the int slots of a backing hash as a set view that supports queries and removals.
 * Lookups, bulk checks and removals either scan the hash's int array b.b and byte array b.q_2
 * directly, reading both at the same index, or forward to the hash through method-handle call
 * sites. Each site$ helper links its call site on first use through the bootstrap fE and keeps the
 * result, or the linkage error, in the shared Linkage$ cell array. b(int), b(Collection), b(g_2)
 * and c(int[]) always throw UnsupportedOperationException.
 */
package gnu.trove.f.b;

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
 * Set view over the int entries of the backing hash. Adding is unsupported.
 */
public class fq implements e {
    /**
     * The hash the view reads and edits; the view holds no copy, so any change made through the
     * view lands in this object, and changes made to it show up in the view.
     */
    final fl b;

    /**
     * Shares the given hash by reference; null is not checked here and would only fail on the
     * first call that touches b.
     */
    protected fq(fl hash) {
        this.b = hash;
    }

    /** {@inheritDoc} */
    @Override
    public Q b() {
        // Returns a new fo over the hash, which receives the same reference in both arguments;
        // c(Collection) and c(g_2) depend on its remove() to drop the entry the iterator last
        // returned.
        return new fo(b, b);
    }

    /** {@inheritDoc} */
    @Override
    public int a() {
        // Forwards to the hash through call-site slot 0; a(), size() and isEmpty() each use their
        // own slot, so each can be linked to a different target even though all three share the
        // type from type$1.
        return site$0(b);
    }

    /** {@inheritDoc} */
    @Override
    public int size() {
        return site$1(b);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEmpty() {
        // True only when the int from the slot-3 call site is exactly 0; a negative value would
        // count as non-empty.
        return 0 == site$2(b);
    }

    /** {@inheritDoc} */
    @Override
    public boolean a(int entry2) {
        // Membership test forwarded to the hash; equals on another view reaches this method
        // through that.a.
        return site$3(b, entry2);
    }

    /** {@inheritDoc} */
    @Override
    public int[] c() {
        return site$4(b);
    }

    /** {@inheritDoc} */
    @Override
    public int[] a(int[] target) {
        return site$5(b, target);
    }

    /** Unsupported on a view. */
    @Override
    public boolean b(int e) {
        throw new UnsupportedOperationException();
    }

    /** {@inheritDoc} */
    @Override
    public boolean c(int entry) {
        // Reports a change when the char that the hash yields for the entry differs from the char
        // it yields with no argument; the three d/e bulk methods call this once per element and
        // treat true as a change.
        return site$6(b) != site$7(b, entry);
    }

    /** {@inheritDoc} */
    @Override
    public boolean a(Collection<?> collection) {
        // Stops at the first element that is not an Integer or is not found, so an empty
        // collection yields true; null elements fail the instanceof test and also yield false.
        for (Object x : collection) {
            if (x instanceof Integer) {
                int v = site$8((Integer) x);
                if (! site$9(b, v)) {
                    return false;
                }
            }
            else {
                // querying primitive map with non-primitive
                return false;
            }
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean a(g_2 collection) {
        // Walks the other collection with its own iterator and stops at the first missing value;
        // an empty source yields true.
        for (Q iter = collection.b(); iter.hasNext();) {
            if (! site$10(b, iter.a())) {
                return false;
            }
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean b(int[] array) {
        // Same early exit as the other bulk checks; an empty array yields true, and a null array
        // throws NullPointerException when the loop starts.
        for (int v : array) {
            if (! site$11(b, v)) {
                return false;
            }
        }
        return true;
    }

    /** Unsupported. */
    @Override
    public boolean b(Collection<? extends Integer> collection) {
        throw new UnsupportedOperationException();
    }

    /** Unsupported. */
    @Override
    public boolean b(g_2 collection) {
        throw new UnsupportedOperationException();
    }

    /** Unsupported. */
    @Override
    public boolean c(int[] array) {
        throw new UnsupportedOperationException();
    }

    // Modification Operations

    /** {@inheritDoc} */
    @Override
    public boolean c(Collection<?> collection) {
        boolean modified = false;

        // Boxes each live value through site$12 before calling contains, because a plain int would
        // not match the Integer objects the collection holds; removal goes through the iterator so
        // the walk is not disturbed.
        for (Q iter = b(); iter.hasNext();) {
            if (! collection.contains(site$12(iter.a()))) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    /** {@inheritDoc} */
    @Override
    public boolean c(g_2 collection) {
        // Keeping everything of itself changes nothing, so the scan is skipped.
        if (this == collection) {
            return false;
        }

        boolean changed = false;
        Q it = b();

        while (it.hasNext()) {
            // collection.a is asked for each value in this view; a value missing from the other
            // collection is removed through the iterator.
            if (! collection.a(it.a())) {
                it.remove();
                changed = true;
            }
        }

        return changed;
    }

    /** {@inheritDoc} */
    @Override
    public boolean d(int[] array) {
        boolean modified = false;

        // Runs once on the caller's array before the scan, so every site$14 lookup in the loop
        // sees its effect on that array.
        site$13(array);

        // Reads the hash's arrays in place instead of going through an iterator; this relies on
        // b.b and b.q_2 having the same length, since one index is used for both.
        int[] table = b.b;
        byte[] states = b.q_2;

        // state 1 marks an occupied slot
        for (int i = table.length; i-- > 0; ) {
            // A negative result from site$14 marks a live value that should go; for example, if
            // slots 2 and 5 are live and only slot 5's value gives a negative result, only slot 5
            // is passed to site$15.
            if (states[i] == 1 && site$14(array, table[i]) < 0) {
                // Acts on the slot index, not the value, so the hash can clear that slot directly;
                // the backward loop never revisits an index it has already passed.
                site$15(b, i);
                modified = true;
            }
        }

        return modified;
    }

    /** {@inheritDoc} */
    @Override
    public boolean d(Collection<?> collection) {
        boolean modified = false;

        for (Object x : collection) {
            // Elements that are not Integer, including null, are skipped silently, not rejected.
            if (! (x instanceof Integer)) {
                continue;
            }
            int value = site$16((Integer) x);
            // Keeps going after a hit so that every element is offered; the result is true if any
            // single call reported a change.
            if (c(value)) {
                modified = true;
            }
        }

        return modified;
    }

    /** {@inheritDoc} */
    @Override
    public boolean d(g_2 collection) {
        // Removing all of itself empties the view; this returns true even when the view was
        // already empty.
        if (this == collection) {
            clear();
            return true;
        }

        boolean changed = false;
        // Asks the other collection for its own iterator and passes each of its values to c(int).
        for (Q it = collection.b(); it.hasNext();) {
            if (c(it.a())) {
                changed = true;
            }
        }
        return changed;
    }

    /** {@inheritDoc} */
    @Override
    public boolean e(int[] array) {
        boolean changed = false;

        // Walks the array from the last index to the first; duplicates are offered again, and the
        // later call simply reports whatever c(int) returns for it.
        for (int i = array.length; i-- > 0; ) {
            if (c(array[i])) {
                changed = true;
            }
        }

        return changed;
    }

    /** {@inheritDoc} */
    @Override
    public void clear() {
        // Clearing the view clears the backing hash itself, through call-site slot 18.
        site$17(b);
    }

    @Override
    public boolean a(R p) {
        // Hands the predicate p to the hash through slot 19 and returns the hash's boolean result
        // unchanged.
        return site$18(b, p);
    }

    @Override
    public boolean equals(Object object) {
        // Only another e can be equal; null fails the instanceof test and yields false.
        if (! (object instanceof e)) {
            return false;
        }
        e that = (e) object;
        // Checks sizes first so that a larger other set cannot pass the one-way membership scan
        // below.
        if (that.size() != this.size()) {
            return false;
        }

        // With equal sizes, finding every live value of this view in that is enough; for example,
        // {1,2} against {1,3} fails when 2 is looked up.
        for (int i = b.q_2.length; i-- > 0; ) {
            if (b.q_2[i] == 1 && ! that.a(b.b[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hashcode = 0;
        // Sums the per-value results of the live slots in whatever order they lie, so two sets
        // holding the same values get the same code; int overflow just wraps.
        for (int i = b.q_2.length; i-- > 0; ) {
            if (b.q_2[i] == 1) {
                hashcode += site$19(b.b[i]);
            }
        }
        return hashcode;
    }

    @Override
    public String toString() {
        // The builder starts with the text bX$dz.y returns; site$20 then hands the hash an fr
        // callback that holds this view and the builder, before closing text is appended and the
        // string is returned.
        StringBuilder builder = new StringBuilder(bX$dz.y(""));
        site$20(b, new fr(this, builder));
        site$21(builder, bX$dz.y(""));
        return site$22(builder);
    }

    /**
     * Bootstrap for the call sites: it derives a four-int key from the first eight chars of
     * literal, unmasks y with it, reads a class, a member name and a descriptor out of the result,
     * and returns a ConstantCallSite whose target is adapted to redirect.
     */
    private static Object fE(MethodHandles.Lookup caller, String literal, MethodType redirect, String y) {
        Object result = null;
        Exception error = null;
        int i = 0;
        // i is set to 2 at the start of the try, so the loop runs at most once; any exception ends
        // it and falls through to the BootstrapMethodError below.
        while (i == 0) {
            try {
                i = 2;
                // v1..v4 are the running state of the mask generator; they start at zero on every
                // call, so the same literal and y always give the same output.
                int v1 = 0, v2 = 0, v3 = 0, v4 = 0;
                int[] q = new int[4];
                char[] k = literal.toCharArray();
                // Packs two chars into each int, with the higher-index char in the upper 16 bits;
                // for example, chars 0x0001 and 0x0002 at indexes 0 and 1 give 0x00020001. A
                // literal shorter than eight chars throws here and ends in BootstrapMethodError.
                q[0] = k[1] << 16 | k[0];
                q[1] = k[3] << 16 | k[2];
                q[2] = k[5] << 16 | k[4];
                q[3] = k[7] << 16 | k[6];
                k = y.toCharArray();
                for (int i1 = 0, l = k.length; i1 < l; i1++) {
                    // Every eight chars of y, the four state words are stirred for 48 rounds using
                    // q[i2 % 4] + i2, so each block of eight chars gets a fresh mask.
                    if (i1 % 8 == 0) {
                        for (int i2 = 0; i2 <= 47; i2++) {
                            v2 += v1 + (v1 << 6 ^ v1 >> 8) + (q[i2 % 4] + i2);
                            v1 += v2 + (v2 << 6 ^ v2 >> 8) + (q[i2 % 4] + i2);
                            v4 += v3 + (v3 << 6 ^ v3 >> 8) + (q[i2 % 4] + i2);
                            v3 += v4 + (v4 << 6 ^ v4 >> 8) + (q[i2 % 4] + i2);
                        }
                    }
                    // Within a block, positions 0-3 and 4-7 use the same four state words,
                    // alternating between the upper 16 bits of v1 and v3 and the lower 16 bits of
                    // v2 and v4.
                    switch (i1 % 8) {
                        case 0 : k[i1] ^= (char) (v1 >> 16);
                                 break;

                        case 1 : k[i1] ^= (char) (v2);
                                 break;

                        case 2 : k[i1] ^= (char) (v3 >> 16);
                                 break;

                        case 3 : k[i1] ^= (char) (v4);
                                 break;

                        case 4 : k[i1] ^= (char) (v1 >> 16);
                                 break;

                        case 5 : k[i1] ^= (char) (v2);
                                 break;

                        case 6 : k[i1] ^= (char) (v3 >> 16);
                                 break;

                        case 7 : k[i1] ^= (char) (v4);
                    }
                }
                // Layout of the unmasked chars: k[1] is the class name's length and the name
                // starts at index 2; k[k[1]+2] is the member name's length and the name starts at
                // k[1]+3; the descriptor fills the rest. For example, with k[1]=5 and k[7]=3, the
                // class name is k[2..6], the member name k[8..10], and the descriptor starts at
                // 11.
                Class<?> type = Class.forName(new String(k, 2, k[1]));
                // the first char holds the invoke opcode; 0xb8 is invokestatic
                MethodHandle handle = k[0] == '\u00b8' ?
                    caller.findStatic(type, new String(k, k[1] + 3, k[k[1] + 2]),
                    MethodType.fromMethodDescriptorString(new String(k, k[1] + k[k[1] + 2] + 3,
                        k.length - (k[1] + k[k[1] + 2] + 3)), fq.class.getClassLoader())
                ) :
                caller.findVirtual(type, new String(k, k[1] + 3, k[k[1] + 2]),
                    MethodType.fromMethodDescriptorString(new String(k, k[1] + k[k[1] + 2] + 3,
                        k.length - (k[1] + k[k[1] + 2] + 3)), fq.class.getClassLoader())
                );
                // Adapts the found handle to the call site's exact type; Linkage$.site later
                // checks that the target type equals this same MethodType.
                result = handle.asType(redirect);
            }
            catch (Exception e) {
                error = e;
                continue;
            }
            return new ConstantCallSite((MethodHandle) result);
        }
        // Reached only after a failed attempt; the caught exception is not attached to the error
        // thrown here.
        throw new BootstrapMethodError();
    }

    /**
     * Each site$ helper follows one pattern: read its own cell, link on first use by running the
     * bootstrap from handle$0 through Linkage$.site, store the call site or the LinkageError with
     * keep, then invoke the target with invokeExact.
     */
    private static int site$0(Object caller) {
        Linkage$ entry = Linkage$.cells.get(0);
        if (entry == null) {
            try {
                // If two threads link at the same time, keep lets only the first stored entry
                // survive, and both threads use that entry.
                entry = Linkage$.keep(0, (CallSite)
                    Linkage$.site((MethodHandle) handle$0(), MethodHandles.lookup(), "", type$1(), "")
                , null);
            }
            catch (LinkageError e) {
                // Remembers the failure so that get() throws the same error on every later call
                // instead of linking again.
                entry = Linkage$.keep(0, null, e);
            }
        }
        // get() throws the stored error if linking failed; otherwise the target is read from the
        // call site on every call.
        MethodHandle mh = ((CallSite) entry.get()).getTarget();
        try {
            // invokeExact needs the exact static types, so the cast to int and the Object
            // parameter must match type$1 precisely or the call throws WrongMethodTypeException.
            return (int) mh.invokeExact(caller);
        } catch (Throwable th) {
            // Rethrows whatever the target threw, checked or not, without wrapping it.
            throw Linkage$.pass(th);
        }
    }

    /**
     * Finds and caches, in cell 1, the static bootstrap on fq with the four-argument shape from
     * type$0, which is the same parameter list fE takes; every call site uses this one handle.
     */
    private static MethodHandle handle$0() {
        Linkage$ entry = Linkage$.cells.get(1);
        if (entry == null) {
            try {
                entry = Linkage$.keep(1, (MethodHandle)
                    MethodHandles.lookup().findStatic(fq.class, "", type$0()),
                    null);
            }
            catch (ReflectiveOperationException f) {
                // Reflective failures are turned into the matching LinkageError subclass first, so
                // that get() has a single error type to throw.
                entry = Linkage$.keep(1, null, Linkage$.failure(f));
            }
            catch (LinkageError e) {
                entry = Linkage$.keep(1, null, e);
            }
        }
        return (MethodHandle) entry.get();
    }

    /**
     * The bootstrap's type: (Lookup, String, MethodType, String) returning Object.
     */
    private static MethodType type$0() {
        Class<?>[] parms = new Class<?>[4];
        parms[0] = MethodHandles.Lookup.class;
        parms[1] = String.class;
        parms[2] = MethodType.class;
        parms[3] = String.class;
        return MethodType.methodType((Class<?>) Object.class, parms);
    }

    /**
     * (Object)int, used by the slots for a(), size(), isEmpty(), site$8 and site$16.
     */
    private static MethodType type$1() {
        Class<?>[] parms = new Class<?>[1];
        parms[0] = Object.class;
        return MethodType.methodType((Class<?>) int.class, parms);
    }

    /**
     * Same pattern as site$0 with cell 2; it shares type$1 but has its own target.
     */
    private static int site$1(Object caller) {
        Linkage$ entry = Linkage$.cells.get(2);
        if (entry == null) {
            try {
                entry = Linkage$.keep(2, (CallSite)
                    Linkage$.site((MethodHandle) handle$0(), MethodHandles.lookup(), "", type$1(), "")
                , null);
            }
            catch (LinkageError e) {
                entry = Linkage$.keep(2, null, e);
            }
        }
        MethodHandle mh = ((CallSite) entry.get()).getTarget();
        try {
            return (int) mh.invokeExact(caller);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    /**
     * Cell 3; its result is compared with zero by isEmpty().
     */
    private static int site$2(Object caller) {
        Linkage$ entry = Linkage$.cells.get(3);
        if (entry == null) {
            try {
                entry = Linkage$.keep(3, (CallSite)
                    Linkage$.site((MethodHandle) handle$0(), MethodHandles.lookup(), "", type$1(), "")
                , null);
            }
            catch (LinkageError e) {
                entry = Linkage$.keep(3, null, e);
            }
        }
        MethodHandle mh = ((CallSite) entry.get()).getTarget();
        try {
            return (int) mh.invokeExact(caller);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    /**
     * Cell 4, shape (Object,int)boolean from type$2, which slots 10-12 share too.
     */
    private static boolean site$3(Object caller, int arg) {
        Linkage$ entry = Linkage$.cells.get(4);
        if (entry == null) {
            try {
                entry = Linkage$.keep(4, (CallSite)
                    Linkage$.site((MethodHandle) handle$0(), MethodHandles.lookup(), "", type$2(), "")
                , null);
            }
            catch (LinkageError e) {
                entry = Linkage$.keep(4, null, e);
            }
        }
        MethodHandle mh = ((CallSite) entry.get()).getTarget();
        try {
            return (boolean) mh.invokeExact(caller, arg);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$2() {
        Class<?>[] parms = new Class<?>[2];
        parms[0] = Object.class;
        parms[1] = int.class;
        return MethodType.methodType((Class<?>) boolean.class, parms);
    }

    /**
     * Cell 5; the returned array comes straight from the target.
     */
    private static int[] site$4(Object caller) {
        Linkage$ entry = Linkage$.cells.get(5);
        if (entry == null) {
            try {
                entry = Linkage$.keep(5, (CallSite)
                    Linkage$.site((MethodHandle) handle$0(), MethodHandles.lookup(), "", type$3(), "")
                , null);
            }
            catch (LinkageError e) {
                entry = Linkage$.keep(5, null, e);
            }
        }
        MethodHandle mh = ((CallSite) entry.get()).getTarget();
        try {
            return (int[]) mh.invokeExact(caller);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parms = new Class<?>[1];
        parms[0] = Object.class;
        return MethodType.methodType((Class<?>) int[].class, parms);
    }

    /**
     * Cell 6; passes the caller's array through unchanged, together with the hash.
     */
    private static int[] site$5(Object caller, int[] arg) {
        Linkage$ entry = Linkage$.cells.get(6);
        if (entry == null) {
            try {
                entry = Linkage$.keep(6, (CallSite)
                    Linkage$.site((MethodHandle) handle$0(), MethodHandles.lookup(), "", type$4(), "")
                , null);
            }
            catch (LinkageError e) {
                entry = Linkage$.keep(6, null, e);
            }
        }
        MethodHandle mh = ((CallSite) entry.get()).getTarget();
        try {
            return (int[]) mh.invokeExact(caller, arg);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$4() {
        Class<?>[] parms = new Class<?>[2];
        parms[0] = Object.class;
        parms[1] = int[].class;
        return MethodType.methodType((Class<?>) int[].class, parms);
    }

    /**
     * Cell 7; takes only the hash and returns a char, which c(int) compares against site$7's
     * result.
     */
    private static char site$6(Object caller) {
        Linkage$ entry = Linkage$.cells.get(7);
        if (entry == null) {
            try {
                entry = Linkage$.keep(7, (CallSite)
                    Linkage$.site((MethodHandle) handle$0(), MethodHandles.lookup(), "", type$5(), "")
                , null);
            }
            catch (LinkageError e) {
                entry = Linkage$.keep(7, null, e);
            }
        }
        MethodHandle mh = ((CallSite) entry.get()).getTarget();
        try {
            return (char) mh.invokeExact(caller);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$5() {
        Class<?>[] parms = new Class<?>[1];
        parms[0] = Object.class;
        return MethodType.methodType((Class<?>) char.class, parms);
    }

    /**
     * Cell 8; the char result is compared with site$6's in c(int).
     */
    private static char site$7(Object caller, int arg) {
        Linkage$ entry = Linkage$.cells.get(8);
        if (entry == null) {
            try {
                entry = Linkage$.keep(8, (CallSite)
                    Linkage$.site((MethodHandle) handle$0(), MethodHandles.lookup(), "", type$6(), "")
                , null);
            }
            catch (LinkageError e) {
                entry = Linkage$.keep(8, null, e);
            }
        }
        MethodHandle mh = ((CallSite) entry.get()).getTarget();
        try {
            return (char) mh.invokeExact(caller, arg);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$6() {
        Class<?>[] parms = new Class<?>[2];
        parms[0] = Object.class;
        parms[1] = int.class;
        return MethodType.methodType((Class<?>) char.class, parms);
    }

    /**
     * Cell 9; turns an Integer from the caller's collection into an int; a null would already have
     * failed the instanceof test in a(Collection).
     */
    private static int site$8(Object caller) {
        Linkage$ entry = Linkage$.cells.get(9);
        if (entry == null) {
            try {
                entry = Linkage$.keep(9, (CallSite)
                    Linkage$.site((MethodHandle) handle$0(), MethodHandles.lookup(), "", type$1(), "")
                , null);
            }
            catch (LinkageError e) {
                entry = Linkage$.keep(9, null, e);
            }
        }
        MethodHandle mh = ((CallSite) entry.get()).getTarget();
        try {
            return (int) mh.invokeExact(caller);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    /**
     * Cells 10 to 12 back the three bulk containment checks, each linked on its own.
     */
    private static boolean site$9(Object caller, int arg) {
        Linkage$ entry = Linkage$.cells.get(10);
        if (entry == null) {
            try {
                entry = Linkage$.keep(10, (CallSite)
                    Linkage$.site((MethodHandle) handle$0(), MethodHandles.lookup(), "", type$2(), "")
                , null);
            }
            catch (LinkageError e) {
                entry = Linkage$.keep(10, null, e);
            }
        }
        MethodHandle mh = ((CallSite) entry.get()).getTarget();
        try {
            return (boolean) mh.invokeExact(caller, arg);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static boolean site$10(Object caller, int arg) {
        Linkage$ entry = Linkage$.cells.get(11);
        if (entry == null) {
            try {
                entry = Linkage$.keep(11, (CallSite)
                    Linkage$.site((MethodHandle) handle$0(), MethodHandles.lookup(), "", type$2(), "")
                , null);
            }
            catch (LinkageError e) {
                entry = Linkage$.keep(11, null, e);
            }
        }
        MethodHandle mh = ((CallSite) entry.get()).getTarget();
        try {
            return (boolean) mh.invokeExact(caller, arg);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static boolean site$11(Object caller, int arg) {
        Linkage$ entry = Linkage$.cells.get(12);
        if (entry == null) {
            try {
                entry = Linkage$.keep(12, (CallSite)
                    Linkage$.site((MethodHandle) handle$0(), MethodHandles.lookup(), "", type$2(), "")
                , null);
            }
            catch (LinkageError e) {
                entry = Linkage$.keep(12, null, e);
            }
        }
        MethodHandle mh = ((CallSite) entry.get()).getTarget();
        try {
            return (boolean) mh.invokeExact(caller, arg);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    /**
     * Cell 13, shape (int)Integer; its result is what c(Collection) passes to contains.
     */
    private static Integer site$12(int caller) {
        Linkage$ entry = Linkage$.cells.get(13);
        if (entry == null) {
            try {
                entry = Linkage$.keep(13, (CallSite)
                    Linkage$.site((MethodHandle) handle$0(), MethodHandles.lookup(), "", type$7(), "")
                , null);
            }
            catch (LinkageError e) {
                entry = Linkage$.keep(13, null, e);
            }
        }
        MethodHandle mh = ((CallSite) entry.get()).getTarget();
        try {
            return (Integer) mh.invokeExact(caller);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$7() {
        Class<?>[] parms = new Class<?>[1];
        parms[0] = int.class;
        return MethodType.methodType((Class<?>) Integer.class, parms);
    }

    /**
     * Cell 14, shape (int[])void; its effect on the array is all that d(int[]) uses.
     */
    private static void site$13(int[] caller) {
        Linkage$ entry = Linkage$.cells.get(14);
        if (entry == null) {
            try {
                entry = Linkage$.keep(14, (CallSite)
                    Linkage$.site((MethodHandle) handle$0(), MethodHandles.lookup(), "", type$8(), "")
                , null);
            }
            catch (LinkageError e) {
                entry = Linkage$.keep(14, null, e);
            }
        }
        MethodHandle mh = ((CallSite) entry.get()).getTarget();
        try {
            mh.invokeExact(caller);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$8() {
        Class<?>[] parms = new Class<?>[1];
        parms[0] = int[].class;
        return MethodType.methodType((Class<?>) void.class, parms);
    }

    /**
     * Cell 15; d(int[]) only tests whether this int is negative.
     */
    private static int site$14(int[] caller, int arg) {
        Linkage$ entry = Linkage$.cells.get(15);
        if (entry == null) {
            try {
                entry = Linkage$.keep(15, (CallSite)
                    Linkage$.site((MethodHandle) handle$0(), MethodHandles.lookup(), "", type$9(), "")
                , null);
            }
            catch (LinkageError e) {
                entry = Linkage$.keep(15, null, e);
            }
        }
        MethodHandle mh = ((CallSite) entry.get()).getTarget();
        try {
            return (int) mh.invokeExact(caller, arg);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$9() {
        Class<?>[] parms = new Class<?>[2];
        parms[0] = int[].class;
        parms[1] = int.class;
        return MethodType.methodType((Class<?>) int.class, parms);
    }

    /**
     * Cell 16; receives the hash and a slot index, not a value.
     */
    private static void site$15(Object caller, int arg) {
        Linkage$ entry = Linkage$.cells.get(16);
        if (entry == null) {
            try {
                entry = Linkage$.keep(16, (CallSite)
                    Linkage$.site((MethodHandle) handle$0(), MethodHandles.lookup(), "", type$10(), "")
                , null);
            }
            catch (LinkageError e) {
                entry = Linkage$.keep(16, null, e);
            }
        }
        MethodHandle mh = ((CallSite) entry.get()).getTarget();
        try {
            mh.invokeExact(caller, arg);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$10() {
        Class<?>[] parms = new Class<?>[2];
        parms[0] = Object.class;
        parms[1] = int.class;
        return MethodType.methodType((Class<?>) void.class, parms);
    }

    /**
     * Cell 17; same shape as site$8 but linked on its own, for d(Collection).
     */
    private static int site$16(Object caller) {
        Linkage$ entry = Linkage$.cells.get(17);
        if (entry == null) {
            try {
                entry = Linkage$.keep(17, (CallSite)
                    Linkage$.site((MethodHandle) handle$0(), MethodHandles.lookup(), "", type$1(), "")
                , null);
            }
            catch (LinkageError e) {
                entry = Linkage$.keep(17, null, e);
            }
        }
        MethodHandle mh = ((CallSite) entry.get()).getTarget();
        try {
            return (int) mh.invokeExact(caller);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    /**
     * Cell 18; the only thing clear() does.
     */
    private static void site$17(Object caller) {
        Linkage$ entry = Linkage$.cells.get(18);
        if (entry == null) {
            try {
                entry = Linkage$.keep(18, (CallSite)
                    Linkage$.site((MethodHandle) handle$0(), MethodHandles.lookup(), "", type$11(), "")
                , null);
            }
            catch (LinkageError e) {
                entry = Linkage$.keep(18, null, e);
            }
        }
        MethodHandle mh = ((CallSite) entry.get()).getTarget();
        try {
            mh.invokeExact(caller);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$11() {
        Class<?>[] parms = new Class<?>[1];
        parms[0] = Object.class;
        return MethodType.methodType((Class<?>) void.class, parms);
    }

    /**
     * Cell 19, shape (Object,Object)boolean, which site$20 shares.
     */
    private static boolean site$18(Object caller, Object arg) {
        Linkage$ entry = Linkage$.cells.get(19);
        if (entry == null) {
            try {
                entry = Linkage$.keep(19, (CallSite)
                    Linkage$.site((MethodHandle) handle$0(), MethodHandles.lookup(), "", type$12(), "")
                , null);
            }
            catch (LinkageError e) {
                entry = Linkage$.keep(19, null, e);
            }
        }
        MethodHandle mh = ((CallSite) entry.get()).getTarget();
        try {
            return (boolean) mh.invokeExact(caller, arg);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$12() {
        Class<?>[] parms = new Class<?>[2];
        parms[0] = Object.class;
        parms[1] = Object.class;
        return MethodType.methodType((Class<?>) boolean.class, parms);
    }

    /**
     * Cell 20; its int per value is summed, with wraparound, by hashCode.
     */
    private static int site$19(int caller) {
        Linkage$ entry = Linkage$.cells.get(20);
        if (entry == null) {
            try {
                entry = Linkage$.keep(20, (CallSite)
                    Linkage$.site((MethodHandle) handle$0(), MethodHandles.lookup(), "", type$13(), "")
                , null);
            }
            catch (LinkageError e) {
                entry = Linkage$.keep(20, null, e);
            }
        }
        MethodHandle mh = ((CallSite) entry.get()).getTarget();
        try {
            return (int) mh.invokeExact(caller);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$13() {
        Class<?>[] parms = new Class<?>[1];
        parms[0] = int.class;
        return MethodType.methodType((Class<?>) int.class, parms);
    }

    /**
     * Cell 21; the boolean result is ignored by toString.
     */
    private static boolean site$20(Object caller, Object arg) {
        Linkage$ entry = Linkage$.cells.get(21);
        if (entry == null) {
            try {
                entry = Linkage$.keep(21, (CallSite)
                    Linkage$.site((MethodHandle) handle$0(), MethodHandles.lookup(), "", type$12(), "")
                , null);
            }
            catch (LinkageError e) {
                entry = Linkage$.keep(21, null, e);
            }
        }
        MethodHandle mh = ((CallSite) entry.get()).getTarget();
        try {
            return (boolean) mh.invokeExact(caller, arg);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    /**
     * Cell 22; toString discards the returned builder and keeps using its own reference.
     */
    private static StringBuilder site$21(Object caller, Object arg) {
        Linkage$ entry = Linkage$.cells.get(22);
        if (entry == null) {
            try {
                entry = Linkage$.keep(22, (CallSite)
                    Linkage$.site((MethodHandle) handle$0(), MethodHandles.lookup(), "", type$14(), "")
                , null);
            }
            catch (LinkageError e) {
                entry = Linkage$.keep(22, null, e);
            }
        }
        MethodHandle mh = ((CallSite) entry.get()).getTarget();
        try {
            return (StringBuilder) mh.invokeExact(caller, arg);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$14() {
        Class<?>[] parms = new Class<?>[2];
        parms[0] = Object.class;
        parms[1] = Object.class;
        return MethodType.methodType((Class<?>) StringBuilder.class, parms);
    }

    /**
     * Cell 23; produces the final string from the builder.
     */
    private static String site$22(Object caller) {
        Linkage$ entry = Linkage$.cells.get(23);
        if (entry == null) {
            try {
                entry = Linkage$.keep(23, (CallSite)
                    Linkage$.site((MethodHandle) handle$0(), MethodHandles.lookup(), "", type$15(), "")
                , null);
            }
            catch (LinkageError e) {
                entry = Linkage$.keep(23, null, e);
            }
        }
        MethodHandle mh = ((CallSite) entry.get()).getTarget();
        try {
            return (String) mh.invokeExact(caller);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    private static MethodType type$15() {
        Class<?>[] parms = new Class<?>[1];
        parms[0] = Object.class;
        return MethodType.methodType((Class<?>) String.class, parms);
    }

    /**
     * Holds one linkage result per call-site slot: either a value (a CallSite, or the bootstrap
     * handle in cell 1) or the LinkageError that stopped it.
     */
    private static final class Linkage$ {
        /**
         * 24 cells: cell 1 is the bootstrap handle and cells 0 and 2-23 are the call sites; a new
         * site must get an unused index below 24.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray(24);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int slot, Object value, LinkageError error) {
            // compareAndSet from null lets the first writer win for good; the loser's entry is
            // thrown away and the stored one is returned instead.
            cells.compareAndSet(slot, null, new Linkage$(value, error));
            return cells.get(slot);
        }

        /**
         * A cell never holds a mix: if error is set, the value is never returned.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are passed in the bootstrap's order, so args[2] is the expected MethodType that the
         * result is checked against.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            Object handle;
            try {
                handle = bootstrap.invokeWithArguments(args);
                // A bootstrap that returns anything other than a CallSite is rejected, and the
                // ClassCastException becomes a BootstrapMethodError below.
                if (!(handle instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) handle).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return handle;
        }

        /**
         * Variant for constant values: the bootstrap must take at least two parameters with a
         * Lookup first, args[2] is the Class of the result, and the identity handle casts the
         * bootstrap's result to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> target = (Class<?>) args[2];
                return MethodHandles.identity(target).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError that is already the cause is returned unchanged.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // Falls back to IncompatibleClassChangeError; the checks below are tested in turn, and
            // the last matching one sets the subclass used.
            LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                failure = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(e.getMessage());
            }
            // Keeps the deepest known cause, or the exception itself when it has no cause, so the
            // original trace stays reachable.
            failure.initCause(e.getCause() == null ? e : e.getCause());
            return failure;
        }

        /**
         * Throws any Throwable without a checked-exception declaration, because the cast to T is
         * erased; it never returns, and callers write throw pass(th) so the compiler sees the path
         * end.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
