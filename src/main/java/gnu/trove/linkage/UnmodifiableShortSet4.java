/*
 * Presents a backing hash structure as a collection of shorts. Lookups, size, array copies,
 * clearing and iteration are forwarded to the backing object through lazily linked method handles
 * rather than direct calls. Removal works either by scanning the backing arrays and removing
 * matching occupied slots, or through the iterator. The add methods always throw. Each forwarding
 * helper owns a fixed slot in a shared static cache. The first call through a helper links its
 * target, and every later call reuses the cached call site or its cached linkage error.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.kx;
import gnu.trove.f.b.kv;
import gnu.trove.f.b.kp;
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
 * Implements both TShortCollection and the short-named i_2 interface. The i_2 methods near the end
 * delegate to the TShortCollection methods above them, except b(i_2), which throws directly, and
 * d(i_2), which has its own self check.
 */
public class UnmodifiableShortSet4 implements TShortCollection, gnu.trove.i_2 {

    /**
     * Backing store shared with whoever built this view. The constructor keeps the reference as
     * given, so changes made through either side are seen by both.
     */
    final kp map;

	public UnmodifiableShortSet4(kp map) {
        this.map = map;
    }

    @Override
    public TShortIterator iterator() {
        // The backing object is passed as both constructor arguments. The b() method below builds
        // the same kind of iterator the same way.
        return new kv(this.map, this.map);
    }

    @Override
    public short getNoEntryValue() {
        // Forwarded through the handle cached in slot 0 with a (Object)short shape.
        return callGetAny(this.map);
    }

    @Override
    public int size() {
        return callSize(this.map);
    }

    @Override
    public boolean isEmpty() {
        // The linked call returns an int rather than a boolean, so this method is true only when
        // that int is exactly zero.
        return 0 == callIsEmpty(this.map);
    }

    @Override
    public boolean contains(short value) {
        return callContains(this.map, value);
    }

    @Override
    public short[] toArray() {
        // The cast matches the short[] return type of the handle in slot 5, which invokeExact
        // requires.
        return (short[])callToArray(this.map);
    }

    @Override
    public short[] toArray(short[] array) {
        return (short[])callToArrayInto(this.map, array);
    }

