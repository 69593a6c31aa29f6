/*
 * Presents the short keys of a shared jN object as a set view: the view stores only the reference
 * in field b, so reads and removals act on that object directly. Most operations go through
 * private static helpers, and each helper first links a call site through the bootstrap method,
 * caches it in its own slot of CallSiteCache.cells, and then invokes that site's target. Bulk
 * operations loop over their input and reuse the single-key methods, and retain operations walk a
 * fresh iterator of this view and remove through it. d(short[]), equals and hashCode read the key
 * array b.b and the state array b.q_2 directly and consider only slots whose state byte is 1.
 * Every add method throws UnsupportedOperationException.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.jQ;
import gnu.trove.linkage.jS;
import gnu.trove.i_2;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Trove keyset view for short-keyed hashing collections.
 */
public class jP implements gnu.trove.i.g {
    /**
     * The backing object that every operation reads from or changes; the view holds no data of its
     * own besides this reference.
     */
    final jN b;

    /** Creates the shared keyset view. */
    protected jP(jN map) {
        // Only the reference is stored, so later changes made through the same jN object show up
        // in this view without any copying.
        b = map;
    }

    /** Returns an iterator over the keys. */
    @Override
    public gnu.trove.d.ar b() {
        // The backing object is passed as both constructor arguments; each call builds a new
        // iterator, so the retain methods below each get their own independent cursor.
        return new jS(b, b);
    }

    /** Returns the sentinel key for the collection. */
    @Override
    public short a() {
        // The short comes from whatever target call-site slot 0 links to, invoked with the backing
        // object as its only argument.
        return sentinel(b);
    }

    /** Returns the current size of the shared key collection. */
    @Override
    public int size() {
        // Linked through slot 2; isEmpty links its own count through slot 3 rather than calling
        // this method.
        return sizeOf(b);
    }

    /** Tests whether the shared key collection is empty. */
    @Override
    public boolean isEmpty() {
        // Empty means the int from slot 3's target is exactly zero; a negative value would count
        // as not empty.
        return 0 == sizeCount(b);
    }

    /** Tests whether the given key is present. */
    @Override
    public boolean a(short v) {
        // Membership is answered by slot 4's target, given the backing object and the raw short
        // key.
        return contains(b, v);
    }

    /** Copies active keys into a new array. */
    @Override
    public short[] c() {
        // Returns the array produced by slot 5's target as is; the view adds no copying or
        // trimming of its own.
        return (short[]) keysArray(b);
    }

    /** Copies active keys into the given array. */
    @Override
    public short[] a(short[] p) {
        // The caller's array is handed unchanged to slot 6's target, which decides what array
        // comes back.
        return (short[]) keysArrayInto(b, p);
    }

    /** Adding keys is unsupported for a keyset. */
    @Override
    public boolean b(short c) {
        // Throws for any argument, so keys can enter only through the backing object.
        throw new UnsupportedOperationException();
    }

    /** Removes the given key from the shared map. */
    @Override
    public boolean c(short v) {
        // Returns true exactly when the int from slot 7's target differs from the int slot 8's
        // target yields for v; any change to the backing object happens inside those targets.
        return lengthOf(b) != indexOf(b, v);
    }

