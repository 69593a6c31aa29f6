/*
 * Exposes the short keys held by a backing object as a set-style collection: membership, bulk
 * tests, retain and remove operations, array export, equality, hashing and text output all read or
 * change that one shared object. Only the retain-by-array, equals and hashCode methods work on its
 * key and slot-state arrays directly; everything else goes through private static helpers. On
 * first use, each helper builds a call site through the bootstrap method. Bootstrap turns an
 * encoded string into a class, a method name and a descriptor, and returns a constant call site.
 * The linked site, or the LinkageError raised while linking it, is stored once per helper in a
 * shared cell table and reused by every later call.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.ji;
import gnu.trove.f.b.jd;
import gnu.trove.i_2;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The add forms b(short), b(Collection), b(i_2) and c(short[]) throw
 * UnsupportedOperationException, so through this class the owner can only be read or shrunk.
 */
public class jf implements gnu.trove.i.g {
    /**
     * Every method reads or changes this object, and it is never replaced after construction.
     * Instances built over the same owner therefore see each other's removals.
     */
    final jd b;

    public jf(final jd owner) {
        // No null check is made here.
        b = owner;
    }

    @Override
    public gnu.trove.d.ar b() {
        return new ji(b, b);
    }

    @Override
    public short a() {
        // The result comes from the helper linked in cell 0, called with the owner typed as
        // Object.
        return firstKey(b);
    }

    @Override
    public int size() {
        // Size and emptiness come from two separately linked helpers, cells 2 and 3.
        return sizeOf(b);
    }

    @Override
    public boolean isEmpty() {
        // Emptiness is a count of zero from the helper in cell 3, not a call to size.
        return 0 == countOf(b);
    }

    @Override
    public boolean a(short entry) {
        // Membership is answered by the helper in cell 4, linked to the type (Object,
        // short)boolean.
        return containsKey(b, entry);
    }

    @Override
    public short[] c() {
        return keysArray(b);
    }

    @Override
    public short[] a(short[] dest) {
        return keysArrayInto(b, dest);
    }

    @Override
    public boolean b(short entry) { throw new UnsupportedOperationException(); }
    /**
     * Returns true when the per-key state from stateAt differs from the state stateOf reports for
     * the owner as a whole. d(Collection), d(i_2) and e(short[]) record a change each time this
     * returns true.
     */
    @Override
    public boolean c(short entry) { return stateOf(b) != stateAt(b, entry); }

