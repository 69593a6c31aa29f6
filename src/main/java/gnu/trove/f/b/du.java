/*
 * Presents the contents of a backing map object as a TShortCollection whose removals and bulk
 * retain/remove change that object, while every add method throws UnsupportedOperationException.
 * Several methods walk the backing object's q_2 byte array and v array in parallel by slot index;
 * most others call private static helpers. Each helper links a call site on first use through a
 * bootstrap handle, caches it in one of 22 CallSiteLinkage slots, and invokes its target exactly.
 * bootstrap turns a call site name and an encoded string into a class, a method name and a
 * descriptor, and returns a ConstantCallSite. A failed link is cached in its slot and rethrown on
 * every later call.
 */
package gnu.trove.f.b;

import gnu.trove.TShortCollection;
import gnu.trove.iterator.TShortIterator;
import gnu.trove.procedure.TShortProcedure;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Keeps no state besides the map reference, so all instances built on one map see and make the
 * same changes.
 */
public class du implements TShortCollection {
    /**
     * Declared as dn but always handed to the helpers as Object, because the exact invocation
     * there needs its static argument types to equal the linked call site's type.
     */
    final dn map;

    /**
     * Protected, so instances are created from this package or subclasses; the map is stored as
     * given, with no null check.
     */
    protected du(dn map) {
        this.map = map;
    }

    @Override
    public TShortIterator iterator() {
        // Passes the same backing object twice to the dr constructor; both retainAll(Collection)
        // and retainAll(TShortCollection) remove through the iterator returned here.
        return new dr(map, map);
    }

    @Override
    public short getNoEntryValue() {
        // Returns whatever the slot-0 call yields for the backing object, typed as (Object)short.
        return firstValue(map);
    }

    @Override
    public int size() {
        // Uses slot 2, while isEmpty uses slot 3, so the two methods link and fail independently.
        return size(map);
    }

    @Override
    public boolean isEmpty() {
        // Empty exactly when the slot-3 call returns zero; a negative result would count as not
        // empty.
        return (0 == count(map));
    }

    @Override
    public boolean contains(short entry) {
        return contains(map, entry);
    }

    @Override
    public short[] toArray() {
        // The helper already returns short[], so the cast changes nothing.
        return (short[]) toArray(map);
    }

    @Override
    public short[] toArray(short[] dest) {
        // Whether dest itself or a new array comes back is decided by the linked call, not here.
        return (short[]) toArrayInto(map, dest);
    }

    @Override
    public boolean add(short entry) {
        // The view only allows removal; every add, including all three addAll forms, throws.
        throw new UnsupportedOperationException();
    }

