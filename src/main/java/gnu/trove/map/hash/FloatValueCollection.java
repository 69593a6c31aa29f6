/*
 * Presents the float values of a TShortFloatHashMap as a TFloatCollection view that can read and
 * remove but refuses every add. Size, lookup, array export, clear and forEach pass the map to
 * private dispatch helpers. Each helper links its target once through the bootstrap method and
 * caches the call site, or the linkage failure, in a shared slot array. The remove and
 * retainAll(float[]) paths scan the map's _values and _states arrays and remove by slot index. The
 * retainAll overloads that take a collection walk the view's own iterator instead.
 */
package gnu.trove.map.hash;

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

public class FloatValueCollection implements TFloatCollection {
    /**
     * Backing map shared with its owner; removals made through this view change that map, and the
     * view keeps no values of its own.
     */
    final TShortFloatHashMap delegate;
    
    /**
     * Keeps the reference as given, so later changes to the map show up through this view at once.
     */
    protected FloatValueCollection(TShortFloatHashMap delegate) {
        this.delegate = delegate;
    }

    @Override
    public TFloatIterator iterator() {
        // The map is passed twice, once for each constructor parameter of the iterator.
        return new FloatValueIterator(delegate, delegate);
    }

    @Override
    public float getNoEntryValue() {
        return dispatch0(delegate);
    }

    @Override
    public int size() {
        return dispatch1(delegate);
    }

    @Override
    public boolean isEmpty() {
        // Empty exactly when the int that dispatch2 returns for the map equals zero.
        return 0 == dispatch2(delegate);
    }

    @Override
    public boolean contains(float entry) {
        return dispatch3(delegate, entry);
    }

    @Override
    public float[] toArray() {
        return dispatch4(delegate);
    }

    @Override
    public float[] toArray(float[] dest) {
        return dispatch5(delegate, dest);
    }

