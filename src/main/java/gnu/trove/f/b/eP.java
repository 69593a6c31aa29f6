/*
 * Presents the short values stored in an eI map as a TShortCollection that reads and removes
 * through the map but rejects every add. Most operations pass the map to small static helpers.
 * Each helper links a call site through the bootstrap method the first time it runs, caches it in
 * its own slot of Linkage.cells, and then invokes the target with an exact method type. The remove
 * and retainAll(short[]) paths work differently: they scan the map's value array v and state array
 * q_2 slot by slot and delete by index. A linking failure is cached as well and is thrown again on
 * every later call to the same helper.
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
 * Collection view of the short values held by an {@link eI} map; adding is not supported.
 */
public class eP implements TShortCollection {

    /**
     * Backing map shared with the view, so every removal and clear made here changes it. remove
     * and retainAll(short[]) read its v and q_2 arrays, where q_2[i] gives the state of slot i in
     * v.
     */
    final eI m;

    protected eP(eI m) {
        this.m = m;
    }

    @Override
    public TShortIterator iterator() {
        // The map is passed as both constructor arguments of eM. retainAll(Collection) and
        // retainAll(TShortCollection) delete entries through this iterator's remove.
        return new eM(m, m);
    }

    @Override
    public short getNoEntryValue() {
        return noEntryValue(m);
    }

    @Override
    public int size() {
        return sizeOf(m);
    }

    @Override
    public boolean isEmpty() {
        // The view is empty exactly when the int from the call site in cell 3 is zero.
        return 0 == emptySize(m);
    }

    @Override
    public boolean contains(short entry) {
        return hasValue(m, entry);
    }

    @Override
    public short[] toArray() {
        return toShortArray(m);
    }

    @Override
    public short[] toArray(short[] dest) {
        return toShortArrayInto(m, dest);
    }

