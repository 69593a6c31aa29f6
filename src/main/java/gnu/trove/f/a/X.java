package gnu.trove.f.a;

import java.util.AbstractSet;

/**
 * A {@code java.util.Set} view over the keys of a {@link T}; adding elements is not supported.
 */
abstract class X<E> extends AbstractSet<E> {

    final T b;

    X(T b) {
        this.b = b;
    }

    public abstract boolean a(E key);

    public abstract boolean b(E key);

    @Override
    @SuppressWarnings("unchecked")
    public boolean contains(Object key) {
        return b((E) key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean remove(Object key) {
        return a((E) key);
    }

    @Override
    public int size() {
        return b.size();
    }
}
