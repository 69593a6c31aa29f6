package gnu.trove.f.b;

import java.util.Arrays;
import java.util.Collection;

/**
 * The values of a {@link T}, a collection read from and written through to the map.
 */
class aa implements gnu.trove.h_2 {

    final T b;

    aa(T map) {
        this.b = map;
    }

    @Override
    public gnu.trove.d.aa b() {
        return new X(b, b);
    }

    @Override
    public long a() {
        return b.b();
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
    public boolean a(long entry) {
        return b.a(entry);
    }

    @Override
    public long[] c() {
        return b.an_();
    }

    @Override
    public long[] a(long[] dest) {
        return b.a(dest);
    }

    @Override
    public boolean b(long entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(long entry) {
        gnu.trove.d.aa iter = b();
        while (iter.hasNext()) {
            if (entry == iter.a()) {
                iter.remove();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean a(Collection<?> collection) {
        for (Object element : collection) {
            if (!(element instanceof Long) || !a(((Long) element).longValue())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean a(gnu.trove.h_2 collection) {
        gnu.trove.d.aa iter = collection.b();
        while (iter.hasNext()) {
            if (!a(iter.a())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean b(long[] array) {
        for (long element : array) {
            if (!a(element)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean b(Collection<? extends Long> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b(gnu.trove.h_2 collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(long[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(Collection<?> collection) {
        boolean modified = false;
        gnu.trove.d.aa iter = b();
        while (iter.hasNext()) {
            if (!collection.contains(Long.valueOf(iter.a()))) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean c(gnu.trove.h_2 collection) {
        if (this == collection) {
            return false;
        }
        boolean modified = false;
        gnu.trove.d.aa iter = b();
        while (iter.hasNext()) {
            if (!collection.a(iter.a())) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean d(long[] array) {
        boolean modified = false;
        Arrays.sort(array);
        gnu.trove.d.aa iter = b();
        while (iter.hasNext()) {
            if (Arrays.binarySearch(array, iter.a()) < 0) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean d(Collection<?> collection) {
        boolean modified = false;
        for (Object element : collection) {
            if (element instanceof Long && c(((Long) element).longValue())) {
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean d(gnu.trove.h_2 collection) {
        if (this == collection) {
            clear();
            return true;
        }
        boolean modified = false;
        gnu.trove.d.aa iter = collection.b();
        while (iter.hasNext()) {
            if (c(iter.a())) {
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean e(long[] array) {
        boolean modified = false;
        for (int i = array.length; i-- > 0; ) {
            if (c(array[i])) {
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public void clear() {
        b.clear();
    }

    @Override
    public boolean a(gnu.trove.g.aa procedure) {
        return b.a(procedure);
    }
}