    @Override
    public boolean add(float entry) {
        // A value view has no key to store a value under, so every add variant throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(float entry) {
        // Reads the map's parallel arrays directly; slot i holds a value in set[i] and its slot
        // state in states[i].
        float[] set = delegate._values;
        byte[] states = delegate._states;
        int i = set.length;
        while (i-- > 0) {
            // A slot counts only when its state is neither 0 nor 2. Matching uses float ==, so NaN
            // never matches and 0.0f matches -0.0f.
            if ((states[i] != 0) && (states[i] != 2) && (entry == set[i])) {
                // Removes by slot index, and only the first match found from the high end.
                // Example: if keys 1 and 2 both map to 5f, remove(5f) drops one entry, returns
                // true, and 5f is still contained.
                dispatch6(delegate, i);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        // An empty argument collection leaves the loop at once and yields true.
        for (Object element : collection) {
            if (element instanceof Float) {
                // Each Float is turned into a primitive float by dispatch7 before the map lookup.
                float c = dispatch7((Float) element);
                if (!dispatch8(delegate, c)) {
                    return false;
                }
            } else {
                // Any element that is not a Float, null included, makes the answer false at once.
                return false;
            }

        }
        return true;
    }

    @Override
    public boolean containsAll(TFloatCollection collection) {
        // Stops at the first value the map lacks, so later elements are never read.
        TFloatIterator iter = collection.iterator();
        while (iter.hasNext()) {
            if (!dispatch9(delegate, iter.next())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean containsAll(float[] array) {
        for (float element : array) {
            if (!dispatch10(delegate, element)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends Float> collection) {
        // Every addAll variant throws, even for an empty input.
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
        // Goes through the view's iterator so removal uses iter.remove and the scan stays
        // consistent while slots are freed.
        TFloatIterator iter = iterator();
        while (iter.hasNext()) {
            // Each value is boxed by dispatch11 before the lookup, so the argument collection must
            // hold Float objects to match.
            if (!collection.contains(dispatch11(iter.next()))) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean retainAll(TFloatCollection collection) {
        // Retaining against itself can change nothing, so it returns false without scanning.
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
        // Runs dispatch12 on the caller's array before any lookup into it.
        dispatch12((array));
        float[] set = delegate._values;
        byte[] states = delegate._states;

        // Scans slots from the top down, freeing a slot as soon as its value is rejected.
        for (int i = set.length; i-- > 0; ) {
            // Only slots with state 1 are tested here. A value is rejected when dispatch13 returns
            // a negative number for it within the array.
            if (states[i] == 1 && dispatch13(array, set[i]) < 0) {
                dispatch14(delegate, i);
                changed = true;
            }
        }
        return changed;
    }
    
    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean changed = false;
        // Non-Float elements are skipped here, while containsAll treats them as a failure.
        for (Object element : collection) {
            if (element instanceof Float) {
                float c = dispatch15((Float) element);
                // Each element removes at most one entry, so a value held under two keys needs to
                // appear twice to be removed entirely.
                if (remove(c)) {
                    changed = true;
                }
            }
        }
        return changed;
    }

    @Override
    public boolean removeAll(TFloatCollection collection) {
        // Removing all of itself clears the map and reports true, even when it was already empty.
        if (this == collection) {
            clear();
            return true;
        }
        boolean changed = false;
        TFloatIterator iter = collection.iterator();
        while (iter.hasNext()) {
            float element = iter.next();
            if (remove(element)) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean removeAll(float[] array) {
        boolean changed = false;
        // Walks the array backwards; each element, duplicates included, removes at most one
        // matching entry.
        for (int i = array.length; i-- > 0; ) {
            if (remove(array[i])) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void clear() {
        dispatch16(delegate);
    }

    @Override
    public boolean forEach(TFloatProcedure procedure) {
        // Returns the boolean that dispatch17 gives back for the map and the procedure.
        return dispatch17(delegate, procedure);
    }

    @Override
    public String toString() {
        // The opening text comes from StringTable.decode; the appender then adds the map's values,
        // and a closing text is appended last.
        StringBuilder buf = new StringBuilder(StringTable.decode(""));
        // The appender writes into buf; the boolean that dispatch18 returns is ignored.
        dispatch18(delegate, new FloatStringAppender(this, buf));
        dispatch19(buf, StringTable.decode(""));
        // dispatch20 turns the finished builder into the returned String.
        return dispatch20(buf);
    }
    
    // Decrypts the call-site descriptor with a key taken from the name and binds the target method.
    private static Object bootstrap(MethodHandles.Lookup l, String n, MethodType t, String d) {
        MethodHandle handle;
        try {
            int q = 0, w = 0, e = 0, r = 0;
            // Builds four 32-bit key words from the first eight chars of the name, so a shorter
            // name throws and ends as a BootstrapMethodError.
            int[] k = new int[4];
            char[] s = n.toCharArray();
            // Packs two chars into one int with the higher-indexed char on top. Example: s[0] =
            // 0x41 and s[1] = 0x42 give k[0] = 0x00420041.
            k[0] = s[1] << 16 | s[0];
            k[1] = s[3] << 16 | s[2];
            k[2] = s[5] << 16 | s[4];
            k[3] = s[7] << 16 | s[6];
            char[] c = d.toCharArray();
            for (int i = 0, len = c.length; i < len; i++) {
                // At every eighth char the four state words q, w, e and r are stirred through 48
                // rounds, so each block of eight chars gets a fresh keystream.
                if (0 == i % 8) for (int j = 0; j <= 47; j++) {
                    w += q + (q << 6 ^ q >> 8) + (k[j % 4] + j); q += w + (w << 6 ^ w >> 8) + (k[j % 4] + j);
                    r += e + (e << 6 ^ e >> 8) + (k[j % 4] + j); e += r + (r << 6 ^ r >> 8) + (k[j % 4] + j);
                }
                // Even positions take the high 16 bits of q or e, and odd positions take the low
                // 16 bits of w or r, because the char cast keeps only the low half.
                switch (i % 8) {
                    case 0: c[i] = (char) (q >> 16 ^ c[i]); break;
                    case 1: c[i] = (char) (w >> 00 ^ c[i]); break;
                    case 2: c[i] = (char) (e >> 16 ^ c[i]); break;
                    case 3: c[i] = (char) (r >> 00 ^ c[i]); break;
                    case 4: c[i] = (char) (q >> 16 ^ c[i]); break;
                    case 5: c[i] = (char) (w >> 00 ^ c[i]); break;
                    case 6: c[i] = (char) (e >> 16 ^ c[i]); break;
                    case 7: c[i] = (char) (r >> 00 ^ c[i]); break;
                }
            }
            // After the transform, c[1] holds the class name's length, and the name runs from
            // index 2. Example: with c[1] = 5 the name is chars 2 to 6.
            Class<?> refc = Class.forName(new String(c, 2, c[1]));
            // c[c[1] + 2] holds the method name's length, and the descriptor fills the rest.
            // Example: with c[1] = 5 and c[7] = 4, the name is chars 8 to 11 and the descriptor
            // starts at 5 + 4 + 3 = 12.
            MethodType type = MethodType.fromMethodDescriptorString(new String(c, c[1] + c[c[1] + 2] + 3, c.length - (c[1] + c[c[1] + 2] + 3)), FloatValueCollection.class.getClassLoader());
            // The leading char picks the lookup kind; one marker value selects a static method and
            // any other value a virtual one.
            switch (c[0]) {
                case '\u00b8': handle = l.findStatic(refc, new String(c, c[1] + 3, c[c[1] + 2]), type); break;
                default: handle = l.findVirtual(refc, new String(c, c[1] + 3, c[c[1] + 2]), type); break;
            }
            // findVirtual puts the receiver's class first in the handle type; asType adapts the
            // whole type to the call-site type t, such as an Object first parameter.
            handle = handle.asType(t);
        } catch (final Exception fault) {
            // Any Exception from lookup, parsing or adaptation, including out-of-range indexes,
            // becomes a BootstrapMethodError with no cause. Errors pass through untouched.
            throw new BootstrapMethodError();
        }
        // The target of a ConstantCallSite can never change, so caching the site once per slot is
        // sufficient.
        return new ConstantCallSite(handle);
    }
    /**
     * Slot 0. The pattern here repeats in every dispatch helper: read the cached cell, link on
     * first use, then invoke the target with exact types.
     */
    private static float dispatch0(Object i1) {
      CallSiteCell cell = CallSiteCell.cells.get(0);
      // A lost race is harmless, because keep stores only the first cell and every thread then
      // uses that one.
      if (cell == null) try {
        cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType1(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(0, null, error);
      }
      try {
        // invokeExact demands exact static types; the Object argument and float cast must match
        // methodType1, or it throws WrongMethodTypeException.
        return (float) ((CallSite) cell.get()).getTarget().invokeExact(i1);
      } catch (final Throwable fault) {
        // pass rethrows the original throwable unchanged, checked ones included, without wrapping
        // it.
        throw CallSiteCell.<RuntimeException>pass(fault);
      }
    }

    /**
     * Slot 1 holds the bootstrap handle itself, shared by every dispatch helper, so it is resolved
     * at most once.
     */
    private static MethodHandle bootstrapHandle() {
      CallSiteCell cell = CallSiteCell.cells.get(1);
      if (cell == null) try {
        // Resolves a static method of this class with the shape given by methodType0, the same
        // parameters bootstrap takes.
        cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(FloatValueCollection.class, "", methodType0()), null);
      } catch (ReflectiveOperationException lin) {
        // Reflective failures are turned into the matching LinkageError by failure before they are
        // cached.
        cell = CallSiteCell.keep(1, null, CallSiteCell.failure(lin));
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(1, null, error);
      }
      return (MethodHandle) cell.get();
    }

    /**
     * The (Lookup, String, MethodType, String) to Object shape that the bootstrap handle must
     * have.
     */
    private static MethodType methodType0() {
      return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
    }

    private static MethodType methodType1() {
      return MethodType.methodType(float.class, new Class<?>[] {Object.class});
    }

    /**
     * Slot 2, call type (Object) to int, from methodType2.
     */
    private static int dispatch1(Object i1) {
      CallSiteCell cell = CallSiteCell.cells.get(2);
      if (cell == null) try {
        cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType2(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(2, null, error);
      }
      try {
        return (int) ((CallSite) cell.get()).getTarget().invokeExact(i1);
      } catch (final Throwable fault) {
        throw CallSiteCell.<RuntimeException>pass(fault);
      }
    }

    private static MethodType methodType2() {
      return MethodType.methodType(int.class, new Class<?>[] {Object.class});
    }

    /**
     * Slot 3, with the same call type as dispatch1 but its own cached site, linked from its own
     * descriptor.
     */
    private static int dispatch2(Object i1) {
      CallSiteCell cell = CallSiteCell.cells.get(3);
      if (cell == null) try {
        cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType2(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(3, null, error);
      }
      try {
        return (int) ((CallSite) cell.get()).getTarget().invokeExact(i1);
      } catch (final Throwable fault) {
        throw CallSiteCell.<RuntimeException>pass(fault);
      }
    }

    /**
     * Slot 4, call type (Object, float) to boolean.
     */
    private static boolean dispatch3(Object i1, float i2) {
      CallSiteCell cell = CallSiteCell.cells.get(4);
      if (cell == null) try {
        cell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType3(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(4, null, error);
      }
      try {
        return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(i1, i2);
      } catch (final Throwable fault) {
        throw CallSiteCell.<RuntimeException>pass(fault);
      }
    }

    private static MethodType methodType3() {
      return MethodType.methodType(boolean.class, new Class<?>[] {Object.class, float.class});
    }

    /**
     * Slot 5, returns a float array built from its one Object argument.
     */
    private static float[] dispatch4(Object i1) {
      CallSiteCell cell = CallSiteCell.cells.get(5);
      if (cell == null) try {
        cell = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType4(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(5, null, error);
      }
      try {
        return (float[]) ((CallSite) cell.get()).getTarget().invokeExact(i1);
      } catch (final Throwable fault) {
        throw CallSiteCell.<RuntimeException>pass(fault);
      }
    }

    private static MethodType methodType4() {
      return MethodType.methodType(float[].class, new Class<?>[] {Object.class});
    }

    /**
     * Slot 6, takes the map and a destination array and returns a float array.
     */
    private static float[] dispatch5(Object i1, float[] i2) {
      CallSiteCell cell = CallSiteCell.cells.get(6);
      if (cell == null) try {
        cell = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType5(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(6, null, error);
      }
      try {
        return (float[]) ((CallSite) cell.get()).getTarget().invokeExact(i1, i2);
      } catch (final Throwable fault) {
        throw CallSiteCell.<RuntimeException>pass(fault);
      }
    }

    private static MethodType methodType5() {
      return MethodType.methodType(float[].class, new Class<?>[] {Object.class, float[].class});
    }

    /**
     * Slot 7, a void call taking the map and a slot index.
     */
    private static void dispatch6(Object i1, int i2) {
      CallSiteCell cell = CallSiteCell.cells.get(7);
      if (cell == null) try {
        cell = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType6(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(7, null, error);
      }
      try {
        ((CallSite) cell.get()).getTarget().invokeExact(i1, i2);
      } catch (final Throwable fault) {
        throw CallSiteCell.<RuntimeException>pass(fault);
      }
    }

    private static MethodType methodType6() {
      return MethodType.methodType(void.class, new Class<?>[] {Object.class, int.class});
    }

    /**
     * Slot 8, converts an Object to a primitive float through methodType1.
     */
    private static float dispatch7(Object i1) {
      CallSiteCell cell = CallSiteCell.cells.get(8);
      if (cell == null) try {
        cell = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType1(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(8, null, error);
      }
      try {
        return (float) ((CallSite) cell.get()).getTarget().invokeExact(i1);
      } catch (final Throwable fault) {
        throw CallSiteCell.<RuntimeException>pass(fault);
      }
    }

    /**
     * Slots 9 to 11 are three separate sites, each with the (Object, float) to boolean type.
     */
    private static boolean dispatch8(Object i1, float i2) {
      CallSiteCell cell = CallSiteCell.cells.get(9);
      if (cell == null) try {
        cell = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType3(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(9, null, error);
      }
      try {
        return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(i1, i2);
      } catch (final Throwable fault) {
        throw CallSiteCell.<RuntimeException>pass(fault);
      }
    }

    private static boolean dispatch9(Object i1, float i2) {
      CallSiteCell cell = CallSiteCell.cells.get(10);
      if (cell == null) try {
        cell = CallSiteCell.keep(10, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType3(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(10, null, error);
      }
      try {
        return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(i1, i2);
      } catch (final Throwable fault) {
        throw CallSiteCell.<RuntimeException>pass(fault);
      }
    }

    private static boolean dispatch10(Object i1, float i2) {
      CallSiteCell cell = CallSiteCell.cells.get(11);
      if (cell == null) try {
        cell = CallSiteCell.keep(11, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType3(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(11, null, error);
      }
      try {
        return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(i1, i2);
      } catch (final Throwable fault) {
        throw CallSiteCell.<RuntimeException>pass(fault);
      }
    }

    /**
     * Slot 12, the one helper that goes from float to Float.
     */
    private static Float dispatch11(float i1) {
      CallSiteCell cell = CallSiteCell.cells.get(12);
      if (cell == null) try {
        cell = CallSiteCell.keep(12, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType7(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(12, null, error);
      }
      try {
        return (Float) ((CallSite) cell.get()).getTarget().invokeExact(i1);
      } catch (final Throwable fault) {
        throw CallSiteCell.<RuntimeException>pass(fault);
      }
    }

    private static MethodType methodType7() {
      return MethodType.methodType(Float.class, new Class<?>[] {float.class});
    }

    /**
     * Slot 13, a void call on a float array.
     */
    private static void dispatch12(float[] i1) {
      CallSiteCell cell = CallSiteCell.cells.get(13);
      if (cell == null) try {
        cell = CallSiteCell.keep(13, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType8(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(13, null, error);
      }
      try {
        ((CallSite) cell.get()).getTarget().invokeExact(i1);
      } catch (final Throwable fault) {
        throw CallSiteCell.<RuntimeException>pass(fault);
      }
    }

    private static MethodType methodType8() {
      return MethodType.methodType(void.class, new Class<?>[] {float[].class});
    }

    /**
     * Slot 14, (float[], float) to int; callers treat a negative result as absent.
     */
    private static int dispatch13(float[] i1, float i2) {
      CallSiteCell cell = CallSiteCell.cells.get(14);
      if (cell == null) try {
        cell = CallSiteCell.keep(14, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType9(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(14, null, error);
      }
      try {
        return (int) ((CallSite) cell.get()).getTarget().invokeExact(i1, i2);
      } catch (final Throwable fault) {
        throw CallSiteCell.<RuntimeException>pass(fault);
      }
    }

    private static MethodType methodType9() {
      return MethodType.methodType(int.class, new Class<?>[] {float[].class, float.class});
    }

    /**
     * Slot 15, the same void (Object, int) type as dispatch6 but linked separately.
     */
    private static void dispatch14(Object i1, int i2) {
      CallSiteCell cell = CallSiteCell.cells.get(15);
      if (cell == null) try {
        cell = CallSiteCell.keep(15, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType6(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(15, null, error);
      }
      try {
        ((CallSite) cell.get()).getTarget().invokeExact(i1, i2);
      } catch (final Throwable fault) {
        throw CallSiteCell.<RuntimeException>pass(fault);
      }
    }

    /**
     * Slot 16, another Object to float conversion with its own site.
     */
    private static float dispatch15(Object i1) {
      CallSiteCell cell = CallSiteCell.cells.get(16);
      if (cell == null) try {
        cell = CallSiteCell.keep(16, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType1(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(16, null, error);
      }
      try {
        return (float) ((CallSite) cell.get()).getTarget().invokeExact(i1);
      } catch (final Throwable fault) {
        throw CallSiteCell.<RuntimeException>pass(fault);
      }
    }

    /**
     * Slot 17, a void call on the map alone.
     */
    private static void dispatch16(Object i1) {
      CallSiteCell cell = CallSiteCell.cells.get(17);
      if (cell == null) try {
        cell = CallSiteCell.keep(17, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType10(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(17, null, error);
      }
      try {
        ((CallSite) cell.get()).getTarget().invokeExact(i1);
      } catch (final Throwable fault) {
        throw CallSiteCell.<RuntimeException>pass(fault);
      }
    }

    private static MethodType methodType10() {
      return MethodType.methodType(void.class, new Class<?>[] {Object.class});
    }

    /**
     * Slot 18, (Object, Object) to boolean, from methodType11.
     */
    private static boolean dispatch17(Object i1, Object i2) {
      CallSiteCell cell = CallSiteCell.cells.get(18);
      if (cell == null) try {
        cell = CallSiteCell.keep(18, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType11(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(18, null, error);
      }
      try {
        return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(i1, i2);
      } catch (final Throwable fault) {
        throw CallSiteCell.<RuntimeException>pass(fault);
      }
    }

    private static MethodType methodType11() {
      return MethodType.methodType(boolean.class, new Class<?>[] {Object.class, Object.class});
    }

    /**
     * Slot 19, same type as dispatch17, linked on its own.
     */
    private static boolean dispatch18(Object i1, Object i2) {
      CallSiteCell cell = CallSiteCell.cells.get(19);
      if (cell == null) try {
        cell = CallSiteCell.keep(19, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType11(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(19, null, error);
      }
      try {
        return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(i1, i2);
      } catch (final Throwable fault) {
        throw CallSiteCell.<RuntimeException>pass(fault);
      }
    }

    /**
     * Slot 20, returns a StringBuilder from two Object arguments.
     */
    private static StringBuilder dispatch19(Object i1, Object i2) {
      CallSiteCell cell = CallSiteCell.cells.get(20);
      if (cell == null) try {
        cell = CallSiteCell.keep(20, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType12(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(20, null, error);
      }
      try {
        return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(i1, i2);
      } catch (final Throwable fault) {
        throw CallSiteCell.<RuntimeException>pass(fault);
      }
    }

    private static MethodType methodType12() {
      return MethodType.methodType(StringBuilder.class, new Class<?>[] {Object.class, Object.class});
    }

    /**
     * Slot 21, the last slot, producing a String from one Object.
     */
    private static String dispatch20(Object i1) {
      CallSiteCell cell = CallSiteCell.cells.get(21);
      if (cell == null) try {
        cell = CallSiteCell.keep(21, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType13(), ""), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(21, null, error);
      }
      try {
        return (String) ((CallSite) cell.get()).getTarget().invokeExact(i1);
      } catch (final Throwable fault) {
        throw CallSiteCell.<RuntimeException>pass(fault);
      }
    }

    private static MethodType methodType13() {
      return MethodType.methodType(String.class, new Class<?>[] {Object.class});
    }

    /**
     * Holds one outcome of linking: either a value or the LinkageError that stopped it, never both
     * in shown uses.
     */
    private static final class CallSiteCell {
      /**
       * Twenty-two slots: index 1 for the bootstrap handle and the other indexes for the dispatch
       * helpers, one each.
       */
      final static AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<CallSiteCell>(22);
      final Object value; final LinkageError error;
      CallSiteCell(final Object value, final LinkageError error) {this.value = value; this.error = error;}
      /**
       * compareAndSet from null means the first stored outcome is kept for good; the returned cell
       * may be another thread's.
       */
      static CallSiteCell keep(int i, Object v, LinkageError e) {cells.compareAndSet(i, null, new CallSiteCell(v, e)); return cells.get(i);}
      /**
       * Rethrows the same cached error object on every call when linking failed.
       */
      Object get() {if (error != null) throw error; return value;}
      static Object site(MethodHandle bootstrap, Object... a) {
        // Calls the bootstrap with the lookup, name, type and descriptor. The result must be a
        // CallSite whose target type equals a[2], the requested MethodType. Errors pass as they
        // are, and other throwables are wrapped in BootstrapMethodError.
        try {final Object s = bootstrap.invokeWithArguments(a); if (!(s instanceof CallSite)) throw new ClassCastException(); if (!((CallSite)s).getTarget().type().equals(a[2])) throw new WrongMethodTypeException(); return s;} catch(final Error e) {throw e;} catch(final Throwable e) {throw new BootstrapMethodError(e);}
      }
      static Object constant(MethodHandle bootstrap, Object... a) {
        try {if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>) a[2]).invoke(bootstrap.invokeWithArguments(a));} catch(final Error e) {throw e;} catch(final Throwable e) {throw new BootstrapMethodError(e);}
      }
      static LinkageError failure(ReflectiveOperationException o) {
        if (o.getCause() instanceof LinkageError) return (LinkageError)o.getCause();
        // Starts from IncompatibleClassChangeError; each later instanceof test that matches
        // replaces it with a closer error type.
        LinkageError e = new IncompatibleClassChangeError(o.getMessage()); if (o instanceof IllegalAccessException) e = new IllegalAccessError(o.getMessage()); if (o instanceof NoSuchMethodException) e = new NoSuchMethodError(o.getMessage()); if (o instanceof NoSuchFieldException) e = new NoSuchFieldError(o.getMessage());
        // The cause is the original's cause when present, otherwise the reflective exception
        // itself.
        e.initCause(o.getCause() == null ? o : o.getCause()); return e;
      }
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable e) throws T {throw (T) e;}
    }
}
