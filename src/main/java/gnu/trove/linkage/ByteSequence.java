/*
 * ByteSequence is a byte collection view over one gx store that answers queries and removals but
 * refuses every add. Removal by value and retainAll(byte[]) scan the store's parallel arrays v and
 * q_2 directly, treating state 1 as an occupied slot. Every other operation goes through a private
 * static helper that links a method handle on first use and caches it in a fixed slot of
 * CallSiteLinker.cells, indices 0 to 21. Linking goes through bootstrap, whose handle is itself
 * cached in slot 1. A link failure is cached as well, so later calls rethrow the same error
 * instead of retrying.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.gF;
import gnu.trove.f.b.gD;
import gnu.trove.f.b.gx;
import gnu.trove.TByteCollection;
import gnu.trove.iterator.TByteIterator;
import gnu.trove.procedure.TByteProcedure;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

import static java.lang.invoke.MethodType.methodType;

/**
 * The add methods throw, so elements can only be read or removed through this view; changes made
 * through it act on the shared store.
 */
public class ByteSequence implements TByteCollection {
    /**
     * The single backing store. The constructor keeps the reference it is given, and every method
     * reads or acts on that same object.
     */
    final gx store;

    protected ByteSequence(gx store) {
        this.store = store;
    }

    @Override
    public TByteIterator iterator() {
        // The iterator is built over the same store, so retainAll's iter.remove() calls work on
        // this view's data.
        return new gD(store, store);
    }

    @Override
    public byte getNoEntryValue() {
        return anyByte(store);
    }

    @Override
    public int size() {
        return sizeOf(store);
    }

    @Override
    public boolean isEmpty() {
        // The view counts as empty exactly when the linked helper returns 0; any other value,
        // including a negative one, means not empty.
        return 0 == emptyCount(store);
    }

    @Override
    public boolean contains(byte value) {
        return containsByte(store, value);
    }

    @Override
    public byte[] toArray() {
        return toByteArray(store);
    }

    @Override
    public byte[] toArray(byte[] dest) {
        return toByteArrayInto(store, dest);
    }

    @Override
    public boolean add(byte element) {
        throw new UnsupportedOperationException();
    }

    /**
     * Scans slots from the highest index down and removes only the first occupied slot whose value
     * matches. At most one slot changes per call, and a value absent from every occupied slot
     * leaves the store untouched and returns false.
     */
    @Override
    public boolean remove(byte value) {
        byte[] values = store.v;
        byte[] states = store.q_2;

        // The postfix decrement in the test visits indexes length-1 down to 0. A zero-length array
        // runs no iterations.
        for (int i = values.length; i-- > 0;) {
            // only occupied slots (state 1) hold live values
            if (states[i] == 1 && value == values[i]) {
                removeAt(store, i);
                return true;
            }
        }
        return false;
    }

