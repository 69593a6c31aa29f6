/*
 * Presents the long values held by the backing object b as a TLongCollection view that can read
 * and shrink that object but never grow it, since every add variant throws
 * UnsupportedOperationException. Most operations go through private static helpers that each link
 * a method handle on first use via the bootstrap method and keep the resulting call site, or its
 * linkage error, in a fixed cell of CallSiteLinkage.cells. remove(long) and retainAll(long[])
 * instead scan b's parallel arrays v and q_2 directly and pass the matching index to a removal
 * helper. The retainAll and removeAll variants are built on iterator().remove() and remove(long),
 * so every change made through the view lands in b.
 */
package gnu.trove.f.b;

import gnu.trove.TLongCollection;
import gnu.trove.iterator.TLongIterator;
import gnu.trove.procedure.TLongProcedure;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class kd implements TLongCollection {
    /**
     * The backing object, shared with every iterator this view creates; all reads and removals act
     * on it.
     */
    final jW b;

    /**
     * Keeps the given reference as is, so b and the view see each other's changes.
     */
    protected kd(final jW set) {
        b = set;
    }

    @Override
    public TLongIterator iterator() {
        // Passes b as both constructor arguments of kc.
        return new kc(b, b);
    }

    @Override
    public long getNoEntryValue() {
        // Routed through the call site cached in cell 0.
        return noEntryValue(b);
    }

    @Override
    public int size() {
        return sizeOf(b);
    }

    @Override
    public boolean isEmpty() {
        // The helper yields an int rather than a boolean; the view reports empty exactly when that
        // int is 0.
        return 0 == isEmptyOf(b);
    }

    @Override
    public boolean contains(long entry) {
        // Membership goes through cell 4; containsAll uses three other cells for the same kind of
        // test.
        return containsValue(b, entry);
    }

    @Override
    public long[] toArray() {
        return (long[]) toLongArray(b);
    }

    @Override
    public long[] toArray(long[] dest) {
        // dest is passed straight to the helper in cell 6, which decides the returned array.
        return (long[]) toLongArrayInto(b, dest);
    }

    @Override
    public boolean add(long entry) {
        // Additions are refused in every form, so this view can only lose elements.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(long entry) {
        // v holds the values and q_2 one state byte per slot at the same index; this method treats
        // a slot as live when its state is neither 0 nor 2.
        final long[] values = this.b.v;
        final byte[] states = this.b.q_2;
        int i = values.length;
        // Scans from the last index down to 0 and stops at the first live match; for a length of 4
        // it visits 3, 2, 1, 0, so at most one slot is removed per call.
        while (i-- > 0)
            if (states[i] != 0 && states[i] != 2 && entry == values[i]) {
                // Removal by index goes through cell 7 rather than touching the arrays here,
                // leaving b to update its own bookkeeping.
                removeAt(this.b, i);
                return true;
            }
        // Reached when no live slot holds entry, which includes zero-length arrays.
        return false;
    }

    @Override
    public boolean containsAll(final Collection<?> collection) {
        // Any element that is not a Long, including null since instanceof is false for it, makes
        // the whole result false.
        for (Object e : collection) {
            if (e instanceof Long) {
                // Unboxing goes through cell 8, and the lookup below through cell 9.
                final long l = unboxKey((Long) e);

                if (!containsEntry(b, l))
                    return false;

            } else
                return false;
        }
        // An empty collection yields true, as nothing failed the test.
        return true;
    }

    @Override
    public boolean containsAll(final TLongCollection collection) {
        // Each element of the other collection is tested through cell 10; an empty collection
        // yields true.
        for (final TLongIterator it = collection.iterator(); it.hasNext(); )
            if (!containsSlot(b, it.next()))
                return false;

        return true;
    }

    @Override
    public boolean containsAll(final long[] array) {
        // Each array value is tested through cell 11; a zero-length array yields true.
        for (long l : array)
            if (!containsAt(b, l))
                return false;
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends Long> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(TLongCollection coll) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(long[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        boolean changed = false;

        // Removing through the iterator keeps the running scan consistent with b; each value is
        // boxed through cell 12 because a generic Collection is queried with objects.
        for (final TLongIterator it = iterator(); it.hasNext(); )
            if (!collection.contains(boxValue(it.next()))) {
                it.remove();
                changed = true;
            }

        return changed;
    }

    @Override
    public boolean retainAll(TLongCollection collection) {
        // Retaining against itself cannot drop anything, so the scan is skipped and false
        // returned.
        if (this == collection) return false;

        boolean changed = false;

        for (final TLongIterator it = iterator(); it.hasNext(); )
            if (!collection.contains(it.next())) {
                it.remove();
                changed = true;
            }

        return changed;
    }

    @Override
    public boolean retainAll(long[] array) {
        boolean changed = false;

        // The caller's array goes to the helper in cell 13 before any slot is tested; compareKey
        // below is then applied to that same array for each live value.
        sortKeys(array);

        long[] values = b.v;
        byte[] flags = b.q_2;
        int i = values.length;

        // Unlike remove(long), only state 1 counts as live here; a live slot is dropped when
        // compareKey on the array and its value returns a negative int.
        while (i-- > 0)
            if (flags[i] == 1 && compareKey(array, values[i]) < 0) {
                // Index removal here uses cell 15, separate from the cell 7 that remove(long)
                // uses.
                removeSlot(b, i);
                changed = true;
            }

        return changed;
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean changed = false;

        // Non-Long elements and nulls are skipped silently; a value listed twice calls
        // remove(long) twice, and the second call removes another live slot only if one still
        // holds it.
        for (Object e : collection)
            if (e instanceof Long)
                if (remove(unboxValue((Long) e)))
                    changed = true;

        return changed;
    }

    @Override
    public boolean removeAll(TLongCollection collection) {
        // Removing everything from itself empties b and reports true even if it was already empty.
        if (this == collection) {
            clear();
            return true;
        }

        boolean changed = false;

        // Each value costs one full scan in remove(long), so the work grows with both sizes.
        for (final TLongIterator it = collection.iterator(); it.hasNext(); )
            if (remove(it.next()))
                changed = true;

        return changed;
    }

    @Override
    public boolean removeAll(long[] array) {
        boolean changed = false;
        // Walks the array from its last index to its first; the result is true if any single call
        // removed a slot.
        for (int i = array.length; i-- > 0; )
            if (remove(array[i]))
                changed = true;
        return changed;
    }

    @Override
    public void clear() {
        // Routed through cell 17.
        clearAll(b);
    }

    @Override
    public boolean forEach(TLongProcedure proc) {
        // The boolean comes from the linked target in cell 18 with proc passed through unchanged.
        return forEachProcedure(b, proc);
    }

    @Override
    public String toString() {
        // The builder is seeded with the result of bX$dz.y, and the same call supplies the
        // trailing text below.
        final StringBuilder builder = new StringBuilder(bX$dz.y(""));

        // A ke built from this view and the builder is handed with b to the helper in cell 19; its
        // boolean result is not used.
        forEachEntry(b, new ke(this, builder));

        // The StringBuilder returned by the cell 20 helper is ignored; the builder variable
        // already refers to the one being filled.
        appendTo(builder, bX$dz.y(""));

        // Conversion to String also goes through a linked call site, cell 21.
        return builderToString(builder);
    }

    /**
     * Resolves a call site target: four key words come from the first eight chars of methodName,
     * they unmask ordinal, and the unmasked chars are read as a lookup kind, an owner class name,
     * a method name and a descriptor, which are resolved with lookup and adapted to methodType.
     */
    private static Object bootstrap(final MethodHandles.Lookup lookup, final java.lang.String methodName, final java.lang.invoke.MethodType methodType, final java.lang.String ordinal) {
        // variant is set to 2 at the top of the try, so the loop body runs once; any exception
        // inside leaves variant at 2, the loop ends, and a BootstrapMethodError is thrown.
        int variant = 0;
        Exception exception = null;

        while (variant == 0) {
            MethodHandle filter;
            try {
                variant = 2;
                int n3 = 0;
                int n2 = 0;
                int n4 = 0;
                int n = 0;
                final int[] array = new int[4];
                final char[] charArray = methodName.toCharArray();
                // Packs each pair of chars into one int, the odd-indexed char in the high half;
                // chars 0x61 and 0x62 give 0x00620061, and a methodName shorter than eight chars
                // throws here.
                array[0] = charArray[1] << 16 | charArray[0];
                array[1] = charArray[3] << 16 | charArray[2];
                array[2] = charArray[5] << 16 | charArray[4];
                array[3] = charArray[7] << 16 | charArray[6];
                // The encoded target holds the invoke kind, the owner class, the method name and its descriptor,
                // masked with a key stream derived from the call site name.
                final char[] charArray2 = ordinal.toCharArray();
                for (int length = charArray2.length, i = 0; i < length; ++i) {
                    if (i % 8 == 0) {
                        // At every eighth position the four accumulators are stirred for 48
                        // rounds, with j % 4 cycling through the key words, so each block of eight
                        // chars gets fresh mask values.
                        for (int j = 0; j <= 47; ++j) {
                            int n5 = j % 4;
                            n2 += (n3 + (n3 << 6 ^ n3 >> 8) + (array[n5] + j));
                            n3 += (n2 + (n2 << 6 ^ n2 >> 8) + (array[n5] + j));
                            n += (n4 + (n4 << 6 ^ n4 >> 8) + (array[n5] + j));
                            n4 += (n + (n << 6 ^ n >> 8) + (array[n5] + j));
                        }
                    }
                    // Positions 0 and 4 take bits 16 to 31 of n3, 1 and 5 the low half of n2, 2
                    // and 6 bits 16 to 31 of n4, and 3 and 7 the low half of n.
                    switch (i % 8) {
                        case 7:
                            charArray2[i] ^= (char) (n & 0xFFFF);
                            break;
                        case 6:
                            charArray2[i] ^= (char) (n4 >> 16);
                            break;
                        case 5:
                            charArray2[i] ^= (char) (n2 & 0xFFFF);
                            break;
                        case 4:
                            charArray2[i] ^= (char) (n3 >> 16);
                            break;
                        case 3:
                            charArray2[i] ^= (char) (n & 0xFFFF);
                            break;
                        case 2:
                            charArray2[i] ^= (char) (n4 >> 16);
                            break;
                        case 1:
                            charArray2[i] ^= (char) (n2 & 0xFFFF);
                            break;
                        case 0:
                            charArray2[i] ^= (char) (n3 >> 16);
                            break;
                    }
                }
                // Layout after unmasking: char 0 is the kind, char 1 the class-name length, the
                // class name starts at index 2, the next char holds the method-name length, the
                // name follows, and the rest is the descriptor; with a class-name length of 5 the
                // name length sits at index 7 and the name starts at 8.
                final Class<?> forName = Class.forName(new java.lang.String(charArray2, 2, charArray2[1]));
                MethodHandle delegate;
                // The value 184 selects a static lookup; every other kind value takes the virtual
                // path.
                switch (charArray2[0]) {
                    case 184:
                        // The descriptor is parsed with kd's class loader, so the types it names
                        // must be visible from that loader.
                        delegate = lookup.findStatic(forName, new java.lang.String(charArray2, charArray2[1] + 3, charArray2[charArray2[1] + 2]), MethodType.fromMethodDescriptorString(new java.lang.String(charArray2, charArray2[1] + charArray2[charArray2[1] + 2] + 3, charArray2.length - (charArray2[1] + charArray2[charArray2[1] + 2] + 3)), kd.class.getClassLoader()));
                        break;
                    default:
                        delegate = lookup.findVirtual(forName, new java.lang.String(charArray2, charArray2[1] + 3, charArray2[charArray2[1] + 2]), MethodType.fromMethodDescriptorString(new java.lang.String(charArray2, charArray2[1] + charArray2[charArray2[1] + 2] + 3, charArray2.length - (charArray2[1] + charArray2[charArray2[1] + 2] + 3)), kd.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the exact type the call site was requested
                // with; a mismatch throws and is handled like any other failure.
                filter = delegate.asType(methodType);
            } catch (Exception ex) {
                exception = ex;
                continue;
            }
            // A ConstantCallSite fixes the target for good, so each helper's cached site never
            // relinks.
            return new ConstantCallSite(filter);
        }

        throw new BootstrapMethodError();
    }

    /**
     * Cell 0 is read first; when empty, the call site is linked once through bootstrapHandle and
     * CallSiteLinkage.site, and either the site or the LinkageError it raised is stored, so a
     * failed link makes every later call rethrow that same error.
     */
    private static long noEntryValue(final Object delegate) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (null == linkage)
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longFromObjectType(), ""), null);
            } catch (LinkageError le) {
                linkage = CallSiteLinkage.keep(0, null, le);
            }
        try {
            // invokeExact demands that the call's static type match the linked type exactly, which
            // is why the result is cast to long and the argument is typed Object; pass rethrows
            // any Throwable without wrapping it.
            return (long) ((CallSite) linkage.get()).getTarget().invokeExact(delegate);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Caches in cell 1 a handle to a static method of kd found with the bootstrap signature; a
     * ReflectiveOperationException is first converted into a LinkageError by failure, so the cell
     * always ends up holding a handle or an error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (null != linkage)
            return (MethodHandle) linkage.get();

        try {
            linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(kd.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException e) {
            linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
        } catch (LinkageError le) {
            linkage = CallSiteLinkage.keep(1, null, le);
        }

        return (MethodHandle) linkage.get();
    }

    /**
     * Mirrors bootstrap's parameter list (Lookup, String, MethodType, String) returning Object,
     * which findStatic needs to match.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }

    private static MethodType longFromObjectType() {
        return MethodType.methodType(long.class, new Class<?>[]{Object.class});
    }

    /**
     * Same lazy pattern as noEntryValue, using cell 2 and an (Object)int type.
     */
    private static int sizeOf(final Object delegate) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (null == linkage)
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intFromObjectType(), ""), null);
            } catch (LinkageError le) {
                linkage = CallSiteLinkage.keep(2, null, le);
            }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(delegate);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType intFromObjectType() {
        return MethodType.methodType(int.class, new Class<?>[]{Object.class});
    }

    /**
     * Shares its method type with sizeOf but has its own cell 3, so the two sites are linked and
     * cached separately.
     */
    private static int isEmptyOf(final Object delegate) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (null == linkage)
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intFromObjectType(), ""), null);
            } catch (LinkageError le) {
                linkage = CallSiteLinkage.keep(3, null, le);
            }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(delegate);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 4; the type (Object, long) boolean must match the linked target exactly.
     */
    private static boolean containsValue(final Object delegate, final long l) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (null == linkage)
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectLongType(), ""), null);
            } catch (LinkageError le) {
                linkage = CallSiteLinkage.keep(4, null, le);
            }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(delegate, l);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType booleanFromObjectLongType() {
        return MethodType.methodType(boolean.class, new Class<?>[]{Object.class, long.class});
    }

    /**
     * Cell 5; the result is already typed long[] by the exact invoke.
     */
    private static long[] toLongArray(final Object delegate) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (null == linkage)
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longArrayFromObjectType(), ""), null);
            } catch (LinkageError le) {
                linkage = CallSiteLinkage.keep(5, null, le);
            }
        try {
            return (long[]) ((CallSite) linkage.get()).getTarget().invokeExact(delegate);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType longArrayFromObjectType() {
        return MethodType.methodType(long[].class, new Class<?>[]{Object.class});
    }

    /**
     * Cell 6, with the caller's array passed as the second argument.
     */
    private static long[] toLongArrayInto(final Object delegate, final long[] array) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (null == linkage)
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longArrayFromObjectArrayType(), ""), null);
            } catch (LinkageError le) {
                linkage = CallSiteLinkage.keep(6, null, le);
            }
        try {
            return (long[]) ((CallSite) linkage.get()).getTarget().invokeExact(delegate, array);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType longArrayFromObjectArrayType() {
        return MethodType.methodType(long[].class, new Class<?>[]{Object.class, long[].class});
    }

    /**
     * Cell 7; void result, so invokeExact is called as a statement to keep the call type (Object,
     * int) void.
     */
    private static void removeAt(final Object delegate, final int i) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (null == linkage)
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidFromObjectIntType(), ""), null);
            } catch (LinkageError le) {
                linkage = CallSiteLinkage.keep(7, null, le);
            }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(delegate, i);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType voidFromObjectIntType() {
        return MethodType.methodType(void.class, new Class<?>[]{Object.class, int.class});
    }

    /**
     * Cell 8 reuses the (Object) long type that noEntryValue links in cell 0.
     */
    private static long unboxKey(final Object obj) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (null == linkage)
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longFromObjectType(), ""), null);
            } catch (LinkageError le) {
                linkage = CallSiteLinkage.keep(8, null, le);
            }
        try {
            return (long) ((CallSite) linkage.get()).getTarget().invokeExact(obj);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cells 9, 10 and 11 all link the (Object, long) boolean type, each in its own cell, one per
     * containsAll variant.
     */
    private static boolean containsEntry(final Object delegate, final long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (null == linkage)
            try {
                linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectLongType(), ""), null);
            } catch (LinkageError le) {
                linkage = CallSiteLinkage.keep(9, null, le);
            }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(delegate, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static boolean containsSlot(final Object delegate, final long l) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
        if (null == linkage)
            try {
                linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectLongType(), ""), null);
            } catch (LinkageError le) {
                linkage = CallSiteLinkage.keep(10, null, le);
            }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(delegate, l);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static boolean containsAt(final Object delegate, final long l) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
        if (null == linkage)
            try {
                linkage = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectLongType(), ""), null);
            } catch (LinkageError le) {
                linkage = CallSiteLinkage.keep(11, null, le);
            }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(delegate, l);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 12; takes a primitive long and returns a Long, the type retainAll(Collection) needs for
     * contains.
     */
    private static Long boxValue(final long entry) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(12);
        if (null == linkage)
            try {
                linkage = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longBoxType(), ""), null);
            } catch (LinkageError le) {
                linkage = CallSiteLinkage.keep(12, null, le);
            }
        try {
            return (Long) ((CallSite) linkage.get()).getTarget().invokeExact(entry);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType longBoxType() {
        return MethodType.methodType(Long.class, new Class<?>[]{long.class});
    }

    /**
     * Cell 13, called as a statement to keep its (long[]) void type.
     */
    private static void sortKeys(final long[] keys) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(13);
        if (null == linkage)
            try {
                linkage = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidFromLongArrayType(), ""), null);
            } catch (LinkageError le) {
                linkage = CallSiteLinkage.keep(13, null, le);
            }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(keys);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType voidFromLongArrayType() {
        return MethodType.methodType(void.class, new Class<?>[]{long[].class});
    }

    /**
     * Cell 14; the int result is what retainAll(long[]) compares against zero.
     */
    private static int compareKey(final long[] key, final long value) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(14);
        if (null == linkage)
            try {
                linkage = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intFromLongArrayLongType(), ""), null);
            } catch (LinkageError le) {
                linkage = CallSiteLinkage.keep(14, null, le);
            }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(key, value);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType intFromLongArrayLongType() {
        return MethodType.methodType(int.class, new Class<?>[]{long[].class, long.class});
    }

    /**
     * Cell 15, used only by retainAll(long[]), with the same type as removeAt.
     */
    private static void removeSlot(final Object delegate, final int i) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(15);
        if (null == linkage)
            try {
                linkage = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidFromObjectIntType(), ""), null);
            } catch (LinkageError le) {
                linkage = CallSiteLinkage.keep(15, null, le);
            }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(delegate, i);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 16, used by removeAll(Collection); the same type as unboxKey but linked separately.
     */
    private static long unboxValue(final Object obj) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(16);
        if (null == linkage)
            try {
                linkage = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longFromObjectType(), ""), null);
            } catch (LinkageError le) {
                linkage = CallSiteLinkage.keep(16, null, le);
            }
        try {
            return (long) ((CallSite) linkage.get()).getTarget().invokeExact(obj);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 17, called by clear().
     */
    private static void clearAll(final Object delegate) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(17);
        if (null == linkage)
            try {
                linkage = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidFromObjectType(), ""), null);
            } catch (LinkageError le) {
                linkage = CallSiteLinkage.keep(17, null, le);
            }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(delegate);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType voidFromObjectType() {
        return MethodType.methodType(void.class, new Class<?>[]{Object.class});
    }

    /**
     * Cell 18; wrapper is typed Object so the invoke matches the (Object, Object) boolean type.
     */
    private static boolean forEachProcedure(final Object delegate, final Object wrapper) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(18);
        if (null == linkage)
            try {
                linkage = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectsType(), ""), null);
            } catch (LinkageError le) {
                linkage = CallSiteLinkage.keep(18, null, le);
            }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(delegate, wrapper);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType booleanFromObjectsType() {
        return MethodType.methodType(boolean.class, new Class<?>[]{Object.class, Object.class});
    }

    /**
     * Cell 19, used only by toString.
     */
    private static boolean forEachEntry(final Object delegate, final Object wrapper) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(19);
        if (null == linkage)
            try {
                linkage = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectsType(), ""), null);
            } catch (LinkageError le) {
                linkage = CallSiteLinkage.keep(19, null, le);
            }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(delegate, wrapper);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 20; the exact type returns StringBuilder.
     */
    private static StringBuilder appendTo(final Object delegate, final Object wrapper) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(20);
        if (null == linkage)
            try {
                linkage = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBuilderFromObjectsType(), ""), null);
            } catch (LinkageError le) {
                linkage = CallSiteLinkage.keep(20, null, le);
            }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(delegate, wrapper);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType stringBuilderFromObjectsType() {
        return MethodType.methodType(StringBuilder.class, new Class<?>[]{Object.class, Object.class});
    }

    /**
     * Cell 21, the last one in the array.
     */
    private static String builderToString(final Object delegate) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(21);
        if (null == linkage)
            try {
                linkage = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromObjectType(), ""), null);
            } catch (LinkageError le) {
                linkage = CallSiteLinkage.keep(21, null, le);
            }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(delegate);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType stringFromObjectType() {
        return MethodType.methodType(String.class, new Class<?>[]{Object.class});
    }

    // Caches each lazily linked call site, or the linkage error it produced, in its own cell.
    private static final class CallSiteLinkage {
        /**
         * Twenty-two cells: 0 and 2 to 21 hold the helpers' call sites and cell 1 the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(22);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(final Object object, final LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * compareAndSet from null lets only the first stored entry win; a thread that lost the
         * race gets the winner back, so all callers share one site or one error, and a stored
         * error is never retried.
         */
        static CallSiteLinkage keep(final int n, final Object o, final LinkageError linkageError) {
            CallSiteLinkage.cells.compareAndSet(n, null, new CallSiteLinkage(o, linkageError));
            return CallSiteLinkage.cells.get(n);
        }

        /**
         * A stored error is thrown on each call, not only the first.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap handle with (lookup, name, type, extra) and accepts only a CallSite
         * whose target type equals array[2], the requested type; Errors pass through unchanged and
         * any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                Object o = methodHandle.invokeWithArguments(array);
                if (o instanceof CallSite) {
                    if (!((CallSite) o).getTarget().type().equals(array[2])) {
                        throw new WrongMethodTypeException();
                    }
                } else {
                    throw new ClassCastException();
                }
                return o;
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() >= 2 && methodHandle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) array[2]).invoke(methodHandle.invokeWithArguments(array));
                }
                throw new BootstrapMethodError();
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the error type follows the exception
         * type, later checks overriding the IncompatibleClassChangeError default, and the cause is
         * set to the original's cause, or to the exception itself when it has none.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return ((LinkageError) ex.getCause());
            }
            LinkageError ex2 = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                ex2 = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                ex2 = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                ex2 = new NoSuchFieldError(ex.getMessage());
            }
            ex2.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return ex2;
        }

        /**
         * The unchecked cast to T lets a checked Throwable be thrown without a throws clause; the
         * RuntimeException return type only lets callers write throw pass(t), since the method
         * never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }
}
