/*
 * A float key view over a dX map that holds nothing but its reference to the map, so reads,
 * removals and clearing act on the map itself. Adding throws UnsupportedOperationException. Bulk
 * removals either go through this view's iterator from b() or call the single-key removal c(float)
 * once per element. d(float[]) instead walks the map's key table and slot states directly.
 */
package gnu.trove.f.b;

import gnu.trove.linkage.ea;
import gnu.trove.f_2;
import gnu.trove.d.H;
import gnu.trove.g.I;

import java.util.Arrays;
import java.util.Collection;

/**
 * The keys of a {@link dX} map, read and changed through the map; adding is not supported.
 */
public class ec implements gnu.trove.i.d_2 {

    final dX b;

    protected ec(dX map) {
        this.b = map;
    }

    @Override
    public H b() {
        return new ea(b, b);
    }

    @Override
    public float a() {
        return b.a();
    }

    @Override
    public int size() {
        return b.size();
    }

    @Override
    public boolean isEmpty() {
        return b.isEmpty();
    }

    @Override
    public boolean a(float entry) {
        return b.n_(entry);
    }

    @Override
    public float[] c() {
        return b.bY_();
    }

    @Override
    public float[] a(float[] dest) {
        return b.a(dest);
    }

    @Override
    public boolean b(float entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(float entry) {
        // Counts as a removal when the map's m_ result differs from what the map's b() returns.
        return b.b() != b.m_(entry);
    }

    @Override
    public boolean a(Collection<?> collection) {
        for (Object element : collection) {
            // Any element that is not a Float makes the answer false, while an empty collection
            // yields true.
            if (!(element instanceof Float) || !a(((Float) element).floatValue())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean a(f_2 collection) {
        H iterator = collection.b();
        while (iterator.hasNext()) {
            if (!a(iterator.a())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean b(float[] array) {
        for (float element : array) {
            if (!a(element)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean b(Collection<? extends Float> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b(f_2 collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(float[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(Collection<?> collection) {
        boolean modified = false;
        H iterator = b();
        while (iterator.hasNext()) {
            // The key is boxed so the collection's contains can match it; Float equality compares
            // bits, so NaN matches NaN but 0.0f does not match -0.0f.
            if (!collection.contains(Float.valueOf(iterator.a()))) {
                iterator.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean c(f_2 collection) {
        // Retaining a view against itself would keep every key, so nothing changes.
        if (this == collection) {
            return false;
        }
        boolean modified = false;
        H iterator = b();
        while (iterator.hasNext()) {
            if (!collection.a(iterator.a())) {
                iterator.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean d(float[] array) {
        boolean changed = false;
        // binarySearch needs sorted input, so the caller's array is reordered in place; for
        // example, {3, 1} becomes {1, 3}.
        Arrays.sort(array);
        float[] elements = b.b;
        byte[] states = b.q_2;
        for (int i = elements.length; i-- > 0;) {
            // Only slots whose state is 1 hold a key; other slots are skipped even if their stale
            // key is absent from the array.
            if (states[i] == 1 && Arrays.binarySearch(array, elements[i]) < 0) {
                b.e_(i);
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean d(Collection<?> collection) {
        boolean changed = false;
        for (Object element : collection) {
            if (element instanceof Float && c(((Float) element).floatValue())) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean d(f_2 collection) {
        // Removing every key of itself empties the map and reports true, even when it was already
        // empty.
        if (this == collection) {
            clear();
            return true;
        }
        boolean changed = false;
        H iterator = collection.b();
        while (iterator.hasNext()) {
            if (c(iterator.a())) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean e(float[] array) {
        boolean changed = false;
        for (int i = array.length; i-- > 0;) {
            if (c(array[i])) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void clear() {
        b.clear();
    }

    @Override
    public boolean a(I procedure) {
        return b.d_(procedure);
    }

    @Override
    public String toString() {
        // The text is ed's output of the keys, wrapped between two strings from bX$dz.y.
        StringBuilder buf = new StringBuilder(bX$dz.y(""));
        b.d_(new ed(this, buf));
        buf.append(bX$dz.y(""));
        return buf.toString();
    }
}