    @Override
    public boolean a(Collection<?> collection) {
        short key;
        Iterator<?> iterator = collection.iterator();
        while (iterator.hasNext()) {
            Object item = iterator.next();
            if (item instanceof Short) {
                // keyOf takes the element as Object, matching the (Object)short type it is linked
                // with, so no unboxing happens at this line.
                key = keyOf((Short) item);
                if (! containsOf(b, key)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean a(i_2 collection) {
        // Walks the argument's own iterator; an empty argument yields true without touching the
        // owner.
        final gnu.trove.d.ar iter = collection.b();
        while (iter.hasNext()) {
            if (! containsAllKeys(b, iter.a())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean b(short[] entries) {
        // The for-each loop dereferences entries, so a null array throws NullPointerException. An
        // empty array gives true.
        for (short entry : entries) {
            if (! containsAny(b, entry)) {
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
    public boolean c(short[] entries) { throw new UnsupportedOperationException(); }

    @Override
    public boolean c(Collection<?> collection) {
        boolean changed = false;
        gnu.trove.d.ar iter = b();
        while (iter.hasNext()) {
            if (! collection.contains(boxKey(iter.a()))) {
                iter.remove();
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean c(i_2 collection) {
        // Retaining everything of itself changes nothing, so the walk is skipped and false is
        // returned.
        if (this == collection) {
            return false;
        }
        boolean changed = false;
        gnu.trove.d.ar iter = b();
        while (iter.hasNext()) {
            // Membership in the other collection is asked through its own a(short), not through
            // this owner's helpers.
            if (! collection.a(iter.a())) {
                iter.remove();
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean d(short[] entries) {
        // Keeps only keys that appear in entries by working on the owner's arrays directly.
        // Entries first goes through sortKeys. Then every slot whose state byte is 1 has its key
        // looked up with indexOfKey; a negative index counts as not found, and the slot is handed
        // to removeAt. The caller's array itself is passed to sortKeys, so any reordering stays
        // visible to the caller afterwards.
        boolean changed = false;
        sortKeys(entries);
        // Both arrays are read once into locals and share slot indexes. The loop reads keys[i]
        // only where states[i] is 1.
        final short[] keys = b.b;
        final byte[] states = b.q_2;
        int index = keys.length;
        // Walks from the last slot down to 0 with a post-decrement test. For a length of 4 the
        // body sees 3, 2, 1, 0, and the loop ends when index goes from 0 to -1.
        while (index-- > 0) {
            if (
                    states[index] == 1 &&
                            indexOfKey(entries, keys[index]) < 0
                    ) {
                // Removal is by slot index, since the scan already knows the slot.
                removeAt(b, index);
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean d(Collection<?> collection) {
        // Each Short element is unboxed with keyAt and passed to c(short), and changed becomes
        // true if any call returns true. Elements of other types, null included, are skipped
        // silently; a(Collection), by contrast, returns false on them.
        boolean changed = false;
        short key;
        Iterator<?> iterator = collection.iterator();
        while (iterator.hasNext()) {
            Object item = iterator.next();
            if (item instanceof Short) {
                key = keyAt((Short) item);
                if (c(key)) {
                    changed = true;
                }
            }
        }
        return changed;
    }

    @Override
    public boolean d(i_2 collection) {
        // Removing all of its own elements empties the owner outright through clear. True is
        // returned even when the owner was already empty.
        if (this == collection) {
            clear();
            return true;
        }
        boolean changed = false;
        // Walks the other collection, not this one, so the number of c(short) calls equals the
        // argument's element count.
        gnu.trove.d.ar iter = collection.b();
        short key;
        while (iter.hasNext()) {
            key = iter.a();
            if (c(key)) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean e(short[] entries) {
        // Calls c(short) for each entry, from the last element to the first. A duplicate just
        // calls c again for the same key, and an empty array returns false.
        boolean changed = false;
        int index = entries.length;
        while (index-- > 0) {
            if (c(entries[index])) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void clear() {
        // All state lives in the owner, so clearing is a single call to the helper in cell 18.
        clearStore(b);
    }

    @Override
    public boolean a(gnu.trove.g.as procedure) {
        // Passes the procedure to the helper in cell 19 and returns its boolean unchanged.
        return forEachKey(b, procedure);
    }

    @Override
    public boolean equals(Object object) {
        if (! (object instanceof gnu.trove.i.g)) {
            return false;
        }
        final gnu.trove.i.g other;
        other = (gnu.trove.i.g) object;
        if (other.size() != size()) {
            return false;
        }
        int index = b.q_2.length;
        short key;
        while (index-- > 0) {
            // State byte 1 marks a slot whose key counts; slots with any other state are skipped.
            if (b.q_2[index] == 1) {
                key = b.b[index];
                if (! other.a(key)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Sums hashOfKey over keys in occupied slots. Addition makes the result independent of
        // slot order, so two owners holding the same keys in different slots agree. For example,
        // keys hashing to 3 and 5 give 8 whichever slot each sits in. Int overflow just wraps, and
        // an empty owner hashes to 0.
        int hashcode = 0;
        int index = b.q_2.length;
        while (index-- > 0) {
            if (b.q_2[index] == 1) {
                // The short key widens to int here, which is the parameter type hashOfKey is
                // linked with.
                hashcode += hashOfKey(b.b[index]);
            }
        }
        return hashcode;
    }

    @Override
    public String toString() {
        // The builder is seeded with a result of bX$dz.y. forEachEntry then receives a jg built
        // over this object and the builder. A second bX$dz.y result is appended, and the builder
        // is turned into a String through builderToString.
        final StringBuilder buf = new StringBuilder(bX$dz.y(""));
        forEachEntry(b, new jg(this, buf));
        appendTo(buf, bX$dz.y(""));
        return builderToString(buf);
    }

    /**
     * Builds the call site for one helper. keyText supplies four key words, and encoded is turned
     * back into a call descriptor by XOR with a key stream. The named method is then looked up
     * through the given lookup and adapted to the requested type. The loop runs at most once,
     * because state is set to 2 before any work. An exception is caught, the loop condition then
     * fails, and BootstrapMethodError is thrown; on success the method returns from inside the
     * loop.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String keyText, MethodType type, String encoded) {
        int i = 0;
        Object o = null;
        int state = 0;
        Exception failure = null;
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int mixA = 0;
                int mixB = 0;
                int mixC = 0;
                int mixD = 0;
                int[] key = new int[4];
                char[] keyChars = keyText.toCharArray();
                // Each key word packs two characters, with the odd index in the high half:
                // characters 'A' and 'B' at positions 0 and 1 give 0x00420041. keyText needs at
                // least eight characters, or an index exception ends linking.
                key[0] = keyChars[1] << 16 | keyChars[0];
                key[1] = keyChars[3] << 16 | keyChars[2];
                key[2] = keyChars[5] << 16 | keyChars[4];
                key[3] = keyChars[7] << 16 | keyChars[6];
                // The result is written over this char copy, so the encoded string itself is left
                // as it was.
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                for (int index = 0; index < length; index++) {
                    // the key stream is mixed again every eight characters
                    if (index % 8 == 0) {
                        // The four mix words are never reset between blocks, so each block's
                        // stream depends on every 48-round pass before it. Key words are used in
                        // turn by round % 4, with the round number added.
                        for (int round = 0; round <= 47; round++) {
                            mixB += mixA + (mixA << 6 ^ mixA >> 8) + (key[round % 4] + round);
                            mixA += mixB + (mixB << 6 ^ mixB >> 8) + (key[round % 4] + round);
                            mixD += mixC + (mixC << 6 ^ mixC >> 8) + (key[round % 4] + round);
                            mixC += mixD + (mixD << 6 ^ mixD >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Positions 0 and 4 take the high 16 bits of mixA, and 1 and 5 take the low 16
                    // bits of mixB through the char cast. Positions 2 and 6 take the high bits of
                    // mixC, and 3 and 7 the low bits of mixD. Since no mixing happens inside a
                    // block, position 4 reuses the same mixA value as position 0.
                    switch (index % 8) {
                        case 0:
                            chars[index] = (char) (mixA >> 16 ^ chars[index]);
                            break;
                        case 1:
                            chars[index] = (char) (mixB ^ chars[index]);
                            break;
                        case 2:
                            chars[index] = (char) (mixC >> 16 ^ chars[index]);
                            break;
                        case 3:
                            chars[index] = (char) (mixD ^ chars[index]);
                            break;
                        case 4:
                            chars[index] = (char) (mixA >> 16 ^ chars[index]);
                            break;
                        case 5:
                            chars[index] = (char) (mixB ^ chars[index]);
                            break;
                        case 6:
                            chars[index] = (char) (mixC >> 16 ^ chars[index]);
                            break;
                        case 7:
                            chars[index] = (char) (mixD ^ chars[index]);
                            break;
                        default:
                            break;
                    }
                }
                // decoded layout: call kind, class name length, class name,
                // method name length, method name, method descriptor
                Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                switch (chars[0]) {
                    case '\u00b8':
                        found = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), jf.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), jf.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the helper's call type, for example by casting
                // a receiver typed Object. A mismatch that cannot be adapted throws, which ends
                // linking.
                handle = found.asType(type);
            } catch (Exception caught) {
                failure = caught;
                continue;
            }
            // A ConstantCallSite never changes target, so each helper links only once.
            return new ConstantCallSite(handle);
        }
        Exception last = failure;
        throw new BootstrapMethodError();
    }

    /**
     * Every helper below repeats these steps with its own cell number, and cell 1 is kept for the
     * bootstrap handle. invokeExact needs the static argument and return types to equal the linked
     * MethodType exactly. That is why parameters are typed as declared and the result is cast.
     */
    private static short firstKey(Object map) {
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) {
            try {
                // If two threads link at the same time, both may run bootstrap, but keep stores
                // only the first result and both use it.
                linker = CallSiteLinker.keep(0,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", shortFromObjectType(),
                        ""),
                        null);
            } catch (LinkageError le) {
                // the failure is kept and rethrown on every call
                linker = CallSiteLinker.keep(0, null, le);
            }
        }
        final CallSite callsite;
        try {
            callsite = (CallSite) linker.get();
            return (short) callsite.getTarget().invokeExact(map);
        } catch (Throwable t) {
            // pass rethrows t unchanged, checked exceptions from invokeExact included. The throw
            // here only satisfies the compiler, since pass never returns normally.
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Looks up the static bootstrap method of jf once and stores it in cell 1. A reflective
     * failure is turned into the matching LinkageError by failure, so it can be kept like the
     * other cells' errors.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(jf.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException h) {
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(h));
            } catch (LinkageError h) {
                linker = CallSiteLinker.keep(1, null, h);
            }
        }
        return (MethodHandle) linker.get();
    }

    private static MethodType bootstrapType() {
        // The parameter types follow bootstrap's signature in order: site passes the lookup, a
        // name, the call type and the encoded text in these positions.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType shortFromObjectType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(short.class, parameters);
    }

    private static int sizeOf(Object map) {
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(2,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intFromObjectType(),
                        ""),
                        null);
            } catch (LinkageError le) {
                linker = CallSiteLinker.keep(2, null, le);
            }
        }
        final CallSite callsite;
        try {
            callsite = (CallSite) linker.get();
            // The int cast fixes the return type that invokeExact checks against
            // intFromObjectType.
            return (int) callsite.getTarget().invokeExact(map);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType intFromObjectType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static int countOf(Object map) {
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(3,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intFromObjectType(),
                        ""),
                        null);
            } catch (LinkageError le) {
                linker = CallSiteLinker.keep(3, null, le);
            }
        }
        final CallSite callsite;
        try {
            callsite = (CallSite) linker.get();
            return (int) callsite.getTarget().invokeExact(map);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * The key stays a short, not an int, so the call type is (Object, short)boolean as linked.
     * Cells 10, 11 and 12 link to the same type, each with its own encoded text.
     */
    private static boolean containsKey(Object map, short key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(4);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(4,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectShortType(),
                        ""),
                        null);
            } catch (LinkageError le) {
                linker = CallSiteLinker.keep(4, null, le);
            }
        }
        final CallSite callsite;
        try {
            callsite = (CallSite) linker.get();
            return (boolean) callsite.getTarget().invokeExact(map, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType booleanFromObjectShortType() {
        Class<?>[] parameters = {Object.class, short.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static short[] keysArray(Object map) {
        CallSiteLinker linker = CallSiteLinker.cells.get(5);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(5,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", shortArrayFromObjectType(),
                        ""),
                        null);
            } catch (LinkageError le) {
                linker = CallSiteLinker.keep(5, null, le);
            }
        }
        final CallSite callsite;
        try {
            callsite = (CallSite) linker.get();
            return (short[]) callsite.getTarget().invokeExact(map);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType shortArrayFromObjectType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(short[].class, parameters);
    }

    /**
     * The caller's array is handed on as it is, with the call type (Object, short[])short[].
     */
    private static short[] keysArrayInto(Object map, short[] array) {
        CallSiteLinker linker = CallSiteLinker.cells.get(6);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(6,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", shortArrayFromObjectArrayType(),
                        ""),
                        null);
            } catch (LinkageError le) {
                linker = CallSiteLinker.keep(6, null, le);
            }
        }
        final CallSite callsite;
        try {
            callsite = (CallSite) linker.get();
            return (short[]) callsite.getTarget().invokeExact(map, array);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType shortArrayFromObjectArrayType() {
        Class<?>[] parameters = {Object.class, short[].class};
        return MethodType.methodType(short[].class, parameters);
    }

    private static byte stateOf(Object map) {
        CallSiteLinker linker = CallSiteLinker.cells.get(7);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(7,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", byteFromObjectType(),
                        ""),
                        null);
            } catch (LinkageError le) {
                linker = CallSiteLinker.keep(7, null, le);
            }
        }
        final CallSite callsite;
        try {
            callsite = (CallSite) linker.get();
            return (byte) callsite.getTarget().invokeExact(map);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType byteFromObjectType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(byte.class, parameters);
    }

    /**
     * The owner-wide state and this per-key state are both typed byte, so c(short) compares them
     * without widening surprises.
     */
    private static byte stateAt(Object map, short key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(8);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(8,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", byteFromObjectShortType(),
                        ""),
                        null);
            } catch (LinkageError le) {
                linker = CallSiteLinker.keep(8, null, le);
            }
        }
        final CallSite callsite;
        try {
            callsite = (CallSite) linker.get();
            return (byte) callsite.getTarget().invokeExact(map, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType byteFromObjectShortType() {
        Class<?>[] parameters = {Object.class, short.class};
        return MethodType.methodType(byte.class, parameters);
    }

    /**
     * keyOf and keyAt share the (Object)short type but use cells 9 and 17, so each is linked
     * separately.
     */
    private static short keyOf(Object boxed) {
        CallSiteLinker linker = CallSiteLinker.cells.get(9);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(9,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", shortFromObjectType(),
                        ""),
                        null);
            } catch (LinkageError le) {
                linker = CallSiteLinker.keep(9, null, le);
            }
        }
        final CallSite callsite;
        try {
            callsite = (CallSite) linker.get();
            return (short) callsite.getTarget().invokeExact(boxed);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static boolean containsOf(Object map, short key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(10);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(10,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectShortType(),
                        ""),
                        null);
            } catch (LinkageError le) {
                linker = CallSiteLinker.keep(10, null, le);
            }
        }
        final CallSite callsite;
        try {
            callsite = (CallSite) linker.get();
            return (boolean) callsite.getTarget().invokeExact(map, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static boolean containsAllKeys(Object map, short key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(11);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(11,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectShortType(),
                        ""),
                        null);
            } catch (LinkageError le) {
                linker = CallSiteLinker.keep(11, null, le);
            }
        }
        final CallSite callsite;
        try {
            callsite = (CallSite) linker.get();
            return (boolean) callsite.getTarget().invokeExact(map, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static boolean containsAny(Object map, short key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(12);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(12,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectShortType(),
                        ""),
                        null);
            } catch (LinkageError le) {
                linker = CallSiteLinker.keep(12, null, le);
            }
        }
        final CallSite callsite;
        try {
            callsite = (CallSite) linker.get();
            return (boolean) callsite.getTarget().invokeExact(map, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * The result is typed Short to match boxShortType; c(Collection) passes it to
     * collection.contains.
     */
    private static Short boxKey(short key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(13);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(13,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", boxShortType(),
                        ""),
                        null);
            } catch (LinkageError le) {
                linker = CallSiteLinker.keep(13, null, le);
            }
        }
        final CallSite callsite;
        try {
            callsite = (CallSite) linker.get();
            return (Short) callsite.getTarget().invokeExact(key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType boxShortType() {
        Class<?>[] parameters = {short.class};
        return MethodType.methodType(Short.class, parameters);
    }

    /**
     * The call type returns void, so the target is called only for its effect on the array.
     */
    private static void sortKeys(short[] array) {
        CallSiteLinker linker = CallSiteLinker.cells.get(14);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(14,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", voidFromShortArrayType(),
                        ""),
                        null);
            } catch (LinkageError le) {
                linker = CallSiteLinker.keep(14, null, le);
            }
        }
        final CallSite callsite;
        try {
            callsite = (CallSite) linker.get();
            callsite.getTarget().invokeExact(array);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType voidFromShortArrayType() {
        Class<?>[] parameters = {short[].class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * d(short[]) treats any negative result as a key missing from the array.
     */
    private static int indexOfKey(short[] array, short key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(15);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(15,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intFromShortArrayShortType(),
                        ""),
                        null);
            } catch (LinkageError le) {
                linker = CallSiteLinker.keep(15, null, le);
            }
        }
        final CallSite callsite;
        try {
            callsite = (CallSite) linker.get();
            return (int) callsite.getTarget().invokeExact(array, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType intFromShortArrayShortType() {
        Class<?>[] parameters = {short[].class, short.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Takes a slot index that d(short[]) read from the owner's state array just before.
     */
    private static void removeAt(Object map, int index) {
        CallSiteLinker linker = CallSiteLinker.cells.get(16);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(16,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", voidFromObjectIntType(),
                        ""),
                        null);
            } catch (LinkageError le) {
                linker = CallSiteLinker.keep(16, null, le);
            }
        }
        final CallSite callsite;
        try {
            callsite = (CallSite) linker.get();
            callsite.getTarget().invokeExact(map, index);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType voidFromObjectIntType() {
        Class<?>[] parameters = {Object.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static short keyAt(Object boxed) {
        CallSiteLinker linker = CallSiteLinker.cells.get(17);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(17,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", shortFromObjectType(),
                        ""),
                        null);
            } catch (LinkageError le) {
                linker = CallSiteLinker.keep(17, null, le);
            }
        }
        final CallSite callsite;
        try {
            callsite = (CallSite) linker.get();
            return (short) callsite.getTarget().invokeExact(boxed);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Called only by clear, with the owner as its sole argument.
     */
    private static void clearStore(Object map) {
        CallSiteLinker linker = CallSiteLinker.cells.get(18);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(18,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", voidFromObjectType(),
                        ""),
                        null);
            } catch (LinkageError le) {
                linker = CallSiteLinker.keep(18, null, le);
            }
        }
        final CallSite callsite;
        try {
            callsite = (CallSite) linker.get();
            callsite.getTarget().invokeExact(map);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType voidFromObjectType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * forEachKey and forEachEntry share the (Object, Object)boolean type but are linked separately
     * in cells 19 and 21.
     */
    private static boolean forEachKey(Object map, Object procedure) {
        CallSiteLinker linker = CallSiteLinker.cells.get(19);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(19,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectObjectType(),
                        ""),
                        null);
            } catch (LinkageError le) {
                linker = CallSiteLinker.keep(19, null, le);
            }
        }
        final CallSite callsite;
        try {
            callsite = (CallSite) linker.get();
            return (boolean) callsite.getTarget().invokeExact(map, procedure);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType booleanFromObjectObjectType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Takes an int; hashCode widens each short key before the call.
     */
    private static int hashOfKey(int key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(20);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(20,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intFromIntType(),
                        ""),
                        null);
            } catch (LinkageError le) {
                linker = CallSiteLinker.keep(20, null, le);
            }
        }
        final CallSite callsite;
        try {
            callsite = (CallSite) linker.get();
            return (int) callsite.getTarget().invokeExact(key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType intFromIntType() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static boolean forEachEntry(Object map, Object procedure) {
        CallSiteLinker linker = CallSiteLinker.cells.get(21);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(21,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectObjectType(),
                        ""),
                        null);
            } catch (LinkageError le) {
                linker = CallSiteLinker.keep(21, null, le);
            }
        }
        final CallSite callsite;
        try {
            callsite = (CallSite) linker.get();
            return (boolean) callsite.getTarget().invokeExact(map, procedure);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Both parameters are Object, so the builder and the value pass without a cast. toString
     * ignores the returned StringBuilder.
     */
    private static StringBuilder appendTo(Object builder, Object value) {
        CallSiteLinker linker = CallSiteLinker.cells.get(22);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(22,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", builderFromObjectObjectType(),
                        ""),
                        null);
            } catch (LinkageError le) {
                linker = CallSiteLinker.keep(22, null, le);
            }
        }
        final CallSite callsite;
        try {
            callsite = (CallSite) linker.get();
            return (StringBuilder) callsite.getTarget().invokeExact(builder, value);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType builderFromObjectObjectType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * The builder goes in typed as Object, to match stringFromObjectType.
     */
    private static String builderToString(Object builder) {
        CallSiteLinker linker = CallSiteLinker.cells.get(23);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(23,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromObjectType(),
                        ""),
                        null);
            } catch (LinkageError le) {
                linker = CallSiteLinker.keep(23, null, le);
            }
        }
        final CallSite callsite;
        try {
            callsite = (CallSite) linker.get();
            return (String) callsite.getTarget().invokeExact(builder);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType stringFromObjectType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Holds one linking outcome, either a value or the LinkageError raised, plus the table of 24
     * cells shared by all helpers of jf. Cells start null, are written once each through keep, and
     * are never cleared, so a result lasts for the life of the class.
     */
    private static final class CallSiteLinker {
        final static AtomicReferenceArray<CallSiteLinker>
                cells = new AtomicReferenceArray<CallSiteLinker>(24);

        /**
         * Every keep call in this class sets exactly one of value and error.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        // the first result stored in a cell wins
        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // compareAndSet writes only while the cell is still null. Reading the cell afterwards
            // returns the winner, whether it came from this call or from another thread.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown again on every call, the same instance each time.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with args and checks the result before it is stored. It must be a
         * CallSite, and its target type must equal args[2], the MethodType passed by the helper.
         * Errors such as BootstrapMethodError pass through unchanged. Any other throwable,
         * including the ClassCastException and WrongMethodTypeException raised here, is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                final Object value_ = bootstrap.invokeWithArguments(args);
                if (!(value_ instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value_).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value_;

            } catch (Error java_lang) {
                throw java_lang;
            } catch (Throwable java_other) {
                throw new BootstrapMethodError(java_other);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(
                        bootstrap.invokeWithArguments(args));

            } catch (Error javalang) {
                throw javalang;
            } catch(Throwable java) {
                throw new BootstrapMethodError(java);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the exception kind picks the error,
         * with IncompatibleClassChangeError as the default. The later checks overwrite that
         * default, so a NoSuchMethodException becomes a NoSuchMethodError carrying the same
         * message.
         */
        static LinkageError failure(ReflectiveOperationException h) {
            if (h.getCause() instanceof LinkageError) {
                final LinkageError e = (LinkageError) h.getCause();
                return e;
            }
            LinkageError h$ = new IncompatibleClassChangeError(h.getMessage());
            if (h instanceof IllegalAccessException) {
                h$ = new IllegalAccessError(h.getMessage());
            }
            if (h instanceof NoSuchMethodException) {
                h$ = new NoSuchMethodError(h.getMessage());
            }
            if (h instanceof NoSuchFieldException) {
                h$ = new NoSuchFieldError(h.getMessage());
            }
            // The cause is the original cause when there is one, else the exception itself, so the
            // lookup failure's trace is kept.
            h$.initCause(h.getCause() == null ? h : h.getCause());
            return h$;
        }

        // rethrows any throwable without declaring it
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The cast to T is erased, so nothing is checked at run time and t is thrown as it is.
            // The declared RuntimeException result lets callers write throw pass(t).
            throw (T) t;
        }
    }
}
