/*
 * Presents the byte keys of an ac table as a collection: queries and removals are forwarded to the
 * table, while every add method throws UnsupportedOperationException. Most single operations go
 * through site$ helpers that link a call site on first use through the bootstrap Vr and cache it
 * in a Linkage$ cell. The bulk methods are built from those operations and the key iterator from
 * b(). equals, hashCode, toString and the array-based retain read the table's key array b and
 * state array q_2 directly, treating a slot as occupied only when its state is 1.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.ag;
import gnu.trove.i.a_2;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * View of the byte keys held by the backing table; removal goes through to the
 * table, adding is unsupported.
 */
public class af implements a_2 {
    /**
     * The backing table, kept by reference; the view holds no state of its own, so every call sees
     * the table as it is at that moment.
     */
    final ac b;

    /**
     * Package-private, so only code in this package builds a view over a table.
     */
    af(ac table) {
        this.b = table;
    }

    /**
     * Returns the table's v, the byte the table uses to stand for a null key, read fresh on each
     * call.
     */
    @Override
    public byte a() {
        return b.v;
    }

    /**
     * The count is whatever the target linked in cell 0 returns for the table.
     */
    @Override
    public int size() {
        return site$0(b);
    }

    /**
     * Uses its own call site in cell 2, not the one behind size; the view counts as empty when
     * that target returns zero.
     */
    @Override
    public boolean isEmpty() {
        return site$1(b) == 0;
    }

    /**
     * Membership is whatever the target in cell 3 answers for the table and the byte.
     */
    @Override
    public boolean a(byte entry) {
        return site$2(this.b, entry);
    }

    /**
     * Each call builds a fresh iterator over this view and the table; the collection-based retain
     * methods remove keys through it.
     */
    @Override
    public gnu.trove.d.g b() {
        return new ag(this, b);
    }

    /**
     * The key array comes from the target in cell 4, called with the table.
     */
    @Override
    public byte[] c() {
        return site$3(b);
    }

    /**
     * Passes the caller's array with the table to the target in cell 5 and returns whatever array
     * that target gives back.
     */
    @Override
    public byte[] a(byte[] dest) {
        return site$4(b, dest);
    }

    /**
     * Keys enter only through the map, so adding a key through the view always throws.
     */
    @Override
    public boolean b(byte entry) {
        throw new UnsupportedOperationException();
    }

    /**
     * Removes through the target in cell 6 and reports a change only when it returns non-null; a
     * null result reads as nothing removed.
     */
    @Override
    public boolean c(byte entry) {
        return null != site$5(this.b, entry);
    }

    /**
     * Every element is cast to Byte, so a non-Byte element throws ClassCastException rather than
     * giving false; the scan stops at the first missing key, and an empty collection yields true.
     */
    @Override
    public boolean a(
            Collection<?> collection) {
        for (Object elem : collection) {
            // site$7 turns the boxed element into a byte before the membership test linked in cell
            // 7.
            if (!site$6(b, site$7((Byte) elem))) {
                return false;
            }
        }

        return true;
    }

