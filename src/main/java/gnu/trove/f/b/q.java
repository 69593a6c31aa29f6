/*
 * Presents the char entries of a backing hash j as a collection view that answers queries and
 * removes entries but does not add them. Counts, membership tests, array copies, per-entry visits
 * and clearing are forwarded to the backing object through private site$N helpers. Four of the
 * add-style methods throw UnsupportedOperationException. Removal works in one of two ways: it
 * scans the backing value and state arrays and deletes by slot index, or it walks an iterator from
 * b() and calls remove on it, so every change lands in the shared storage. Each site$N helper
 * looks up its own slot in Linkage$.cells, links a call site through the bootstrap BX on first
 * use, and then invokes that cached site's target.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.n;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Char view over the backing hash {@link #b}. Additions are unsupported;
 * removals are applied to the backing storage.
 */
public class q implements gnu.trove.b_2 {
    /**
     * Backing hash shared with its owner. The removal loops read its v and q_2 arrays with the
     * same slot index, counting up to v.length, so they rely on q_2 being at least as long as v.
     */
    final j b;

    protected q(j charHash) {
        this.b = charHash;
    }

    @Override
    public gnu.trove.d.p b() {
        // Passes the backing hash as both constructor arguments of n. The retain methods depend on
        // this iterator's remove to delete entries from the backing storage.
        return new n(this.b, this.b);
    }

    @Override
    public char a() {
        return site$0(this.b);
    }

    @Override
    public int size() {
        return site$1(this.b);
    }

    @Override
    public boolean isEmpty() {
        // The view is empty exactly when the count returned by site$2 equals zero.
        return 0 == site$2(this.b);
    }

    @Override
    public boolean a(char c) {
        return site$3(this.b, c);
    }

    @Override
    public char[] c() {
        return site$4(this.b);
    }

    @Override
    public char[] a(char[] array) {
        return site$5(this.b, array);
    }

