package gnu.trove.f.b;

import gnu.trove.d.ar;
import gnu.trove.g.as;
import gnu.trove.i_2;

import java.util.Arrays;
import java.util.Collection;

/**
 * View of the values held by a {@link kp}. Adding is not supported;
 * removals write through to the backing map.
 */
public class kw implements i_2 {

    final kp b;

    protected kw(kp owner) {
        this.b = owner;
    }

    @Override
    public ar b() {
        return new kv(b, b);
    }

    @Override
    public short a() {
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
    public boolean a(short entry) {
        return b.b(entry);
    }

    @Override
    public short[] c() {
        return b.em_();
    }

    @Override
    public short[] a(short[] dest) {
        return b.b(dest);
    }

    @Override
    public boolean b(short entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(short entry) {
        short[] values = b.v;
        byte[] states = b.q_2;
        for (int i = values.length; i-- > 0; ) {
            if (states[i] == 1 && entry == values[i]) {
                b.e_(i);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean a(Collection<?> collection) {
        for (Object element : collection) {
            if (!(element instanceof Short) || !b.b((Short) element)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean a(i_2 collection) {
        for (ar iter = collection.b(); iter.hasNext(); ) {
            if (!b.b(iter.a())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean b(short[] array) {
        for (short element : array) {
            if (!b.b(element)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean b(Collection<? extends Short> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean b(i_2 collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(short[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean c(Collection<?> collection) {
        boolean modified = false;
        for (ar iter = b(); iter.hasNext(); ) {
            if (!collection.contains(iter.a())) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean c(i_2 collection) {
        if (this == collection) {
            return false;
        }
        boolean modified = false;
        for (ar iter = b(); iter.hasNext(); ) {
            if (!collection.a(iter.a())) {
                iter.remove();
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean d(short[] array) {
        boolean changed = false;
        Arrays.sort(array);
        short[] values = b.v;
        byte[] states = b.q_2;
        for (int i = values.length; i-- > 0; ) {
            if (states[i] == 1 && Arrays.binarySearch(array, values[i]) < 0) {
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
            if (element instanceof Short && c((Short) element)) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean d(i_2 collection) {
        if (this == collection) {
            clear();
            return true;
        }
        boolean changed = false;
        for (ar iter = collection.b(); iter.hasNext(); ) {
            if (c(iter.a())) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean e(short[] array) {
        boolean changed = false;
        for (int i = array.length; i-- > 0; ) {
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
    public boolean a(as procedure) {
        return b.b(procedure);
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(bX$dz.y(""));
        b.b(new kx(this, buf));
        buf.append(bX$dz.y(""));
        return buf.toString();
    }
}