    /**
     * An empty collection returns true. The first element that is not a Byte returns false at
     * once, even if every other element is present.
     */
    @Override
    public boolean containsAll(Collection<?> collection) {
        for (Object element : collection) {
            if (element instanceof Byte) {
                byte e = unboxByte(((Byte) element));
                if (!containsUnboxed(store, e)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty argument collection returns true, since the loop never runs.
     */
    @Override
    public boolean containsAll(TByteCollection collection) {
        for (TByteIterator iter = collection.iterator(); iter.hasNext();) {
            if (!containsElement(store, iter.next())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean containsAll(byte[] array) {
        for (byte element : array) {
            if (!containsArrayElement(store, element)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends Byte> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(TByteCollection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(byte[] array) {
        throw new UnsupportedOperationException();
    }

    /**
     * Elements are boxed because a plain Collection holds objects, so a collection of non-Byte
     * values never matches and every element is removed.
     */
    @Override
    public boolean retainAll(Collection<?> collection) {
        boolean modified = false;
        for (TByteIterator iter = iterator(); iter.hasNext();) {
            if (!collection.contains((boxByte(iter.next())))) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Passing this view as its own argument returns false immediately, because every element would
     * be retained and the iterator would otherwise consult the collection it is removing from.
     */
    @Override
    public boolean retainAll(TByteCollection collection) {
        if (this == collection) {
            return false;
        }
        boolean modified = false;
        for (TByteIterator iter = iterator(); iter.hasNext();) {
            if (!collection.contains(iter.next())) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    /**
     * The array goes through prepareArray before any lookup against it, so the indexOfByte
     * searches in the loop run on the array as prepared. Each occupied slot whose value is not
     * found is removed in place during the backward scan.
     */
    @Override
    public boolean retainAll(byte[] array) {
        boolean modified = false;
        prepareArray(array);
        byte[] values = store.v;
        byte[] states = store.q_2;

        for (int i = values.length; i-- > 0;) {
            // state 1 marks an occupied slot
            if (states[i] == 1 && indexOfByte(array, values[i]) < 0) {
                removeIndex(store, i);
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Unlike containsAll, elements that are not Byte are skipped silently rather than ending the
     * call. Each Byte is removed through remove(byte), so one occurrence in the collection removes
     * at most one slot.
     */
    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean modified = false;
        for (Object element : collection) {
            if (element instanceof Byte) {
                byte c = unboxElement(((Byte) element));
                if (remove(c)) {
                    modified = true;
                }
            }
        }
        return modified;
    }

    @Override
    public boolean removeAll(TByteCollection collection) {
        // Removing this view from itself clears the store and reports true without checking
        // whether anything was there.
        if (this == collection) {
            clear();
            return true;
        }
        boolean modified = false;
        for (TByteIterator iter = collection.iterator(); iter.hasNext();) {
            if (remove(iter.next())) {
                modified = true;
            }
        }
        return modified;
    }

    /**
     * The array is walked from its end. A value that appears twice calls remove twice, and the
     * second call returns false once the slot is gone.
     */
    @Override
    public boolean removeAll(byte[] array) {
        boolean changed = false;
        for (int i = array.length; i-- > 0;) {
            if (remove(array[i])) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void clear() {
        clearStore(store);
    }

    @Override
    public boolean forEach(TByteProcedure sink) {
        return forEachSink(store, sink);
    }

    /**
     * The builder is seeded with one prefix string, each element is appended by a gF holding this
     * view and the builder, and a suffix is appended before the text is built. The boolean from
     * forEachWith and the builder returned by appendTo are not used.
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(bX$dz.y(""));
        forEachWith(store, new gF(this, buf));
        appendTo(buf, bX$dz.y(""));
        return buildString(buf);
    }

    /**
     * Links a call site from two strings. The first eight chars of primary form a four-int mask,
     * and the chars of info are XORed with a key stream derived from that mask. Any exception
     * along the way, including a primary shorter than eight chars, surfaces as a
     * BootstrapMethodError with no cause.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String primary, MethodType invokedType, String info) {
        MethodHandle typed;
        try {
            char[] chars = primary.toCharArray();
            int[] mask = new int[4];
            for (int i = 0; i < mask.length; i++)
                mask[i] = chars[i * 2 + 1] << 16 | chars[i * 2];
            // The four accumulators start at zero and persist across blocks. The key stream
            // therefore depends only on the mask and the position, never on the chars being
            // transformed.
            int a = 0, b = 0, c = 0, d = 0;
            chars = info.toCharArray();
            for (int i = 0; i < chars.length; ++i) {
                // the key stream is remixed before every block of eight characters
                if (i % 8 == 0)
                    for (int round = 0; round <= 47; ++round) {
                        a += b + (b << 6 ^ b >> 8) + (mask[round % 4] + round);
                        b += a + (a << 6 ^ a >> 8) + (mask[round % 4] + round);
                        c += d + (d << 6 ^ d >> 8) + (mask[round % 4] + round);
                        d += c + (c << 6 ^ c >> 8) + (mask[round % 4] + round);
                    }
                // Positions 0 to 3 use b>>16, a, d>>16 and c, and positions 4 to 7 repeat that
                // order. The compound XOR on a char keeps only the low 16 bits of the int.
                switch (i % 8) {
                    case 0:
                        chars[i] ^= b >> 16;
                        break;
                    case 1:
                        chars[i] ^= a;
                        break;
                    case 2:
                        chars[i] ^= d >> 16;
                        break;
                    case 3:
                        chars[i] ^= c;
                        break;
                    case 4:
                        chars[i] ^= b >> 16;
                        break;
                    case 5:
                        chars[i] ^= a;
                        break;
                    case 6:
                        chars[i] ^= d >> 16;
                        break;
                    case 7:
                        chars[i] ^= c;
                        break;
                }
            }
            // The transformed chars are parsed as a length-prefixed layout. chars[1] holds the
            // class name length n, and the name occupies indexes 2 to 1+n. For n=5, the class name
            // is chars 2 to 6.
            Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
            MethodHandle handle = null;
            // A first char equal to '¸' selects a static lookup, and any other value selects a
            // virtual lookup. Both branches parse the name and descriptor the same way.
            switch (chars[0]) {
                case '¸':
                    // The method name length m is stored at chars[2+n], and the name follows it.
                    // The descriptor is everything after the name. With n=5 and m=3, the name
                    // spans 8 to 10 and the descriptor starts at 11 and runs to the end.
                    handle = caller.findStatic(
                            owner,
                            new String(
                                    chars,
                                    3 + chars[1],
                                    chars[2 + chars[1]]),
                            MethodType.fromMethodDescriptorString(
                                    new String(
                                            chars,
                                            3 + chars[1] + chars[2 + chars[1]],
                                            chars.length
                                                    - (3 + chars[1]
                                                            + chars[2
                                                                    + chars[1]])),
                                    ByteSequence.class.getClassLoader()));
                    break;
                default:
                    handle = caller.findVirtual(
                            owner,
                            new String(
                                    chars,
                                    3 + chars[1],
                                    chars[2 + chars[1]]),
                            MethodType.fromMethodDescriptorString(
                                    new String(
                                            chars,
                                            3 + chars[1] + chars[2 + chars[1]],
                                            chars.length
                                                    - (3 + chars[1]
                                                            + chars[2
                                                                    + chars[1]])),
                                    ByteSequence.class.getClassLoader()));
                    break;
            }
            // asType adapts the found handle to the exact type the caller asked for. The
            // ConstantCallSite then fixes that target for good, so each helper's cached site never
            // changes.
            typed = handle.asType(invokedType);
        } catch (Exception ex) {
            throw new BootstrapMethodError();
        }
        return new ConstantCallSite(typed);
    }

    /**
     * Helper for slot 0 with type (Object)byte. Because invokeExact demands an exact match, the
     * Object parameter and the byte cast must stay as they are, or the call fails with
     * WrongMethodTypeException.
     */
    private static byte anyByte(Object a) {
        CallSiteLinker symbol = CallSiteLinker.cells.get(0);
        if (symbol == null)
            try {
                symbol = CallSiteLinker
                        .keep(0,
                                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        methodType(byte.class, Object.class),
                                        ""),
                                null);
            } catch (LinkageError ERROR) {
                // A link failure is stored in the slot, so every later call rethrows this same
                // error through get() instead of linking again.
                symbol = CallSiteLinker.keep(0, null, ERROR);
            }
        try {
            return (byte) ((CallSite) symbol.get()).getTarget()
                    .invokeExact(a);
        } catch (Throwable t) {
            // pass rethrows the original Throwable unwrapped, so a checked exception from the
            // target reaches the caller as is.
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Slot 1 holds the bootstrap handle itself, found as a static method of ByteSequence whose
     * signature matches bootstrap's four parameters returning Object. Every other helper calls
     * this first when its own slot is still empty.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker symbol = CallSiteLinker.cells.get(1);
        if (symbol == null)
            try {
                symbol = CallSiteLinker
                        .keep(1,
                                MethodHandles.lookup()
                                        .findStatic(ByteSequence.class,
                                                "",
                                                methodType(Object.class,
                                                        MethodHandles.Lookup.class,
                                                        String.class,
                                                        MethodType.class,
                                                        String.class)),
                                null);
            } catch (ReflectiveOperationException OPERATION_ERROR) {
                // Reflective lookup failures are turned into the matching LinkageError subtype by
                // failure before being cached, so callers only ever see errors.
                symbol = CallSiteLinker.keep(1, null, CallSiteLinker.failure(OPERATION_ERROR));
            } catch (LinkageError ERROR) {
                symbol = CallSiteLinker.keep(1, null, ERROR);
            }
        return (MethodHandle) symbol.get();
    }

    /**
     * Slot 2, type (Object)int, feeds size(). The int cast is part of the exact signature
     * invokeExact checks.
     */
    private static int sizeOf(Object a) {
        CallSiteLinker symbol = CallSiteLinker.cells.get(2);
        if (symbol == null)
            try {
                symbol = CallSiteLinker
                        .keep(2,
                                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        methodType(int.class, Object.class),
                                        ""),
                                null);
            } catch (LinkageError ERROR) {
                symbol = CallSiteLinker.keep(2, null, ERROR);
            }
        try {
            return (int) ((CallSite) symbol.get()).getTarget()
                    .invokeExact(a);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Slot 3, type (Object)int. isEmpty compares this result with zero.
     */
    private static int emptyCount(Object a) {
        CallSiteLinker symbol = CallSiteLinker.cells.get(3);
        if (symbol == null)
            try {
                symbol = CallSiteLinker
                        .keep(3,
                                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        methodType(int.class, Object.class),
                                        ""),
                                null);
            } catch (LinkageError ERROR) {
                symbol = CallSiteLinker.keep(3, null, ERROR);
            }
        try {
            return (int) ((CallSite) symbol.get()).getTarget()
                    .invokeExact(a);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Slot 4, type (Object,byte)boolean, backs contains(byte). The store is passed as Object to
     * match the linked type exactly.
     */
    private static boolean containsByte(Object a, byte b) {
        CallSiteLinker symbol = CallSiteLinker.cells.get(4);
        if (symbol == null)
            try {
                symbol = CallSiteLinker
                        .keep(4,
                                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        methodType(boolean.class,
                                                Object.class,
                                                byte.class),
                                        ""),
                                null);
            } catch (LinkageError ERROR) {
                symbol = CallSiteLinker.keep(4, null, ERROR);
            }
        try {
            return (boolean) ((CallSite) symbol.get()).getTarget()
                    .invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Slot 5, type (Object)byte[], produces the array returned by toArray().
     */
    private static byte[] toByteArray(Object a) {
        CallSiteLinker symbol = CallSiteLinker.cells.get(5);
        if (symbol == null)
            try {
                symbol = CallSiteLinker
                        .keep(5,
                                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        methodType(byte[].class, Object.class),
                                        ""),
                                null);
            } catch (LinkageError ERROR) {
                symbol = CallSiteLinker.keep(5, null, ERROR);
            }
        try {
            return (byte[]) ((CallSite) symbol.get()).getTarget()
                    .invokeExact(a);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Slot 6, type (Object,byte[])byte[]. The destination array is passed through, and the
     * helper's own return value is what toArray(byte[]) hands back.
     */
    private static byte[] toByteArrayInto(Object a, byte[] dest) {
        CallSiteLinker symbol = CallSiteLinker.cells.get(6);
        if (symbol == null)
            try {
                symbol = CallSiteLinker
                        .keep(6,
                                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        methodType(byte[].class,
                                                Object.class,
                                                byte[].class),
                                        ""),
                                null);
            } catch (LinkageError ERROR) {
                symbol = CallSiteLinker.keep(6, null, ERROR);
            }
        try {
            return (byte[]) ((CallSite) symbol.get()).getTarget()
                    .invokeExact(a, dest);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Slot 7, type (Object,int)void, is used by remove with the index of the matching slot. A void
     * target is invoked without a cast.
     */
    private static void removeAt(Object a, int i) {
        CallSiteLinker symbol = CallSiteLinker.cells.get(7);
        if (symbol == null)
            try {
                symbol = CallSiteLinker
                        .keep(7,
                                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        methodType(void.class,
                                                Object.class,
                                                int.class),
                                        ""),
                                null);
            } catch (LinkageError ERROR) {
                symbol = CallSiteLinker.keep(7, null, ERROR);
            }
        try {
            ((CallSite) symbol.get()).getTarget()
                    .invokeExact(a, i);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Slot 8, type (Object)byte, is used by containsAll(Collection) on each Byte element.
     */
    private static byte unboxByte(Object a) {
        CallSiteLinker symbol = CallSiteLinker.cells.get(8);
        if (symbol == null)
            try {
                symbol = CallSiteLinker
                        .keep(8,
                                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        methodType(byte.class, Object.class),
                                        ""),
                                null);
            } catch (LinkageError ERROR) {
                symbol = CallSiteLinker.keep(8, null, ERROR);
            }
        try {
            return (byte) ((CallSite) symbol.get()).getTarget()
                    .invokeExact(a);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Slot 9, type (Object,byte)boolean, checks membership for values unboxed in
     * containsAll(Collection).
     */
    private static boolean containsUnboxed(Object a, byte b) {
        CallSiteLinker symbol = CallSiteLinker.cells.get(9);
        if (symbol == null)
            try {
                symbol = CallSiteLinker
                        .keep(9,
                                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        methodType(boolean.class,
                                                Object.class,
                                                byte.class),
                                        ""),
                                null);
            } catch (LinkageError ERROR) {
                symbol = CallSiteLinker.keep(9, null, ERROR);
            }
        try {
            return (boolean) ((CallSite) symbol.get()).getTarget()
                    .invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Slot 10 has the same type as slots 4 and 9 but keeps its own cell, so it is linked and
     * cached independently. It is used by containsAll(TByteCollection).
     */
    private static boolean containsElement(Object a, byte b) {
        CallSiteLinker symbol = CallSiteLinker.cells.get(10);
        if (symbol == null)
            try {
                symbol = CallSiteLinker
                        .keep(10,
                                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        methodType(boolean.class,
                                                Object.class,
                                                byte.class),
                                        ""),
                                null);
            } catch (LinkageError ERROR) {
                symbol = CallSiteLinker.keep(10, null, ERROR);
            }
        try {
            return (boolean) ((CallSite) symbol.get()).getTarget()
                    .invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Slot 11, type (Object,byte)boolean, checks membership for containsAll(byte[]).
     */
    private static boolean containsArrayElement(Object a, byte b) {
        CallSiteLinker symbol = CallSiteLinker.cells.get(11);
        if (symbol == null)
            try {
                symbol = CallSiteLinker
                        .keep(11,
                                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        methodType(boolean.class,
                                                Object.class,
                                                byte.class),
                                        ""),
                                null);
            } catch (LinkageError ERROR) {
                symbol = CallSiteLinker.keep(11, null, ERROR);
            }
        try {
            return (boolean) ((CallSite) symbol.get()).getTarget()
                    .invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Slot 12, type (byte)Byte, boxes values for retainAll(Collection). It is the only helper
     * whose linked type takes a primitive and returns an object.
     */
    private static Byte boxByte(byte b) {
        CallSiteLinker symbol = CallSiteLinker.cells.get(12);
        if (symbol == null)
            try {
                symbol = CallSiteLinker
                        .keep(12,
                                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        methodType(Byte.class, byte.class),
                                        ""),
                                null);
            } catch (LinkageError ERROR) {
                symbol = CallSiteLinker.keep(12, null, ERROR);
            }
        try {
            return (Byte) ((CallSite) symbol.get()).getTarget()
                    .invokeExact(b);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Slot 13, type (byte[])void, is applied to the argument array in retainAll(byte[]) before any
     * search.
     */
    private static void prepareArray(byte[] array) {
        CallSiteLinker symbol = CallSiteLinker.cells.get(13);
        if (symbol == null)
            try {
                symbol = CallSiteLinker
                        .keep(13,
                                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        methodType(void.class, byte[].class),
                                        ""),
                                null);
            } catch (LinkageError ERROR) {
                symbol = CallSiteLinker.keep(13, null, ERROR);
            }
        try {
            ((CallSite) symbol.get()).getTarget()
                    .invokeExact(array);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Slot 14, type (byte[],byte)int. retainAll(byte[]) treats a negative result as not found.
     */
    private static int indexOfByte(byte[] array, byte b) {
        CallSiteLinker symbol = CallSiteLinker.cells.get(14);
        if (symbol == null)
            try {
                symbol = CallSiteLinker
                        .keep(14,
                                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        methodType(int.class,
                                                byte[].class,
                                                byte.class),
                                        ""),
                                null);
            } catch (LinkageError ERROR) {
                symbol = CallSiteLinker.keep(14, null, ERROR);
            }
        try {
            return (int) ((CallSite) symbol.get()).getTarget()
                    .invokeExact(array, b);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Slot 15, type (Object,int)void, removes slots during retainAll(byte[]). It has the same
     * signature as slot 7 but is cached separately.
     */
    private static void removeIndex(Object a, int i) {
        CallSiteLinker symbol = CallSiteLinker.cells.get(15);
        if (symbol == null)
            try {
                symbol = CallSiteLinker
                        .keep(15,
                                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        methodType(void.class,
                                                Object.class,
                                                int.class),
                                        ""),
                                null);
            } catch (LinkageError ERROR) {
                symbol = CallSiteLinker.keep(15, null, ERROR);
            }
        try {
            ((CallSite) symbol.get()).getTarget()
                    .invokeExact(a, i);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Slot 16, type (Object)byte, unboxes Byte elements for removeAll(Collection).
     */
    private static byte unboxElement(Object a) {
        CallSiteLinker symbol = CallSiteLinker.cells.get(16);
        if (symbol == null)
            try {
                symbol = CallSiteLinker
                        .keep(16,
                                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        methodType(byte.class, Object.class),
                                        ""),
                                null);
            } catch (LinkageError ERROR) {
                symbol = CallSiteLinker.keep(16, null, ERROR);
            }
        try {
            return (byte) ((CallSite) symbol.get()).getTarget()
                    .invokeExact(a);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Slot 17, type (Object)void, backs clear() and the self case of removeAll(TByteCollection).
     */
    private static void clearStore(Object a) {
        CallSiteLinker symbol = CallSiteLinker.cells.get(17);
        if (symbol == null)
            try {
                symbol = CallSiteLinker
                        .keep(17,
                                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        methodType(void.class, Object.class),
                                        ""),
                                null);
            } catch (LinkageError ERROR) {
                symbol = CallSiteLinker.keep(17, null, ERROR);
            }
        try {
            ((CallSite) symbol.get()).getTarget()
                    .invokeExact(a);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Slot 18, type (Object,Object)boolean. The procedure is typed as Object so that the call
     * matches the linked signature exactly.
     */
    private static boolean forEachSink(Object a, Object b) {
        CallSiteLinker symbol = CallSiteLinker.cells.get(18);
        if (symbol == null)
            try {
                symbol = CallSiteLinker
                        .keep(18,
                                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        methodType(boolean.class,
                                                Object.class,
                                                Object.class),
                                        ""),
                                null);
            } catch (LinkageError ERROR) {
                symbol = CallSiteLinker.keep(18, null, ERROR);
            }
        try {
            return (boolean) ((CallSite) symbol.get()).getTarget()
                    .invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Slot 19, type (Object,Object)boolean, drives the per-element appends in toString.
     */
    private static boolean forEachWith(Object a, Object b) {
        CallSiteLinker symbol = CallSiteLinker.cells.get(19);
        if (symbol == null)
            try {
                symbol = CallSiteLinker
                        .keep(19,
                                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        methodType(boolean.class,
                                                Object.class,
                                                Object.class),
                                        ""),
                                null);
            } catch (LinkageError ERROR) {
                symbol = CallSiteLinker.keep(19, null, ERROR);
            }
        try {
            return (boolean) ((CallSite) symbol.get()).getTarget()
                    .invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Slot 20, type (Object,Object)StringBuilder, appends the closing text in toString.
     */
    private static StringBuilder appendTo(Object a, Object suffix) {
        CallSiteLinker symbol = CallSiteLinker.cells.get(20);
        if (symbol == null)
            try {
                symbol = CallSiteLinker
                        .keep(20,
                                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        methodType(StringBuilder.class,
                                                Object.class,
                                                Object.class),
                                        ""),
                                null);
            } catch (LinkageError ERROR) {
                symbol = CallSiteLinker.keep(20, null, ERROR);
            }
        try {
            return (StringBuilder) ((CallSite) symbol.get()).getTarget()
                    .invokeExact(a, suffix);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Slot 21, type (Object)String, turns the builder into the final string.
     */
    private static String buildString(Object a) {
        CallSiteLinker symbol = CallSiteLinker.cells.get(21);
        if (symbol == null)
            try {
                symbol = CallSiteLinker
                        .keep(21,
                                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                                        "",
                                        methodType(String.class, Object.class),
                                        ""),
                                null);
            } catch (LinkageError ERROR) {
                symbol = CallSiteLinker.keep(21, null, ERROR);
            }
        try {
            return (String) ((CallSite) symbol.get()).getTarget()
                    .invokeExact(a);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * One immutable cache entry holding either a linked value or the LinkageError its linking
     * raised. The shared cells array has 22 slots, one per index used by the helpers above.
     */
    private static final class CallSiteLinker {
        /**
         * Holds a CallSite for most slots and a MethodHandle for slot 1. Callers cast it to the
         * kind they expect.
         */
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(22);

        CallSiteLinker(Object v, LinkageError t) {
            value = v;
            error = t;
        }

        /**
         * compareAndSet from null means the first entry stored wins. A thread that loses the race
         * discards its own entry and gets the winner's, so every caller of a slot sees one value
         * or one error.
         */
        static CallSiteLinker keep(int index, Object v, LinkageError t) {
            cells.compareAndSet(index, null, new CallSiteLinker(v, t));
            return cells.get(index);
        }

        /**
         * Rethrows the cached error on every call, so a failed link fails the same way each time
         * rather than being retried.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Invokes the bootstrap with lookup, name, type and info. The result must be a CallSite
         * whose target type equals arguments[2], the requested MethodType. Errors pass through
         * unchanged, while the WrongMethodTypeException and ClassCastException thrown here are
         * caught below and wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (CallSite.class.isInstance(site)) {
                    if (CallSite.class.cast(site).getTarget().type().equals(arguments[2]))
                        return site;
                    throw new WrongMethodTypeException();
                } else
                    throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Accepts only a bootstrap with at least two parameters whose first is a Lookup. The
         * bootstrap's result is passed through an identity handle of the class in arguments[2],
         * which converts it to that type. Any other bootstrap gives BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2
                        && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)
                    return MethodHandles
                            .identity((Class<?>) arguments[2])
                            .invoke(bootstrap.invokeWithArguments(arguments));
                else
                    throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is.
         * Otherwise IncompatibleClassChangeError is the default, replaced by IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError for the matching exception types.
         */
        static LinkageError failure(ReflectiveOperationException t) {
            LinkageError result = null;
            if (t.getCause() instanceof LinkageError)
                result = (LinkageError) t.getCause();
            else {
                result = new IncompatibleClassChangeError(t.getMessage());
                if (t instanceof IllegalAccessException)
                    result = new IllegalAccessError(t.getMessage());
                if (t instanceof NoSuchMethodException)
                    result = new NoSuchMethodError(t.getMessage());
                if (t instanceof NoSuchFieldException)
                    result = new NoSuchFieldError(t.getMessage());
                // The new error's cause is set to the exception's own cause, or to the exception
                // itself when it has none, so the original failure stays visible in the trace.
                result.initCause(t.getCause() == null ? t : t.getCause());
            }
            return result;
        }

        /**
         * Throws its argument under an inferred unchecked type, letting checked Throwables escape
         * without wrapping. It never returns. The RuntimeException return type only lets callers
         * write throw pass(t) so the compiler sees the path end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