    /**
     * A view compared with itself is answered true without iterating; otherwise the other
     * collection's iterator is walked until a key is missing, and an empty collection yields true.
     */
    @Override
    public boolean a(gnu.trove.a_2 collection) {
        if (collection == this) {
            return true;
        }
        gnu.trove.d.g iter = collection.b();
        while (iter.hasNext()) {
            if (!site$8(b,iter.a())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Stops at the first element not found; an empty array yields true.
     */
    @Override
    public boolean b(byte[] array) {
        for (byte element : array) {
            if (!site$9(this.b,element)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Bulk adds throw like the single add, whatever the argument holds, even when it is empty.
     */
    @Override
    public boolean b(Collection<? extends Byte> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b(
            gnu.trove.a_2 es) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(byte[] array) {
        throw new UnsupportedOperationException();
    }

    /**
     * Walks this view's own keys and removes, through the iterator, each one the collection does
     * not contain; site$10 boxes the key so contains can match Byte elements, and an empty
     * collection removes every key.
     */
    @Override
    public boolean c(
            Collection<?> collection) {
        boolean modified = false;
        for (gnu.trove.d.g it = b(); it.hasNext();) {
            if (!collection.contains(site$10(it.a()))) {
                it.remove();
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Retaining against itself keeps every key, so it returns false at once; otherwise each key
     * the other collection lacks is removed through the iterator.
     */
    @Override
    public boolean c(gnu.trove.a_2 collection) {
        if (this == collection) {
            return false;
        }
        boolean modified = false;
        gnu.trove.d.g iter = b();
        while (iter.hasNext()) {
            if (!collection.a(iter.a())) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean d(byte[] array) {
        boolean changed = false;
        // The caller's array is handed to site$11 before the scan and then searched by site$12,
        // where a negative result counts as absent; the same array object is used for both.
        site$11(array);
        // The key and state arrays are read into locals once, so the whole scan works on the
        // arrays the table held when it started.
        final byte[] keys = this.b.b;
        final byte[] states = this.b.q_2;

        // Scans slots from the top index down and tests only slots whose state is 1, removing by
        // slot index through site$13 rather than by key value.
        for (int i = keys.length; i-- > 0;) {
            if (states[i] == 1
                    && site$12(array,keys[i]) < 0) {
                site$13(this.b,i);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Unlike the containment check, elements that are not Byte are skipped silently here; each
     * Byte is converted by site$14 and removed through c, and the result is true if any removal
     * reported a change.
     */
    @Override
    public boolean d(
            Collection<?> collection) {
        boolean modified = false;
        for (Object element : collection) {
            if (element instanceof Byte) {
                if (c(site$14((Byte) element))) {
                    modified = true;
                }
            }
        }
        return modified;
    }

    /**
     * Removing all of itself empties the view through clear and reports true even when it was
     * already empty.
     */
    @Override
    public boolean d(gnu.trove.a_2 collection) {
        if (collection == this) {
            clear();
            return true;
        }
        boolean modified = false;
        gnu.trove.d.g iter = collection.b();
        while (iter.hasNext()) {
            if (c(iter.a())) {
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Walks the array from its last element to its first, removing each through c; an empty array
     * yields false.
     */
    @Override
    public boolean e(byte[] array) {
        boolean modified = false;
        for (int i = array.length; i-- > 0;) {
            if (c(array[i])) {
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Clearing is handed to the target in cell 16 together with the table.
     */
    @Override
    public void clear() {
        site$15(b);
    }

    /**
     * Passes the table and the procedure to the target in cell 17 and returns its boolean.
     */
    @Override
    public boolean a(gnu.trove.g.h sink) {
        return site$16(b,sink);
    }

    /**
     * Equal to any a_2 of the same size that contains every occupied key of this table; the other
     * side need not be a view. For example, keys {3, 7} here and an a_2 of size 2 answering true
     * for 3 and 7 compare equal.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof a_2)) {
            return false;
        }
        a_2 that = (a_2) other;
        if (that.size() != size()) {
            return false;
        }

        for (int i = b.q_2.length; i-- > 0;) {
            if (b.q_2[i] == 1) {
                if (!that.a(b.b[i])) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Sums site$17 over the occupied keys, each byte widened to int, so slot order does not matter
     * and the sum wraps on overflow; an empty view hashes to 0.
     */
    @Override
    public int hashCode() {
        int hashcode = 0;
        for (int i = b.q_2.length; i-- > 0;) {
            if (b.q_2[i] == 1) {
                hashcode += site$17(b.b[i]);
            }
        }
        return hashcode;
    }

    /**
     * Starts from the text bX$dz.y yields, writes keys from the highest slot down with a separator
     * before every key but the first, and lets site$20 produce the final String.
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(bX$dz.y(""));
        boolean first = true;
        for (int i = b.q_2.length; i-- > 0;) {
            if (b.q_2[i] == 1) {
                if (first) {
                    first = false;
                } else {
                    site$18(buf,bX$dz.y(""));
                }
                // The byte key reaches site$19 widened to int.
                site$19(buf,b.b[i]);
            }
        }

        return site$20(buf);
    }

    /**
     * Bootstrap for the call sites below: decodes the owner class, member name and
     * descriptor from the static argument, keyed by the call site name, and binds a
     * static (tag 0xB8) or virtual handle.
     */
    private static Object Vr(MethodHandles.Lookup lookup, String name, MethodType type, String data) {
        int unusedCounter = 0;
        Object unusedResult = null;
        int state = 0;
        Exception failure = null;
        // The body runs at most once: state becomes 2 before any work, so any exception makes the
        // while test fail and the method reaches the BootstrapMethodError at its end.
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int mixA = 0;
                int mixB = 0;
                int mixC = 0;
                int mixD = 0;
                // Each key word packs two chars of name, the higher-indexed one in the upper 16
                // bits; key[1], for example, holds name[3] above name[2]. A name shorter than
                // eight chars throws inside the try and ends in BootstrapMethodError.
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                char[] decoded = data.toCharArray();
                int length = decoded.length;
                for (int pos = 0; pos < length; pos++) {
                    // At the start of every block of eight chars the four accumulators are stirred
                    // by 48 rounds adding in the key words in turn; their state carries over
                    // between blocks.
                    if (pos % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            mixB += mixA + (mixA << 6 ^ mixA >> 8) + (key[round % 4] + round);
                            mixA += mixB + (mixB << 6 ^ mixB >> 8) + (key[round % 4] + round);
                            mixD += mixC + (mixC << 6 ^ mixC >> 8) + (key[round % 4] + round);
                            mixC += mixD + (mixD << 6 ^ mixD >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Each char is XORed with 16 bits of one accumulator, the upper half of mixA
                    // or mixC and the lower half of mixB or mixD, the pattern repeating every four
                    // positions.
                    switch (pos % 8) {
                        case 0:
                            decoded[pos] = (char) (mixA >> 16 ^ decoded[pos]);
                            break;
                        case 1:
                            decoded[pos] = (char) (mixB ^ decoded[pos]);
                            break;
                        case 2:
                            decoded[pos] = (char) (mixC >> 16 ^ decoded[pos]);
                            break;
                        case 3:
                            decoded[pos] = (char) (mixD ^ decoded[pos]);
                            break;
                        case 4:
                            decoded[pos] = (char) (mixA >> 16 ^ decoded[pos]);
                            break;
                        case 5:
                            decoded[pos] = (char) (mixB ^ decoded[pos]);
                            break;
                        case 6:
                            decoded[pos] = (char) (mixC >> 16 ^ decoded[pos]);
                            break;
                        case 7:
                            decoded[pos] = (char) (mixD ^ decoded[pos]);
                            break;
                        default:
                            break;
                    }
                }
                // The decoded text holds a tag, a class-name length n, the class name at 2 to n+1,
                // a member-name length m at n+2, the name at n+3 to n+m+2 and the descriptor after
                // it; with n = 4 and m = 6 the descriptor starts at index 13.
                Class<?> owner = Class.forName(new String(decoded, 2, decoded[1]));
                MethodHandle found;
                switch (decoded[0]) {
                    case '\u00b8':
                        found = lookup.findStatic(owner, new String(decoded, decoded[1] + 3, decoded[decoded[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(decoded, decoded[1] + decoded[decoded[1] + 2] + 3,
                                decoded.length - (decoded[1] + decoded[decoded[1] + 2] + 3)), af.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(decoded, decoded[1] + 3, decoded[decoded[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(decoded, decoded[1] + decoded[decoded[1] + 2] + 3,
                                decoded.length - (decoded[1] + decoded[decoded[1] + 2] + 3)), af.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the call site's type, so the Object-typed
                // parameters of the site$ helpers are cast on each call; an impossible adaptation
                // throws here and ends in BootstrapMethodError.
                handle = found.asType(type);
            } catch (Exception ex) {
                failure = ex;
                continue;
            }
            // A ConstantCallSite keeps its target for good, so decoding and lookup run once per
            // call site.
            return new ConstantCallSite(handle);
        }
        Exception lastFailure = failure;
        throw new BootstrapMethodError();
    }

    /**
     * Reads its cell and, when empty, has Linkage$.site run the bootstrap with a fresh lookup, the
     * site type and the static argument, then stores the call site or the LinkageError. site$0
     * uses cell 0 and every other site$N uses cell N+1, since cell 1 holds the bootstrap handle,
     * so site$20 ends at cell 21 of 22.
     */
    private static int site$0(
            Object first) {
        Linkage$ cc = Linkage$.cells.get(0);
        if (cc == null) {
            try {
                cc = Linkage$.keep(0,Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "",type$1(),
                        ""),null);
            } catch (LinkageError ex) {
                cc = Linkage$.keep(0,null,ex);
            }
        }
        try {
            // invokeExact needs the exact (Object)int type of type$1, which is why the argument is
            // typed Object.
            return (int) ((CallSite) cc.get()).getTarget().invokeExact(first);
        } catch (Throwable ex) {
            throw Linkage$.pass(ex);
        }
    }

    /**
     * Resolves Vr itself as a static handle of type type$0 and caches it in cell 1, shared by
     * every call site; reflective failures become the matching LinkageError through failure so
     * they can be stored.
     */
    private static MethodHandle handle$0() {
        Linkage$ cc = Linkage$.cells.get(1);
        if (cc == null) {
            try {
                cc = Linkage$.keep(1,MethodHandles.lookup().findStatic(
                        af.class,"",type$0()),null);
            } catch (ReflectiveOperationException ex) {
                cc = Linkage$.keep(1,null,Linkage$.failure(ex));
            } catch (LinkageError ex) {
                cc = Linkage$.keep(1,null,ex);
            }
        }
        return (MethodHandle) cc.get();
    }

    /**
     * The bootstrap signature: lookup, name, call site type and the static String argument,
     * returning Object.
     */
    private static MethodType type$0() {
        final Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class,
                String.class,MethodType.class,String.class};
        return MethodType.methodType(Object.class,types);
    }

    /**
     * (Object)int, shared by the call sites behind size and isEmpty.
     */
    private static MethodType type$1() {
        final Class<?>[] types = new Class<?>[]{Object.class};
        return MethodType.methodType(int.class,types);
    }

    /**
     * Same target type as site$0 but linked separately in cell 2, so the two may resolve to
     * different members.
     */
    private static int site$1(
            Object first) {
        Linkage$ cc = Linkage$.cells.get(2);
        if (cc == null) {
            try {
                cc = Linkage$.keep(2,Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "",type$1(),
                        ""),null);
            } catch (LinkageError ex) {
                cc = Linkage$.keep(2,null,ex);
            }
        }
        try {
            return (int) ((CallSite) cc.get()).getTarget().invokeExact(first);
        } catch (Throwable ex) {
            throw Linkage$.pass(ex);
        }
    }

    private static boolean site$2(
            Object first,byte second) {
        Linkage$ cc = Linkage$.cells.get(3);
        if (cc == null) {
            try {
                cc = Linkage$.keep(3,Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "",type$2(),
                        ""),null);
            } catch (LinkageError ex) {
                cc = Linkage$.keep(3,null,ex);
            }
        }
        try {
            return (boolean) ((CallSite) cc.get()).getTarget().invokeExact(first,
                    second);
        } catch (Throwable ex) {
            throw Linkage$.pass(ex);
        }
    }

    /**
     * (Object, byte)boolean, shared by the call sites in cells 3, 7, 9 and 10.
     */
    private static MethodType type$2() {
        final Class<?>[] types = new Class<?>[]{Object.class,byte.class};
        return MethodType.methodType(boolean.class,types);
    }

    private static byte[] site$3(
            Object first) {
        Linkage$ cc = Linkage$.cells.get(4);
        if (cc == null) {
            try {
                cc = Linkage$.keep(4,Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "",type$3(),
                        ""),null);
            } catch (LinkageError ex) {
                cc = Linkage$.keep(4,null,ex);
            }
        }
        try {
            return (byte[]) ((CallSite) cc.get()).getTarget().invokeExact(first);
        } catch (Throwable ex) {
            throw Linkage$.pass(ex);
        }
    }

    private static MethodType type$3() {
        final Class<?>[] types = new Class<?>[]{Object.class};
        return MethodType.methodType(byte[].class,types);
    }

    private static byte[] site$4(
            Object first,byte[] second) {
        Linkage$ cc = Linkage$.cells.get(5);
        if (cc == null) {
            try {
                cc = Linkage$.keep(5,Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "",type$4(),
                        ""),null);
            } catch (LinkageError ex) {
                cc = Linkage$.keep(5,null,ex);
            }
        }
        try {
            return (byte[]) ((CallSite) cc.get()).getTarget().invokeExact(first,
                    second);
        } catch (Throwable ex) {
            throw Linkage$.pass(ex);
        }
    }

    private static MethodType type$4() {
        final Class<?>[] types = new Class<?>[]{Object.class,byte[].class};
        return MethodType.methodType(byte[].class,types);
    }

    /**
     * Returns Object, so c can test the result against null.
     */
    private static Object site$5(
            Object first,byte second) {
        Linkage$ cc = Linkage$.cells.get(6);
        if (cc == null) {
            try {
                cc = Linkage$.keep(6,Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "",type$5(),
                        ""),null);
            } catch (LinkageError ex) {
                cc = Linkage$.keep(6,null,ex);
            }
        }
        try {
            return (Object) ((CallSite) cc.get()).getTarget().invokeExact(first,
                    second);
        } catch (Throwable ex) {
            throw Linkage$.pass(ex);
        }
    }

    private static MethodType type$5() {
        final Class<?>[] types = new Class<?>[]{Object.class,byte.class};
        return MethodType.methodType(Object.class,types);
    }

    private static boolean site$6(
            Object first,byte second) {
        Linkage$ cc = Linkage$.cells.get(7);
        if (cc == null) {
            try {
                cc = Linkage$.keep(7,Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "",type$2(),
                        ""),null);
            } catch (LinkageError ex) {
                cc = Linkage$.keep(7,null,ex);
            }
        }
        try {
            return (boolean) ((CallSite) cc.get()).getTarget().invokeExact(first,
                    second);
        } catch (Throwable ex) {
            throw Linkage$.pass(ex);
        }
    }

    private static byte site$7(
            Object first) {
        Linkage$ cc = Linkage$.cells.get(8);
        if (cc == null) {
            try {
                cc = Linkage$.keep(8,Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "",type$6(),
                        ""),null);
            } catch (LinkageError ex) {
                cc = Linkage$.keep(8,null,ex);
            }
        }
        try {
            return (byte) ((CallSite) cc.get()).getTarget().invokeExact(first);
        } catch (Throwable ex) {
            throw Linkage$.pass(ex);
        }
    }

    /**
     * (Object)byte, used by site$7 and site$14 to turn a boxed element into a byte.
     */
    private static MethodType type$6() {
        final Class<?>[] types = new Class<?>[]{Object.class};
        return MethodType.methodType(byte.class,types);
    }

    private static boolean site$8(
            Object first,byte second) {
        Linkage$ cc = Linkage$.cells.get(9);
        if (cc == null) {
            try {
                cc = Linkage$.keep(9,Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "",type$2(),
                        ""),null);
            } catch (LinkageError ex) {
                cc = Linkage$.keep(9,null,ex);
            }
        }
        try {
            return (boolean) ((CallSite) cc.get()).getTarget().invokeExact(first,
                    second);
        } catch (Throwable ex) {
            throw Linkage$.pass(ex);
        }
    }

    private static boolean site$9(
            Object first,byte second) {
        Linkage$ cc = Linkage$.cells.get(10);
        if (cc == null) {
            try {
                cc = Linkage$.keep(10,Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "",type$2(),
                        ""),null);
            } catch (LinkageError ex) {
                cc = Linkage$.keep(10,null,ex);
            }
        }
        try {
            return (boolean) ((CallSite) cc.get()).getTarget().invokeExact(first,
                    second);
        } catch (Throwable ex) {
            throw Linkage$.pass(ex);
        }
    }

    /**
     * Takes a primitive byte and yields a Byte, so retain can query a java.util.Collection with
     * contains.
     */
    private static Byte site$10(
            byte first) {
        Linkage$ cc = Linkage$.cells.get(11);
        if (cc == null) {
            try {
                cc = Linkage$.keep(11,Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "",type$7(),
                        ""),null);
            } catch (LinkageError ex) {
                cc = Linkage$.keep(11,null,ex);
            }
        }
        try {
            return (Byte) ((CallSite) cc.get()).getTarget().invokeExact(first);
        } catch (Throwable ex) {
            throw Linkage$.pass(ex);
        }
    }

    private static MethodType type$7() {
        final Class<?>[] types = new Class<?>[]{byte.class};
        return MethodType.methodType(Byte.class,types);
    }

    /**
     * Returns nothing; its only effect is whatever the target does with the array it is given.
     */
    private static void site$11(
            byte[] first) {
        Linkage$ cc = Linkage$.cells.get(12);
        if (cc == null) {
            try {
                cc = Linkage$.keep(12,Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "",type$8(),
                        ""),null);
            } catch (LinkageError ex) {
                cc = Linkage$.keep(12,null,ex);
            }
        }
        try {
            ((CallSite) cc.get()).getTarget().invokeExact(first);
        } catch (Throwable ex) {
            throw Linkage$.pass(ex);
        }
    }

    private static MethodType type$8() {
        final Class<?>[] types = new Class<?>[]{byte[].class};
        return MethodType.methodType(void.class,types);
    }

    /**
     * The int it returns is read only by its sign.
     */
    private static int site$12(
            byte[] first,byte second) {
        Linkage$ cc = Linkage$.cells.get(13);
        if (cc == null) {
            try {
                cc = Linkage$.keep(13,Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "",type$9(),
                        ""),null);
            } catch (LinkageError ex) {
                cc = Linkage$.keep(13,null,ex);
            }
        }
        try {
            return (int) ((CallSite) cc.get()).getTarget().invokeExact(first,second);
        } catch (Throwable ex) {
            throw Linkage$.pass(ex);
        }
    }

    private static MethodType type$9() {
        final Class<?>[] types = new Class<?>[]{byte[].class,byte.class};
        return MethodType.methodType(int.class,types);
    }

    /**
     * Takes a slot index, not a key, and returns nothing.
     */
    private static void site$13(
            Object first,int second) {
        Linkage$ cc = Linkage$.cells.get(14);
        if (cc == null) {
            try {
                cc = Linkage$.keep(14,Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "",type$10(),
                        ""),null);
            } catch (LinkageError ex) {
                cc = Linkage$.keep(14,null,ex);
            }
        }
        try {
            ((CallSite) cc.get()).getTarget().invokeExact(first,second);
        } catch (Throwable ex) {
            throw Linkage$.pass(ex);
        }
    }

    private static MethodType type$10() {
        final Class<?>[] types = new Class<?>[]{Object.class,int.class};
        return MethodType.methodType(void.class,types);
    }

    private static byte site$14(
            Object first) {
        Linkage$ cc = Linkage$.cells.get(15);
        if (cc == null) {
            try {
                cc = Linkage$.keep(15,Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "",type$6(),
                        ""),null);
            } catch (LinkageError ex) {
                cc = Linkage$.keep(15,null,ex);
            }
        }
        try {
            return (byte) ((CallSite) cc.get()).getTarget().invokeExact(first);
        } catch (Throwable ex) {
            throw Linkage$.pass(ex);
        }
    }

    private static void site$15(
            Object first) {
        Linkage$ cc = Linkage$.cells.get(16);
        if (cc == null) {
            try {
                cc = Linkage$.keep(16,Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "",type$11(),
                        ""),null);
            } catch (LinkageError ex) {
                cc = Linkage$.keep(16,null,ex);
            }
        }
        try {
            ((CallSite) cc.get()).getTarget().invokeExact(first);
        } catch (Throwable ex) {
            throw Linkage$.pass(ex);
        }
    }

    private static MethodType type$11() {
        final Class<?>[] types = new Class<?>[]{Object.class};
        return MethodType.methodType(void.class,types);
    }

    private static boolean site$16(
            Object first,Object second) {
        Linkage$ cc = Linkage$.cells.get(17);
        if (cc == null) {
            try {
                cc = Linkage$.keep(17,Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "",type$12(),
                        ""),null);
            } catch (LinkageError ex) {
                cc = Linkage$.keep(17,null,ex);
            }
        }
        try {
            return (boolean) ((CallSite) cc.get()).getTarget().invokeExact(first,
                    second);
        } catch (Throwable ex) {
            throw Linkage$.pass(ex);
        }
    }

    private static MethodType type$12() {
        final Class<?>[] types = new Class<?>[]{Object.class,Object.class};
        return MethodType.methodType(boolean.class,types);
    }

    /**
     * Takes the key widened to int and returns the int added into the hash.
     */
    private static int site$17(
            int first) {
        Linkage$ cc = Linkage$.cells.get(18);
        if (cc == null) {
            try {
                cc = Linkage$.keep(18,Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "",type$13(),
                        ""),null);
            } catch (LinkageError ex) {
                cc = Linkage$.keep(18,null,ex);
            }
        }
        try {
            return (int) ((CallSite) cc.get()).getTarget().invokeExact(first);
        } catch (Throwable ex) {
            throw Linkage$.pass(ex);
        }
    }

    private static MethodType type$13() {
        final Class<?>[] types = new Class<?>[]{int.class};
        return MethodType.methodType(int.class,types);
    }

    /**
     * Two Object arguments, here the builder and the separator text, returning StringBuilder.
     */
    private static StringBuilder site$18(
            Object first,Object second) {
        Linkage$ cc = Linkage$.cells.get(19);
        if (cc == null) {
            try {
                cc = Linkage$.keep(19,Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "",type$14(),
                        ""),null);
            } catch (LinkageError ex) {
                cc = Linkage$.keep(19,null,ex);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cc.get()).getTarget()
                    .invokeExact(first,second);
        } catch (Throwable ex) {
            throw Linkage$.pass(ex);
        }
    }

    private static MethodType type$14() {
        final Class<?>[] types = new Class<?>[]{Object.class,Object.class};
        return MethodType.methodType(StringBuilder.class,types);
    }

    private static StringBuilder site$19(
            Object first,int second) {
        Linkage$ cc = Linkage$.cells.get(20);
        if (cc == null) {
            try {
                cc = Linkage$.keep(20,Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "",type$15(),
                        ""),null);
            } catch (LinkageError ex) {
                cc = Linkage$.keep(20,null,ex);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cc.get()).getTarget()
                    .invokeExact(first,second);
        } catch (Throwable ex) {
            throw Linkage$.pass(ex);
        }
    }

    private static MethodType type$15() {
        final Class<?>[] types = new Class<?>[]{Object.class,int.class};
        return MethodType.methodType(StringBuilder.class,types);
    }

    /**
     * Produces the String that toString returns from the builder.
     */
    private static String site$20(
            Object first) {
        Linkage$ cc = Linkage$.cells.get(21);
        if (cc == null) {
            try {
                cc = Linkage$.keep(21,Linkage$.site(handle$0(),
                        MethodHandles.lookup(), "",type$16(),
                        ""),null);
            } catch (LinkageError ex) {
                cc = Linkage$.keep(21,null,ex);
            }
        }
        try {
            return (String) ((CallSite) cc.get()).getTarget().invokeExact(first);
        } catch (Throwable ex) {
            throw Linkage$.pass(ex);
        }
    }

    private static MethodType type$16() {
        final Class<?>[] types = new Class<?>[]{Object.class};
        return MethodType.methodType(String.class,types);
    }

    /**
     * Holds, per cell, either a linked value or the error linking produced; of the 22 cells, 0 and
     * 2 to 21 hold call sites and 1 the bootstrap handle, so adding a site means growing the
     * array.
     */
    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(
                22);

        final Object value;

        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty cell and the method returns whatever the cell holds
         * afterwards, so a thread that loses a race uses the winner's result and drops its own.
         */
        static Linkage$ keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage$(value, error));
            return cells.get(slot);
        }

        /**
         * A cell that recorded an error rethrows that same error on every access, so a failed link
         * is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap and accepts the result only if it is a CallSite whose target type
         * equals args[2], the requested MethodType; Errors pass through and anything else is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object cs = bsm.invokeWithArguments(args);
                if (!(cs instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) cs).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return cs;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup, then passes
         * its result through an identity handle of the class in args[2], which converts the value
         * to that type or throws.
         */
        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2
                        || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Uses a LinkageError already set as the cause when there is one; otherwise picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by exception type, defaulting
         * to IncompatibleClassChangeError, and chains the original cause or the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(
                    ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * Rethrows any throwable without wrapping: the cast to T is erased, so checked exceptions
         * escape undeclared; the return type only lets callers write throw in front of the call.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
