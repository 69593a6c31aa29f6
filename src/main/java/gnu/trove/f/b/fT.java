/*
 * Presents the int keys of an fM map as a g_2 collection: queries and removals read or change that
 * map directly, and four one-line members throw UnsupportedOperationException. Removing a value
 * scans the map's parallel key array v and state array q_2 from the last slot down, and the retain
 * methods delete through the iterator from b(). Most other work is delegated to private static
 * siteN helpers. Each helper links its call site once into a shared 22-slot Linkage$ table, keeps
 * any failure so that it is rethrown later, and then invokes the target with an exact type.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.fU;
import gnu.trove.g_2;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class fT implements g_2 {

    /**
     * Backing map shared with the caller; this view keeps no state of its own, so each call reads
     * or changes the map directly.
     */
    final fM b;


    /**
     * Stores the given map as it is, without building anything from it; protected, so instances
     * come from this package or a subclass.
     */
    protected
    fT(final fM map) {
        super();
        this.b = map;
    }


    /**
     * Returns a new fQ built with the backing map for both constructor arguments; the retain
     * methods rely on this iterator's remove() to delete entries while walking.
     */
    @Override
    public gnu.trove.d.Q
    b() {
        return new fQ(this.b, this.b);
    }


    /**
     * Hands the map to the (Object)int call site in cell 0 and returns its int.
     */
    @Override
    public int
    a() {
        return fT.site$0(this.b);
    }


    /**
     * Same shape as a(), but through its own cell, 2, of the link table.
     */
    @Override
    public int
    size() {
        return fT.site$1(this.b);
    }


    /**
     * Empty exactly when the int that site$2 returns for the map equals zero.
     */
    @Override
    public boolean
    isEmpty() {
        return 0 == fT.site$2(this.b);
    }


    /**
     * Answers membership of a single int by passing the map and the value to the
     * (Object,int)boolean site in cell 4.
     */
    @Override
    public boolean
    a(final int entry) {
        return fT
                .site$3(this.b, entry);
    }


    /**
     * Delegates to the (Object)int[] site in cell 5 with only the map as argument.
     */
    @Override
    public int[]
    c() {
        return fT
                .site$4(this.b);
    }


    /**
     * Passes the caller's destination array with the map to the (Object,int[])int[] site and
     * returns whatever array that site returns.
     */
    @Override
    public int[]
    a(final int[] dest) {
        return fT
                .site$5(this.b, dest);
    }


    /**
     * Rejected outright; the map is never touched.
     */
    @Override
    public boolean b(final int entry) {throw new UnsupportedOperationException();}


    /**
     * Removes one key by linear scan. A slot counts as live when its state byte is neither 0 nor
     * 2. The scan runs from the last slot to the first and stops at the first live slot holding
     * entry, so an absent key costs a pass over the whole capacity. Example: with v = {7, 3, 7}
     * and states {1, 2, 1}, c(7) hits slot 2 first and leaves slot 0.
     */
    @Override
    public boolean
    c(final int entry) {
        // Both arrays are read once before the loop and indexed by the same i, so states must be
        // at least as long as set.
        final int[] set = this.b.v;
        final byte[] states = this.b.q_2;

        for (int i = set.length; i-- > 0; ) {
            if (states[i] != 0 && states[i] != 2
                    && entry == set[i]) {
                // Hands the slot index rather than the key to the (Object,int)void site in cell 7,
                // then returns at once, so at most one slot is passed per call.
                fT.site$6(this.b, i);
                return true;
            }
        }

        return false;
    }


    /**
     * Checks every element of a boxed collection: returns false on the first element that is not
     * an Integer or that the cell-9 site rejects, and true for an empty collection. A null element
     * fails the instanceof test and so gives false.
     */
    @Override
    public boolean
    a(final Collection<?> collection) {
        for (final Object element : collection) {
            if (element instanceof Integer) {
                // Unboxing goes through the cell-8 site, which takes the element as an Object.
                final int c = fT.site$7((Integer) element);

                if (!fT.site$8(this.b, c)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }


    /**
     * Applies the same all-must-match rule to another g_2, walking it with its own iterator and
     * testing each int through the cell-10 site; an empty source gives true.
     */
    @Override
    public boolean
    a(final g_2 collection) {
        for (final gnu.trove.d.Q iter = collection.b(); iter.hasNext(); ) {
            if (!fT.site$9(this.b, iter.a())) {
                return false;
            }
        }
        return true;
    }


    /**
     * Array form of the same check, through cell 11; a zero-length array gives true, and a null
     * array throws NullPointerException from the enhanced for loop.
     */
    @Override
    public boolean
    b(final int[] array) {
        for (final int element : array) {
            if (!fT.site$10(this.b, element)) {
                return false;
            }
        }
        return true;
    }


    /**
     * Rejected without reading the argument, as are the two overloads below.
     */
    @Override
    public boolean b(final Collection<? extends Integer> collection) {throw new UnsupportedOperationException();}


    @Override
    public boolean b(final g_2 collection) {throw new UnsupportedOperationException();}


    @Override
    public boolean c(final int[] array) {throw new UnsupportedOperationException();}


    /**
     * Keeps only the keys the collection contains. Each key from this view's own iterator is boxed
     * through the cell-12 site so that Collection.contains, which compares objects, can match
     * Integer elements. Misses are deleted with iter.remove(), and the result is true if at least
     * one key went.
     */
    @Override
    public boolean
    c(final Collection<?> collection) {
        boolean modified = false;
        for (final gnu.trove.d.Q iter = this.b(); iter.hasNext(); ) {
            if (!collection.contains(fT.site$11(iter.a()))) {
                // Removal goes through the iterator that produced the key, so no second scan of
                // the slot arrays is made.
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }


    @Override
    public boolean
    c(final g_2 collection) {
        // Retaining a view's own contents can change nothing, so self gives false before any scan.
        if (this == collection) {
            return false;
        }
        boolean modified = false;
        for (final gnu.trove.d.Q iter = this.b(); iter.hasNext(); ) {
            // Membership in the other g_2 is asked through its a(int).
            if (!collection.a(iter.a())) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }


    /**
     * Removes each key whose slot state equals 1 and which is not found in the array. site$12 runs
     * on the array first, and site$13 is then called with the array and each such key. A negative
     * result marks the key as absent, and its slot index is passed to the cell-15 site.
     */
    @Override
    public boolean
    d(final int[] array) {
        boolean changed = false;
        // Must come before the loop: every site$13 lookup below works on the array as this call
        // leaves it.
        fT.site$12(array);
        final int[] set = this.b.v;
        final byte[] states = this.b.q_2;

        for (int i = set.length; i-- > 0; ) {
            if (states[i] == 1
                    && fT.site$13(array, set[i]) < 0) {
                fT.site$14(this.b, i);
                changed = true;
            }
        }
        return changed;
    }


    /**
     * Removes each Integer element through c(int). Elements of other types, and null, are skipped
     * rather than failing, and the result is true if any single removal succeeded.
     */
    @Override
    public boolean
    d(final Collection<?> collection) {
        boolean changed = false;
        for (final Object element : collection) {
            if (element instanceof Integer) {
                final int c = fT.site$15((Integer) element);
                if (this.c(c)) {
                    changed = true;
                }
            }
        }
        return changed;
    }


    @Override
    public boolean
    d(final g_2 collection) {
        // Removing a view from itself empties it, so clear() is used directly and true is returned
        // even when the view was already empty; this also avoids walking its own iterator while
        // c(int) deletes from the same map.
        if (this == collection) {
            this.clear();
            return true;
        }
        boolean changed = false;
        // Each element of the other g_2 is removed with c(int), so one full slot scan runs per
        // element.
        for (final gnu.trove.d.Q iter = collection.b(); iter.hasNext(); ) {
            final int element = iter.a();
            if (this.c(element)) {
                changed = true;
            }
        }
        return changed;
    }


    /**
     * Removes each array value in turn, walking from the last index to the first; duplicate values
     * each trigger their own scan, and the result is true if any removal succeeded.
     */
    @Override
    public boolean
    e(final int[] array) {
        boolean changed = false;
        for (int i = array.length; i-- > 0; ) {
            if (this.c(array[i])) {
                changed = true;
            }
        }
        return changed;
    }


    /**
     * Clears by handing the map to the (Object)void site in cell 17; this view holds nothing else
     * to reset.
     */
    @Override
    public void
    clear() {
        fT.site$16(this.b);
    }


    /**
     * Passes the map and the procedure to the (Object,Object)boolean site in cell 18 and returns
     * its answer unchanged.
     */
    @Override
    public boolean
    a(final gnu.trove.g.R procedure) {
        return fT.site$17(this.b, procedure);
    }


    /**
     * Builds the text in four steps: a buffer seeded from bX$dz.y, a pass of site$18 over the map
     * with an fU made from this view and the buffer, site$19 on the buffer with a second bX$dz.y
     * value, then site$20 to get the returned String from the buffer. The boolean from site$18 is
     * ignored.
     */
    @Override
    public String
    toString() {
        final StringBuilder buf = new StringBuilder(bX$dz.y(""));
        fT.site$18(this.b, new fU(this, buf));
        fT.site$19(buf, bX$dz.y(""));
        return fT.site$20(buf);
    }


    /**
     * Has the (Lookup, String, MethodType, String) shape that handle$0 looks up. It derives a key
     * from nameOrTag, unmasks payload with that key, and reads a class name, a method name and a
     * descriptor from the result. It returns a ConstantCallSite whose target is that method
     * adapted to returnType, and any exception along the way ends in a BootstrapMethodError with
     * no cause attached.
     */
    private static Object
    yE(final java.lang.invoke.MethodHandles.Lookup lookup,
       final String nameOrTag,
       final java.lang.invoke.MethodType returnType,
       final String payload) {
        boolean done = false;
        Object failure = null;
        // The loop body sets done first, so it runs exactly once, whether it returns or catches.
        while (!done) {
            try {
                done = true;

                // Four 32-bit key words are packed from the first eight chars of nameOrTag, with
                // the odd char in the high half: k[0] = key[1] << 16 | key[0]. A shorter string
                // throws ArrayIndexOutOfBoundsException, which the catch turns into
                // BootstrapMethodError.
                final int[] k = new int[4];
                final char[] key = nameOrTag.toCharArray();
                k[0] = key[1] << 16 | key[0];
                k[1] = key[3] << 16 | key[2];
                k[2] = key[5] << 16 | key[4];
                k[3] = key[7] << 16 | key[6];
                int a, b, c, d;
                // The state words start at zero on every call and are never reset between blocks,
                // so each block's mask depends on every round before it.
                a = b = c = d = 0;
                final char[] secret = payload.toCharArray();
                for (int i = 0, l = secret.length; i < l; ++i) {
                    // At the start of each 8-char block, 48 mixing rounds cycle through the key
                    // words k[0] to k[3] in order, and each round adds its round number to the key
                    // word.
                    if (i % 8 == 0) {
                        for (int cycle = 0; cycle <= 47; ++cycle) {
                            b += a + (a << 6 ^ a >> 8) + (k[cycle % 4] + cycle);
                            a += b + (b << 6 ^ b >> 8) + (k[cycle % 4] + cycle);
                            d += c + (c << 6 ^ c >> 8) + (k[cycle % 4] + cycle);
                            c += d + (d << 6 ^ d >> 8) + (k[cycle % 4] + cycle);
                        }
                    }
                    // Chars 0 and 4 of a block take a >> 16, 1 and 5 take b, 2 and 6 take c >> 16,
                    // and 3 and 7 take d. The char cast keeps the low 16 bits of the XOR, so a >>
                    // 16 contributes bits 16 to 31 of a.
                    switch (i % 8) {
                        case 0:
                            secret[i] = (char) (secret[i] ^ (a >> 16));
                            break;
                        case 1:
                            secret[i] = (char) (secret[i] ^ b);
                            break;
                        case 2:
                            secret[i] = (char) (secret[i] ^ (c >> 16));
                            break;
                        case 3:
                            secret[i] = (char) (secret[i] ^ d);
                            break;
                        case 4:
                            secret[i] = (char) (secret[i] ^ (a >> 16));
                            break;
                        case 5:
                            secret[i] = (char) (secret[i] ^ b);
                            break;
                        case 6:
                            secret[i] = (char) (secret[i] ^ (c >> 16));
                            break;
                        case 7:
                            secret[i] = (char) (secret[i] ^ d);
                            break;
                    }
                }
                // a leading 0xB8 marks a static target, anything else a virtual one
                final Class callerClass = Class.forName(new String(secret, 2, secret[1]));
                final MethodHandle callee;
                switch (secret[0]) {
                    case '\u00b8':
                        // Types in the descriptor resolve through fT's own class loader, while the
                        // lookup passed in decides access.
                        callee = lookup.findStatic(callerClass,
                                new String(secret, secret[1] + 3, secret[secret[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(secret, secret[1] + secret[secret[1] + 2] + 3, secret.length - (secret[1] + secret[secret[1] + 2] + 3)), fT.class.getClassLoader()));
                        break;
                    default:
                        callee = lookup.findVirtual(callerClass,
                                new String(secret, secret[1] + 3, secret[secret[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(secret, secret[1] + secret[secret[1] + 2] + 3, secret.length - (secret[1] + secret[secret[1] + 2] + 3)), fT.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the call-site type and throws
                // WrongMethodTypeException if it cannot; the site is constant, so its target never
                // changes after linking.
                return new java.lang.invoke.ConstantCallSite(callee.asType(returnType));
            } catch (Exception thrown) {
                // Keeps the caught exception; done is already true, so the loop ends and the error
                // below is thrown.
                failure = thrown;
            }
        }
        Exception e = (Exception) failure;
        throw new BootstrapMethodError();
    }


    /**
     * Helper for cell 0, showing the pattern every siteN shares. On first use it runs the
     * bootstrap handle through Linkage$.site with a fresh lookup and the (Object)int type, then
     * stores either the site or the LinkageError raised. Later calls reuse the stored cell, so a
     * failed link is rethrown each time without retrying.
     */
    private static int
    site$0(final Object p0) {
        Linkage$ linked = Linkage$.cells.get(0);

        if (linked == null) {
            try {
                // Two threads may both resolve; keep stores only the first result, and both
                // continue with that stored cell.
                linked = Linkage$.keep(0, Linkage$.site(fT.handle$0(), MethodHandles.lookup(), "",
                        fT.type$1(), ""), null);
            } catch (final LinkageError e) {
                linked = Linkage$.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the (int) cast so the call's type matches (Object)int exactly;
            // Linkage$.site has already checked that the target has that type.
            return (int) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (final Throwable t) {
            // Any Throwable, checked or not, is rethrown as it is through pass.
            throw Linkage$.pass(t);
        }
    }


    /**
     * Resolves the bootstrap once into cell 1: a static method of fT with the type from type$0,
     * the parameter list yE declares. Linkage$.failure turns reflective failures into the matching
     * LinkageError before storing, so every later siteN link that needs the handle rethrows that
     * same error.
     */
    private static java.lang.invoke.MethodHandle
    handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);

        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(fT.class, "", fT.type$0()),
                        null);
            } catch (final ReflectiveOperationException e) {
                linked = Linkage$.keep(1,
                        null,
                        Linkage$.failure(e));
            } catch (final LinkageError e) {
                linked = Linkage$.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }


    /**
     * Bootstrap type: (Lookup, String, MethodType, String) returning Object.
     */
    private static MethodType
    type$0() {
        final Class<?>[] array = new Class[4];
        array[0] = MethodHandles.Lookup.class;
        array[1] = String.class;
        array[2] = MethodType.class;
        array[3] = String.class;
        return MethodType.methodType(Object.class, array);
    }


    /**
     * (Object)int, shared by the sites in cells 0, 2, 3, 8 and 16.
     */
    private static MethodType
    type$1() {
        final Class<?>[] array = new Class[1];
        array[0] = Object.class;
        return MethodType.methodType(Integer.TYPE, array);
    }


    /**
     * Same pattern as site$0, on cell 2.
     */
    private static int
    site$1(final Object p0) {
        Linkage$ linked = Linkage$.cells.get(2);

        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(fT.handle$0(), MethodHandles.lookup(), "",
                        fT.type$1(), ""), null);
            } catch (final LinkageError e) {
                linked = Linkage$.keep(2, null, e);
            }
        }
        try {
            return (int) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    /**
     * Cell 3 has the same (Object)int type; isEmpty compares its result with zero.
     */
    private static int
    site$2(final Object p0) {
        Linkage$ linked = Linkage$.cells.get(3);

        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(fT.handle$0(), MethodHandles.lookup(), "",
                        fT.type$1(), ""), null);
            } catch (final LinkageError e) {
                linked = Linkage$.keep(3, null, e);
            }
        }
        try {
            return (int) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    /**
     * Cell 4, typed (Object,int)boolean, as are cells 9, 10 and 11.
     */
    private static boolean
    site$3(final Object p0, final int p1) {
        Linkage$ linked = Linkage$.cells.get(4);

        if (linked == null) {
            try {
                linked = Linkage$.keep(4, Linkage$.site(fT.handle$0(), MethodHandles.lookup(), "",
                        fT.type$2(), ""), null);
            } catch (final LinkageError e) {
                linked = Linkage$.keep(4, null, e);
            }
        }
        try {
            return (boolean) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    /**
     * (Object,int)boolean.
     */
    private static MethodType
    type$2() {
        final Class<?>[] array = new Class[2];
        array[0] = Object.class;
        array[1] = Integer.TYPE;
        return MethodType.methodType(Boolean.TYPE, array);
    }


    /**
     * Cell 5, returning the int[] that the target gives.
     */
    private static int[]
    site$4(final Object p0) {
        Linkage$ linked = Linkage$.cells.get(5);

        if (linked == null) {
            try {
                linked = Linkage$.keep(5, Linkage$.site(fT.handle$0(), MethodHandles.lookup(), "",
                        fT.type$3(), ""), null);
            } catch (final LinkageError e) {
                linked = Linkage$.keep(5, null, e);
            }
        }
        try {
            return (int[]) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    /**
     * (Object)int[].
     */
    private static MethodType
    type$3() {
        final Class<?>[] array = new Class[1];
        array[0] = Object.class;
        return MethodType.methodType(int[].class, array);
    }


    /**
     * Cell 6; the caller's array is passed through as the second argument.
     */
    private static int[]
    site$5(final Object p0, final int[] p1) {
        Linkage$ linked = Linkage$.cells.get(6);

        if (linked == null) {
            try {
                linked = Linkage$.keep(6, Linkage$.site(fT.handle$0(), MethodHandles.lookup(), "",
                        fT.type$4(), ""), null);
            } catch (final LinkageError e) {
                linked = Linkage$.keep(6, null, e);
            }
        }
        try {
            return (int[]) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    /**
     * (Object,int[])int[].
     */
    private static MethodType
    type$4() {
        final Class<?>[] array = new Class[2];
        array[0] = Object.class;
        array[1] = int[].class;
        return MethodType.methodType(int[].class, array);
    }


    /**
     * Cell 7; the void call has no result to cast, so invokeExact stands as a statement with type
     * (Object,int)void.
     */
    private static void
    site$6(final Object p0, final int p1) {
        Linkage$ linked = Linkage$.cells.get(7);

        if (linked == null) {
            try {
                linked = Linkage$.keep(7, Linkage$.site(fT.handle$0(), MethodHandles.lookup(), "",
                        fT.type$5(), ""), null);
            } catch (final LinkageError e) {
                linked = Linkage$.keep(7, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    /**
     * (Object,int)void, used by cells 7 and 15.
     */
    private static MethodType
    type$5() {
        final Class<?>[] array = new Class[2];
        array[0] = Object.class;
        array[1] = Integer.TYPE;
        return MethodType.methodType(Void.TYPE, array);
    }


    /**
     * Cell 8 takes the Integer as an Object and yields an int.
     */
    private static int
    site$7(final Object p0) {
        Linkage$ linked = Linkage$.cells.get(8);

        if (linked == null) {
            try {
                linked = Linkage$.keep(8, Linkage$.site(fT.handle$0(), MethodHandles.lookup(), "",
                        fT.type$1(), ""), null);
            } catch (final LinkageError e) {
                linked = Linkage$.keep(8, null, e);
            }
        }
        try {
            return (int) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    /**
     * Cell 9, the check used by a(Collection).
     */
    private static boolean
    site$8(final Object p0, final int p1) {
        Linkage$ linked = Linkage$.cells.get(9);

        if (linked == null) {
            try {
                linked = Linkage$.keep(9, Linkage$.site(fT.handle$0(), MethodHandles.lookup(), "",
                        fT.type$2(), ""), null);
            } catch (final LinkageError e) {
                linked = Linkage$.keep(9, null, e);
            }
        }
        try {
            return (boolean) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    /**
     * Cell 10, the check used by a(g_2).
     */
    private static boolean
    site$9(final Object p0, final int p1) {
        Linkage$ linked = Linkage$.cells.get(10);

        if (linked == null) {
            try {
                linked = Linkage$.keep(10, Linkage$.site(fT.handle$0(), MethodHandles.lookup(), "",
                        fT.type$2(), ""), null);
            } catch (final LinkageError e) {
                linked = Linkage$.keep(10, null, e);
            }
        }
        try {
            return (boolean) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    /**
     * Cell 11, the check used by b(int[]).
     */
    private static boolean
    site$10(final Object p0, final int p1) {
        Linkage$ linked = Linkage$.cells.get(11);

        if (linked == null) {
            try {
                linked = Linkage$.keep(11, Linkage$.site(fT.handle$0(), MethodHandles.lookup(), "",
                        fT.type$2(), ""), null);
            } catch (final LinkageError e) {
                linked = Linkage$.keep(11, null, e);
            }
        }
        try {
            return (boolean) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    /**
     * Cell 12, typed (int)Integer, giving the boxed value that c(Collection) passes to
     * Collection.contains.
     */
    private static Integer
    site$11(final int p0) {
        Linkage$ linked = Linkage$.cells.get(12);

        if (linked == null) {
            try {
                linked = Linkage$.keep(12, Linkage$.site(fT.handle$0(), MethodHandles.lookup(), "",
                        fT.type$6(), ""), null);
            } catch (final LinkageError e) {
                linked = Linkage$.keep(12, null, e);
            }
        }
        try {
            return (java.lang.Integer) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    /**
     * (int)Integer.
     */
    private static MethodType
    type$6() {
        final Class<?>[] array = new Class[1];
        array[0] = Integer.TYPE;
        return MethodType.methodType(Integer.class, array);
    }


    /**
     * Cell 13, typed (int[])void, run on the array at the start of d(int[]).
     */
    private static void
    site$12(final int[] p0) {
        Linkage$ linked = Linkage$.cells.get(13);

        if (linked == null) {
            try {
                linked = Linkage$.keep(13, Linkage$.site(fT.handle$0(), MethodHandles.lookup(), "",
                        fT.type$7(), ""), null);
            } catch (final LinkageError e) {
                linked = Linkage$.keep(13, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    private static MethodType
    type$7() {
        final Class<?>[] array = new Class[1];
        array[0] = int[].class;
        return MethodType.methodType(Void.TYPE, array);
    }


    /**
     * Cell 14, typed (int[],int)int; d(int[]) reads a negative result as not found.
     */
    private static int
    site$13(final int[] p0, final int p1) {
        Linkage$ linked = Linkage$.cells.get(14);

        if (linked == null) {
            try {
                linked = Linkage$.keep(14, Linkage$.site(fT.handle$0(), MethodHandles.lookup(), "",
                        fT.type$8(), ""), null);
            } catch (final LinkageError e) {
                linked = Linkage$.keep(14, null, e);
            }
        }
        try {
            return (int) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    private static MethodType
    type$8() {
        final Class<?>[] array = new Class[2];
        array[0] = int[].class;
        array[1] = Integer.TYPE;
        return MethodType.methodType(Integer.TYPE, array);
    }


    /**
     * Cell 15, with the same (Object,int)void type as cell 7.
     */
    private static void
    site$14(final Object p0, final int p1) {
        Linkage$ linked = Linkage$.cells.get(15);

        if (linked == null) {
            try {
                linked = Linkage$.keep(15, Linkage$.site(fT.handle$0(), MethodHandles.lookup(), "",
                        fT.type$5(), ""), null);
            } catch (final LinkageError e) {
                linked = Linkage$.keep(15, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    /**
     * Cell 16, the unboxing step used by d(Collection).
     */
    private static int
    site$15(final Object p0) {
        Linkage$ linked = Linkage$.cells.get(16);

        if (linked == null) {
            try {
                linked = Linkage$.keep(16, Linkage$.site(fT.handle$0(), MethodHandles.lookup(), "",
                        fT.type$1(), ""), null);
            } catch (final LinkageError e) {
                linked = Linkage$.keep(16, null, e);
            }
        }
        try {
            return (int) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    /**
     * Cell 17, typed (Object)void and used by clear().
     */
    private static void
    site$16(final Object p0) {
        Linkage$ linked = Linkage$.cells.get(17);

        if (linked == null) {
            try {
                linked = Linkage$.keep(17, Linkage$.site(fT.handle$0(), MethodHandles.lookup(), "",
                        fT.type$9(), ""), null);
            } catch (final LinkageError e) {
                linked = Linkage$.keep(17, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    private static MethodType
    type$9() {
        final Class<?>[] array = new Class[1];
        array[0] = Object.class;
        return MethodType.methodType(Void.TYPE, array);
    }


    /**
     * Cell 18, typed (Object,Object)boolean and fed the map and a procedure.
     */
    private static boolean
    site$17(final Object p0, final Object p1) {
        Linkage$ linked = Linkage$.cells.get(18);

        if (linked == null) {
            try {
                linked = Linkage$.keep(18, Linkage$.site(fT.handle$0(), MethodHandles.lookup(), "",
                        fT.type$10(), ""), null);
            } catch (final LinkageError e) {
                linked = Linkage$.keep(18, null, e);
            }
        }
        try {
            return (boolean) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    private static MethodType
    type$10() {
        final Class<?>[] array = new Class[2];
        array[0] = Object.class;
        array[1] = Object.class;
        return MethodType.methodType(Boolean.TYPE, array);
    }


    /**
     * Cell 19 has the same type as cell 18; toString ignores its boolean.
     */
    private static boolean
    site$18(final Object p0, final Object p1) {
        Linkage$ linked = Linkage$.cells.get(19);

        if (linked == null) {
            try {
                linked = Linkage$.keep(19, Linkage$.site(fT.handle$0(), MethodHandles.lookup(), "",
                        fT.type$10(), ""), null);
            } catch (final LinkageError e) {
                linked = Linkage$.keep(19, null, e);
            }
        }
        try {
            return (boolean) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    /**
     * Cell 20, returning a StringBuilder from two Object arguments.
     */
    private static StringBuilder
    site$19(final Object p0, final Object p1) {
        Linkage$ linked = Linkage$.cells.get(20);

        if (linked == null) {
            try {
                linked = Linkage$.keep(20, Linkage$.site(fT.handle$0(), MethodHandles.lookup(), "",
                        fT.type$11(), ""), null);
            } catch (final LinkageError e) {
                linked = Linkage$.keep(20, null, e);
            }
        }
        try {
            return (java.lang.StringBuilder) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    private static MethodType
    type$11() {
        final Class<?>[] array = new Class[2];
        array[0] = Object.class;
        array[1] = Object.class;
        return MethodType.methodType(StringBuilder.class, array);
    }


    /**
     * Cell 21, the last of the 22 cells, giving the final String.
     */
    private static String
    site$20(final Object p0) {
        Linkage$ linked = Linkage$.cells.get(21);

        if (linked == null) {
            try {
                linked = Linkage$.keep(21, Linkage$.site(fT.handle$0(), MethodHandles.lookup(), "",
                        fT.type$12(), ""), null);
            } catch (final LinkageError e) {
                linked = Linkage$.keep(21, null, e);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (final Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    private static MethodType
    type$12() {
        final Class<?>[] array = new Class[1];
        array[0] = Object.class;
        return MethodType.methodType(String.class, array);
    }


    /**
     * One immutable link result per cell, holding either a value or a LinkageError. Cells only
     * ever go from null to a holder, never back, so a resolved or failed site stays fixed for the
     * life of the class.
     */
    private static final class Linkage$ {

        final Object value;
        final LinkageError error;

        /**
         * 22 slots: 0 and 2 to 21 for the call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<fT.Linkage$> cells = new AtomicReferenceArray<>(22);

        Linkage$(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet succeeds only while the slot is null, so the first writer wins; the
         * re-read returns whichever holder is now stored, which may not be the one just built.
         */
        static fT.Linkage$
        keep(final int index, final Object value, final LinkageError error) {
            fT.Linkage$.cells.compareAndSet(index, null, new fT.Linkage$(value, error));
            return fT.Linkage$.cells.get(index);
        }

        /**
         * Rethrows a stored error on every call instead of returning null, so callers never
         * receive a failed link as a value.
         */
        Object
        get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap with args spread; args[2] must be the MethodType. The returned
         * object must be a CallSite whose target has exactly that type, otherwise
         * ClassCastException or WrongMethodTypeException is thrown and wrapped in
         * BootstrapMethodError. Errors pass through unwrapped.
         */
        static Object
        site(final java.lang.invoke.MethodHandle mh, final Object... args) {
            try {
                final Object e = mh.invokeWithArguments(args);
                if (!(e instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) e).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return e;
            } catch (final Error e) {
                throw e;
            } catch (final Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * The handle needs at least two parameters with Lookup first; its result goes through an
         * identity handle of class args[2], which casts it to that class or throws.
         */
        static Object
        constant(final java.lang.invoke.MethodHandle mh, final Object... args) {
            try {
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
            } catch (final Error e) {
                throw e;
            } catch (final Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError. A LinkageError cause is
         * returned as it is; otherwise IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
         * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError
        failure(final ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                err = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the original cause when there is one, otherwise the exception itself.
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        /**
         * Rethrows any Throwable unchecked: T is erased, so the cast does nothing at run time and
         * a checked exception escapes undeclared. The RuntimeException return type lets callers
         * write throw pass(t), so the compiler sees the branch end.
         */
        static <T extends Throwable> RuntimeException
        pass(final Throwable t)
                throws T {
            throw (T) t;
        }
    }

}
