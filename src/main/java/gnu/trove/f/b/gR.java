/*
 * Presents a table of long keys as a set view: lookups, bulk checks, removals, clearing,
 * iteration, equality and hashing all act on the gP table held in field b. Methods b(long),
 * c(long[]) and the b(Collection) and b(h_2) overloads always throw UnsupportedOperationException.
 * Most single operations go through private site$ methods, each of which links a call site on
 * first use and then calls its target with invokeExact. Linking runs a static bootstrap method of
 * gR through Linkage$.site, and Linkage$ caches the linked site, or the LinkageError it raised, in
 * one of 24 atomic cells. The bulk retain by array, equals and hashCode read the table's key and
 * state arrays directly, treating state 1 as an occupied slot.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.gS;
import gnu.trove.h_2;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class gR implements gnu.trove.i.f {
    /**
     * The table is kept by reference, not copied, so every change made through this view is a
     * change to the table, and the reverse.
     */
    protected gR(gP table) {
        b = table;
    }

    /**
     * Returns a fresh gU built over the same table, passed twice. c(Collection) and c(h_2) remove
     * keys through this iterator's remove call, so their results depend on it acting on the table.
     */
    public gnu.trove.d.aa b() {
        return new gU(b, b);
    }

    public long a() {
        return site$0(b);
    }

    public int size() {
        return site$1(b);
    }

    /**
     * Uses its own call site (cell 3), apart from size() (cell 2). Both are typed (Object)int, and
     * the table counts as empty only when this call yields exactly 0.
     */
    public boolean isEmpty() {
        return 0 == site$2(b);
    }

    public boolean a(long key) {
        return site$3(b, key);
    }

    public long[] c() {
        return (long[]) site$4(b);
    }

    public long[] a(long[] dest) {
        return (long[]) site$5(b, dest);
    }

    /**
     * Always throws, whatever the key, and leaves the table untouched.
     */
    public boolean b(long key) {
        throw new UnsupportedOperationException();
    }

    /**
     * Compares two doubles from distinct call sites: one computed from the table alone and one
     * from the table and the key. The result is true only when the keyed call returns something
     * other than the unkeyed value; if both give 0.0, no change is reported. d(Collection), d(h_2)
     * and e(long[]) use this result for each key.
     */
    public boolean c(long key) {
        return site$6(b) != site$7(b, key);
    }

    /**
     * Any element that is not a Long, null included, ends the check with false at once. Each Long
     * is unboxed by site$8 and tested by site$9, stopping at the first miss. An empty collection
     * yields true.
     */
    public boolean a(Collection<?> collection) {
        for (Object o : collection) {
            if (o instanceof Long) {
                long value = site$8((Long) o);
                if (!site$9(b, value)) {
                    return Boolean.FALSE;
                }
            } else {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Walks the other collection's own iterator, reading each key with a(). It stops at the first
     * key site$10 rejects, and an empty source yields true.
     */
    public boolean a(h_2 collection) {
        gnu.trove.d.aa it = collection.b();
        while (it.hasNext()) {
            long element = it.a();
            if (!site$10(b, element)) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Same rule as the collection forms: the first missing element returns false, and an empty
     * array returns true.
     */
    public boolean b(long[] array) {
        for (long element : array) {
            if (!site$11(b, element)) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * This overload and the two after it always throw, leaving the table unchanged.
     */
    public boolean b(Collection<? extends Long> collection) {
        throw new UnsupportedOperationException();
    }

    public boolean b(h_2 collection) {
        throw new UnsupportedOperationException();
    }

    public boolean c(long[] array) {
        throw new UnsupportedOperationException();
    }

    /**
     * Each key of this set is boxed by site$12 so it can be passed to the argument's Object-typed
     * contains. Removal goes through the iterator, so keys are dropped during the single walk. An
     * empty argument contains nothing, so every key is removed.
     */
    public boolean c(Collection<?> collection) {
        boolean modified = Boolean.FALSE;
        gnu.trove.d.aa it = b();
        while (it.hasNext()) {
            if (!collection.contains(site$12(it.a()))) {
                it.remove();
                modified = Boolean.TRUE;
            }
        }
        return modified;
    }

    public boolean c(h_2 collection) {
        // Retaining a set against itself changes nothing, so this case returns false without
        // walking. It also avoids asking the same table for membership while its own iterator
        // removes from it.
        if (this == collection) {
            return Boolean.FALSE;
        }
        boolean modified = Boolean.FALSE;
        gnu.trove.d.aa it = b();
        while (it.hasNext()) {
            if (!collection.a(it.a())) {
                it.remove();
                modified = Boolean.TRUE;
            }
        }
        return modified;
    }

    /**
     * The array is handed to site$13 once, before any lookup. Each occupied slot's key is then
     * looked up in the array by site$14, and a negative result removes that slot through site$15,
     * by index rather than by key.
     */
    public boolean d(long[] array) {
        boolean modified = Boolean.FALSE;
        site$13(array);
        // The key and state arrays are read into locals once. The loop walks slot indices from the
        // top down to 0, so with 8 slots j runs 7, 6, ..., 0. Only slots in state 1 are checked,
        // so a slot in any other state is never removed.
        long[] keys = this.b.b;
        byte[] states = this.b.q_2;
        int j = keys.length;
        while (j-- > 0) {
            if (states[j] == 1 && site$14(array, keys[j]) < 0) {
                site$15(b, j);
                modified = Boolean.TRUE;
            }
        }
        return modified;
    }

    /**
     * Non-Long elements, null among them, are skipped rather than failing. Every key is still
     * tried after the first change, and the result is true if c(long) reported a change for at
     * least one of them.
     */
    public boolean d(Collection<?> collection) {
        boolean modified = Boolean.FALSE;
        for (Object o : collection) {
            if (o instanceof Long) {
                long value = site$16((Long) o);
                if (c(value)) {
                    modified = Boolean.TRUE;
                }
            }
        }
        return modified;
    }

    public boolean d(h_2 collection) {
        // Removing a set from itself is done by clear(), so the table is not walked while it is
        // being emptied. True is returned here even when the table was already empty.
        if (this == collection) {
            clear();
            return Boolean.TRUE;
        }
        boolean modified = Boolean.FALSE;
        gnu.trove.d.aa it = collection.b();
        while (it.hasNext()) {
            long element = it.a();
            if (c(element)) {
                modified = Boolean.TRUE;
            }
        }
        return modified;
    }

    /**
     * Walks the array from its last element to its first. A duplicate is passed to c(long) each
     * time it appears, and the result is true if any call reported a change. An empty array
     * returns false.
     */
    public boolean e(long[] array) {
        boolean modified = Boolean.FALSE;
        int i = array.length;
        while (i-- > 0) {
            if (c(array[i])) {
                modified = Boolean.TRUE;
            }
        }
        return modified;
    }

    public void clear() {
        site$17(b);
    }

    /**
     * Hands the table and the procedure to site$18 and returns its boolean unchanged.
     */
    public boolean a(gnu.trove.g.aa procedure) {
        return site$18(b, procedure);
    }

    /**
     * Accepts any gnu.trove.i.f, not only gR. A size mismatch returns false before any slot is
     * read. With equal sizes, every occupied key here being found in the other is taken as
     * equality.
     */
    public boolean equals(Object other) {
        if (!(other instanceof gnu.trove.i.f)) {
            return Boolean.FALSE;
        }
        gnu.trove.i.f that = (gnu.trove.i.f) other;
        if (that.size() != size()) {
            return Boolean.FALSE;
        }
        // Scans slots from the last index down, where state 1 marks an occupied slot. The first
        // key the other set lacks ends the scan.
        int j = b.q_2.length;
        while (j-- > 0) {
            if (b.q_2[j] == 1 && !that.a(b.b[j])) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Sums the per-key hashes from site$19 over occupied slots, and int overflow simply wraps.
     * Addition makes the result independent of slot order: keys hashing to 5 and 7 give 12 in
     * either layout. An empty table gives 0.
     */
    public int hashCode() {
        int hashcode = 0;
        int j = b.q_2.length;
        while (j-- > 0) {
            if (b.q_2[j] == 1) {
                hashcode += site$19(b.b[j]);
            }
        }
        return hashcode;
    }

    public String toString() {
        // Seeds a StringBuilder with a string from bX$dz.y, then lets a gS built from this view
        // and the builder run over the table via site$20. A second bX$dz.y string goes to site$21,
        // and site$22 turns the builder into the result. The boolean from site$20 is ignored.
        StringBuilder buf = new StringBuilder(bX$dz.y(""));
        site$20(b, new gS(this, buf));
        site$21(buf, bX$dz.y(""));
        return site$22(buf);
    }

    // Decodes the target class, method name and descriptor from the encoded value, keyed by the name argument.
    private static Object Us(MethodHandles.Lookup lookup, String doNotForgetTheMethodName, MethodType methodType, String value0) {
        // handle stays null until linking succeeds. i starts at 0 only so that the loop is
        // entered; the default branch sets it to 2 at once, so the body runs a single time whether
        // or not linking succeeds.
        MethodHandle handle = null;
        int i = 0;
        Exception e = null;
        do {
            switch (i) {
                default:
                    try {
                        i = 2;
                        int mixA = 0;
                        int mixB = 0;
                        int mixC = 0;
                        int mixD = 0;
                        int[] seeds = new int[4];
                        // The name argument needs at least 8 chars; a shorter one throws here and
                        // ends as a BootstrapMethodError. Each seed packs two chars, with the
                        // odd-indexed one in the high 16 bits: chars 0x61 and 0x62 give seeds[0] =
                        // 0x00620061.
                        char[] chars = doNotForgetTheMethodName.toCharArray();
                        seeds[0] = chars[1] << 16 | chars[0];
                        seeds[1] = chars[3] << 16 | chars[2];
                        seeds[2] = chars[5] << 16 | chars[4];
                        seeds[3] = chars[7] << 16 | chars[6];
                        // value0 is transformed in place, one char at a time. The mixers carry
                        // over from block to block, so each 8-char block is XORed with different
                        // values.
                        chars = value0.toCharArray();
                        int l = chars.length;
                        for (int index = 0; index < l; index++) {
                            // At the start of every 8-char block (index 0, 8, 16, ...) the four
                            // mixers advance through 48 rounds. Each round picks a seed by round %
                            // 4 and adds the round number, and all arithmetic wraps in 32-bit int.
                            if (index % 8 == 0) {
                                for (int round = 0; round <= 47; round++) {
                                    mixB += (mixA + (mixA << 6 ^ mixA >> 8) + (seeds[round % 4] + round));
                                    mixA += (mixB + (mixB << 6 ^ mixB >> 8) + (seeds[round % 4] + round));
                                    mixD += (mixC + (mixC << 6 ^ mixC >> 8) + (seeds[round % 4] + round));
                                    mixC += (mixD + (mixD << 6 ^ mixD >> 8) + (seeds[round % 4] + round));
                                }
                            }
                            // Within a block, positions 0 and 4 use bits 16 to 31 of mixA and
                            // positions 2 and 6 those of mixC. Positions 1 and 5 use the low 16
                            // bits of mixB and positions 3 and 7 those of mixD, since the char
                            // cast drops the rest. Index % 8 is always 0 to 7, so the default
                            // branch is never taken.
                            switch (index % 8) {
                                case 0:
                                    chars[index] = (char) ((mixA >> 16) ^ (chars[index]));
                                    break;
                                case 1:
                                    chars[index] = (char) (mixB ^ chars[index]);
                                    break;
                                case 2:
                                    chars[index] = (char) ((mixC >> 16) ^ (chars[index]));
                                    break;
                                case 3:
                                    chars[index] = (char) (mixD ^ chars[index]);
                                    break;
                                case 4:
                                    chars[index] = (char) ((mixA >> 16) ^ (chars[index]));
                                    break;
                                case 5:
                                    chars[index] = (char) (mixB ^ chars[index]);
                                    break;
                                case 6:
                                    chars[index] = (char) ((mixC >> 16) ^ (chars[index]));
                                    break;
                                case 7:
                                    chars[index] = (char) (mixD ^ chars[index]);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Layout of the transformed chars: [0] picks the lookup kind, [1] is the
                        // class-name length L, and chars 2 to L+1 hold the class name. [L+2] is
                        // the method-name length N, chars L+3 to L+N+2 hold the name, and the rest
                        // is the descriptor. With L = 5 and N = 3: class name 2–6, length at 7,
                        // name 8–10, descriptor from 11 onward.
                        Class<?> target = Class.forName(new String(chars, 2, chars[1]));
                        MethodHandle methodHandle;
                        switch (chars[0]) {
                            case '\u00b8': {
                                methodHandle = lookup.findStatic(target, new String(chars, 3 + chars[1], chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, (chars[1] + chars[chars[1] + 2] + 3), (chars.length - (chars[1] + chars[chars[1] + 2]) - 3)), gR.class.getClassLoader()));
                            }
                            break;
                            default: {
                                methodHandle = lookup.findVirtual(target, new String(chars, 3 + chars[1], chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, (chars[1] + chars[chars[1] + 2] + 3), (chars.length - (chars[1] + chars[chars[1] + 2]) - 3)), gR.class.getClassLoader()));
                            }
                        }
                        // asType adapts the found handle to the type the call site asked for, such
                        // as an Object receiver. A mismatch that cannot be adapted throws here and
                        // is caught like every failure above.
                        handle = methodHandle.asType(methodType);
                    } catch (Exception caught) {
                        // Since i is already 2, continue ends the loop and a BootstrapMethodError
                        // is thrown, so a failed link never returns a call site.
                        e = caught;
                        continue;
                    }
                    // ConstantCallSite fixes the target, so each cell's call site keeps one target
                    // for its whole life.
                    return new ConstantCallSite(handle);
            }
        } while (i == 0);
        throw new BootstrapMethodError();
    }
    /**
     * Backing table, shared with the iterators from b(). Its b and q_2 arrays are read directly as
     * the slot keys and the slot states.
     */
    final gP b;

    /**
     * Pattern shared by every site$ method. If the cell is empty, link through Linkage$.site with
     * the bootstrap handle, a lookup, a name, the expected type and a value, then keep the site or
     * the LinkageError. Later calls reuse the cached site, and a cached error is rethrown on every
     * call. Parameters are typed Object so that invokeExact matches type$1's (Object)long exactly;
     * changing a parameter type or the cast causes WrongMethodTypeException.
     */
    private static long site$0(Object set) {
        Linkage$ cache = Linkage$.cells.get(0);
        if (cache == null) {
            try {
                // Linkage$.site wraps any non-Error failure in BootstrapMethodError, which is a
                // LinkageError, so this catch records every failed link. Because keep uses
                // compareAndSet, whichever thread stores first wins.
                cache = Linkage$.keep(0, (Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), "")), null);
            } catch (LinkageError e) {
                cache = Linkage$.keep(0, null, e);
            }
        }
        try {
            return (long) ((CallSite) cache.get()).getTarget().invokeExact(set);
        } catch (Throwable e) {
            // pass rethrows the target's Throwable unchanged, checked or not; the throw keyword
            // only satisfies the compiler.
            throw Linkage$.<RuntimeException>pass(e);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle itself, shared by every site. Site cells are 0 for site$0
     * and n+1 for site$n, so site$12 uses cell 13 and site$22 uses cell 23.
     */
    private static MethodHandle handle$0() {
        Linkage$ cache = Linkage$.cells.get(1);
        if (cache == null) {
            try {
                // Finds a static method on gR typed by type$0, (Lookup, String, MethodType,
                // String)Object, which is the shape Us has. Linkage$.failure turns reflective
                // failures into matching LinkageErrors before they are cached.
                cache = Linkage$.keep(1, MethodHandles.lookup().findStatic(gR.class, "", type$0()), null);
            } catch (ReflectiveOperationException e) {
                cache = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                cache = Linkage$.keep(1, null, e);
            }
        }
        return (MethodHandle) cache.get();
    }

    /**
     * Bootstrap signature. Its parameter at index 2 is the MethodType that Linkage$.site compares
     * with the linked target's type.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = new Class<?>[4];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = String.class;
        MethodType type = MethodType.methodType(Object.class, parameters);
        return type;
    }

    /**
     * Shared by site$0, site$8 and site$16, each in its own cell.
     */
    private static MethodType type$1() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = Object.class;
        MethodType type = MethodType.methodType(long.class, parameters);
        return type;
    }

    private static int site$1(Object set) {
        Linkage$ cache = Linkage$.cells.get(2);
        if (cache == null) {
            try {
                cache = Linkage$.keep(2, (Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), "")), null);
            } catch (LinkageError e) {
                cache = Linkage$.keep(2, null, e);
            }
        }
        try {
            return (int) ((CallSite) cache.get()).getTarget().invokeExact(set);
        } catch (Throwable e) {
            throw Linkage$.<RuntimeException>pass(e);
        }
    }

    /**
     * Shared by site$1 and site$2; their separate cells mean each links on its own.
     */
    private static MethodType type$2() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = Object.class;
        MethodType type = MethodType.methodType(int.class, parameters);
        return type;
    }

    private static int site$2(Object set) {
        Linkage$ cache = Linkage$.cells.get(3);
        if (cache == null) {
            try {
                cache = Linkage$.keep(3, (Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), "")), null);
            } catch (LinkageError e) {
                cache = Linkage$.keep(3, null, e);
            }
        }
        try {
            return (int) ((CallSite) cache.get()).getTarget().invokeExact(set);
        } catch (Throwable e) {
            throw Linkage$.<RuntimeException>pass(e);
        }
    }

    /**
     * Typed by type$3, which site$9, site$10 and site$11 also use. The long argument passes
     * through invokeExact without boxing.
     */
    private static boolean site$3(Object a, long b) {
        Linkage$ cache = Linkage$.cells.get(4);
        if (cache == null) {
            try {
                cache = Linkage$.keep(4, (Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), "")), null);
            } catch (LinkageError e) {
                cache = Linkage$.keep(4, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) cache.get()).getTarget().invokeExact(a, b);
        } catch (Throwable e) {
            throw Linkage$.<RuntimeException>pass(e);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = Object.class;
        parameters[1] = long.class;
        MethodType type = MethodType.methodType(boolean.class, parameters);
        return type;
    }

    private static long[] site$4(Object t) {
        Linkage$ cache = Linkage$.cells.get(5);
        if (cache == null) {
            try {
                cache = Linkage$.keep(5, (Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), "")), null);
            } catch (LinkageError e) {
                cache = Linkage$.keep(5, null, e);
            }
        }
        try {
            return (long[]) ((CallSite) cache.get()).getTarget().invokeExact(t);
        } catch (Throwable e) {
            throw Linkage$.<RuntimeException>pass(e);
        }
    }

    private static MethodType type$4() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = Object.class;
        MethodType type = MethodType.methodType(long[].class, parameters);
        return type;
    }

    private static long[] site$5(Object t, long[] value0) {
        Linkage$ cache = Linkage$.cells.get(6);
        if (cache == null) {
            try {
                cache = Linkage$.keep(6, (Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), "")), null);
            } catch (LinkageError e) {
                cache = Linkage$.keep(6, null, e);
            }
        }
        try {
            return (long[]) ((CallSite) cache.get()).getTarget().invokeExact(t, value0);
        } catch (Throwable e) {
            throw Linkage$.<RuntimeException>pass(e);
        }
    }

    private static MethodType type$5() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = Object.class;
        parameters[1] = long[].class;
        MethodType type = MethodType.methodType(long[].class, parameters);
        return type;
    }

    /**
     * site$6 and site$7 both yield double, matching type$6 and type$7. c(long) only compares their
     * two results for inequality.
     */
    private static double site$6(Object set) {
        Linkage$ cache = Linkage$.cells.get(7);
        if (cache == null) {
            try {
                cache = Linkage$.keep(7, (Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(), "")), null);
            } catch (LinkageError e) {
                cache = Linkage$.keep(7, null, e);
            }
        }
        try {
            return (double) ((CallSite) cache.get()).getTarget().invokeExact(set);
        } catch (Throwable e) {
            throw Linkage$.<RuntimeException>pass(e);
        }
    }

    private static MethodType type$6() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = Object.class;
        MethodType type = MethodType.methodType(double.class, parameters);
        return type;
    }

    private static double site$7(Object set, long key) {
        Linkage$ cache = Linkage$.cells.get(8);
        if (cache == null) {
            try {
                cache = Linkage$.keep(8, (Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$7(), "")), null);
            } catch (LinkageError e) {
                cache = Linkage$.keep(8, null, e);
            }
        }
        try {
            return (double) ((CallSite) cache.get()).getTarget().invokeExact(set, key);
        } catch (Throwable e) {
            throw Linkage$.<RuntimeException>pass(e);
        }
    }

    private static MethodType type$7() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = Object.class;
        parameters[1] = long.class;
        MethodType type = MethodType.methodType(double.class, parameters);
        return type;
    }

    private static long site$8(Object key) {
        Linkage$ cache = Linkage$.cells.get(9);
        if (cache == null) {
            try {
                cache = Linkage$.keep(9, (Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), "")), null);
            } catch (LinkageError e) {
                cache = Linkage$.keep(9, null, e);
            }
        }
        try {
            return (long) ((CallSite) cache.get()).getTarget().invokeExact(key);
        } catch (Throwable e) {
            throw Linkage$.<RuntimeException>pass(e);
        }
    }

    private static boolean site$9(Object t, long value0) {
        Linkage$ cache = Linkage$.cells.get(10);
        if (cache == null) {
            try {
                cache = Linkage$.keep(10, (Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), "")), null);
            } catch (LinkageError e) {
                cache = Linkage$.keep(10, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) cache.get()).getTarget().invokeExact(t, value0);
        } catch (Throwable e) {
            throw Linkage$.<RuntimeException>pass(e);
        }
    }

    private static boolean site$10(Object t, long value0) {
        Linkage$ cache = Linkage$.cells.get(11);
        if (cache == null) {
            try {
                cache = Linkage$.keep(11, (Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), "")), null);
            } catch (LinkageError e) {
                cache = Linkage$.keep(11, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) cache.get()).getTarget().invokeExact(t, value0);
        } catch (Throwable e) {
            throw Linkage$.<RuntimeException>pass(e);
        }
    }

    private static boolean site$11(Object t, long value0) {
        Linkage$ cache = Linkage$.cells.get(12);
        if (cache == null) {
            try {
                cache = Linkage$.keep(12, (Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), "")), null);
            } catch (LinkageError e) {
                cache = Linkage$.keep(12, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) cache.get()).getTarget().invokeExact(t, value0);
        } catch (Throwable e) {
            throw Linkage$.<RuntimeException>pass(e);
        }
    }

    /**
     * Takes a primitive long and yields a Long, matching type$8. c(Collection) needs the boxed
     * form for the argument's Object contains.
     */
    private static Long site$12(long in) {
        Linkage$ cache = Linkage$.cells.get(13);
        if (cache == null) {
            try {
                cache = Linkage$.keep(13, (Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$8(), "")), null);
            } catch (LinkageError e) {
                cache = Linkage$.keep(13, null, e);
            }
        }
        try {
            return (Long) ((CallSite) cache.get()).getTarget().invokeExact(in);
        } catch (Throwable e) {
            throw Linkage$.<RuntimeException>pass(e);
        }
    }

    private static MethodType type$8() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = long.class;
        MethodType type = MethodType.methodType(Long.class, parameters);
        return type;
    }

    /**
     * The call yields nothing, and invokeExact without a cast matches type$9's void return.
     * d(long[]) calls this once, before any site$14 lookup.
     */
    private static void site$13(long[] array) {
        Linkage$ cache = Linkage$.cells.get(14);
        if (cache == null) {
            try {
                cache = Linkage$.keep(14, (Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$9(), "")), null);
            } catch (LinkageError e) {
                cache = Linkage$.keep(14, null, e);
            }
        }
        try {
            ((CallSite) cache.get()).getTarget().invokeExact(array);
        } catch (Throwable e) {
            throw Linkage$.<RuntimeException>pass(e);
        }
    }

    private static MethodType type$9() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = long[].class;
        MethodType type = MethodType.methodType(void.class, parameters);
        return type;
    }

    /**
     * d(long[]) treats a negative result as the key being absent from the array.
     */
    private static int site$14(long[] array, long key) {
        Linkage$ cache = Linkage$.cells.get(15);
        if (cache == null) {
            try {
                cache = Linkage$.keep(15, (Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$10(), "")), null);
            } catch (LinkageError e) {
                cache = Linkage$.keep(15, null, e);
            }
        }
        try {
            return (int) ((CallSite) cache.get()).getTarget().invokeExact(array, key);
        } catch (Throwable e) {
            throw Linkage$.<RuntimeException>pass(e);
        }
    }

    private static MethodType type$10() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = long[].class;
        parameters[1] = long.class;
        MethodType type = MethodType.methodType(int.class, parameters);
        return type;
    }

    /**
     * Receives a slot index, not a key; d(long[]) passes only indices of occupied slots.
     */
    private static void site$15(Object t, int value0) {
        Linkage$ cache = Linkage$.cells.get(16);
        if (cache == null) {
            try {
                cache = Linkage$.keep(16, (Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$11(), "")), null);
            } catch (LinkageError e) {
                cache = Linkage$.keep(16, null, e);
            }
        }
        try {
            ((CallSite) cache.get()).getTarget().invokeExact(t, value0);
        } catch (Throwable e) {
            throw Linkage$.<RuntimeException>pass(e);
        }
    }

    private static MethodType type$11() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = Object.class;
        parameters[1] = int.class;
        MethodType type = MethodType.methodType(void.class, parameters);
        return type;
    }

    private static long site$16(Object in) {
        Linkage$ cache = Linkage$.cells.get(17);
        if (cache == null) {
            try {
                cache = Linkage$.keep(17, (Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), "")), null);
            } catch (LinkageError e) {
                cache = Linkage$.keep(17, null, e);
            }
        }
        try {
            return (long) ((CallSite) cache.get()).getTarget().invokeExact(in);
        } catch (Throwable e) {
            throw Linkage$.<RuntimeException>pass(e);
        }
    }

    /**
     * Called by clear() with the table; typed (Object)void by type$12.
     */
    private static void site$17(Object table) {
        Linkage$ cache = Linkage$.cells.get(18);
        if (cache == null) {
            try {
                cache = Linkage$.keep(18, (Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$12(), "")), null);
            } catch (LinkageError e) {
                cache = Linkage$.keep(18, null, e);
            }
        }
        try {
            ((CallSite) cache.get()).getTarget().invokeExact(table);
        } catch (Throwable e) {
            throw Linkage$.<RuntimeException>pass(e);
        }
    }

    private static MethodType type$12() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = Object.class;
        MethodType type = MethodType.methodType(void.class, parameters);
        return type;
    }

    /**
     * site$18 and site$20 share type$13 but link separately, in cells 19 and 21.
     */
    private static boolean site$18(Object set, Object procedure) {
        Linkage$ cache = Linkage$.cells.get(19);
        if (cache == null) {
            try {
                cache = Linkage$.keep(19, (Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$13(), "")), null);
            } catch (LinkageError e) {
                cache = Linkage$.keep(19, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) cache.get()).getTarget().invokeExact(set, procedure);
        } catch (Throwable e) {
            throw Linkage$.<RuntimeException>pass(e);
        }
    }

    private static MethodType type$13() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = Object.class;
        parameters[1] = Object.class;
        MethodType type = MethodType.methodType(boolean.class, parameters);
        return type;
    }

    /**
     * Per-key hash, typed (long)int by type$14, which hashCode() sums over occupied slots.
     */
    private static int site$19(long value) {
        Linkage$ cache = Linkage$.cells.get(20);
        if (cache == null) {
            try {
                cache = Linkage$.keep(20, (Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$14(), "")), null);
            } catch (LinkageError e) {
                cache = Linkage$.keep(20, null, e);
            }
        }
        try {
            return (int) ((CallSite) cache.get()).getTarget().invokeExact(value);
        } catch (Throwable e) {
            throw Linkage$.<RuntimeException>pass(e);
        }
    }

    private static MethodType type$14() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = long.class;
        MethodType type = MethodType.methodType(int.class, parameters);
        return type;
    }

    private static boolean site$20(Object set, Object procedure) {
        Linkage$ cache = Linkage$.cells.get(21);
        if (cache == null) {
            try {
                cache = Linkage$.keep(21, (Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$13(), "")), null);
            } catch (LinkageError e) {
                cache = Linkage$.keep(21, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) cache.get()).getTarget().invokeExact(set, procedure);
        } catch (Throwable e) {
            throw Linkage$.<RuntimeException>pass(e);
        }
    }

    /**
     * The builder parameter is typed Object so the call matches type$15 exactly. toString discards
     * the returned StringBuilder.
     */
    private static StringBuilder site$21(Object builder, Object delim) {
        Linkage$ cache = Linkage$.cells.get(22);
        if (cache == null) {
            try {
                cache = Linkage$.keep(22, (Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$15(), "")), null);
            } catch (LinkageError e) {
                cache = Linkage$.keep(22, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cache.get()).getTarget().invokeExact(builder, delim);
        } catch (Throwable e) {
            throw Linkage$.<RuntimeException>pass(e);
        }
    }

    private static MethodType type$15() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = Object.class;
        parameters[1] = Object.class;
        MethodType type = MethodType.methodType(StringBuilder.class, parameters);
        return type;
    }

    /**
     * Final step of toString, producing the String from the builder.
     */
    private static String site$22(Object buf) {
        Linkage$ cache = Linkage$.cells.get(23);
        if (cache == null) {
            try {
                cache = Linkage$.keep(23, (Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$16(), "")), null);
            } catch (LinkageError e) {
                cache = Linkage$.keep(23, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(buf);
        } catch (Throwable e) {
            throw Linkage$.<RuntimeException>pass(e);
        }
    }

    private static MethodType type$16() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = Object.class;
        MethodType type = MethodType.methodType(String.class, parameters);
        return type;
    }

    // Caches each linked call site (or its linkage failure) by cell index.
    private static final class Linkage$ {
        /**
         * 24 cells: 1 holds the bootstrap handle, and 0 and 2 to 23 hold the site$ methods' call
         * sites. A null cell means that slot has not been linked yet.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(24);
        /**
         * Every keep call in this class passes either a value with a null error, or a null value
         * with an error.
         */
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only replaces null, so the first entry stored in a cell is permanent. A
         * thread that loses the race gets back the winner's entry, so all threads share one call
         * site per cell.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is thrown again on each call, the same instance every time, so a failed
         * link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are lookup, name, type and value, so args[2] must be the MethodType. The result
         * must be a CallSite whose target type equals it exactly. Otherwise ClassCastException or
         * WrongMethodTypeException is thrown, and the catch below wraps it in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle constant, Object... args) {
            try {
                Object linkage = constant.invokeWithArguments(args);
                if (!(linkage instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) linkage).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return linkage;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup. The result is
         * passed through identity of the class in args[2], so a value of the wrong type fails with
         * ClassCastException, which is then wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle constant, Object... args) {
            try {
                if (constant.type().parameterCount() < 2 || constant.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(constant.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError and NoSuchFieldException
         * to NoSuchFieldError. Anything else stays the default IncompatibleClassChangeError, which
         * the later checks overwrite when they match.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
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
            // The attached cause is the exception's own cause when it has one, and otherwise the
            // exception itself.
            failure.initCause(e.getCause() == null ? e : e.getCause());
            return failure;
        }

        /**
         * T is inferred as RuntimeException at each call, so checked throwables escape without a
         * throws clause. The cast is unchecked and erased, so nothing is converted at run time.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}