    /** Tests whether all boxed keys are present. */
    @Override
    public boolean a(Collection<?> p) {
        // An empty collection passes the loop untouched and yields true.
        for (Object o : p) {
            // A null element or any element that is not a Short fails the whole test at once,
            // because instanceof is false for both.
            if (o instanceof Short) {
                // The Short is turned into a primitive through slot 9 before the membership check
                // in slot 10.
                short ko = unbox((Short) o);
                if (!containsUnboxed(b, ko)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /** Tests whether all keys from another collection are present. */
    @Override
    public boolean a(i_2 p) {
        // Uses p's own iterator, so this view is only read; the first missing key stops the walk,
        // and an empty p yields true.
        gnu.trove.d.ar iter = p.b();
        while (iter.hasNext()) {
            if (!containsNext(b, iter.a())) {
                return false;
            }
        }
        return true;
    }

    /** Tests whether the backing table contains every array key. */
    @Override
    public boolean b(short[] kk) {
        // An empty array yields true; a key repeated in the array is simply checked again.
        for (short k : kk) {
            if (!containsElement(b, k)) {
                return false;
            }
        }
        return true;
    }

    /** Adding keys is unsupported for a keyset. */
    @Override
    public boolean b(Collection<? extends Short> p) {
        throw new UnsupportedOperationException();
    }

    /** Adding keys is unsupported for a keyset. */
    @Override
    public boolean b(i_2 p) {
        throw new UnsupportedOperationException();
    }

    /** Adding keys is unsupported for a keyset. */
    @Override
    public boolean c(short[] p) {
        throw new UnsupportedOperationException();
    }

    /** Removes keys not present in the given collection. */
    @Override
    public boolean c(Collection<?> c) {
        // Becomes true on the first removal and stays true; false means no key was removed.
        boolean modified = false;
        // A fresh iterator of this view; removing through it lets the walk continue past each
        // removed key.
        gnu.trove.d.ar iter = b();

        while (iter.hasNext()) {
            // Each key is boxed through slot 13 because Collection.contains takes an object; the
            // key is dropped when the collection does not hold an equal Short.
            if (!c.contains(box(iter.a()))) {
                // Removes the key the iterator last returned, which is the one that was just
                // tested.
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    /** Removes keys not present in the given key collection. */
    @Override
    public boolean c(i_2 p) {
        // Retaining a view against itself keeps every key, so nothing is walked and false is
        // returned.
        if (this == p) {
            return false;
        }

        boolean modified = false;
        gnu.trove.d.ar iter = b();

        while (iter.hasNext()) {
            // Keys are tested with p's primitive membership method, so no boxing is needed here,
            // unlike the Collection overload.
            if (!p.a(iter.a())) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    /** Removes keys not present in the given array. */
    @Override
    public boolean d(short[] kk) {
        // Set to true by the first removal; stays false when every occupied key is found in kk.
        boolean modified = false;
        // Runs slot 14's target on kk before any lookup, because each lookup below is made with
        // slot 15's target on that same array.
        prepare(kk);
        // Both arrays are read into locals once, so the loop walks these same arrays while
        // removeAt runs on the backing object.
        short[] keys = b.b;
        byte[] states = b.q_2;

        // Walks slot indices from the last down to 0; for a table of 8 slots, i takes 7, 6, … 0,
        // because the test uses i and decrements it afterwards.
        for (int i = keys.length; i-- > 0; ) {
            // Only slots with state 1 hold a live key; a key is removed when slot 15's target
            // returns a negative result for it in kk.
            if (states[i] == 1
                    && binarySearch(kk, keys[i]) < 0) {
                // Removal is by slot index through slot 16's target, not by key value.
                removeAt(b, i);
                modified = true;
            }
        }
        return modified;
    }

    /** Removes boxed keys from the shared collection. */
    @Override
    public boolean d(Collection<?> c) {
        // Becomes true if any single removal reports a change.
        boolean modified = false;

        for (Object o : c) {
            // Elements that are not a Short, including null, are skipped silently, unlike
            // a(Collection), which fails on them.
            if (o instanceof Short) {
                // Each Short is unboxed through slot 17 and then removed with the single-key
                // method c(short).
                if (c(unboxKey((Short) o))) {
                    modified = true;
                }
            }
        }
        return modified;
    }

    /**
     * Removes all keys of the given collection from this collection.
     *
     * @param c The keys to search for and purge from the collection.
     * @return True if the collection was modified.
     */
    @Override
    public boolean d(i_2 c) {
        // Removing a view's keys from itself empties it outright rather than iterating over keys
        // while removing them; true is returned even if it was already empty.
        if (this == c) {
            clear();
            return true;
        }
        boolean modified = false;
        // Walks the other collection with its own iterator and removes each key from this view one
        // by one.
        gnu.trove.d.ar iter = c.b();
        while (iter.hasNext()) {
            if (c(iter.a())) {
                modified = true;
            }
        }
        return modified;
    }

    /** Removes all keys found in the given array. */
    @Override
    public boolean e(short[] kk) {
        boolean modified = false;

        // Walks the array from its end; a key that appears twice is passed to c(short) twice, and
        // modified becomes true if either call reports a change.
        for (int i = kk.length; i-- > 0; ) {
            if (c(kk[i])) {
                modified = true;
            }
        }
        return modified;
    }

    /** Clears the shared key collection. */
    @Override
    public void clear() {
        // Delegates entirely to slot 18's target on the backing object.
        clearAll(b);
    }

    /** Applies a procedure to each key in the table. */
    @Override
    public boolean a(gnu.trove.g.as procedure) {
        // The procedure is handed to slot 19's target unchanged, and that target's boolean is
        // returned as is.
        return forEachKey(b, procedure);
    }

    /** Tests key-set equality. */
    @Override
    public boolean equals(Object o) {
        // Any gnu.trove.i.g can be equal to this view, not only another jP.
        if (!(o instanceof gnu.trove.i.g)) {
            return false;
        }
        gnu.trove.i.g that = (gnu.trove.i.g) o;
        // Comparing sizes first means the key-by-key check below only has to show that every key
        // of this view is in that one.
        if (that.size() != this.size()) {
            return false;
        }
        // Scans every slot of the state array and asks that collection about each live key; the
        // first missing key ends the test with false.
        for (int i = b.q_2.length; i-- > 0; ) {
            if (b.q_2[i] == 1
                    && !that.a(b.b[i])) {
                return false;
            }
        }
        return true;
    }

    /** Computes the key-set hash code. */
    @Override
    public int hashCode() {
        // Summing the hashes makes the result independent of slot order, so two tables holding the
        // same keys in different layouts produce the same value; int overflow simply wraps around.
        int hashcode = 0;
        for (int i = b.q_2.length; i-- > 0; ) {
            // Only slots in state 1 contribute; each short key is widened to int before it is
            // passed to hashOf.
            if (b.q_2[i] == 1) {
                hashcode += hashOf(b.b[i]);
            }
        }
        return hashcode;
    }

    /** Renders the key set. */
    @Override
    public String toString() {
        // The buffer starts with the text that bX$dz.y returns; the keys are appended after it.
        StringBuilder buf = new StringBuilder(bX$dz.y(""));
        // ignore returned boolean
        forEachAppend(b, new jQ(this, buf));
        // Appends a second text from bX$dz.y through slot 22, after all the keys.
        appendText(buf, bX$dz.y(""));
        // The final String is produced by slot 23's target from the buffer.
        return buildString(buf);

    }

    /**
     * Resolves an encoded method reference into a constant call site.
     * The decoding key is derived from the method name.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType methodType, String decrypt) {
        // Decodes the data string into a class, a member name and a descriptor, finds that member,
        // adapts it to methodType, and returns a call site bound to it for good.
        MethodHandle handle;
        try {
            int v0=0, v1=0, v2=0, v3=0;
            int k[] = new int[4];
            char[] v = methodName.toCharArray();
            // Packs the first eight chars of methodName into four ints, two chars each, with the
            // higher-index char in the upper 16 bits: chars 0x61 at index 0 and 0x62 at index 1
            // give k[0] = 0x00620061. A name shorter than eight chars throws here and ends in a
            // BootstrapMethodError.
            k[0] = v[1] << 16 | v[0];
            k[1] = v[3] << 16 | v[2];
            k[2] = v[5] << 16 | v[4];
            k[3] = v[7] << 16 | v[6];
            char[] d = decrypt.toCharArray();
            // v0 to v3 are never reset, so the mask used for each block of eight chars depends on
            // every block before it.
            for (int i=0;i < d.length;i++) {
                // At the start of each block of eight chars, 48 rounds mix the state with the key
                // words, cycling through k[0] to k[3] together with the round number j; int
                // overflow wraps silently.
                if (i % 8 == 0) {
                    for (int j=0;j <= 47;j++) {
                        v1 += (v0 + ((v0 << 6) ^ (v0 >> 8)) + (k[j % 4] + j));
                        v0 += (v1 + ((v1 << 6) ^ (v1 >> 8)) + (k[j % 4] + j));
                        v3 += (v2 + ((v2 << 6) ^ (v2 >> 8)) + (k[j % 4] + j));
                        v2 += (v3 + ((v3 << 6) ^ (v3 >> 8)) + (k[j % 4] + j));
                    }
                }
                // Positions 0, 2, 4 and 6 of a block use bits 16 to 31 of v0 or v2, and odd
                // positions use the low 16 bits of v1 or v3; the cast to char keeps just 16 bits
                // in both cases.
                switch (i%8) {
                    case 0:
                        d[i] = (char)(d[i] ^ (v0 >> 16));
                        break;
                    case 1:
                        d[i] = (char)(d[i] ^ v1);
                        break;
                    case 2:
                        d[i] = (char)(d[i] ^ (v2 >> 16));
                        break;
                    case 3:
                        d[i] = (char)(d[i] ^ v3);
                        break;
                    case 4:
                        d[i] = (char)(d[i] ^ (v0  >> 16));
                        break;
                    case 5:
                        d[i] = (char)(d[i] ^ v1);
                        break;
                    case 6:
                        d[i] = (char)(d[i] ^ (v2 >> 16));
                        break;
                    case 7:
                        d[i] = (char)(d[i] ^ v3);
                        break;
                }
            }

            // The decoded layout is: d[0] is a kind selector, d[1] is the class-name length, and
            // the class name starts at index 2. The length of the member name sits at d[d[1]+2],
            // the name follows it, and the rest of the string is the descriptor. For example, with
            // d[1]=5 and d[7]=3, the class is d[2..6], the name is d[8..10] and the descriptor
            // runs from index 11 to the end.
            Class<?> cls = Class.forName(new String(d, 2, d[1]));
            // Any selector other than the one handled below is looked up as a virtual method, so
            // the receiver becomes the handle's first parameter.
            switch (d[0]) {
                // 0xb8 is the invokestatic opcode
                case '\u00b8':
                    // The descriptor string is resolved against this class's loader, so its
                    // parameter and return types must be visible to that loader.
                    handle = lookup.findStatic(cls, new String(d, d[1]+3, d[d[1]+2]), MethodType.fromMethodDescriptorString(new String(d, d[1]+ d[d[1]+2]+3, d.length-d[1]- d[d[1]+2]-3), jP.class.getClassLoader()));
                    break;
                default:
                    handle = lookup.findVirtual(cls, new String(d, d[1]+3, d[d[1]+2]), MethodType.fromMethodDescriptorString(new String(d, d[1]+ d[d[1]+2]+3, d.length-d[1]- d[d[1]+2]-3), jP.class.getClassLoader()));
                    break;
            }
            // Adapts the handle to the type the call site asks for; if no such conversion exists,
            // the WrongMethodTypeException thrown here is caught below.
            handle = handle.asType(methodType);
        } catch (Exception e) {
            // Any exception, whether a missing class or member, a bad index or a failed
            // conversion, becomes a BootstrapMethodError with no cause attached.
            throw new BootstrapMethodError();
        }
        // The call site is constant, so its target never changes once it is linked.
        return new ConstantCallSite(handle);
    }


    
    /**
     * Follows the pattern every helper below repeats: link once into a fixed slot and then call
     * through it. If linking throws a LinkageError, that error is stored in the slot, so every
     * later call rethrows it without trying to link again. invokeExact needs the exact cast and
     * argument types of shortGetterType, (Object)short, which is why the backing object is passed
     * as a plain Object.
     */
    private static short sentinel(Object callSite) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        shortGetterType(), ""),
                        null);
            } catch (LinkageError primary) {
                cache = CallSiteCache.keep(0, null, primary);
            }
        }
        try {
            // Exceptions thrown by the target, checked or not, reach the caller unwrapped through
            // pass.
            return (short)((CallSite)cache.get()).getTarget().invokeExact(callSite);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }
    
    /**
     * Slot 1 caches the handle to this class's own static bootstrap method, which the other
     * helpers need before they can link their slots.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(jP.class,
                        "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // A reflective failure is turned into a LinkageError before caching, so get() can
                // throw it without any checked-exception handling.
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError primary) {
                cache = CallSiteCache.keep(1, null, primary);
            }
        }
        return (MethodHandle)cache.get();
    }
    
    /**
     * Matches the declared signature of bootstrap: Lookup, String, MethodType and String in,
     * Object out; if the two diverge, the lookup in slot 1 fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, types);
    }
    
    /**
     * (Object)short, shared by the links in slots 0, 9 and 17.
     */
    private static MethodType shortGetterType() {
        Class<?>[] types = {Object.class};
        return MethodType.methodType(short.class, types);
    }
    
    /**
     * Slot 2; the (int) cast at the call must match intGetterType exactly, or invokeExact throws.
     */
    private static int sizeOf(Object callSite) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        intGetterType(), ""),
                        null);
            } catch (LinkageError primary) {
                cache = CallSiteCache.keep(2, null, primary);
            }
        }
        try {
            return (int)((CallSite)cache.get()).getTarget().invokeExact(callSite);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }
    
    /**
     * (Object)int, shared by slots 2, 3 and 7.
     */
    private static MethodType intGetterType() {
        Class<?>[] types = {Object.class};
        return MethodType.methodType(int.class, types);
    }
    
    /**
     * Same type as sizeOf but cached in its own slot 3, so the two targets are linked
     * independently.
     */
    private static int sizeCount(Object callSite) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        intGetterType(), ""),
                        null);
            } catch (LinkageError primary) {
                cache = CallSiteCache.keep(3, null, primary);
            }
        }
        try {
            return (int)((CallSite)cache.get()).getTarget().invokeExact(callSite);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }
    
    /**
     * Slot 4; the short argument stays primitive all the way to the target.
     */
    private static boolean contains(Object callSite, short k) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        containsType(), ""),
                        null);
            } catch (LinkageError primary) {
                cache = CallSiteCache.keep(4, null, primary);
            }
        }
        try {
            return (boolean)((CallSite)cache.get()).getTarget().invokeExact(callSite, k);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }
    
    /**
     * (Object, short)boolean, shared by slots 4, 10, 11 and 12.
     */
    private static MethodType containsType() {
        Class<?>[] types = {Object.class, short.class};
        return MethodType.methodType(boolean.class, types);
    }
    
    /**
     * Slot 5; the call-site type returns short[], so the cast is needed for invokeExact to match.
     */
    private static short[] keysArray(Object callSite) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(5,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        keysArrayType(), ""),
                        null);
            } catch (LinkageError primary) {
                cache = CallSiteCache.keep(5, null, primary);
            }
        }
        try {
            return (short[])((CallSite)cache.get()).getTarget().invokeExact(callSite);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }
    
    private static MethodType keysArrayType() {
        Class<?>[] types = {Object.class};
        return MethodType.methodType(short[].class, types);
    }
    
    /**
     * Slot 6, with type (Object, short[])short[].
     */
    private static short[] keysArrayInto(Object callSite, short[] p) {
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(6,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        keysArrayIntoType(), ""),
                        null);
            } catch (LinkageError primary) {
                cache = CallSiteCache.keep(6, null, primary);
            }
        }
        try {
            return (short[])((CallSite)cache.get()).getTarget().invokeExact(callSite, p);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }
    
    private static MethodType keysArrayIntoType() {
        Class<?>[] types = {Object.class, short[].class};
        return MethodType.methodType(short[].class, types);
    }
    
    /**
     * Slot 7, whose result c(short) compares with slot 8's.
     */
    private static int lengthOf(Object callSite) {
        CallSiteCache cache = CallSiteCache.cells.get(7);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(7,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        intGetterType(), ""),
                        null);
            } catch (LinkageError primary) {
                cache = CallSiteCache.keep(7, null, primary);
            }
        }
        try {
            return (int)((CallSite)cache.get()).getTarget().invokeExact(callSite);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }
    
    /**
     * Slot 8, with type (Object, short)int.
     */
    private static int indexOf(Object callSite, short v) {
        CallSiteCache cache = CallSiteCache.cells.get(8);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(8,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        indexType(), ""),
                        null);
            } catch (LinkageError primary) {
                cache = CallSiteCache.keep(8, null, primary);
            }
        }
        try {
            return (int)((CallSite)cache.get()).getTarget().invokeExact(callSite, v);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }
    
    private static MethodType indexType() {
        Class<?>[] types = {Object.class, short.class};
        return MethodType.methodType(int.class, types);
    }
    
    /**
     * Slot 9; it receives a Short declared as Object and must return a primitive short.
     */
    private static short unbox(Object callSite) {
        CallSiteCache cache = CallSiteCache.cells.get(9);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(9,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        shortGetterType(), ""),
                        null);
            } catch (LinkageError primary) {
                cache = CallSiteCache.keep(9, null, primary);
            }
        }
        try {
            return (short)((CallSite)cache.get()).getTarget().invokeExact(callSite);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }
    
    /**
     * Slot 10, used by the boxed-collection check in a(Collection).
     */
    private static boolean containsUnboxed(Object callSite, short k) {
        CallSiteCache cache = CallSiteCache.cells.get(10);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(10,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        containsType(), ""),
                        null);
            } catch (LinkageError primary) {
                cache = CallSiteCache.keep(10, null, primary);
            }
        }
        try {
            return (boolean)((CallSite)cache.get()).getTarget().invokeExact(callSite, k);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }
    
    /**
     * Slot 11, used when walking another key collection in a(i_2).
     */
    private static boolean containsNext(Object callSite, short k) {
        CallSiteCache cache = CallSiteCache.cells.get(11);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(11,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        containsType(), ""),
                        null);
            } catch (LinkageError primary) {
                cache = CallSiteCache.keep(11, null, primary);
            }
        }
        try {
            return (boolean)((CallSite)cache.get()).getTarget().invokeExact(callSite, k);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }
    
    /**
     * Slot 12, used by the array check b(short[]).
     */
    private static boolean containsElement(Object callSite, short k) {
        CallSiteCache cache = CallSiteCache.cells.get(12);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(12,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        containsType(), ""),
                        null);
            } catch (LinkageError primary) {
                cache = CallSiteCache.keep(12, null, primary);
            }
        }
        try {
            return (boolean)((CallSite)cache.get()).getTarget().invokeExact(callSite, k);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }
    
    /**
     * Slot 13, with type (short)Short; it is the only helper here that takes no backing object.
     */
    private static Short box(short v) {
        CallSiteCache cache = CallSiteCache.cells.get(13);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(13,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        boxType(), ""),
                        null);
            } catch (LinkageError primary) {
                cache = CallSiteCache.keep(13, null, primary);
            }
        }
        try {
            return (Short)((CallSite)cache.get()).getTarget().invokeExact(v);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }
    
    private static MethodType boxType() {
        Class<?>[] types = {short.class};
        return MethodType.methodType(Short.class, types);
    }
    
    /**
     * Slot 14; invokeExact used as a bare statement has a void return type, which matches
     * prepareType.
     */
    private static void prepare(short[] p) {
        CallSiteCache cache = CallSiteCache.cells.get(14);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(14,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        prepareType(), ""),
                        null);
            } catch (LinkageError primary) {
                cache = CallSiteCache.keep(14, null, primary);
            }
        }
        try {
            ((CallSite)cache.get()).getTarget().invokeExact(p);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }
    
    private static MethodType prepareType() {
        Class<?>[] types = {short[].class};
        return MethodType.methodType(void.class, types);
    }
    
    /**
     * Slot 15; d(short[]) treats a negative result as meaning the key is absent from kk.
     */
    private static int binarySearch(short[] kk, short k) {
        CallSiteCache cache = CallSiteCache.cells.get(15);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(15,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        binarySearchType(), ""),
                        null);
            } catch (LinkageError primary) {
                cache = CallSiteCache.keep(15, null, primary);
            }
        }
        try {
            return (int)((CallSite)cache.get()).getTarget().invokeExact(kk, k);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }
    
    private static MethodType binarySearchType() {
        Class<?>[] types = {short[].class, short.class};
        return MethodType.methodType(int.class, types);
    }
    
    /**
     * Slot 16, with type (Object, int)void; the int is a slot index, not a key.
     */
    private static void removeAt(Object callSite, int i) {
        CallSiteCache cache = CallSiteCache.cells.get(16);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(16,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        removeAtType(), ""),
                        null);
            } catch (LinkageError primary) {
                cache = CallSiteCache.keep(16, null, primary);
            }
        }
        try {
            ((CallSite)cache.get()).getTarget().invokeExact(callSite, i);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }
    
    private static MethodType removeAtType() {
        Class<?>[] types = {Object.class, int.class};
        return MethodType.methodType(void.class, types);
    }
    
    /**
     * Same type as unbox but linked through its own slot 17, so both targets are kept apart.
     */
    private static short unboxKey(Object callSite) {
        CallSiteCache cache = CallSiteCache.cells.get(17);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(17,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        shortGetterType(), ""),
                        null);
            } catch (LinkageError primary) {
                cache = CallSiteCache.keep(17, null, primary);
            }
        }
        try {
            return (short)((CallSite)cache.get()).getTarget().invokeExact(callSite);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }
    
    /**
     * Slot 18, a void call on the backing object.
     */
    private static void clearAll(Object callSite) {
        CallSiteCache cache = CallSiteCache.cells.get(18);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(18,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        clearType(), ""),
                        null);
            } catch (LinkageError primary) {
                cache = CallSiteCache.keep(18, null, primary);
            }
        }
        try {
            ((CallSite)cache.get()).getTarget().invokeExact(callSite);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }
    
    private static MethodType clearType() {
        Class<?>[] types = {Object.class};
        return MethodType.methodType(void.class, types);
    }
    
    /**
     * Slot 19; the procedure is passed as Object to match equalsType.
     */
    private static boolean forEachKey(Object callSite, Object procedure) {
        CallSiteCache cache = CallSiteCache.cells.get(19);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(19,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        equalsType(), ""),
                        null);
            } catch (LinkageError primary) {
                cache = CallSiteCache.keep(19, null, primary);
            }
        }
        try {
            return (boolean)((CallSite)cache.get()).getTarget().invokeExact(callSite, procedure);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }
    
    /**
     * (Object, Object)boolean, shared by slots 19 and 21.
     */
    private static MethodType equalsType() {
        Class<?>[] types = {Object.class, Object.class};
        return MethodType.methodType(boolean.class, types);
    }
    
    /**
     * Slot 20, with type (int)int; the short keys passed by hashCode are sign-extended on the way
     * in.
     */
    private static int hashOf(int key) {
        CallSiteCache cache = CallSiteCache.cells.get(20);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(20,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        hashType(), ""),
                        null);
            } catch (LinkageError primary) {
                cache = CallSiteCache.keep(20, null, primary);
            }
        }
        try {
            return (int)((CallSite)cache.get()).getTarget().invokeExact(key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }
    
    private static MethodType hashType() {
        Class<?>[] types = {int.class};
        return MethodType.methodType(int.class, types);
    }
    
    /**
     * Slot 21; toString calls it and ignores its boolean.
     */
    private static boolean forEachAppend(Object callSite, Object appender) {
        CallSiteCache cache = CallSiteCache.cells.get(21);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(21,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        equalsType(), ""),
                        null);
            } catch (LinkageError primary) {
                cache = CallSiteCache.keep(21, null, primary);
            }
        }
        try {
            return (boolean)((CallSite)cache.get()).getTarget().invokeExact(callSite, appender);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }
    
    /**
     * Slot 22; both the buffer and the text are passed as Object to match appendType.
     */
    private static StringBuilder appendText(Object callSite, Object text) {
        CallSiteCache cache = CallSiteCache.cells.get(22);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(22,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        appendType(), ""),
                        null);
            } catch (LinkageError primary) {
                cache = CallSiteCache.keep(22, null, primary);
            }
        }
        try {
            return (StringBuilder)((CallSite)cache.get()).getTarget().invokeExact(callSite, text);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }
    
    private static MethodType appendType() {
        Class<?>[] types = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, types);
    }
    
    /**
     * Slot 23, with type (Object)String.
     */
    private static String buildString(Object callSite) {
        CallSiteCache cache = CallSiteCache.cells.get(23);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(23,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringType(), ""),
                        null);
            } catch (LinkageError primary) {
                cache = CallSiteCache.keep(23, null, primary);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(callSite);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }
    
    private static MethodType stringType() {
        Class<?>[] types = {Object.class};
        return MethodType.methodType(String.class, types);
    }
    
    /**
     * Holds one lazily filled slot per helper: 24 slots, indices 0 to 23, each used by exactly one
     * helper above, so adding a helper needs a new index and a larger array.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(24);
        /**
         * A linked call site or method handle; the callers here store either this value or an
         * error, never both.
         */
        final Object value;
        final LinkageError error;
        
        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet writes only into an empty slot, so when threads race, the first entry
         * stored wins and every caller gets that stored entry back. A cached error is therefore
         * permanent.
         */
        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }
        
        /**
         * Rethrows the same stored LinkageError on every call rather than trying to link again.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        
        /**
         * Runs the bootstrap with lookup, name, type and data, and accepts the result only if it
         * is a CallSite whose target type equals args[2], the requested MethodType. The exceptions
         * thrown for a failed check are caught below and wrapped.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Maps a reflective failure to a LinkageError: a cause that is already a LinkageError is
         * returned itself. Otherwise the default is IncompatibleClassChangeError, replaced by a
         * more specific error for access, method or field failures; a NoSuchMethodException with
         * no cause becomes a NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException t) {
            if (t.getCause() instanceof LinkageError) {
                return (LinkageError)t.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(t.getMessage());
            if (t instanceof IllegalAccessException) {
                error = new IllegalAccessError(t.getMessage());
            }
            if (t instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(t.getMessage());
            }
            if (t instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(t.getMessage());
            }
            error.initCause(t.getCause() == null ? t : t.getCause());
            return error;
        }
        
        /**
         * The cast to T is erased, so the original Throwable, even a checked one, is rethrown
         * unchanged without being declared. The RuntimeException return type lets callers write
         * throw pass(t), so the compiler sees that branch end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }
}
