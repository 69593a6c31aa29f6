package gnu.trove.f.b;

import java.util.Arrays;
import java.util.Collection;

/**
 * The keys of a {@link cU}, a set read from and written through to the map.
 */
public class cZ implements gnu.trove.i.c_2 {

    final cU b;

    cZ(cU map) {
        this.b = map;
    }

    @Override
    public gnu.trove.d.y b() {
        return new cX(b, b);
    }

    @Override
    public double a() {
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
    public boolean a(double entry) {
        return b.v_(entry);
    }

    @Override
    public double[] c() {
        return b.bz_();
    }

    @Override
    public double[] a(double[] dest) {
        return b.a(dest);
    }

    @Override
    public boolean b(double entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(double entry) {
        return b.b() != b.u_(entry);
    }

    @Override
    public boolean a(Collection<?> collection) {
        for (Object element : collection) {
            if (!(element instanceof Double) || !a(((Double) element).doubleValue())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean a(gnu.trove.e_2 collection) {
        gnu.trove.d.y iter = collection.b();
        while (iter.hasNext()) {
            if (!a(iter.a())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean b(double[] array) {
        for (double element : array) {
            if (!a(element)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean b(Collection<? extends Double> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b(gnu.trove.e_2 collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(double[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(Collection<?> collection) {
        boolean modified = false;
        gnu.trove.d.y iter = b();
        while (iter.hasNext()) {
            if (!collection.contains(Double.valueOf(iter.a()))) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean c(gnu.trove.e_2 collection) {
        if (this == collection) {
            return false;
        }
        boolean modified = false;
        gnu.trove.d.y iter = b();
        while (iter.hasNext()) {
            if (!collection.a(iter.a())) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean d(double[] array) {
        boolean modified = false;
        Arrays.sort(array);
        gnu.trove.d.y iter = b();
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
            if (element instanceof Double && c(((Double) element).doubleValue())) {
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean d(gnu.trove.e_2 collection) {
        if (this == collection) {
            clear();
            return true;
        }
        boolean modified = false;
        gnu.trove.d.y iter = collection.b();
        while (iter.hasNext()) {
            if (c(iter.a())) {
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean e(double[] array) {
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
    public boolean a(gnu.trove.g.z procedure) {
        return b.f_(procedure);
    }
}