    @Override
    public boolean add(short value) {
        // Adding is never supported, whatever the value. Every addAll variant and b(i_2) throw the
        // same exception.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(short value) {
        // Reads the backing value array and its parallel state-byte array directly. Both are
        // indexed by slot, so the two must have the same length.
        short[] arrayOfShort = this.map.v;
        byte[] states = this.map.q_2;

		// Walks slots from the last to the first and stops at the first match. A state byte of 0
		// or 2 marks a slot that is skipped, so only slots with other states can match. For
		// example, if value 7 sits in slot 3 with state 1, the slot is removed and true is
		// returned without checking slots 2..0.
		for (int i = arrayOfShort.length; i-- > 0;) {
            if ((states[i] != 0) && (states[i] != 2) && (value == arrayOfShort[i])) {
                callRemoveAt(this.map, i);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        // An empty collection yields true. Any element that is not a Short, including null, makes
        // the whole check false at once.
        for (Object element : collection) {
            if (element instanceof Short) {
                // The Short is unboxed through the handle in slot 8, not by Java auto-unboxing.
                short s = callUnbox((Short)element);
                if (!callContainsElement(this.map, s)) {
                    return false;
                }
            }
            else {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean containsAll(TShortCollection other) {
        // Walks the other collection's own iterator and stops at the first value that is absent.
        // An empty other collection yields true.
        for (TShortIterator it = other.iterator(); it.hasNext(); )
            if (!callContainsOther(this.map, it.next()))
                return false;
        return true;
    }

    @Override
    public boolean containsAll(short[] array) {

		// An empty array yields true. Duplicate keys are simply checked again.
		for (short key : array) {
            if (!callContainsShort(this.map, key)) return false;
        }
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends Short> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(TShortCollection other) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(short[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        // Uses this collection's iterator so each removal goes through it.remove() during the
        // walk. Every value is boxed before asking the plain Collection, because that collection
        // holds objects.
        boolean modified = false;
        TShortIterator it = iterator();
        while (it.hasNext()) {
            if (!collection.contains(callBox(it.next()))) {
                it.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean retainAll(TShortCollection other) {
        // A collection already contains everything it contains, so retaining against itself
        // changes nothing and reports false.
        if (this == other) {
            return false;
        }
        boolean modified = false;
        TShortIterator it = iterator();
        while (it.hasNext()) {
            if (!other.contains(it.next())) {
                it.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean retainAll(short[] array) {
        boolean modified = false;

        // Runs on the caller's array before the scan. Any in-place change it makes is visible to
        // the caller afterwards.
        callPrepareRetain(array);

        short[] arrayOfShort = this.map.v;
        byte[] arrayOfByte = this.map.q_2;
        // Only slots whose state byte is exactly 1 are tested. A slot is removed when callIndexOf
        // returns a negative result for its value, meaning the value counts as absent from the
        // array.
        for (int j = arrayOfShort.length; j-- > 0; ) {
            if ((arrayOfByte[j] == 1) && (callIndexOf(array, arrayOfShort[j]) < 0)) {
                callRemoveSlot(this.map, j);
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean modified = false;
        // Non-Short elements are skipped silently here, unlike containsAll, which treats them as a
        // mismatch. The result is true if at least one remove succeeded.
        for (Object element : collection) {
            if ((element instanceof Short))
                if (remove(callUnboxElement((Short)element)))
                    modified = true;
        }
        return modified;
    }

    @Override
    public boolean removeAll(TShortCollection other) {
        // Removing everything from itself empties the collection and reports true without checking
        // whether it was already empty.
        if (this == other) {
            clear();
            return true;
        }
        boolean modified = false;
        for (TShortIterator it = other.iterator(); it.hasNext(); )
            if (remove(it.next()))
                modified = true;
        return modified;
    }

    @Override
    public boolean removeAll(short[] array) {
        boolean modified = false;
        // Iterates the array from the end. A duplicate value finds nothing the second time, but
        // modified stays true from the first removal.
        for (int j = array.length; j-- > 0; )
            if (remove(array[j]))
                modified = true;
        return modified;
    }

    @Override
    public void clear() {
        // Forwarded through slot 17 with a (Object)void shape.
        callClear(this.map);
    }

    @Override
    public boolean forEach(TShortProcedure procedure) {
        // The procedure is passed as a plain Object. The handle in slot 18 is typed
        // (Object,Object)boolean, and a.(as) uses the same helper.
        return callForEach(this.map, procedure);
    }

    @Override
    public gnu.trove.d.ar b() {
        // Returns an iterator built exactly as iterator() builds one, typed as the i_2 interface's
        // iterator type.
        return new kv(this.map, this.map);
    }

    @Override
    public short a() {
        return getNoEntryValue();
    }

    @Override
    public boolean a(short value) {
        return contains(value);
    }

    @Override
    public short[] c() {
        return toArray();
    }

    @Override
    public short[] a(short[] array) {
        return toArray(array);
    }

    @Override
    public boolean b(short value) {
        return add(value);
    }

    @Override
    public boolean c(short value) {
        return remove(value);
    }

    @Override
    public boolean a(Collection<?> collection) {
        return containsAll(collection);
    }

    @Override
    public boolean a(gnu.trove.i_2 other) {
        // Converts the other i_2 collection to a short array with c() and checks that array, so
        // the other collection's contents are copied once before the scan.
        return containsAll(other.c());
    }

    @Override
    public boolean b(short[] array) {
        return containsAll(array);
    }

    @Override
    public boolean b(Collection<? extends Short> collection) {
        return addAll(collection);
    }

    @Override
    public boolean b(gnu.trove.i_2 other) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(short[] array) {
        return addAll(array);
    }

    @Override
    public boolean c(Collection<?> collection) {
        return retainAll(collection);
    }

    @Override
    public boolean c(gnu.trove.i_2 other) {
        // Retains by the other collection's array form, so this never takes the self-identity
        // shortcut of retainAll(TShortCollection).
        return retainAll(other.c());
    }

    @Override
    public boolean d(short[] array) {
        return retainAll(array);
    }

    @Override
    public boolean d(Collection<?> collection) {
        return removeAll(collection);
    }

    @Override
    public boolean d(gnu.trove.i_2 other) {
        // Mirrors removeAll(TShortCollection): removing from itself clears and reports true.
        // Otherwise the other side is flattened to an array first.
        if (this == other) {
            clear();
            return true;
        }
        return removeAll(other.c());
    }

    @Override
    public boolean e(short[] array) {
        return removeAll(array);
    }

    @Override
    public boolean a(gnu.trove.g.as procedure) {
        return callForEach(this.map, procedure);
    }

    @Override
    public String toString()
    {
        // The builder starts with the value from bX$dz.y. Each entry is then handed to a kx
        // created with this collection and the builder, and a closing value is appended before the
        // string is built.
        final StringBuilder builder = new StringBuilder(bX$dz.y(""));
        callForEachEntry(this.map, new kx(this, builder));
        callAppend(builder, bX$dz.y(""));
        return callBuildString(builder);
    }

    // Decodes the target class, method name and descriptor packed into the call-site argument and links to it.
    private static Object bootstrap(MethodHandles.Lookup lookup, String key, MethodType type, String encoded) {
        Object failure = null;
        for (boolean done = false; !done; ) {
            try {
                done = true;

                int mixA = 0;

                int mixB = 0;

                int mixC = 0;

                int mixD = 0;

                int[] keyWords = new int[4];
                // Reads the first eight chars of the key and packs them in pairs into four ints,
                // low char in the low 16 bits. A key shorter than eight chars throws an index
                // exception.
                char[] keyChars = key.toCharArray();
                keyWords[0] = (keyChars[1] << 16 | keyChars[0]);
                keyWords[1] = (keyChars[3] << 16 | keyChars[2]);
                keyWords[2] = (keyChars[5] << 16 | keyChars[4]);
                keyWords[3] = (keyChars[7] << 16 | keyChars[6]);

                char[] chars = encoded.toCharArray();
                // Every eight chars, the four accumulators are stirred for 48 more rounds, each
                // round mixing in one key word plus the round number. The accumulators are never
                // reset, so each block depends on all the blocks before it.
                for (int index = 0; index < chars.length; index++) {
                    if (index % 8 == 0) {

                        for (int round = 0; round <= 47; round++) {

                            mixB += mixA + (mixA << 6 ^ mixA >> 8) + (keyWords[(round % 4)] + round);

                            mixA += mixB + (mixB << 6 ^ mixB >> 8) + (keyWords[(round % 4)] + round);

                            mixD += mixC + (mixC << 6 ^ mixC >> 8) + (keyWords[(round % 4)] + round);

                            mixC += mixD + (mixD << 6 ^ mixD >> 8) + (keyWords[(round % 4)] + round);
                        }

                    }

                    // Each char is XORed with 16 bits of one accumulator. Positions 0, 2, 4 and 6
                    // use the upper half of mixA or mixC through the shift by 16. Positions 1, 3,
                    // 5 and 7 use the lower half of mixB or mixD through the char cast.
                    switch (index % 8) {
                        case 0:
                            chars[index] = (char)(chars[index] ^ mixA >> 16);
                            break;
                        case 1:
                            chars[index] = (char)(chars[index] ^ mixB);
                            break;
                        case 2:
                            chars[index] = (char)(chars[index] ^ mixC >> 16);
                            break;
                        case 3:
                            chars[index] = (char)(chars[index] ^ mixD);
                            break;
                        case 4:
                            chars[index] = (char)(chars[index] ^ mixA >> 16);
                            break;
                        case 5:
                            chars[index] = (char)(chars[index] ^ mixB);
                            break;
                        case 6:
                            chars[index] = (char)(chars[index] ^ mixC >> 16);
                            break;
                        case 7:
                            chars[index] = (char)(chars[index] ^ mixD);
                    }

                }

                // The decoded chars are laid out as follows: a kind marker at 0, the class-name
                // length at 1, then the class name. Next come the method-name length, the method
                // name, and the descriptor filling the rest. For example, with chars[1]=5 and
                // chars[7]=3, the class name is chars 2..6, the method name is chars 8..10, and
                // the descriptor starts at 11.
                Class targetClass = Class.forName(new String(chars, 2, chars[1]));
                Object found;

                // One specific marker char selects a static lookup. Every other value falls
                // through to a virtual lookup, whose handle takes the receiver as its first
                // argument.
                switch (chars[0]) {
                    case '\u00b8':
                        found = lookup.findStatic(targetClass, new String(chars, chars[1] + 3, chars[(chars[1] + 2)]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[(chars[1] + 2)] + 3, chars.length - (chars[1] + chars[(chars[1] + 2)] + 3)), UnmodifiableShortSet4.class.getClassLoader()));
                        break;
                    default:
                        found = lookup.findVirtual(targetClass, new String(chars, chars[1] + 3, chars[(chars[1] + 2)]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[(chars[1] + 2)] + 3, chars.length - (chars[1] + chars[(chars[1] + 2)] + 3)), UnmodifiableShortSet4.class.getClassLoader()));
                }

                // asType adapts the found handle to the exact type requested by the call site, so
                // later invokeExact calls with that type match. A ConstantCallSite fixes the
                // target permanently.
                MethodHandle handle = ((MethodHandle)found).asType(type);
                return new ConstantCallSite(handle);
            } catch (Exception exception) {
                failure = exception;
            }
        }
        throw new BootstrapMethodError();
    }

    private static short callGetAny(Object target) {
        // Slot 0 is read before linking. If another thread has already stored an entry, that one
        // is used, so each slot links at most once per successful store.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", shortOfObject(), ""), null);
            } catch (LinkageError error) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // instead of retrying.
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            return (short)((CallSite)linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, checked or not, without wrapping it.
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the handle to this class's static bootstrap method. Every other helper
        // fetches it through here before linking its own slot.
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(UnmodifiableShortSet4.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup errors are first converted to the matching LinkageError, so
                // the cache stores only LinkageError values.
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    private static MethodType bootstrapType() {
        // This shape must match the bootstrap method's (Lookup, String, MethodType, String)Object
        // signature for findStatic to succeed.
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class });
    }
    private static MethodType shortOfObject() {
        return MethodType.methodType(Short.TYPE, new Class[] { Object.class });
    }

    /**
     * Slot 2 with an (Object)int handle. The int result is returned unchanged as the size.
     */
    private static int callSize(Object target) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intOfObject(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (int)((CallSite)linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static MethodType intOfObject() {
        return MethodType.methodType(Integer.TYPE, new Class[] { Object.class });
    }

    /**
     * Shares the (Object)int shape with callSize but uses its own slot 3, so the two link
     * separately.
     */
    private static int callIsEmpty(Object target) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intOfObject(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (int)((CallSite)linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 4, (Object,short)boolean. The same shape is reused by slots 9, 10 and 11, each linked
     * on its own.
     */
    private static boolean callContains(Object target, short value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfObjectShort(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact(target, value);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static MethodType booleanOfObjectShort() {
        return MethodType.methodType(Boolean.TYPE, new Class[] { Object.class, Short.TYPE });
    }

    private static short[] callToArray(Object target) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", shortArrayOfObject(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (short[])((CallSite)linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static MethodType shortArrayOfObject() {
        return MethodType.methodType(short[].class, new Class[] { Object.class });
    }

    /**
     * Slot 6. Both the receiver and the caller's array are passed, and whatever array the target
     * returns is handed back.
     */
    private static short[] callToArrayInto(Object target, short[] array) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", shortArrayOfObjectShortArray(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (short[])((CallSite)linked.get()).getTarget().invokeExact(target, array);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static MethodType shortArrayOfObjectShortArray() {
        return MethodType.methodType(short[].class, new Class[] { Object.class, short[].class });
    }

    /**
     * Slot 7, (Object,int)void, called by remove with the matching slot index.
     */
    private static void callRemoveAt(Object target, int index) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", voidOfObjectInt(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target, index);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static MethodType voidOfObjectInt() {
        return MethodType.methodType(Void.TYPE, new Class[] { Object.class, Integer.TYPE });
    }

    /**
     * Slot 8 unboxes for containsAll. Slot 16 does the same for removeAll, linked independently.
     */
    private static short callUnbox(Object target) {
        CallSiteLinker linked = CallSiteLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", shortOfObject(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(8, null, error);
            }
        }
        try {
            return (short)((CallSite)linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static boolean callContainsElement(Object target, short value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfObjectShort(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(9, null, error);
            }
        }
        try {
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact(target, value);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static boolean callContainsOther(Object target, short value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfObjectShort(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(10, null, error);
            }
        }
        try {
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact(target, value);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static boolean callContainsShort(Object target, short value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfObjectShort(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(11, null, error);
            }
        }
        try {
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact(target, value);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 12 boxes a short for retainAll(Collection). The result type is the Short class, not the
     * primitive.
     */
    private static Short callBox(short value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", boxOfShort(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(12, null, error);
            }
        }
        try {
            return (Short)((CallSite)linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static MethodType boxOfShort() {
        return MethodType.methodType(Short.class, new Class[] { Short.TYPE });
    }

    /**
     * Slot 13 takes only the array and returns nothing, so any effect it has must be on the array
     * itself or on outside state.
     */
    private static void callPrepareRetain(short[] array) {
        CallSiteLinker linked = CallSiteLinker.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", voidOfShortArray(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(13, null, error);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(array);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static MethodType voidOfShortArray() {
        return MethodType.methodType(Void.TYPE, new Class[] { short[].class });
    }

    /**
     * Slot 14, (short[],short)int. retainAll reads only whether the result is negative.
     */
    private static int callIndexOf(short[] array, short value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intOfShortArrayShort(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(14, null, error);
            }
        }
        try {
            return (int)((CallSite)linked.get()).getTarget().invokeExact(array, value);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static MethodType intOfShortArrayShort() {
        return MethodType.methodType(Integer.TYPE, new Class[] { short[].class, Short.TYPE });
    }

    /**
     * Slot 15 has the same (Object,int)void shape as slot 7 but is linked separately for
     * retainAll(short[]).
     */
    private static void callRemoveSlot(Object target, int index) {
        CallSiteLinker linked = CallSiteLinker.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(15, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", voidOfObjectInt(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(15, null, error);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target, index);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static short callUnboxElement(Object target) {
        CallSiteLinker linked = CallSiteLinker.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(16, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", shortOfObject(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(16, null, error);
            }
        }
        try {
            return (short)((CallSite)linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 17. clear and the self-removal branches both end here.
     */
    private static void callClear(Object target) {
        CallSiteLinker linked = CallSiteLinker.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(17, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", voidOfObject(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(17, null, error);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static MethodType voidOfObject() {
        return MethodType.methodType(Void.TYPE, new Class[] { Object.class });
    }

    /**
     * Slot 18 serves both forEach overloads. The procedure's static type is erased to Object to
     * fit the (Object,Object)boolean handle.
     */
    private static boolean callForEach(Object target, Object argument) {
        CallSiteLinker linked = CallSiteLinker.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(18, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfObjectObject(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(18, null, error);
            }
        }
        try {
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static MethodType booleanOfObjectObject() {
        return MethodType.methodType(Boolean.TYPE, new Class[] { Object.class, Object.class });
    }

    /**
     * Slot 19 is used only by toString. Its boolean result is ignored there.
     */
    private static boolean callForEachEntry(Object target, Object argument) {
        CallSiteLinker linked = CallSiteLinker.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(19, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfObjectObject(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(19, null, error);
            }
        }
        try {
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 20 returns a StringBuilder, matching the handle's declared return type exactly as
     * invokeExact requires.
     */
    private static StringBuilder callAppend(Object target, Object argument) {
        CallSiteLinker linked = CallSiteLinker.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(20, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBuilderOfObjectObject(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(20, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite)linked.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static MethodType stringBuilderOfObjectObject() {
        return MethodType.methodType(StringBuilder.class, new Class[] { Object.class, Object.class });
    }

    /**
     * Slot 21 produces the final String from the builder.
     */
    private static String callBuildString(Object target) {
        CallSiteLinker linked = CallSiteLinker.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(21, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringOfObject(), ""), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(21, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static MethodType stringOfObject() {
        return MethodType.methodType(String.class, new Class[] { Object.class });
    }

    // Caches one linked call site (or its linkage failure) per slot.
    private static final class CallSiteLinker
    {
        /**
         * Twenty-two slots, indexed 0 through 21. Each private helper above uses exactly one slot,
         * so adding a helper needs a new index and a larger array.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(22);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet stores only into an empty slot, so when threads race, the first stored
         * entry wins. Every caller then returns whatever the slot holds, which may not be the
         * entry it just built.
         */
        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }
        /**
         * A cached failure is rethrown as the same error object on every call. Otherwise the
         * stored value is returned.
         */
        Object get() { if (this.error != null) {
                throw this.error;
            }return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are lookup, name, type and encoded string, so index 2 is the
                // requested MethodType. The produced call site's target type must equal it
                // exactly, or later invokeExact calls would fail.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite)made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects a bootstrap handle with fewer than two parameters or without a Lookup
                // first parameter. The result is then passed through an identity handle for the
                // class in arguments[2], which converts it to that type.
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
                {
                    throw new BootstrapMethodError();
                }return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)); } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is. Otherwise the error type is picked from the
            // exception class, defaulting to IncompatibleClassChangeError.
            if ((thrown.getCause() instanceof LinkageError)) {
                return (LinkageError)thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if ((thrown instanceof IllegalAccessException))
                error = new IllegalAccessError(thrown.getMessage());
            if ((thrown instanceof NoSuchMethodException))
                error = new NoSuchMethodError(thrown.getMessage());
            if ((thrown instanceof NoSuchFieldException))
                error = new NoSuchFieldError(thrown.getMessage());
            // The new error's cause is the original exception's own cause when there is one,
            // otherwise the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast to T lets a checked throwable leave without being declared. The
         * RuntimeException return type lets callers write throw pass(...), though the method never
         * returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown)
                throws T
        {
            throw (T) thrown;
        }
    }
}