    @Override
    public boolean add(short entry) {
        // Always throws, as do the three addAll overloads, so the view can shrink the map but
        // never grow it.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(short entry) {
        // Both arrays are read once before the scan.
        short[] values = m.v;
        byte[] states = m.q_2;
        // Scans from the last slot down and stops at the first match. If several keys share a
        // value, only one entry goes per call. Example: live slots 0 and 1 both holding 7,
        // remove(7) deletes slot 1, returns true and leaves slot 0.
        for (int i = values.length; i-- > 0; ) {
            // Slots in state 0 or 2 are skipped even when v still holds an equal short.
            if (states[i] != 0 && states[i] != 2 && entry == values[i]) {
                removeAt(m, i);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        // An empty collection gives true. The first element that is not a Short, null included,
        // makes the result false without checking the rest.
        for (Object element : collection) {
            if (element instanceof Short) {
                short c = unboxShort((Short) element);
                if (!hasShort(m, c)) {
                    return false;
                }
            } else {
                return false;
            }

        }
        return true;
    }

    @Override
    public boolean containsAll(TShortCollection collection) {
        // Stops at the first value the cell-10 call reports absent; an empty argument gives true.
        TShortIterator iter = collection.iterator();
        while (iter.hasNext()) {
            if (!hasElement(m, iter.next())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends Short> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(TShortCollection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean containsAll(short[] array) {
        // An empty array gives true; the first failing cell-11 check ends the loop with false.
        for (short element : array) {
            if (!hasItem(m, element)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean addAll(short[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        boolean modified = false;
        // Removal uses the iterator's own remove rather than remove(short). remove(short) deletes
        // the highest matching slot by value, which could be a different entry holding the same
        // short.
        TShortIterator iter = iterator();
        while (iter.hasNext()) {
            // Check if the object wrapping this entry can be found in the collection
            if (!collection.contains(boxShort(iter.next()))) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean retainAll(TShortCollection collection) {
        // Retaining against itself keeps everything, so false is returned without iterating the
        // view that would otherwise be pruned while it is queried.
        if (this == collection) {
            return false;
        }
        boolean modified = false;
        TShortIterator iter = iterator();
        while (iter.hasNext()) {
            if (!collection.contains(iter.next())) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean retainAll(short[] array) {
        boolean changed = false;
        // The caller's array object itself, not a copy, is handed to the cell-13 helper before the
        // cell-14 lookups run against it.
        sortArray(array);
        short[] values = m.v;
        byte[] states = m.q_2;

        // Walks every slot from the end and, unlike remove, keeps going after a deletion, so every
        // entry with an unretained value is removed.
        for (int i = values.length; i-- > 0; ) {
            // Only state 1 counts here, a narrower test than remove's "neither 0 nor 2". A slot is
            // deleted when the cell-14 call returns a negative number for its value.
            if (states[i] == 1
                    && binarySearch(array, values[i]) < 0) {
                removeIndex(m, i);
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean modified = false;
        for (Object element : collection) {
            // Elements that are not Short, null included, are skipped silently, and each Short
            // removes at most one entry through remove(short).
            if (element instanceof Short) {
                if (remove(unboxValue(element))) {
                    modified = true;
                }
            }
        }
        return modified;
    }

    @Override
    public boolean removeAll(TShortCollection collection) {
        boolean modified = false;
        // Removing the view from itself empties the map and returns true even when the map was
        // already empty.
        if (this == collection) {
            clear();
            return true;
        }
        // Each value drawn from the argument removes at most one entry, so a value listed twice
        // can delete two entries that share it.
        TShortIterator iter = collection.iterator();
        while (iter.hasNext()) {
            if (remove(iter.next())) {
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean removeAll(short[] array) {
        boolean changed = false;
        // Walks the array backwards; a value repeated in the array removes one more matching entry
        // each time.
        for (int i = array.length; i-- > 0; ) {
            if (remove(array[i])) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void clear() {
        clear(m);
    }

    @Override
    public boolean forEach(TShortProcedure procedure) {
        // Returns whatever the cell-18 call site returns for the map and procedure.
        return forEachIn(m, procedure);
    }

    @Override
    public String toString() {
        // The buffer starts with a string from bX$dz.y. An eQ built from this view and the buffer
        // is handed to the cell-19 helper, and a second bX$dz.y string is appended before the text
        // is taken.
        final StringBuilder buf = new StringBuilder(bX$dz.y(""));
        forEachEntry(m, new eQ(this, buf));
        append(buf, bX$dz.y(""));
        return toStringOf(buf);
    }

    /**
     * Resolves a call site from name and S: it decodes S with a key taken from name, looks up the
     * named method, and binds it to the requested type mt.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType mt, String S) {
        try {
            // The first eight chars of name fill a four-int key, two chars per int with the
            // odd-indexed char in the high half. A shorter name throws inside the try and surfaces
            // as BootstrapMethodError.
            int i = 0, key[] = new int[4];
            char C[] = name.toCharArray();
            key[0] = (C[1] << 16) | C[0];
            key[1] = (C[3] << 16) | C[2];
            key[2] = (C[5] << 16) | C[4];
            key[3] = (C[7] << 16) | C[6];
            int a = 0, b = 0, c = 0, d = 0;
            // Decodes the owner class, method name and descriptor packed into S, keyed by name
            C = S.toCharArray();
            for (i = 0; i < C.length; ++i) {
                // At the start of each eight-char block, the words a, b, c and d are stirred for
                // 48 rounds with the key. Chars 0 and 4 of the block are then XORed with the high
                // half of a, 1 and 5 with the low 16 bits of b, 2 and 6 with the high half of c,
                // and 3 and 7 with the low 16 bits of d.
                if (i % 8 == 0) {
                    for (int j = 0; j <= 47; ++j) {
                        b += a + ((a << 6) ^ (a >> 8)) + (key[j % 4] + j);
                        a += b + ((b << 6) ^ (b >> 8)) + (key[j % 4] + j);
                        d += c + ((c << 6) ^ (c >> 8)) + (key[j % 4] + j);
                        c += d + ((d << 6) ^ (d >> 8)) + (key[j % 4] + j);
                    }
                }
                switch (i % 8) {
                    case 0:
                        C[i] ^= (a >> 16);
                        break;
                    case 4:
                        C[i] ^= (a >> 16);
                        break;
                    case 1:
                        C[i] ^= b;
                        break;
                    case 5:
                        C[i] ^= b;
                        break;
                    case 2:
                        C[i] ^= (c >> 16);
                        break;
                    case 6:
                        C[i] ^= (c >> 16);
                        break;
                    case 3:
                        C[i] ^= d;
                        break;
                    case 7:
                        C[i] ^= d;
                        break;
                }
            }
            // Decoded layout: C[0] selects the lookup kind, and C[1] is the class-name length,
            // with the name starting at index 2. The next char is the method-name length, and the
            // descriptor fills the rest. Example: with C[1] = 5, the class name is C[2..6], C[7]
            // holds the method-name length L, the name is C[8..7+L], and the descriptor starts at
            // 8+L.
            Class<?> clz = Class.forName(new String(C, 2, C[1]));
            MethodHandle target = null;
            // 0xB8 is the invokestatic opcode
            switch (C[0]) {
                case '\u00b8':
                    target =
                        lookup.findStatic(
                            clz,
                            new String(C, C[1] + 3, C[C[1] + 2]),
                            MethodType
                                .fromMethodDescriptorString(
                                    new String(
                                        C,
                                        C[1] + C[C[1] + 2] + 3,
                                        C.length - (C[1] + C[C[1] + 2] + 3)),
                                    eP.class.getClassLoader()));
                    break;
                // Any other kind char resolves a virtual method, so the receiver becomes the
                // handle's first parameter.
                default:
                    target =
                        lookup.findVirtual(
                            clz,
                            new String(C, C[1] + 3, C[C[1] + 2]),
                            MethodType
                                .fromMethodDescriptorString(
                                    new String(
                                        C,
                                        C[1] + C[C[1] + 2] + 3,
                                        C.length - (C[1] + C[C[1] + 2] + 3)),
                                    eP.class.getClassLoader()));
            }
            // asType adapts the found handle to mt. A constant call site never relinks, so each
            // helper resolves its target once.
            return new ConstantCallSite(target.asType(mt));
        } catch (Exception e) {
            // Every failure, from a short name to an unknown class, becomes a BootstrapMethodError
            // with no cause attached.
            throw new BootstrapMethodError();
        }
    }
    
    /**
     * Each helper below follows this pattern: read its cell, link on first use, then invoke. Two
     * threads may both link at once, but keep stores only the first outcome and both use it.
     */
    private static short noEntryValue(Object m) {
        Linkage l = Linkage.cells.get(0);
        if (l == null)
            try {
                l = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", shortFromObject(), ""), null);
            } catch (LinkageError e) {
                // A linking error is stored in the cell as well, so later calls rethrow it from
                // get instead of retrying.
                l = Linkage.keep(0, null, e);
            }
        try {
            // invokeExact needs the argument and cast types to match shortFromObject exactly; site
            // has already checked that the target has that type.
            return (short) ((CallSite) l.get()).getTarget().invokeExact(m);
        } catch (Throwable e) {
            // pass rethrows the target's exception unchanged, including checked exceptions.
            throw Linkage.pass(e);
        }
    }

    /**
     * Handle to the bootstrap method itself, cached in cell 1 and used by every other helper to
     * link its site.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage l = Linkage.cells.get(1);
        if (l == null)
            try {
                l = Linkage.keep(1, MethodHandles.lookup().findStatic(eP.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective exceptions are turned into the matching LinkageError so the cell can
                // hold them.
                l = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                l = Linkage.keep(1, null, e);
            }
        return (MethodHandle) l.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class);
    }
    
    private static MethodType shortFromObject() {
        return MethodType.methodType(short.class, Object.class);
    }
    
    /**
     * Same pattern on cell 2, typed (Object)int.
     */
    private static int sizeOf(Object m) {
        Linkage l = Linkage.cells.get(2);
        if (l == null)
            try {
                l = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intFromObject(), ""), null);
            } catch (LinkageError e) {
                l = Linkage.keep(2, null, e);
            }
        try {
            return (int) ((CallSite) l.get()).getTarget().invokeExact(m);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }
    
    private static MethodType intFromObject() {
        return MethodType.methodType(int.class, Object.class);
    }
    
    /**
     * Cell 3 uses the same (Object)int type as sizeOf but is linked separately, so it can resolve
     * to a different target.
     */
    private static int emptySize(Object m) {
        Linkage l = Linkage.cells.get(3);
        if (l == null)
            try {
                l = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intFromObject(), ""), null);
            } catch (LinkageError e) {
                l = Linkage.keep(3, null, e);
            }
        try {
            return (int) ((CallSite) l.get()).getTarget().invokeExact(m);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }
    
    /**
     * Cell 4, typed (Object, short)boolean. hasShort, hasElement and hasItem share this type but
     * each keeps its own cell and site.
     */
    private static boolean hasValue(Object m, short entry) {
        Linkage l = Linkage.cells.get(4);
        if (l == null)
            try {
                l = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectShort(), ""), null);
            } catch (LinkageError e) {
                l = Linkage.keep(4, null, e);
            }
        try {
            return (boolean) ((CallSite) l.get()).getTarget().invokeExact(m, entry);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }
    
    private static MethodType booleanFromObjectShort() {
        return MethodType.methodType(boolean.class, Object.class, short.class);
    }
    
    /**
     * Cell 5; the returned short[] comes straight from the target.
     */
    private static short[] toShortArray(Object m) {
        Linkage l = Linkage.cells.get(5);
        if (l == null)
            try {
                l = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", shortArrayFromObject(), ""), null);
            } catch (LinkageError e) {
                l = Linkage.keep(5, null, e);
            }
        try {
            return (short[]) ((CallSite) l.get()).getTarget().invokeExact(m);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }
    
    private static MethodType shortArrayFromObject() {
        return MethodType.methodType(short[].class, Object.class);
    }
    
    /**
     * Cell 6 passes dest through as the second argument; the result is whatever array the target
     * returns.
     */
    private static short[] toShortArrayInto(Object m, short[] dest) {
        Linkage l = Linkage.cells.get(6);
        if (l == null)
            try {
                l = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", shortArrayFromObjectAndArray(), ""), null);
            } catch (LinkageError e) {
                l = Linkage.keep(6, null, e);
            }
        try {
            return (short[]) ((CallSite) l.get()).getTarget().invokeExact(m, dest);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }
    
    private static MethodType shortArrayFromObjectAndArray() {
        return MethodType.methodType(short[].class, Object.class, short[].class);
    }
    
    /**
     * Cell 7, typed (Object, int)void; remove calls it with the slot index it found.
     */
    private static void removeAt(Object m, int i) {
        Linkage l = Linkage.cells.get(7);
        if (l == null)
            try {
                l = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidFromObjectInt(), ""), null);
            } catch (LinkageError e) {
                l = Linkage.keep(7, null, e);
            }
        try {
            ((CallSite) l.get()).getTarget().invokeExact(m, i);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }
    
    private static MethodType voidFromObjectInt() {
        return MethodType.methodType(void.class, Object.class, int.class);
    }
    
    /**
     * Cell 8 unboxes for containsAll(Collection); its argument is already known to be a Short.
     */
    private static short unboxShort(Object c) {
        Linkage l = Linkage.cells.get(8);
        if (l == null)
            try {
                l = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", shortFromObject(), ""), null);
            } catch (LinkageError e) {
                l = Linkage.keep(8, null, e);
            }
        try {
            return (short) ((CallSite) l.get()).getTarget().invokeExact(c);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }
    
    private static boolean hasShort(Object m, short c) {
        Linkage l = Linkage.cells.get(9);
        if (l == null)
            try {
                l = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectShort(), ""), null);
            } catch (LinkageError e) {
                l = Linkage.keep(9, null, e);
            }
        try {
            return (boolean) ((CallSite) l.get()).getTarget().invokeExact(m, c);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }
    
    private static boolean hasElement(Object m, short e) {
        Linkage l = Linkage.cells.get(10);
        if (l == null)
            try {
                l = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectShort(), ""), null);
            } catch (LinkageError Le) {
                l = Linkage.keep(10, null, Le);
            }
        try {
            return (boolean) ((CallSite) l.get()).getTarget().invokeExact(m, e);
        } catch (Throwable Le) {
            throw Linkage.pass(Le);
        }
    }
    
    private static boolean hasItem(Object m, short element) {
        Linkage l = Linkage.cells.get(11);
        if (l == null)
            try {
                l = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjectShort(), ""), null);
            } catch (LinkageError e) {
                l = Linkage.keep(11, null, e);
            }
        try {
            return (boolean) ((CallSite) l.get()).getTarget().invokeExact(m, element);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }
    
    /**
     * Cell 12 boxes each value so retainAll(Collection) can ask a plain Collection for it.
     */
    private static Short boxShort(short v) {
        Linkage l = Linkage.cells.get(12);
        if (l == null)
            try {
                l = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", shortObjectFromShort(), ""), null);
            } catch (LinkageError e) {
                l = Linkage.keep(12, null, e);
            }
        try {
            return (Short) ((CallSite) l.get()).getTarget().invokeExact(v);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }
    
    private static MethodType shortObjectFromShort() {
        return MethodType.methodType(Short.class, short.class);
    }
    
    /**
     * Cell 13, typed (short[])void, receives the caller's array directly.
     */
    private static void sortArray(short[] array) {
        Linkage l = Linkage.cells.get(13);
        if (l == null)
            try {
                l = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidFromShortArray(), ""), null);
            } catch (LinkageError e) {
                l = Linkage.keep(13, null, e);
            }
        try {
            ((CallSite) l.get()).getTarget().invokeExact(array);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }
    
    private static MethodType voidFromShortArray() {
        return MethodType.methodType(void.class, short[].class);
    }
    
    /**
     * Cell 14; retainAll(short[]) treats a negative result as "not present".
     */
    private static int binarySearch(short[] array, short key) {
        Linkage l = Linkage.cells.get(14);
        if (l == null)
            try {
                l = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intFromShortArrayShort(), ""), null);
            } catch (LinkageError e) {
                l = Linkage.keep(14, null, e);
            }
        try {
            return (int) ((CallSite) l.get()).getTarget().invokeExact(array, key);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }
    
    private static MethodType intFromShortArrayShort() {
        return MethodType.methodType(int.class, short[].class, short.class);
    }
    
    /**
     * Cell 15 has the same type as cell 7 but is linked on its own; retainAll(short[]) uses it,
     * and remove uses cell 7.
     */
    private static void removeIndex(Object m, int i) {
        Linkage l = Linkage.cells.get(15);
        if (l == null)
            try {
                l = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidFromObjectInt(), ""), null);
            } catch (LinkageError e) {
                l = Linkage.keep(15, null, e);
            }
        try {
            ((CallSite) l.get()).getTarget().invokeExact(m, i);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }
    
    /**
     * Cell 16 is a separate unboxing site used by removeAll(Collection).
     */
    private static short unboxValue(Object v) {
        Linkage l = Linkage.cells.get(16);
        if (l == null)
            try {
                l = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", shortFromObject(), ""), null);
            } catch (LinkageError e) {
                l = Linkage.keep(16, null, e);
            }
        try {
            return (short) ((CallSite) l.get()).getTarget().invokeExact(v);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }
    
    /**
     * Cell 17, typed (Object)void; clear() delegates here.
     */
    private static void clear(Object m) {
        Linkage l = Linkage.cells.get(17);
        if (l == null)
            try {
                l = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidFromObject(), ""), null);
            } catch (LinkageError e) {
                l = Linkage.keep(17, null, e);
            }
        try {
            ((CallSite) l.get()).getTarget().invokeExact(m);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }
    
    private static MethodType voidFromObject() {
        return MethodType.methodType(void.class, Object.class);
    }
    
    /**
     * Cell 18 takes the procedure as a plain Object, matching booleanFromObjects.
     */
    private static boolean forEachIn(Object m, Object procedure) {
        Linkage l = Linkage.cells.get(18);
        if (l == null)
            try {
                l = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjects(), ""), null);
            } catch (LinkageError e) {
                l = Linkage.keep(18, null, e);
            }
        try {
            return (boolean) ((CallSite) l.get()).getTarget().invokeExact(m, procedure);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }
    
    private static MethodType booleanFromObjects() {
        return MethodType.methodType(boolean.class, Object.class, Object.class);
    }
    
    /**
     * Cell 19 has the same type as cell 18; toString passes the eQ built around its buffer.
     */
    private static boolean forEachEntry(Object m, Object buf) {
        Linkage l = Linkage.cells.get(19);
        if (l == null)
            try {
                l = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanFromObjects(), ""), null);
            } catch (LinkageError e) {
                l = Linkage.keep(19, null, e);
            }
        try {
            return (boolean) ((CallSite) l.get()).getTarget().invokeExact(m, buf);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }
    
    /**
     * Cell 20 returns the StringBuilder produced by the target; toString ignores it.
     */
    private static StringBuilder append(Object buf, Object key) {
        Linkage l = Linkage.cells.get(20);
        if (l == null)
            try {
                l = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBuilderFromObjects(), ""), null);
            } catch (LinkageError e) {
                l = Linkage.keep(20, null, e);
            }
        try {
            return (StringBuilder) ((CallSite) l.get()).getTarget().invokeExact(buf, key);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }
    
    private static MethodType stringBuilderFromObjects() {
        return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
    }
    
    /**
     * Cell 21 produces the final String from the buffer.
     */
    private static String toStringOf(Object buf) {
        Linkage l = Linkage.cells.get(21);
        if (l == null)
            try {
                l = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromObject(), ""), null);
            } catch (LinkageError e) {
                l = Linkage.keep(21, null, e);
            }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(buf);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }
    
    private static MethodType stringFromObject() {
        return MethodType.methodType(String.class, Object.class);
    }
    
    /**
     * One cached linking outcome, holding either the linked value or the LinkageError that linking
     * raised.
     */
    private static final class Linkage {
        
        /**
         * One slot for each index from 0 to 21, each used by exactly one helper. A null slot means
         * that helper has not linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(22);
        
        final Object value;
        
        final LinkageError error;
        
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage keep(int i, Object value, LinkageError error) {
            // compareAndSet fills only an empty slot, so the first outcome published wins. The
            // re-read returns that winner even when this thread's value lost the race.
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }
        
        Object get() {
            // A cached failure is thrown again on every access.
            if (error != null)
                throw error;
            return value;
        }
        
        static Object site(MethodHandle lookup, Object... args) {
            try {
                // args go positionally to the bootstrap handle as Lookup, name, requested type and
                // S, matching bootstrapType.
                Object site = lookup.invokeWithArguments(args);
                if (!(site instanceof CallSite))
                    throw new ClassCastException();
                // args[2] is the requested MethodType. A target of any other type is rejected
                // here, so the helpers' invokeExact calls cannot fail on a type mismatch.
                if (!((CallSite) site).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(MethodHandle lookup, Object... args) {
            try {
                // Requires a handle with at least two parameters and a Lookup first. Its result is
                // passed through an identity handle for the class in args[2], so a value of the
                // wrong class fails there.
                if (lookup.type().parameterCount() < 2 || lookup.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(lookup.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static LinkageError failure(ReflectiveOperationException error) {
            // A LinkageError cause is returned as it is.
            if (error.getCause() instanceof LinkageError)
                return (LinkageError) error.getCause();
            // The default is IncompatibleClassChangeError, replaced by IllegalAccessError,
            // NoSuchMethodError or NoSuchFieldError for the matching exception. The cause is the
            // original cause, or the exception itself when it has none.
            LinkageError e = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException)
                e = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException)
                e = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException)
                e = new NoSuchFieldError(error.getMessage());
            e.initCause(error.getCause() == null ? error : error.getCause());
            return e;
        }
        
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
        
    }
}