    /**
     * Linear scan over every slot rather than a lookup, so the cost grows with the array length,
     * not with the number of entries.
     */
    @Override
    public boolean remove(short referenceValue) {
        // The two arrays are read by the same index i, so they are assumed to have at least the
        // same length as values.
        byte[] used = map.q_2;
        short[] values = map.v;
        int i = values.length;

        // Counts down from the last slot; with values.length of 0 the loop body never runs and
        // false is returned.
        while (i-- > 0) {
            // A slot matches when its q_2 byte is neither 0 nor 2 and its v entry equals the
            // argument; slots with any other state byte are compared too.
            if ((used[i] != 0) && (used[i] != 2)
                    && referenceValue == values[i]) {
                // Returns after the first match, so if the value 7 sits in slots 3 and 9, one call
                // removes only slot 9 and a second call removes slot 3.
                removeAt(map, i);
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean containsAll(Collection<?> entries) {
        // An empty collection gives true; any element that is not a Short, including null, makes
        // the result false at once.
        for (Object element : entries) {
            if (element instanceof Short) {
                short c = unbox((Short) element);

                // Each Short is unboxed through slot 8 and checked through slot 9, which is a link
                // separate from the one contains uses.
                if (containsAllOf(map, c)) {
                    continue;
                }

                return false;
            }

            return false;
        }

        return true;
    }

    @Override
    public boolean containsAll(TShortCollection entries) {
        // Stops at the first missing value; an empty argument yields true without calling the
        // slot-10 check.
        TShortIterator iterator = entries.iterator();

        while (iterator.hasNext()) {
            if (!containsOne(map, iterator.next())) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean containsAll(short[] array) {
        // Empty arrays give true; each entry is checked through slot 11, and duplicates are
        // checked again.
        for (short entry : array) {
            if (containsEvery(map, entry)) {
                continue;
            }

            return false;
        }

        return true;
    }

    @Override
    public boolean addAll(Collection<? extends Short> entries) {
        // Thrown before the argument is touched, so a null collection also gets
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(TShortCollection entries) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(short[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(Collection<?> entries) {
        // Set as soon as one element is dropped, so true means at least one removal happened.
        boolean modified = false;
        TShortIterator iterator = iterator();

        while (iterator.hasNext()) {
            // Each value is boxed through slot 12 before the lookup, because Collection.contains
            // takes an object.
            if (!entries.contains(box(iterator.next()))) {
                // Removal goes through the iterator so the walk can continue after changing the
                // backing object.
                iterator.remove();
                modified = true;
            }
        }

        return modified;
    }

    @Override
    public boolean retainAll(TShortCollection entries) {
        // Retaining a collection against itself keeps everything, so it returns false without
        // scanning.
        if (this == entries) {
            return false;
        } else {
            boolean modified = false;
            TShortIterator iterator = iterator();

            while (iterator.hasNext()) {
                if (!entries.contains(iterator.next())) {
                    iterator.remove();
                    modified = true;
                }
            }

            return modified;
        }
    }

    @Override
    public boolean retainAll(short[] array) {
        boolean changed = false;

        // The caller's own array, not a copy, goes to the slot-13 call before any lookup, so any
        // change that call makes to it is visible to the caller.
        sort(array);

        byte[] states = map.q_2;
        short[] set = map.v;
        int i = set.length;

        while (i-- > 0) {
            // Only slots whose state byte is exactly 1 are tested, which is narrower than the test
            // in remove; a slot goes when the slot-14 call returns a negative index for its value.
            if ((states[i] == 1) && (indexOf(array, set[i]) < 0)) {
                // Unlike remove, the loop keeps going after a removal, so every non-matching slot
                // is dropped in one pass.
                removeIndex(map, i);
                changed = true;
            }
        }

        return changed;
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean changed = false;

        for (Object o : collection) {
            // The instanceof test runs first, so null and non-Short elements are skipped and never
            // reach the slot-16 call.
            if ((o instanceof Short) && remove(unboxKey((Short) o))) {
                changed = true;
            }
        }

        return changed;
    }

    @Override
    public boolean removeAll(TShortCollection collection) {
        // Removing a collection from itself would iterate the same object while changing it, so it
        // clears instead and reports true even if it was already empty.
        if (this == collection) {
            clear();
            return true;
        } else {
            boolean changed = false;
            TShortIterator iterator = collection.iterator();

            while (iterator.hasNext()) {
                // Each element goes through remove, which drops at most one matching slot per
                // call.
                short element = iterator.next();

                if (remove(element)) {
                    changed = true;
                }
            }

            return changed;
        }
    }

    @Override
    public boolean removeAll(short[] array) {
        boolean changed = false;
        // Walks the array from the end; an entry listed twice triggers two removals, so {4, 4}
        // against a map holding 4 in two slots removes both.
        int i = array.length;

        while (i-- > 0) {
            if (remove(array[i])) {
                changed = true;
            }
        }

        return changed;
    }

    @Override
    public void clear() {
        // Clearing goes through the slot-17 call on the backing object.
        clearMap(map);
    }

    @Override
    public boolean forEach(TShortProcedure consumer) {
        // The procedure is passed as Object to fit the (Object, Object)boolean type, and its
        // boolean result is returned unchanged.
        return forEach(map, consumer);
    }

    @Override
    public String toString() {
        // The builder is seeded with the result of bX$dz.decode, and the closing text comes from a
        // second decode call.
        StringBuilder buffer = new StringBuilder(bX$dz.decode(""));

        // The boolean the slot-19 call returns is ignored, so toString appends the closing text
        // even when the walk stops early.
        forEachEntry(map, new dv(this, buffer));

        append(buffer, bX$dz.decode(""));

        // The text comes from the slot-21 call on the builder, typed (Object)String.
        return toText(buffer);
    }

    /**
     * The returned ConstantCallSite fixes its target for good, so each call site is resolved once
     * and never relinked.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
        MethodHandle methodHandle;
        try {
            // The key is built from the first eight characters of the call site name
            final int state[] = new int[4];
            // The four mixers start at zero on each bootstrap call and are never reset between
            // blocks, so every block's keystream depends on all earlier ones.
            int r = 0;
            int e = 0;
            int b = 0;
            int p = 0;

            char[] c = name.toCharArray();

            state[0] |= c[1] << 16 | c[0];
            state[1] |= c[3] << 16 | c[2];
            state[2] |= c[5] << 16 | c[4];
            state[3] |= c[7] << 16 | c[6];

            // From here c holds the encoded text, which is XORed in place and then parsed.
            c = encoded.toCharArray();

            for (int i = 0, l = c.length; i < l; i++) {
                // Every eighth character, at i = 0, 8, 16 and so on, the mixers are stirred again
                // before that block of eight is processed.
                if (i % (4 * 2) == 0) {
                    // Forty-eight rounds, each folding one key word, chosen by j % 4, plus the
                    // round number into all four mixers.
                    for (int j = 0; j <= (4 * 12) - 1; j++) {
                        r += e + (((e << 6) ^ (e >> 8)) + (state[j % 4] + j));
                        e += r + (((r << 6) ^ (r >> 8)) + (state[j % 4] + j));
                        p += b + (((b << 6) ^ (b >> 8)) + (state[j % 4] + j));
                        b += p + (((p << 6) ^ (p >> 8)) + (state[j % 4] + j));
                    }
                }
                // Positions 4 to 7 reuse the same four 16-bit values as positions 0 to 3; for
                // example i = 9 gives case 1 and is XORed with the low half of r as set at i = 8.
                switch (i % (4 * 2)) {
                    case 0:
                        c[i] ^= (char) (e >> 16);
                        break;
                    case 1:
                        c[i] ^= (char) r;
                        break;
                    case 2:
                        c[i] ^= (char) (b >> 16);
                        break;
                    case 3:
                        c[i] ^= (char) p;
                        break;
                    case 4:
                        c[i] ^= (char) (e >> 16);
                        break;
                    case 5:
                        c[i] ^= (char) r;
                        break;
                    case 6:
                        c[i] ^= (char) (b >> 16);
                        break;
                    case 7:
                        c[i] ^= (char) p;
                        break;
                    // Unreachable, since i % 8 is always 0 to 7.
                    default:
                        break;
                }
            }
            // Layout: kind, class name length, class name, method name length, method name, descriptor
            int classNameLength = c[1];
            // For example a class length of 3 puts the class name at c[2] to c[4], the method
            // length at c[5], and with a method length of 4 the method name at c[6] to c[9], so
            // the descriptor starts at 3 + 4 + 3 = 10.
            String className = new String(c, 2, classNameLength);
            int methodNameLength = c[classNameLength + 2];
            String methodName = new String(c, classNameLength + 3, methodNameLength);
            int descStart = classNameLength + methodNameLength + 3;
            String methodDesc = new String(c, descStart, c.length - descStart);
            // The class is loaded through Class.forName from this class's context, and the
            // descriptor below is resolved with du's class loader.
            Class clazz = Class.forName(className);
            switch (c[0]) {
                case 0xB8: // invokestatic
                    methodHandle = lookup.findStatic(clazz, methodName, MethodType.fromMethodDescriptorString(methodDesc, du.class.getClassLoader()));
                    break;
                default:
                    // Any kind other than 0xB8 is looked up as a virtual method, whose handle
                    // takes the receiver as its first argument.
                    methodHandle = lookup.findVirtual(clazz, methodName, MethodType.fromMethodDescriptorString(methodDesc, du.class.getClassLoader()));
                    break;
            }
            // Adapts the found handle to the call site type, for example boxing or casting, so
            // later exact invocations at that type succeed.
            methodHandle = methodHandle.asType(type);
        } catch (Exception failure) {
            // Any lookup, parse or adaptation exception becomes a BootstrapMethodError with no
            // cause attached.
            throw new BootstrapMethodError();
        }
        return new ConstantCallSite(methodHandle);
    }

    /**
     * Pattern shared by all the call helpers below: read the slot, link on first use, cache the
     * result or the LinkageError, then invoke the target with exactly the declared types.
     */
    private static short firstValue(Object param0) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(0);
        // Two threads may both see null and both link; keep lets only the first result into the
        // slot, and both then use that stored one.
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(
                        0,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                objectToShort(),
                                ""
                        ),
                        null
                );
            } catch (LinkageError error) {
                // The error is stored rather than thrown here, so this call and every later one
                // rethrows the same error from get.
                link = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the cast and argument types to equal objectToShort() exactly,
            // which is why the parameter is typed Object.
            return (short) ((CallSite) link.get()).getTarget().invokeExact(param0);
        } catch (Throwable t) {
            // pass rethrows any Throwable from the target as is, checked ones included, without
            // wrapping.
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 1 caches a static method handle on du with the bootstrap shape, shared by every helper
     * that links a site.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(du.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflective) {
                // Reflective lookup failures are turned into a LinkageError so they can be cached
                // and rethrown like any other link failure.
                link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflective));
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * The (Lookup, String, MethodType, String)Object shape matches the parameters of bootstrap in
     * this class.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(
                Object.class,
                new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class}
        );
    }

    /**
     * A fresh MethodType is built on each call; site compares types with equals, so identity does
     * not matter.
     */
    private static MethodType objectToShort() {
        return MethodType.methodType(
                short.class,
                new Class[]{Object.class}
        );
    }

    /**
     * Slot 2, type (Object)int.
     */
    private static int size(Object param0) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(
                        2,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                objectToInt(),
                                ""
                        ),
                        null
                );
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(param0);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType objectToInt() {
        return MethodType.methodType(
                int.class,
                new Class[]{Object.class}
        );
    }

    /**
     * Slot 3, also (Object)int, linked separately from slot 2.
     */
    private static int count(Object param0) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(3);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(
                        3,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                objectToInt(),
                                ""
                        ),
                        null
                );
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(param0);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 4, type (Object, short)boolean.
     */
    private static boolean contains(Object param0, short param1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(4);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(
                        4,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                objectShortToBoolean(),
                                ""
                        ),
                        null
                );
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * The short parameter is primitive, so callers pass the value unboxed.
     */
    private static MethodType objectShortToBoolean() {
        return MethodType.methodType(
                boolean.class,
                new Class[]{Object.class, short.class}
        );
    }

    /**
     * Slot 5, type (Object)short[].
     */
    private static short[] toArray(Object param0) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(5);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(
                        5,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                objectToShortArray(),
                                ""
                        ),
                        null
                );
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (short[]) ((CallSite) link.get()).getTarget().invokeExact(param0);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType objectToShortArray() {
        return MethodType.methodType(
                short[].class,
                new Class[]{Object.class}
        );
    }

    /**
     * Slot 6, type (Object, short[])short[].
     */
    private static short[] toArrayInto(Object param0, short[] param1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(6);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(
                        6,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                objectArrayToShortArray(),
                                ""
                        ),
                        null
                );
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (short[]) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType objectArrayToShortArray() {
        return MethodType.methodType(
                short[].class,
                new Class[]{Object.class, short[].class}
        );
    }

    /**
     * Slot 7, type (Object, int)void; the target's result is discarded.
     */
    private static void removeAt(Object param0, int param1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(7);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(
                        7,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                objectIntToVoid(),
                                ""
                        ),
                        null
                );
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType objectIntToVoid() {
        return MethodType.methodType(
                void.class,
                new Class[]{Object.class, int.class}
        );
    }

    /**
     * Slot 8, type (Object)short; the Short argument is widened to Object to match the exact type.
     */
    private static short unbox(Object param0) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(8);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(
                        8,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                objectToShort(),
                                ""
                        ),
                        null
                );
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (short) ((CallSite) link.get()).getTarget().invokeExact(param0);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 9, type (Object, short)boolean.
     */
    private static boolean containsAllOf(Object param0, short param1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(9);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(
                        9,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                objectShortToBoolean(),
                                ""
                        ),
                        null
                );
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 10, same type as slot 9 but a separate link.
     */
    private static boolean containsOne(Object param0, short param1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(10);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(
                        10,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                objectShortToBoolean(),
                                ""
                        ),
                        null
                );
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 11, same type again with its own cached link.
     */
    private static boolean containsEvery(Object param0, short param1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(11);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(
                        11,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                objectShortToBoolean(),
                                ""
                        ),
                        null
                );
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 12, type (short)Short.
     */
    private static Short box(short param0) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(12);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(
                        12,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                shortToShort(),
                                ""
                        ),
                        null
                );
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (Short) ((CallSite) link.get()).getTarget().invokeExact(param0);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType shortToShort() {
        return MethodType.methodType(
                Short.class,
                new Class[]{short.class}
        );
    }

    /**
     * Slot 13, type (short[])void.
     */
    private static void sort(short[] param0) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(13);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(
                        13,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                shortArrayToVoid(),
                                ""
                        ),
                        null
                );
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(param0);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType shortArrayToVoid() {
        return MethodType.methodType(
                void.class,
                new Class[]{short[].class}
        );
    }

    /**
     * Slot 14, type (short[], short)int; a negative result is read by retainAll as not found.
     */
    private static int indexOf(short[] param0, short param1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(14);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(
                        14,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                shortArrayShortToInt(),
                                ""
                        ),
                        null
                );
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType shortArrayShortToInt() {
        return MethodType.methodType(
                int.class,
                new Class[]{short[].class, short.class}
        );
    }

    /**
     * Slot 15, type (Object, int)void, linked separately from slot 7.
     */
    private static void removeIndex(Object param0, int param1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(15);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(
                        15,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                objectIntToVoid(),
                                ""
                        ),
                        null
                );
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 16, type (Object)short.
     */
    private static short unboxKey(Object param0) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(16);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(
                        16,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                objectToShort(),
                                ""
                        ),
                        null
                );
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (short) ((CallSite) link.get()).getTarget().invokeExact(param0);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 17, type (Object)void.
     */
    private static void clearMap(Object param0) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(17);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(
                        17,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                objectToVoid(),
                                ""
                        ),
                        null
                );
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(param0);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType objectToVoid() {
        return MethodType.methodType(
                void.class,
                new Class[]{Object.class}
        );
    }

    /**
     * Slot 18, type (Object, Object)boolean; the procedure is passed as a plain Object.
     */
    private static boolean forEach(Object param0, Object param1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(18);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(
                        18,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                objectsToBoolean(),
                                ""
                        ),
                        null
                );
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType objectsToBoolean() {
        return MethodType.methodType(
                boolean.class,
                new Class[]{Object.class, Object.class}
        );
    }

    /**
     * Slot 19, same type as slot 18 with its own link.
     */
    private static boolean forEachEntry(Object param0, Object param1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(19);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(
                        19,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                objectsToBoolean(),
                                ""
                        ),
                        null
                );
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(19, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 20, type (Object, Object)StringBuilder; toString ignores the returned builder.
     */
    private static StringBuilder append(Object param0, Object param1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(20);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(
                        20,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                objectsToBuilder(),
                                ""
                        ),
                        null
                );
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(20, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType objectsToBuilder() {
        return MethodType.methodType(
                StringBuilder.class,
                new Class[]{Object.class, Object.class}
        );
    }

    /**
     * Slot 21, type (Object)String.
     */
    private static String toText(Object param0) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(21);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(
                        21,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                objectToString(),
                                ""
                        ),
                        null
                );
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(param0);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType objectToString() {
        return MethodType.methodType(
                String.class,
                new Class[]{Object.class}
        );
    }

    /**
     * One immutable record per slot holding either a linked value or the LinkageError raised while
     * linking it.
     */
    private static final class CallSiteLinkage {
        /**
         * Exactly 22 slots, indices 0 to 21, each used by one helper; an index outside that range
         * would throw IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(22);
        /**
         * At most one of value and error is set by the callers here: a linked value with a null
         * error, or a null value with the error.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet only fills an empty slot, so the first stored record wins and later
            // links for that index are thrown away.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            // Returns what is actually in the slot, which may be another thread's record rather
            // than the one just built.
            return cells.get(index);
        }

        /**
         * A cached failure is thrown again, the same instance on every call, rather than retrying
         * the link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are (lookup, name, type, encoded), so args[2] is the call site type the target must
         * equal exactly.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (result instanceof CallSite) {
                    // Exact equality is required, since the callers invoke with invokeExact at
                    // that type.
                    if (((CallSite) result).getTarget().type().equals((MethodType) args[2])) {
                        return result;
                    } else {
                        throw new WrongMethodTypeException();
                    }
                } else {
                    throw new ClassCastException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable any) {
                // Any other Throwable, including the ClassCastException thrown above, is wrapped
                // so callers only see LinkageError subtypes.
                throw new BootstrapMethodError(any);
            }
        }

        /**
         * Requires a bootstrap of at least two parameters with Lookup first, then passes its
         * result through the identity of the class in args[2], which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable any) {
                throw new BootstrapMethodError(any);
            }
        }

        /**
         * The cause wins when it is already a LinkageError; otherwise the exception kind picks the
         * error, with IncompatibleClassChangeError for any kind not tested below.
         */
        static LinkageError failure(ReflectiveOperationException reflective) {
            if (reflective.getCause() instanceof LinkageError) {
                return (LinkageError) reflective.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof IllegalAccessException) {
                failure = new IllegalAccessError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(reflective.getMessage());
            }
            // Keeps the original cause when present, else the reflective exception itself, so the
            // stack trace is not lost.
            failure.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return failure;
        }

        /**
         * The unchecked cast to T is erased, so checked exceptions are thrown without being
         * declared or wrapped.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
