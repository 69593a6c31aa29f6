package gnu.trove.f.b;

import java.util.Arrays;
import java.util.Collection;

/**
 * The values of a {@link cC}, a collection read from and written through to the map.
 */
class cJ implements gnu.trove.TFloatCollection {

    final cC b;

    cJ(cC map) {
        this.b = map;
    }

    @Override
    public gnu.trove.iterator.TFloatIterator iterator() {
        return new a(b);
    }

    @Override
    public float getNoEntryValue() {
        return b.getNoEntryValue();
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
    public boolean contains(float entry) {
        return b.containsValue(entry);
    }

    @Override
    public float[] toArray() {
        return b.values();
    }

    @Override
    public float[] toArray(float[] dest) {
        return b.values(dest);
    }

    @Override
    public boolean add(float entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(float entry) {
        gnu.trove.iterator.TFloatIterator iter = iterator();
        while (iter.hasNext()) {
            if (entry == iter.next()) {
                iter.remove();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        for (Object element : collection) {
            if (!(element instanceof Float) || !contains(((Float) element).floatValue())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean containsAll(gnu.trove.TFloatCollection collection) {
        gnu.trove.iterator.TFloatIterator iter = collection.iterator();
        while (iter.hasNext()) {
            if (!contains(iter.next())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean containsAll(float[] array) {
        for (float element : array) {
            if (!contains(element)) {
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
    public boolean addAll(gnu.trove.TFloatCollection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(float[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        boolean modified = false;
        gnu.trove.iterator.TFloatIterator iter = iterator();
        while (iter.hasNext()) {
            if (!collection.contains(Float.valueOf(iter.next()))) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean retainAll(gnu.trove.TFloatCollection collection) {
        if (this == collection) {
            return false;
        }
        boolean modified = false;
        gnu.trove.iterator.TFloatIterator iter = iterator();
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
        boolean modified = false;
        Arrays.sort(array);
        gnu.trove.iterator.TFloatIterator iter = iterator();
        while (iter.hasNext()) {
            if (Arrays.binarySearch(array, iter.next()) < 0) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean modified = false;
        for (Object element : collection) {
            if (element instanceof Float && remove(((Float) element).floatValue())) {
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean removeAll(gnu.trove.TFloatCollection collection) {
        if (this == collection) {
            clear();
            return true;
        }
        boolean modified = false;
        gnu.trove.iterator.TFloatIterator iter = collection.iterator();
        while (iter.hasNext()) {
            if (remove(iter.next())) {
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean removeAll(float[] array) {
        boolean modified = false;
        for (int i = array.length; i-- > 0; ) {
            if (remove(array[i])) {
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
    public boolean forEach(gnu.trove.procedure.TFloatProcedure procedure) {
        return b.forEachValue(procedure);
    }

    /**
     * Iterator over the values of a {@link cC}.
     */
    private static final class a extends gnu.trove.impl.hash.THashPrimitiveIterator
            implements gnu.trove.iterator.TFloatIterator {

        private final cC d;

        a(cC map) {
            super(map);
            this.d = map;
        }

        @Override
        public float next() {
            moveToNextIndex();
            return d.v[_index];
        }
    }
}
