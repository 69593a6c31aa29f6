/*
 * Presents the float values held by a backing object as a TFloatCollection view that supports
 * queries and removal, while add and all three addAll overloads throw
 * UnsupportedOperationException. Most operations forward to private static helpers. On first use
 * each helper links a method handle, stores the resulting call site or linkage error in its own
 * slot of a shared 22-cell array, and then calls the target with invokeExact. Linking runs a
 * bootstrap handle that builds the target from a character spec and the call-site name and wraps
 * it in a ConstantCallSite. remove and retainAll(float[]) read the slot arrays directly, walking
 * them from the last index down; the other bulk methods loop over their argument and reuse the
 * single-element operations.
 */
package gnu.trove.f.b;

import gnu.trove.TFloatCollection;
import gnu.trove.iterator.TFloatIterator;
import gnu.trove.procedure.TFloatProcedure;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class I implements TFloatCollection {

    /**
     * The view's only state; every query, removal and the iterator work on this object.
     */
    final B backing;

    /**
     * Stores the reference exactly as given and does no null check, so the argument is not
     * validated here.
     */
    protected I(B backing) {
        this.backing = backing;
    }

    @Override
    public TFloatIterator iterator() {
        // retainAll relies on the iterator returned here, calling its remove after each next that
        // yields a value to drop.
        return new F(backing, backing);
    }

    @Override
    public float getNoEntryValue() { return invokeGetNoEntryValue(this.backing); }

    @Override
    public int size() { return invokeSize(this.backing); }

    /**
     * Treats the int from the linked call on cell 3 as a flag: the view counts as empty only when
     * that int is 0.
     */
    @Override
    public boolean isEmpty() { return invokeIsEmpty(this.backing) == 0; }

    @Override
    public boolean contains(float entry) { return invokeContains(this.backing, entry); }

    @Override
    public float[] toArray() { return invokeToArray(this.backing); }

    @Override
    public float[] toArray(float[] dest) { return invokeToArrayInto(this.backing, dest); }

    @Override
    public boolean add(float entry) {
        // Adding is not offered by this view, so this method and every addAll overload throw
        // before touching the backing object.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(float entry) {
        // Both arrays are read once and indexed together, so states needs at least values.length
        // entries or the scan throws ArrayIndexOutOfBoundsException.
        float[] values = backing.v;
        byte[] states = backing.q_2;

        // state 0 is a free slot, state 2 a removed one
        for (int i = values.length; i-- > 0; ) {
            // Uses == on floats, so a NaN argument never matches any slot, and 0.0f matches a
            // stored -0.0f. Only the highest matching index is removed, so a value stored in two
            // slots needs two calls.
            if ((states[i] != 0) &&
                    (states[i] != 2) &&
                    (entry == values[i])) {
                invokeRemoveAt(backing, i);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        for (Object element : collection) {
            // A null or non-Float element makes the whole answer false at once; an empty
            // collection yields true because the loop never runs.
            if (element instanceof Float) {
                float entry = invokeUnboxFloat((Float) element);
                if (!invokeContainsValue(backing, entry)) {
                    return false;
                }
            } else {
                return false;
            }

        }
        return true;
    }

    @Override
    public boolean containsAll(TFloatCollection collection) {
        // Stops at the first value the linked call on cell 10 rejects; an empty argument gives
        // true.
        for (TFloatIterator iter = collection.iterator(); iter.hasNext(); ) {
            float value = iter.next();
            if (!invokeContainsAny(backing, value)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean containsAll(float[] array) {
        // Each array element is checked through cell 11; an empty array gives true.
        for (float element : array) {
            if (!invokeContainsArray(backing, element)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean addAll(Collection<? extends Float> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(TFloatCollection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(float[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        boolean modified = false;
        TFloatIterator iter = iterator();
        while (iter.hasNext()) {
            // Each value is boxed because the argument only answers for objects. For example, a
            // collection holding only Float 1.0f keeps 1.0f and drops every other value, and an
            // empty collection drops them all.
            if (!collection.contains(invokeBoxFloat(iter.next()))) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean retainAll(TFloatCollection collection) {
        // Retaining every element of itself changes nothing, so the method returns false without
        // iterating or querying the collection it would be removing from.
        if (this == collection) {
            return false;
        }
        boolean modified = false;
        TFloatIterator iter = iterator();
        while (iter.hasNext()) {
            if (!collection.contains(iter.next())) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean retainAll(float[] array) {
        boolean changed = false;
        // The linked call through cell 13 runs before any slot is visited, so if it throws, no
        // slot has been removed yet.
        invokeCheckNotNull(array);
        float[] values = backing.v;
        byte[] states = backing.q_2;

        // state 1 marks an occupied slot
        for (int i = values.length; i-- > 0; ) {
            // Only slots in state 1 are tested. Each value is looked up in the argument through
            // cell 14, and a negative index removes that slot through cell 15.
            if ((states[i] == 1) && (invokeIndexOf(array, values[i]) < 0)) {
                invokeRemoveAtIndex(backing, i);
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean modified = false;
        for (Object element : collection) {
            // Null and non-Float elements are skipped rather than failing; each Float removes at
            // most one matching slot through remove.
            if (element instanceof Float) {
                if (remove(invokeUnboxFloatAgain((Float) element))) {
                    modified = true;
                }
            }
        }
        return modified;
    }

    @Override
    public boolean removeAll(TFloatCollection collection) {
        // Removing every element of itself is done with clear, and it reports true even when the
        // view was already empty.
        if (this == collection) {
            clear();
            return true;
        }
        boolean changed = false;
        for (TFloatIterator iter = collection.iterator(); iter.hasNext(); ) {
            if (remove(iter.next())) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean removeAll(float[] array) {
        boolean changed = false;
        // Walks the argument from its last element. A value listed twice removes up to two
        // matching slots, one per call to remove.
        for (int i = array.length; i-- > 0; ) {
            if (remove(array[i])) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void clear() {
        invokeClearTarget(backing);
    }

    @Override
    public boolean forEach(TFloatProcedure procedure) {
        return invokeForEach(backing, procedure);
    }

    @Override
    public String toString() {
        // Builds the text in one StringBuilder: a leading piece, then a linked call through cell
        // 19 that receives the backing object and a J made from this view and the builder, then a
        // closing piece.
        final StringBuilder buf = new StringBuilder(bX$dz.y(""));
        invokeForEachEntry(backing, new J(this, buf));
        // The StringBuilder returned by this call is ignored; buf itself is what gets turned into
        // the result.
        invokeAppendTo(buf, bX$dz.y(""));
        return invokeBuilderToString(buf);
    }

    // Decodes the call target described by spec and binds it to a constant call site.
    private static Object kG(java.lang.invoke.MethodHandles.Lookup caller,
                             String name,
                             java.lang.invoke.MethodType type,
                             String spec)
    {
        // The body runs once, because attempt starts at 0 and the update sets it to 2. Any
        // Exception leaves the loop and reaches the BootstrapMethodError below without a cause,
        // while Errors are not caught and propagate as they are.
        for (int attempt = 0; attempt == 0; attempt = 2) try {
            int mixA = 0, mixB = 0, mixC = 0, mixD = 0, keys[] = new int[4];
            char nameChars[] = name.toCharArray();
            // Packs the first eight characters of name into four ints, two per int, with the
            // higher-indexed character in the upper 16 bits. For example, 'A' and 'B' at positions
            // 0 and 1 give keys[0] = 66 << 16 | 65 = 4325441. A shorter name throws
            // ArrayIndexOutOfBoundsException, which ends in BootstrapMethodError.
            keys[0] = nameChars[1] << 16 | nameChars[0];
            keys[1] = nameChars[3] << 16 | nameChars[2];
            keys[2] = nameChars[5] << 16 | nameChars[4];
            keys[3] = nameChars[7] << 16 | nameChars[6];
            char chars[] = spec.toCharArray();
            int length = chars.length;
            for (int i = 0; i < length; ++i) {
                // Each character is XORed with 16 bits from one running mix value, chosen by its
                // position within a block of eight. Positions 0 and 4 use mixA's high half, 1 and
                // 5 mixB's low half, 2 and 6 mixC's high half, and 3 and 7 mixD's low half, since
                // the char cast keeps only the low 16 bits.
                switch (i % 8) {
                    case 0:
                        if (i % 8 == 0) {
                            // At the start of every block of eight, the mix values are stirred for
                            // 48 more rounds. They carry over between blocks instead of being
                            // reset, so each block gets different masks.
                            for (int round = 0; round <= 47; ++round) {
                                mixB += mixA + (mixA << 6 ^ mixA >> 8) + (keys[round % 4] + round);
                                mixA += mixB + (mixB << 6 ^ mixB >> 8) + (keys[round % 4] + round);
                                mixD += mixC + (mixC << 6 ^ mixC >> 8) + (keys[round % 4] + round);
                                mixC += mixD + (mixD << 6 ^ mixD >> 8) + (keys[round % 4] + round);
                            }
                        }
                    // Case 0 has no break, so after stirring it also runs this XOR on the block's
                    // first character.
                    case 4:
                        chars[i] = (char) (mixA >> 16 ^ chars[i]);
                        break;
                    case 1:
                    case 5:
                        chars[i] = (char) (mixB ^ chars[i]);
                        break;
                    case 2:
                    case 6:
                        chars[i] = (char) (mixC >> 16 ^ chars[i]);
                        break;
                    case 3:
                    case 7:
                        chars[i] = (char) (mixD ^ chars[i]);
                }
            }
            // After the pass, chars[1] holds the length of the owner class name that starts at
            // index 2; for chars[1] = 5 the name is chars[2..6]. Class.forName resolves it through
            // this class's loader.
            Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
            java.lang.invoke.MethodHandle target;
            // The first character picks the lookup: 184 uses findStatic, and every other value,
            // 182 and 185 included, uses findVirtual.
            switch (chars[0]) {
                case 184:
                    // chars[chars[1] + 2] holds the method-name length, and the name starts one
                    // character later; everything after the name is a method descriptor resolved
                    // with this class's loader. With chars[1] = 5 and chars[7] = 3, the name is
                    // chars[8..10] and the descriptor runs from index 11 to the end.
                    target = caller.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                            java.lang.invoke.MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), I.class.getClassLoader()));
                    break;
                case 182:
                case 185:
                default:
                    target = caller.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                            java.lang.invoke.MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), I.class.getClassLoader()));
            }
            // asType adapts the found handle to the call-site type, so the helpers' invokeExact
            // calls match exactly. If asType cannot bridge the two types it throws
            // WrongMethodTypeException, which is caught and ends in BootstrapMethodError.
            return new ConstantCallSite(target.asType(type));

        } catch (Exception e) {
            // a failed lookup ends the single attempt
        }
        throw new BootstrapMethodError();
    }

    /**
     * Calls through cell 0 with type (Object)float. The first caller links the cell by passing
     * bootstrapHandle and a lookup on this class to CallSiteLinker.site, and keep stores the site
     * or the LinkageError. Later calls reuse that outcome without relinking. The parameter is
     * declared Object and the result is cast to float so invokeExact's symbolic type equals the
     * site type.
     */
    private static float invokeGetNoEntryValue(Object p0) {
        CallSiteLinker v;
        try {
            v = CallSiteLinker.cells.get(0);
            if (v == null) try {
                v = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", floatOfObjectType(), ""), null);
            } catch (LinkageError error) {
                v = CallSiteLinker.keep(0, null, error);
            }
            // v.get() rethrows a stored LinkageError here; any Throwable from the target, checked
            // or not, leaves through pass unchanged.
            return (float) ((CallSite) v.get()).getTarget().invokeExact(p0);
        } catch (Throwable p) {
            throw CallSiteLinker.pass(p);
        }
    }

    /**
     * Stores in cell 1 a handle to a static method of this class with bootstrapType's shape. A
     * reflective failure is converted by failure into the matching LinkageError and stored like
     * any other, so every helper that needs the handle sees the same failure.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker v;
        try {
            v = CallSiteLinker.cells.get(1);
            if (v == null) try {
                v = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(I.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                v = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                v = CallSiteLinker.keep(1, null, error);
            }
            return (MethodHandle) v.get();
        } catch (Throwable p) {
            throw CallSiteLinker.pass(p);
        }
    }

    /**
     * The parameter order Lookup, String, MethodType, String is also the argument order each
     * helper passes to site, which reads the MethodType at index 2.
     */
    private static MethodType bootstrapType() {
        Class<?>[] x = new Class[]{
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
                String.class};
        return MethodType.methodType(Object.class, x);
    }

    /**
     * Used by cells 0, 8 and 16, each of which links its own site with this type.
     */
    private static MethodType floatOfObjectType() {
        Class<?>[] x = new Class[]{
            Object.class};
        return MethodType.methodType(float.class, x);
    }

    /**
     * Same linking pattern as invokeGetNoEntryValue, on cell 2 with type (Object)int.
     */
    private static int invokeSize(Object p0) {
        CallSiteLinker v;
        try {
            v = CallSiteLinker.cells.get(2);
            if (v == null) try {
                v = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intOfObjectType(), ""), null);
            } catch (LinkageError error) {
                v = CallSiteLinker.keep(2, null, error);
            }
            return (int) ((CallSite) v.get()).getTarget().invokeExact(p0);
        } catch (Throwable p) {
            throw CallSiteLinker.pass(p);
        }
    }

    /**
     * Used by cells 2 and 3.
     */
    private static MethodType intOfObjectType() {
        Class<?>[] x = new Class[]{
            Object.class};
        return MethodType.methodType(int.class, x);
    }

    /**
     * Keeps its own cell, separate from size's, although both use the (Object)int type.
     */
    private static int invokeIsEmpty(Object p0) {
        CallSiteLinker v;
        try {
            v = CallSiteLinker.cells.get(3);
            if (v == null) try {
                v = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intOfObjectType(), ""), null);
            } catch (LinkageError error) {
                v = CallSiteLinker.keep(3, null, error);
            }
            return (int) ((CallSite) v.get()).getTarget().invokeExact(p0);
        } catch (Throwable p) {
            throw CallSiteLinker.pass(p);
        }
    }

    /**
     * Cell 4, with type (Object, float)boolean; the float argument is passed unboxed to match the
     * site type.
     */
    private static boolean invokeContains(Object p0, float p1) {
        CallSiteLinker v;
        try {
            v = CallSiteLinker.cells.get(4);
            if (v == null) try {
                v = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfObjectFloatType(), ""), null);
            } catch (LinkageError error) {
                v = CallSiteLinker.keep(4, null, error);
            }
            return (boolean) ((CallSite) v.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable p) {
            throw CallSiteLinker.pass(p);
        }
    }

    /**
     * Used by cells 4, 9, 10 and 11.
     */
    private static MethodType booleanOfObjectFloatType() {
        Class<?>[] x = new Class[]{
                Object.class,
                float.class};
        return MethodType.methodType(boolean.class, x);
    }

    /**
     * Cell 5; the cast to float[] must stay exactly this type for invokeExact to accept the call.
     */
    private static float[] invokeToArray(Object p0) {
        CallSiteLinker v;
        try {
            v = CallSiteLinker.cells.get(5);
            if (v == null) try {
                v = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", floatArrayOfObjectType(), ""), null);
            } catch (LinkageError error) {
                v = CallSiteLinker.keep(5, null, error);
            }
            return (float[]) ((CallSite) v.get()).getTarget().invokeExact(p0);
        } catch (Throwable p) {
            throw CallSiteLinker.pass(p);
        }
    }

    private static MethodType floatArrayOfObjectType() {
        Class<?>[] x = new Class[]{
            Object.class};
        return MethodType.methodType(float[].class, x);
    }

    /**
     * Cell 6; dest is passed through as given, with no check here.
     */
    private static float[] invokeToArrayInto(Object p0, float[] p1) {
        CallSiteLinker v;
        try {
            v = CallSiteLinker.cells.get(6);
            if (v == null) try {
                v = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", floatArrayOfObjectArrayType(), ""), null);
            } catch (LinkageError error) {
                v = CallSiteLinker.keep(6, null, error);
            }
            return (float[]) ((CallSite) v.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable p) {
            throw CallSiteLinker.pass(p);
        }
    }

    private static MethodType floatArrayOfObjectArrayType() {
        Class<?>[] x = new Class[]{
                Object.class,
                float[].class};
        return MethodType.methodType(float[].class, x);
    }

    /**
     * Cell 7, with a void target. invokeExact is used as a plain statement, because adding a cast
     * would change the symbolic return type and make the call fail.
     */
    private static void invokeRemoveAt(Object p0, int p1) {
        CallSiteLinker v;
        try {
            v = CallSiteLinker.cells.get(7);
            if (v == null) try {
                v = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", voidOfObjectIntType(), ""), null);
            } catch (LinkageError error) {
                v = CallSiteLinker.keep(7, null, error);
            }
            ((CallSite) v.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable p) {
            throw CallSiteLinker.pass(p);
        }
    }

    /**
     * Used by cells 7 and 15.
     */
    private static MethodType voidOfObjectIntType() {
        Class<?>[] x = new Class[]{
                Object.class,
                int.class};
        return MethodType.methodType(void.class, x);
    }

    /**
     * Cell 8; the Float argument arrives declared as Object, so the symbolic type stays
     * (Object)float.
     */
    private static float invokeUnboxFloat(Object p0) {
        CallSiteLinker v;
        try {
            v = CallSiteLinker.cells.get(8);
            if (v == null) try {
                v = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", floatOfObjectType(), ""), null);
            } catch (LinkageError error) {
                v = CallSiteLinker.keep(8, null, error);
            }
            return (float) ((CallSite) v.get()).getTarget().invokeExact(p0);
        } catch (Throwable p) {
            throw CallSiteLinker.pass(p);
        }
    }

    /**
     * Cell 9, used by containsAll(Collection) once for each Float element.
     */
    private static boolean invokeContainsValue(Object p0, float p1) {
        CallSiteLinker v;
        try {
            v = CallSiteLinker.cells.get(9);
            if (v == null) try {
                v = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfObjectFloatType(), ""), null);
            } catch (LinkageError error) {
                v = CallSiteLinker.keep(9, null, error);
            }
            return (boolean) ((CallSite) v.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable p) {
            throw CallSiteLinker.pass(p);
        }
    }

    /**
     * Cell 10, used by containsAll(TFloatCollection) once for each iterated value.
     */
    private static boolean invokeContainsAny(Object p0, float p1) {
        CallSiteLinker v;
        try {
            v = CallSiteLinker.cells.get(10);
            if (v == null) try {
                v = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfObjectFloatType(), ""), null);
            } catch (LinkageError error) {
                v = CallSiteLinker.keep(10, null, error);
            }
            return (boolean) ((CallSite) v.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable p) {
            throw CallSiteLinker.pass(p);
        }
    }

    /**
     * Cell 11, used by containsAll(float[]); it has the same type as cells 9 and 10 but is linked
     * separately.
     */
    private static boolean invokeContainsArray(Object p0, float p1) {
        CallSiteLinker v;
        try {
            v = CallSiteLinker.cells.get(11);
            if (v == null) try {
                v = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfObjectFloatType(), ""), null);
            } catch (LinkageError error) {
                v = CallSiteLinker.keep(11, null, error);
            }
            return (boolean) ((CallSite) v.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable p) {
            throw CallSiteLinker.pass(p);
        }
    }

    /**
     * Cell 12, with type (float)Float; retainAll(Collection) calls it once per iterated value.
     */
    private static Float invokeBoxFloat(float p0) {
        CallSiteLinker v;
        try {
            v = CallSiteLinker.cells.get(12);
            if (v == null) try {
                v = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", floatToFloatBoxType(), ""), null);
            } catch (LinkageError error) {
                v = CallSiteLinker.keep(12, null, error);
            }
            return (Float) ((CallSite) v.get()).getTarget().invokeExact(p0);
        } catch (Throwable p) {
            throw CallSiteLinker.pass(p);
        }
    }

    private static MethodType floatToFloatBoxType() {
        Class<?>[] x = new Class[]{
                float.class};
        return MethodType.methodType(Float.class, x);
    }

    /**
     * Cell 13, with type (float[])void; retainAll(float[]) runs it once, before its slot scan.
     */
    private static void invokeCheckNotNull(float[] p0) {
        CallSiteLinker v;
        try {
            v = CallSiteLinker.cells.get(13);
            if (v == null) try {
                v = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", voidFloatArrayType(), ""), null);
            } catch (LinkageError error) {
                v = CallSiteLinker.keep(13, null, error);
            }
            ((CallSite) v.get()).getTarget().invokeExact(p0);
        } catch (Throwable p) {
            throw CallSiteLinker.pass(p);
        }
    }

    private static MethodType voidFloatArrayType() {
        Class<?>[] x = new Class[]{
            float[].class};
        return MethodType.methodType(void.class, x);
    }

    /**
     * Cell 14, with type (float[], float)int; retainAll(float[]) treats a negative result as "not
     * in the array".
     */
    private static int invokeIndexOf(float[] p0, float p1) {
        CallSiteLinker v;
        try {
            v = CallSiteLinker.cells.get(14);
            if (v == null) try {
                v = CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", intFloatArrayFloatType(), ""), null);
            } catch (LinkageError error) {
                v = CallSiteLinker.keep(14, null, error);
            }
            return (int) ((CallSite) v.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable p) {
            throw CallSiteLinker.pass(p);
        }
    }

    private static MethodType intFloatArrayFloatType() {
        Class<?>[] x = new Class[]{
                float[].class,
                float.class};
        return MethodType.methodType(int.class, x);
    }

    /**
     * Cell 15; it has the same type as cell 7 but is linked and stored separately.
     */
    private static void invokeRemoveAtIndex(Object p0, int p1) {
        CallSiteLinker v;
        try {
            v = CallSiteLinker.cells.get(15);
            if (v == null) try {
                v = CallSiteLinker.keep(15, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", voidOfObjectIntType(), ""), null);
            } catch (LinkageError error) {
                v = CallSiteLinker.keep(15, null, error);
            }
            ((CallSite) v.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable p) {
            throw CallSiteLinker.pass(p);
        }
    }

    /**
     * Cell 16, used only by removeAll(Collection), apart from cell 8, which containsAll uses.
     */
    private static float invokeUnboxFloatAgain(Object p0) {
        CallSiteLinker v;
        try {
            v = CallSiteLinker.cells.get(16);
            if (v == null) try {
                v = CallSiteLinker.keep(16, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", floatOfObjectType(), ""), null);
            } catch (LinkageError error) {
                v = CallSiteLinker.keep(16, null, error);
            }
            return (float) ((CallSite) v.get()).getTarget().invokeExact(p0);
        } catch (Throwable p) {
            throw CallSiteLinker.pass(p);
        }
    }

    /**
     * Cell 17, with type (Object)void; clear calls it with the backing object.
     */
    private static void invokeClearTarget(Object p0) {
        CallSiteLinker v;
        try {
            v = CallSiteLinker.cells.get(17);
            if (v == null) try {
                v = CallSiteLinker.keep(17, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
            } catch (LinkageError error) {
                v = CallSiteLinker.keep(17, null, error);
            }
            ((CallSite) v.get()).getTarget().invokeExact(p0);
        } catch (Throwable p) {
            throw CallSiteLinker.pass(p);
        }
    }

    private static MethodType voidObjectType() {
        Class<?>[] x = new Class[]{
            Object.class};
        return MethodType.methodType(void.class, x);
    }

    /**
     * Cell 18, with type (Object, Object)boolean; the procedure is passed as Object so the
     * symbolic type matches.
     */
    private static boolean invokeForEach(Object p0, Object p1) {
        CallSiteLinker v;
        try {
            v = CallSiteLinker.cells.get(18);
            if (v == null) try {
                v = CallSiteLinker.keep(18, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanObjectObjectType(), ""), null);
            } catch (LinkageError error) {
                v = CallSiteLinker.keep(18, null, error);
            }
            return (boolean) ((CallSite) v.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable p) {
            throw CallSiteLinker.pass(p);
        }
    }

    private static MethodType booleanObjectObjectType() {
        Class<?>[] x = new Class[]{
                Object.class,
                Object.class};
        return MethodType.methodType(boolean.class, x);
    }

    /**
     * Cell 19; toString discards the boolean it returns.
     */
    private static boolean invokeForEachEntry(Object p0, Object p1) {
        CallSiteLinker v;
        try {
            v = CallSiteLinker.cells.get(19);
            if (v == null) try {
                v = CallSiteLinker.keep(19, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanObjectObjectType(), ""), null);
            } catch (LinkageError error) {
                v = CallSiteLinker.keep(19, null, error);
            }
            return (boolean) ((CallSite) v.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable p) {
            throw CallSiteLinker.pass(p);
        }
    }

    /**
     * Cell 20, returning StringBuilder; the Object parameters accept both the builder and the
     * appended piece.
     */
    private static StringBuilder invokeAppendTo(Object p0, Object p1) {
        CallSiteLinker v;
        try {
            v = CallSiteLinker.cells.get(20);
            if (v == null) try {
                v = CallSiteLinker.keep(20, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBuilderObjectObjectType(), ""), null);
            } catch (LinkageError error) {
                v = CallSiteLinker.keep(20, null, error);
            }
            return (StringBuilder) ((CallSite) v.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable p) {
            throw CallSiteLinker.pass(p);
        }
    }

    private static MethodType stringBuilderObjectObjectType() {
        Class<?>[] x = new Class[]{
                Object.class,
                Object.class};
        return MethodType.methodType(StringBuilder.class, x);
    }

    /**
     * Cell 21, the last index, so the 22-cell array covers indices 0 to 21.
     */
    private static String invokeBuilderToString(Object p0) {
        CallSiteLinker v;
        try {
            v = CallSiteLinker.cells.get(21);
            if (v == null) try {
                v = CallSiteLinker.keep(21, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringOfObjectType(), ""), null);
            } catch (LinkageError error) {
                v = CallSiteLinker.keep(21, null, error);
            }
            return (String) ((CallSite) v.get()).getTarget().invokeExact(p0);
        } catch (Throwable p) {
            throw CallSiteLinker.pass(p);
        }
    }

    private static MethodType stringOfObjectType() {
        Class<?>[] x = new Class[]{
            Object.class};
        return MethodType.methodType(String.class, x);
    }

    /**
     * Holds one linking outcome: either the linked value or the LinkageError the link failed with.
     */
    private static final class CallSiteLinker {
        /**
         * One cell per helper, and each index from 0 to 21 is used by exactly one method; a new
         * helper needs its own index and a larger array.
         */
        final static AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(22);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty cell. If two threads link the same index at once, both
         * may run the bootstrap, but only the first stored outcome is kept and both get it back. A
         * later success never replaces a stored error.
         */
        static CallSiteLinker keep(int i, Object v, LinkageError e) {
            cells.compareAndSet(i, null, new CallSiteLinker(v, e));
            return cells.get(i);
        }

        Object get() {
            // Rethrows the same stored error object on every call, so a failed link fails the same
            // way each time.
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs the bootstrap with the lookup, name, type and spec, and accepts only a CallSite
         * whose target type equals the MethodType at x[2]. Those two checks throw inside the try,
         * so they are wrapped in BootstrapMethodError like any non-Error, while Errors pass as
         * they are and callers only see LinkageError.
         */
        static Object site(MethodHandle h, Object... x) {
            try {
                Object o = h.invokeWithArguments(x);
                if (!(o instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) o).getTarget().type().equals(x[2])) throw new WrongMethodTypeException();
                return o;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle h, Object... x) {
            try {
                if (h.type().parameterCount() >= 2 && h.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object o = h.invokeWithArguments(x);
                    MethodHandle g = MethodHandles.identity((Class<?>)x[2]);
                    return g.invoke(o);
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns a LinkageError cause directly. Otherwise it picks the error that matches the
         * exception kind, defaulting to IncompatibleClassChangeError; for example, a
         * NoSuchMethodException becomes a NoSuchMethodError with the same message. The exception's
         * cause, or the exception itself when it has none, becomes the new error's cause.
         */
        static LinkageError failure(ReflectiveOperationException r) {
            if (r.getCause() instanceof LinkageError) return (LinkageError) r.getCause();
            LinkageError e = new IncompatibleClassChangeError(r.getMessage());
            if (r instanceof IllegalAccessException) e = new IllegalAccessError(r.getMessage());
            if (r instanceof NoSuchMethodException) e = new NoSuchMethodError(r.getMessage());
            if (r instanceof NoSuchFieldException) e = new NoSuchFieldError(r.getMessage());
            e.initCause(r.getCause() == null ? r : r.getCause());
            return e;
        }

        /**
         * Throws any Throwable without declaring it: the unchecked cast to T is erased, so checked
         * exceptions pass unchanged. The RuntimeException return type is never produced; it lets
         * callers write throw pass(p) so the compiler sees that path end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            throw (T) x;
        }
    }
}