    @Override
    public boolean b(char c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(char c) {
        // The value and state arrays are read once before the loop, so the loop scans the arrays
        // that were in place when the call began.
        char[] vs = this.b.v;
        byte[] states = this.b.q_2;
        // Scans slots from the highest index down to 0. With v.length 8, index 7 is tested first
        // and index 0 last.
        int length = vs.length;
        while (length-- > 0) {
            // A slot counts as live when its state is neither 0 nor 2. The first live slot holding
            // c is deleted by index through site$6 and the method returns at once, so one call
            // removes at most one slot.
            if (states[length] != 0 && states[length] != 2 && c == vs[length]) {
                site$6(this.b, length);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean a(Collection<?> collection) {
        // Returns false at the first element that is not a Character, including null, or whose
        // unboxed value site$8 rejects. An empty collection returns true.
        for (Object obj : collection) {
            if (obj instanceof Character) {
                if (!site$8(this.b, site$7((Character) obj))) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean a(gnu.trove.b_2 other) {
        // Walks the other view's iterator and stops at the first value that site$9 rejects. An
        // empty other view gives true.
        gnu.trove.d.p it = other.b();
        while (it.hasNext()) {
            if (!site$9(this.b, it.a())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean b(char[] chars) {
        // Each char is checked in array order, and the first one site$10 rejects ends the loop
        // with false. An empty array returns true.
        for (char c : chars) {
            if (!site$10(this.b, c)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean b(Collection<? extends Character> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b(gnu.trove.b_2 other) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(char[] chars) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(Collection<?> collection) {
        // modified becomes true on the first removal and stays true.
        boolean modified = false;
        gnu.trove.d.p it = b();
        while (it.hasNext()) {
            // Each entry is boxed through site$11 so it can be tested against a Collection of
            // objects. Entries the collection lacks are removed with it.remove(), which keeps the
            // iterator in step with the backing storage.
            if (!collection.contains(site$11(it.a()))) {
                it.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean c(gnu.trove.b_2 other) {
        // Retaining against itself keeps every entry, so the method reports no change without
        // iterating.
        if (this == other) {
            return false;
        }
        boolean modified = false;
        gnu.trove.d.p it = b();
        while (it.hasNext()) {
            // Membership is asked of the other view through a(char). An entry it lacks is removed
            // through this view's iterator.
            if (!other.a(it.a())) {
                it.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean d(char[] chars) {
        boolean modified = false;
        // site$12 receives the caller's array itself, not a copy, before any value is looked up in
        // it.
        site$12(chars);
        char[] vs = this.b.v;
        byte[] states = this.b.q_2;
        int length = vs.length;
        while (length-- > 0) {
            // Only slots whose state is exactly 1 are considered here, a narrower test than the
            // one in c(char). A slot is removed by index through site$14 when site$13 returns a
            // negative result for its value.
            if (states[length] == 1 && site$13(chars, vs[length]) < 0) {
                site$14(this.b, length);
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean d(Collection<?> collection) {
        boolean modified = false;
        for (Object obj : collection) {
            // Elements that are not Character are skipped without ending the loop. Each Character
            // is removed through c(char), which deletes at most one slot per call. The result is
            // true when any removal succeeded.
            if ((obj instanceof Character) && c(site$15((Character) obj))) {
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean d(gnu.trove.b_2 other) {
        // Removing a view from itself clears the backing storage and reports true even when
        // nothing was stored. It also avoids iterating the other view while this removal changes
        // it.
        if (this == other) {
            clear();
            return true;
        }
        boolean modified = false;
        // Iterates the other view and removes each of its values from this one through c(char).
        gnu.trove.d.p it = other.b();
        while (it.hasNext()) {
            if (c(it.a())) {
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean e(char[] chars) {
        boolean modified = false;
        // Walks the array from its last element to its first. Each element, duplicates included,
        // triggers its own call to c(char).
        int length = chars.length;
        while (length-- > 0) {
            if (c(chars[length])) {
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public void clear() {
        // Clearing goes straight to the backing hash through site$16, so the owner sees it empty
        // as well.
        site$16(this.b);
    }

    @Override
    public boolean a(gnu.trove.g.q procedure) {
        // The procedure is handed to the backing hash through site$17, and that call's boolean
        // result is returned unchanged.
        return site$17(this.b, procedure);
    }

    @Override
    public String toString() {
        // The builder starts with a prefix from bX$dz.y. site$18 then runs the backing hash over
        // an r procedure that holds this view and the builder. site$19 applies a second bX$dz.y
        // value to the builder, and site$20 produces the returned String.
        StringBuilder sb = new StringBuilder(bX$dz.y(""));
        site$18(this.b, new r(this, sb));
        site$19(sb, bX$dz.y(""));
        return site$20(sb);
    }

    // Bootstrap method: decodes owner class, member name and descriptor from the
    // encoded argument and links a constant call site to that method.
    private static Object BX(MethodHandles.Lookup lookup, String name, MethodType methodType, String encoded) {
        int i = 0;
        boolean done = false;
        Object obj = null;
        Exception failure = null;
        // The loop body runs at most once. done is set true before any work, so both a success and
        // a caught exception leave the loop.
        while (!done) {
            MethodHandle handle;
            try {
                done = true;
                int s0 = 0;
                int s1 = 0;
                int s2 = 0;
                int s3 = 0;
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                // The key is packed from the first eight chars of the call-site name, two chars
                // per int, with the odd-indexed char in the high 16 bits. A name shorter than
                // eight chars throws inside the try.
                key[0] = (nameChars[1] << 16) | nameChars[0];
                key[1] = (nameChars[3] << 16) | nameChars[2];
                key[2] = (nameChars[5] << 16) | nameChars[4];
                key[3] = (nameChars[7] << 16) | nameChars[6];
                char[] data = encoded.toCharArray();
                int length = data.length;
                for (int pos = 0; pos < length; pos++) {
                    // At the start of every block of eight chars, four running state words are
                    // stirred through 48 rounds of shift, xor and add. The key words are cycled by
                    // round % 4, and the state carries over between blocks.
                    if (pos % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            s1 += ((s0 << 6) ^ (s0 >> 8)) + s0 + key[round % 4] + round;
                            s0 += ((s1 << 6) ^ (s1 >> 8)) + s1 + key[round % 4] + round;
                            s3 += ((s2 << 6) ^ (s2 >> 8)) + s2 + key[round % 4] + round;
                            s2 += ((s3 << 6) ^ (s3 >> 8)) + s3 + key[round % 4] + round;
                        }
                    }
                    // Each char is XORed with one state word, chosen by pos % 8. Positions 0 to 7
                    // use s0, s1, s2, s3, s0, s1, s2, s3. s0 and s2 contribute their high 16 bits
                    // and s1 and s3 their low 16 bits, because the cast to char keeps only 16
                    // bits.
                    switch (pos % 8) {
                        case 0:
                            data[pos] = (char) ((s0 >> 16) ^ data[pos]);
                            break;
                        case 1:
                            data[pos] = (char) (s1 ^ data[pos]);
                            break;
                        case 2:
                            data[pos] = (char) ((s2 >> 16) ^ data[pos]);
                            break;
                        case 3:
                            data[pos] = (char) (s3 ^ data[pos]);
                            break;
                        case 4:
                            data[pos] = (char) ((s0 >> 16) ^ data[pos]);
                            break;
                        case 5:
                            data[pos] = (char) (s1 ^ data[pos]);
                            break;
                        case 6:
                            data[pos] = (char) ((s2 >> 16) ^ data[pos]);
                            break;
                        case 7:
                            data[pos] = (char) (s3 ^ data[pos]);
                            break;
                    }
                }
                // In the decoded array, data[1] is the length of the owner class name stored from
                // index 2. The char at data[1]+2 is the member name length, and the member name
                // starts at data[1]+3. The rest of the array is the method descriptor. Example:
                // with data[1] = 5 and data[7] = 3, the class name is data[2..6], the member name
                // is data[8..10] and the descriptor starts at index 11.
                Class owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle target;
                // Only the first decoded char selects the lookup kind: 184 chooses findStatic and
                // every other value findVirtual. In both cases the descriptor is resolved with q's
                // class loader.
                switch (data[0]) {
                    case 184:
                        target = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, (data[1] + data[data[1] + 2]) + 3, data.length - ((data[1] + data[data[1] + 2]) + 3)), q.class.getClassLoader()));
                        break;
                    default:
                        target = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, (data[1] + data[data[1] + 2]) + 3, data.length - ((data[1] + data[data[1] + 2]) + 3)), q.class.getClassLoader()));
                        break;
                }
                // asType adapts the found method to the type the call site expects, which
                // Linkage$.site later checks for exact equality.
                handle = target.asType(methodType);
            } catch (Exception e) {
                // Any exception is recorded and the loop exits through continue, because done is
                // already true. Control then reaches the BootstrapMethodError below.
                failure = e;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        Exception pending = failure;
        throw new BootstrapMethodError();
    }

    /**
     * Lazily links the call site cached in cell 0 with type (Object)char. A LinkageError is cached
     * in place of the site, so every later call rethrows it.
     */
    private static char site$0(Object set) {
        Linkage$ cell;
        Linkage$ cached = Linkage$.cells.get(0);
        if (cached != null) {
            cell = cached;
        } else {
            try {
                cell = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError e) {
                cell = Linkage$.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the call's static type to match type$1 exactly, which is why the
            // result is cast to char and the argument is typed Object. Any throwable from the
            // target is rethrown unchanged through Linkage$.pass.
            return (char) ((CallSite) cell.get()).getTarget().invokeExact(set);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap handle itself: a static method of q whose type, given by type$0, is
     * (Lookup, String, MethodType, String)Object, the same signature as BX. It is cached in cell 1
     * and shared by every site$N helper.
     */
    private static MethodHandle handle$0() {
        Linkage$ cell;
        Linkage$ cached = Linkage$.cells.get(1);
        if (cached != null) {
            return (MethodHandle) cached.get();
        }
        try {
            cell = Linkage$.keep(1, MethodHandles.lookup().findStatic(q.class, "", type$0()), null);
        } catch (ReflectiveOperationException e) {
            // A reflective failure is turned into a LinkageError, so cell.get() throws the same
            // kind of error as other linkage failures.
            cell = Linkage$.keep(1, null, Linkage$.failure(e));
        } catch (LinkageError e2) {
            cell = Linkage$.keep(1, null, e2);
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Bootstrap signature used by handle$0: (Lookup, String, MethodType, String) returning Object.
     */
    private static MethodType type$0() {
        Class[] parameters = new Class[4];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = String.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Type (Object)char, shared by site$0, site$7 and site$15.
     */
    private static MethodType type$1() {
        Class[] parameters = new Class[1];
        parameters[0] = Object.class;
        return MethodType.methodType(Character.TYPE, parameters);
    }

    /**
     * Same pattern as site$0, using cell 2 and type (Object)int. size() returns the result
     * unchanged.
     */
    private static int site$1(Object set) {
        Linkage$ cell;
        Linkage$ cached = Linkage$.cells.get(2);
        if (cached != null) {
            cell = cached;
        } else {
            try {
                cell = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError e) {
                cell = Linkage$.keep(2, null, e);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(set);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$2() {
        Class[] parameters = new Class[1];
        parameters[0] = Object.class;
        return MethodType.methodType(Integer.TYPE, parameters);
    }

    /**
     * Uses its own cell 3 although its type matches site$1, so each call site is linked and cached
     * separately.
     */
    private static int site$2(Object set) {
        Linkage$ cell;
        Linkage$ cached = Linkage$.cells.get(3);
        if (cached != null) {
            cell = cached;
        } else {
            try {
                cell = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(), ""), null);
            } catch (LinkageError e) {
                cell = Linkage$.keep(3, null, e);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(set);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 4 with type (Object, char)boolean. Membership tests in a(char) go through here.
     */
    private static boolean site$3(Object set, char c) {
        Linkage$ cell;
        Linkage$ cached = Linkage$.cells.get(4);
        if (cached != null) {
            cell = cached;
        } else {
            try {
                cell = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (LinkageError e) {
                cell = Linkage$.keep(4, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(set, c);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Type (Object, char)boolean, shared by site$3, site$8, site$9 and site$10.
     */
    private static MethodType type$3() {
        Class[] parameters = new Class[2];
        parameters[0] = Object.class;
        parameters[1] = Character.TYPE;
        return MethodType.methodType(Boolean.TYPE, parameters);
    }

    /**
     * Cell 5, returning a char[] produced by the backing hash for c().
     */
    private static char[] site$4(Object set) {
        Linkage$ cell;
        Linkage$ cached = Linkage$.cells.get(5);
        if (cached != null) {
            cell = cached;
        } else {
            try {
                cell = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(), ""), null);
            } catch (LinkageError e) {
                cell = Linkage$.keep(5, null, e);
            }
        }
        try {
            return (char[]) ((CallSite) cell.get()).getTarget().invokeExact(set);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$4() {
        Class[] parameters = new Class[1];
        parameters[0] = Object.class;
        return MethodType.methodType(char[].class, parameters);
    }

    /**
     * Cell 6. The caller's array is passed through as the second argument, and whatever array the
     * target returns is handed back.
     */
    private static char[] site$5(Object set, char[] chars) {
        Linkage$ cell;
        Linkage$ cached = Linkage$.cells.get(6);
        if (cached != null) {
            cell = cached;
        } else {
            try {
                cell = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(), ""), null);
            } catch (LinkageError e) {
                cell = Linkage$.keep(6, null, e);
            }
        }
        try {
            return (char[]) ((CallSite) cell.get()).getTarget().invokeExact(set, chars);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$5() {
        Class[] parameters = new Class[2];
        parameters[0] = Object.class;
        parameters[1] = char[].class;
        return MethodType.methodType(char[].class, parameters);
    }

    /**
     * Cell 7 with type (Object, int)void. The int is the slot index found by the scan in c(char).
     */
    private static void site$6(Object set, int i) {
        Linkage$ cell;
        Linkage$ cached = Linkage$.cells.get(7);
        if (cached != null) {
            cell = cached;
        } else {
            try {
                cell = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""), null);
            } catch (LinkageError e) {
                cell = Linkage$.keep(7, null, e);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(set, i);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Type (Object, int)void, shared by the slot-removal helpers site$6 and site$14.
     */
    private static MethodType type$6() {
        Class[] parameters = new Class[2];
        parameters[0] = Object.class;
        parameters[1] = Integer.TYPE;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 8. It receives the Character from a(Collection) typed as Object and yields a char.
     */
    private static char site$7(Object obj) {
        Linkage$ cell;
        Linkage$ cached = Linkage$.cells.get(8);
        if (cached != null) {
            cell = cached;
        } else {
            try {
                cell = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError e) {
                cell = Linkage$.keep(8, null, e);
            }
        }
        try {
            return (char) ((CallSite) cell.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 9, the membership test used by a(Collection).
     */
    private static boolean site$8(Object set, char c) {
        Linkage$ cell;
        Linkage$ cached = Linkage$.cells.get(9);
        if (cached != null) {
            cell = cached;
        } else {
            try {
                cell = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (LinkageError e) {
                cell = Linkage$.keep(9, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(set, c);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 10, the membership test used by a(b_2).
     */
    private static boolean site$9(Object set, char c) {
        Linkage$ cell;
        Linkage$ cached = Linkage$.cells.get(10);
        if (cached != null) {
            cell = cached;
        } else {
            try {
                cell = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (LinkageError e) {
                cell = Linkage$.keep(10, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(set, c);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 11, the membership test used by b(char[]).
     */
    private static boolean site$10(Object set, char c) {
        Linkage$ cell;
        Linkage$ cached = Linkage$.cells.get(11);
        if (cached != null) {
            cell = cached;
        } else {
            try {
                cell = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(), ""), null);
            } catch (LinkageError e) {
                cell = Linkage$.keep(11, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(set, c);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 12 with type (char)Character. The retain loop needs the boxed form for
     * Collection.contains.
     */
    private static Character site$11(char c) {
        Linkage$ cell;
        Linkage$ cached = Linkage$.cells.get(12);
        if (cached != null) {
            cell = cached;
        } else {
            try {
                cell = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$7(), ""), null);
            } catch (LinkageError e) {
                cell = Linkage$.keep(12, null, e);
            }
        }
        try {
            return (Character) ((CallSite) cell.get()).getTarget().invokeExact(c);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Type (char)Character, used only by site$11.
     */
    private static MethodType type$7() {
        Class[] parameters = new Class[1];
        parameters[0] = Character.TYPE;
        return MethodType.methodType(Character.class, parameters);
    }

    /**
     * Cell 13 with type (char[])void. It is applied to the caller's array before the retain scan
     * in d(char[]).
     */
    private static void site$12(char[] chars) {
        Linkage$ cell;
        Linkage$ cached = Linkage$.cells.get(13);
        if (cached != null) {
            cell = cached;
        } else {
            try {
                cell = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$8(), ""), null);
            } catch (LinkageError e) {
                cell = Linkage$.keep(13, null, e);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(chars);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$8() {
        Class[] parameters = new Class[1];
        parameters[0] = char[].class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 14 with type (char[], char)int. d(char[]) treats a negative result as absence.
     */
    private static int site$13(char[] chars, char c) {
        Linkage$ cell;
        Linkage$ cached = Linkage$.cells.get(14);
        if (cached != null) {
            cell = cached;
        } else {
            try {
                cell = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$9(), ""), null);
            } catch (LinkageError e) {
                cell = Linkage$.keep(14, null, e);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(chars, c);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$9() {
        Class[] parameters = new Class[2];
        parameters[0] = char[].class;
        parameters[1] = Character.TYPE;
        return MethodType.methodType(Integer.TYPE, parameters);
    }

    /**
     * Cell 15. It removes by slot index during the retain scan, using the same type as site$6 but
     * a separate cell.
     */
    private static void site$14(Object set, int i) {
        Linkage$ cell;
        Linkage$ cached = Linkage$.cells.get(15);
        if (cached != null) {
            cell = cached;
        } else {
            try {
                cell = Linkage$.keep(15, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(), ""), null);
            } catch (LinkageError e) {
                cell = Linkage$.keep(15, null, e);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(set, i);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 16, converting each Character in d(Collection) to a char.
     */
    private static char site$15(Object obj) {
        Linkage$ cell;
        Linkage$ cached = Linkage$.cells.get(16);
        if (cached != null) {
            cell = cached;
        } else {
            try {
                cell = Linkage$.keep(16, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(), ""), null);
            } catch (LinkageError e) {
                cell = Linkage$.keep(16, null, e);
            }
        }
        try {
            return (char) ((CallSite) cell.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 17 with type (Object)void, used only by clear().
     */
    private static void site$16(Object set) {
        Linkage$ cell;
        Linkage$ cached = Linkage$.cells.get(17);
        if (cached != null) {
            cell = cached;
        } else {
            try {
                cell = Linkage$.keep(17, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$10(), ""), null);
            } catch (LinkageError e) {
                cell = Linkage$.keep(17, null, e);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(set);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$10() {
        Class[] parameters = new Class[1];
        parameters[0] = Object.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 18 with type (Object, Object)boolean. The procedure is passed as a plain Object.
     */
    private static boolean site$17(Object set, Object obj) {
        Linkage$ cell;
        Linkage$ cached = Linkage$.cells.get(18);
        if (cached != null) {
            cell = cached;
        } else {
            try {
                cell = Linkage$.keep(18, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$11(), ""), null);
            } catch (LinkageError e) {
                cell = Linkage$.keep(18, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(set, obj);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$11() {
        Class[] parameters = new Class[2];
        parameters[0] = Object.class;
        parameters[1] = Object.class;
        return MethodType.methodType(Boolean.TYPE, parameters);
    }

    /**
     * Cell 19. toString uses it to run the r procedure over the backing hash and ignores its
     * boolean result.
     */
    private static boolean site$18(Object set, Object obj) {
        Linkage$ cell;
        Linkage$ cached = Linkage$.cells.get(19);
        if (cached != null) {
            cell = cached;
        } else {
            try {
                cell = Linkage$.keep(19, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$11(), ""), null);
            } catch (LinkageError e) {
                cell = Linkage$.keep(19, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(set, obj);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 20 with type (Object, Object)StringBuilder. toString discards the returned builder and
     * keeps using its own reference.
     */
    private static StringBuilder site$19(Object obj, Object obj2) {
        Linkage$ cell;
        Linkage$ cached = Linkage$.cells.get(20);
        if (cached != null) {
            cell = cached;
        } else {
            try {
                cell = Linkage$.keep(20, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$12(), ""), null);
            } catch (LinkageError e) {
                cell = Linkage$.keep(20, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$12() {
        Class[] parameters = new Class[2];
        parameters[0] = Object.class;
        parameters[1] = Object.class;
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Cell 21, the highest index in use, so the cell array needs 22 slots.
     */
    private static String site$20(Object obj) {
        Linkage$ cell;
        Linkage$ cached = Linkage$.cells.get(21);
        if (cached != null) {
            cell = cached;
        } else {
            try {
                cell = Linkage$.keep(21, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$13(), ""), null);
            } catch (LinkageError e) {
                cell = Linkage$.keep(21, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$13() {
        Class[] parameters = new Class[1];
        parameters[0] = Object.class;
        return MethodType.methodType(String.class, parameters);
    }

    // Caches, per call site index, either the linked value or the linkage failure.
    private static final class Linkage$ {
        /**
         * Indexes 0 to 21: cell 1 holds the bootstrap handle, and each of the other 21 cells holds
         * one call site.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(22);
        final Object value;
        final LinkageError error;

        Linkage$(Object obj, LinkageError linkageError) {
            this.value = obj;
            this.error = linkageError;
        }

        /**
         * compareAndSet installs a cell only into an empty slot. When threads race, the first
         * stored cell wins and every caller gets that same cell back from the re-read, while a
         * losing thread's own result is discarded.
         */
        static Linkage$ keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new Linkage$(value, error));
            return cells.get(i);
        }

        /**
         * A cached failure is rethrown on every use, so a site that failed to link never tries
         * again.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * arguments[2] is the expected MethodType. A result that is not a CallSite, or whose
         * target type differs, is rejected. Errors pass through as they are, and any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup. arguments[2]
         * is taken as the result class, and the bootstrap's result is passed through an identity
         * handle of that class, which converts or rejects it.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns the cause directly when it is already a LinkageError. Otherwise it picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by exception type, falling
         * back to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // Chains the original cause, or the exception itself when it has no cause, so the
            // lookup failure stays visible in the stack trace.
            error.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return error;
        }

        /**
         * Throws any Throwable without a checked-exception declaration by casting it to the
         * inferred type T. The method never returns; the RuntimeException return type only lets
         * callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
